/*
 * Parses canned RSS for one source through SaxFeedParser and checks which titles come back.
 * MainActivity's static list, today's date and per-source hash array are reset before each test,
 * so every parse starts from a known state.
 */
package jalrelia.cesenapocket;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.pribezo.android.Message;
import org.pribezo.android.SaxFeedParser;

/** How RssHandler ends a feed and which items it keeps. */
public class FeedTest extends OnDevice {

	@Before
	public void app() {
		MainActivity.feed = new ArrayList<Message>();
		MainActivity.oggi = new Date();
		MainActivity.lastHashCode = new int[13];
	}

	static List<String> titles(MainActivity.RSS source, int urlIndex) {
		List<String> titles = new ArrayList<String>();
		for (Message m : new SaxFeedParser(source, urlIndex, 5).parse())
			titles.add(m.getTitle());
		return titles;
	}

	@Test
	public void aKnownItemOrATooOldOneEndsTheFeed() throws Exception {
		String a = item("A", "http://app-host.example/n/a.html", 1, "a");
		String b = item("B", "http://app-host.example/n/b.html", 2, "b");
		String c = item("C", "http://app-host.example/n/c.html", 3, "c");
		serve(NewsTest.POCKET, rss(a, b, c));
		assertEquals(List.of("A", "B", "C"), titles(MainActivity.RSS.CESENAPOCKET, 3));

		// Putting the second parsed item into the feed makes it known, so the next parse stops
		// there and keeps only the item before it.
		MainActivity.feed.add(new SaxFeedParser(MainActivity.RSS.CESENAPOCKET, 3, 5).parse().get(1));
		assertEquals(List.of("A"), titles(MainActivity.RSS.CESENAPOCKET, 3));

		MainActivity.feed.clear();
		// An item older than delay hours ends the feed too, so C after it is never read.
		serve(NewsTest.POCKET, rss(a, item("Old", "http://app-host.example/n/o.html", MainActivity.delay + 1, "o"), c));
		assertEquals(List.of("A"), titles(MainActivity.RSS.CESENAPOCKET, 3));
	}

	@Test
	public void cesenaInBolgiaKeepsOnlyItemsWithOneImage() throws Exception {
		serve("www.cesenainbolgia.org/index.php?format=feed&type=rss",
				rss(item("One", "http://www.cesenainbolgia.org/n/1", 1, "<img src=\"/i/1.jpg\"/> testo"),
						item("None", "http://www.cesenainbolgia.org/n/2", 2, "testo"),
						item("Two", "http://www.cesenainbolgia.org/n/3", 3, "<img src=\"/a.jpg\"/><img src=\"/b.jpg\"/>")));
		// A stored hash for this source is reset to 0 by the parse, and of the three items only
		// the one with exactly one img tag is kept.
		MainActivity.lastHashCode[MainActivity.RSS.CESENA_IN_BOLGIA.Value()] = 7;
		assertEquals(List.of("One"), titles(MainActivity.RSS.CESENA_IN_BOLGIA, 5));
		assertEquals(0, MainActivity.lastHashCode[MainActivity.RSS.CESENA_IN_BOLGIA.Value()]);
	}
}
