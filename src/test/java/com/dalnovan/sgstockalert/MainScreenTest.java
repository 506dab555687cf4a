/*
 * Checks the main screen end to end through Device. It covers start-up synchronisation of server
 * alerts and prices, running without network or a device id, delete mode, opening the set-alert
 * and chart screens, the email menus, and the menu for each tab. Each test arranges server state
 * with serverAlert, launches, and asserts on the text that screen prints or on activity fields.
 */
package com.dalnovan.sgstockalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowWifiInfo;

public class MainScreenTest extends AppTestBase {

	@Test
	public void startSynchronisesServerAlertsMarksAnnouncementsAndShowsPrices() throws Exception {
		// a code missing from the stock list is passed over
		serverAlert("Q99", "1.0", "0", "0", "0");
		// D05 gets both targets and a message flag, and S68 gets the flag alone. After launch the
		// two rows differ in message icon and in stored message count, as the assertions below
		// check.
		serverAlert("D05", "30.0", "35.0", "0", "1");
		serverAlert("S68", "0", "0", "0", "1");
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
		MainActivity m = d.launch();
		String screen = d.screen();
		// The first launch shows a welcome dialog, which stays open until closeDialogs.
		assertTrue(screen, screen.contains("Dialog: Welcome to SG Stock Alert."));
		assertTrue(screen, screen.contains("DBS Group Holdings  34.500 (up)  H: 35.000  L: 30.000  V: ----  msg:msgon2"));
		assertTrue(screen, screen.contains("Singapore Exchange  9.870 (up)  H: ----  L: ----  V: ----  msg:msgon\n"));
		assertEquals(1, fav("S68").getNumberOfMsg());
		assertEquals(0, fav("D05").getNumberOfMsg());
		assertTrue(screen, screen.contains("STI bar: STI: 3254.17  +12.35"));
		assertEquals(0xFF008000, ((ColorDrawable) m.stiBar.getBackground()).getColor());
		closeDialogs();

		// the same message number is not shown again; a target dropped on the server is cleared
		serverAlert("D05", "0", "0", "0", "0");
		add("OCBC Bank");
		d.perform("restart");
		screen = d.screen();
		assertFalse(screen, screen.contains("Welcome"));
		assertTrue(screen, screen.contains("DBS Group Holdings  34.500 (up)  H: ----  L: ----"));
		assertTrue(screen, screen.contains("OCBC Bank  12.450 (down)"));
	}

	@Test
	public void aServerListThatCannotBeReadLeavesTheLocalAlerts() throws Exception {
		// An alert whose low is not a number makes the server's list unreadable. The high set
		// locally through the screen must still be there after restart.
		serverAlert("O39", "x", "0", "0", "0");
		start();
		add("DBS Group Holdings");
		d.tap(0);
		d.set("fldHigh", "35");
		d.menu("Submit");
		d.perform("restart");
		assertTrue(d.screen().contains("DBS Group Holdings  34.500 (up)  H: 35.000"));
	}

