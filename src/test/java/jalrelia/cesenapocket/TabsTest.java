/*
 * Tests the tabs behind toggleButton2, 3 and 4. Each test serves one XML file under HOST, then
 * tab() starts the app, taps the tab and waits for its list; row() builds a row and icon() reads
 * which drawable an image shows. The calendar test also checks that returning to a loaded tab
 * keeps its adapter, and the last test serves nothing.
 */
package jalrelia.cesenapocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;

/** Calendar, standings and squad tabs, each read from the app's server. */
public class TabsTest extends OnDevice {

	/**
	 * First segment is the host folder that WebStandIn maps requests to.
	 */
	static final String HOST = "app-host.example/cesenapocket/";

	MainActivity tab(int id) throws Exception {
		MainActivity main = startApp();
		main.findViewById(id).performClick();
		assertTrue(run(() -> gone(main, R.id.llProgress) && MainActivity.lv.getAdapter() != null));
		return main;
	}

	static View row(int pos) {
		return MainActivity.lv.getAdapter().getView(pos, null, MainActivity.lv);
	}


	static int icon(View row, int id) {
		ImageView iv = (ImageView) row.findViewById(id);
		// 0 for an image that is not visible, else the resource its drawable was created from.
		return iv.getVisibility() == View.VISIBLE ? shadowOf(iv.getDrawable()).getCreatedFromResId() : 0;
	}

	/** 20 matches played, then 10 to come without a result; the list starts at the next match. */
	@Test
	public void calendarShowsTheMatchesFromTheNextOne() throws Exception {
		StringBuilder xml = new StringBuilder("<calendario>");
		// For i 1 to 20 the day is 10 for i below 10, 11 for 10 to 19 and 12 for 20; even i is cf
		// C, odd is T; the result is 2-(i % 3); i 2 has no stadium. For i 21 to 30 the day is 1
		// followed by i % 10, e.g. 21 gives 11-05-2099, and no ris is given.
		for (int i = 1; i <= 30; i++)
			xml.append(i <= 20 ? "<giornata data=\"" + (10 + i / 10) + "-01-2020 15:00\" squadra=\"Team" + i + "\" cf=\""
					+ (i % 2 == 0 ? "C" : "T") + "\" ris=\"2-" + i % 3 + "\" stadio=\"" + (i == 2 ? "" : "Stadio" + i) + "\">"
					: "<giornata data=\"1" + i % 10 + "-05-2099 18:30\" squadra=\"Team" + i + "\" cf=\"C\" stadio=\"Manuzzi\">")
					.append(i).append("ª giornata</giornata>");
		serve(HOST + "calendario.xml", xml.append("</calendario>").toString());
		MainActivity main = tab(R.id.toggleButton2);
		assertEquals(30, MainActivity.lv.getAdapter().getCount());
		// Position 20 holds i 21, the first match with no result.
		assertEquals(20, MainActivity.lv.getFirstVisiblePosition());

		// Row 1 is i 2: result 2-2 since 2 % 3 = 2, empty stadium so textView5 is gone, cf C so
		// casa; row 0 is i 1 with cf T, so plane.
		View played = row(1);
		assertEquals("Team2", text(played, R.id.titolo));
		assertEquals("Ven 10-01-2020 15:00", text(played, R.id.textView2));
		assertEquals("2-2", text(played, R.id.textView4));
		assertEquals("2ª giornata", text(played, R.id.tvNext));
		assertEquals(View.GONE, played.findViewById(R.id.textView5).getVisibility());
		assertEquals(R.drawable.casa, icon(played, R.id.imageView1));
		assertEquals(R.drawable.plane, icon(row(0), R.id.imageView1));
		// i 21: no ris gives an empty result, and day 11 shows as Lun.
		View next = row(20);
		assertEquals("", text(next, R.id.textView4));
		assertEquals("Manuzzi", text(next, R.id.textView5));
		assertEquals("Lun 11-05-2099 18:30", text(next, R.id.textView2));

		// The tab loads once: the next tap shows the same list, with no new download.
		ListAdapter loaded = MainActivity.lv.getAdapter();
		// Without the file a reload would come back empty, so assertSame can pass only on the kept
		// adapter.
		new File(root, HOST + "calendario.xml").delete();
		main.findViewById(R.id.toggleButton1).performClick();
		main.findViewById(R.id.toggleButton2).performClick();
		assertSame(loaded, MainActivity.lv.getAdapter());
	}

