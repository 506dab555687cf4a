/*
 * Holds shared constants for the logging tag, push registration and message broadcasts. It also
 * provides a helper that sends a text to whichever receiver listens for DISPLAY_MESSAGE_ACTION.
 */
package com.dalnovan.sgstockalert;

import android.content.Context;
import android.content.Intent;

public final class CommonUtilities {

	static final String TAG = "stock";

	// Google project id
	static final String SENDER_ID = "YOUR_SENDER_ID";
	
	// Registration server URL
	static final String SERVER_URL = "http://www.pushserver.example/gcm_server_php/register.php";

	/**
	 * A receiver must filter on this exact action and read the text from the EXTRA_MESSAGE extra.
	 */
	static final String DISPLAY_MESSAGE_ACTION = "com.dalnovan.sgstockalert.DISPLAY_MESSAGE";
	static final String EXTRA_MESSAGE = "message";

	/**
	 * Notifies UI to display a message.
	 *
	 * @param context application's context.
	 * @param message message to be displayed.
	 */
	static void displayMessage(Context context, String message) {
		Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
		intent.putExtra(EXTRA_MESSAGE, message);
		context.sendBroadcast(intent);
	}
}
