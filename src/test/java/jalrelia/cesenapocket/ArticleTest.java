/*
 * Exercises the article pager opened from a tap on the main news list. Each test saves one or more
 * items, starts the app, taps a row and then advances the main looper's clock with wait() so
 * timers and page loads run. The item constants differ in source index, link and description,
 * which decides whether a page shows the saved text, fetches the full article or loads a WebView.
 * page() looks a pager fragment up by the tag the support library's FragmentPagerAdapter gives it,
 * so it finds only pages the pager has already created.
 */
package jalrelia.cesenapocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import standin.Host;

/** SwipeActivity from a tap on the news list: the pages, the article buttons and the ad. */
public class ArticleTest extends OnDevice {

	/**
	 * Source 3 item whose description holds markup and a script, used to check that only the text
	 * shows.
	 */
	static final String POCKET = savedItem(3, "Redazione|Derby esaurito", "http://app-host.example/n/1.html", 1,
			"<p>Biglietti <b>finiti</b><script>x()</script></p>");
	/**
	 * Source 5 item with exactly one img tag, the only shape that source's feed keeps.
	 */
	static final String BOLGIA = savedItem(5, "Coreografia", "http://www.cesenainbolgia.org/n/2", 2,
			"<img src=\"/i/c.jpg\"/> Tutti in curva");
	/**
	 * Source 12 item on the columnist path, whose full text comes from a span9 block.
	 */
	static final String COLUMNIST = savedItem(12, "Il punto", "http://app-host.example/rubrica/3.html", 3, "Bilancio");

	/**
	 * Kept so a test can start further pages from the same MainActivity and read its preferences.
	 */
	MainActivity main;

	/**
	 * Taps row pos on the static list, starts the activity MainActivity queued, and lets 10 ms of
	 * main-looper time pass so the first pages are built.
	 */
	SwipeActivity open(int pos) throws Exception {
		main = startApp();
		MainActivity.lv.performItemClick(null, pos, 0);
		SwipeActivity swipe = (SwipeActivity) Host.startNext(main);
		wait(10);
		return swipe;
	}

