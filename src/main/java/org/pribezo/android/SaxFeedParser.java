/*
 * Parses one feed. It builds a SAX parser with external entities turned off where the factory
 * supports that, and reads the stream from BaseFeedParser.getInputStream through a reader. It then
 * runs RssHandler over that reader and returns the handler's messages, including the partial list
 * left when the handler stops early.
 */
package org.pribezo.android;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import jalrelia.cesenapocket.MainActivity;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SaxFeedParser extends BaseFeedParser {

	private int maxMessages;
	private MainActivity.RSS rssUrl;
	private int UrlIndex;
	

	public SaxFeedParser(MainActivity.RSS feedUrl, int UrlIndex, int maxMsg) {
		super(feedUrl.Url());
		maxMessages = maxMsg;
		this.rssUrl = feedUrl;
		this.UrlIndex = UrlIndex;
	}

	public SaxFeedParser(URL feedUrl, int UrlIndex, int maxMsg, MainActivity.RSS rssUrl) throws MalformedURLException {
		super(feedUrl);
		maxMessages = maxMsg;
		this.rssUrl = rssUrl;
		this.UrlIndex = UrlIndex;
	}

	@Override
	public List<Message> parse() {
		List<Message> messages = null;
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// parser does not support these features; keep its defaults
		}
		SAXParser parser;
		RssHandler handler = null;
		InputStreamReader isr = null;
		try {
			parser = factory.newSAXParser();
			handler = new RssHandler();
			handler.SetParameters(maxMessages, UrlIndex, rssUrl);
			if (rssUrl == MainActivity.RSS.CESENALE) {
				// CESENALE is decoded as ISO-8859-1 and all other feeds as UTF-8; with a character
				// stream the parser does not use the document's encoding declaration.
				isr = new InputStreamReader(this.getInputStream(), "iso-8859-1");
			} else {
				isr = new InputStreamReader(this.getInputStream(), "utf-8");
			}
			parser.parse(new InputSource(isr), handler);
			messages = handler.getMessages();
		} catch (SAXException e) {
			// the handler stops parsing early with a SAXException; keep what was read so far
			messages = handler.getMessages();
        } catch (Exception e) {
            // I/O and configuration errors, and unchecked errors from Message setters such as a
            // malformed link, are rethrown as unchecked.
            throw new RuntimeException(e);
        } finally {
			// Closes the reader on every path, including an early stop.
			if (isr != null)
				try {
					isr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		
		return messages;
	}
}