	@Test
	public void standingsAreSortedWithTheLastFiveResults() throws Exception {
		// Served with points 25, 40, 10; the rows come back sorted by points, highest first.
		serve(HOST + "classifica.xml", "<classifica><team punti=\"25\" ultime=\"1310331\">Spezia</team>"
				+ "<team punti=\"40\" ultime=\"310\">Cesena</team><team punti=\"10\" ultime=\"01 0\">Bari</team></classifica>");
		tab(R.id.toggleButton3);
		View cesena = row(0), spezia = row(1), bari = row(2);
		assertEquals("Cesena", text(cesena, R.id.titolo));
		assertEquals(Color.WHITE, ((TextView) cesena.findViewById(R.id.titolo)).getCurrentTextColor());
		assertEquals(Color.GRAY, ((TextView) spezia.findViewById(R.id.titolo)).getCurrentTextColor());
		assertEquals("40", text(cesena, R.id.textView2));

		// Only the last five results count: "10331" of Spezia's seven.
		assertEquals("(8)", text(spezia, R.id.tvNext));
		int[] ids = { R.id.imageView1, R.id.imageView2, R.id.imageView3, R.id.imageView4, R.id.imageView5 };
		// Each of the last five characters picks an icon, 1 to pt_1, 0 to pt_0, 3 to pt_3, and the
		// bracket holds their sum: 1+0+3+3+1 = 8.
		int[] spezias = { R.drawable.pt_1, R.drawable.pt_0, R.drawable.pt_3, R.drawable.pt_3, R.drawable.pt_1 };
		for (int i = 0; i < 5; i++)
			assertEquals(spezias[i], icon(spezia, ids[i]));
		// Cesena's three results, 3+1+0 = 4, fill the first three slots; the others stay hidden.
		assertEquals("(4)", text(cesena, R.id.tvNext));
		assertEquals(R.drawable.pt_0, icon(cesena, ids[2]));
		assertEquals(0, icon(cesena, ids[3]));
		// The space in "01 0" hides the third slot and adds nothing, 0+1+0 = 1, and with four
		// characters the fifth slot is hidden too.
		assertEquals(0, icon(bari, ids[2]));
		assertEquals(0, icon(bari, ids[4]));
		assertEquals("(1)", text(bari, R.id.tvNext));

		// The points bar: 25 of the top 40.
		assertEquals(25f / 40f, ((LinearLayout.LayoutParams) spezia.findViewById(R.id.llPunti).getLayoutParams()).weight, 0.001);
		// llSpace takes the rest, 40 − 25 = 15 of the top 40.
		assertEquals(15f / 40f, ((LinearLayout.LayoutParams) spezia.findViewById(R.id.llSpace).getLayoutParams()).weight, 0.001);
	}

	@Test
	public void squadShowsNationalityOnlyWhenNotItalian() throws Exception {
		serve(HOST + "rosa.xml", "<rosa><giocatore><numero>9</numero><nome>Lars Nilsson</nome><ruolo>Attaccante</ruolo>"
				+ "<carriera>c</carriera><nazione>Svezia</nazione></giocatore><giocatore><numero>1</numero>"
				+ "<nome>Marco Bianchi</nome><ruolo>Portiere</ruolo><carriera>c</carriera><nazione>ITALIA</nazione></giocatore></rosa>");
		tab(R.id.toggleButton4);
		View lars = row(0), marco = row(1);
		assertEquals("9", text(lars, R.id.titolo));
		assertEquals("Lars Nilsson", text(lars, R.id.textView2));
		assertEquals("Attaccante", text(lars, R.id.tvNext));
		assertEquals("Svezia", text(lars, R.id.textView4));
		assertEquals(View.GONE, marco.findViewById(R.id.textView4).getVisibility());
	}

	@Test
	public void aFileMissingOnTheServerGivesAnEmptyList() throws Exception {
		// Nothing is served, so WebStandIn answers 404, and tab() still gets an adapter, empty.
		tab(R.id.toggleButton4);
		assertEquals(0, MainActivity.lv.getAdapter().getCount());
	}
}
