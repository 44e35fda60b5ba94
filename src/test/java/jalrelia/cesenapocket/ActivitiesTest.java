/*
 * Drives the app's secondary screens end to end. Each test prepares saved items or canned server
 * replies through the inherited helpers, starts the app, opens one screen with an int intent
 * extra, and then waits with run() for a condition before checking views, toasts and started
 * intents. start() and loaded() are shared by most tests: start() hands Host an explicit intent
 * with one extra, and loaded() treats the hidden progress bar as the end of the screen's download.
 */
package jalrelia.cesenapocket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Host;

/** NotiziaActivity, GiornataActivity, CoriActivity and PreferencesActivity, with MainActivity running. */
public class ActivitiesTest extends OnDevice {

	/**
	 * Builds an explicit intent for the given activity with one int extra, such as feedIndex 0 or
	 * giornata 17, and lets Host start it so the test gets the created activity back.
	 */
	static Activity start(Class<?> activity, String extra, int value) throws Exception {
		return Host.start(new Intent(RuntimeEnvironment.getApplication(), activity).putExtra(extra, value));
	}


	/** Runs until the activity's progress bar hides. */
	static boolean loaded(Activity a) throws InterruptedException {
		// The bar turns INVISIBLE once the page has been fetched and the views filled; callers
		// assert the result is true, so a load that never ends fails the test.
		return run(() -> a.findViewById(R.id.progressBar1).getVisibility() == ProgressBar.INVISIBLE);
	}

	/**
	 * Starts the app before opening the item at feedIndex, and fails unless that item's article
	 * finishes loading.
	 */
	Activity notizia(int feedIndex) throws Exception {
		startApp();
		Activity notizia = start(NotiziaActivity.class, "feedIndex", feedIndex);
		assertTrue(loaded(notizia));
		return notizia;
	}

	@Test
	public void notiziaShowsTheArticleFetchedFromItsSource() throws Exception {
		// The saved link is on the www host but the page is served only on the m. host, so the
		// article shows only if the activity fetches the mobile address.
		saved(savedItem(1, "Convocati", "http://www.tuttocesena.it/n/1", 1, "breve"));
		serve("m.tuttocesena.it/n/1", "<html><body><div class=\"testo\"><p>Ecco i <b>convocati</b></p><script>x()</script></div>"
				+ "<div class=\"small\">di Mario Rossi Fonte: Ansa articolo letto 10 volte</div></body></html>");
		Activity notizia = notizia(0);
		// With no '|' in the title, the header shows the link's host and the title view the whole
		// title.
		assertEquals("www.tuttocesena.it", text(notizia, R.id.textView2));
		assertEquals("Convocati", text(notizia, R.id.tvTitle));
		// Only the text of the testo block remains: tags are dropped and the script body does not
		// appear.
		assertEquals("Ecco i convocati", text(notizia, R.id.titolo).trim());
		assertEquals(View.VISIBLE, notizia.findViewById(R.id.tvAuthor).getVisibility());
		// The byline is broken before 'Fonte:' and before 'articolo letto'; the space before the
		// second break is kept, giving 'Ansa \n'.
		assertEquals("di Mario Rossi\nFonte: Ansa \narticolo letto 10 volte", text(notizia, R.id.tvAuthor));
	}

