/*
 * Receives push events from the GCM library and turns them into local effects. A registration id
 * is saved to the UserDefaults preferences and reported to the server. An incoming payload is
 * parsed into alert flags written through DBHandler, and text results are shown with
 * displayMessage and a status-bar notification. onMessage drives the main path: it parses, updates
 * the database per stock code, broadcasts UPDATE_LIST so listeners can refresh, then notifies.
 * generateNotification reads the audio and vibrate preferences each time it runs.
 */
package com.dalnovan.sgstockalert;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import java.util.StringTokenizer;

public class GCMIntentService extends GCMBaseIntentService {

    private static final String TAG = "GCMIntentService";
  
    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        CommonUtilities.displayMessage(context, "Your device has been registered for push notification.");
		SharedPreferences prefs = getSharedPreferences("UserDefaults",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = prefs.edit();
		prefEditor.putString("regID", registrationId);
		// commit writes the id synchronously, so it is stored before the server update starts.
		prefEditor.commit();

		ServerUtilities.updateRegID(context, MainActivity.imei, registrationId,
				MainActivity.app_ver, MainActivity.osVersion);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.i(TAG, "Device unregistered");
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
       // Payload: <text>:<codes>:<price flags>:<volume flags>, lists separated by ':'
       String message = intent.getExtras().getString("message");
       DBHandler db = new DBHandler(getBaseContext());
       // Each segment runs from just after a '<' to the next '>', and p2 + 2 skips the '>' and the
       // following '<'. For "<Hi><A:B><1:0><0:1>" this yields msg "Hi", codes "A:B", price "1:0"
       // and vol "0:1". A missing '>' makes indexOf return -1 and substring throw.
       int p1 = message.indexOf("<");
       int p2 = message.indexOf(">", p1);
       String msg = message.substring(p1 + 1, p2);
       p1 = p2 + 2;
       p2 = message.indexOf(">", p1);
       String code = message.substring(p1, p2);
       StringTokenizer codes = new StringTokenizer(code, ":");
       p1 = p2 + 2;
       p2 = message.indexOf(">", p1);
       String price = message.substring(p1, p2);
       String[] prices = price.split(":");
       p1 = p2 + 2;
       p2 = message.indexOf(">", p1);
       String vol = message.substring(p1, p2);
       String[] vols = vol.split(":");
       int i = 0;
       while (codes.hasMoreTokens()) {
           String aCode = codes.nextToken();
           // An empty price segment marks the whole message as an announcement: every code gets
           // updateAnnouncement(code, 2) and no flags are read.
           if (price.length() == 0) {
               db.updateAnnouncement(aCode, 2);
               Intent in = new Intent("com.dalnovan.sgstockalert.UPDATE_LIST");
               sendBroadcast(in);
           } else {
               // The i-th code is paired with the i-th price and volume flag, so each list needs
               // at least as many entries as there are codes or the indexing throws. In the
               // example above, A gets its high target updated, and B gets both its low and volume
               // targets; a price flag other than 0 or 1 touches neither.
               int v = Integer.parseInt(prices[i]);
               if (v == 1)
                   db.updateHighTarget(aCode);

               if (v == 0)
                   db.updateLowTarget(aCode);

               v = Integer.parseInt(vols[i]);
               if (v == 1)
                   db.updateVolumeTarget(aCode);

               Intent in = new Intent("com.dalnovan.sgstockalert.UPDATE_LIST");
               sendBroadcast(in);
           }
           i++;
       }
       // The text is shown and notified once after the loop, even when the code list is empty.
       CommonUtilities.displayMessage(context, msg);
       generateNotification(context, msg);
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        String message = getString(R.string.gcm_deleted, total);
        CommonUtilities.displayMessage(context, message);
        // notifies user
        generateNotification(context, message);
    }

    @Override
    public void onError(Context context, String errorId) {
        CommonUtilities.displayMessage(context, getString(R.string.gcm_error, errorId));
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        CommonUtilities.displayMessage(context, getString(R.string.gcm_recoverable_error, errorId));
        // The base class result is returned unchanged; it tells the library whether to retry.
        return super.onRecoverableError(context, errorId);
    }

    @SuppressWarnings("deprecation")
    private static void generateNotification(Context context, String message) {
        int icon = R.drawable.ic_launcher;
        long when = System.currentTimeMillis();
		String title = context.getString(R.string.app_name);
		int sdkVersion = Build.VERSION.SDK_INT;
		
		Intent notifIntent = new Intent(context, MainActivity.class);
		notifIntent.setFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);							
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);									

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification notification;
		
		// API 16 and below use the legacy constructor plus setLatestEventInfo. Newer versions use
		// the builder with BigTextStyle, so long messages can expand.
		if (sdkVersion <= 16) {
			notification = new Notification(icon, message, when);
		} else {
			notification = new Notification.Builder(context)
					.setContentTitle(title)
					.setContentText(message)
					.setSmallIcon(R.drawable.ic_launcher)
					.setStyle(new Notification.BigTextStyle().bigText(message))
					.setContentIntent(contentIntent)
					.build();			 
		}
		
        Intent notificationIntent = new Intent(context, MainActivity.class);
        // set intent so it does not start a new activity
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent intent =
                PendingIntent.getActivity(context, 0, notificationIntent, 0);
        if (sdkVersion <= 16)
            notification.setLatestEventInfo(context, title, message, intent);
      
        // Auto-cancel removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        
        SharedPreferences prefs = context.getSharedPreferences("UserDefaults", Context.MODE_PRIVATE);
        // An empty message raises no notification at all; both preference flags count as false
        // when unset.
        if (message.length() > 0 ) {
 			if (prefs.getBoolean("audioalert", false) == true )
 				notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.ferry);
 	 			
 			if (prefs.getBoolean("vibrateBtn", false) == true)
 				notification.defaults |= Notification.DEFAULT_VIBRATE;
	
 			// The fixed id 0 makes each new notification replace the previous one instead of
 			// stacking.
 			notificationManager.notify(0, notification);
        }
    }

}
