/*
 * Checks the main news list: refresh from the served feeds, cancelling a refresh, leaving during a
 * load, long-press read toggling, and saving the list to rss.xml for the next start. Most tests
 * let startApp run to the end; the rest hold background work on a paused executor to catch a load
 * in the middle. row() builds a list row straight from the static adapter and longPress() calls
 * the list's long-click listener directly, so no touch events are involved.
 */
package jalrelia.cesenapocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.pribezo.android.Message;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.Host;

public class NewsTest extends OnDevice {

	/**
	 * The app's own feed address, also served by FeedTest and MenuTest.
	 */
	static final String POCKET = "app-host.example/cesenapocket/feed/rss.xml";
	static final String CALCIO = "www.cesenacalcio.it/it/feed";

	static View row(int pos) {
		return MainActivity.rssAA.getView(pos, null, MainActivity.lv);
	}

	static void longPress(int pos) {
		MainActivity.lv.getOnItemLongClickListener().onItemLongClick(MainActivity.lv, row(pos), pos, 0);
	}


	/** Only two sources answer: the others fail and are skipped. */
	@Test
	public void refreshFillsTheListFromTheSourcesThatAnswer() throws Exception {
		serve(POCKET, rss(item("Redazione|Derby esaurito", "http://app-host.example/n/1.html", 1, "a"),
				item("Allenamento aperto", "http://app-host.example/n/2.html", 30, "b")));
		// The club feed uses the Italian 'dd MMM yyyy - HH:mm' form; dating the item two hours
		// back puts it between the 1-hour and 30-hour items.
		String it = new SimpleDateFormat("dd MMM yyyy - HH:mm", Locale.ITALIAN)
				.format(new Date(System.currentTimeMillis() - 2 * 3600000L));
		// The title is double-escaped as '&amp;amp;' and must show a single '&'.
		serve(CALCIO, rss("<item><title>Convocati &amp;amp; ultime</title><link>http://www.cesenacalcio.it/it/n/3.html</link>"
				+ "<pubDate>" + it + "</pubDate><description>c</description></item>"));
		MainActivity main = startApp();

		assertEquals(3, MainActivity.lv.getAdapter().getCount());
		// The progress counter shows the three items loaded.
		assertEquals("3", text(main.getWindow().getDecorView(), R.id.tvProgress));
		View first = row(0);
		// A 'source|title' title is split: the part before '|' goes to the source line and the
		// rest to the title; without '|' the source line shows the feed's name.
		assertEquals("Derby esaurito", text(first, R.id.titolo));
		assertEquals("Redazione", text(first, R.id.tvNext));
		// The date cell shows the item's time, one hour ago, in MainActivity.sdf format.
		assertEquals(MainActivity.sdf.format(new Date(System.currentTimeMillis() - 3600000L)), text(first, R.id.textView2));
		View calcio = row(1);
		assertEquals("Convocati & ultime", text(calcio, R.id.titolo));
		assertEquals("A.C. Cesena", text(calcio, R.id.tvNext));
		assertEquals(R.drawable.acc, shadowOf(((ImageView) calcio.findViewById(R.id.imageView1)).getDrawable()).getCreatedFromResId());
		assertEquals("Cesena Pocket", text(row(2), R.id.tvNext));
	}

	/** Cancel during the refresh: the progress closes and the sources not yet read are left. */
	@Test
	public void cancelStopsTheRefresh() throws Exception {
		serve(POCKET, rss(item("Derby esaurito", "http://app-host.example/n/1.html", 1, "a")));
		// Holding background tasks keeps the progress row and cancel button visible for the check.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		MainActivity main = (MainActivity) Host.launch();
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, main.findViewById(R.id.llProgress).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.ibCancel).getVisibility());

		// After cancel the held tasks run, yet the served item never reaches the list.
		main.findViewById(R.id.ibCancel).performClick();
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(gone(main, R.id.llProgress));
		assertTrue(MainActivity.feed.isEmpty());
	}

	/** Leaving before the saved list has shown: the load ends with the activity, and the list stays saved. */
	@Test
	public void leavingWhileTheListLoads() throws Exception {
		saved(savedItem(3, "Derby esaurito", "http://app-host.example/n/1.html", 1, "a"));
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		MainActivity main = (MainActivity) Host.launch();
		// The load finishes in the background but the activity is left before the looper delivers
		// it, so the static feed ends null while rss.xml still holds the item.
		background.runAll();
		Host.leave(main);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(MainActivity.feed);
		assertTrue(new String(Files.readAllBytes(new File(MainActivity.extFileDir, "rss.xml").toPath())).contains("Derby esaurito"));
	}

	@Test
	public void longPressTogglesReadAndGreysTheTitle() throws Exception {
		serve(POCKET, rss(item("Derby esaurito", "http://app-host.example/n/1.html", 1, "a"),
				item("Allenamento aperto", "http://app-host.example/n/2.html", 3, "b")));
		startApp();
		// A long press on an unread item marks it read and greys its title, while the other row
		// stays white.
		longPress(1);
		assertTrue(MainActivity.feed.get(1).getRead());
		assertEquals("Allenamento aperto", MainActivity.feed.get(1).getTitle());
		int grey = MainActivity.lv.getResources().getColor(R.color.ANDROID_GRAY);
		assertEquals(grey, ((TextView) row(1).findViewById(R.id.titolo)).getCurrentTextColor());
		assertEquals(Color.WHITE, ((TextView) row(0).findViewById(R.id.titolo)).getCurrentTextColor());

		// A second long press clears the flag.
		longPress(1);
		assertFalse(MainActivity.feed.get(1).getRead());
	}

	/** Leaving saves the list to rss.xml; the next start, offline, shows it with its read flags. */
	@Test
	public void leavingSavesTheListAndTheNextStartShowsIt() throws Exception {
		// Each item gains an enclosure so the test can check it survives the save.
		serve(POCKET, rss(item("Derby esaurito", "http://app-host.example/n/1.html", 1, "a"),
				item("Allenamento aperto", "http://app-host.example/n/2.html", 3, "b")).replace("</item>",
						"<enclosure url=\"http://app-host.example/img/1.jpg\"/></item>"));
		MainActivity main = startApp();
		// Item 0 is marked read before leaving so its saved read flag can be checked after the
		// restart.
		longPress(0);
		Host.leave(main);
		assertTrue(new File(MainActivity.extFileDir, "rss.xml").exists());

		// Offline, the list comes from rss.xml alone, with read flag, server, enclosure and
		// description restored.
		Host.device(false);
		startApp();
		assertEquals(2, MainActivity.lv.getAdapter().getCount());
		Message saved = MainActivity.feed.get(0);
		assertEquals("Derby esaurito", saved.getTitle());
		assertTrue(saved.getRead());
		assertFalse(MainActivity.feed.get(1).getRead());
		assertEquals(MainActivity.RSS.CESENAPOCKET, saved.getServer());
		assertEquals("http://app-host.example/img/1.jpg", saved.getEnclosure());
		assertEquals("a", saved.getDescription());
	}
}
