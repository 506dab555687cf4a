/*
 * Shows the STI chart page named by MainActivity's URL in a WebView, loaded once when the activity
 * is created.
 */
package com.dalnovan.sgstockalert;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class STIChartActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sti_chart_layout);
		WebView webview = (WebView) findViewById(R.id.webview);
		webview.loadUrl(MainActivity.STICHART_URL);
	}
}