	static View page(SwipeActivity swipe, int pos) {
		return ((FragmentActivity) swipe).getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + pos).getView();
	}


	/**
	 * Advances the paused main looper by ms, running what is posted within that span; this is how
	 * the five-second read timer is reached.
	 */
	static void wait(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void swipeShowsTheTappedItemAndMarksItReadAfterFiveSeconds() throws Exception {
		saved(POCKET, BOLGIA, COLUMNIST);
		SwipeActivity swipe = open(0);
		// The counter is one-based over the saved items: position 0 of 3 reads '1 di 3'.
		assertEquals("1 di 3", text(swipe.getWindow().getDecorView(), R.id.textView2));
		View first = page(swipe, 0);
		assertEquals("Redazione|Derby esaurito", text(first, R.id.titolo));
		// Source 3 items are labelled with the app's name in capitals instead of a link host.
		assertEquals("CESENA POCKET", text(first, R.id.url));
		assertEquals("Biglietti finiti", text(first, R.id.content).trim());
		// At 4000 ms the item is still unread; the next 1000 ms reaches five seconds and marks it
		// read.
		wait(4000);
		assertFalse(MainActivity.feed.get(0).getRead());
		wait(1000);
		assertTrue(MainActivity.feed.get(0).getRead());

		((ViewPager) swipe.findViewById(R.id.pager)).setCurrentItem(2);
		wait(10);
		assertEquals("3 di 3", text(swipe.getWindow().getDecorView(), R.id.textView2));
		// The close button finishes the pager.
		swipe.findViewById(R.id.ImageButton01).performClick();
		assertTrue(swipe.isFinishing());
	}

	/**
	 * Cesena in Bolgia and columnist pages download the full article; the image, its address
	 * already encoded, opens in a viewer once it has downloaded whole.
	 */
	@Test
	public void fullArticlesAreDownloadedWithTheirImage() throws Exception {
		saved(BOLGIA, COLUMNIST);
		// The img address is already percent-encoded; the picture is served at the decoded
		// address, so it is found only if the address is not encoded a second time.
		serve("www.cesenainbolgia.org/n/2", "<html><body><div class=\"PostContent\"><p><img src=\"/i/la%20curva.jpg\"/></p>"
				+ "<p>Appuntamento alle 13 in curva Mare</p></div></body></html>");
		serve("app-host.example/rubrica/3.html", "<html><body><div class=\"span9\"><p>Ventotto punti</p></div></body></html>");
		serve("www.cesenainbolgia.org/i/la curva.jpg", "jpg");
		SwipeActivity swipe = open(0);
		wait(1000);
		assertTrue(run(() -> text(page(swipe, 0), R.id.content).contains("Appuntamento alle 13 in curva Mare")));
		View image = swipe.findViewById(R.id.ibImage);
		assertEquals(View.VISIBLE, image.getVisibility());
		// A download that breaks off leaves nothing to open; the next tap downloads it again.
		cutNextDownload();
		image.performClick();
		assertTrue(run(() -> "Impossibile aprire il file".equals(ShadowToast.getTextOfLatestToast())));
		assertNull(shadowOf(swipe).getNextStartedActivity());
		image.performClick();
		Intent[] viewer = new Intent[1];
		assertTrue(run(() -> (viewer[0] = shadowOf(swipe).getNextStartedActivity()) != null));
		assertEquals("image/*", viewer[0].getType());
		// The viewer gets the downloaded file, whose size is the three bytes served.
		assertEquals(3, Files.size(new java.io.File(viewer[0].getData().getPath()).toPath()));

		((ViewPager) swipe.findViewById(R.id.pager)).setCurrentItem(1);
		// The second page's article is fetched only after the pager moves to it and time passes.
		wait(1000);
		assertTrue(run(() -> text(page(swipe, 1), R.id.content).contains("Ventotto punti")));
	}

	/** CesenAlè's text loses its entity remnants; its links lose "/it/". */
	@Test
	public void cesenaleTextIsCleaned() throws Exception {
		// The entities have lost their '&': '#39;', 'ldquo;' and 'rdquo;' become apostrophes and
		// '#8203;' is dropped, giving "Forza'Cesena 'noi'!".
		saved(savedItem(4, "Edicola", "http://www.cesenale.com/it/n/1.html", 1, "Forza#39;Cesena ldquo;noirdquo;#8203;!"));
		SwipeActivity swipe = open(0);
		// The /it/ segment is already gone from the stored link, before any page is shown.
		assertEquals("http://www.cesenale.com/n/1.html", MainActivity.feed.get(0).getLink().toString());
		assertEquals("Forza'Cesena 'noi'!", text(page(swipe, 0), R.id.content).trim());
	}

	@Test
	public void tuttoCesenaOpensInTheWebView() throws Exception {
		saved(savedItem(1, "Notizia", "http://www.tuttocesena.it/n/1", 1, "breve"));
		SwipeActivity swipe = open(0);
		wait(1000);
		// Source 1 pages load the mobile host in the page's WebView instead of showing the saved
		// text.
		WebView web = (WebView) page(swipe, 0).findViewById(R.id.webView1);
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals("http://m.tuttocesena.it/n/1", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void shareBrowserAndClipButtons() throws Exception {
		// Item 0 is a video link with an escaped '&amp;'; item 1 has no video link, only an
		// embedded player in its text.
		saved(savedItem(8, "Video", "http://www.youtube.com/watch?v=abcdefghijk&amp;feature=rss", 1, "v"),
				savedItem(10, "Gol", "http://passatorsportivo.com/gol", 2, "<iframe src=\"http://www.youtube.com/embed/ABCDEFGHIJK?rel=0\"/>"));
		SwipeActivity swipe = open(0);
		swipe.findViewById(R.id.ibShare).performClick();
		Intent chooser = shadowOf(swipe).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// Share and browser both use the link with '&amp;' turned back into '&'.
		assertEquals("http://www.youtube.com/watch?v=abcdefghijk&feature=rss",
				((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		swipe.findViewById(R.id.ibBrowser).performClick();
		assertEquals("http://www.youtube.com/watch?v=abcdefghijk&feature=rss", shadowOf(swipe).getNextStartedActivity().getDataString());

		// The clip id is read from the link, or from an embedded player in the text.
		View clip = swipe.findViewById(R.id.ibClip);
		assertEquals(View.VISIBLE, clip.getVisibility());
		clip.performClick();
		// The clip button opens the video scheme with the id after 'v=', stopping before the '&'.
		assertEquals("vnd.youtube:abcdefghijk", shadowOf(swipe).getNextStartedActivity().getDataString());
		((ViewPager) swipe.findViewById(R.id.pager)).setCurrentItem(1);
		wait(10);
		clip.performClick();
		assertEquals("vnd.youtube:ABCDEFGHIJK", shadowOf(swipe).getNextStartedActivity().getDataString());

		// With onLine false the browser button answers with the no-connection toast.
		MainActivity.onLine = false;
		swipe.findViewById(R.id.ibBrowser).performClick();
		assertEquals("Connessione dati assente", ShadowToast.getTextOfLatestToast());
	}

	/** Opening the ad makes the app ad-free for 48 hours, which the next start reads. */
	@Test
	public void openingTheAdMakesTheAppAdFree() throws Exception {
		saved(POCKET);
		SwipeActivity swipe = open(0);
		ViewGroup ads = (ViewGroup) swipe.findViewById(R.id.adsLayout);
		assertEquals(View.VISIBLE, ads.getVisibility());
		// Tapping the ad's first child sets the static adfree flag, hides that child and stores
		// the tap time as lastBanner.
		ads.getChildAt(0).performClick();
		assertTrue(MainActivity.adfree);
		assertEquals(View.GONE, ads.getChildAt(0).getVisibility());
		long banner = main.getSharedPreferences("Preferences", 0).getLong("lastBanner", 0);
		assertTrue(System.currentTimeMillis() - banner < 60000);
		swipe.finish();
		// A page opened after the tap starts with the whole ad layout gone.
		MainActivity.lv.performItemClick(null, 0, 0);
		assertEquals(View.GONE, Host.startNext(main).findViewById(R.id.adsLayout).getVisibility());

		// Each pass backdates lastBanner by the hours plus one minute and restarts: 47 h 1 min is
		// still inside 48 hours, so adfree stays true, while 49 h 1 min turns it false.
		for (int hours : new int[] { 47, 49 }) {
			main.getSharedPreferences("Preferences", 0).edit()
					.putLong("lastBanner", System.currentTimeMillis() - hours * 3600000L - 60000).commit();
			startApp();
			assertEquals(hours < 48, MainActivity.adfree);
		}
	}

	@Test
	public void aTapWhileRefreshingIsRefused() throws Exception {
		saved(POCKET);
		// Background tasks wait on a paused executor so the refresh can be caught before it ends.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		MainActivity main = (MainActivity) Host.launch();
		Host.startNext(main);
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		// The tap lands while the refresh is unfinished, so it gets the wait toast and starts no
		// activity.
		MainActivity.lv.performItemClick(null, 0, 0);
		assertEquals("Attendi fine aggiornamento ...", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(main).getNextStartedActivity());
		// The held tasks are run so none stay queued after the test.
		background.runAll();
	}
}
