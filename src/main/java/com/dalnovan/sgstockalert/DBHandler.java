/*
 * Keeps the stock catalogue and the user's watch list in SQLite. The first time the database
 * cannot be opened, a prebuilt stock.db is copied in from the app assets. PureStocks holds every
 * stock by pk, name and code. FAVOURITE holds one row per watched pk, with display order, alert
 * thresholds and message flags, and is matched to PureStocks by pk or looked up through the stock
 * code. The constructor makes sure the file exists before any other call, and most methods open
 * the database, do their work and close it again.
 */
package com.dalnovan.sgstockalert;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DBHandler extends SQLiteOpenHelper {
	/**
	 * One name serves as both the asset file and the database file, so the bundled asset must be
	 * named stock.db.
	 */
	private static final String DATABASE_NAME = "stock.db";
    private static final int DATABASE_VERSION = 1;
    
    private static final String TABLE_STOCK = "PureStocks";
    private static final String KEY_PK = "pk";
    private static final String KEY_NAME = "name";
    private static final String KEY_CODE = "code";

    private static final String TABLE_FAVOURITE = "FAVOURITE";

    private static String DATABASE_PATH = ""; 
    private final Context mContext;

    /**
     * Creates the parent directory because copyDatabase writes with a plain FileOutputStream,
     * which does not create directories. The open-and-close after the copy checks that the file
     * can be opened read-write.
     */
    public DBHandler(Context context) {
    	super(context, DATABASE_NAME, null, DATABASE_VERSION);
    	mContext = context;
    	String path =mContext.getDatabasePath(DATABASE_NAME).getPath();
		File dbfile = mContext.getDatabasePath(DATABASE_NAME);
		if (!dbfile.exists()) {
		    dbfile.getParentFile().mkdirs();
		}
		try {
			createDatabase();
			SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE).close();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

    /**
     * Left empty because the tables come from the copied asset, not from SQL written here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    // Copies the bundled database from the assets when none can be opened yet
    public void createDatabase() throws IOException{
		boolean dbExist = checkDatabase();
		if(!dbExist){
			copyDatabase();
		}
	}
 
 	/**
 	 * The database counts as existing only if it can be opened read-write. Any SQLiteException,
 	 * including one for a missing file, returns false and causes a copy.
 	 */
 	public boolean checkDatabase(){
		boolean checkDB = false;
		SQLiteDatabase checkDBSQLiteDatabase = null;
		String path = mContext.getDatabasePath(DATABASE_NAME).getPath();
		try{
			checkDBSQLiteDatabase = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
		}
		catch(SQLiteException e) {
		}
		if(checkDBSQLiteDatabase != null) {
			checkDBSQLiteDatabase.close();
			checkDB = true;
		}
		return checkDB;
	}
    /**
     * Copies the asset byte for byte in 1 KB chunks, overwriting any file already at the database
     * path. The loop stops at the first read that returns 0 or -1.
     */
    public void copyDatabase() throws IOException{
		InputStream myInput = mContext.getAssets().open(DATABASE_NAME);
		String outFileName = mContext.getDatabasePath(DATABASE_NAME).getPath();
		OutputStream myOutput = new FileOutputStream(outFileName);
		
		byte[] buffer = new byte[1024];
		int length;
		while ((length = myInput.read(buffer))>0){
			myOutput.write(buffer, 0, length);
		}
		myOutput.flush();
		myOutput.close();
		myInput.close();
	}
	public void openDatabase() {
		String path = mContext.getDatabasePath(DATABASE_NAME).getPath();
		SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
	}
	   
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    // Drop older table if existed
	      db.execSQL("DROP TABLE IF EXISTS " + TABLE_STOCK);
	 
	    onCreate(db);
	}

	/**
	 * Replaces the whole stock table: it deletes every row, then inserts each stock in list order.
	 * FAVOURITE rows are untouched, so a watch-list entry rejoins any stock reinserted with the
	 * same pk. An empty list leaves the table empty.
	 */
	public void refreshStocks(List<Stock> stocks) {
	    SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DELETE FROM " + TABLE_STOCK);
	    for (Stock stock : stocks) {
	        ContentValues values = new ContentValues();
	        values.put(KEY_PK,stock.getPK());
	        values.put(KEY_NAME,stock.getName());
	        values.put(KEY_CODE,stock.getCode());
	        db.insert(TABLE_STOCK,null,values);
	    }
	    db.close();
	}
	/**
	 * Returns only stocks whose pk is not in FAVOURITE, sorted by name, which is why a stock
	 * disappears from the add screen once it is added. The pk is read as text and parsed.
	 */
	public List<Stock> getAllStocks() {
	    List<Stock> stockList = new ArrayList<Stock>();
	    
	    String selectQuery = "select s.pk, s.name, s.code from " + TABLE_STOCK + " s where s.pk not in (select pk from " + TABLE_FAVOURITE + ") order by name asc";

	    SQLiteDatabase db = this.getWritableDatabase();
	    Cursor cursor = db.rawQuery(selectQuery, null);

	    if (cursor.moveToFirst()) {
	        do {
	            Stock stock = new Stock();
	            stock.setPK(Integer.parseInt(cursor.getString(0)));
	            stock.setName(cursor.getString(1));
	            stock.setCode(cursor.getString(2));
	            stockList.add(stock);
	        } while (cursor.moveToNext());
	    }
	    cursor.close();
	    db.close();
	    return stockList;
	}
	/**
	 * Adds a watch-list row with display order 999, so it sorts after favourites with lower
	 * orders. All thresholds and flags start at zero.
	 */
	void addFavourite(int pk) {
	    SQLiteDatabase db = this.getWritableDatabase();
	    ContentValues values = new ContentValues();
	    values.put(KEY_PK, pk);
	    values.put("displayorder", 999);
	    values.put("wantMsg", 0);
	    values.put("low", 0.0);
	    values.put("high", 0.0);
	    values.put("volume", 0);
	    values.put("numberOfMsg", 0);
	    values.put("hasPriceAlert", 0);
	    db.insert(TABLE_FAVOURITE, null, values);
	    db.close();
	}
	
	/**
	 * Makes the local watch list match server data keyed by stock code. Every row first has its
	 * thresholds and flags reset. Then each server favourite's pk is found by code and its row is
	 * updated, or a new row is inserted with display order 99 when no row has that pk. Existing
	 * display orders are kept because the update values leave displayorder out. Local favourites
	 * missing from the server list remain, with zeroed values.
	 */
	public void synchroniseFavourites(List<Favourite> serverFavList) {
	    SQLiteDatabase db = this.getWritableDatabase();
	    db.execSQL("Update Favourite set low=0.0, high=0.0, volume=0, wantMsg=0, hasPriceAlert=0, numberOfMsg=0");

	    for (Favourite fav : serverFavList) {
		    String selectQuery = "select pk from " + TABLE_STOCK + " where code=?";
		    Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(fav.getCode()) });
		    // a code that is not in the stock list is skipped
		    if (!cursor.moveToFirst()) {
		        cursor.close();
		        continue;
		    }
			int pk = Integer.parseInt(cursor.getString(0));
		    cursor.close();
	        ContentValues values = new ContentValues();
	        values.put(KEY_PK, pk);
	        values.put("wantMsg", fav.getWantMsg());
	        values.put("low", fav.getLow());
	        values.put("high", fav.getHigh());
	        values.put("volume", fav.getVolume());
		    values.put("numberOfMsg", 0);
		    values.put("hasPriceAlert", 0);

		    // insert the favourite when no existing row was updated
		    if (db.update("FAVOURITE", values, "pk = ?",
	                new String[] { String.valueOf(pk) }) == 0) {
		        ContentValues addvalues = new ContentValues();
		        addvalues.put(KEY_PK, pk);
		        addvalues.put("displayorder", 99);
		        addvalues.put("wantMsg", fav.getWantMsg());
		        addvalues.put("low", fav.getLow());
		        addvalues.put("high", fav.getHigh());
		        addvalues.put("volume", fav.getVolume());
		        addvalues.put("numberOfMsg", 0);
			    addvalues.put("hasPriceAlert", 0);
		        db.insert(TABLE_FAVOURITE, null, addvalues);
		    }
	    }
	    db.close();
	}

	/**
	 * Inner join on pk ordered by displayorder, so a favourite whose pk is absent from PureStocks
	 * is not returned. Each column is read as a string and parsed into its field type.
	 */
	public List<Favourite> getAllFavourites() {
	    List<Favourite> favouriteList = new ArrayList<Favourite>();
	    
	    String selectQuery = "select s.pk, s.name, s.code, f.displayorder, f.wantMsg, f.low, f.high, f.volume, f.numberOfMsg, f.hasPriceAlert" +
	    		" from " + TABLE_STOCK + " s join " + TABLE_FAVOURITE + " f where s.pk = f.pk order by displayorder asc";
	    SQLiteDatabase db = this.getWritableDatabase();
	    Cursor cursor = db.rawQuery(selectQuery, null);
	    if (cursor.moveToFirst()) {
	        do {
	            Favourite favourite = new Favourite();
	            favourite.setPK(Integer.parseInt(cursor.getString(0)));
	            favourite.setName(cursor.getString(1));
	            favourite.setCode(cursor.getString(2));
	            favourite.setDisplayorder(Integer.parseInt(cursor.getString(3)));
	            favourite.setWantMsg(Integer.parseInt(cursor.getString(4)));
	            favourite.setLow(Double.parseDouble(cursor.getString(5)));
	            favourite.setHigh(Double.parseDouble(cursor.getString(6)));
	            favourite.setVolume(Integer.parseInt(cursor.getString(7)));
	            favourite.setNumberOfMsg(Integer.parseInt(cursor.getString(8)));
	            favourite.setHasPriceAlert(Integer.parseInt(cursor.getString(9)));
	            favouriteList.add(favourite);
	        } while (cursor.moveToNext());
	    }
	    cursor.close();
	    db.close();
	    return favouriteList;
	}
	
	/**
	 * Overwrites every column of the row with this pk. It returns the number of rows changed,
	 * which is 0 when no such favourite exists.
	 */
	public int updateFavourite(Favourite favourite) {
	    SQLiteDatabase db = this.getWritableDatabase();
	 
	    ContentValues values = new ContentValues();
	    values.put(KEY_PK, favourite.getPK());
	    values.put("displayorder", favourite.getDisplayorder());
	    values.put("wantMsg", favourite.getWantMsg());
	    values.put("low", favourite.getLow());
	    values.put("high", favourite.getHigh());
	    values.put("volume", favourite.getVolume());
	    values.put("numberOfMsg", favourite.getNumberOfMsg());
	    values.put("hasPriceAlert", favourite.getHasPriceAlert());
 
	    // updating row
	    return db.update("FAVOURITE", values, "pk = ?",new String[] { String.valueOf(favourite.getPK()) });
	}
	
	/**
	 * Writes only displayorder for each favourite, matched by pk. A pk with no row is ignored.
	 */
	public void updateDisplayorder(List<Favourite> favList) {
	    SQLiteDatabase db = this.getWritableDatabase();
	    for (Favourite fav : favList) {
	        ContentValues values = new ContentValues();
	        values.put("displayorder", fav.getDisplayorder());
	        db.update("FAVOURITE", values, "pk = ?",
			        new String[] { String.valueOf(fav.getPK()) });
	    }
	    db.close();
	}
	public void deleteFavourite(Favourite favourite) {
	    SQLiteDatabase db = this.getWritableDatabase();
	    db.delete("FAVOURITE", "pk = ?",new String[] { String.valueOf(favourite.getPK()) });
	    db.close();
	}
	/**
	 * Counts by fetching every row. AddCounterActivity compares this count with its limit of 20.
	 */
	public int getFavouritesCount() {
	    String countQuery = "SELECT  * FROM FAVOURITE";
	    SQLiteDatabase db = this.getReadableDatabase();
	    Cursor cursor = db.rawQuery(countQuery, null);
	    int count = cursor.getCount();
	    cursor.close();
	    return count;
	}
	/**
	 * numberOfMsg 1 is stored as 1 and any other value as 2, on the favourite whose stock has this
	 * code. The statement runs through rawQuery, which executes when the cursor is first moved, so
	 * moveToFirst is what applies the update.
	 */
	public void updateAnnouncement(String code, int numberOfMsg) {
		String updateStatement;
		if (numberOfMsg == 1) {
			updateStatement = "update Favourite set numberOfMsg=1 where pk = (select pk from PureStocks where code = ?);";
		}
		else {
			updateStatement = "update Favourite set numberOfMsg=2 where pk = (select pk from PureStocks where code = ?);";
		}
	    SQLiteDatabase db = this.getWritableDatabase();
	    Cursor cursor = db.rawQuery(updateStatement, new String[] { String.valueOf(code) });
	    cursor.moveToFirst();
	    cursor.close();
	    db.close();
	}
	/**
	 * Clears the high threshold and sets hasPriceAlert on the favourite found through its stock
	 * code. An unknown code changes nothing.
	 */
	public void updateHighTarget(String code) {
		String updateStatement = "update Favourite set high=0.0, hasPriceAlert=1 where pk = (select pk from PureStocks where code = ?)";
		SQLiteDatabase db = this.getWritableDatabase();
	    Cursor cursor = db.rawQuery(updateStatement, new String[] { String.valueOf(code) });
	    cursor.moveToFirst();
	    cursor.close();
	    db.close();
	}
	/**
	 * Same as updateHighTarget, but clears the low threshold instead.
	 */
	public void updateLowTarget(String code) {
		String updateStatement = "update Favourite set low=0.0, hasPriceAlert=1 where pk = (select pk from PureStocks where code = ?)";
		SQLiteDatabase db = this.getWritableDatabase();
	    Cursor cursor = db.rawQuery(updateStatement, new String[] { String.valueOf(code) });
	    cursor.moveToFirst();
	    cursor.close();
	    db.close();
	}
	/**
	 * Same as updateHighTarget, but resets the volume threshold to 0 instead.
	 */
	public void updateVolumeTarget(String code) {
		String updateStatement = "update Favourite set volume=0, hasPriceAlert=1 where pk = (select pk from PureStocks where code = ?)";
		SQLiteDatabase db = this.getWritableDatabase();
	    Cursor cursor = db.rawQuery(updateStatement, new String[] { String.valueOf(code) });
	    cursor.moveToFirst();
	    cursor.close();
	    db.close();
	}
}
