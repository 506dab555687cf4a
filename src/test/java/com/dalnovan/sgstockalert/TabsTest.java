/*
 * Walks the app's remaining tabs on a simulated device: the FAQ page carrying the registration id,
 * settings toggles saved to preferences, the add-counter search with its 20-counter limit and its
 * refresh from the server, and the fired-alerts page. Where offline behaviour is tested, the stub
 * server is stopped and then restarted in a finally block so that later tests still have it.
 */
package com.dalnovan.sgstockalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

public class TabsTest extends AppTestBase {

	@Test
	public void faqShowsTheServersPageWithTheRegIdOrAnOfflineNotice() throws Exception {
		start();
		d.tab(1);
		String regId = prefs().getString("regID", "");
		assertFalse(regId.isEmpty());
		String screen = d.screen();
		assertTrue(screen, screen.contains("web page: http://www.stockfeed.example/share/faq/index.php?regID=" + regId));
		assertTrue(screen, screen.contains("<p>Device: " + regId + "</p>"));

		// The second device is launched while the server is up, so only its FAQ page load runs
		// offline.
		Device offline = new Device();
		offline.launch();
		stopServer();
		try {
			offline.tab(1);
			assertTrue(offline.screen().contains("This application requires an Internet connection"));
		} finally {
			Device.startServer();
		}
	}

	@Test
	public void settingsTogglesAreSavedAndTheWatchListShowsTheChosenFields() throws Exception {
		start();
		add("DBS Group Holdings");
		d.tab(2);
		d.click("btnBuy");
		d.click("btnPrevClose");
		d.click("btnVibrate");
		// The btnVibrate toggle is stored under the key vibrateBtn, and one click turns it off.
		assertTrue(prefs().getBoolean("btnBuy", false));
		assertFalse(prefs().getBoolean("vibrateBtn", true));
		d.tab(0);
		// Once btnBuy and btnPrevClose are on, the row gains the B: and PV: fields.
		assertTrue(d.screen().contains("  | B:34.490  PV:34.300  \n"));
	}

	@Test
	public void addCounterSearchesByPrefixAddsAndReloadsFromTheServer() throws Exception {
		start();
		d.tab(3);
		d.set("txt_search", "SING");
		d.settle();
		assertEquals("0: Singapore Airlines\n1: Singapore Exchange\n2: Singtel\n",
				d.screen().replaceAll("(?s)^.*?\n(0: .*?)(Dialog|Toast).*$", "$1"));
		d.tap(2);
		assertEquals("Singtel", fav("Z74").getName());

		DBHandler db = new DBHandler(app);
		// Emptying the stock table and refreshing fills it again with six stocks. With the server
		// stopped, a second refresh leaves those six in place.
		db.refreshStocks(new ArrayList<Stock>());
		d.menu("Refresh data from server");
		assertEquals(6, db.getAllStocks().size());

		stopServer();
		try {
			d.menu("Refresh data from server");
			assertEquals(6, db.getAllStocks().size());
		} finally {
			Device.startServer();
		}
	}

	@Test
	public void addCounterStopsAtTwentyCounters() throws Exception {
		start();
		DBHandler db = new DBHandler(app);
		// Twenty favourites with pk 100 to 119 are added directly, so the first tap on a search
		// result hits the limit and the count stays at 20.
		for (int pk = 100; pk < 120; pk++)
			db.addFavourite(pk);
		d.tab(3);
		d.tap(0);
		assertTrue(d.screen().contains("There is a limit of 20 counters in the watch list"));
		assertEquals(20, db.getFavouritesCount());
	}

	@Test
	public void firedAlertsListThisDevicesReachedTargets() throws Exception {
		// D05's last price of 34.500 is at least its high target of 34, so it is listed. OCBC must
		// not appear at all.
		serverAlert("D05", "0", "34.0", "0", "0");
		serverAlert("O39", "12.0", "0", "5000000", "0");
		start();
		d.tab(4);
		String screen = d.screen();
		assertTrue(screen, screen.contains("web page: " + MainActivity.FIRED_URL + "?imei=" + imei));
		assertTrue(screen, screen.contains("DBS Group Holdings: 34.500 reached the high target 34.0"));
		assertFalse(screen, screen.contains("OCBC"));
	}
}
