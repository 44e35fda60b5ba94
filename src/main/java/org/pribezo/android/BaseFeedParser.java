/*
 * Holds one feed address and opens a stream on it for subclasses, whose parse() turns that stream
 * into a list of Message objects. A malformed address or a failed connection is rethrown as an
 * unchecked RuntimeException wrapping the original.
 */
package org.pribezo.android;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * A feed parser over one URL: subclasses read getInputStream() and build the Messages.
 */
public abstract class BaseFeedParser {

	private final URL feedUrl;

	protected BaseFeedParser(String feedUrl) {
		try {
			this.feedUrl = new URL(feedUrl);
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}

	protected BaseFeedParser(URL feedUrl) {
		this.feedUrl = feedUrl;
	}

	protected InputStream getInputStream() {
		try {
			return feedUrl.openConnection().getInputStream();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public abstract List<Message> parse();
}
