/*
 * Shows the FAQ page in a WebView with JavaScript and zoom enabled, passing the stored
 * registration id as a query parameter. A progress dialog stays up until the first page finishes
 * loading. Links open inside the same view, and a load error replaces the page with a note asking
 * for an Internet connection.
 */
package com.dalnovan.sgstockalert;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class FAQViewer extends Activity {
	WebView faqview;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.faq_layout);
	    final ProgressDialog pd = ProgressDialog.show(this, "", "Loading. Please wait ...", true, false);
		faqview = (WebView) findViewById(R.id.faqview);
		faqview.getSettings().setJavaScriptEnabled(true);
		faqview.getSettings().setBuiltInZoomControls(true);
		faqview.getSettings().setLoadWithOverviewMode(true); 
		faqview.getSettings().setUseWideViewPort(true);
		faqview.setWebViewClient(new WebViewClient() {
			// Loads every link inside this WebView instead of handing it to another app.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
			// Runs after every page load, including the error page. After the first load it finds
			// the dialog already dismissed.
			public void onPageFinished(WebView  view, String url) {
				if (pd.isShowing() && pd!=null) {
					pd.dismiss();
				}
			}
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				String summary = "<html><body>This application requires an Internet connection either through WiFi,LTE,3G/GPRS.</body></html>";
				view.loadData(summary, "text/html", "utf-8");
			}
		});
		// The registration id is read from the app's private UserDefaults preferences.
		SharedPreferences prefs = getSharedPreferences("UserDefaults", MODE_PRIVATE);
		String curRegId = prefs.getString("regID", "");
		faqview.loadUrl("http://www.stockfeed.example/share/faq/index.php?regID=" + curRegId);
	}
}
