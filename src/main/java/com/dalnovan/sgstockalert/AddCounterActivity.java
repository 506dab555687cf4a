/*
 * Lists every stock not yet in the favourites table so the user can add one to the watch list. A
 * search box narrows the list by name prefix. stockList, loaded from DBHandler, backs the adapter,
 * and the filter keeps a snapshot in mOriginalValues so that clearing the search restores the full
 * list. An UPDATEDB broadcast triggers refreshDB, which downloads the full stock list as XML on a
 * worker thread, writes it to the database, then posts back to the UI thread to reload stockList.
 * Tapping a row stores that stock as a favourite, drops it from the list and broadcasts
 * UPDATE_LIST.
 */
package com.dalnovan.sgstockalert;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class AddCounterActivity extends Activity {
	/**
	 * Rows shown by the adapter. The field is replaced wholesale by updateResultsInUi and by
	 * filter results, and shrinks by one row on each successful click.
	 */
	List<Stock> stockList = new ArrayList<Stock>();
	public static final int Menu1 = Menu.FIRST + 1;
	ListAdapter m_adapter;
	EditText mSearchEdt;
	DBHandler db;
	/**
	 * Unfiltered copy taken on the first filter pass. While it is null, the next filtering run
	 * snapshots the current stockList again.
	 */
	List<Stock> mOriginalValues;
	private ProgressDialog progressBar;
	/**
	 * Created on the UI thread during construction, so runnables posted to it from the download
	 * thread run on the UI thread.
	 */
	final Handler mHandler = new Handler();
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			updateResultsInUi();
		}
	};

	/**
	 * Shows a modal progress dialog that the user cannot cancel, then downloads and parses on a
	 * background thread. The dialog is dismissed only in updateResultsInUi, which is posted
	 * whether or not the download succeeded.
	 */
	public void refreshDB() {
		progressBar = ProgressDialog.show(AddCounterActivity.this, "Refreshing database", "Please wait ...", true, false);
		Thread t = new Thread() {
			public void run() {
				try {
					// Fields of the current stock element. They keep their previous values between
					// elements, so a stock that lacks a child tag reuses the value from the stock
					// before it.
					int pk = 0;
					String name = "", code = "", content = "";
					// read into a list of its own: the adapter reads stockList on the UI thread
					List<Stock> stocks = new ArrayList<Stock>();
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					XmlPullParser xpp = factory.newPullParser();
					URL url = new URL("http://www.stockfeed.example/share/android_getallstocks.php");
					InputStream stream = url.openStream();
					xpp.setInput(stream, null);
					int eventType = xpp.getEventType();
					String tagName;
					// Each TEXT event remembers its text, and each closing tag consumes the most
					// recent text. Example: <stock><pk>5</pk><name>A</name><code>B</code></stock>
					// sets pk to 5, name to "A" and code to "B", then the closing stock tag adds
					// Stock(5, "A", "B").
					while (eventType != XmlPullParser.END_DOCUMENT) {
						tagName = xpp.getName();
						if (eventType == XmlPullParser.END_TAG) {
							if (tagName.equals("stock")) {
								Stock s = new Stock(pk, name, code);
								stocks.add(s);
							} else if (tagName.equals("pk")) {
								// parseInt throws on non-numeric text. That jumps to the catch
								// block, so the database write is skipped.
								pk = Integer.parseInt(content);
							} else if (tagName.equals("name")) {
								name = content;
							} else if (tagName.equals("code")) {
								code = content;
							}
						} else if (eventType == XmlPullParser.TEXT) {
							content = xpp.getText();
						}
						eventType = xpp.next();
					}
					stream.close();
					// only a list read in full replaces the stocks
					db.refreshStocks(stocks);
				} catch (Exception e) {
				}

				// Posted after both success and failure, so the progress dialog is always
				// dismissed and the list is reloaded from whatever the database holds.
				mHandler.post(mUpdateResults);
			}
		};
		t.start();
	}

	/**
	 * Handles the UPDATEDB action. It is registered in onCreate and unregistered in onDestroy.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshDB();
		}
	};
	/**
	 * Runs on the UI thread. It reloads from the database instead of using the parsed list, so
	 * favourites stay excluded and rows are sorted by name. Setting mOriginalValues to null makes
	 * the next search snapshot the new data.
	 */
	private void updateResultsInUi() {
		stockList = db.getAllStocks();
		mOriginalValues = null;
		progressBar.dismiss();
		m_adapter.notifyDataSetChanged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.addcounter_layout);

		registerReceiver(mHandleMessageReceiver, new IntentFilter("com.dalnovan.sgstockalert.UPDATEDB"));

		ListView listView = (ListView) findViewById(R.id.counterlist);
		listView.setTextFilterEnabled(true);
		db = new DBHandler(getBaseContext());
		stockList = db.getAllStocks();
        m_adapter = new ListAdapter(this);
        listView.setAdapter(m_adapter);
        listView.setOnItemClickListener(new ClickListener());
        
        mSearchEdt = (EditText) findViewById(R.id.txt_search);
        mSearchEdt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Every keystroke starts an asynchronous filter pass. The result is delivered to
				// publishResults on the UI thread.
				m_adapter.getFilter().filter(s);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}
	/**
	 * The index refers to the stockList currently shown, which may be a filtered subset.
	 */
	class ClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView parent, View view, int index, long id) {
			// Favourites are capped at 20 rows. At 20 or more, a tap only shows an alert and
			// nothing else changes.
			if (db.getFavouritesCount() >= 20) {
				dlgAlert("There is a limit of 20 counters in the watch list for the time being.", 1);
			}
			else {
		        db.addFavourite(stockList.get(index).getPK());
		        
				Toast.makeText(AddCounterActivity.this, stockList.get(index).getName(), Toast.LENGTH_LONG).show();
			    // The row is removed locally so the list matches what getAllStocks would now
			    // return, without querying again.
			    stockList.remove(index);
			    
			    m_adapter.notifyDataSetChanged();

			    // Tells other screens that the watch list has changed.
			    Intent intent = new Intent("com.dalnovan.sgstockalert.UPDATE_LIST");
			    sendBroadcast(intent);
			}
		}
	}

	/**
	 * Reads straight from the outer stockList field, so every reassignment of that field must be
	 * followed by notifyDataSetChanged.
	 */
	private class ListAdapter extends BaseAdapter implements Filterable {
		Context context;
		ListAdapter(Context context) {
			this.context = context;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = getLayoutInflater();
			// Inflates a new row on every call; convertView is not reused.
			View row = inflater.inflate(R.layout.purestocks_row_layout, parent, false);
			TextView tv = (TextView) row.findViewById(R.id.pure_stock_view);
			tv.setText(stockList.get(position).getName());
			return row;
		}

		@Override
		public int getCount() {
			return stockList.size();
		}

		@Override
		public Stock getItem(int position) {
			return stockList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids change whenever the list is filtered.
			return position;
		}

		@Override
		public Filter getFilter() {
			Filter filter = new Filter() {
				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// notifies the data with new filtered values
					stockList = (List<Stock>) results.values;
					notifyDataSetChanged();
				}

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					// performs the filtering on the data set based on the constraint pattern
					FilterResults results = new FilterResults(); 
					List<Stock> FilteredArrList = new ArrayList<Stock>();
					// The snapshot is taken only once. Later passes filter from it, so typing "AB"
					// after "A" still searches all stocks, not just the "A" results.
					if (mOriginalValues == null) {
						mOriginalValues = new ArrayList<Stock>(stockList); // saves the original data in mOriginalValues
					}
					/*
					 * if constraint is null or empty, return the original data.
					 */
					if (constraint == null || constraint.length() == 0) {
						results.count = mOriginalValues.size();
						results.values = mOriginalValues;
					} 
					else {
						/*
						 * otherwise keep every item whose name starts with the constraint, ignoring case.
						 */
						constraint = constraint.toString().toLowerCase();
						for (int i=0; i<mOriginalValues.size(); i++) {
							String data = mOriginalValues.get(i).getName();

							/*
							 * if the comparison is true then the item is added to FilteredArrList.
							 */
							if (data.toLowerCase().startsWith(constraint.toString())) {
								FilteredArrList.add(mOriginalValues.get(i));
							}
						}
						results.count = FilteredArrList.size(); // new value
						results.values = FilteredArrList; // new data is put in results.values
					}
					return results;
				}
			};
			return filter;
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mHandleMessageReceiver);
		super.onDestroy();
	}

    /**
     * Shows an alert with a single OK button under the app title. Type 2 also adds a No button
     * that cancels the dialog; both buttons only close it.
     */
    public void dlgAlert(String msg, int type){
    	AlertDialog.Builder dlg = new AlertDialog.Builder(this);
    	dlg.setMessage(msg);
    	dlg.setPositiveButton("OK",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
    	if (type == 2) {
	    	dlg.setNegativeButton("No",new DialogInterface.OnClickListener() {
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
}
