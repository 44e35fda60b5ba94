/*
 * Tests the app's start: offline with nothing saved, and online on a first run with one served
 * item, checking the list, the changelog dialog, the toggle buttons and whether textView6 shows.
 */
package jalrelia.cesenapocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Host;

public class StartTest extends OnDevice {

	@Test
	public void offlineWithNoSavedFeedShowsOnlyTheNotice() throws Exception {
		// device() left the device online; this takes it offline before the launch.
		Host.device(false);
		MainActivity main = startApp();
		assertEquals(View.VISIBLE, main.findViewById(R.id.textView6).getVisibility());
		assertNull(MainActivity.lv.getAdapter());
	}

	@Test
	public void firstRunShowsTheChangelogAndTheSplashWaitsForTheList() throws Exception {
		serve("app-host.example/cesenapocket/feed/rss.xml",
				rss(item("Redazione|Derby esaurito", "http://app-host.example/n/1.html", 1, "Biglietti finiti.")));
		MainActivity main = startApp();
		assertEquals(1, MainActivity.lv.getAdapter().getCount());
		AlertDialog changelog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(changelog.isShowing());
		assertEquals("Novità", shadowOf(changelog).getTitle().toString());
		assertTrue(shadowOf(changelog).getMessage().toString().contains("Versione 1.0"));
		assertTrue(((ToggleButton) main.findViewById(R.id.toggleButton1)).isChecked());
		for (int id : new int[] { R.id.toggleButton2, R.id.toggleButton3, R.id.toggleButton4 })
			assertFalse(((ToggleButton) main.findViewById(id)).isChecked());
		assertEquals(View.GONE, main.findViewById(R.id.textView6).getVisibility());

		changelog.dismiss();
		// A second start in the same test, with static fields and served files kept; the latest
		// dialog is the dismissed changelog unless a new one was made, and either way none may be
		// showing.
		startApp();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
