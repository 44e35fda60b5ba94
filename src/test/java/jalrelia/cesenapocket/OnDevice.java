/*
 * Base of the app's Robolectric tests: before each test it keeps one WebStandIn serving a
 * temporary folder, routes the JVM's traffic through it, empties the folder, puts the device
 * online and resets static fields of MainActivity and SplashActivity. A test then writes server
 * files with serve (built with rss and item) or the saved list with saved, calls startApp, and
 * reads or taps the screen while run turns the main looper.
 */
package jalrelia.cesenapocket;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Host;
import standin.WebStandIn;

/** A device with the web stand-in on loopback, serving each test's own files. */
@RunWith(RobolectricTestRunner.class)
public abstract class OnDevice {

	static File root;
	static WebStandIn web;
	Activity splash;

	@Before
	public void device() throws Exception {
		if (web == null) {
			root = Files.createTempDirectory("web").toFile();
			web = new WebStandIn(root);
		}
		// Called on every test, so the proxy properties come back even if cutNextDownload left
		// http.proxyPort on a port that no request reached.
		web.pointJvmAtIt();
		// Deepest paths first, because a directory deletes only once empty; root itself stays, as
		// the server reads from it.
		Files.walk(root.toPath()).sorted(Comparator.reverseOrder()).filter(p -> !p.equals(root.toPath()))
				.forEach(p -> p.toFile().delete());
		Host.device(true);
		// These static fields outlive a test, so they are cleared before the app is launched
		// again.
		MainActivity.rssAA = null;
		MainActivity.mags = null;
		SplashActivity.esci = false;
	}

	/**
	 * The path's first segment is the host folder under which WebStandIn looks up a request's
	 * path.
	 */
	static void serve(String path, String body) throws Exception {
		File f = new File(root, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), body.getBytes(StandardCharsets.UTF_8));
	}

	/** The next HTTP request gets a body that breaks off after its first bytes; later ones reach the web again. */
	static void cutNextDownload() throws IOException {
		// Port 0 takes any free loopback port; only the plain-HTTP proxy moves to it, so HTTPS
		// still reaches the web.
		ServerSocket cut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		System.setProperty("http.proxyPort", Integer.toString(cut.getLocalPort()));
		new Thread(() -> {
			try (ServerSocket s = cut; Socket c = s.accept()) {
				// Set back as soon as one client connects, so only that request is cut.
				System.setProperty("http.proxyPort", Integer.toString(web.getPort()));
				c.getInputStream().read(new byte[8192]);
				// Announces a chunk of hex 100 = 256 bytes but sends 4, then the socket closes, so
				// the reader meets the end of the stream mid-body.
				c.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n100\r\nJFIF".getBytes());
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}).start();
	}

	/**
	 * E.g. hoursAgo 1 gives now minus 3 600 000 ms; the long literal keeps the product out of int
	 * overflow, and English names keep the form of RFC 822.
	 */
	static String rfc822(int hoursAgo) {
		return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH)
				.format(new Date(System.currentTimeMillis() - hoursAgo * 3600000L));
	}

	static String item(String title, String link, int hoursAgo, String description) {
		return "<item><title>" + title + "</title><link>" + link + "</link><pubDate>" + rfc822(hoursAgo)
				+ "</pubDate><description><![CDATA[" + description + "]]></description></item>";
	}

	static String rss(String... items) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>t</title>"
				+ String.join("", items) + "</channel></rss>";
	}

	/** Items of the saved list (rss.xml), as Tools.WriteRss writes them. */
	static void saved(String... items) throws Exception {
		File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		dir.mkdirs();
		Files.write(new File(dir, "rss.xml").toPath(), ("<rss><channel><title>Cesena Pocket</title>" + String.join("", items)
				+ "</channel></rss>").getBytes(StandardCharsets.UTF_8));
	}

	static String savedItem(int urlIndex, String title, String link, int hoursAgo, String description) {
		// substring(6) drops the leading <item> of item's output, so urlindex becomes the first
		// child.
		return "<item><urlindex>" + urlIndex + "</urlindex>" + item(title, link, hoursAgo, description).substring(6);
	}

	/** Launches the app, starts its splash and runs until the splash has closed and no list is loading. */
	MainActivity startApp() throws Exception {
		// MainActivity asks for the splash by intent and startNext starts it; assertTrue fails if
		// 30 s pass first.
		MainActivity main = (MainActivity) Host.launch();
		splash = Host.startNext(main);
		assertTrue(run(() -> splash.isFinishing() && gone(main, R.id.llProgress)));
		return main;
	}

	/** Opens the popup menu of the anchor and taps the entry with that title. */
	static void pick(Activity a, int anchor, String title) {
		a.findViewById(anchor).performClick();
		choose(title);
	}

	/** The popup menu on screen. */
	static ViewGroup menu() {
		return (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** Taps the entry with that title in the popup menu on screen. */
	static void choose(String title) {
		ViewGroup menu = menu();
		for (int i = 0; i < menu.getChildCount(); i++)
			if (((TextView) menu.getChildAt(i)).getText().toString().equals(title)) {
				menu.getChildAt(i).performClick();
				return;
			}
		throw new AssertionError("no menu entry " + title);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static boolean gone(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.GONE;
	}

	static boolean run(BooleanSupplier done) throws InterruptedException {
		return Host.runUntil(done);
	}
}