	@Test
	public void closingTheAppUnregistersItsReceivers() throws Exception {
		start();
		d.tab(3);
		// Destroying MainActivity while the add tab is open must remove all three broadcast
		// receivers, the last of them named by its literal action string.
		d.stack.getLast().pause().stop().destroy();
		for (String action : new String[] { MainActivity.UPDATE_LIST, MainActivity.UPDATEDB, "com.dalnovan.sgstockalert.DISPLAY_MESSAGE" })
			assertTrue(action, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(action)).isEmpty());
	}

	@Test
	public void deviceIdFallsBackToWifiMacAndWithoutOneTheAppAsksForWifi() throws Exception {
		// No telephony id is set in this test, so the first launch takes the wifi MAC with its
		// colons removed as imei.
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress("02:1a:11:f0:00:01");
		shadowOf(wifi).setConnectionInfo(info);
		d.launch();
		assertEquals("021a11f00001", MainActivity.imei);

		// An empty MAC leaves no id. The app shows the wifi dialog, and its positive button must
		// finish MainActivity.
		shadowOf(info).setMacAddress("");
		Device again = new Device();
		MainActivity m = again.launch();
		String screen = again.screen();
		assertTrue(screen, screen.contains("Dialog: Please turn on your wifi and try again."));
		for (android.app.Dialog dlg : org.robolectric.shadows.ShadowDialog.getShownDialogs())
			if (dlg instanceof android.app.AlertDialog && shadowOf((android.app.AlertDialog) dlg).getMessage().toString().contains("wifi"))
				((android.app.AlertDialog) dlg).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		again.settle();
		assertTrue(m.isFinishing());
	}

	@Test
	public void withoutNetworkCachedPricesAreMarkedNotCurrentAndAlertsCannotBeSet() throws Exception {
		start();
		add("DBS Group Holdings");
		// With the server stopped, a refresh fails and the cached lastPrices keep the old price on
		// screen under a warning. The finally block restarts the server for later tests.
		stopServer();
		try {
			d.menu("Refresh alerts");
			String screen = d.screen();
			assertTrue(screen, screen.contains("Dialog: Due to network issues, the prices you see now are NOT current."));
			assertTrue(screen, screen.contains("DBS Group Holdings  34.500"));
			closeDialogs();

			// Without cached prices the warning changes, a new counter shows 0.000, and tapping a
			// row shows a dialog instead of opening the set-alert screen.
			prefs().edit().remove("lastPrices").commit();
			d.menu("Refresh alerts");
			assertTrue(d.screen().contains("we are not able to retrieve any current prices."));
			closeDialogs();
			add("OCBC Bank");
			assertTrue(d.screen().contains("OCBC Bank  0.000"));
			d.tap(0);
			assertTrue(d.screen().contains("Without the current prices, it is not possible to set any alert."));
			assertTrue(d.top() instanceof MainActivity);
		} finally {
			Device.startServer();
		}
	}

	@Test
	public void deleteModeRemovesTheCounterLocallyAndOnTheServer() throws Exception {
		// The server alert lets the test check below that deleting removes the counter there too.
		serverAlert("D05", "30.0", "0", "0", "0");
		MainActivity m = start();
		add("OCBC Bank");
		d.menu("Delete counter");
		assertEquals(View.VISIBLE, m.btnDone.getVisibility());
		String screen = d.screen();
		assertTrue(screen, screen.contains("0: [delete] DBS Group Holdings"));
		// No keeps both counters. Yes removes D05 from the local database and from the server's
		// synchronise list.
		d.tap(0);
		d.press("No");
		assertEquals(2, m.favList.size());
		d.tap(0);
		d.press("Yes");
		assertNull(fav("D05"));
		String alerts = get(MainActivity.SYNCHRONISE_URL + "?imei=" + imei);
		assertFalse(alerts, alerts.contains("D05"));
		// Done hides the button, and the list shows the remaining counter without delete markers.
		d.click("btnDone");
		assertEquals(View.INVISIBLE, m.btnDone.getVisibility());
		assertTrue(d.screen().contains("\n0: OCBC Bank  12.450 (down)"));

		// Delete mode can also be left through the menu item that replaces the usual ones.
		d.menu("Delete counter");
		d.menu("Done with delete");
		assertFalse(m.deleteIsOn);
	}

	@Test
	public void rowOpensSetAlertAndStiButtonOpensTheChart() throws Exception {
		start();
		add("Singtel");
		// Tapping the only row opens SetAlertActivity for that counter. Back returns before the
		// STI button opens the chart, whose page text comes from the server.
		d.tap(0);
		assertEquals("Singtel", ((SetAlertActivity) d.top()).fav.getName());
		d.back();
		d.click("btnSTI");
		assertEquals(MainActivity.STICHART_URL, shadowOf((android.webkit.WebView) d.top().findViewById(R.id.webview)).getLastLoadedUrl());
		assertTrue(d.screen().contains("<p>3254.17 (12.35)</p>"));
	}

	@Test
	public void emailMenusOpenTheSendChooser() throws Exception {
		start();
		d.tab(1);
		// Each email item launches a chooser that Device records. The checks cover recipient,
		// subject and text, and the problem report includes the device id.
		d.menu("Email your feedback");
		d.menu("Tell a friend");
		d.menu("Report problem");
		String screen = d.screen();
		assertTrue(screen, screen.contains("Chooser \"Send email\": to feedback@support.example, subject \"Android SG Stock Alert v1.0\", text \"Hi, \""));
		assertTrue(screen, screen.contains("subject \"Android SG Stock Alert\", text \"Hi,\n\nCheck out this Android SG Stock Alert app"));
		assertTrue(screen, screen.contains("My device ID is " + imei));
	}

	@Test
	public void optionsMenuFollowsTheTabAndTheTabSurvivesAConfigurationChange() throws Exception {
		MainActivity m = start();
		// The items depend on tab and mode: tab 0 has three, delete mode replaces them with one,
		// and tabs 3 and 2 have their own.
		assertEquals("Refresh alerts,Re-order list,Delete counter", menu(m));
		d.menu("Delete counter");
		assertEquals("Done with delete", menu(m));
		d.tab(3);
		assertEquals("Refresh data from server", menu(m));
		d.tab(2);
		assertEquals("Email your feedback,Tell a friend,Report problem", menu(m));

		// A landscape change on the bottom controller must keep the same MainActivity object and
		// the open tab, which holds only if the change doesn't recreate the activity.
		Configuration landscape = new Configuration(m.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		d.stack.getLast().configurationChange(landscape);
		assertEquals(m, d.main());
		assertEquals(2, m.tabs.getCurrentTab());
	}

	/**
	 * Lists, comma-separated, the titles that onPrepareOptionsMenu alone puts on a fresh menu,
	 * since onCreateOptionsMenu is not called.
	 */
	static String menu(MainActivity m) {
		RoboMenu menu = new RoboMenu(m);
		m.onPrepareOptionsMenu(menu);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < menu.size(); i++)
			s.append(i > 0 ? "," : "").append(menu.getItem(i).getTitle());
		return s.toString();
	}
}
