package jalrelia.cesenapocket;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pribezo.android.Message;
import org.robolectric.RobolectricTestRunner;

/** Message.setDate reads each source's date style; the device is in Europe/Rome. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {

	@Before
	public void today() throws Exception {
		MainActivity.oggi = MainActivity.formatter.parse("Wed, 16 Dec 2026 15:30:00 CET");
	}

	static Message dated(int urlIndex, String date) {
		Message m = new Message();
		m.setUrlIndex(urlIndex);
		m.setDate(date);
		return m;
	}

	@Test
	public void eachSourceDateStyleGivesTheSameTime() {
		String expected = "Wed, 16 Dec 2026 12:30:00 CET";
		assertEquals(expected, dated(2, "Wed, 16 Dec 2026 11:30:00 +0000").getDate());
		assertEquals(expected, dated(3, "Wed, 16 Dec 2026 11:30:00 GMT").getDate());
		assertEquals(expected, dated(9, "2026-12-16T12:30:00+01:00").getDate());
		assertEquals(expected, dated(11, "16 dic 2026 - 12:30").getDate());
		assertEquals(expected, dated(11, "Wed, 16 Dec 2026 12:30:00 GMT+0100").getDate());
		// The saved list writes dates with the zone's name, which the CESENACALCIO index reads too.
		assertEquals(expected, dated(11, expected).getDate());
		assertEquals(3, dated(11, expected).getHours());
	}

	@Test
	public void cesenaCalcioTimeOnTheHour() {
		assertEquals("Wed, 16 Dec 2026 11:00:00 CET", dated(11, "16 dic 2026 - 11:00").getDate());
		assertEquals("Tue, 16 Jun 2026 11:00:00 CEST", dated(11, "Tue, 16 Jun 2026 11:00:00 CEST").getDate());
	}

	/** CesenAlè dates carry no time: midnight becomes now's time of day, read at +0200. */
	@Test
	public void cesenaleMidnightTakesTheTimeOfNow() {
		Message m = dated(4, "Tue, 15 Dec 2026 00:00:00 +0100");
		assertEquals("Tue, 15 Dec 2026 14:30:00 CET", m.getDate());
		assertEquals(25, m.getHours());
	}
}
