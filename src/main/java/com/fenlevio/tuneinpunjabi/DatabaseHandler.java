/*
 * Stores favorite radio stations in one SQLite table, "favoritestation", inside the file
 * FavoriteRadioStation.sqlite, using SQLiteOpenHelper. The helper runs onCreate the first time the
 * file is opened and runs onUpgrade when DATABASE_VERSION rises above the stored version. Each row
 * is written from a StationGetterSetter and read back into one, with columns read by position 0 to
 * 5. Lookup, update and one delete match on the text stationid column, not on the integer primary
 * key; the other delete matches on the station name.
 */
package com.fenlevio.tuneinpunjabi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHandler extends SQLiteOpenHelper {

	/* Station table columns */
	private static final String KEY_ID = "id";
	private static final String KEY_STATION_NAME = "stationname";
	private static final String KEY_STATION_URL = "stationurl";
	private static final String KEY_STATION_PICTURE_URL = "stationpictureurl";
	private static final String KEY_STATION_ID="stationid";
	private static final String KEY_IS_FAVORITE="isfav";
	 
	
	/* Table name */
	private static final String TABLE_STATION = "favoritestation";

	// Database Version
	private static final int DATABASE_VERSION = 1;
	// Database Name
	private static final String DATABASE_NAME = "FavoriteRadioStation.sqlite";
	
	
	StationGetterSetter station ;
	Context cont ;

	// Constructor

	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		cont = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// Column order here fixes the positions the readers use (0 id, 1 name, 2 url, 3 picture
		// url, 4 station id, 5 favorite flag), so a new column must go at the end. Otherwise the
		// positional getString calls in getStation and getAllStations read the wrong data.
		String CREATE_STATION_TABLE = "CREATE TABLE " + TABLE_STATION + "("
				+ KEY_ID + " INTEGER PRIMARY KEY," + KEY_STATION_NAME + " TEXT,"
				+ KEY_STATION_URL + " TEXT," + KEY_STATION_PICTURE_URL
				+ " TEXT," + KEY_STATION_ID + " TEXT,"+KEY_IS_FAVORITE+" TEXT"+")";

		db.execSQL(CREATE_STATION_TABLE);
	}

	/**
	 * Every stored favorite is lost on a version change, because the table is dropped before
	 * onCreate builds it again.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_STATION);
		// Create tables again
		onCreate(db);
	}

	// Adding new station

	void addStation(StationGetterSetter station) {
		
		SQLiteDatabase db = this.getWritableDatabase();

		// The id is left out, so SQLite assigns the next rowid as the INTEGER PRIMARY KEY.
		ContentValues values = new ContentValues();
		values.put(KEY_STATION_NAME, station.getStationName()); // Station Name
		values.put(KEY_STATION_URL, station.getStationUrl()); // Station URL
		values.put(KEY_STATION_PICTURE_URL, station.getStationPictureUrl()); // picture url.
		values.put(KEY_STATION_ID, station.getStationID());
		values.put(KEY_IS_FAVORITE,station.getisfav());
		
		
		// Inserting Row
		db.insert(TABLE_STATION, null, values);
		db.close(); // Closing database connection
	}

	// Getting single station

	
	StationGetterSetter getStation(int id) {
		SQLiteDatabase db = this.getReadableDatabase();

		// The int argument is matched against the text stationid column through String.valueOf, so
		// id 42 looks for stationid "42". A matching row must exist, because the fields are read
		// from the cursor without checking the result of moveToFirst.
		Cursor cursor = db.query(TABLE_STATION, new String[] { KEY_ID,
				KEY_STATION_NAME, KEY_STATION_URL, KEY_STATION_PICTURE_URL,
				KEY_STATION_ID, KEY_IS_FAVORITE }, KEY_STATION_ID + "=?",
				new String[] { String.valueOf(id) }, null, null, null, null);
		if (cursor != null)
			cursor.moveToFirst();

		// Column 0 holds the integer key, returned as a string and parsed back into an int.
		StationGetterSetter station = new StationGetterSetter(Integer.parseInt(cursor
				.getString(0)), cursor.getString(1), cursor.getString(2),
				cursor.getString(3), cursor.getString(4),cursor.getString(5));
		cursor.close();
		// return station
		return station;
	}

	
	
	boolean isFavorite(String stationid){
		SQLiteDatabase db = this.getReadableDatabase();
		// The count aggregate always returns exactly one row, so moveToFirst and getInt(0) are
		// valid even when no row matches. A count of 0 gives false, and any duplicate rows still
		// give true.
		Cursor cursor= db.rawQuery("select count(*) from "+TABLE_STATION+" where "+KEY_STATION_ID+"=?", new String[] { String.valueOf(stationid) });
		cursor.moveToFirst();
		int count= cursor.getInt(0);
		cursor.close();
		return count > 0;
	}
	
	// Getting All station
	public List<StationGetterSetter> getAllStations() {
		List<StationGetterSetter> stationList = new ArrayList<StationGetterSetter>();
		// Select All Query
		String selectQuery = "SELECT  * FROM " + TABLE_STATION;
		try {
			// If opening or reading fails, the catch logs the error and the caller gets the rows
			// built so far, which may be an empty list. It never gets null.
			SQLiteDatabase db = this.getWritableDatabase();

			Cursor cursor = db.rawQuery(selectQuery, null);

			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				// The do/while only runs after moveToFirst succeeds, so an empty table gives an
				// empty list.
				do {
					StationGetterSetter station = new StationGetterSetter();
					station.setID(Integer.parseInt(cursor.getString(0)));
					station.setStationName(cursor.getString(1));
					station.setStationUrl(cursor.getString(2));
					station.setStationPictureUrl(cursor.getString(3));
					station.setStationID(cursor.getString(4));
					station.setisfav(cursor.getString(5));
					// Adding station to list
					stationList.add(station);
				} while (cursor.moveToNext());
			}cursor.close();
			db.close();
		} catch (Exception e) {
			System.out.println("Database Read Write Error .");
			e.printStackTrace();
		}

		// return station list
		return stationList;
	}

	
	// updating single station
		public int updateStation(StationGetterSetter station) {
			// The row is matched by the station's own stationid. The return value is the number of
			// rows changed, which is 0 when that id is not stored.
			SQLiteDatabase db = this.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put(KEY_STATION_NAME, station.getStationName());
			values.put(KEY_STATION_URL, station.getStationUrl());
			values.put(KEY_STATION_PICTURE_URL, station.getStationPictureUrl());
			values.put(KEY_STATION_ID, station.getStationID());
			values.put(KEY_IS_FAVORITE,station.getisfav());
			// updating row
			return db.update(TABLE_STATION, values, KEY_STATION_ID + " = ?",
					new String[] { String.valueOf(station.getStationID()) });
		}
		
		
	// Deleting single station by name
	public void deleteStation(StationGetterSetter station) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Every row whose name equals this station's name is removed, including duplicates.
		db.delete(TABLE_STATION, KEY_STATION_NAME + " = ?",
				new String[] { String.valueOf(station.getStationName()) });
		db.close();
	}

	// Deleting single station by station id
	public void deleteStationId(StationGetterSetter stationid) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		
		
		// Every row sharing the given stationid is removed.
		db.delete(TABLE_STATION, KEY_STATION_ID + " = ?",
				new String[] { String.valueOf(stationid.getStationID()) });
		db.close();
	}
	
	
	
	// Getting stations Count
	public int getStationCount() {
		String countQuery = "SELECT  * FROM " + TABLE_STATION;
		SQLiteDatabase db = this.getReadableDatabase();
		// The count comes from the size of the cursor that a full select returns.
		Cursor cursor = db.rawQuery(countQuery, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
		
	}
}
