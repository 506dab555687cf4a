/*
 * Checks the set-alert screen opened by tapping a watch-list row. Submitted targets and the
 * announcement toggle are shown in the list, stored in the local Favourite and returned by the
 * server's synchronise XML. Blank fields are stored as no target, and Back discards edits.
 */
package com.dalnovan.sgstockalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SetAlertTest extends AppTestBase {

	@Test
	public void submittedTargetsAreShownStoredAndReturnedByTheServer() throws Exception {
		start();
		add("DBS Group Holdings");
		d.tap(0);
		assertTrue(d.screen().contains("txtLastDone: Last done: 34.500  V: 2345600"));
		d.set("fldHigh", "35.5");
		d.set("fldLow", "30");
		d.set("txtVol", "3000000");
		d.click("btnAnnouncement");
		d.menu("Submit");

		assertTrue(d.top() instanceof MainActivity);
		assertTrue(d.screen().contains("DBS Group Holdings  34.500 (up)  H: 35.500  L: 30.000  V: 3000000  msg:msgon2"));
		Favourite f = fav("D05");
		assertEquals(35.5, f.getHigh(), 0);
		assertEquals(30, f.getLow(), 0);
		assertEquals(3000000, f.getVolume());
		assertEquals(1, f.getWantMsg());

		// After a restart, the synchronise XML holds the same values: low 30.0, high 35.5, volume
		// 3000000 and msg 1.
		d.perform("restart");
		assertTrue(get(MainActivity.SYNCHRONISE_URL + "?imei=" + imei).contains(
				"<stock><Code>D05</Code><low>30.0</low><high>35.5</high><vol>3000000</vol><msg>1</msg></stock>"));
		assertTrue(d.screen().contains("H: 35.500  L: 30.000  V: 3000000"));
	}

	@Test
	public void emptyFieldsSaveAsNoTargetAndBackLeavesWithoutSaving() throws Exception {
		serverAlert("D05", "30.0", "35.0", "100", "1");
		start();
		d.tap(0);
		assertTrue(d.screen().contains("fldHigh: 35.0\nfldLow: 30.0\ntxtVol: 100\nbtnAnnouncement: Announcements: on"));
		d.set("fldHigh", "");
		// Back after clearing the high field discards the edit, so the stored high stays 35.
		d.back();
		assertEquals(35, fav("D05").getHigh(), 0);

		d.tap(0);
		d.set("fldHigh", "");
		d.set("txtVol", "");
		// Submitting with high and volume blank stores 0 for both. The list shows that as ----,
		// and the server receives high 0.0 and vol 0 while low 30.0 is kept.
		d.menu("Submit");
		assertTrue(d.screen().contains("H: ----  L: 30.000  V: ----"));
		assertEquals(0, fav("D05").getHigh(), 0);
		assertTrue(get(MainActivity.SYNCHRONISE_URL + "?imei=" + imei).contains("<low>30.0</low><high>0.0</high><vol>0</vol>"));
	}
}