	/**
	 * Linked .jpg files make the image menu; with none, the page's .jpg img tags do, once each. On
	 * a Wi-Fi-only device a picture opens once it has downloaded whole.
	 */
	@Test
	public void notiziaImageAndShareMenus() throws Exception {
		// Item 0's page has one linked .jpg, one relative link and one img tag; item 1's page has
		// the same .jpg in two img tags plus a .png.
		saved(savedItem(3, "Sport|Derby", "http://app-host.example/n/1.html", 1, "a"),
				savedItem(3, "Foto", "http://app-host.example/n/2.html", 2, "b"));
		serve("app-host.example/n/1.html", "<html><body><p>Testo</p><a href=\"http://app-host.example/f/foto+del giorno.jpg\">"
				+ "foto</a><a href=\"/pagina.html\">altro</a><img src=\"http://app-host.example/f/x.jpg\"/></body></html>");
		serve("app-host.example/n/2.html", "<html><body><img src=\"http://app-host.example/f/a.jpg\"/>"
				+ "<img src=\"http://app-host.example/f/a.jpg\"/><img src=\"http://app-host.example/f/b.png\"/></body></html>");
		// Only the linked picture is served, at its address with the space left unencoded.
		serve("app-host.example/f/foto+del giorno.jpg", "jpg");
		Activity notizia = notizia(0);
		assertEquals("Sport", text(notizia, R.id.textView2));
		assertEquals("Derby", text(notizia, R.id.tvTitle));
		// The image button shows because the page links at least one .jpg.
		assertEquals(View.VISIBLE, notizia.findViewById(R.id.ibClip).getVisibility());
		ConnectivityManager cm = (ConnectivityManager) notizia.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Dropping the mobile network leaves the device on Wi-Fi only, the case in which the
		// picture is downloaded before it opens.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		// The next download is cut short, so the first pick must end in the cannot-open toast and
		// start no viewer.
		cutNextDownload();
		// The menu entry is the file name with its '+' shown as a space.
		pick(notizia, R.id.ibClip, "foto del giorno.jpg");
		assertTrue(run(() -> "Impossibile aprire il file\nhttp://app-host.example/f/foto+del giorno.jpg".equals(ShadowToast.getTextOfLatestToast())));
		assertNull(shadowOf(notizia).getNextStartedActivity());
		pick(notizia, R.id.ibClip, "foto del giorno.jpg");
		Intent[] viewer = new Intent[1];
		assertTrue(run(() -> (viewer[0] = shadowOf(notizia).getNextStartedActivity()) != null));
		assertEquals("image/*", viewer[0].getType());

		// Invia wraps a send intent in a chooser; the subject keeps the raw title with its '|',
		// and the text begins with the article body.
		pick(notizia, R.id.ibCancel, "Invia");
		Intent share = shadowOf(notizia).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Sport|Derby", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Testo"));

		// Item 1's page links no .jpg, so its menu comes from img tags: a.jpg once despite two
		// tags, and the .png left out.
		Activity foto = start(NotiziaActivity.class, "feedIndex", 1);
		assertTrue(loaded(foto));
		foto.findViewById(R.id.ibClip).performClick();
		ViewGroup menu = menu();
		assertEquals(1, menu.getChildCount());
		assertEquals("a.jpg", ((TextView) menu.getChildAt(0)).getText().toString());
	}

	/** Aggiorna builds the image menu again: each picture once, each entry opening its own. */
	@Test
	public void notiziaRefreshListsEachImageOnce() throws Exception {
		saved(savedItem(3, "Derby", "http://app-host.example/n/1.html", 1, "a"));
		serve("app-host.example/n/1.html", "<html><body><a href=\"http://app-host.example/f/a.jpg\">a</a>"
				+ "<a href=\"http://app-host.example/f/b.jpg\">b</a></body></html>");
		Activity notizia = notizia(0);
		// Aggiorna fetches the page again; the menu must still list two pictures, not four.
		pick(notizia, R.id.ibCancel, "Aggiorna");
		assertTrue(loaded(notizia));
		notizia.findViewById(R.id.ibClip).performClick();
		assertEquals(2, menu().getChildCount());
		// The second entry must try b.jpg, which is not served, so the toast names b.jpg rather
		// than the first picture.
		choose("b.jpg");
		assertTrue(run(() -> "Impossibile aprire il file\nhttp://app-host.example/f/b.jpg".equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void notiziaReportsADownloadError() throws Exception {
		// Nothing is served at this address, so the load ends in the download-error toast, and
		// Aggiorna afterwards must still hide the progress bar.
		saved(savedItem(3, "Derby", "http://app-host.example/n/missing.html", 1, "a"));
		Activity notizia = notizia(0);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Errore di Download\n"));
		pick(notizia, R.id.ibCancel, "Aggiorna");
		assertTrue(loaded(notizia));
	}

	@Test
	public void giornataShowsTheRoundResults() throws Exception {
		// Eleven match rows follow the header; the result column is i % 3 then '-1', so row 3
		// reads '0-1'.
		StringBuilder rows = new StringBuilder("<table class=\"imagetable\"><tr><th>Data</th><th>Ora</th><th>Casa</th><th>Ospite</th><th>Ris.</th></tr>");
		for (int i = 0; i < 11; i++)
			rows.append("<tr><td>20/12</td><td>15:00</td><td>").append(i == 3 ? "Cesena" : "Casa" + i).append("</td><td>Ospite")
					.append(i).append("</td><td>").append(i % 3).append("-1</td></tr>");
		serve("calciometria.com/risultati-serieb.php?giornata=17", "<html><body>" + rows + "</table></body></html>");
		startApp();
		// The giornata extra picks both the page fetched, giornata=17, and the header text.
		Activity giornata = start(GiornataActivity.class, "giornata", 17);
		assertEquals("Giornata n. 17", text(giornata, R.id.textView2));
		ListView list = (ListView) giornata.findViewById(R.id.listView1);
		assertTrue(run(() -> list.getAdapter() != null));
		assertEquals(11, list.getAdapter().getCount());
		// getView is called on the adapter directly, so any row can be checked without scrolling
		// the list.
		View cesena = list.getAdapter().getView(3, null, list);
		assertEquals("Cesena", ((TextView) cesena.findViewById(R.id.titolo)).getText().toString());
		assertEquals("Ospite3", ((TextView) cesena.findViewById(R.id.tvNext)).getText().toString());
		assertEquals("0-1", ((TextView) cesena.findViewById(R.id.textView2)).getText().toString());
		// Row 3 carries the team name the adapter highlights, drawn in white; a row without it,
		// such as row 4, is grey.
		assertEquals(Color.WHITE, ((TextView) cesena.findViewById(R.id.tvNext)).getCurrentTextColor());
		View other = list.getAdapter().getView(4, null, list);
		assertEquals(Color.GRAY, ((TextView) other.findViewById(R.id.titolo)).getCurrentTextColor());
		// The options menu is inflated into a RoboMenu so its settings entry can be read without
		// opening it.
		RoboMenu menu = new RoboMenu(giornata);
		giornata.onCreateOptionsMenu(menu);
		assertEquals("Impostazioni", menu.findItem(R.id.menu_settings).getTitle().toString());
	}

	/** A ringtone is saved into Ringtones; a name that leads outside it is refused. */
	@Test
	public void coriDownloadsARingtone() throws Exception {
		// The list has two entries: a plain file name and one whose '..' points one folder above
		// the ringtones folder.
		serve("cori.example/cesenapocket/lista.php", "<?xml version=\"1.0\"?>\n<ringtones>\n <RT>forza cesena.mp3</RT>\n <RT>../fuori.mp3</RT>\n</ringtones>");
		serve("cori.example/cesenapocket/ringtones/forza cesena.mp3", "ID3 coro");
		serve("cori.example/cesenapocket/fuori.mp3", "ID3 fuori");
		startApp();
		Activity cori = Host.start(new Intent(RuntimeEnvironment.getApplication(), CoriActivity.class));
		ListView list = (ListView) cori.findViewById(R.id.listView1);
		assertTrue(run(() -> list.getAdapter() != null));
		assertEquals(2, list.getAdapter().getCount());
		// Only the parent of the Ringtones folder is created here before any download.
		File ringtones = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
		ringtones.getParentFile().mkdirs();

		// Tapping an entry shows a progress dialog that closes when the download ends, and the
		// file is saved under its listed name, space included.
		list.performItemClick(null, 0, 0);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertTrue(run(() -> !progress.isShowing()));
		assertEquals("ID3 coro", new String(Files.readAllBytes(new File(ringtones, "forza cesena.mp3").toPath())));

		// The '..' entry is refused with a toast and nothing is written above Ringtones, although
		// the server would answer for that file.
		list.performItemClick(null, 1, 0);
		assertTrue(run(() -> "Nome file non valido: ../fuori.mp3".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(new File(ringtones.getParentFile(), "fuori.mp3").exists());
	}

	@Test
	public void preferencesShowTheDelaySetting() throws Exception {
		Activity prefs = Host.start(new Intent(RuntimeEnvironment.getApplication(), PreferencesActivity.class));
		// The delay list offers 24, 48 and 72 hours, stored as the bare hour counts.
		ListPreference delay = (ListPreference) ((PreferenceActivity) prefs).findPreference("delay");
		assertArrayEquals(new CharSequence[] { "24 ore", "48 ore", "72 ore" }, delay.getEntries());
		assertArrayEquals(new CharSequence[] { "24", "48", "72" }, delay.getEntryValues());
	}
}
