/*
 * Shared set-up for app tests. Each test object gets its own Device and an imei built from the
 * nanosecond clock, and start sets that imei as the phone's device id before launching. Helpers
 * act through Device as a user would, or write to the server and the local store directly to
 * arrange or check state.
 */
package com.dalnovan.sgstockalert;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app in the host on a device of its own, so no test sees another's server data. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	final Device d = new Device();
	final Context app = RuntimeEnvironment.getApplication();
	final String imei = "35" + System.nanoTime();

	@Before
	public void startServer() throws Exception {
		Device.startServer();
	}

	MainActivity start() throws Exception {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
		MainActivity m = d.launch();
		closeDialogs();
		return m;
	}

	/**
	 * Presses OK once for each showing AlertDialog. If a showing dialog offers no OK button
	 * anywhere, press throws.
	 */
	void closeDialogs() throws Exception {
		for (Dialog dlg : ShadowDialog.getShownDialogs())
			if (dlg instanceof AlertDialog && dlg.isShowing())
				d.press("OK");
	}

	/** Adds counters to the watch list from the add tab, then shows the watch list. */
	void add(String... names) throws Exception {
		d.tab(3);
		for (String name : names) {
			// Only the first row with a matching name is tapped. A name not in the list is skipped
			// silently.
			List<Stock> shown = ((AddCounterActivity) d.current()).stockList;
			for (int i = 0; i < shown.size(); i++)
				if (shown.get(i).getName().equals(name)) {
					d.tap(i);
					break;
				}
		}
		d.tab(0);
	}

	/** Stores an alert of this device on the server, as SetAlertActivity does. */
	void serverAlert(String code, String low, String high, String vol, String msg) {
		// Posts synchronously, so the server holds the alert before the next step. Values go as
		// given, which lets a test send one that isn't a number.
		List<NameValuePair> p = new ArrayList<NameValuePair>();
		for (String[] kv : new String[][] { { "imei", imei }, { "code", code }, { "low", low }, { "high", high },
				{ "volume", vol }, { "wantMsg", msg } })
			p.add(new BasicNameValuePair(kv[0], kv[1]));
		ServerUtilities.post(MainActivity.UPDATE_NOTIF_URL, p);
	}

	String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	SharedPreferences prefs() {
		return app.getSharedPreferences("UserDefaults", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the local database directly and returns null when no favourite has that code.
	 */
	Favourite fav(String code) {
		for (Favourite f : new DBHandler(app).getAllFavourites())
			if (f.getCode().equals(code))
				return f;
		return null;
	}

	/**
	 * Clears the shared field so that a later startServer call brings up a new server.
	 */
	void stopServer() {
		Device.server.stop();
		Device.server = null;
	}
}
