/*
 * Turns the SAX events of an RSS document into Message objects: startElement opens a Message for
 * each item, characters collects text into builder, and endElement stores that text in the
 * matching field and then clears it. At an item's end the message is added unless it is offline,
 * already in MainActivity.feed or rejected by the img check. Once an item has been found already
 * in the feed or older than MainActivity.delay hours, the next item end for an unknown item throws
 * SAXException, which stops the parse.
 */
package org.pribezo.android;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jalrelia.cesenapocket.MainActivity;
import jalrelia.cesenapocket.MainActivity.RSS;

import org.jsoup.Jsoup;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RssHandler extends DefaultHandler {
	private List<Message> messages;
	private Message currentMessage;
	private StringBuilder builder;
	private int msgRead = 0;
	Calendar cal;
	/**
	 * Set once an item is too old or already known; it is never cleared during a parse.
	 */
	Boolean haveToExit = false;  
	private RSS rssUrl; 
	/**
	 * Copied into each new Message at item start; a urlindex element inside the item overrides it.
	 */
	private int UrlIndex = 0;

	/**
	 * Must run before parsing, since startElement copies UrlIndex into every item.
	 */
	public void SetParameters(int msgMax, int UrlIndex, RSS rssUrl) {
		this.rssUrl = rssUrl;
		this.UrlIndex = UrlIndex;
	}

	public List<Message> getMessages() {
		return this.messages;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		// The text of one element can arrive over several calls, so it is appended, not assigned.
		builder.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		
		super.endElement(uri, localName, name);
		
		// Elements before the first item are ignored, and their collected text is dropped by the
		// reset at item start.
		if (this.currentMessage != null) {
			
			if (localName.equalsIgnoreCase("title")) {
				// Only the first title in an item is kept; later title elements are ignored.
				if (currentMessage.getTitle().equals("")) currentMessage.setTitle(builder.toString());
			} else if (localName.equalsIgnoreCase("urlindex")) {
				currentMessage.setUrlIndex(Integer.parseInt(builder.toString()));
			} else if (localName.equalsIgnoreCase("link")) {
				// An index outside 1 to 13 leaves the server null.
				switch (currentMessage.getUrlIndex()) {
				case 1: 
					currentMessage.setServer(RSS.TUTTOCESENA); 
					break;
				case 2: 
					currentMessage.setServer(RSS.BLACKANDWHITESKIN); 
					break;
				case 3: 
					currentMessage.setServer(RSS.CESENAPOCKET); 
					break;
				case 4: 
					currentMessage.setServer(RSS.CESENALE); 
					break;
				case 5: 
					currentMessage.setServer(RSS.CESENA_IN_BOLGIA); 
					break;
				case 6: 
					currentMessage.setServer(RSS.TIFOCESENA); 
					break;
				case 7: 
					currentMessage.setServer(RSS.TRAVINI); 
					break;
				case 8: 
					currentMessage.setServer(RSS.RUBICONJEEP); 
					break;
				case 9: 
					currentMessage.setServer(RSS.CESENACESENA); 
					break;
				case 10: 
					currentMessage.setServer(RSS.PASSATORSPORTIVO); 
					break;
				case 11: 
					currentMessage.setServer(RSS.CESENACALCIO); 
					break;
				case 12: 
					currentMessage.setServer(RSS.STEFANOMANZI); 
					break;
				case 13: 
					currentMessage.setServer(RSS.CESENAPERSEMPRE); 
					break;
				}	
				if (currentMessage.getUrlIndex() == 1) currentMessage.setLink(builder.toString().replace("www.", "m." ));
				else if (currentMessage.getServer() == RSS.CESENALE) currentMessage.setLink(builder.toString().replace("/it/", "/"));
				else currentMessage.setLink(builder.toString());
				// The age comes from a date read earlier in the item; if the link comes first,
				// hours is still 0 here.
				if (currentMessage.getHours() > MainActivity.delay) haveToExit = true;

				// For indexes 6 and 8 the 11 characters after "watch?v=" are taken as the video
				// id: ".../watch?v=abcdefghijk&t=1" gives "abcdefghijk" and its thumbnail URL.
				if (currentMessage.getUrlIndex() == 6 || currentMessage.getUrlIndex() == 8) {
					String appo = builder.toString();
					appo = appo.substring(appo.indexOf("watch?v")+8);
					appo = appo.substring(0,11);
					currentMessage.setEnclosure("http://img.youtube.com/vi/" + appo + "/default.jpg");
				}
			} else if (localName.equalsIgnoreCase("description")) {
				if (currentMessage.getDescription().equals("")) currentMessage.setDescription(builder.toString());
			} else if (localName.equalsIgnoreCase("pubDate") || localName.equalsIgnoreCase("date")) {
				currentMessage.setDate(builder.toString());
				if (currentMessage.getHours() > MainActivity.delay) haveToExit = true;
			} else if (localName.equalsIgnoreCase("read")) {
				currentMessage.setRead(builder.toString().equals("1"));
			} else if (localName.equalsIgnoreCase("offline")) {
				// The element's presence alone flags the item, and offline items are never added
				// below.
				currentMessage.setOffLine();
			} else  if (localName.equalsIgnoreCase("item")) {
				// Uses Message.equals, so CESENALE items match without their dates being compared.
				if (MainActivity.feed.contains(currentMessage)) {
					haveToExit = true;
				} else {
					if (haveToExit) {
						// stop parsing: the remaining items are already known or too old
						builder.setLength(0);
						throw new SAXException();
					} 
					if (currentMessage.getOffLine() == false) {
						boolean DontAdd = false;
						// CESENA_IN_BOLGIA items whose description holds anything other than
						// exactly one img tag are dropped, and that feed's lastHashCode entry is
						// reset to 0.
						if ((currentMessage.getServer() == RSS.CESENA_IN_BOLGIA) && (Jsoup.parse(currentMessage.getDescription()).getElementsByTag("img").size() != 1)) {
							MainActivity.lastHashCode[RSS.CESENA_IN_BOLGIA.Value()] = 0;
							DontAdd = true;
						}
						if (!DontAdd) {
							messages.add(currentMessage);
							msgRead++;
						}
					}
				}
			} else if (localName.equalsIgnoreCase("encoded")) {
				currentMessage.setDescription(builder.toString());
			}
			builder.setLength(0);
		}
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		messages = new ArrayList<Message>();
		builder = new StringBuilder();
		cal = Calendar.getInstance();
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);
		
		if (localName.equalsIgnoreCase("item")) {
			this.currentMessage = new Message();
			currentMessage.setUrlIndex(UrlIndex);
			builder.setLength(0);
		} else if (localName.equalsIgnoreCase("enclosure")) {
			// The first attribute is taken whatever its name, with "/thumb1/" switched to
			// "/thumb2/".
			currentMessage.setEnclosure(attributes.getValue(0).replace("/thumb1/", "/thumb2/"));
		} else if (localName.equalsIgnoreCase("thumbnail")) {
			currentMessage.setEnclosure(attributes.getValue(0));
		}

	}
	
}
