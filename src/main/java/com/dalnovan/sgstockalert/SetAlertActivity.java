/*
 * Edits the alert of one watched counter. onCreate reads the Favourite passed in the intent extra
 * "obj", shows its last price and quote details, and prefills any targets already set. Submitting
 * from the menu writes the fields back into that Favourite, saves it locally, posts the same
 * values to the server on a background task, broadcasts UPDATE_LIST so the list screen can
 * refresh, and closes. The local save and the broadcast do not wait for the post.
 */
package com.dalnovan.sgstockalert;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Sets the high, low and volume targets and the announcement alert of one counter.
 */
public class SetAlertActivity extends Activity {
	Favourite fav;
	EditText fldHigh, fldLow, txtVol;
	ToggleButton btnAnnouncement;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setalert_layout);
		// A missing extra leaves fav null, and the next line then throws.
		fav = (Favourite) getIntent().getSerializableExtra("obj");
		setTitle(fav.getName());

		TextView txtLastDone = (TextView) findViewById(R.id.txtLastDone);
		txtLastDone.setText(String.format("Last done: %6.3f  V: %d",
				fav.getLastdone(), fav.getVL()));
		TextView extraView = (TextView) findViewById(R.id.extraView);
		extraView.setText(String.format(
				"O:%6.3f  H:%6.3f  L:%6.3f  PV:%6.3f\nB:%6.3f  BV:%d  S:%6.3f  SV:%d  %s %s",
				fav.getO(), fav.getH(), fav.getL(), fav.getPV(), fav.getB(),
				fav.getBV(), fav.getS(), fav.getSV(), fav.getRem(), fav.getStatus()));

		fldHigh = (EditText) findViewById(R.id.fldHigh);
		fldLow = (EditText) findViewById(R.id.fldLow);
		txtVol = (EditText) findViewById(R.id.txtVol);
		btnAnnouncement = (ToggleButton) findViewById(R.id.btnAnnouncement);
		// Targets below .001 and a zero volume count as unset and leave their field empty. For
		// example, a high of 0 stays blank, while 35.0 shows as "35.0".
		if (fav.getHigh() >= .001)
			fldHigh.setText(String.valueOf(fav.getHigh()));
		if (fav.getLow() >= .001)
			fldLow.setText(String.valueOf(fav.getLow()));
		if (fav.getVolume() != 0)
			txtVol.setText(String.valueOf(fav.getVolume()));
		btnAnnouncement.setChecked(fav.getWantMsg() == 1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.set_alert_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.itemSubmit) {
			// an empty field means no target
			String high = fldHigh.getText().toString().trim();
			String low = fldLow.getText().toString().trim();
			String vol = txtVol.getText().toString().trim();
			// Empty text becomes 0, the same value onCreate treats as unset. Text that isn't a
			// number makes the parse throw before anything is saved or posted.
			fav.setHigh(high.length() == 0 ? 0 : Double.parseDouble(high));
			fav.setLow(low.length() == 0 ? 0 : Double.parseDouble(low));
			fav.setVolume(vol.length() == 0 ? 0 : Integer.parseInt(vol));
			fav.setWantMsg(btnAnnouncement.isChecked() ? 1 : 0);

			// The database is written before the post, so the local list keeps the new targets
			// even when the server can't be reached.
			DBHandler db = new DBHandler(getBaseContext());
			db.updateFavourite(fav);

			// post parameters for the server
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
			nameValuePairs.add(new BasicNameValuePair("imei", MainActivity.imei));
			nameValuePairs.add(new BasicNameValuePair("code", fav.getCode()));
			nameValuePairs.add(new BasicNameValuePair("low", String.valueOf(fav.getLow())));
			nameValuePairs.add(new BasicNameValuePair("high", String.valueOf(fav.getHigh())));
			nameValuePairs.add(new BasicNameValuePair("volume", String.valueOf(fav.getVolume())));
			nameValuePairs.add(new BasicNameValuePair("wantMsg", String.valueOf(fav.getWantMsg())));
			// The post runs on an AsyncTask because the HTTP call blocks. The activity finishes
			// straight away without waiting for it.
			new PostTask().execute(nameValuePairs);

			sendBroadcast(new Intent(MainActivity.UPDATE_LIST));
			finish();
		}
		return true;
	}

	/**
	 * Posts the one list it is given to the notification-update URL off the main thread. Its
	 * result is always null and nothing reads it.
	 */
	public class PostTask extends AsyncTask<List<NameValuePair>, Void, String> {
		protected String doInBackground(List<NameValuePair>... nameValuePairs) {
			ServerUtilities.post(MainActivity.UPDATE_NOTIF_URL, nameValuePairs[0]);
			return null;
		}
	}
}
