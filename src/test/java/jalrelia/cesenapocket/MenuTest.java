/*
 * Robolectric tests, through the OnDevice base class, drive the home menu, the links menu and
 * WikiActivity. Each test starts the app, picks a menu entry from a button and checks the dialog,
 * toast, started intent or WebView URL that results. Web answers are set up with serve before the
 * action that fetches them. Activities the app asks for are started with Host.startNext, so
 * assertions then run on the new activity.
 */
package jalrelia.cesenapocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Host;

/** The home menu, the links menu and WikiActivity. */
public class MenuTest extends OnDevice {

	/**
	 * Titles are "magazine|issue". The two CesenAlè items differ in the case of their prefix, yet
	 * magazinesOpenTheirIssues expects both in the issues menu, with the first of them, c12,
	 * opened.
	 */
	static final String MAGAZINES = "<magazines>"
			+ "<item><title>CESENALE|Numero 12</title><link>http://app-host.example/riviste/c12.html</link></item>"
			+ "<item><title>bianconero|Anno 5 n. 3</title><link>http://app-host.example/riviste/b53.html</link></item>"
			+ "<item><title>Cesenale|Numero 11</title><link>http://app-host.example/riviste/c11.html</link></item>"
			+ "<item><title>ALTRA RIVISTA|Numero 1</title><link>http://app-host.example/riviste/a1.html</link></item>"
			+ "</magazines>";

	/**
	 * Robolectric's WebView loads nothing, so this reads the last URL handed to webView1 of the
	 * given activity.
	 */
	static String url(Activity wiki) {
		return shadowOf((WebView) wiki.findViewById(R.id.webView1)).getLastLoadedUrl();
	}


