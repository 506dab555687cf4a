/*
 * Shows the fired-alerts page in a WebView, asking the server for this device's alerts by passing
 * the shared imei as a query parameter.
 */
package com.dalnovan.sgstockalert;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class FiredAlertsActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.firedalerts_layout);
		WebView webview = (WebView) findViewById(R.id.firedview);
		webview.loadUrl(MainActivity.FIRED_URL + "?imei=" + MainActivity.imei);
	}
}
