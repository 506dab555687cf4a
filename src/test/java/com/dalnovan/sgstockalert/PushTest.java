/*
 * Drives push notifications end to end on a simulated device. It covers registration at start-up,
 * with the id compared across the app's regID preference, the GCM stub and the stub server. It
 * then covers delivered messages that clear reached targets or mark announcements, and the toasts
 * and notifications they raise. Each test first seeds server-side alerts with serverAlert(code,
 * low, high, volume, wantMsg), and start() then synchronises them into the watch list.
 */
package com.dalnovan.sgstockalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;

public class PushTest extends AppTestBase {

	@Test
	public void theFirstStartRegistersAndALaterStartKeepsTheId() throws Exception {
		start();
		String regId = prefs().getString("regID", "");
		assertEquals(regId, GCMRegistrar.getRegistrationId(app));
		assertEquals(regId, Device.server.token(imei));
		assertTrue(d.screen().contains("Toast: Your device has been registered for push notification."));

		// A restart while the saved id still matches GCM's keeps the same id both locally and on
		// the server.
		d.perform("restart");
		assertEquals(regId, prefs().getString("regID", ""));
		assertEquals(regId, Device.server.token(imei));

		// an id that differs from the saved one is saved again, and the watch list still synchronises
		prefs().edit().putString("regID", "old").commit();
		// The low target of 30 set on the server must still reach the local watch list after that
		// token update.
		serverAlert("D05", "30.0", "0", "0", "0");
		d.perform("restart");
		assertEquals(regId, prefs().getString("regID", ""));
		assertTrue(d.screen().contains("Toast: Updating server with new registration ID."));
		assertEquals(30, fav("D05").getLow(), 0);
	}

	@Test
	public void aMessageClearsTheTargetsHitAndNotifies() throws Exception {
		serverAlert("D05", "30.0", "34.0", "0", "0");
		serverAlert("O39", "12.0", "13.0", "4000000", "0");
		start();
		// This message names D05 and O39, each with its own flag group. Afterwards D05 has lost
		// its high of 34 but keeps its low of 30, and O39 has lost its volume of 4000000 but keeps
		// its high of 13.
		d.push("<Targets hit><D05:O39><1:2><0:1>");
		assertEquals(0, fav("D05").getHigh(), 0);
		assertEquals(30, fav("D05").getLow(), 0);
		assertEquals(0, fav("O39").getVolume());
		assertEquals(13, fav("O39").getHigh(), 0);
		String screen = d.screen();
		// A cleared or unset target shows as ----, and both rows are still labelled as price
		// alerts.
		assertTrue(screen, screen.contains("DBS Group Holdings  34.500 (up)  H: ----  L: 30.000  V: ----  msg:msgoff  price alert"));
		assertTrue(screen, screen.contains("OCBC Bank  12.450 (down)  H: 13.000  L: 12.000  V: ----  msg:msgoff  price alert"));
		assertTrue(screen, screen.contains("Toast: Targets hit\nNotification: Targets hit (sound) (vibrate)\n"));
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		assertEquals("Targets hit", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		assertFalse(n.extras.getBoolean(Notification.EXTRA_CONTAINS_CUSTOM_VIEW));

		// With audioalert and vibrateBtn off, the next notification carries neither the (sound)
		// nor the (vibrate) marker.
		prefs().edit().putBoolean("audioalert", false).putBoolean("vibrateBtn", false).commit();
		d.push("<Low hit><D05><0><0>");
		assertTrue(d.screen().contains("Notification: Low hit\n"));
		assertEquals(0, fav("D05").getLow(), 0);
	}

	@Test
	public void aMessageWithoutPriceFlagsMarksAnnouncements() throws Exception {
		serverAlert("Z74", "0", "0", "0", "1");
		start();
		// With empty flag groups no target is cleared, and Z74, which had wantMsg 1, gets a
		// message count of 2 and the animated msg icon.
		d.push("<Announcement><Z74><><>");
		assertEquals(2, fav("Z74").getNumberOfMsg());
		assertTrue(d.screen().contains("Singtel  2.350 (up)  H: ----  L: ----  V: ----  msg:msg_animation"));
	}

	@Test
	public void deletedMessagesAndErrorsAreShown() throws Exception {
		start();
		// A deleted_messages broadcast carrying total_deleted 3 gives both a toast and a
		// notification with the count.
		d.deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", "deleted_messages")
				.putExtra("total_deleted", 3));
		assertTrue(d.screen().contains("Toast: The server deleted 3 pending messages.\nNotification: The server deleted 3 pending messages."));
		// In the GCM stub, ACCOUNT_MISSING goes to onError, while SERVICE_NOT_AVAILABLE goes to
		// onRecoverableError, hence the two different toasts.
		d.deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "ACCOUNT_MISSING"));
		assertTrue(d.screen().contains("Toast: Push notification error: ACCOUNT_MISSING"));
		d.deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
		assertTrue(d.screen().contains("Toast: Push notification error, retrying: SERVICE_NOT_AVAILABLE"));
	}
}