	@Test
	public void homeMenu() throws Exception {
		MainActivity main = startApp();
		// The dialog shown at start is dismissed so that the next dialog read is the one opened by
		// Info.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		pick(main, R.id.ImageButton01, "Info");
		assertEquals("Cronologia delle versioni", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		pick(main, R.id.ImageButton01, "Vota");
		assertEquals("market://details?id=jalrelia.cesenapocket", shadowOf(main).getNextStartedActivity().getDataString());

		// Feedback is reached through the hardware menu key rather than a button's menu.
		main.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		choose("Feedback");
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the mail intent as its EXTRA_INTENT, so the subject and address are
		// read from the inner intent.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Cesena Pocket (Ver. 1.0)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("feedback@app-host.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// The forced check shows the market service's answer even when no newer version is out.
		serve("androidquery.appspot.com/api/market?app=jalrelia.cesenapocket&locale=en_US&version=1.0&code=1&aq=0.25.9&force=true",
				"{\"version\":\"1.0\",\"code\":1,\"dialog\":{\"title\":\"Versione 1.0\",\"wbody\":\"Nessuna novità\"}}");
		pick(main, R.id.ImageButton01, "Aggiornamenti");
		// The market answer arrives off the UI thread, so run polls until its dialog title shows.
		assertTrue(run(() -> "Versione 1.0".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()))));
		pick(main, R.id.ImageButton01, "Esci");
		assertTrue(main.isFinishing());
	}

	@Test
	public void refreshFromTheLinksMenu() throws Exception {
		MainActivity main = startApp();
		serve(NewsTest.POCKET, rss(item("Derby esaurito", "http://app-host.example/n/1.html", 1, "a")));
		pick(main, R.id.imageButton3, "Aggiorna");
		// The refresh counts as done once the progress bar is gone and the feed holds exactly the
		// one served item.
		assertTrue(run(() -> gone(main, R.id.llProgress) && MainActivity.feed.size() == 1));

		// With Wi-Fi down and no active network, the second Aggiorna only shows a toast.
		Host.device(false);
		pick(main, R.id.imageButton3, "Aggiorna");
		assertEquals("Connessione Dati Assente", ShadowToast.getTextOfLatestToast());
	}

	/** Each magazine opens its first issue, with a menu of the issues whose titles have its prefix. */
	@Test
	public void magazinesOpenTheirIssues() throws Exception {
		// Served before the app starts, so the list is there when the magazine entry is picked.
		serve("app-host.example/cesenapocket/magazine.xml", MAGAZINES);
		MainActivity main = startApp();
		pick(main, R.id.imageButton3, "CesenAlè");
		// The magazine activity is asked for asynchronously, so this waits until an intent is
		// queued.
		assertTrue(run(() -> shadowOf(main).peekNextStartedActivity() != null));
		Activity cesenale = Host.startNext(main);
		assertEquals("http://app-host.example/riviste/c12.html", url(cesenale));
		assertEquals("Numero 12", text(cesenale, R.id.textView2));
		cesenale.findViewById(R.id.ibCancel).performClick();
		ViewGroup issues = menu();
		// Only the two CesenAlè issues, c12 and c11, match the prefix.
		assertEquals(2, issues.getChildCount());
		choose("Numero 11");
		assertEquals("http://app-host.example/riviste/c11.html", url(cesenale));
		assertEquals("Numero 11", text(cesenale, R.id.textView2));

		// On mobile data the app asks first.
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// The mobile network is marked connected, and the app asks before opening the magazine.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, Host.network(ConnectivityManager.TYPE_MOBILE, true));
		pick(main, R.id.imageButton3, "Il Bianconero");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The confirm click posts work to the main looper, and idling runs it so the intent is
		// queued.
		shadowOf(Looper.getMainLooper()).idle();
		Activity bianconero = Host.startNext(main);
		assertEquals("http://app-host.example/riviste/b53.html", url(bianconero));
		// Il Bianconero shows its name in tvTitle, while CesenAlè shows the issue in textView2.
		assertEquals("Il Bianconero", text(bianconero, R.id.tvTitle));
	}

	@Test
	public void wikipediaAndFacebookPages() throws Exception {
		MainActivity main = startApp();
		pick(main, R.id.imageButton3, "Wikipedia");
		Activity wiki = Host.startNext(main);
		assertEquals("http://it.m.wikipedia.org/wiki/Associazione_Calcio_Cesena", url(wiki));
		// The wiki activity's own menu loads the chosen page into the same WebView.
		pick(wiki, R.id.ibCancel, "Stadio Manuzzi");
		assertEquals("http://it.m.wikipedia.org/wiki/Stadio_Dino_Manuzzi", url(wiki));
		assertEquals("Stadio Manuzzi", text(wiki, R.id.textView2));

		pick(main, R.id.imageButton3, "Facebook");
		Activity facebook = Host.startNext(main);
		assertEquals("http://m.facebook.com/CesenaPocket", url(facebook));
		// Aggiorna loads the page again; the bar hides when it has loaded.
		WebView wv = (WebView) facebook.findViewById(R.id.webView1);
		pick(facebook, R.id.ibCancel, "Aggiorna");
		// Aggiorna reloads rather than loading a URL, so the last URL stays the same.
		assertEquals(1, shadowOf(wv).getReloadInvocations());
		// The page end is signalled by hand, since nothing actually loads.
		shadowOf(wv).getWebViewClient().onPageFinished(wv, url(facebook));
		assertEquals(View.INVISIBLE, facebook.findViewById(R.id.progressBar1).getVisibility());
		// A link with no host, such as a mail address, is not followed.
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "mailto:redazione@example.com"));
		assertEquals("http://m.facebook.com/CesenaPocket", url(facebook));
	}

	@Test
	public void wikiActivityOpensALinkOrARound() throws Exception {
		startApp();
		// Type 5 loads the link extra exactly as given.
		Intent link = new Intent(RuntimeEnvironment.getApplication(), WikiActivity.class).putExtra("tipo", 5)
				.putExtra("link", "http://m.tuttocesena.it/notizia/1");
		assertEquals("http://m.tuttocesena.it/notizia/1", url(Host.start(link)));
		// Type 7 builds the round's URL from the giornata extra.
		Intent round = new Intent(RuntimeEnvironment.getApplication(), WikiActivity.class).putExtra("tipo", 7)
				.putExtra("giornata", 17);
		assertTrue(url(Host.start(round)).endsWith("_numeroGiornata=17"));
		// Type 6 needs no extras: its URL and title are fixed.
		Activity live = Host.start(new Intent(RuntimeEnvironment.getApplication(), WikiActivity.class).putExtra("tipo", 6));
		assertEquals("http://m.legaserieb.it/it/calendario", url(live));
		assertEquals("Serie B - Live", text(live, R.id.textView2));
	}
}
