/*
 * Holds one feed item, filled in field by field by RssHandler, then compared, hashed and sorted
 * newest first. Several setters branch on the stored UrlIndex, which they test against an RSS
 * constant's Value() plus one, so setUrlIndex must run before setTitle and setDate. setDate also
 * stores the item's age in whole hours, measured from MainActivity.oggi.
 */
package org.pribezo.android;

import android.text.Html;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.Date;

import jalrelia.cesenapocket.MainActivity;
import jalrelia.cesenapocket.MainActivity.RSS;

public class Message implements Comparable<Message> {
	private String title = "";
	private URL link;
	private String description = "";
	private Date date;
	private RSS server;
	private boolean read;
	private String enclosure = "";
	private boolean offLine = false;
	private int UrlIndex;
	long hours =0L;
	

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
	  // CESENACALCIO titles are HTML-decoded, so entities become plain characters; all other
	  // titles are only trimmed.
	  if (getUrlIndex() == RSS.CESENACALCIO.Value() + 1) this.title = Html.fromHtml(title).toString();
	  else this.title = title.trim(); 
	}

	public URL getLink() {
		return link;
	}

	public void setLink(String link) {
		try {
			this.link = new URL(link);
		} catch (MalformedURLException e) {
			// A bad link escapes the SAX parse as an unchecked exception, and SaxFeedParser.parse
			// wraps it again.
			throw new RuntimeException(e);
		}
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description.trim();
	}

	public String getDate() {
		return MainActivity.formatter.format(date);
	}

	public void setDate(String date) {
		// The loop pads with zeros until the text ends in "00" with no colon just before it:
		// "12:00" becomes "12:000", "CEST" becomes "CEST00", and "+0200" stays as it is.
		try {
			// A time at minute 00 gets its seconds too.
			while (!date.endsWith("00") || date.endsWith(":00")) date = date + "0";
			// For CESENALE a midnight time counts as missing and is replaced by the current time
			// of MainActivity.oggi with a " +0200" offset.
			if (getUrlIndex() == RSS.CESENALE.Value() + 1 && (date.trim().indexOf("00:00:00") > 0)) date = date.trim().substring(0, (date.trim().indexOf("00:00:00")-1)) + " " + MainActivity.oggi.getHours() + ":" + MainActivity.oggi.getMinutes() + ":" + MainActivity.oggi.getSeconds() + " +0200";
			if (getUrlIndex() == RSS.CESENACALCIO.Value() + 1 && (!date.trim().endsWith("CEST00") && !date.trim().endsWith("CET00"))) {
				date = Html.fromHtml(date).toString();
				if (date.indexOf("GMT")> 0) this.date = MainActivity.formatter4.parse(date.trim());
				else this.date = MainActivity.formatter3.parse(date.trim());				
			} else {
			  // Dates that contain a comma go to formatter; otherwise the text from the space
			  // before the first '+' onward is cut, so "... 12:00:00 +0200" parses as "...
			  // 12:00:00".
			  if (date.indexOf(',')> 0) this.date = MainActivity.formatter.parse(date.trim());
			  else this.date = MainActivity.formatter2.parse(date.trim().substring(0,date.trim().indexOf("+")-1));
			}
			// Division truncates: an item 90 minutes older than oggi gets 1, and a date after oggi
			// gives a negative age.
			setHours((MainActivity.oggi.getTime() - this.date.getTime()) / (1000*3600));
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Only these four fields are copied; server, the flags, UrlIndex and hours keep their
	 * defaults.
	 */
	public Message copy() {
		Message copy = new Message();
		copy.title = title;
		copy.link = link;
		copy.description = description;
		copy.date = date;
		return copy;
	}

	@Override
	public String toString() {
		return "Title: " + title + "\nDate: " + getDate() + "\nLink: " + link + "\nDescription: " + description;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Date and link are left out of the hash for CESENALE items. getServer is null until the
		// item's link element has been read. The description is left out, as equals does.
		if (getServer() != RSS.CESENALE) result = prime * result + ((date == null) ? 0 : date.hashCode());
		if (getServer() != RSS.CESENALE) result = prime * result + ((link == null) ? 0 : link.hashCode());
		result = prime * result + ((title == null) ? 0 : title.hashCode());
		return result;
	}
		
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		Message other = (Message) obj;
		
		// Dates count only when neither message has the CESENALE index; link and title always
		// count.
		if ((other.getUrlIndex() != RSS.CESENALE.Value() + 1) && (getUrlIndex() != RSS.CESENALE.Value() + 1)) {
			if (date == null) {
				if (other.date != null) {
					return false;
				}
			} else if (!date.equals(other.date)) {
				return false;
			}
		}
		
		if (link == null) {
			if (other.link != null) {
				return false;
			}
		} else if (!link.equals(other.link)) {
			return false;
		}
		if (title == null) {
			if (other.title != null) {
				return false;
			}
		} else if (!title.equals(other.title)) {
			return false;
		}
		return true;
	}

	@Override
	public int compareTo(Message another) {
		if (another == null)
			return 1;
		// sort descending, most recent first
		return another.date.compareTo(date);
	}

	public void setServer(RSS server) {
		this.server = server;	
	}
	
	public RSS getServer() {
		return this.server;	
	}

	public void setRead(boolean read) {
		this.read = read;		
	}
	
	public boolean getRead() {
		return this.read;		
	}
	
	public void setEnclosure(String enclosure) {
		this.enclosure = enclosure;		
	}
	
	public String getEnclosure() {
		return this.enclosure;		
	}	
	
	public void setOffLine() {
		offLine = true;		
	}
	
	public boolean getOffLine() {
		return offLine;		
	}
	
	public void setUrlIndex(int UrlIndex) {
		this.UrlIndex = UrlIndex;		
	}
	
	public int getUrlIndex() {
		return this.UrlIndex;		
	}
	
	
	public void setHours(long hoursValue) {
		hours = hoursValue;	
	}
	
	public long getHours() {
		return hours;		
	}
	
}
