/*
 * Runs the main screen of a stock alert app. It is a tabbed activity group whose first tab is the
 * watch list of counters, with FAQ, settings, add-counter and fired-alert activities in the other
 * tabs. Start-up is a fixed chain of steps: readServerFavourites registers with GCM and parses the
 * server's watch list on a worker thread, then posts synchronise to the UI thread. synchronise
 * merges that list into the local DBHandler and calls getTodayMsg, whose task posts stage2, which
 * shows the list and starts GetLastDone. GetLastDone fills each Favourite and the STI bar from the
 * pipe-separated price text and closes the shared progress dialog. favList, lastDonePrices,
 * deleteIsOn and m_adapter are shared by the receivers, tasks, adapter and click handlers.
 */
package com.dalnovan.sgstockalert;

import android.annotation.SuppressLint;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.android.gcm.GCMRegistrar;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutionException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Hosts the tabs and reacts to tab changes. The watch-list tab is a plain view inside this layout,
 * while the other tabs each embed an activity through the local activity manager.
 */
@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends ActivityGroup implements TabHost.OnTabChangeListener {

	// user's configuration setting
	SharedPreferences prefs;
	// database access
	DBHandler db;

	// macro
	private static final int SET_ALERT = 1;

	// last done price of all counters separated by |\n and start with <
	// <stockcode>|datetime|last|change|open|high|low|volume|buyprice|buyvol|sellprice|sellvol|prevclose|remark|status\n
	String lastDonePrices = "";

	// display all counters in the watchlist
	ListAdapter m_adapter;

	// tabs in the TabHost
	TabHost tabs;
	/**
	 * Static so the selected tab outlives a recreated activity in the same process;
	 * onConfigurationChanged restores it and onTabChanged records it.
	 */
	static int currentTab = 0;

	// used for processing text mesg from server
	String serverMsg = "";
	/**
	 * -1 means no server message was read; because the stored MsgCnt defaults to 0, a value of -1
	 * never triggers the message dialog in synchronise.
	 */
	int serverMsgNum = -1;

	// used to delete favorite from list
	boolean deleteIsOn = false;

	// used locally and on server
	List<Favourite> favList = new ArrayList<Favourite>();

	// used only on server
	List<Favourite> serverFavList = new ArrayList<Favourite>();
	// set once the server's watch list has been read in full
	boolean serverListRead = false;

	// signal when locked screen is required for reading from server
	ProgressDialog progressBar;

	/**
	 * Kept apart from progressBar so the server-delete dialog and the price-refresh dialog can be
	 * dismissed independently by their own tasks.
	 */
	ProgressDialog deleteDlg;

	/**
	 * Shows the STI value and change; updateFavLastPrices sets its text and its green or red
	 * background.
	 */
	TextView stiBar;
	
	// display done|update button when user wants to delete counter from watchlist
	Button btnDone;

	// the server
	static final String SYNCHRONISE_URL = "http://www.stockserver.example/share/android_synchronise.php";
	/**
	 * Broadcast action handled by mHandleMessageReceiverList, which reloads the watch list from
	 * the database.
	 */
	static final String UPDATE_LIST = "com.dalnovan.sgstockalert.UPDATE_LIST";
	// gcm server
	static final String UPDATE_TOKEN_URL = "http://www.stockserver.example/share/android_updatetoken.php";
	static final String STICHART_URL = "http://www.stockserver.example/share/STIChart.php";
	static final String CHART_URL = "http://www.stockserver.example/share/Chart.php";
	static final String UPDATE_NOTIF_URL = "http://www.stockserver.example/share/android_updatenotification.php";
	static final String DELETE_NOTIF_URL = "http://www.stockserver.example/share/android_deletenotification.php";
	static final String LASTDONE_URL = "http://www.stockserver.example/share/getprice.php";
	static final String FIRED_URL = "http://www.stockserver.example/share/alertlog.php";
	static final String ANNOUNCEMENT_URL = "http://www.stockserver.example/share/announce.php";
	static final String DIVIDEND_URL = "http://www.stockserver.example/share/Reward.php";
	static final String TODAYMSG_URL = "http://www.stockserver.example/share/msgtoday.php";

	/**
	 * Broadcast action sent by the update menu item and the "update" tab id; this activity only
	 * sends it and never receives it.
	 */
	static final String UPDATEDB = "com.dalnovan.sgstockalert.UPDATEDB";

	static final String UPDATEDB_URL = "http://www.stockserver.example/share/android_getallstocks.php";

	// menu items
	public static final int MENU_REFRESH = Menu.FIRST + 1;
	/**
	 * Each menu id is a distinct offset from Menu.FIRST, so onOptionsItemSelected can tell the
	 * items apart whichever tab built the menu.
	 */
	public static final int MENU_FEEDBACK = Menu.FIRST + 2;
	public static final int MENU_UPDATE_STOCKS = Menu.FIRST + 3;
	public static final int MENU_TELL_FRIEND = Menu.FIRST + 4;
	public static final int MENU_REPORT_PROBLEM = Menu.FIRST + 5;
	public static final int MENU_REORDER = Menu.FIRST + 6;
	public static final int MENU_DELETE = Menu.FIRST + 7;
	public static final int MENU_DONE_DELETE = Menu.FIRST + 8;

	/**
	 * Created when the activity is constructed on the UI thread, so runnables posted to it from
	 * worker threads run on the UI thread.
	 */
	final Handler mHandler = new Handler();
	/**
	 * Posted by the readServerFavourites worker thread when it finishes, successful or not, so
	 * that synchronise touches views and dialogs only on the UI thread.
	 */
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			synchronise();
		}
	};

	// show the watch list and then fetch the last done prices
	final Runnable stage2 = new Runnable() {
		// Runs after the announcement flags are stored, so the favourites read here already carry
		// them. An empty list only shows a notice: the adapter is still attached and prices are
		// still fetched.
		public void run() {

			// The adapter built in synchronise is attached only here, so synchronise must run
			// before stage2.
			ListView lv = (ListView) findViewById(R.id.alertlist);
			favList = db.getAllFavourites();
			if (favList.size() == 0) {
				dlgAlert("Please Add counters to your watch list first.", 1);
			}
			lv.setAdapter(m_adapter);

			lv.setOnItemClickListener(new ClickListener());
			new GetLastDone().execute();
		}
	};

	// used to alert user of new item/message added without the list view, but
	// displayed on the alert screen
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The wake lock is held only while the toast is queued, then released at once.
			String newMessage = intent.getExtras().getString("message");
			WakeLocker.acquire(getApplicationContext());
			Toast.makeText(getApplicationContext(), newMessage,
					Toast.LENGTH_LONG).show();
			WakeLocker.release();
		}
	};

	// reloads the watch list from the database when an UPDATE_LIST broadcast
	// arrives, so favList stays in sync with the stored alerts
	private final BroadcastReceiver mHandleMessageReceiverList = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Replaces favList with a fresh copy from the database, then copies the cached prices
			// back onto it, because new Favourite objects carry no price fields.
			favList.clear();
			favList = db.getAllFavourites();
			updateFavLastPrices();
			m_adapter.notifyDataSetChanged();
		}
	};

	// get device info
	static String imei, osVersion, app_ver;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// keep the current tab after a configuration change
		tabs.setCurrentTab(currentTab);
	}

	@Override
	protected void onDestroy() {
		// Registered in onCreate, so it is always registered by now; the other receiver may never
		// have been registered.
		unregisterReceiver(mHandleMessageReceiverList);
		try {
			// registered by the worker thread once the device passes the GCM checks
			unregisterReceiver(mHandleMessageReceiver);
		} catch (IllegalArgumentException e) {
		}
		super.onDestroy();
	}

	// needed to terminate if no wifi
	private void terminate() {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Requests the title-bar progress spinner; this must be called before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_main);

		// Create the adView
		AdView adView = (AdView) this.findViewById(R.id.adView);
		// Initiate a generic request to load it with an ad
		adView.loadAd(new AdRequest());

		btnDone = (Button) findViewById(R.id.btnDone);
		stiBar = (TextView) findViewById(R.id.stiBar);
		btnDone.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.delete_done_bkgd));

		try {
			// If the package lookup fails, app_ver keeps its earlier value, which is null on first
			// launch; it is then sent to the server as-is.
			app_ver = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e1) {

		}

		// get device info
		osVersion = android.os.Build.VERSION.RELEASE;

		// keep refreshing display through this intent
		registerReceiver(mHandleMessageReceiverList, new IntentFilter(
				UPDATE_LIST));

		// The telephony device id serves as the device key for every server call. It is kept in
		// the static imei field and used in URLs, POST bodies and the problem-report email.
		TelephonyManager mgr = (TelephonyManager) MainActivity.this
				.getSystemService(Context.TELEPHONY_SERVICE);
		imei = mgr.getDeviceId();
		// Phones without a telephony id fall back to the wifi MAC address with its colons removed,
		// for example "12:34:56:78:9a:bc" becomes "123456789abc".
		if (mgr.getDeviceId() == null) {
			// for wifi based tablet
			WifiManager wifiManager = (WifiManager) this
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wInfo = wifiManager.getConnectionInfo();
			String im = wInfo.getMacAddress();

			// StringTokenizer drops the ':' separators; an empty MAC string gives no tokens, so s
			// stays empty.
			StringTokenizer tokens = new StringTokenizer(im, ":");
			StringBuilder s = new StringBuilder();
			while (tokens.hasMoreTokens())
				s.append((tokens.nextToken()));

			// An empty result means there is no usable wifi id. show() does not block, so onCreate
			// still sets up the tabs and starts the server read; the activity finishes only when
			// the user presses OK.
			if (s.length() == 0) {
				// if not connected to WIFI
				AlertDialog.Builder dlg = new AlertDialog.Builder(this);
				dlg.setMessage("Please turn on your wifi and try again.");
				dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						terminate();
					}
				});
				dlg.create();

				dlg.setTitle("SG Stock Alert");
				dlg.setIcon(R.drawable.ic_launcher);

				dlg.show();
			} else
				imei = s.toString();

		}

		// create shared prefrence
		prefs = getSharedPreferences("UserDefaults", Context.MODE_PRIVATE);

		// now setup all the tabs
		tabs = (TabHost) findViewById(R.id.tabhost);
		// setup must receive the activity group's local activity manager before any tab whose
		// content is an Intent is added.
		tabs.setup(getLocalActivityManager());
		tabs.setOnTabChangedListener(this);

		// create watch list tab
		TabHost.TabSpec one = tabs.newTabSpec("alerts");
		// Tab indexes follow insertion order: 0 watch list, 1 FAQ, 2 settings, 3 add counter, 4
		// fired alerts. onPrepareOptionsMenu and onTabChanged depend on these numbers.
		one.setContent(R.id.alertlist);
		one.setIndicator("",
				getResources().getDrawable(android.R.drawable.ic_dialog_alert));
		tabs.addTab(one);

		Intent intentFAQ = new Intent().setClass(this, FAQViewer.class);
		TabHost.TabSpec two = tabs.newTabSpec("faq");
		two.setContent(intentFAQ);
		two.setIndicator("",
				getResources().getDrawable(android.R.drawable.ic_menu_help));
		tabs.addTab(two);
		
		Intent intentSettings = new Intent().setClass(this,
				SettingsActivity.class);
		TabHost.TabSpec three = tabs.newTabSpec("settings");
		three.setContent(intentSettings);
		three.setIndicator("",
				getResources().getDrawable(android.R.drawable.ic_menu_preferences));
		tabs.addTab(three);

		Intent intentAddCounter = new Intent().setClass(this,
				AddCounterActivity.class);
		TabHost.TabSpec four = tabs.newTabSpec("add");
		four.setContent(intentAddCounter);
		four.setIndicator("",
				getResources().getDrawable(android.R.drawable.ic_input_add));
		tabs.addTab(four);

		Intent intentFired = new Intent().setClass(this,
				FiredAlertsActivity.class);
		TabHost.TabSpec five = tabs.newTabSpec("fired");
		five.setContent(intentFired);
		five.setIndicator("",
				getResources().getDrawable(android.R.drawable.ic_menu_info_details));
		tabs.addTab(five);

		// black background for every tab
		for (int i = 0; i < tabs.getTabWidget().getChildCount(); i++) {
			tabs.getTabWidget().getChildAt(i)
					.setBackgroundColor(Color.parseColor("#000000"));
		}
		tabs.getTabWidget().setStripEnabled(true);

		// The database must exist before readServerFavourites, because synchronise, posted by that
		// method, writes to it.
		db = new DBHandler(getBaseContext());

		// read all counters from server; the list is kept locally for use.
		readServerFavourites();

		// readServerFavourites posts mUpdateResults, which calls synchronise()
	}

	/**
	 * Shows a modal, non-cancelable progress dialog and does all network work on a new thread. The
	 * dialog stays up through synchronise and stage2 until GetLastDone dismisses it.
	 */
	public void readServerFavourites() {

		serverFavList.clear();
		progressBar = ProgressDialog.show(MainActivity.this,
				"Synchronising with server",
				"Please note that response time is a function of our server bandwidth and your wifi/LTE/3G/GPRS speed.",
				true, false);
		Thread t = new Thread() {
			public void run() {
				try {
					// Make sure the device has the proper dependencies.
					GCMRegistrar.checkDevice(getApplicationContext());
					GCMRegistrar.checkManifest(getApplicationContext());
					// The registration is made from this worker thread, which is why onDestroy
					// tolerates it being absent.
					registerReceiver(mHandleMessageReceiver, new IntentFilter(
							"com.dalnovan.sgstockalert.DISPLAY_MESSAGE"));

					// Get GCM registration id
					final String regId = GCMRegistrar
							.getRegistrationId(getApplicationContext());
					// Check if regid already presents
					if (regId.equals("")) {
						// Registration is not present, register now with GCM
						GCMRegistrar.register(getApplicationContext(),
								"YOUR_GCM_SENDER_ID");
					} else {
						String curRegId = prefs.getString("regID", "");

						// Stores the id only when it differs from the saved one, so the "Updating
						// server" toast appears only once per new id.
						if (!curRegId.equals(regId)) {
							SharedPreferences.Editor prefEditor = prefs.edit();
							prefEditor.putString("regID", regId);
							prefEditor.commit();

							// Toasts must be shown from the UI thread, hence runOnUiThread from
							// this worker.
							runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(getBaseContext(),
											"Updating server with new registration ID.",
											Toast.LENGTH_SHORT).show();
								}
							});
						}

						// Sent on every launch with an existing id, not only when the id changed,
						// together with the device key, app version and OS version.
						ServerUtilities.updateRegID(getApplicationContext(),
								imei, regId, app_ver, osVersion);

						// Device is already registered on GCM
						if (GCMRegistrar
								.isRegisteredOnServer(getApplicationContext())) {
							runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(
											getApplicationContext(),
											"Your device has already been registered for push notification",
											Toast.LENGTH_LONG).show();
								}
							});
						}
					}

					// Parser state: each field holds the text of its last closed tag. A stock
					// element that omits a tag reuses the previous stock's value for that field.
					String code = "";
					double low = 0, high = 0;
					int vol = 0;
					int msg = 0;
					serverMsg = "";
					serverMsgNum = -1;

					// Holds the latest TEXT event. It is only read when the next END_TAG arrives,
					// so each value tag must close right after its text.
					String content = "";
					XmlPullParserFactory factory = XmlPullParserFactory
							.newInstance();
					XmlPullParser xpp = factory.newPullParser();
					InputStream stream = new URL(SYNCHRONISE_URL + "?imei="
							+ imei + "&ver=" + app_ver).openStream();
					xpp.setInput(stream, null);

					int eventType = xpp.getEventType();
					while (eventType != XmlPullParser.END_DOCUMENT) {
						String tagName = xpp.getName();
						if (eventType == XmlPullParser.END_TAG) {
							// A closing stock tag turns the values gathered so far into one
							// Favourite in serverFavList.
							if (tagName.equals("stock")) {
								Favourite f = new Favourite(code, low, high,
										vol, msg);
								serverFavList.add(f);
							} else if (tagName.equals("vol")) {
								vol = Integer.parseInt(content);
							} else if (tagName.equals("low")) {
								low = Double.parseDouble(content);
							} else if (tagName.equals("high")) {
								high = Double.parseDouble(content);
							} else if (tagName.equals("Code")) {
								code = content;
							} else if (tagName.equals("msg")) {
								msg = Integer.parseInt(content);
							} else if (tagName.equals("status")) {
								serverMsg = code;
								serverMsgNum = vol;
							}

						} else if (eventType == XmlPullParser.TEXT) {
							content = xpp.getText();
						}
						eventType = xpp.next();
					}
					stream.close();
					// Set only after the whole document is parsed without an exception, so a
					// partial read never reaches db.synchroniseFavourites.
					serverListRead = true;
				} catch (Exception e) {
				}

				// Always posted, even after an exception, so the chain through synchronise, stage2
				// and GetLastDone always runs and the progress dialog is eventually dismissed.
				mHandler.post(mUpdateResults);

			}
		};
		t.start();
	}

	/**
	 * Runs on the UI thread after the server read. The still-open progress dialog is retitled for
	 * the price phase.
	 */
	private void synchronise() {

		progressBar.setTitle("Refreshing prices.");

		// show the server message once per new message number
		int curCnt = prefs.getInt("MsgCnt", 0);
		// The stored count records the newest message shown. For example, stored 3 with server 5
		// shows the message and stores 5, and the next launch with 5 shows nothing.
		if (curCnt < serverMsgNum) {
			dlgAlert(serverMsg, 1);
			SharedPreferences.Editor prefEditor = prefs.edit();
			prefEditor.putInt("MsgCnt", serverMsgNum);
			// Alongside a new server message, the audio alert and vibrate settings are both
			// switched on.
			prefEditor.putBoolean("audioalert", true);
			prefEditor.putBoolean("vibrateBtn", true);
			prefEditor.commit();
		}

		// a list that could not be read in full would clear the local alerts
		if (serverListRead)
			db.synchroniseFavourites(serverFavList);
		// A fresh adapter on each run; it reads favList directly, so it reflects whatever list
		// stage2 loads later.
		m_adapter = new ListAdapter(this);

		// TodayMsgTask posts stage2, which gets the last done prices
		getTodayMsg();

	}

	/**
	 * Runs for every tab selection. The ids "refresh", "reorder", "delete" and "update" trigger
	 * actions and then move the selection; currentTab records where the selection ends up.
	 */
	public void onTabChanged(String tabId) {
		if (tabId.equals("refresh")) {
			progressBar = ProgressDialog.show(MainActivity.this,
					"Refreshing prices.", "Please wait ...", true, false);
			new GetLastDone().execute();
			tabs.setCurrentTab(0);
		} else if (tabId.equals("reorder")) {
			Intent i = new Intent(getApplicationContext(),
					ReorderFavouritesActivity.class);
			// Pass the watch list as an argument to the activity.
			ArrayList<List<Favourite>> arl = new ArrayList<List<Favourite>>();
			// The list is wrapped in an ArrayList so it can travel as a Serializable extra; the
			// receiving activity reads it under the key "arraylist".
			arl.add(favList);
			i.putExtra("arraylist", arl);
			startActivityForResult(i, 0);
			tabs.setCurrentTab(0);

		} else if (tabId.equals("delete")) {
			deleteIsOn = true;
			btnDone.setVisibility(Button.VISIBLE);
			m_adapter.notifyDataSetChanged();
			tabs.setCurrentTab(0);
		} else if (tabId.equals("update")) {
			// Selects the add-counter tab at index 3 before broadcasting, so the stock data
			// refresh is requested while that tab is showing.
			tabs.setCurrentTab(3);
			Intent i = new Intent(UPDATEDB);
			sendBroadcast(i);
		}
		currentTab = tabs.getCurrentTab();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Unknown ids fall through the switch, and true is returned for every item.
		switch (item.getItemId()) {

		case MENU_FEEDBACK:
			// feedback
			Intent msg = new Intent(Intent.ACTION_SEND);
			String[] recipients = new String[] { "feedback@support.example", };
			msg.putExtra(Intent.EXTRA_EMAIL, recipients);
			msg.putExtra(Intent.EXTRA_TEXT, "Hi, ");
			msg.putExtra(Intent.EXTRA_SUBJECT, "Android SG Stock Alert v"
					+ app_ver);
			msg.setType("message/rfc822");
			startActivity(Intent.createChooser(msg, "Send email"));
			break;

		case MENU_REORDER:
			// reorder favourites
			Intent i = new Intent(getApplicationContext(),
					ReorderFavouritesActivity.class);
			// Pass the watch list as an argument to the activity.
			ArrayList<List<Favourite>> arl = new ArrayList<List<Favourite>>();
			arl.add(favList);
			i.putExtra("arraylist", arl);
			startActivityForResult(i, 0);
			break;
		case MENU_REFRESH:
			// refresh prices
			progressBar = ProgressDialog.show(MainActivity.this,
					"Refreshing prices.", "Please wait ...", true, false);
			new GetLastDone().execute();
			break;
		case MENU_UPDATE_STOCKS:
			// Update Tab

			Intent i1 = new Intent(UPDATEDB);
			sendBroadcast(i1);
			break;
		case MENU_DELETE:
			// delete mode
			deleteIsOn = true;
			btnDone.setVisibility(Button.VISIBLE);
			m_adapter.notifyDataSetChanged();
			break;

		// Same effect as the Done button handled by onDone.
		case MENU_DONE_DELETE:
			// view favourite
			deleteIsOn = false;
			btnDone.setVisibility(Button.INVISIBLE);
			m_adapter.notifyDataSetChanged();
			break;

		case MENU_TELL_FRIEND:
			// tell a friend
			Intent msg1 = new Intent(Intent.ACTION_SEND);
			// An empty recipient leaves the address for the user to fill in the mail chooser.
			String[] recipients1 = new String[] { "", };
			msg1.putExtra(Intent.EXTRA_EMAIL, recipients1);
			msg1.putExtra(Intent.EXTRA_TEXT, "Hi,\n\nCheck out this Android SG Stock Alert app at http://www.downloads.example/download/stock/android/");
			msg1.putExtra(Intent.EXTRA_SUBJECT, "Android SG Stock Alert");
			msg1.setType("message/rfc822");
			startActivity(Intent.createChooser(msg1, "Send email"));
			break;
		case MENU_REPORT_PROBLEM:
			// report problem
			Intent msg2 = new Intent(Intent.ACTION_SEND);
			String[] recipients2 = new String[] { "feedback@support.example", };
			msg2.putExtra(Intent.EXTRA_EMAIL, recipients2);
			msg2.putExtra(Intent.EXTRA_TEXT, "Hi, I have a problem: \n<please describe here>\n\nMy device ID is "+imei);
			msg2.putExtra(Intent.EXTRA_SUBJECT, "Android SG Stock Alert v"
					+ app_ver);
			msg2.setType("message/rfc822");
			startActivity(Intent.createChooser(msg2, "Send email"));
			break;

		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Rebuilds the menu on every opening based on the tab index. The watch list gets refresh,
		// reorder and delete, or only "Done with delete" while delete mode is on; the add tab gets
		// a data refresh; every other tab gets the feedback items.
		if (tabs.getCurrentTab() == 0) {
			menu.clear();
			if (deleteIsOn) {
				menu.add(0, MENU_DONE_DELETE, 0, "Done with delete").setShowAsAction(
						MenuItem.SHOW_AS_ACTION_NEVER);
			} else {
				menu.add(0, MENU_REFRESH, 0, "Refresh alerts")
						.setIcon(android.R.drawable.ic_popup_sync)
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
				menu.add(0, MENU_REORDER, 0, "Re-order list")
						.setIcon(android.R.drawable.ic_menu_rotate)
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
				menu.add(0, MENU_DELETE, 0, "Delete counter")
						.setIcon(android.R.drawable.ic_menu_delete)
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			}
		} else if (tabs.getCurrentTab() == 1) {
			menu.clear();
			menu.add(0, MENU_FEEDBACK, 0, "Email your feedback")
					.setIcon(android.R.drawable.ic_dialog_email)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			menu.add(0, MENU_TELL_FRIEND, 0, "Tell a friend")
					.setIcon(android.R.drawable.ic_dialog_email)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			menu.add(0, MENU_REPORT_PROBLEM, 0, "Report problem")
					.setIcon(android.R.drawable.ic_dialog_email)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		} else if (tabs.getCurrentTab() == 3) {
			menu.clear();
			menu.add(0, MENU_UPDATE_STOCKS, 0, "Refresh data from server")
					.setIcon(android.R.drawable.ic_popup_sync)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		} else {
			menu.clear();
			menu.add(0, MENU_FEEDBACK, 0, "Email your feedback")
					.setIcon(android.R.drawable.ic_dialog_email)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			menu.add(0, MENU_TELL_FRIEND, 0, "Tell a friend")
					.setIcon(android.R.drawable.ic_dialog_email)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			menu.add(0, MENU_REPORT_PROBLEM, 0, "Report problem")
					.setIcon(android.R.drawable.ic_dialog_email)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
		return true;
	}

	/**
	 * Click handler for the STI bar; it opens the index chart activity.
	 */
	public void onSTI(View view) {
		Intent i = new Intent(getApplicationContext(), STIChartActivity.class);
		startActivityForResult(i, 0);
	}

	/**
	 * Leaves delete mode. notifyDataSetChanged makes getView reinflate every row with the normal
	 * layout.
	 */
	public void onDone(View view) {
		deleteIsOn = false;
		btnDone.setVisibility(Button.INVISIBLE);
		m_adapter.notifyDataSetChanged();
	}

	/**
	 * Ignores every result; nothing is refreshed here when the alert, reorder or chart activities
	 * return.
	 */
	@Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {


	}

	/**
	 * Copies price fields from lastDonePrices onto each Favourite, then reads the STI line into
	 * prefs and stiBar. Each record starts with "<code>" and ends with "|\n", for example
	 * "<ABC>|t|1.500|0.020|1.480|1.510|1.470|12000|1.495|300|1.500|200|1.480|\n" gives last 1.5,
	 * change 0.02 and volume 12000.
	 */
	private void updateFavLastPrices() {

		for (Favourite f : favList) {
			// <code>|datetime|last|change|open|high|low|volume|buyprice|buyvol|sellprice|sellvol|prevclose|remark|status
			int startIdx = lastDonePrices.indexOf("<" + f.getCode() + ">");
			int endIdx = lastDonePrices.indexOf("|\n", startIdx);

			// Counters missing from the price text keep whatever price fields they already had.
			if (startIdx != -1) {
				StringTokenizer tokens = new StringTokenizer(
						lastDonePrices.substring(startIdx, endIdx), "|");
				// The first token is the "<code>" anchor and the second is the date/time; neither
				// is stored on the Favourite.
				tokens.nextToken(); // <code> | dateTime | lastdone | change |
									// open etc
				tokens.nextToken();
				String last = tokens.nextToken();
				String change = tokens.nextToken();
				String open = tokens.nextToken();
				String high = tokens.nextToken();
				String low = tokens.nextToken();
				String vol = tokens.nextToken();
				String buy = tokens.nextToken();
				String buyvol = tokens.nextToken();
				String sell = tokens.nextToken();
				String sellvol = tokens.nextToken();
				String prevclose = tokens.nextToken();
				// Remark and status are optional trailing fields and default to empty strings.
				String rem = "";
				if (tokens.hasMoreTokens())
					rem = tokens.nextToken();
				String status = "";
				if (tokens.hasMoreTokens())
					status = tokens.nextToken();

				f.setLastdone(Double.parseDouble(last));
				f.setChange(Double.parseDouble(change));
				f.setO(Double.parseDouble(open));
				f.setH(Double.parseDouble(high));
				f.setL(Double.parseDouble(low));
				f.setVL(Integer.parseInt(vol));
				f.setB(Double.parseDouble(buy));
				f.setBV(Integer.parseInt(buyvol));
				f.setS(Double.parseDouble(sell));
				f.setSV(Integer.parseInt(sellvol));
				f.setPV(Double.parseDouble(prevclose));

				f.setRem(rem);
				f.setStatus(status);

			}
		}
		// now parse STI value
		int startIdx = lastDonePrices.indexOf("<~sti>");
		if (startIdx == -1)
			return;
		int endIdx = lastDonePrices.indexOf("|\n", startIdx);
		StringTokenizer tokens = new StringTokenizer(
				lastDonePrices.substring(startIdx, endIdx), "|");
		tokens.nextToken(); // <~sti> anchor
		String datetime = tokens.nextToken();
		String value = tokens.nextToken();
		String chg = tokens.nextToken();

		// The STI values are saved so they can be read back later from prefs.
		SharedPreferences.Editor prefEditor = prefs.edit();
		prefEditor.putString("stiDate", datetime);
		prefEditor.putFloat("stiValue", Float.parseFloat(value));
		prefEditor.putFloat("stiChange", Float.parseFloat(chg));
		prefEditor.commit();

		// A positive change is green with an explicit plus sign; zero or negative is red, and %.2f
		// adds the minus itself. For example, value 3200.5 and change 12.3 show "STI: 3200.50
		// +12.30  " followed by the time.
		if (Float.parseFloat(chg) > 0) {
			stiBar.setBackgroundColor(0xFF008000);
			stiBar.setText("STI: "
					+ String.format("%.2f  +%.2f  ", Float.parseFloat(value),
							Float.parseFloat(chg)) + datetime);
		} else {
			stiBar.setBackgroundColor(0xFF800000);
			stiBar.setText("STI: "
					+ String.format("%.2f  %.2f  ", Float.parseFloat(value),
							Float.parseFloat(chg)) + datetime);

		}
	}

	/**
	 * Fetches the full price text with one POST and, on the UI thread, applies it or falls back to
	 * the cached copy. It always ends by dismissing progressBar, so a progress dialog must be
	 * showing before it is executed.
	 */
	public class GetLastDone extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... a) {
			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(LASTDONE_URL);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("a", "1"));
				httppost.setHeader("User-Agent", "SGStockAlert-Android");
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(httppost);
				// The body is decoded as ISO-8859-1 and kept line by line, each line ending in
				// "\n", which updateFavLastPrices relies on to find the "|\n" record ends.
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(response.getEntity().getContent(),
								"iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				// If the body is empty, readLine returns null and the text becomes "null\n". That
				// is 5 characters, so onPostExecute treats it as no data.
				sb.append(reader.readLine() + "\n");
				String line = "0";
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				reader.close();
				return sb.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(String result) {
			// More than 10 characters counts as live data. It is cached in prefs as "lastPrices"
			// so a later failed fetch can still show the last known prices.
			if (result != null && result.length() > 10) { // data is current
				SharedPreferences.Editor prefEditor = prefs.edit();
				prefEditor.putString("lastPrices", result);
				prefEditor.commit();
				lastDonePrices = result;

				updateFavLastPrices();
				m_adapter.notifyDataSetChanged();

			} else { // data is not current
				lastDonePrices = prefs.getString("lastPrices", "");
				// Fewer than 9 cached characters means no usable prices; the same threshold blocks
				// alert setting in ClickListener.
				if (lastDonePrices.length() < 9) {
					dlgAlert(
							"Due to network issues, we are not able to retrieve any current prices.",
							1);

				} else {
					dlgAlert(
							"Due to network issues, the prices you see now are NOT current.",
							1);

					updateFavLastPrices();
					m_adapter.notifyDataSetChanged();

				}
			}

			progressBar.dismiss();
		}
	}

	/**
	 * Builds one row per favList entry. Rows are inflated fresh on every call rather than reused,
	 * and there are two row layouts chosen by deleteIsOn.
	 */
	@SuppressWarnings("rawtypes")
	private class ListAdapter extends BaseAdapter {
		Context context;

		ListAdapter(Context context) {
			this.context = context;
		}

		/**
		 * Builds a delete-style row showing only the counter name.
		 */
		public View getDeleteView(int position, View convertView,
				ViewGroup parent) {
			View row = getLayoutInflater().inflate(
					R.layout.delete_favourite_layout, parent, false);
			TextView tvCounter = (TextView) row
					.findViewById(R.id.counterName);
			tvCounter.setText(favList.get(position).getName());
			return row;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			

			String extra = "";

			LayoutInflater inflater = getLayoutInflater();
			View row;
			// Choosing the layout per call is what lets a delete-mode toggle plus
			// notifyDataSetChanged switch every row at once.
			if (deleteIsOn) {
				row = inflater.inflate(R.layout.delete_favourite_layout,
						parent, false);
			} else {
				row = inflater.inflate(R.layout.favourite_layout, parent, false);
			}

			TextView tvCounter = (TextView) row
					.findViewById(R.id.counterName);
			TextView tvHigh = (TextView) row.findViewById(R.id.txtHigh);
			TextView tvLow = (TextView) row.findViewById(R.id.txtLow);
			TextView tvCurrent = (TextView) row
					.findViewById(R.id.txtCurrent);
			TextView tvVolume = (TextView) row
					.findViewById(R.id.txtVolume);
			TextView tvExtra = (TextView) row.findViewById(R.id.txtExtra);

			tvCounter.setText(favList.get(position).getName());

			ImageView iv = (ImageView) row.findViewById(R.id.msgIcon);
			// With messages wanted, the number of messages chooses the icon: 2 starts the blinking
			// animation, 1 shows msgon, any other count shows msgon2. Without messages wanted,
			// msgoff is shown.
			if (favList.get(position).getWantMsg() == 1) {
				if (favList.get(position).getNumberOfMsg() == 2) {
					iv.setBackgroundResource(R.drawable.msg_animation); 
					AnimationDrawable msgAnimation = (AnimationDrawable) iv
						.getBackground(); 
					msgAnimation.start();
				} else if (favList.get(position).getNumberOfMsg() == 1) {
					iv.setImageResource(R.drawable.msgon);
				} else {
					iv.setImageResource(R.drawable.msgon2);
				}
			} else {
				iv.setImageResource(R.drawable.msgoff);
			}
				
			iv = (ImageView) row.findViewById(R.id.priceIcon);
			// Any positive price-alert count shows the animated icon; otherwise it is hidden but
			// keeps its space.
			if (favList.get(position).getHasPriceAlert() > 0) {
				iv.setVisibility(View.VISIBLE);
				 
				iv.setBackgroundResource(R.drawable.price_animation); 
				AnimationDrawable priceAnimation = (AnimationDrawable) iv
						.getBackground(); 
				priceAnimation.start();
			} else {
				iv.setVisibility((View.INVISIBLE));
			}
			
			// Alert limits under 0.001 count as unset and print as dashes; set limits use a
			// 6-wide, 3-decimal format, for example 1.5 becomes " 1.500".
			if (favList.get(position).getHigh() < .001)
				tvHigh.setText("H: ----");
			else
				tvHigh.setText(String.format("H: %6.3f",
						favList.get(position).getHigh()));

			if (favList.get(position).getLow() < .001)
				tvLow.setText("L: ----");
			else
				tvLow.setText(String.format("L: %6.3f",
						favList.get(position).getLow()));

			// The last price is coloured by the sign of the change: green for up, red for down,
			// white for no change or no data.
			if (favList.get(position).getChange() > 0)
				tvCurrent.setTextColor(0xFF00FF00);
			else if (favList.get(position).getChange() < 0)
				tvCurrent.setTextColor(0xFFFF0000);
			else
				tvCurrent.setTextColor(0xFFFFFFFF);

			
			tvCurrent.setText(String.format("%6.3f", favList.get(position)
					.getLastdone()));

			
			if (favList.get(position).getVolume() == 0)
				tvVolume.setText("V: ----");
			else
				tvVolume.setText(String.format("V: %d", favList.get(position)
						.getVolume()));

			// Preferences are read again for each row, so option toggles made on the settings tab
			// appear on the next redraw.
			SharedPreferences prefs = getSharedPreferences("UserDefaults",
					Context.MODE_PRIVATE);

			// Each enabled option appends a labelled value followed by two spaces. For example,
			// volume on with VL 12000 and buy on with B 1.495 gives "V:12000  B: 1.495  ".
			if (prefs.getBoolean("btnVol", false)) {
				extra += String.format("V:%d  ", favList.get(position).getVL());
			}
			if (prefs.getBoolean("btnBuy", false)) {
				extra += String.format("B:%6.3f  ", favList.get(position)
						.getB());
			}
			if (prefs.getBoolean("btnBuyVol", false)) {
				extra += String.format("BV:%d  ",
						favList.get(position).getBV());
			}
			if (prefs.getBoolean("btnSell", false)) {
				extra += String.format("S:%6.3f  ", favList.get(position)
						.getS());
			}
			if (prefs.getBoolean("btnSellVol", false)) {
				extra += String.format("SV:%d  ", favList.get(position)
						.getSV());
			}
			if (prefs.getBoolean("btnOpen", false)) {
				extra += String
						.format("O:%6.3f  ", favList.get(position).getO());
			}

			if (prefs.getBoolean("btnHigh", false)) {
				extra += String
						.format("H:%6.3f  ", favList.get(position).getH());
			}

			if (prefs.getBoolean("btnLow", false)) {
				extra += String
						.format("L:%6.3f  ", favList.get(position).getL());
			}

			if (prefs.getBoolean("btnPrevClose", false)) {
				extra += String.format("PV:%6.3f  ", favList.get(position)
						.getPV());
			}

			if (prefs.getBoolean("btnRemark", false)) {
				extra += " " + favList.get(position).getRem();
			}
			if (prefs.getBoolean("btnStatus", false)) {
				extra += " " + favList.get(position).getStatus();
			}

			tvExtra.setText(extra);

			// hiding text if there is nothing to display
			if (extra.length() == 0)
				tvExtra.setHeight(0);
			else {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);

				tvExtra.setLayoutParams(params);
			}

			return row;
		}

		@Override
		public int getCount() {
			return favList.size();
		}

		@Override
		public Favourite getItem(int position) {
			return favList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions serve as ids, so ids shift when a counter is deleted from the list.
			return position;
		}

	}

	// called when user selected a counter from the list
	class ClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView av, View v, final int index,
				long arg) {
			// Checked before delete mode, so without prices even deleting is refused; 9 characters
			// is the same cutoff used when falling back to cached prices.
			if (lastDonePrices.length() < 9) {// no last done prices, which is
												// necessary for setting stop
												// loss
				dlgAlert(
						"Without the current prices, it is not possible to set any alert. Please try again later.",
						1);

			} else if (deleteIsOn) {
				// Passes the list position; the dialog captures that index and removes the entry
				// at it if the user confirms.
				confirmDeleteCounter(index);
			} else {
				// Set Alert for the stock.
				Intent i = new Intent(getApplicationContext(),
						SetAlertActivity.class);
				// Pass the selected favourite as an argument to the activity.
				i.putExtra("obj", favList.get(index));
				startActivityForResult(i, SET_ALERT);
				overridePendingTransition(R.anim.push_left_in, 0);
			}
		}
	}

	/**
	 * Shows deleteDlg, then posts the device key and counter code to DELETE_NOTIF_URL through
	 * PostTask; PostTask's onPostExecute dismisses the dialog.
	 */
	private void deleteNotification(Favourite f) {
		deleteDlg = ProgressDialog.show(MainActivity.this,
				"Deleting from server.", "Please wait ...", true, false);

		// post parameters for the server
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
		nameValuePairs.add(new BasicNameValuePair("imei", imei));
		nameValuePairs.add(new BasicNameValuePair("code", f.getCode()));

		Thread t = new Thread() {
			public void run() {
				try {
					PostTask x = new PostTask();
					try {
						// get() blocks only this helper thread until the POST finishes; the UI
						// thread keeps running.
						x.execute(nameValuePairs).get();
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (ExecutionException e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
				}

			}

		};
		t.start();
	}

	private void confirmDeleteCounter(final int index) {
		// The Favourite is captured now so the dialog title and the database and server deletes
		// all use this entry.
		final Favourite f = favList.get(index);

		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setMessage("Delete this counter? ");
		dlg.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// The entry is removed from memory, the local database and the server, then the
				// list is redrawn, all when Yes is pressed.
				favList.remove(index);
				db.deleteFavourite(f);
				deleteNotification(f);
				m_adapter.notifyDataSetChanged();
			}
		});
		dlg.setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		dlg.create();
		dlg.setTitle(f.getName());
		dlg.show();
	}

	/**
	 * Shows a modal notice with an OK button that only closes it; a cnt of 2 adds a "No" button,
	 * and every other value shows OK alone.
	 */
	public void dlgAlert(String str, int cnt) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setMessage(str);
		dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {

			}
		});

		if (cnt == 2) {
			dlg.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
		}

		dlg.create();
		dlg.setTitle("SG Stock Alert");
		dlg.setIcon(R.drawable.ic_launcher);

		dlg.show();
	}

	/**
	 * Sends one form-encoded POST to the delete URL and ignores the response; any failure is only
	 * printed, and deleteDlg is still dismissed afterwards.
	 */
	public class PostTask extends AsyncTask<List<NameValuePair>, Void, String> {
		protected String doInBackground(List<NameValuePair>... nameValuePairs) {
			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(DELETE_NOTIF_URL);
				httppost.setHeader("User-Agent", "SGStockAlert-Android");
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs[0]));
				httpclient.execute(httppost);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(String result) {
			deleteDlg.dismiss();
		}
	}

	/**
	 * Starts the daily-message request for this device, sending the device key under both "udid"
	 * and "dID"; this is the step between synchronise and stage2.
	 */
	private void getTodayMsg() {
		// post parameters for the server
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("udid", imei));
		nameValuePairs.add(new BasicNameValuePair("dID", imei));

		Thread t = new Thread() {
			public void run() {
				try {
					TodayMsgTask x = new TodayMsgTask();
					try {
						x.execute(nameValuePairs).get();
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (ExecutionException e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
				}

			}

		};
		t.start();
	}

	/**
	 * Fetches the list of counters that have announcements and flags them in the database before
	 * the watch list is loaded.
	 */
	public class TodayMsgTask extends
			AsyncTask<List<NameValuePair>, Void, String> {
		protected String doInBackground(List<NameValuePair>... nameValuePairs) {
			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(TODAYMSG_URL);
				httppost.setHeader("User-Agent", "SGStockAlert-Android");
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs[0]));
				HttpResponse response = httpclient.execute(httppost);
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(response.getEntity().getContent(),
								"iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				sb.append(reader.readLine() + "\n");
				String line = "0";
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				reader.close();
				return sb.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(String result) {
			// A new DBHandler is used here rather than the activity's db field.
			DBHandler db = new DBHandler(getBaseContext());

			// result is a ':' separated list of counters with announcements
			if (result != null) {
				// For example, "A17:B20\n" splits into "A17" and "B20\n", and trim strips the
				// trailing line break before each code is flagged with 1.
				StringTokenizer codes = new StringTokenizer(result, ":");
				while (codes.hasMoreTokens()) {
					String aCode = codes.nextToken();
					db.updateAnnouncement(aCode.trim(), 1);
				}
			}
			// Posted even when the request failed, so the watch list and prices still load;
			// posting through mHandler runs stage2 on the UI thread.
			mHandler.post(stage2);
		}
	}

	/**
	 * Masks screenLayout down to its size class; large and extra-large both count as a tablet.
	 */
	public static boolean isTablet(Context context) {
		  return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		}
	
}
