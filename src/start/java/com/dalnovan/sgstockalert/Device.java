/*
 * Drives the app inside Robolectric as one user on one device. Activities sit in stack, newest
 * first, with the launched MainActivity at the bottom. Every action changes the app and then calls
 * settle, which pumps the main looper, starts what the app asked for, fetches WebView pages and
 * pops finished screens until things stay quiet. screen renders the current activity as text and
 * appends the toasts, notifications and chooser events gathered since the previous call.
 */
package com.dalnovan.sgstockalert;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import dalvik.system.CloseGuard;

import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * The app's host in Robolectric: launches MainActivity as the launcher would, with the stub
 * server up, runs what the app starts (activities, the push stand-in's service) while its threads
 * run, acts as the user (tabs, menus, taps, dialogs, fields, back, drags, pushes) and reads the
 * screen.
 */
public class Device {
	/**
	 * Shared by every Device and test. It stays null until startServer succeeds, and stays null if
	 * the port was already bound by another process.
	 */
	static StubServer server;
	/**
	 * Pushed on launch and for each started activity, popped when the top screen finishes. getLast
	 * is always the launched MainActivity, and peek is the top screen.
	 */
	final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	/**
	 * Number of toasts already printed, so screen prints each toast once.
	 */
	int toastsSeen;
	/**
	 * The notification screen printed last.
	 */
	android.app.Notification lastNotification;
	/**
	 * Chooser launches recorded by runStarted, printed and cleared by the next screen call.
	 */
	final StringBuilder events = new StringBuilder();
	/**
	 * loaded keeps the last URL fetched for each WebView, so load fetches each new URL once. pages
	 * keeps that fetch's body, or an empty string after a failure.
	 */
	final Map<WebView, String> loaded = new HashMap<>(), pages = new HashMap<>();

	static synchronized void startServer() throws Exception {
		if (server != null)
			return;
		try {
			server = StubServer.start(80, "stubs/stubserver/data.txt");
			// Stops the server when the JVM exits.
			Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		} catch (BindException e) {
			// already up in this machine
		}
	}

	/**
	 * Starts MainActivity with the launcher's intent through create, start and resume, then
	 * settles, so the returned activity has done its start-up work. The restart action clears the
	 * stack and calls this again.
	 */
	public MainActivity launch() throws Exception {
		startServer();
		// the app leaves some databases open; the platform's warnings about them would hide the screen
		CloseGuard.setEnabled(false);
		Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
		stack.push(Robolectric.buildActivity(MainActivity.class, i).setup());
		settle();
		return main();
	}

	/**
	 * The bottom of the stack is always the launched MainActivity, whatever screens sit above it.
	 */
	MainActivity main() {
		return (MainActivity) stack.getLast().get();
	}

	Activity top() {
		return stack.peek().get();
	}

	/** The activity the user sees: the top screen, or the open tab's activity. */
	public Activity current() {
		Activity a = top();
		// Tab 0 is MainActivity's own list. Other tabs host activities in its
		// LocalActivityManager, so the activity of the open tab is returned instead.
		if (a instanceof MainActivity && ((MainActivity) a).tabs.getCurrentTab() > 0)
			return ((MainActivity) a).getLocalActivityManager().getCurrentActivity();
		return a;
	}

	/** Runs the main looper and what the app starts until no work is left. */
	public void settle() throws Exception {
		// end caps the wait at 30 seconds. quietSince marks when a pass first found nothing to do,
		// and -1 means the last pass was busy.
		long end = System.currentTimeMillis() + 30000, quietSince = -1;
		for (;;) {
			// Checked before idle, so work queued since the last pass counts as busy.
			boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
			shadowOf(Looper.getMainLooper()).idle();
			busy |= runStarted();
			// A running AsyncTask or a showing ProgressDialog means the app is still waiting on
			// something, so the pass counts as busy.
			busy |= ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0;
			for (Dialog d : ShadowDialog.getShownDialogs())
				busy |= d instanceof ProgressDialog && d.isShowing();
			long now = System.currentTimeMillis();
			// Returns only after more than 150 ms with no busy pass. For example, quiet passes at
			// 0, 10, …, 160 ms return at the 160 ms pass, and any busy pass in between starts the
			// count again.
			if (busy)
				quietSince = -1;
			else if (quietSince < 0)
				quietSince = now;
			else if (now - quietSince > 150)
				return;
			// Throws if the app never goes quiet within 30 seconds.
			if (now > end)
				throw new IllegalStateException("the app did not settle");
			Thread.sleep(10);
		}
	}

	/**
	 * One pass over what the app asked for since the last pass. It returns true if anything ran,
	 * which keeps settle going.
	 */
	private boolean runStarted() throws Exception {
		boolean ran = false;
		Intent service;
		// Every started service intent goes to GCMIntentService, whatever component it names.
		// deliver settles on its own, so settle can nest.
		while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			deliver(service);
			ran = true;
		}
		// Iterates over a copy because starting an activity pushes onto stack inside the loop.
		for (ActivityController<? extends Activity> c : stack.toArray(new ActivityController[0])) {
			Intent started;
			while ((started = shadowOf(c.get()).getNextStartedActivity()) != null) {
				ran = true;
				// A chooser is not opened. Its title and the wrapped email intent's recipients,
				// subject and text go to events for screen to print. The wrapped intent must carry
				// an EXTRA_EMAIL array, or String.join throws.
				if (Intent.ACTION_CHOOSER.equals(started.getAction())) {
					Intent mail = started.getParcelableExtra(Intent.EXTRA_INTENT);
					events.append("Chooser \"").append(started.getStringExtra(Intent.EXTRA_TITLE))
							.append("\": to ").append(String.join(",", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)))
							.append(", subject \"").append(mail.getStringExtra(Intent.EXTRA_SUBJECT))
							.append("\", text \"").append(mail.getStringExtra(Intent.EXTRA_TEXT)).append("\"\n");
				} else {
					// The component must name an Activity class on the classpath. The new activity
					// is built, set up and pushed on top.
					Class<? extends Activity> cls = Class.forName(started.getComponent().getClassName())
							.asSubclass(Activity.class);
					// the platform hands the new activity a copy of the intent's extras
					Parcel p = Parcel.obtain();
					started.writeToParcel(p, 0);
					// Rewinds the parcel so createFromParcel reads from the start of what
					// writeToParcel wrote.
					p.setDataPosition(0);
					stack.push(Robolectric.buildActivity(cls, Intent.CREATOR.createFromParcel(p)).setup());
					p.recycle();
				}
			}
		}
		// Any WebView whose last requested URL hasn't been fetched yet is fetched now.
		for (WebView w : webViews())
			ran |= load(w);
		// Finished screens are popped and taken through pause, stop and destroy. The bottom
		// MainActivity is never popped, even when finishing, so main() keeps working.
		while (stack.size() > 1 && top().isFinishing()) {
			stack.pop().pause().stop().destroy();
			ran = true;
		}
		return ran;
	}

	/**
	 * Collects WebViews from every stacked activity plus the faq and fired tab activities, which
	 * live inside MainActivity and are not on the stack. Only the three listed ids are searched.
	 */
	List<WebView> webViews() {
		List<Activity> shown = new ArrayList<>();
		for (ActivityController<? extends Activity> c : stack)
			shown.add(c.get());
		for (String tab : new String[] { "faq", "fired" })
			if (main().getLocalActivityManager().getActivity(tab) != null)
				shown.add(main().getLocalActivityManager().getActivity(tab));
		List<WebView> found = new ArrayList<>();
		for (Activity a : shown)
			for (int id : new int[] { R.id.faqview, R.id.firedview, R.id.webview })
				if (a.findViewById(id) != null)
					found.add((WebView) a.findViewById(id));
		return found;
	}

	/** Loads a WebView's new URL from the network, as the web engine would, and tells its client. */
	boolean load(WebView w) {
		// The last loaded URL is what the app passed to loadUrl. A null URL, or one already
		// fetched for this view, means there is nothing new to load.
		String url = shadowOf(w).getLastLoadedUrl();
		if (url == null || url.equals(loaded.get(w)))
			return false;
		loaded.put(w, url);
		WebViewClient client = shadowOf(w).getWebViewClient();
		// Fetched with a plain URL stream, so the request goes wherever the app's URL points. The
		// bytes are decoded as ISO-8859-1, which maps each byte to one char and never fails.
		try (InputStream in = new URL(url).openStream()) {
			pages.put(w, new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
			if (client != null)
				client.onPageFinished(w, url);
		} catch (IOException e) {
			// On failure the page is empty, and the client gets a connection error and then
			// onPageFinished, just as it would after a successful load.
			pages.put(w, "");
			if (client != null) {
				client.onReceivedError(w, WebViewClient.ERROR_CONNECT, e.toString(), url);
				client.onPageFinished(w, url);
			}
		}
		return true;
	}

	/** Hands an intent to the app's GCMIntentService, as the push service does. */
	public void deliver(Intent intent) throws Exception {
		// Builds and creates the service, then calls onHandleIntent directly on this thread, so
		// the intent is fully handled before settle runs.
		Robolectric.buildService(GCMIntentService.class, intent).create().get().onHandleIntent(intent);
		settle();
	}

	public void push(String message) throws Exception {
		// Sends the text as the "message" extra of a receive intent.
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message));
	}

	public void tab(int n) throws Exception {
		// settle lets the newly shown tab finish whatever it starts.
		main().tabs.setCurrentTab(n);
		settle();
	}

	/**
	 * Builds a fresh menu from the top activity's create and prepare callbacks, so the titles
	 * follow its current state, such as delete mode. The first item whose title matches exactly is
	 * selected, and an unknown title throws.
	 */
	public void menu(String title) throws Exception {
		Activity a = top();
		RoboMenu m = new RoboMenu(a);
		a.onCreateOptionsMenu(m);
		a.onPrepareOptionsMenu(m);
		for (int i = 0; i < m.size(); i++)
			if (m.getItem(i).getTitle().toString().equals(title)) {
				select(m.getItem(i));
				return;
			}
		throw new IllegalArgumentException("no menu item " + title);
	}

	public void select(MenuItem item) throws Exception {
		// Calls the top activity's handler directly, as the platform would when an item is tapped.
		// The home action passes a bare item with the home id.
		top().onOptionsItemSelected(item);
		settle();
	}

	ListView list() {
		Activity a = current();
		// Uses MainActivity's alert list, or on any other current activity its counter list. The
		// lookup is on the current activity, so tab activities count.
		return (ListView) a.findViewById(a instanceof MainActivity ? R.id.alertlist : R.id.counterlist);
	}

	public void tap(int row) throws Exception {
		ListView lv = list();
		// The row view comes fresh from the adapter and is not attached to the list. Position and
		// id are both the row index, so tap 2 clicks position 2 with id 2.
		lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
		settle();
	}

	/** Clicks the button with this text on the dialog in front. */
	public void press(String button) throws Exception {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Searches from the newest dialog back, and within each dialog the positive then the
		// negative button. The first showing AlertDialog with a button of that text gets the
		// click; if none matches, it throws.
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i).isShowing() && shown.get(i) instanceof AlertDialog) {
				AlertDialog d = (AlertDialog) shown.get(i);
				for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE })
					if (d.getButton(which) != null && d.getButton(which).getText().toString().equals(button)) {
						d.getButton(which).performClick();
						settle();
						return;
					}
			}
		throw new IllegalArgumentException("no dialog button " + button);
	}

	View view(String id) {
		// Resolves an id name through resources, so "fldHigh" becomes R.id.fldHigh; an unknown
		// name resolves to 0 and finds no view. The current activity is searched first, then the
		// top one, so both tab views and MainActivity's own views are found.
		int res = top().getResources().getIdentifier(id, "id", top().getPackageName());
		View v = current().findViewById(res);
		return v != null ? v : top().findViewById(res);
	}

	public void set(String id, String text) {
		((EditText) view(id)).setText(text);
	}

	public void click(String id) throws Exception {
		view(id).performClick();
		settle();
	}

	public void back() throws Exception {
		Activity a = top();
		// The key event goes first. onBackPressed runs only if the key event did not finish the
		// activity, so back never finishes it twice.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		if (!a.isFinishing())
			a.onBackPressed();
		settle();
	}

	/** Drags row from onto row to on the re-order screen; from == to is a tap. */
	public void drag(int from, int to) throws Exception {
		ReorderFavouritesActivity a = (ReorderFavouritesActivity) top();
		// Rows are found by their index, which serves as the view id.
		View v = a.findViewById(from);
		// A row's y is the content top plus the status bar height plus that many rows of rowH,
		// plus 5. For example, with top 0, bar 25 and rowH 60, row 2 is at 150.
		float x = 10, y0 = a.contentView.getTop() + a.StatusBarHeight + from * a.rowH + 5;
		float y1 = a.contentView.getTop() + a.StatusBarHeight + to * a.rowH + 5;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
		// A drag adds one move to the target row and lifts there. When from equals to, the finger
		// goes down and up at the same point.
		if (from != to)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, from != to ? y1 : y0, 0));
		settle();
	}

	/** Runs one action as the start command's -Dactions give it. */
	public void perform(String action) throws Exception {
		// The first word picks the action. set splits the rest once more so its text may contain
		// spaces: "set fldHigh 35" sets "35", and "set fldHigh" sets the field empty. restart
		// drops the stack without destroying its activities before launching again.
		String[] w = action.split(" ", 2);
		String arg = w.length > 1 ? w[1] : "";
		switch (w[0]) {
		case "tab": tab(Integer.parseInt(arg)); break;
		case "menu": menu(arg); break;
		case "tap": tap(Integer.parseInt(arg)); break;
		case "press": press(arg); break;
		case "set": set(arg.split(" ", 2)[0], arg.contains(" ") ? arg.split(" ", 2)[1] : ""); break;
		case "click": click(arg); break;
		case "back": back(); break;
		case "home": select(new org.robolectric.fakes.RoboMenuItem(android.R.id.home)); break;
		case "drag": drag(Integer.parseInt(arg.split(" ")[0]), Integer.parseInt(arg.split(" ")[1])); break;
		case "push": push(arg); break;
		case "restart": stack.clear(); launch(); break;
		default: throw new IllegalArgumentException("unknown action " + action);
		}
	}

	static String text(View v) {
		// A null view, such as one that wasn't found, prints as empty. Any other view must be a
		// TextView.
		return v == null ? "" : ((TextView) v).getText().toString();
	}

	static String drawable(Drawable d) {
		// Names a drawable by its resource entry, such as msgon. A plain colour or null prints
		// empty.
		return d == null || d instanceof ColorDrawable ? "" : RuntimeEnvironment.getApplication().getResources()
				.getResourceEntryName(shadowOf(d).getCreatedFromResId());
	}

	/** What the screen shows now, then the toasts, notifications and choosers since last time. */
	public String screen() {
		StringBuilder s = new StringBuilder();
		Activity a = current();
		s.append("[").append(a.getClass().getSimpleName()).append("] ").append(a.getTitle()).append('\n');
		if (a instanceof MainActivity) {
			MainActivity m = (MainActivity) a;
			s.append("STI bar: ").append(text(m.stiBar)).append('\n');
			if (m.btnDone.getVisibility() == View.VISIBLE)
				s.append("(delete mode: Done button shown)\n");
		}
		if (a instanceof MainActivity || a instanceof AddCounterActivity) {
			ListView lv = list();
			for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
				View r = lv.getAdapter().getView(i, null, lv);
				s.append(i).append(": ");
				if (a instanceof AddCounterActivity) {
					s.append(text(r.findViewById(R.id.pure_stock_view))).append('\n');
					continue;
				}
				TextView cur = (TextView) r.findViewById(R.id.txtCurrent);
				// The text colour gives the direction: two fixed colours print as (up) and (down),
				// and any other colour prints nothing.
				int color = cur.getCurrentTextColor();
				// A row that has an imageDel view prints [delete].
				s.append(r.findViewById(R.id.imageDel) != null ? "[delete] " : "")
						.append(text(r.findViewById(R.id.counterName))).append("  ").append(text(cur).trim())
						.append(color == 0xFF00FF00 ? " (up)" : color == 0xFFFF0000 ? " (down)" : "")
						.append("  ").append(text(r.findViewById(R.id.txtHigh))).append("  ")
						.append(text(r.findViewById(R.id.txtLow))).append("  ").append(text(r.findViewById(R.id.txtVolume)));
				View msg = r.findViewById(R.id.msgIcon), price = r.findViewById(R.id.priceIcon);
				// Prints the message icon's image resource name, then its background's.
				s.append("  msg:").append(drawable(((android.widget.ImageView) msg).getDrawable()))
						.append(drawable(msg.getBackground()));
				if (price.getVisibility() == View.VISIBLE)
					s.append("  price alert");
				String extra = text(r.findViewById(R.id.txtExtra));
				s.append(extra.isEmpty() ? "" : "  | " + extra).append('\n');
			}
		}
		if (a instanceof SettingsActivity)
			for (String id : new String[] { "btnVol", "btnBuy", "btnBuyVol", "btnSell", "btnSellVol", "btnOpen",
					"btnHigh", "btnLow", "btnPrevClose", "btnRemark", "btnStatus", "btnAudio", "btnVibrate" })
				s.append(id).append(": ").append(((ToggleButton) view(id)).isChecked() ? "on" : "off").append('\n');
		if (a instanceof SetAlertActivity)
			for (String id : new String[] { "txtLastDone", "extraView", "fldHigh", "fldLow", "txtVol", "btnAnnouncement" })
				s.append(id).append(": ").append(text(view(id))).append('\n');
		if (a instanceof ReorderFavouritesActivity) {
			ReorderFavouritesActivity r = (ReorderFavouritesActivity) a;
			// Reorder rows use their index as id, so ids 0 to favList.size()-1 are read in order.
			for (int i = 0; i < r.favList.size(); i++)
				s.append(text(r.findViewById(i))).append('\n');
		}
		// A page shows the loadData content if the app set some, otherwise the body that load
		// fetched.
		for (View w : new View[] { a.findViewById(R.id.faqview), a.findViewById(R.id.firedview), a.findViewById(R.id.webview) })
			if (w != null)
				s.append("web page: ").append(shadowOf((WebView) w).getLastLoadedUrl()).append('\n')
						.append(shadowOf((WebView) w).getLastLoadData() != null ? shadowOf((WebView) w).getLastLoadData().data
								: pages.getOrDefault(w, "")).append('\n');
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d instanceof AlertDialog)
				s.append("Dialog: ").append(shadowOf((AlertDialog) d).getMessage()).append('\n');
		List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for (; toastsSeen < toasts.size(); toastsSeen++)
			s.append("Toast: ").append((String) ReflectionHelpers.getField(shadowOf(toasts.get(toastsSeen)), "text")).append('\n');
		List<android.app.Notification> notes = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		for (android.app.Notification n : notes)
			if (n != lastNotification) {
				lastNotification = n;
				// Sound comes from the sound field. Vibrate comes from a vibrate pattern or the
				// default vibrate flag.
				s.append("Notification: ").append(n.extras.getCharSequence("android.text"))
						.append(n.sound != null ? " (sound)" : "").append(n.vibrate != null || (n.defaults & android.app.Notification.DEFAULT_VIBRATE) != 0 ? " (vibrate)" : "").append('\n');
			}
		s.append(events);
		// events is cleared after printing, so each chooser is reported once.
		events.setLength(0);
		return s.toString();
	}
}
