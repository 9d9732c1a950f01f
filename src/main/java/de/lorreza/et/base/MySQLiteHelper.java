/*
 * Keeps the app's local SQLite database as one shared helper and fills it from the server. Nearly
 * every public method takes the static DB_LOCK, calls open() to put a writable handle into
 * mDatabase, works on it and ends with close(). The app writes a fixed set of tables itself, while
 * the order table auftrag and every synced table are built from the server's rows. A full reset
 * runs sync() as a chain of steps: each HttpTask.getRows callback stores its rows and calls sync()
 * again, and mSyncStep picks the next download. Several write methods post the same change to the
 * server through HttpTask.doPost once the lock is released.
 */
package de.lorreza.et.base;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.lorreza.et.MainActivity;
import de.lorreza.et.main.TowingFragment;
import de.lorreza.lib.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

public class MySQLiteHelper extends SQLiteOpenHelper {
	
	/**
	 * Raising this number makes the framework call onUpgrade, which only keeps the handle; no
	 * table is dropped or altered there.
	 */
	private static final int DATABASE_VERSION = 4;
	private static final String DATABASE_NAME = "et360.db";

	/**
	 * Every constructor call overwrites this, so getInstance() returns the most recently built
	 * helper, or null before any has been built.
	 */
	private static MySQLiteHelper mInstance = null;
	private static String TAG = "SQL";
	private static String LANG; 
	/**
	 * One static lock for all instances. Each block holds it from open() to close(), so one
	 * thread's close() cannot end a handle that another thread is still using.
	 */
	private static Object DB_LOCK = new Object();

	/**
	 * While true, getGPS and getStoredREQUEST return null instead of reading. dbloeschen sets it
	 * before deleting the database and clears it in its finally block.
	 */
	private static boolean mIsSync = false;
	/**
	 * Created at sync step 1 and reused by every later step for its message and progress, so the
	 * steps after step 1 expect it to exist.
	 */
	private static ProgressDialog mDlgProgress;
	/**
	 * Replaced on each open(), and set by onCreate and onUpgrade to the handle they receive. The
	 * private helpers that use it without calling open() rely on their caller having opened it
	 * inside the lock.
	 */
	private SQLiteDatabase mDatabase;
	
	/**
	 * Static, so only the first helper built loads the layout lists. resetNeedsInit lets the next
	 * constructed helper load them again.
	 */
	private static boolean mNeedsInit = true;
	
	/**
	 * These three lists are filled by initLayout from layoutmobile. getDataAsHt returns null when
	 * no row matches, so after loading they can be null rather than empty.
	 */
	public static ArrayList<TreeMap<String, String>> ARR_AUFDETAILS = new ArrayList<TreeMap<String, String>>(); 
	public static ArrayList<TreeMap<String, String>> ARR_AUFLSTCOLTYPE = new ArrayList<TreeMap<String, String>>(); 
	public static ArrayList<TreeMap<String, String>> ARR_AUFNEUCOLS = new ArrayList<TreeMap<String, String>>(); 
	/**
	 * A gate that only storeGPS and getStoredREQUEST check; while false, GPS points are dropped
	 * and queued requests are not handed out.
	 */
	public static boolean DB_OK = true;
	
	/**
	 * These strings are SET_KEY values in the settings table, read and written through getSettings
	 * and setSettings.
	 */
	public static String SETTING_CURRENT_AUFTRAG = "CURRENT_AUFTRAG"; 
	public static String SETTING_CURRENT_TOUR = "CURRENT_TOUR"; 
	public static String SETTING_CURRENT_FAHRZEUG = "CURRENT_FAHRZEUG"; 
	public static String SETTING_CURRENT_STATUS = "CURRENT_STATUS";
	public static String SETTING_CURRENT_LOGSTAT = "CURRENT_LOGSTAT";
	public static String SETTING_CURRENT_FAXEMPFANG = "CURRENT_FAXEMPFANG";
	public static String SETTING_CURRENT_FRAGENKATALOG = "CURRENT_FRAGENKATALOG";
	public static String SETTING_CURRENT_AUFTRAGORT = "CURRENT_AUFTRAGORT";
	public static String SETTING_MODULE = "MODULES";
	public static String SETTING_OBD2_DEVICE = "OBD2_DEVICE";
	public static String SETTING_FIXED_FAHRZEUG = "FIXED_FAHRZEUG";
	public static String SETTING_DISPO_SEARCH_STATUS = "SETTING_DISPO_SEARCH_STATUS";
	/**
	 * sync() writes "N" here at every step and "J" only at its final step, so a sync that stops
	 * part way leaves "N" for verifyDB to find.
	 */
	public static String SETTING_DB_SYNC_OK = "SETTING_DB_SYNC_OK";
	
	
	/**
	 * The value-help tables named by the server (VHT_ID, VHT_NAME), filled by
	 * callbackValueHelpInit. Its size n decides how many sync steps go to value-help tables before
	 * the fixed tables begin.
	 */
	private static ArrayList<MyData> mArrValueHelpTable;
	/**
	 * Position in the sync chain: 0 asks for the table list, 1..n load value-help table n, and
	 * later steps load the fixed tables. syncAuftrag and syncTransport set it to 99.
	 */
	private int mSyncStep = 0;
	/**
	 * Set by dbloeschen and passed to every HttpTask call and to the progress dialog of the sync
	 * chain.
	 */
	private Context mSyncContext;
	private String mSyncTable;
	private String[] mSyncCols;

	/**
	 * On a fresh database layoutmobile does not exist until the sync has stored it, so these
	 * queries throw. The exception is logged and the lists keep their previous values.
	 */
	private void initLayout() {
		try {
			ARR_AUFDETAILS = getDataAsHt("select * from layoutmobile where LAM_POSDETAILS > 0 order by LAM_POSDETAILS");		
			ARR_AUFLSTCOLTYPE = getDataAsHt("select * from layoutmobile where LAM_POSLIST > 0 order by LAM_POSLIST");		
			// Only rows with LAM_POSEDIT from 1 to 999 become edit columns. The comparisons are
			// numeric because the sync stores the LAM_POS columns as integers.
			ARR_AUFNEUCOLS = getDataAsHt("select * from layoutmobile where LAM_POSEDIT > 0 and LAM_POSEDIT < 1000 order by LAM_POSEDIT");		
		} catch (Exception ex) {
			Util.LogE(TAG, ex);
		}
	}
	
	/**
	 * The super constructor opens nothing. The first query in initLayout calls open(), and on a
	 * new file that runs onCreate before the query executes.
	 */
	public MySQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mInstance = this;
		LANG = Locale.getDefault().getLanguage().toUpperCase(); 
		
		if (mNeedsInit) {
			initLayout();
			mNeedsInit = false;
		}
	}

	public static MySQLiteHelper getInstance() {
		return mInstance;
	}
	
	/**
	 * Builds a helper only when none exists yet; otherwise the given context is ignored.
	 */
	public static MySQLiteHelper getInstance(Context context) {
		if (mInstance == null) { 
			mInstance = new MySQLiteHelper(context);
		}
		return mInstance;
	} 

	/**
	 * Called at the last sync step so that the next helper built reloads the layout lists from the
	 * freshly synced layoutmobile.
	 */
	public static void resetNeedsInit() {
		mNeedsInit = true;
	}
	
	/**
	 * Runs inside getWritableDatabase the first time the file is opened. open() has not assigned
	 * mDatabase yet at that point, so the handle must be stored here before the table helpers use
	 * it.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.i(TAG, "Creating database...");
		mDatabase = db;
		createLocalTables();
	}

	/** The tables that only the app writes; the sync creates the others from the server's rows. */
	private void createLocalTables() {
		dropCreateSettings();
		dropCreateGPS();
		dropCreateRequest();
		dropCreateAuftragnotification();
		dropCreateInstruction();
		dropCreateFragenkatalogResponse();
		dropCreateTourplanning();
		dropCreateAuftragAdressen();
		dropCreateAuslagen();
		dropCreateAuftragerledigt();
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(MySQLiteHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data");
		mDatabase = db;
	}
	
 //************************************************************************************************************** 
 //************************************************************************************************************** 
 //****************************************  GPS  *************************************************************** 
 //************************************************************************************************************** 
 //************************************************************************************************************** 
	public void storeGPS(String lng, String lat, int fhzId, int aufId, int staId, int speed, String time) {
		// Nothing is stored while DB_OK is false. A vehicle id of 0 or less leaves GPS_FHZ_ID
		// null. Errors are logged and not passed on, so a caller never learns that a point was
		// lost.
		try {
			if (DB_OK) {
				synchronized (DB_LOCK) {
					Log.d(TAG, "storeGPS");
					open();
					
					ContentValues values = new ContentValues();
					values.put("GPS_LNG", lng);
					values.put("GPS_LAT", lat);
					values.put("GPS_AUF_ID", aufId);
					values.put("GPS_STA_ID", staId);
					values.put("GPS_SPEED", speed);
					values.put("GPS_TIME", time);
					if (fhzId > 0) { 
						values.put("GPS_FHZ_ID", fhzId);
					}
					
					mDatabase.insert("gps", null, values);
					close();
				}
			}
		}
		catch (Exception ex) {
			Util.LogE(TAG, ex);
		}		
	}

	/**
	 * max() over an empty table still yields one row, so moveToFirst succeeds and gpsId is read
	 * from it. With getGPS and deleteGPS, a fixed upper id lets one batch be read and then removed
	 * without touching points stored later.
	 */
	public int getMaxGpsId() {
		int gpsId = 0; 
		synchronized (DB_LOCK) {
			open();
			
			Cursor cursor = mDatabase.rawQuery("select max(GPS_ID) from gps", null);  
			if (cursor.moveToFirst()) {
				gpsId = cursor.getInt(0); 
			} 
			close(); 
		}
		return gpsId;
	}
	
	/**
	 * Reads the half-open range (lastGpsId, gpsId] in insertion order; for example lastGpsId 10
	 * and gpsId 15 return ids 11 to 15. Returns null during a sync and when no row is in range.
	 */
	public ArrayList<TreeMap<String,String>> getGPS(int lastGpsId, int gpsId) {
		if (mIsSync) { 
			return null;
		} else {
			return getDataAsHt("select GPS_LNG, GPS_LAT, GPS_FHZ_ID, GPS_AUF_ID, GPS_STA_ID, GPS_SPEED, GPS_TIME from gps where GPS_ID > " + lastGpsId + " and GPS_ID <= " + gpsId + " order by GPS_ID");
		}		
	}

	public int getNumGps() {
		int num = 0;
		
		synchronized(DB_LOCK) {
			open();
			Cursor cursor = mDatabase.rawQuery("select count(*) from gps", null);  
			if (cursor.moveToFirst()) {
				num = cursor.getInt(0); 
			} 
			close(); 
		}
		return num;
	}
	
	/**
	 * Removes every point up to and including gpsId. AUTOINCREMENT never reuses an id, so no point
	 * stored afterwards can fall into this range.
	 */
	public void deleteGPS(int gpsId) {
		synchronized(DB_LOCK) {
			open();
			mDatabase.delete("gps", "GPS_ID <= " + gpsId, null); 
			close(); 
		}
	}

	
	
 //************************************************************************************************************** 
 //************************************************************************************************************** 
 //****************************************  REQUEST  *********************************************************** 
 //************************************************************************************************************** 
 //************************************************************************************************************** 
	public void storeREQUEST(String method, String url, String json, IfHttpCallback httpCallback) {
		// Queues an HTTP request in the request table. A callback is kept only as its class name,
		// and a null callback leaves REQ_CALLBACK null. REQ_DONE stays null, which is what
		// getStoredREQUEST selects on. Errors are logged, not passed on.
		try {
			synchronized (DB_LOCK) {
				open();
				
				ContentValues values = new ContentValues();
				values.put("REQ_METHOD", method);
				values.put("REQ_URL", url);
				values.put("REQ_JSON", json);
				
				if (httpCallback != null) { 
					values.put("REQ_CALLBACK", httpCallback.getClass().getName());
				}
				
				// insert returns -1 instead of throwing when the row breaks a constraint; a null
				// url or json does that because those columns are not null.
				long id = mDatabase.insert("request", null, values);
				close();

				Log.i(TAG, "storeREQUEST: ID=" + id + "   URL=" + url + "     json:" + json);
			}
		}
		catch (Exception ex) {
			Util.LogE(TAG, ex);
		}		
	}

	/**
	 * The row is deleted rather than marked in REQ_DONE, so a finished request simply leaves the
	 * queue.
	 */
	public void requestDone(String id) {
		synchronized(DB_LOCK) {
			open();
			mDatabase.delete("request", "REQ_ID = " + id, null); 
			close(); 
		}
	}
	
	/**
	 * Returns pending requests oldest first by REQ_ID. It returns null during a sync, when DB_OK
	 * is false, or when the queue is empty.
	 */
	public ArrayList<TreeMap<String,String>> getStoredREQUEST() {
		ArrayList<TreeMap<String,String>> list = null;
		if (mIsSync == false && DB_OK == true) {
			Log.d("MYSQL", "getStoredREQUEST");
			list = getDataAsHt("select * from request where REQ_DONE is null order by REQ_ID");
		}
		return list;
	}
	
	
	
 //************************************************************************************************************** 
 //************************************************************************************************************** 
 //********************************************  Lesemethoden  ************************************************** 
 //************************************************************************************************************** 
 //************************************************************************************************************** 
	private ArrayList<TreeMap<String,String>> getDataAsHt(String strQry) { 
		// Reads every row into a TreeMap from column name to text, so keys come out sorted. When
		// two result columns share a name, the later one overwrites the earlier. The lock is
		// reentrant, but this method's close() ends the shared handle, so it must not be called
		// between another method's open() and its use of mDatabase.
		synchronized (DB_LOCK) {
			open();
	        
			Cursor cursor = mDatabase.rawQuery(strQry, null);  
			cursor.moveToFirst();
	
			// Stays null when the query returns no rows, so callers get null rather than an empty
			// list and must check for it.
			ArrayList<TreeMap<String,String>> arrListe = null; 
	
			while (!cursor.isAfterLast()) {
				if (arrListe == null) { arrListe = new ArrayList<TreeMap<String,String>>(); }
					TreeMap<String,String> tm = new TreeMap<String,String>();
	
					for (int i=0; i < cursor.getColumnCount(); i++) {
						String key = cursor.getColumnName(i);
						String val = cursor.getString(i);
						// SQL NULL becomes "", so callers can use the values without null checks;
						// Hashtable.put in setLadungszeit relies on this.
						if (val == null) { val = ""; }
						
						tm.put(key, val);
					}
					arrListe.add(tm);
					cursor.moveToNext();
				} 
			close();
			Log.v("HTTP", "getDataAsHt"); 
			
			return arrListe;
		}
	}
	
	/**
	 * Text of the first column of the first row. It is null when there is no row or when the value
	 * is NULL.
	 */
	public String getScalar(String strQry) {
		String res = null;
		synchronized (DB_LOCK) {
			open();
			
			Cursor cursor = mDatabase.rawQuery(strQry, null);  
			if (cursor.moveToFirst()) {
				res = cursor.getString(0); 
			} 
			close();
		}
		return res;
	}
	/**
	 * First column of the first row as an int, or 0 when the query returns no row.
	 */
	public int getScalarInt(String strQry) {
		int res = 0;
		synchronized (DB_LOCK) {
			open();
			
			Cursor cursor = mDatabase.rawQuery(strQry, null);  
			if (cursor.moveToFirst()) {
				res = cursor.getInt(0); 
			} 
			close();
		}
		return res;
	}

	/**
	 * Replaces the whole content of dispoauftrag with the given rows. The table is created on
	 * first use as a copy of auftrag's structure; if auftrag does not exist yet, it is first built
	 * from the first row's keys.
	 */
	public void saveDispoAuftrag(ArrayList<TreeMap<String,String>> arr) {
		synchronized (DB_LOCK) {
			open();
			String strQry = "SELECT name FROM sqlite_master WHERE type='table' AND name='dispoauftrag'";
			Cursor cursor = mDatabase.rawQuery(strQry, null);
			if (cursor.moveToFirst() == false) {
				if (arr.size() > 0) {
					createAuftragIfMissing(arr.get(0));
				}
				// CREATE TABLE ... AS SELECT copies auftrag's current rows along with its columns;
				// the delete just below empties the copy again.
				strQry = "CREATE TABLE if not exists dispoauftrag AS SELECT * FROM auftrag";
				mDatabase.execSQL(strQry);
			}

			mDatabase.delete("dispoauftrag", null, null);
			for (int i=0; i < arr.size(); i++) {					
				TreeMap<String,String> tmRow = arr.get(i); 
				// Columns are checked against auftrag, which works because dispoauftrag was copied
				// from it. Keys that auftrag lacks are left out.
				insertAuftragInternal(tmRow, true, true);
			}
			
			close();
		}
	}

	/**
	 * Expects dispoauftrag to exist already, as saveDispoAuftrag creates it. The row is inserted
	 * when its AUF_ID is new and updated otherwise. A missing AUF_ID gives "AUF_ID = null", which
	 * matches no row, so the row is inserted.
	 */
	public void insertDispoAuftrag(TreeMap<String,String> tm) {
		synchronized (DB_LOCK) {
			open();
			String strQry = "select count(*) from dispoauftrag where AUF_ID = " + tm.get("AUF_ID");  
			boolean isNew = true;
	        
			Cursor cursor = mDatabase.rawQuery(strQry, null);  
			if (cursor.moveToFirst()) {
				isNew = (cursor.getInt(0) == 0); 
			} 
			
			if (isNew) {
				insertAuftragInternal(tm, true, true);
			} else {
				updateAuftragInternal(tm, true, true);
			}
			close();
		}
	}

	/**
	 * Returns the current order's position as "lat,lng" when that is known, otherwise the place
	 * name. The current order is the AUF_ID stored under SETTING_CURRENT_AUFTRAG, read before the
	 * lock is taken. It returns "" when that order has no row.
	 */
	public String getGeoPos(boolean isSchadensort) {
		String res = "";
		int aufId = getInstance().getSettingsInt(MySQLiteHelper.SETTING_CURRENT_AUFTRAG);
		String fields = "";
		if (isSchadensort) {
			fields = "AUF_SCHADENSORT, AUF_SCHADENSORT_LAT || ',' || AUF_SCHADENSORT_LNG";
		} else {
			fields = "AUF_VERBRINGUNGSORT, AUF_VERBRINGUNGSORT_LAT || ',' || AUF_VERBRINGUNGSORT_LNG";
		}
		synchronized (DB_LOCK) {
			open();
			
			Cursor cursor = mDatabase.rawQuery("select " + fields + " from auftrag where AUF_ID = " + aufId, null);  
			if (cursor.moveToFirst()) {
				// SQLite's || yields NULL if either coordinate is NULL, so pos is null in that
				// case. Lat "52.5" and lng "13.4" give "52.5,13.4" (9 characters), which is used;
				// two empty strings give "," (1 character), so the name is used instead.
				String pos = cursor.getString(1); 
				String loc = cursor.getString(0); 
				
				if (pos != null && pos.length() > 4) {
					res = pos;
				} else {
					res = loc;
				}
			} 
			close();
		}
		return res;
	}

	/**
	 * Changes the order's destination in auftrag only; nothing is posted. The coordinates are
	 * written only when both are given, otherwise the stored ones stay.
	 */
	public void setZiel(int aufId, String ziel, String lat, String lng) {
		synchronized (DB_LOCK) {
			open();
	        
			ContentValues values = new ContentValues();
			values.put("AUF_VERBRINGUNGSORT", ziel);

			if (lat != null && lng != null) { 
				values.put("AUF_VERBRINGUNGSORT_LAT", lat);
				values.put("AUF_VERBRINGUNGSORT_LNG", lng);
			}
			mDatabase.update("auftrag", values, "AUF_ID = " + aufId, null);
			
			close();
		}
	}

	/**
	 * AUF_TAETIGKEITEN holds the comma list that getTaetigkeitForAuftrag parses. With
	 * MOBILE_USE_TAE_SUBTABLE it holds three parts, otherwise a list of TAE_IDs. This change is
	 * local only.
	 */
	public void setActionCode(int aufId, String strCodes) {
		synchronized (DB_LOCK) {
			open();
	        
			ContentValues values = new ContentValues();
			values.put("AUF_TAETIGKEITEN", strCodes);
			mDatabase.update("auftrag", values, "AUF_ID = " + aufId, null);
			
			close();
		}
	}
	
	/**
	 * Writes one order column locally, then posts AUF_ID and that column to "auftrag" after the
	 * lock is released. field must name an existing column of auftrag.
	 */
	public void setAuftragsValue(long aufId, String field, String val, Context ctx) {
		synchronized (DB_LOCK) {
			open();
	        
			ContentValues values = new ContentValues();
			values.put(field, val);
			mDatabase.update("auftrag", values, "AUF_ID = " + aufId, null);
			
			close();
		}
		Hashtable<String,String> ht = new Hashtable<String,String>(); 
		ht.put("AUF_ID", String.valueOf(aufId));
		// String.valueOf turns a null val into the text "null" for the post, while the local
		// column gets SQL NULL.
		ht.put(field, String.valueOf(val));

		HttpTask.doPost(ht, "auftrag", ctx, true, Util.callbackHttp);
	}

	public void setAuftragsValues(long aufId, String[] fields, String[] values, Context ctx) {
		// Names and values are paired by index up to the shorter array; for 3 fields and 2 values,
		// only the first 2 are written and sent.
		int min = Math.min(fields.length, values.length);
		
		synchronized (DB_LOCK) {
			open();
	        
			ContentValues cv = new ContentValues();
			for (int i=0; i < min; i++) {
				cv.put(fields[i], values[i]);			}
			mDatabase.update("auftrag", cv, "AUF_ID = " + aufId, null);
			
			close();
		}
		Hashtable<String,String> ht = new Hashtable<String,String>(); 
		ht.put("AUF_ID", String.valueOf(aufId));

		for (int i=0; i < min; i++) {
			ht.put(fields[i], String.valueOf(values[i]));
		}
		HttpTask.doPost(ht, "auftrag", ctx, true, Util.callbackHttp);
	}
	
	/**
	 * Returns null when the order has no row or the column is NULL. field is used as a column
	 * name, so a name missing from auftrag makes the query throw.
	 */
	public String getAuftragsValue(long aufId, String field) {
		String val = null;
		synchronized (DB_LOCK) {
			open();
	        
			Cursor cursor = mDatabase.query("auftrag", new String[] {field},  "AUF_ID = " + aufId, null, null, null, null);  
			if (cursor.moveToFirst()) {
				val = cursor.getString(0); 
			}	
			close();
		}
		return val;
	} 

	/**
	 * Same lookup as getAuftragsValue, but returns 0 when there is no row.
	 */
	public int getAuftragsValueInt(long aufId, String field) {
		int val = 0;
		synchronized (DB_LOCK) {
			open();
	        
			Cursor cursor = mDatabase.query("auftrag", new String[] {field},  "AUF_ID = " + aufId, null, null, null, null);  
			if (cursor.moveToFirst()) {
				val = cursor.getInt(0);
			}	
			close();
		}
		return val;
	} 

 //************************************************************************************************************** 
 //************************************************************************************************************** 
 //*************************************  Arbeiten mit Tabelle:  Auftrag  ************************************* 
 //************************************************************************************************************** 
 //************************************************************************************************************** 
	public void setAuftragFahrerStatus(int aufId, int fstId) {
		// AUF_FST_ID always takes the new status. AUF_FST_ID_ACTIVE keeps the last status that was
		// not a pause, so getAuftragFahrerStatus can report the status from before the pause.
		synchronized (DB_LOCK) {
			open();
	        
			ContentValues values = new ContentValues();
			values.put("AUF_FST_ID", fstId);

			// Pause merken
			if (fstId != Parameter.FAHRERSTATUS_PAUSE) {
				values.put("AUF_FST_ID_ACTIVE", fstId);
			}
			
			mDatabase.update("auftrag", values, "AUF_ID = " + aufId, null);
			close();		
		}
	}
	
	/**
	 * A pause reports the status from before the pause. For example, with AUF_FST_ID holding the
	 * pause status and AUF_FST_ID_ACTIVE holding 120, the result is 120. If that yields 0,
	 * FAHRERSTATUS_EINSATZKLAR is returned. It returns 0 when the order has no row.
	 */
	public int getAuftragFahrerStatus(long aufId) {
		int fstId = 0;
		synchronized (DB_LOCK) {
			open();			
			
			Cursor cursor = mDatabase.query("auftrag", new String[] {"AUF_FST_ID", "AUF_FST_ID_ACTIVE"},  "AUF_ID = " + aufId, null, null, null, null);  
			if (cursor.moveToFirst()) {
				String val = cursor.getString(0); 
				fstId = Util.getInt(val);
				if (fstId == Parameter.FAHRERSTATUS_PAUSE) {
					fstId = Util.getInt(cursor.getString(1));
				} 
				if (fstId == 0) {
					fstId = Parameter.FAHRERSTATUS_EINSATZKLAR;
				}
			}	else {
				close();
			}
		}
		return fstId;
	}

	/**
	 * Removes the order and its question-catalogue answers, locally only.
	 */
	public void removeAuftrag(int aufId) {
		synchronized (DB_LOCK) {
			open();
			
			mDatabase.delete("auftrag", "AUF_ID = " + aufId, null);
			mDatabase.delete("fragenkatalogresponse", "FKR_AUF_ID = " + aufId, null);
			
			close();
			
		}
	}

	/**
	 * Creates auftrag from this row's keys if the table does not exist. It then inserts or updates
	 * by AUF_ID, with keys checked against the table's columns: a server key such as a new AUF_
	 * field that the table lacks is dropped.
	 */
	public void insertAuftrag(TreeMap<String,String> tm) {
		synchronized (DB_LOCK) {
			open();
			createAuftragIfMissing(tm);
			String strQry = "select count(*) from auftrag where AUF_ID = " + tm.get("AUF_ID");  
			boolean isNew = true;
	        
			Cursor cursor = mDatabase.rawQuery(strQry, null);  
			if (cursor.moveToFirst()) {
				isNew = (cursor.getInt(0) == 0); 
			} 
			
			if (isNew) {
				insertAuftragInternal(tm, true, false);
			} else {
				updateAuftragInternal(tm, true, false);
			}
			close();
		}
	}

	/**
	 * Changes only the order's key in auftrag; rows elsewhere that refer to the temporary id keep
	 * it.
	 */
	public void replaceTempAufId(int aufIdTemp, int aufId) {
		synchronized (DB_LOCK) {
			open();
			ContentValues values = new ContentValues();
			values.put("AUF_ID", aufId);

			mDatabase.update("auftrag", values, "AUF_ID = " + aufIdTemp, null);
			close();
		}
	}

	/**
	 * Sets STA_NAME to "Angenommen" only when it is still 'Neu' or 'Eingegangen'. An order with
	 * any other status is untouched, so repeated calls change nothing.
	 */
	public void successfulSaveAuftrag(int aufId) {
		synchronized (DB_LOCK) {
			Log.i(TAG, "successfulSaveAuftrag: " + aufId);
			open();	        
			ContentValues values = new ContentValues();
			values.put("STA_NAME", "Angenommen");

			mDatabase.update("auftrag", values, "(STA_NAME = 'Neu' or STA_NAME = 'Eingegangen') and AUF_ID = " + aufId, null);
			close();
		}
	}
	
	/**
	 * Sets "Erledigt" whatever the current STA_NAME is.
	 */
	public void auftragErledigt(int aufId) {
		synchronized (DB_LOCK) {
			Log.i(TAG, "auftragErledigt: " + aufId);
			open();	        
			ContentValues values = new ContentValues();
			values.put("STA_NAME", "Erledigt");

			mDatabase.update("auftrag", values, "AUF_ID = " + aufId, null);
			close();
		}
	}
	
	private List<String> getColsAuftrag() {
		// "1=0" returns no rows, but the cursor still has the column names, so this reads the
		// schema cheaply. It needs an open handle from the caller and always reads auftrag, even
		// for the dispo table.
		Cursor dbCursor = mDatabase.query("auftrag", null, "1=0", null, null, null, null);
		return  Arrays.asList(dbCursor.getColumnNames());
	}

	/**
	 * Caller must hold DB_LOCK with the database open. With isCheckCols false every key is
	 * written. That suits the sync callbacks, which built the table from the first row just
	 * before. A row with a key the table lacks makes insert return -1 and store nothing.
	 */
	private void insertAuftragInternal(TreeMap<String,String> tm, boolean isCheckCols, boolean isDispo) { 
		Log.i(TAG, "Insert: auftrag : " + tm.get("AUF_ID") + " / " + tm.get("AUF_AUFTRAGSART"));
		List<String> columnNames = null;
		
		if (isCheckCols) {
		    columnNames = getColsAuftrag();
		}
		
		ContentValues values = new ContentValues();
		Iterator<String> it = tm.keySet().iterator();

		while (it.hasNext()) {
			String key = it.next();
			// With the check on, keys that are not columns of auftrag are skipped; for example,
			// the TPL_ keys of a tour row stay out of the order.
			if (isCheckCols == false || columnNames.contains(key)) {
				values.put(key, tm.get(key));
			}
		}						
		String tableName = isDispo ? "dispoauftrag" : "auftrag";   
		mDatabase.insert(tableName, null, values);
		
	}

	/**
	 * Works like insertAuftragInternal and matches the row to update by its own AUF_ID. A missing
	 * AUF_ID makes the condition "AUF_ID = null", which updates nothing.
	 */
	private void updateAuftragInternal(TreeMap<String,String> tm, boolean isCheckCols, boolean isDispo) {
		Log.i(TAG, "Update: auftrag : " + tm.get("AUF_ID") + " / " + tm.get("AUF_AUFTRAGSART"));
		List<String> columnNames = null;
		
		if (isCheckCols) {
		    columnNames = getColsAuftrag();
		}
		
		ContentValues values = new ContentValues();
		Iterator<String> it = tm.keySet().iterator();
			
		while (it.hasNext()) {
			String key = it.next();
			if (isCheckCols == false || columnNames.contains(key)) {
				values.put(key, tm.get(key));
			}
		}						

		String tableName = isDispo ? "dispoauftrag" : "auftrag";   
		mDatabase.update(tableName, values, "AUF_ID = " + tm.get("AUF_ID"), null);
	}

	/**
	 * Returns a map with AUF_FST_ID for the order. It returns an empty map when the order has no
	 * row or the read fails. The finally block closes the cursor and the database on both return
	 * paths.
	 */
	public TreeMap<String,String> getAuftragExtData(long aufId) {
		Log.d("SQL", "getAuftrag");
		TreeMap<String,String> tm = new TreeMap<String,String>();
		Cursor cursor = null;
		synchronized (DB_LOCK) {
			try {
				open();
				
				cursor= mDatabase.query("auftrag", new String[] {"AUF_FST_ID"},  "AUF_ID = " + aufId, null, null, null, null);  
	    		
				if (cursor.moveToFirst()) {
					for (int i=0; i < cursor.getColumnCount(); i++) {
						String val;

						// Integer-typed columns are read with getInt and turned into decimal text,
						// and every other column with getString, so a NULL stays null here, unlike
						// in getDataAsHt.
						if (Cursor.FIELD_TYPE_INTEGER == cursor.getType(i)) {
							val = String.valueOf(cursor.getInt(i));
						}
						else {
							val = cursor.getString(i);
						}
						tm.put(cursor.getColumnName(i), val);
					}
				}				
				return tm;
			}
			catch (Exception ex) {
				Util.LogE("SQL", ex);
				return tm;
			}
			finally {
				if (cursor != null) { cursor.close(); }
				close();
			}
		}
	}

	/**
	 * The dispo list reads dispoauftrag. Otherwise, in tour mode, the tour list from
	 * getAuftragListeTour is returned. Otherwise all auftrag rows are returned, sorted by
	 * AUF_ANNAHME_AM descending as stored text. The result is an empty list, never null, when
	 * there are no rows or the read fails.
	 */
	public ArrayList<TreeMap<String,String>> getAuftragListe(boolean isDispo) {
		
		// Tourplanung?
		String tableName = "auftrag";
		
		if (isDispo) {
			tableName = "dispoauftrag";
		} else {
			if (Util.isTourMode()) {
				return getAuftragListeTour();
			}
		}
		
		Log.d("SQL", "getAuftragListe");
		ArrayList<TreeMap<String,String>> arrListe = new ArrayList<TreeMap<String,String>>();
		Cursor cursor = null;
		synchronized (DB_LOCK) {
			try {
				open();
	        
				cursor = mDatabase.query(tableName, null, null, null, null, null, "AUF_ANNAHME_AM DESC");  
				cursor.moveToFirst();
	
				while (cursor.isAfterLast() == false) {
					TreeMap<String,String> arr = new TreeMap<String,String>();
					String id = "";
					for (int i=0; i < cursor.getColumnCount(); i++) {
						String val;
					
						// Same conversion as in getAuftragExtData: INTEGER values become decimal
						// text, and other values, NULL included, are taken as getString gives
						// them.
						if (Cursor.FIELD_TYPE_INTEGER == cursor.getType(i)) {
							val = String.valueOf(cursor.getInt(i));
						}
						else {
							val = cursor.getString(i);
						}
						
						arr.put(cursor.getColumnName(i), val);
					}
					
					arrListe.add(arr);		
					Log.d("SQL", "Auftrag: " + id);
					cursor.moveToNext();
				}
				
			}
			catch (Exception ex) {
				Util.LogE("SQL", ex);
			}
			finally {
				if (cursor != null) { cursor.close(); }
				close();
			} 
		}
		
		return arrListe;  
	}

	
	/**
	 * Lists each tour order up to twice, as a loading stop labelled TxtLoading with ORT 'L' and as
	 * an unloading stop labelled TxtUnloading with ORT 'E'. All stops are sorted together by their
	 * planned position. The AUF_FST_ID filter applies to the loading half only.
	 */
	public ArrayList<TreeMap<String,String>> getAuftragListeTour() {
		Log.d("SQL", "getAuftragListeTour");
		Resources res = MainActivity.mContext.getResources();
		String txtLoading = res.getString(R.string.TxtLoading);
		String txtUnloading = res.getString(R.string.TxtUnloading);
		
		// The positions are text columns, so they are cast to integer for sorting; as text, "10"
		// would sort before "9". UNION never merges a loading row with an unloading row, because
		// they differ in ORT.
		ArrayList<TreeMap<String,String>> arr = getDataAsHt("select * from ("
	      + "select '" + txtLoading + "' as ATA_NAME, cast(TPL_POS_LOADING as integer) as TPL_POS, 'L' as ORT, auftrag.* from auftrag, tourplanning where AUF_ID = TPL_AUF_ID and (AUF_FST_ID < 110 or AUF_FST_ID in (130,140)) "
		  + " union "
		  + "select '" + txtUnloading + "' as ATA_NAME, cast(TPL_POS_UNLOADING as integer) as TPL_POS, 'E' as ORT, auftrag.* from auftrag, tourplanning where AUF_ID = TPL_AUF_ID ) order by TPL_POS");
		
		// getDataAsHt gives null for no rows; callers of this method get an empty list instead.
		if (arr == null) { arr = new ArrayList<TreeMap<String,String>>(); }
		
		return arr;
	} 
	

	/**
	 * Only FAHRERSTATUS_GELADEN and FAHRERSTATUS_ABGELADEN stamp a time, loading and unloading
	 * respectively; any other status does nothing at all. After the local update the row is read
	 * back, and TPL_ID is posted with both times, so the server also gets the time stored earlier.
	 */
	public void setLadungszeit(long aufId, int staId, Context ctx) {
		ContentValues values = new ContentValues();
		Hashtable<String,String> ht = new Hashtable<String,String>();
		if (staId == Parameter.FAHRERSTATUS_GELADEN) {
			values.put("TPL_LOADING_TIME", Util.getDateForDB());
		} else if (staId == Parameter.FAHRERSTATUS_ABGELADEN) {
			values.put("TPL_UNLOADING_TIME", Util.getDateForDB());
		}
		
		if (values.size() > 0) {
			synchronized (DB_LOCK) {
				open();
				mDatabase.update("tourplanning", values, "TPL_AUF_ID = " + aufId, null);
				close();
			}
			
			// Read after the lock is released, because getDataAsHt opens and closes the database
			// itself. With no tourplanning row for the order, nothing is posted.
			ArrayList<TreeMap<String, String>> arr = getDataAsHt("select * from tourplanning where TPL_AUF_ID = " + aufId);
			if (arr != null && arr.size() > 0) {
				TreeMap<String, String> tm = arr.get(0);
				
				ht.put("TPL_ID", tm.get("TPL_ID"));
				ht.put("TPL_LOADING_TIME", tm.get("TPL_LOADING_TIME"));
				ht.put("TPL_UNLOADING_TIME", tm.get("TPL_UNLOADING_TIME"));
				HttpTask.doPost(ht, "tour/planning/time", ctx, true, Util.callbackHttp); 
			}
		}		
		
	}
	
	public TreeMap<String, String> getAuftragAllFields(int aufId) {
		return getAuftragAllFields(aufId, false);
	}

	/**
	 * Returns null for aufId 0 and when the order has no row; "limit 1" caps the result, so the
	 * size check only has to tell one row from none.
	 */
	public  TreeMap<String, String> getAuftragAllFields(int aufId, boolean isDispo) {
		TreeMap<String, String> map = null;
		if (aufId != 0) {
			String tableName = isDispo ? "dispoauftrag" : "auftrag";   
			ArrayList<TreeMap<String, String>> arr = getDataAsHt("select * from " + tableName + " where AUF_ID = " + aufId + " limit 1");
			if (arr != null && arr.size() == 1) {
				map = arr.get(0); 
			} 
		}
		return map;
	}
	
 //************************************************************************************************************** 
 //************************************************************************************************************** 
 //*************************************  Arbeiten mit Tabelle:  Settings  ************************************* 
 //************************************************************************************************************** 
 //**************************************************************************************************************
	public void open() throws SQLException {
		// getWritableDatabase returns the open handle or opens the file again after a close(); on
		// a new file it runs onCreate first.
		Log.v(TAG, "DB OPEN....................");
		mDatabase = this.getWritableDatabase();
	}

	@Override
	public void close() throws SQLException {
		Log.v(TAG, "DB CLOSE...................");
		super.close();
	}

	/**
	 * Inserts the key the first time and updates it afterwards; the table has no unique key, so
	 * the count decides between the two. Errors are logged, and close() still runs because the
	 * catch sits inside the locked block.
	 */
	public void setSettings(String strKey, String strVal) { 
		Log.i(TAG, "setSettings:  " + strKey + "  /  " + strVal);
		synchronized (DB_LOCK) {
			open();
			try {
				ContentValues values = new ContentValues();
				values.put("SET_KEY", strKey);
				values.put("SET_VALUE", strVal);
			
				// A key stored with no value (null) has its row too: it is updated, not added again
				long res = DatabaseUtils.queryNumEntries(mDatabase, "settings", "SET_KEY = ?", new String[] {strKey});
				if (res == 0) {
					mDatabase.insert("settings", null, values);
				} else {
					mDatabase.update("settings", values, "SET_KEY = ?", new String[] {strKey});
				}
			}
			catch (Exception ex) {
				Util.LogE("SQL", ex);
			}
			close();
			
		}
	}
	
	/**
	 * Returns null when the key is missing or stored as NULL.
	 */
	public String getSettings(String strKey) {
		synchronized (DB_LOCK) {
			open();
			String res = getSettingsInternal(strKey);
			close();
			return res;
		}
	}

	/**
	 * True only for the exact value "J"; a missing key gives false.
	 */
	public boolean getSettingsBool(String strKey) {
		String res = getSettings(strKey);
		return "J".equals(res);
	}

	/**
	 * False only for the exact value "N". A missing key gives true, the opposite default to
	 * getSettingsBool.
	 */
	public boolean getSettingsBoolNotFalse(String strKey) {
		String res = getSettings(strKey);
		return !"N".equals(res);
	}
	
	/**
	 * Returns 0 for a missing or empty value. A value that is not a number, for example "12a", is
	 * logged and also gives 0.
	 */
	public int getSettingsInt(String strKey) {
		int res = 0;
		synchronized (DB_LOCK) {
			open();
			
			String val = getSettingsInternal(strKey);
			try {
				// parseInt needs a whole number such as "12"; leading or trailing spaces already
				// make it throw.
				if (!Util.isNullOrEmpty(val)) { res = Integer.parseInt(val); }
			}
			catch (Exception ex) {
				Util.LogE(TAG, ex);
			}
			close();
		}
		return res;
	}
	
	
	/**
	 * Needs the database opened by the caller. It returns the first matching row's value, or null
	 * when none matches or the query fails. callbackParameter inserts without checking, so one key
	 * can have several rows, and then whichever row the query yields first wins.
	 */
	private String getSettingsInternal(String strKey) {
		try {
			Cursor cursor = mDatabase.query("settings", new String[] {"SET_VALUE"},  "SET_KEY = ?", new String[] {strKey}, null, null, null);  
			if (cursor.moveToFirst()) {
				String res = cursor.getString(0);
				Log.i(TAG, "getSettings:  " + strKey + "  /  " + res);
				return res; 
			}
		}
		catch (Exception ex) {
			Util.LogE(TAG, ex);
		}
		return null;
	}

	/**
	 * Commas around both sides make the match exact. With modules "1,12" the text is ",1,12,":
	 * module 12 finds ",12," but module 2 does not find ",2,". A missing setting gives ",null,",
	 * which matches no number.
	 */
	public boolean hasModule(int module) {
		String modules = "," + getSettings(SETTING_MODULE) + ",";  
		return (modules.indexOf("," + module + ",") >= 0);
	}
	
	/**
	 * Runs only once MainActivity.mContext is set. The database counts as complete when no sync
	 * was cut off and SETTING_DB_SYNC_OK is "J". Otherwise a message is shown with the given
	 * context, and its button leads on to dbloeschen.
	 */
	public void verifyDB(Context context) {
		if (MainActivity.mContext != null) {
			boolean isSyncFinished = verifyDbSyncActive(MainActivity.mContext);
			boolean isDbOk = isSyncFinished && "J".equals(getSettings(MySQLiteHelper.SETTING_DB_SYNC_OK));
			
			if (isDbOk == false) {
				Util.showMessage(MainActivity.mContext.getString(R.string.MsgIncompleteDB), MainActivity.mContext.getString(R.string.MsgIncompleteDBTitle), context, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dbloeschen(MainActivity.INSTANCE);
					}
				});	    
			}
		}
	}

	//
	// Memo:  
	//      return (dbSyncActive == 0): FALSE: Sync war aktiv beim Abbruch
	//                                         TRUE: Sync ohne Abbruch durchgelaufen
	//
	
	private boolean verifyDbSyncActive(Context ctx) {
		// A missing preference reads as 0, so a database that never ran a sync counts as not cut
		// off.
		SharedPreferences sharedPref = ctx.getSharedPreferences(Parameter.PREFERENCE_NAME,Context.MODE_PRIVATE);
		int dbSyncActive = sharedPref.getInt("dbsyncactive", 0);
		return (dbSyncActive == 0);
	}
	
	private void setDbSyncActive(int active, Context ctx) {
		SharedPreferences sharedPref = ctx.getSharedPreferences(Parameter.PREFERENCE_NAME,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("dbsyncactive", active);
		// commit writes synchronously, so the flag is on disk before the database is deleted. If
		// the app ends during a sync, the flag stays 1 and verifyDB reports it.
		editor.commit();		
	}
	

	/**
	 * Asks for confirmation, then wipes the local database and starts a full sync. Without
	 * internet only a message is shown, but the sync flag already set to 1 stays, so verifyDB
	 * keeps reporting an incomplete database.
	 */
	public void dbloeschen(Context context) {
	final Context ctx = context;
	Util.showMessage(ctx.getString(R.string.MsgSyncStart), "DB Sync", MainActivity.INSTANCE, new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			try {
				// Sync-Aktiv-Info setzen
				setDbSyncActive(1, ctx);

				// RegID löschen
				MainActivity.deleteRegistrationId(MainActivity.mContext);
					
				// Nur mit Internet möglich
				if (HttpTask.hasInternet(ctx) == false) {
						Util.showMessage(ctx.getString(R.string.MsgSyncNoInternet));
					} else {
						// mIsSync is cleared in the finally block once sync() returns from its
						// first step, while the later steps still run in their callbacks.
						mIsSync = true;
						mSyncStep = 0;
						mSyncContext = ctx;
						
						synchronized (DB_LOCK) {
							//Database löschen...
							Log.i(TAG, "Database löschen...");
							File file = new File(mDatabase.getPath());
							
							// deleteDatabase removes the file; the next open() creates a new one,
							// which runs onCreate.
							boolean result = ctx.deleteDatabase(DATABASE_NAME);
							Log.i(TAG, "Database löschen..." + result);
							
							open();
							// onCreate has just created these tables on the new file; this second
							// call drops and recreates them, still empty.
							createLocalTables();
							close();
						}
					
						// Syncronisieren starten ...
						sync();
					}
				}
				catch (Exception ex) {
					Util.LogE("DB", ex);
				} 
				finally {
					mIsSync = false ;
				}
			} 
		});	    
	}


	/**
	 * Performs one step of the full sync per call and advances mSyncStep at the end. The next call
	 * comes only from the callback of the download started here, so steps run one after another.
	 * With n value-help tables, step 0 asks for the list, steps 1..n load those tables, steps n+1
	 * to n+11 load the fixed tables, and step n+12 ends the sync.
	 */
	public void sync() {
		Log.i(TAG, "Database snyc...: " + mSyncStep);
		// The progress bar's length beyond the value-help tables: 11, or 17 with
		// MOBILE_USE_TAE_SUBTABLE.
		int numTableFix = 11;
		if (getSettingsBool("MOBILE_USE_TAE_SUBTABLE")) {
			numTableFix += 6;
		}
		// Written at every step, so a sync cut off at any step leaves "N". The final step writes
		// "J" after this line in the same call.
		setSettings(SETTING_DB_SYNC_OK, "N");
		
		// The dialog appears at step 1, once callbackValueHelpInit has filled the table list that
		// sets its maximum. If that list comes back empty, sync() is not called again and no
		// dialog is shown.
		if (mSyncStep == 1) {
			mDlgProgress = new ProgressDialog(mSyncContext);
			mDlgProgress.setTitle(MainActivity.mContext.getString(R.string.MsgSyncRunning));
			mDlgProgress.setMessage("Tabelle: ");
			mDlgProgress.setCanceledOnTouchOutside(false);
			mDlgProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			
			mDlgProgress.setProgress(0);
			mDlgProgress.setMax(mArrValueHelpTable.size() + numTableFix);
			mDlgProgress.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					HttpTask.logout(mSyncContext);
				}
			});
			mDlgProgress.show();
			mDlgProgress.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
		}
	
		// Every step after 0 advances the bar by one, step 1 included right after the dialog is
		// built.
		if (mSyncStep > 0 && mDlgProgress != null) { 
			mDlgProgress.incrementProgressBy(1);
		}
		
		if (mSyncStep == 0) {
			// Synchronisation der Values helpers Table starten
			if (mArrValueHelpTable != null) {
				mArrValueHelpTable.clear();
			} else {
				mArrValueHelpTable = new ArrayList<MyData>();
			}
			// callbackValueHelpInit fills mArrValueHelpTable and calls sync() again, which then
			// runs as step 1.
			HttpTask.getRows("valuehelp/tables", null, mSyncContext, callbackValueHelpInit);
		}
		else if (mSyncStep <= mArrValueHelpTable.size()) {
			// Synchronisation der Value help Tabelle:
			MyData md = mArrValueHelpTable.get(mSyncStep - 1);
			// Step k loads table k-1 of the list; the table name travels as the value passed to
			// callbackValueHelp.
			mDlgProgress.setMessage("Tabelle: " + md.getText());
			HttpTask.getRows("valuehelp/table/" + md.getValue(), md.getText(), mSyncContext, callbackValueHelp);
		}
		else {
			// The number of the fixed step. With n = 5 value-help tables, step 6 gives count 1
			// (parameter) and step 16 gives count 11 (processdetails).
			int count = mSyncStep - mArrValueHelpTable.size();
			// With MOBILE_USE_TAE_SUBTABLE the taetigkeit step is skipped by counting it as done.
			// With n = 5, step 7 becomes step 8 and loads auftragerledigungdef, and the increment
			// at the end makes the next call step 9, count 4.
			if (count == 2 && getSettingsBool("MOBILE_USE_TAE_SUBTABLE")) {
				mSyncStep++;
				count = 3; 
			}
			
			//
			// Synchronisation der restlichen Tabellen erfolgt hier:
			//
			String table = "";
			if (count == 1) {
				table = "parameter";
			} else if (count == 2) {
				table = "taetigkeit";
			} else if (count == 3) {
				table = "auftragerledigungdef";
			} else if (count == 4) {
				table = "layoutmobile";
			} else if (count == 5) {
				table = "auftrag";
			} else if (count == 6) {
				table = "obd2";
			} else if (count == 7) {
				table = "fragenkatalog";
			} else if (count == 8) {
				table = "fragenkatalogdetails";
				
			} else if (count == 9) {
				table = "tourexchange";
			} else if (count == 10) {
				table = "stellort";
			} else if (count == 11) {
				table = "processdetails";
			} 
			

			mDlgProgress.setMessage("Tabelle: " + table);				
			// Each request names the callback that stores its rows and then calls sync() for the
			// next count.
			if (count == 1) { 
				HttpTask.getRows("settings/parametermobile", null, mSyncContext, callbackParameter);
			} else if (count == 2) {
				HttpTask.getRows("taetigkeit", null, mSyncContext, callbackTaetigkeit);
			} else if (count == 3) {
				HttpTask.getRows("auftragsart/erledigung", null, mSyncContext, callbackAuftragErledigungDef);
			} else if (count == 4) {
				HttpTask.getRows("layout/mobile/auftrag", null, mSyncContext, callbackLayoutMobile);
			} else if (count == 5) {
			  HttpTask.getRows("auftrag/fahrer/std", null, mSyncContext, callbackAuftrag);
			} else if (count == 6) {
			  HttpTask.getRows("fahrzeug/obd2", null, mSyncContext, callbackOBD2);
			} else if (count == 7) {
			  HttpTask.getRows("taetigkeit/fragenkatalog", null, mSyncContext, callbackFragenkatalog);
			} else if (count == 8) {
			  HttpTask.getRows("taetigkeit/fragenkatalog/all", null, mSyncContext, callbackFragenkatalogDetails);
				
			} else if (count == 9) {
			  HttpTask.getRows("stellplatz/stellplatz", null, mSyncContext, callbackTourexchange);
			} else if (count == 10) {
			  HttpTask.getRows("stellplatz/stellort", null, mSyncContext, callbackStellort);
			} else if (count == 11) {
			  HttpTask.getRows("process/details", null, mSyncContext, callbackProcessdetails);
				
			} else if (count == 12) {
				// Sync-Ok-Info setzen
				setDbSyncActive(0, MainActivity.mContext);
					
				// Layout neu initialisieren
				MySQLiteHelper.resetNeedsInit(); 
				
				// The end of the sync: the interrupt flag is cleared, the layout is set to reload,
				// and the OK button is enabled, which dismisses the dialog and logs out.
				setSettings(SETTING_DB_SYNC_OK, "J");
				mDlgProgress.setMessage(MainActivity.mContext.getString(R.string.MsgSyncComplete));
				mDlgProgress.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
			}
		}
		
		// The final increment runs at every step; the count 2 skip above adds one more on top of
		// it.
		mSyncStep++;
	}

	/**
	 * Reloads only the order table, from the old or the standard order list. callbackAuftragUpdate
	 * rebuilds auftrag from the reply and does not call sync().
	 */
	public void syncAuftrag(Context ctx, boolean isAlte) {
		if (HttpTask.hasInternet(ctx) == false) {
			Util.showMessage(ctx.getString(R.string.MsgNoInternet));
		} else {
			mSyncStep = 99;
			if (isAlte) {
				HttpTask.getRows("auftrag/fahrer/old", null, ctx, callbackAuftragUpdate);
			} else {
				HttpTask.getRows("auftrag/fahrer/std", null, ctx, callbackAuftragUpdate);
			}
		}
	}

	/**
	 * Loads one tour's orders and planning. callbackTransportUpdate replaces auftrag and
	 * tourplanning with the reply.
	 */
	public void syncTransport(int touId, Context ctx) {
		if (HttpTask.hasInternet(ctx) == false) {
			Util.showMessage(ctx.getString(R.string.MsgNoInternet));
		} else {
			mSyncStep = 99;
			HttpTask.getRows("mobil/tour/" + touId, null, ctx, callbackTransportUpdate);
		}
	}
	

	/**
	 * Wipes every setting, the current order and vehicle included. The table has no unique key,
	 * which is why setSettings counts before it writes.
	 */
	private void dropCreateSettings() {
		Log.i(TAG, "dropCreateSettings");
		mDatabase.execSQL("drop table if exists settings");
		mDatabase.execSQL("create table settings (SET_KEY text not null, SET_VALUE text null);");
	}

	/**
	 * GPS_ID is AUTOINCREMENT, so ids keep rising after deletes; getGPS and deleteGPS rely on that
	 * order.
	 */
	private void dropCreateGPS() {
		Log.i(TAG, "dropCreateGPS");
		mDatabase.execSQL("drop table if exists gps");
		mDatabase.execSQL("create table if not exists gps ( GPS_ID integer primary key autoincrement, GPS_LNG text null, GPS_LAT text null, GPS_FHZ_ID integer null, GPS_AUF_ID integer null, GPS_STA_ID integer null, GPS_SPEED text null, GPS_TIME text null);");
	}

	/**
	 * REQ_METHOD, REQ_URL and REQ_JSON are not null, so storeREQUEST's insert fails for a request
	 * without a body.
	 */
	private void dropCreateRequest() {
		Log.i(TAG, "dropCreateRequest");
		mDatabase.execSQL("drop table if exists request");
		mDatabase.execSQL("create table if not exists request ( REQ_ID integer primary key autoincrement, REQ_METHOD text not null, REQ_URL text not null, REQ_DONE integer null, REQ_JSON text not null, REQ_TIME text null, REQ_CALLBACK text null);");
	}

	/**
	 * No key: addAuftragNotification checks for an existing pair before it inserts.
	 */
	private void dropCreateAuftragnotification() {
		Log.i(TAG, "dropCreateAuftragnotification");
		mDatabase.execSQL("drop table if exists auftragnotification");
		mDatabase.execSQL("create table if not exists auftragnotification ( AUF_ID integer not null, AZU_ID integer not null, AZU_SHOWN integer not null);");
	}

	/**
	 * INS_ID is the primary key, so a repeated id would fail to insert; insertInstruction deletes
	 * the old row first.
	 */
	private void dropCreateInstruction() {
		Log.i(TAG, "dropCreateInstruction");
		mDatabase.execSQL("drop table if exists instruction");
		mDatabase.execSQL("create table if not exists instruction ( INS_ID integer primary key, INS_TITLE text not null, INS_FILENAME text not null, INS_NEEDS_SIGN text not null, INS_TIME_READ text null, INS_TIME_SIGNED text null);");
	}

	private void dropCreateTourplanning() {
		Log.i(TAG, "dropCreateTourplanning");
		mDatabase.execSQL("drop table if exists tourplanning");
		mDatabase.execSQL("create table if not exists tourplanning ( TPL_ID integer primary key, TPL_AUF_ID text not null, TPL_TOU_ID text not null, TPL_POS_LOADING text not null, TPL_POS_UNLOADING text null, TPL_LOADING_LAT text null, TPL_LOADING_LNG text null, TPL_UNLOADING_LAT text null, TPL_UNLOADING_LNG text null, TPL_LOADING_TIME text null, TPL_UNLOADING_TIME text null,TPL_START_LAT text null,TPL_START_LNG text null,TPL_START_NAME text null,TPL_END_LAT text null,TPL_END_LNG text null,TPL_END_NAME text null);");
	}

	/**
	 * Builds auftrag from one server row. AUF_ID becomes an integer column, AUF_FST_ID_ACTIVE is
	 * added for local use, and every other key becomes a text column. Keys {AUF_ID, AUF_NAME,
	 * TPL_ID} give "create table auftrag(AUF_ID integer, AUF_FST_ID_ACTIVE text null, AUF_NAME
	 * text null);". Dropping the old table discards all stored orders, local edits included.
	 */
	private void dropCreateAuftrag(TreeMap<String,String> tm) {
		Log.i(TAG, "dropCreateAuftrag");
		StringBuilder sql = new StringBuilder("create table auftrag(AUF_ID integer, AUF_FST_ID_ACTIVE text null");
		Iterator<String> it = tm.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			// A tour's rows carry its planning too, which the table tourplanning keeps
			if (key.equals("AUF_ID") == false && key.startsWith("TPL_") == false) {
				// TreeMap keys come sorted, so the columns follow in name order; the key names go
				// into the SQL as they are.
				sql.append(", " + key + " text null"); 
			}
		}
		sql.append(");");
		String s = sql.toString();
		Log.i(TAG, "CREATE: " + s);
		mDatabase.execSQL("drop table if exists auftrag");
		mDatabase.execSQL(s);
	}

	/** A full sync that brought no orders leaves no order table: the first order row that comes gives its columns. */
	private void createAuftragIfMissing(TreeMap<String,String> tm) {
		// Callers are insertAuftrag and saveDispoAuftrag, so an order that arrives before any sync
		// has stored orders still finds a table.
		if (DatabaseUtils.queryNumEntries(mDatabase, "sqlite_master", "type = 'table' and name = 'auftrag'") == 0) {
			dropCreateAuftrag(tm);
		}
	}

	/**
	 * Each sync callback drops and recreates its table before inserting, so a new sync replaces
	 * the rows instead of adding to them.
	 */
	private void dropCreateTaetigkeit() {
		Log.i(TAG, "dropCreateTaetigkeit");
		mDatabase.execSQL("drop table if exists taetigkeit");
		mDatabase.execSQL("create table taetigkeit (TAE_ID integer not null, TAE_FEHLERCODE text null,TAE_KURZBEZEICHNUNG text null,TAE_GRUPPENNAME text null,TAE_GRUPPENCODE text null,TAE_UNTERGRUPPENNAME text null,TAE_UNTERGRUPPENCODE text null);");
	}

	private void dropCreateAuftragErledigungDef() {
		Log.i(TAG, "dropCreateAuftragErledigungDef");
		mDatabase.execSQL("drop table if exists auftragerledigungdef");
		mDatabase.execSQL("create table auftragerledigungdef (AED_ID integer not null, AED_POS integer null, AED_TEXT text null, AED_CODE text null, AED_TYPE text null, AED_FST_IDS text null, AED_ATA_IDS text null, AED_VIS_COND text null, AED_VHTABLE text null, AED_GROUP_CODE text null, AED_AUF_FIELD text null, AED_MANDATORY text null, AED_RESULT text null);");
	}

	/**
	 * The three LAM_POS columns are integers, so initLayout's filters and sort orders compare
	 * numbers.
	 */
	private void dropCreateLayoutMobile() {
		Log.i(TAG, "dropCreateLayoutMobile");
		mDatabase.execSQL("drop table if exists layoutmobile");
		mDatabase.execSQL("create table layoutmobile (LAM_ID integer not null, LAM_NAME text null, LAM_LABEL text null, LAM_COLUMNTYPE text null, LAM_MANDATORY text null, LAM_FORMAT text null, LAM_VHTABLE text null, LAM_REF_FIELD text null, LAM_POSDETAILS integer null, LAM_POSEDIT integer null, LAM_POSLIST integer null);");
	}

	private void dropCreateOBD2() {
		Log.i(TAG, "dropCreateOBD2");
		mDatabase.execSQL("drop table if exists obd2");
		mDatabase.execSQL("create table if not exists obd2 ( OBD_ID integer not null,OBD_CODE text null, OBD_INFO text null);");
	}

	/**
	 * Local answers to the question catalogues; an answer with FKR_FKD_ID -1 is the marker that
	 * isFragenkatalogResponseSaved looks for.
	 */
	private void dropCreateFragenkatalogResponse() {
		Log.i(TAG, "dropCreateFragenkatalogResponse");
		mDatabase.execSQL("drop table if exists fragenkatalogresponse");
		mDatabase.execSQL("create table if not exists fragenkatalogresponse ( FKR_ID integer primary key autoincrement, FKR_AUF_ID text null, FKR_FKD_ID text null, FKR_FKA_ID text null, FKR_RESPONSE text null);");
	}

	private void dropCreateFragenkatalog() {
		Log.i(TAG, "dropCreateFragenkatalog");
		mDatabase.execSQL("drop table if exists fragenkatalog");
		mDatabase.execSQL("create table if not exists fragenkatalog ( FKA_ID integer primary key, FKA_ATA_ID text null, FKA_FZT_ID text null, FKA_CODE text null, FKA_NAME text null);");
	}

	private void dropCreateFragenkatalogDetails() {
		Log.i(TAG, "dropCreateFragenkatalogDetails");
		mDatabase.execSQL("drop table if exists fragenkatalogdetails");
		mDatabase.execSQL("create table if not exists fragenkatalogdetails ( FKD_ID integer primary key, FKD_FKA_ID text not null, FKD_POS integer null, FKD_CONDITION text null, FKD_ATG_IDS text null, FKD_TEXT text null, FKD_CODE text null, FKD_TYPE text null, FKD_TYPE_VALUES text null, FKD_VALUES text null, FKD_AUF_FIELD text null, BIL_ID text null, BIL_BILD blob null);");
	}

	private void dropCreateTourexchange() {
		Log.i(TAG, "dropCreateTourexchange");
		mDatabase.execSQL("drop table if exists tourexchange");
		mDatabase.execSQL("create table if not exists tourexchange ( TEX_ID integer primary key, TEX_NAME text not null, TEX_GPS_LAT text null, TEX_GPS_LNG text null);");
	}

	private void dropCreateStellort() {
		Log.i(TAG, "dropCreateStellort");
		mDatabase.execSQL("drop table if exists stellort");
		mDatabase.execSQL("create table if not exists stellort ( STO_ID integer primary key, STO_NAME text not null, STO_TEX_ID text null);");
	}

	private void dropCreateProcessdetails() {
		Log.i(TAG, "dropCreateProcessdetails");
		mDatabase.execSQL("drop table if exists processdetails");
		mDatabase.execSQL("create table if not exists processdetails ( PCD_ID integer primary key, PCD_ATA_ID integer not null, PCD_POS integer not null, PCD_TEXT text null, PCD_TYPE text null);");
	}

	/**
	 * AAD_TEMP_ID is the local key. AAD_ID holds the server's id and stays NULL for addresses the
	 * server has not sent back yet; loadAuftragAdressenFromServer replaces only rows with AAD_ID >
	 * 0.
	 */
	private void dropCreateAuftragAdressen() {
		Log.i(TAG, "dropCreateAuftragAdressen");
		mDatabase.execSQL("drop table if exists auftragadressen");
		mDatabase.execSQL("create table auftragadressen (AAD_TEMP_ID integer primary key autoincrement, AAD_ID integer null, AAD_AUF_ID integer null, AAD_ADRESSART integer null, AAD_TITEL text null, AAD_FIRSTNAME text null, AAD_LASTNAME text null, AAD_STREET text null, AAD_ZIPCODE text null, AAD_CITY text null, AAD_TELEFON text null);");
	}

	/**
	 * AUS_TEMP_ID is the local key that insertAuslagen and deleteAuslagen send to the server.
	 */
	private void dropCreateAuslagen() {
		Log.i(TAG, "dropCreateAuslagen");
		mDatabase.execSQL("drop table if exists auslagen");
		mDatabase.execSQL("create table auslagen (AUS_TEMP_ID integer primary key autoincrement, AUS_ID integer null, AUS_AUF_ID integer null, AUS_BETRAG real null, AUS_CURRENCY text null, AUS_TEXT text null, AUS_IMG_NAME text null);");
	}


	private void dropCreateAuftragerledigt() {
		Log.i(TAG, "dropCreateAuftragerledigt");
		mDatabase.execSQL("drop table if exists auftragerledigt");
		mDatabase.execSQL("create table auftragerledigt ( AUE_ID integer primary key autoincrement, AUE_AED_ID text null, AUE_AUF_ID text null, AUE_RESULT text null);");
	}

	/**
	 * Value-help tables get an integer VH_ID, except tables named "txt_", whose ids are text and
	 * go to dropCreateValueHelpText.
	 */
	private void dropCreateValueHelp(String table) {
		Log.i(TAG, "dropCreateValueHelp");
		mDatabase.execSQL("drop table if exists " + table);
		mDatabase.execSQL("create table " + table + " (VH_ID integer not null, VH_NAME text null, VH_GROUP text null);");
	}
	
	/**
	 * Text ids keep codes that are not numbers; getMyData also returns them as txtValue for tables
	 * named "txt_".
	 */
	private void dropCreateValueHelpText(String table) {
		Log.i(TAG, "dropCreateValueHelp");
		mDatabase.execSQL("drop table if exists " + table);
		mDatabase.execSQL("create table " + table + " (VH_ID text not null, VH_NAME text null, VH_GROUP text null);");
	}
	
	
 //************************************************************************************************************** 
 //************************************************************************************************************** 
 //*************************************  Lesemethoden  ******************************************************* 
 //************************************************************************************************************** 
 //************************************************************************************************************** 
	public ArrayList<TreeMap<String, String>> getProcessdetails(int ataId) {
		// Returns the steps of one order type in PCD_POS order. Errors are swallowed, so null
		// means either no rows or a failed query.
		ArrayList<TreeMap<String, String>> res = null; 
		
		try {
			res = getDataAsHt("select * from processdetails where PCD_ATA_ID = " + ataId + " order by PCD_POS"); 
		}
		catch (Exception ex) { }
		
		return res;
	}
	
	
	/**
	 * "report" is a value-help table from the sync; if it is missing, the query throws, a message
	 * is shown and null is returned.
	 */
	public ArrayList<TreeMap<String, String>> getDocuments() {
		ArrayList<TreeMap<String, String>> res = null;
		try {
			res = getDataAsHt("select VH_ID, VH_NAME from report order by VH_NAME");
		}
		catch (Exception ex) {
			Util.showMessage("Es sind keine Dokumente verfügbar!");
		}
		
		return res;
	}

	/**
	 * Newest first by INS_ID; null when there is no instruction.
	 */
	public ArrayList<TreeMap<String, String>> getInstructions() {
		return getDataAsHt("select * from instruction order by INS_ID desc");
	}

	/**
	 * Replaces the title with "ERLEDIGT: " and the file name; for "a.pdf" the title becomes
	 * "ERLEDIGT: a.pdf". Every row with that file name changes.
	 */
	public void setInstructionErledigt(String filename) {
		Log.i(TAG, "Erledigt: instruction : " + filename);
		synchronized (DB_LOCK) {
			open();
	        
			ContentValues values = new ContentValues();
			values.put("INS_TITLE", "ERLEDIGT: " + filename);
			mDatabase.update("instruction", values, "INS_FILENAME = ?", new String[] {filename});
			close(); 
		}
	}
	/**
	 * Deletes the id first so that a resent instruction replaces the old row instead of failing on
	 * the primary key.
	 */
	public void insertInstruction(String id, String title, String filename, String needsSign) {
		Log.i(TAG, "Insert: instruction : " + id);		
		deleteInstruction(id);
		synchronized (DB_LOCK) {
			open();
	        
			ContentValues values = new ContentValues();
			values.put("INS_ID", id);
			values.put("INS_TITLE", title);
			values.put("INS_FILENAME", filename);
			values.put("INS_NEEDS_SIGN", needsSign);
			mDatabase.insert("instruction", null, values);
			close(); 
		}
	}
	
	/**
	 * field names one of the instruction's time columns; the current time is stored as "dd.MM.yyyy
	 * HH:mm:ss".
	 */
	public void setInstructionTime(int id, String field) {
		Log.i(TAG, "setInstructionTime : " + id);		
		synchronized (DB_LOCK) {
			open();
	        
			Date d = new Date();
			String dStr = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(d);
			 
			ContentValues values = new ContentValues();
			values.put(field, dStr);
			mDatabase.update("instruction", values, "INS_ID = " + id, null);
			close(); 
		}
	}
	
	public void deleteInstruction(String id) {
		Log.i(TAG, "deleteInstruction");
		synchronized(DB_LOCK) {
			open();
			try {
				mDatabase.delete("instruction", "INS_ID = " + id, null);
			}
			catch (Exception ex) { Util.LogE("DB", ex); }
			close(); 
		}
	}
	

	/**
	 * Returns the codes of the mandatory definitions as one comma list; group_concat gives NULL
	 * when none match, so the result can be null.
	 */
	public String getMandatoryAuftragerledigung(boolean bHasAtaID, int ataId) {
		String list = "";
		Cursor cursor;
		synchronized (DB_LOCK) {
			open();
			if (bHasAtaID) {
				// Wrapping AED_ATA_IDS in commas makes the match exact: "3,17" becomes ",3,17,",
				// which matches 17 but not 7.
				cursor= mDatabase.rawQuery("select group_concat(AED_CODE) from auftragerledigungdef where AED_MANDATORY = 'J' and (',' || AED_ATA_IDS || ',') like '%," + ataId + ",%'", null);
  
				if (cursor.moveToFirst()) {
					list = cursor.getString(0);
				}
			}
			else {
				// Without an order type, only the general definitions count, those with
				// AED_ATA_IDS exactly ''; a NULL does not match.
				cursor= mDatabase.rawQuery("select group_concat(AED_CODE) from auftragerledigungdef where AED_MANDATORY = 'J' and AED_ATA_IDS = ''", null);
	  
				if (cursor.moveToFirst()) {
					list = cursor.getString(0);
				}
			}

			close();
		}
		return list;
	}
	
	/**
	 * Counts the definitions for one order type with the same comma match as above.
	 */
	public int getNumAuftragerledigung(int ataId) {
		int num = 0;
		
		synchronized(DB_LOCK) {
			open();
			Cursor cursor = mDatabase.rawQuery("select count(*) from auftragerledigungdef where (',' || AED_ATA_IDS || ',') like '%," + ataId + ",%'", null);  
			if (cursor.moveToFirst()) {
				num = cursor.getInt(0); 
			} 
			close(); 
		}
		return num;
	}
	
	/**
	 * Uses the order type's own definitions when it has any, otherwise the general ones; the two
	 * sets are never mixed. aufId 0 always gives the general set.
	 */
	public ArrayList<TreeMap<String, String>> getAuftragErledigungDef(int aufId) {
		String where = "where AED_ATA_IDS = ''";
		
		if (aufId != 0) {
			int ataId = getAuftragsValueInt(aufId, "AUF_ATA_GEMELDET_ID");
			int count = getNumAuftragerledigung(ataId);
			if (count > 0) {
				where = "where (',' || AED_ATA_IDS || ',') like '%," + ataId + ",%'";
			}
		}
		
		// The left join adds this order's saved answer as AED_RESULT; a definition without an
		// answer gets "" through getDataAsHt.
		return getDataAsHt("select AED_ID, AED_POS, AED_TEXT, AED_CODE, AED_TYPE, AED_FST_IDS, AED_ATA_IDS, AED_VIS_COND, AED_VHTABLE, AED_GROUP_CODE, AED_AUF_FIELD, AED_MANDATORY, AUE_RESULT as AED_RESULT from auftragerledigungdef " + 
		                   "left join auftragerledigt on AUE_AED_ID = AED_ID and AUE_AUF_ID = " + aufId + " " + where + " order by AED_POS");
	}
	
	/**
	 * Replaces all answers of the order. The old ones are deleted first, then each map's AED_ID
	 * and AED_RESULT become a row. A row that fails is logged and the loop goes on.
	 */
	public void saveAuftragErledigungResult(int aufId, ArrayList<TreeMap<String, String>> arr) {
		Log.i(TAG, "saveAuftragErledigungResult : " + aufId);		
		synchronized (DB_LOCK) {
			open();
			
			mDatabase.delete("auftragerledigt", "AUE_AUF_ID = " + aufId, null);
			
	        for (int i=0; i < arr.size(); i++) {
	        	try {
		        	TreeMap<String,String> tm = arr.get(i);
		        
					ContentValues values = new ContentValues();
					values.put("AUE_AUF_ID", aufId);
					values.put("AUE_AED_ID", tm.get("AED_ID"));
					values.put("AUE_RESULT", tm.get("AED_RESULT"));
					
					mDatabase.insert("auftragerledigt", null, values);
	        	}
	        	catch (Exception ex) {
	        		Util.LogE(TAG, ex);
	        	}
		}
	        
	        close();
		}
	}
 
	
//**************************************************************************************************************
//************************************************************************************************************** 
//********************************************  ValueHelp  ***************************************************** 
//************************************************************************************************************** 
//************************************************************************************************************** 
	public MyData[] getFahrerstatus() {
		// Driver statuses sorted by name, with an empty entry (0, "") first.
		return getMyData("fahrerstatus", new String[] {"VH_ID", "VH_NAME"}, "VH_NAME");
	}
	
	/**
	 * Returns "" when the status id has no row.
	 */
	public String getFahrerstatusText(int fstId) {
		String text = "";
		ArrayList<TreeMap<String, String>> arr = getDataAsHt("select VH_NAME from fahrerstatus where VH_ID = " + fstId);
		if (arr != null && arr.size() > 0) {
			text = arr.get(0).get("VH_NAME"); 
		}
		return text; 
	}
	public MyData[] getFahrzeuge() {
		return getMyData("fahrzeug", new String[] {"VH_ID", "VH_NAME"}, "VH_NAME");
	}

	/**
	 * Looks up the vehicle by exact registration text and stores its id as the current vehicle.
	 * When none matches, 0 is stored and returned.
	 */
	public int setSelectedFahrzeugFromKennzeichen(String kennzeichen) {
		int fhzId = 0; 

		synchronized (DB_LOCK) {
			open();

			String strQry = "select VH_ID from fahrzeug where VH_NAME = ?";
			Cursor cursor = mDatabase.rawQuery(strQry, new String[] {kennzeichen});

			if (cursor.moveToFirst()) {
				fhzId = cursor.getInt(0); 
			} 
			close();
		}
		setSettings(SETTING_CURRENT_FAHRZEUG, String.valueOf(fhzId));
		return fhzId;
	}

	/**
	 * Photo categories with an empty entry first.
	 */
	public MyData[] getFotoCategory() {
		return getMyData("fotocategory", new String[] {"VH_ID", "VH_NAME"}, "VH_NAME");
	}
	/**
	 * Sorted by name without an empty entry, unlike the other value-help lists.
	 */
	public MyData[] getFilialePorta() {
		return getMyData("filiale_porta", new String[] {"VH_ID", "VH_NAME"}, null, "VH_NAME", false);
	}
	
	/**
	 * Any value-help table, with an empty entry first.
	 */
	public MyData[] getValueHelp(String table) {
		return getMyData(table, new String[] {"VH_ID", "VH_NAME"}, "VH_NAME");
	}

	/**
	 * Only the entries of one VH_GROUP, bound as a parameter, with an empty entry first.
	 */
	public MyData[] getValueHelp(String table, String groupValue) {
		return getMyData("select VH_ID, VH_NAME from " + table + " where VH_GROUP = ? order by VH_NAME", new String[] {groupValue}, true, false);
	}

	/**
	 * Searches fault code and short name with LIKE. A null text lists every row. % and _ in the
	 * text keep their LIKE meaning. The entries show "code|name" and have no empty entry.
	 */
	public MyData[] getTaetigkeit(String txt) {
		if (txt != null) {
			// Hochkommas im Suchtext maskieren
			txt = txt.replace("'", "''");
			// The text is doubled for quotes so that "O'Neil" becomes 'O''Neil' and stays inside
			// the literal.
			txt = "TAE_FEHLERCODE like '%" + txt + "%' or TAE_KURZBEZEICHNUNG like '%" + txt + "%'";
		}
		return getMyData("taetigkeit", new String[] {"TAE_ID", "TAE_FEHLERCODE || '|' || TAE_KURZBEZEICHNUNG"}, txt, "TAE_FEHLERCODE", false);
	}
	
	/**
	 * With MOBILE_USE_TAE_SUBTABLE the entries come from tae_component by VH_GROUP. Otherwise they
	 * are taetigkeit rows whose group code starts with the code plus "-" and whose fault code ends
	 * in ".0".
	 */
	public MyData[] getTaetigkeitGruppe(String gruppenCode) {
		if (getSettingsBool("MOBILE_USE_TAE_SUBTABLE")) {
			return getMyData("tae_component", new String[] {"VH_ID", "VH_ID || '|' || VH_NAME"}, "VH_GROUP = ?", new String[] {gruppenCode}, "VH_NAME", false);
		} else {
			// For gruppenCode "A" this matches "A-1" but not "AB-1", because the bound code is
			// followed by "-".
			String txt = "TAE_GRUPPENCODE like ? || '-%' and TAE_FEHLERCODE like '%.0'";
			return getMyData("taetigkeit", new String[] {"TAE_ID", "TAE_UNTERGRUPPENCODE || '|' || TAE_UNTERGRUPPENNAME"}, txt, new String[] {gruppenCode}, "TAE_ID", false);
		}
	}
	
	/**
	 * The subgroup step: tae_fault by VH_GROUP, or taetigkeit rows with exactly this subgroup
	 * code.
	 */
	public MyData[] getTaetigkeitUntergruppe(String gruppenCode) {
		if (getSettingsBool("MOBILE_USE_TAE_SUBTABLE")) {
			return getMyData("select VH_ID, VH_ID || '|' || VH_NAME from tae_fault where VH_GROUP = ? order by VH_NAME", new String[] {gruppenCode}, false, false);
		} else {
			String txt = "TAE_UNTERGRUPPENCODE = ?";
			return getMyData("taetigkeit", new String[] {"TAE_ID", "TAE_FEHLERCODE || '|' || TAE_KURZBEZEICHNUNG"}, txt, new String[] {gruppenCode}, "TAE_ID", false);
		}
	}

	/**
	 * The last parameter marks the ids as text, so each entry keeps its txt_tae_action code in
	 * txtValue.
	 */
	public MyData[] getTaetigkeitAction(String gruppenCode) {
		return getMyData("select VH_ID, VH_ID || '|' || VH_NAME from txt_tae_action where VH_GROUP = ? order by VH_NAME", new String[] {gruppenCode}, false, true);
	}	
	
	/**
	 * Returns null when the category id has no row.
	 */
	public String getTaetigkeitCategory(int cmpId) {
		return getScalar("select VH_NAME from tae_category where VH_ID = " + cmpId);
	}
 
	/**
	 * Questions of one catalogue in FKD_POS order, with this order's answer joined; an unanswered
	 * question gets FKR_RESPONSE "".
	 */
	public ArrayList<TreeMap<String,String>> getFragenkatalogDetails(int aufId, int fkaId) {
		return getDataAsHt("select fragenkatalogdetails.*, FKR_RESPONSE, FKR_AUF_ID from fragenkatalogdetails " +
				           "left join fragenkatalogresponse on FKR_FKD_ID = FKD_ID and FKR_AUF_ID = " + aufId + " " +
		                   "where FKD_FKA_ID = " + fkaId + " order by FKD_POS");
	}

	public ArrayList<TreeMap<String,String>> getFragenkataloge() {
		return getDataAsHt("select fragenkatalog.* from fragenkatalog order by FKA_NAME");
	}

	/**
	 * A catalogue counts as saved for an order when a row with FKR_FKD_ID '-1' exists. The int -1
	 * inserted by insertFragenkatalogResponse is kept as text in that text column, so the
	 * comparison with '-1' matches.
	 */
	public boolean isFragenkatalogResponseSaved(int aufId, int fkaId) {
		boolean isSaved = false;
		
		synchronized (DB_LOCK) {
			open();
			int num = 0;
			
			Cursor cursor = mDatabase.rawQuery("select count(*) from fragenkatalogresponse where FKR_FKD_ID = '-1' and FKR_AUF_ID = " + aufId + " and FKR_FKA_ID = " + fkaId, null);  
			if (cursor.moveToFirst()) {
				num = cursor.getInt(0);
			} 
			if (num > 0) { 
				isSaved = true;
			}
			
			close();
		}
		
		return isSaved;
	}

	/**
	 * Returns 0 when no catalogue has that code.
	 */
	public int getFragenkatalogForCode(String code) {
		int fkaId = 0;
		
		synchronized (DB_LOCK) {
			open();
			
			Cursor cursor = mDatabase.rawQuery("select FKA_ID from fragenkatalog where FKA_CODE = ?", new String[] {code});  
			if (cursor.moveToFirst()) {
				fkaId = cursor.getInt(0); 
			} 
			close();
		}
		return fkaId;
	}

	/**
	 * Mandatory layout fields as one comma list; null when none is mandatory.
	 */
	public String getMandatoryAuftragsfelder() {
		String fields = "";
		synchronized (DB_LOCK) {
			open();
			
			Cursor cursor= mDatabase.rawQuery("select group_concat(LAM_NAME) from layoutmobile where LAM_MANDATORY = 'J'", null);  

			if (cursor.moveToFirst()) {
				fields = cursor.getString(0); 
			}
			close();
		}
		return fields;
	}
	
	/**
	 * Returns "" when the field has no row and null when its LAM_REF_FIELD is NULL.
	 */
	public String getLayoutmobileRefField(String field) {
		String refField = "";
		synchronized (DB_LOCK) {
			open();
			
			Cursor cursor= mDatabase.rawQuery("select LAM_REF_FIELD from layoutmobile where LAM_NAME = ?", new String[] {field});  

			if (cursor.moveToFirst()) {
				refField = cursor.getString(0); 
			}
			close();
		}
		return refField;
	}

	public boolean checkAuslagen(int aufId) {
		boolean hasAuslagen = false;
		int count = 0;
		
		synchronized (DB_LOCK) {
			open();			
			Cursor cursor= mDatabase.rawQuery("select count(*) from auslagen where AUS_AUF_ID = " + aufId, null);  
			if (cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
			if (count > 0) { hasAuslagen = true; } 
			
			close();
		}
		return hasAuslagen;
	}

	/**
	 * Removes every answer of that catalogue for the order, the saved marker included.
	 */
	public void deleteFragenkatalogResponse(int aufId, int fkaId) {
		Log.i(TAG, "Delete: fragenkatalogresponse : " + aufId);
		synchronized(DB_LOCK) {
			open();
			mDatabase.delete("fragenkatalogresponse", "FKR_AUF_ID = " + aufId + " and FKR_FKA_ID = " + fkaId, null); 
			close(); 
		}
	}

	/**
	 * Adds a row each time; a second answer to the same question becomes another row, so the set
	 * is cleared with deleteFragenkatalogResponse before it is saved again.
	 */
	public void insertFragenkatalogResponse(int fkdId, int aufId, int fkaId, String response) {
		Log.i(TAG, "Insert: fragenkatalogresponse : " + fkdId);
		synchronized (DB_LOCK) {
			open();
	        
			ContentValues values = new ContentValues();
			values.put("FKR_FKD_ID", fkdId);
			values.put("FKR_AUF_ID", aufId);
			values.put("FKR_FKA_ID", fkaId);
			values.put("FKR_RESPONSE", response);
			
			mDatabase.insert("fragenkatalogresponse", null, values);
			close(); 
		}
	}


	/**
	 * Inserts or updates an address locally, then posts it. Every String argument must be
	 * non-null, because Hashtable.put rejects null values.
	 */
	public void insertAuftragAdresse(int aufId, int aadTempId, int adressart, String titel, String firstname, String lastname, String street, String zipcode, String city, String phone, Context ctx) {
		Log.i(TAG, "Insert: auftragadressen : " + lastname);
		
		int aadId = 0; 
		
		synchronized (DB_LOCK) {
			open();
	        
			ContentValues values = new ContentValues();
			values.put("AAD_AUF_ID", aufId);
			values.put("AAD_ADRESSART", adressart);
			values.put("AAD_TITEL", titel);
			values.put("AAD_FIRSTNAME", firstname);
			values.put("AAD_LASTNAME", lastname);
			values.put("AAD_STREET", street);
			values.put("AAD_ZIPCODE", zipcode);
			values.put("AAD_CITY", city);
			values.put("AAD_TELEFON", phone);

			// aadTempId 0 means a new address: the row's new autoincrement id becomes its
			// temporary id. Otherwise that row is updated, and its server id is read so it can be
			// sent along.
			if (aadTempId == 0) { 
				aadTempId = (int) mDatabase.insert("auftragadressen", null, values);
			} else { 
				mDatabase.update("auftragadressen", values, "AAD_TEMP_ID = " + aadTempId, null);
            
				Cursor cursor = mDatabase.query("auftragadressen", new String[] {"AAD_ID"},  "AAD_TEMP_ID = " + aadTempId, null, null, null, null);  
				if (cursor.moveToFirst()) {
					aadId = cursor.getInt(0);
				}
			}
			close(); 
		}
		Hashtable<String,String> ht = new Hashtable<String,String>(); 
		
		if (aadId > 0) {
			ht.put("AAD_ID", String.valueOf(aadId));
		}
		ht.put("AAD_TEMP_ID", String.valueOf(aadTempId));
		ht.put("AAD_AUF_ID", String.valueOf(aufId));
		ht.put("AAD_ADRESSART", String.valueOf(adressart));
		// The post uses the ATG_ names for the address fields, the same names
		// loadAuftragAdressenFromServer maps back to the AAD_ columns.
		ht.put("ATG_TITEL", titel);
		ht.put("ATG_FIRSTNAME", firstname);
		ht.put("ATG_LASTNAME", lastname);
		ht.put("ATG_STREET", street);
		ht.put("ATG_ZIPCODE", zipcode);
		ht.put("ATG_CITY", city);
		ht.put("ATG_TELEFON", phone);

		HttpTask.doPost(ht, "auftraggeber/auftrag", ctx, true, Util.callbackHttp);		
	}

	/**
	 * The left join adds the address type's VH_NAME from adressart; the rows are sorted by last
	 * name.
	 */
	public ArrayList<TreeMap<String,String>> getAuftragAdressen(int aufId) {
		return getDataAsHt("select * from auftragadressen left join adressart on AAD_ADRESSART = VH_ID where AAD_AUF_ID = " + aufId + " order by AAD_LASTNAME");
	}
	
	
	public int getNumAuftragAdressen(int aufId) {
		int num = 0;
		
		synchronized (DB_LOCK) {
			open();
			Cursor cursor= mDatabase.rawQuery("select count(*) from auftragadressen where AAD_AUF_ID = " + aufId, null);  
			if (cursor.moveToFirst()) {
				num = cursor.getInt(0);
			}
			close();
		}
		return num;
	}

	/**
	 * Deletes by temporary id and posts both ids. The server id is read before the delete removes
	 * it, and it is 0 when the address has no AAD_ID.
	 */
	public void deleteAuftragAdressen(int aufId, int aadTempId, Context ctx) {
		int aadId = 0;
		synchronized(DB_LOCK) {
			open();
        
			Cursor cursor = mDatabase.query("auftragadressen", new String[] {"AAD_ID"},  "AAD_TEMP_ID = " + aadTempId, null, null, null, null);  
			if (cursor.moveToFirst()) {
				aadId = cursor.getInt(0);
			}
			mDatabase.delete("auftragadressen", "AAD_TEMP_ID = " + aadTempId, null); 
			close(); 
		}
        
		HttpTask.doPost(null, "auftraggeber/auftrag/delete/" + aufId + "/" + aadId + "/" + aadTempId, ctx, true, Util.callbackHttp);
	}
	
	/**
	 * Runs when the reply arrives, not within this call. Only rows with a server id are replaced,
	 * so addresses still held only locally stay. An empty or failed reply changes nothing. aufId
	 * is final so the callback can use it.
	 */
	public void loadAuftragAdressenFromServer(final long aufId, Context ctx) {
		HttpTask.getRows("auftraggeber/auftrag/" + aufId, null, ctx, new IfHttpListCallback() {
			@Override
			public void httpProcessed(ArrayList<TreeMap<String,String>> arr, Exception exHttp, Object value) {
				try {
					Log.i(TAG, "callbackLoadAuftragAdressenFromServer");
					if (arr != null && arr.size() > 0) {
						synchronized (DB_LOCK) {
							open();
									
							mDatabase.delete("auftragadressen", "AAD_AUF_ID = " + aufId + " and AAD_ID > 0", null);
							for (int i=0; i < arr.size(); i++) {					
								TreeMap<String,String> tmRow = arr.get(i);
										
								ContentValues values = new ContentValues();
								values.put("AAD_ID", tmRow.get("AAD_ID"));
								values.put("AAD_AUF_ID", tmRow.get("AAD_AUF_ID"));
								values.put("AAD_ADRESSART", tmRow.get("AAD_ADRESSART"));
								values.put("AAD_TITEL", tmRow.get("ATG_TITEL"));
								values.put("AAD_FIRSTNAME", tmRow.get("ATG_FIRSTNAME"));
								values.put("AAD_LASTNAME", tmRow.get("ATG_LASTNAME"));
								values.put("AAD_STREET", tmRow.get("ATG_STREET"));
								values.put("AAD_ZIPCODE", tmRow.get("ATG_ZIPCODE"));
								values.put("AAD_CITY", tmRow.get("ATG_CITY"));
								values.put("AAD_TELEFON", tmRow.get("ATG_TELEFON"));
											
								mDatabase.insert("auftragadressen", null, values);
							}		
							close();
						}
					}
				}
				catch (Exception ex) {
					Util.LogE(TAG, ex);
				}
			}
		});
	}
	
	/**
	 * Address types with an empty entry first.
	 */
	public MyData[] getAdressArt() {
		return getMyData("adressart", new String[] {"VH_ID", "VH_NAME"}, "VH_NAME");
	}

	
	/**
	 * Turns the order's AUF_TAETIGKEITEN into display entries. Null, empty or a missing order
	 * gives an empty array.
	 */
	public MyData[] getTaetigkeitForAuftrag(int aufId) {
		MyData[] datas;
		String taes = null;
		Cursor cursor = null;

		synchronized (DB_LOCK) {
			try {
				open();
				cursor = mDatabase.query("auftrag", new String[] {"AUF_TAETIGKEITEN"}, "AUF_ID = " + aufId, null, null, null, null);  

				if (cursor.moveToFirst()) {
					taes = cursor.getString(0);
				}
			}
			catch (Exception ex) {
				Util.LogE("SQL", ex);
			}
			finally {
				if (cursor != null) { cursor.close(); }
				close();
			}
		}
		
		if (Util.isNullOrEmpty(taes) == false) {
			if (getSettingsBool("MOBILE_USE_TAE_SUBTABLE")) {
				// In this mode the text must have exactly three parts, "component,fault,action";
				// any other count gives an empty array. The first two parts must be whole numbers
				// for parseInt, and the action keeps its text id in txtValue.
				String[] arr = taes.split(",");
				if (arr.length == 3) {
					String cmp = getScalar("select VH_ID || '|' || VH_NAME from tae_component where VH_ID = " + arr[0]);
					String fault = getScalar("select VH_ID || '|' || VH_NAME from tae_fault where VH_ID = " + arr[1]);
					String action = getScalar("select VH_ID || '|' || VH_NAME from txt_tae_action where VH_ID = '" + arr[2] + "'");
					
					if (cmp == null) { cmp = ""; }
					if (fault == null) { fault = ""; }
					if (action == null) { action = ""; }
					
					datas = new MyData[3];
					datas[0] = new MyData(Integer.parseInt(arr[0]), cmp);
					datas[1] = new MyData(Integer.parseInt(arr[1]), fault);
					datas[2] = new MyData(0, action);
					datas[2].setTxtValue(arr[2]); 
				} else { 
					datas = new MyData[0];	
				} 
			} else {
				// Otherwise the text is a comma list of TAE_IDs. The query returns them in
				// TAE_FEHLERCODE order, and the loop below puts them back in the stored order.
				String txt = "TAE_ID in (" + taes + ")";
				MyData[] data = getMyData("taetigkeit", new String[] {"TAE_ID", "TAE_FEHLERCODE || '|' || TAE_KURZBEZEICHNUNG"}, txt, "TAE_FEHLERCODE", false);
				
				try {
					datas = new MyData[data.length]; 
					String[] ids = taes.split(",");
					
					// For "7,3", with the query giving [3, 7], slot 0 takes the entry with id 7
					// and slot 1 the one with id 3. A used entry is set to null, so a repeated id
					// fills the next slot with another row, not the same one again.
					for (int i=0; i < ids.length; i++) {
						int id = Integer.parseInt(ids[i]);
						for (int j=0; j < data.length; j++) {
							MyData d = data[j];
							if (d != null && d.getValue() == id) {
								datas[i] = d;
								data[j] = null;
								break;
							}
						}
					}
				}
				catch (Exception ex) {
					// When the reordering throws, the array from the query is returned instead,
					// including any slots already set to null.
					Util.LogE(TAG, ex);
					datas = data;
				}
			}
		} else {
			datas = new MyData[0];
		}
		
		return datas; 
	}
	
	public ArrayList<TreeMap<String,String>> getStellplatz() {
		return getDataAsHt("select * from tourexchange order by TEX_NAME");
	}

	/**
	 * Places with an empty STO_TEX_ID belong to every exchange point, so they appear alongside
	 * those of texId.
	 */
	public ArrayList<TreeMap<String,String>> getStellort(int texId) {
		return getDataAsHt("select * from stellort where STO_TEX_ID = '' or STO_TEX_ID = " + texId + " order by STO_NAME");
	}

	/**
	 * Returns "exchange - place" for the order, or null when either id is not set or has no
	 * matching row.
	 */
	public String getAuftragStellplatz(int aufId) {
		String val = null;
		
		synchronized (DB_LOCK) {
			open();
	        
			Cursor cursor= mDatabase.rawQuery("select TEX_NAME || ' - ' || STO_NAME from auftrag, tourexchange, stellort where AUF_FAHRZEUG_STO_ID = STO_ID and AUF_FAHRZEUG_STP_ID = TEX_ID and AUF_ID = " + aufId, null);  

			if (cursor.moveToFirst()) {
				val = cursor.getString(0);
			}
			close();
		}
		return val; 
	}

	/**
	 * Stores the place and its note locally only.
	 */
	public void setStellplatz(int aufId, int texId, int stoId, String bemerkung) {
		synchronized (DB_LOCK) {
			open();
	        
			ContentValues values = new ContentValues();
			values.put("AUF_FAHRZEUG_STP_ID", texId);
			values.put("AUF_FAHRZEUG_STO_ID", stoId);
			values.put("AUF_FAHRZEUG_STANDORT_BEMERKUNG", bemerkung);
			mDatabase.update("auftrag", values, "AUF_ID = " + aufId, null);
			
			close();
		}
	}

	
	
	/**
	 * Sorted by AUS_ID; in ascending order SQLite puts NULL first, so expenses without a server id
	 * come first.
	 */
	public ArrayList<TreeMap<String,String>> getAuslagen(int aufId) {
		return getDataAsHt("select * from auslagen where AUS_AUF_ID = " + aufId + " order by AUS_ID");
	}
	
	
	/**
	 * Sum as text; SUM over no rows is NULL, so an order without expenses gives null, not "0".
	 */
	public String getSummeAuslagen(int aufId) {
		String val = null;
		
		synchronized (DB_LOCK) {
			open();
	        
			Cursor cursor= mDatabase.rawQuery("select sum(AUS_BETRAG) from auslagen where AUS_AUF_ID = " + aufId, null);  
  
			if (cursor.moveToFirst()) {
				val = cursor.getString(0);
			}
			close();
		}
		return val;
	}
	
	/**
	 * Stores the expense, then posts it with its new local AUS_TEMP_ID. All String arguments must
	 * be non-null for the Hashtable.
	 */
	public void insertAuslagen(int aufId, String betrag, String currency, String text, String imgName, Context ctx) {
		Log.i(TAG, "Insert: insertAuslagen : " + betrag);
		
		int ausTempId = 0; 
		
		synchronized (DB_LOCK) {
			open();
			ContentValues values = new ContentValues();
			values.put("AUS_AUF_ID", aufId);
			values.put("AUS_BETRAG", betrag);
			values.put("AUS_CURRENCY", currency);
			values.put("AUS_TEXT", text);
			values.put("AUS_IMG_NAME", imgName);

			ausTempId = (int) mDatabase.insert("auslagen", null, values);
			close(); 
		}
		Hashtable<String,String> ht = new Hashtable<String,String>(); 
		
		ht.put("AUS_TEMP_ID", String.valueOf(ausTempId));
		ht.put("AUS_AUF_ID", String.valueOf(aufId));
		ht.put("AUS_BETRAG", betrag);
		ht.put("AUS_CURRENCY", currency);
		ht.put("AUS_TEXT", text);
		ht.put("AUS_IMG_NAME", imgName);
		
		HttpTask.doPost(ht, "auslagen/auftrag", ctx, true, Util.callbackHttp);
	}

	/**
	 * Deletes by temporary id and posts the same temporary id to the server.
	 */
	public void deleteAuslagen(int aufId, int ausTempId, Context ctx) {
		Log.i(TAG, "Insert: deleteAuslagen : " + ausTempId);
		
		synchronized(DB_LOCK) {
			open();
			mDatabase.delete("auslagen", "AUS_TEMP_ID = " + ausTempId, null); 
			close(); 
		}
		HttpTask.doPost(null, "auslagen/auftrag/delete/" + aufId + "/" + ausTempId, ctx, true, Util.callbackHttp);
	}
	
	
	/**
	 * Returns -1 for a pair seen for the first time and stores it as not shown (0). A known pair
	 * returns its AZU_SHOWN value. aufId 0 returns 2 and does not touch the table.
	 */
	public int addAuftragNotification(int aufId, int azuId) {
		int azuShown = -1;
		Log.i(TAG, "addAuftragNotification");
		
		if (aufId == 0) {
			Log.i(TAG, "AUF_ID ist 0");
			azuShown = 2;
		}  
		else {
			synchronized(DB_LOCK) {
				open();
				Cursor cursor = mDatabase.rawQuery("select AZU_SHOWN from auftragnotification where AUF_ID = " + aufId + " and AZU_ID = " + azuId, null);
				if (cursor.moveToFirst()) {
					azuShown = cursor.getInt(0);
				}
				if (azuShown < 0) {
					ContentValues values = new ContentValues();
					values.put("AUF_ID", aufId);
					values.put("AZU_ID", azuId);
					values.put("AZU_SHOWN", 0);
		
					mDatabase.insert("auftragnotification", null, values);
				} 
				close();
			}
		}
		return azuShown;
	}

	/**
	 * Does not delete: it marks every notification of the order as shown (1), so
	 * addAuftragNotification still knows them.
	 */
	public void deleteAuftragNotification(int aufId) {
		Log.i(TAG, "deleteAuftragNotification");
		synchronized(DB_LOCK) {
			open();
			try {
				ContentValues values = new ContentValues();
				values.put("AZU_SHOWN", 1);
				
				mDatabase.update("auftragnotification", values, "AUF_ID = " + aufId, null);
			}
			catch (Exception ex) { Util.LogE("DB", ex); }
			close(); 
		}
	}
	
	/**
	 * The smallest order id with a notification not yet shown. min() over no rows is NULL, and the
	 * method returns 0 for none.
	 */
	public int getNextAuftragNotification() {
		Log.i(TAG, "getNextAuftragNotification");
		int aufId = 0;
		synchronized(DB_LOCK) {
			open();
			try {
				Cursor cursor= mDatabase.rawQuery("select min(AUF_ID) from auftragnotification where AUF_ID <> 0 and AZU_SHOWN = 0", null);  
				if (cursor.moveToFirst()) {
					aufId = cursor.getInt(0);
				} 
				
			}
			catch (Exception ex) { Util.LogE("DB", ex); }
			close(); 
		}
		return aufId;
	}
	
	
	/**
	 * whereCond is passed into the SQL as it stands; the result is the first row's value, or null.
	 */
	public String selectScalar(String table, String field, String whereCond) {
		String value = null; 
		synchronized(DB_LOCK) {
			open();
			Cursor cursor = mDatabase.query(table, new String[] {field}, whereCond, null, null, null, null);  
	  
			if (cursor.moveToFirst()) {
				value = cursor.getString(0);
			}
			close(); 
		} 
		return value;
	}  

	
	
	
	/**
	 * Table-based list with an empty entry first and no filter.
	 */
	private MyData[] getMyData(String table, String[] arrKeys, String orderby) {
		return getMyData(table, arrKeys, null, orderby, true);
	}

	private MyData[] getMyData(String table, String[] arrKeys, String condition, String orderby, boolean addEmpty) {
		return getMyData(table, arrKeys, condition, null, orderby, addEmpty);
	}

	/**
	 * Builds the list from the first two selected columns: an int id and a display text. With
	 * addEmpty, index 0 holds (0, "") and every row moves one place; 2 rows give an array of 3. On
	 * an error the array as filled so far is returned, and finally closes the cursor and the
	 * database.
	 */
	private MyData[] getMyData(String table, String[] arrKeys, String condition, String[] selectionArgs, String orderby, boolean addEmpty) {
		Log.i(TAG, "getMyData: " + table);
		 
		MyData[] lst = new MyData[0];
		Cursor cursor = null;

		// Tables named "txt_" have text ids; each entry keeps the id text in txtValue as well,
		// including "" for the empty entry.
		boolean isTxtValue = table.startsWith("txt_");
		
		synchronized (DB_LOCK) {
    		try {
				open();
				cursor = mDatabase.query(table, arrKeys, condition, selectionArgs, null, null, orderby);
			
				int idx = 0;
				lst = new MyData[cursor.getCount()];

				if (addEmpty) {
					lst = new MyData[cursor.getCount() + 1];
					lst[0] = new MyData(0, "");
					if (isTxtValue) { lst[0].setTxtValue(""); } 
					idx = 1;
				}
			
				cursor.moveToFirst();
				while (cursor.isAfterLast() == false) {
					MyData md = new MyData(cursor.getInt(0), cursor.getString(1));
					lst[idx] = md;
					
					if (isTxtValue) { md.setTxtValue(cursor.getString(0)); }
					cursor.moveToNext();
					idx++;
				}			
				return lst;
	    	}
    		catch (Exception ex) {
    			Util.LogE("SQL", ex);
    			return lst;
    		}	
    		finally {
    			if (cursor != null) { cursor.close(); }
    			close();
    		}
    	}
	}
	
	private MyData[] getMyData(String strQry, boolean addEmpty) {
		return getMyData(strQry, addEmpty, false);
	}
	private MyData[] getMyData(String strQry, boolean addEmpty, boolean isTxtValue) {
		return getMyData(strQry, null, addEmpty, isTxtValue);
	}
	/**
	 * Same as the table-based version, but for a whole SQL statement, so the caller states
	 * isTxtValue because no table name is known.
	 */
	private MyData[] getMyData(String strQry, String[] selectionArgs, boolean addEmpty, boolean isTxtValue) {
		Log.i(TAG, "getMyData: " + strQry);
		 
		MyData[] lst = new MyData[0];
		Cursor cursor = null;

		synchronized (DB_LOCK) {
    		try {
				open();
				cursor = mDatabase.rawQuery(strQry, selectionArgs);
			
				int idx = 0;
				lst = new MyData[cursor.getCount()];

				if (addEmpty) {
					lst = new MyData[cursor.getCount() + 1];
					lst[0] = new MyData(0, "");
					if (isTxtValue) { lst[0].setTxtValue(""); } 
					idx = 1;
				}
			
				cursor.moveToFirst();
				while (cursor.isAfterLast() == false) {
					MyData md = new MyData(cursor.getInt(0), cursor.getString(1));
					lst[idx] = md;
					
					if (isTxtValue) { md.setTxtValue(cursor.getString(0)); }
					cursor.moveToNext();
					idx++;
				}			
				return lst;
	    	}
    		catch (Exception ex) {
    			Util.LogE("SQL", ex);
    			return lst;
    		}	
    		finally {
    			if (cursor != null) { cursor.close(); }
    			close();
    		}
    	}
	}
	
//**************************************************************************************************************   
//**************************************************************************************************************                
//****************************  Callback  **********************************************************************                
//**************************************************************************************************************                
//**************************************************************************************************************
	IfHttpListCallback callbackTaetigkeit =  new IfHttpListCallback() {
		// Drops and recreates taetigkeit even when the reply is null or empty, so a failed
		// download leaves an empty table. It then calls sync() for the next step.
		@Override
		public void httpProcessed(ArrayList<TreeMap<String,String>> arr, Exception exHttp, Object value) {
			Log.i(TAG, "callbackTaetigkeit");
			synchronized (DB_LOCK) {
				open();
				dropCreateTaetigkeit();
				
				if (arr != null && arr.size() > 0) {
					for (int i=0; i < arr.size(); i++) {					
						TreeMap<String,String> tm = arr.get(i);
						Log.i(TAG, "Insert: taetigkeit : " + tm.get("TAE_ID") + " / " + tm.get("TAE_FEHLERCODE"));
				
						ContentValues values = new ContentValues();
						values.put("TAE_ID", tm.get("TAE_ID"));
						values.put("TAE_FEHLERCODE", tm.get("TAE_FEHLERCODE"));
						values.put("TAE_KURZBEZEICHNUNG", tm.get("TAE_KURZBEZEICHNUNG"));
						values.put("TAE_GRUPPENNAME", tm.get("TAE_GRUPPENNAME"));
						values.put("TAE_GRUPPENCODE", tm.get("TAE_GRUPPENCODE"));
						values.put("TAE_UNTERGRUPPENNAME", tm.get("TAE_UNTERGRUPPENNAME"));
						values.put("TAE_UNTERGRUPPENCODE", tm.get("TAE_UNTERGRUPPENCODE"));
						
						mDatabase.insert("taetigkeit", null, values);
					}		
				}
				close();
			}			
			
			// Nächsten Sync-Schritt starten
			sync();
   		}
	};  

	/**
	 * Same pattern: the table is recreated whatever the reply was, then the chain goes on.
	 * AED_RESULT is not filled here; answers live in auftragerledigt.
	 */
	IfHttpListCallback callbackAuftragErledigungDef =  new IfHttpListCallback() {
		@Override
		public void httpProcessed(ArrayList<TreeMap<String,String>> arr, Exception exHttp, Object value) {
			Log.i(TAG, "callbackAuftragErledigungDef");
			synchronized (DB_LOCK) {
				open();
				dropCreateAuftragErledigungDef();
				
				if (arr != null && arr.size() > 0) {
					for (int i=0; i < arr.size(); i++) {					
						TreeMap<String,String> tm = arr.get(i);

						Log.i(TAG, "Insert: auftragerledigungdef : " + tm.get("AED_ID") + " / " + tm.get("AED_TEXT"));
						
						ContentValues values = new ContentValues();
						values.put("AED_ID", tm.get("AED_ID"));
						values.put("AED_POS", tm.get("AED_POS"));
						values.put("AED_TEXT", tm.get("AED_TEXT"));
						values.put("AED_CODE", tm.get("AED_CODE"));
						values.put("AED_TYPE", tm.get("AED_TYPE"));
						values.put("AED_FST_IDS", tm.get("AED_FST_IDS"));
						values.put("AED_ATA_IDS", tm.get("AED_ATA_IDS"));
						values.put("AED_VIS_COND", tm.get("AED_VIS_COND"));
						values.put("AED_VHTABLE", tm.get("AED_VHTABLE"));
						values.put("AED_GROUP_CODE", tm.get("AED_GROUP_CODE"));
						values.put("AED_AUF_FIELD", tm.get("AED_AUF_FIELD"));
						values.put("AED_MANDATORY", tm.get("AED_MANDATORY"));
						
						mDatabase.insert("auftragerledigungdef", null, values);
					}		
				}
				close();
			}			
			
			// Nächsten Sync-Schritt starten
			sync();
   		}
	};

	/**
	 * Only a non-empty reply recreates layoutmobile; otherwise the table is left as it was. When
	 * the device language does not start with "DE", a string resource named by LAM_NAME, or by
	 * LAM_LABEL when the name is empty, replaces the label.
	 */
	IfHttpListCallback callbackLayoutMobile =  new IfHttpListCallback() {
		@Override
		public void httpProcessed(ArrayList<TreeMap<String,String>> arr, Exception exHttp, Object value) {
			Log.i(TAG, "callbackLayoutMobile");
			if (arr != null && arr.size() > 0) {
	
				synchronized (DB_LOCK) {
					open();
					dropCreateLayoutMobile();
					
					Resources res = MainActivity.mContext.getResources();
					String pckName = MainActivity.INSTANCE.getPackageName();
					String lang = Locale.getDefault().getLanguage();
					
					boolean langTrans = true; 
					if (lang != null && lang.toUpperCase().startsWith("DE")) { langTrans = false; }
					
					for (int i=0; i < arr.size(); i++) {					
						TreeMap<String,String> tm = arr.get(i);
					
						Log.i(TAG, "Insert: layoutmobile : " + tm.get("LAM_ID") + " / " + tm.get("LAM_NAME"));

						String strName = tm.get("LAM_NAME");
						String strLabel = tm.get("LAM_LABEL");
						if (langTrans && (Util.isNullOrEmpty(strName) == false || Util.isNullOrEmpty(strLabel) == false)) {
							if (Util.isNullOrEmpty(strName)) {
								strName = strLabel;
							}
						
							// getIdentifier returns 0 when no such resource exists, and then the
							// server's label stays.
							int idx = res.getIdentifier(strName, "string", pckName);
							if (idx != 0) {
								strLabel = res.getString(idx);
							}
						}

						ContentValues values = new ContentValues();	
						values.put("LAM_ID", tm.get("LAM_ID"));
						values.put("LAM_NAME", tm.get("LAM_NAME"));
						values.put("LAM_LABEL", strLabel);
						values.put("LAM_COLUMNTYPE", tm.get("LAM_COLUMNTYPE"));
						values.put("LAM_MANDATORY", tm.get("LAM_MANDATORY"));
						values.put("LAM_FORMAT", tm.get("LAM_FORMAT"));
						values.put("LAM_VHTABLE", tm.get("LAM_VHTABLE"));
						values.put("LAM_REF_FIELD", tm.get("LAM_REF_FIELD"));
						// The positions are stored as ints so that initLayout's numeric filters
						// work.
						values.put("LAM_POSDETAILS", Util.getInt(tm.get("LAM_POSDETAILS")));
						values.put("LAM_POSEDIT", Util.getInt(tm.get("LAM_POSEDIT")));
						values.put("LAM_POSLIST", Util.getInt(tm.get("LAM_POSLIST")));
						
						mDatabase.insert("layoutmobile", null, values);
					}
					close();
				}
			} 
			// Nächsten Sync-Schritt starten
			sync(); 
		}
	};

	/**
	 * Fills mArrValueHelpTable and starts step 1. A null or empty list does not call sync(), so
	 * the chain ends here.
	 */
	IfHttpListCallback callbackValueHelpInit =  new IfHttpListCallback() {
		@Override
		public void httpProcessed(ArrayList<TreeMap<String,String>> arr, Exception exHttp, Object value) {
			Log.i(TAG, "callbackValueHelpInit");

			if (arr == null || arr.size() == 0) {
			} else {
				for (int i=0; i < arr.size(); i++) {					
					TreeMap<String,String> tm = arr.get(i);
					String table = tm.get("VHT_NAME");
					Log.i(TAG, "VH Table: " + table);
					
					MyData md = new MyData(Integer.parseInt(tm.get("VHT_ID")), table);	
					mArrValueHelpTable.add(md);
				}
				sync();
			}
   		}
	}; 


	/**
	 * value is the table name that sync() passed to getRows. A null reply leaves the table as it
	 * was, but the chain still goes on. An empty reply recreates the table with no rows.
	 */
	IfHttpListCallback callbackValueHelp =  new IfHttpListCallback() {
		@Override
		public void httpProcessed(ArrayList<TreeMap<String,String>> arr, Exception exHttp, Object value) {
			Log.i(TAG, "callbackValueHelp");
			String table = (String) value;  

			if (arr != null) { 

				synchronized (DB_LOCK) {
					open();
					if (table.startsWith("txt_")) { 
						dropCreateValueHelpText(table);
					} else {
						dropCreateValueHelp(table);
					}
					
					for (int i=0; i < arr.size(); i++) {					
						TreeMap<String,String> tm = arr.get(i);
						Log.i(TAG, "Insert: " + table + " : " + tm.get("VH_ID") + " / " + tm.get("VH_NAME"));
					
						ContentValues values = new ContentValues();
						values.put("VH_ID", tm.get("VH_ID"));
						values.put("VH_NAME", tm.get("VH_NAME"));
					
						if (tm.containsKey("VH_GROUP")) {
							values.put("VH_GROUP", tm.get("VH_GROUP"));
						}
						mDatabase.insert(table, null, values);
					}		
					close();
				}
			}			
			
			// Nächsten Sync-Schritt starten
			sync();
   		}
	};
	 
	/**
	 * Replaces auftrag with the tour's orders, its columns built from the first row. It also
	 * replaces all of tourplanning. Each row's tour start and end are copied into the order's
	 * damage and destination fields. The first row's tour becomes the current tour. It does not
	 * call sync().
	 */
	IfHttpListCallback callbackTransportUpdate =  new IfHttpListCallback() {
		@Override
		public void httpProcessed(ArrayList<TreeMap<String,String>> arr, Exception exHttp, Object value) {
			Log.i(TAG, "callbackTransportUpdate");
			
			if (arr != null) {
				String touId = "";

				if (arr != null && arr.size() > 0) {
					synchronized (DB_LOCK) {
						open();

						// Aufträge regelrecht synchr., die Spalten aus den Zeilen des Servers
						dropCreateAuftrag(arr.get(0));
						mDatabase.delete("tourplanning", null, null);

						for (int i=0; i < arr.size(); i++) {					
							TreeMap<String, String> tm = arr.get(i);
							insertAuftragInternal(tm, true, false);

							// Synchronisieren tourplanning:
							ContentValues values = new ContentValues();
							values.put("TPL_ID", tm.get("TPL_ID"));
							values.put("TPL_AUF_ID", tm.get("TPL_AUF_ID"));
							values.put("TPL_TOU_ID", tm.get("TPL_TOU_ID"));
							values.put("TPL_POS_LOADING", tm.get("TPL_POS_LOADING"));
							values.put("TPL_POS_UNLOADING", tm.get("TPL_POS_UNLOADING"));
							values.put("TPL_LOADING_LAT", tm.get("TPL_LOADING_LAT"));
							values.put("TPL_LOADING_LNG", tm.get("TPL_LOADING_LNG"));
							values.put("TPL_UNLOADING_LAT", tm.get("TPL_UNLOADING_LAT"));
							values.put("TPL_UNLOADING_LNG", tm.get("TPL_UNLOADING_LNG"));
							values.put("TPL_LOADING_TIME", tm.get("TPL_LOADING_TIME"));
							values.put("TPL_UNLOADING_TIME", tm.get("TPL_UNLOADING_TIME"));
							values.put("TPL_START_LAT", tm.get("TPL_START_LAT"));
							values.put("TPL_START_LNG", tm.get("TPL_START_LNG"));
							values.put("TPL_START_NAME", tm.get("TPL_START_NAME"));
							values.put("TPL_END_LAT", tm.get("TPL_END_LAT"));
							values.put("TPL_END_LNG", tm.get("TPL_END_LNG"));
							values.put("TPL_END_NAME", tm.get("TPL_END_NAME"));
							
							mDatabase.insert("tourplanning", null, values);

							
							// Auftrag aktualisieren:
							int aufId = Util.getInt(tm.get("AUF_ID"));
							
							values = new ContentValues(); 
							values.put("AUF_SCHADENSORT_LAT", tm.get("TPL_START_LAT"));
							values.put("AUF_SCHADENSORT_LNG", tm.get("TPL_START_LNG"));
							values.put("AUF_SCHADENSORT", tm.get("TPL_START_NAME"));
							values.put("AUF_VERBRINGUNGSORT_LAT", tm.get("TPL_END_LAT"));
							values.put("AUF_VERBRINGUNGSORT_LNG", tm.get("TPL_END_LNG"));
							values.put("AUF_VERBRINGUNGSORT", tm.get("TPL_END_NAME"));
							
							mDatabase.update("auftrag", values, "AUF_ID = " + aufId, null);

							
							// Tour des ersten Eintrags merken
							if (i == 0) { 
								touId = tm.get("TPL_TOU_ID");
							}
						}		
							
					 close();
					}
					setSettings(MySQLiteHelper.SETTING_CURRENT_TOUR, touId);

					Util.showMessage("Synchronisation Ok!", "Transportsynchronisation", MainActivity.INSTANCE, null);
					if (MainActivity.INSTANCE != null) {	
						TowingFragment.INSTANCE.refreshAuftragListe();
					}  
				}
			}			
   		}
	};
	
	/**
	 * Sync step "auftrag": builds the table from the first row and stores every row that has an
	 * AUF_ID. An empty or failed reply creates no table. sync() runs before the list is refreshed.
	 */
	IfHttpListCallback callbackAuftrag =  new IfHttpListCallback() {
		@Override
		public void httpProcessed(ArrayList<TreeMap<String,String>> arr, Exception exHttp, Object value) {
			Log.i(TAG, "callbackAuftrag");
			if (arr != null && arr.size() > 0) {
				
				synchronized (DB_LOCK) {
					open();
					
					dropCreateAuftrag(arr.get(0));
					
					for (int i=0; i < arr.size(); i++) {					
						TreeMap<String, String> tmRow = arr.get(i);
						String aufId = tmRow.get("AUF_ID");
						
						if (Util.isNullOrEmpty(aufId) == false) {
							insertAuftragInternal(tmRow, false, false);
						}					
					}		
					close();
				}
				// Nächsten Sync-Schritt starten
				sync();
				if (MainActivity.INSTANCE != null) {	
					TowingFragment.INSTANCE.refreshAuftragListe();
				}				
			} else {
				// Nächsten Sync-Schritt starten
				sync();
			}
   		}
	};
	
	/**
	 * Same rebuild as callbackAuftrag, called by syncAuftrag, so every local order is replaced by
	 * the reply. It ends with a message and a list refresh, not with sync().
	 */
	IfHttpListCallback callbackAuftragUpdate =  new IfHttpListCallback() {
		@Override
		public void httpProcessed(ArrayList<TreeMap<String,String>> arr, Exception exHttp, Object value) {
			Log.i(TAG, "callbackAuftragUpdate");
			if (arr != null && arr.size() > 0) {

				synchronized (DB_LOCK) {
					open();
					
					// alle Aufträge loeschen, die Spalten aus den Zeilen des Servers
					dropCreateAuftrag(arr.get(0));

					for (int i=0; i < arr.size(); i++) {					
						TreeMap<String,String> tmRow	 = arr.get(i);
						if (tmRow.containsKey("AUF_ID")) {
							String aufId = tmRow.get("AUF_ID");
						
							if (Util.isNullOrEmpty(aufId) == false) {
								insertAuftragInternal(tmRow, false, false);
							}						
						}
					}		
					close();
				}

				Util.showMessage("Synchronisation Ok!", "Auftragsynchronisation", MainActivity.INSTANCE, null);
				if (MainActivity.INSTANCE != null) {	
					TowingFragment.INSTANCE.refreshAuftragListe();
				}				
			}
   		}
	};
	
	/**
	 * Only a non-empty reply recreates obd2; otherwise the table is left as it was and the chain
	 * goes on.
	 */
	IfHttpListCallback callbackOBD2 =  new IfHttpListCallback() {
		@Override
		public void httpProcessed(ArrayList<TreeMap<String,String>> arr, Exception exHttp, Object value) {
			Log.i(TAG, "callbackOBD2");
			if (arr != null && arr.size() > 0) {
				synchronized (DB_LOCK) {
					open();
					dropCreateOBD2();
					
					for (int i=0; i < arr.size(); i++) {					
						TreeMap<String,String> tm = arr.get(i);

						Log.i(TAG, "Insert: OBD2: " + tm.get("OBD_ID") + " / " + tm.get("OBD_CODE"));
						
						ContentValues values = new ContentValues();
						values.put("OBD_ID", tm.get("OBD_ID"));
						values.put("OBD_CODE", tm.get("OBD_CODE"));
						values.put("OBD_INFO", tm.get("OBD_INFO"));
						
						mDatabase.insert("obd2", null, values);
					}		
					close();
				}			
			}
			// Nächsten Sync-Schritt starten
			sync();
		}
	};

	/**
	 * Same rule: a null or empty reply leaves fragenkatalog as it was.
	 */
	IfHttpListCallback callbackFragenkatalog =  new IfHttpListCallback() {
		@Override
		public void httpProcessed(ArrayList<TreeMap<String,String>> arr, Exception exHttp, Object value) {
			Log.i(TAG, "callbackFragenkatalog");
			if (arr != null && arr.size() > 0) {
				synchronized (DB_LOCK) {
					open();
					dropCreateFragenkatalog();
						
					for (int i=0; i < arr.size(); i++) {					
						TreeMap<String,String> tm = arr.get(i);
	
						Log.i(TAG, "Insert: fragenkatalog: " + tm.get("FKA_ID") + " / " + tm.get("FKA_NAME"));
							
						ContentValues values = new ContentValues();
						values.put("FKA_ID", tm.get("FKA_ID"));
						values.put("FKA_ATA_ID", tm.get("FKA_ATA_ID"));
						values.put("FKA_FZT_ID", tm.get("FKA_FZT_ID"));
						values.put("FKA_CODE", tm.get("FKA_CODE"));
						values.put("FKA_NAME", tm.get("FKA_NAME"));
							
						mDatabase.insert("fragenkatalog", null, values);
					}		
					close();
				}			
			}
			// Nächsten Sync-Schritt starten
			sync();
		}
	};
	
	/**
	 * Same rule for fragenkatalogdetails; BIL_BILD is stored as the text it arrives as.
	 */
	IfHttpListCallback callbackFragenkatalogDetails =  new IfHttpListCallback() {
		@Override 
		public void httpProcessed(ArrayList<TreeMap<String,String>> arr, Exception exHttp, Object value) {
			Log.i(TAG, "callbackFragenkatalogDetails");
			if (arr != null && arr.size() > 0) {
				synchronized (DB_LOCK) {
					open();
					dropCreateFragenkatalogDetails();
					
					for (int i=0; i < arr.size(); i++) {					
						TreeMap<String,String> tm = arr.get(i);

						Log.i(TAG, "Insert: fragenkatalogdetails: " + tm.get("FKD_ID") + " / " + tm.get("FKD_TEXT"));
						
						ContentValues values = new ContentValues();
						values.put("FKD_ID", tm.get("FKD_ID"));
						values.put("FKD_FKA_ID", tm.get("FKD_FKA_ID"));
						values.put("FKD_POS", tm.get("FKD_POS"));
						values.put("FKD_CONDITION", tm.get("FKD_CONDITION"));
						values.put("FKD_ATG_IDS", tm.get("FKD_ATG_IDS"));
						values.put("FKD_TEXT", tm.get("FKD_TEXT"));
						values.put("FKD_CODE", tm.get("FKD_CODE"));
						values.put("FKD_TYPE", tm.get("FKD_TYPE"));
						values.put("FKD_TYPE_VALUES", tm.get("FKD_TYPE_VALUES"));
						values.put("FKD_VALUES", tm.get("FKD_VALUES"));
						values.put("FKD_AUF_FIELD", tm.get("FKD_AUF_FIELD"));
						values.put("BIL_ID", tm.get("BIL_ID"));
						values.put("BIL_BILD", tm.get("BIL_BILD"));
						
						mDatabase.insert("fragenkatalogdetails", null, values);
					}		
					close();
				}			
			}
			// Nächsten Sync-Schritt starten
			sync();
   		}
	};

	/**
	 * Adds each PAR_KEY and PAR_VAL pair to settings without dropping the table or checking for
	 * the key. setSettings later updates every row of a key, and getSettingsInternal reads the
	 * first one found.
	 */
	IfHttpListCallback callbackParameter =  new IfHttpListCallback() {
		@Override
		public void httpProcessed(ArrayList<TreeMap<String,String>> arr, Exception exHttp, Object value) {
			Log.i(TAG, "callbackParameter");
			if (arr != null && arr.size() > 0) {
				synchronized (DB_LOCK) {
					open();
					for (int i=0; i < arr.size(); i++) {					
						TreeMap<String,String> tm = arr.get(i);

						Log.i(TAG, "Insert: settings: " + tm.get("PAR_KEY") + " / " + tm.get("PAR_VAL"));
						
						ContentValues values = new ContentValues();
						values.put("SET_KEY", tm.get("PAR_KEY"));
						values.put("SET_VALUE", tm.get("PAR_VAL"));
						
						mDatabase.insert("settings", null, values);
					}		
					close();
				}
			}
			// Nächsten Sync-Schritt starten
			sync();
   		}
	};

	/**
	 * Any non-null reply recreates tourexchange, even an empty one.
	 */
	IfHttpListCallback callbackTourexchange =  new IfHttpListCallback() {
		@Override
		public void httpProcessed(ArrayList<TreeMap<String,String>> arr, Exception exHttp, Object value) {
			Log.i(TAG, "callbackTourexchange");
			if (arr != null) { 
				synchronized (DB_LOCK) {
					open();
					dropCreateTourexchange();
					
					for (int i=0; i < arr.size(); i++) {					
						TreeMap<String,String> tm = arr.get(i);

						Log.i(TAG, "Insert: tourexchange: " + tm.get("TEX_ID") + " / " + tm.get("TEX_NAME"));
						
						ContentValues values = new ContentValues();
						values.put("TEX_ID", tm.get("TEX_ID"));
						values.put("TEX_NAME", tm.get("TEX_NAME"));
						values.put("TEX_GPS_LAT", tm.get("TEX_GPS_LAT"));
						values.put("TEX_GPS_LNG", tm.get("TEX_GPS_LNG"));
						
						mDatabase.insert("tourexchange", null, values);
					}		
					close();
				}
			}
			// Nächsten Sync-Schritt starten
			sync();
   		}
	};
	
	/**
	 * Any non-null reply recreates stellort.
	 */
	IfHttpListCallback callbackStellort =  new IfHttpListCallback() {
		@Override
		public void httpProcessed(ArrayList<TreeMap<String,String>> arr, Exception exHttp, Object value) {
			Log.i(TAG, "callbackStellort");
			if (arr != null) { 
				synchronized (DB_LOCK) {
					open();
					dropCreateStellort();
					
					for (int i=0; i < arr.size(); i++) {					
						TreeMap<String,String> tm = arr.get(i);

						Log.i(TAG, "Insert: stellort: " + tm.get("STO_ID") + " / " + tm.get("STO_NAME"));
						
						ContentValues values = new ContentValues();
						values.put("STO_ID", tm.get("STO_ID"));
						values.put("STO_NAME", tm.get("STO_NAME"));
						values.put("STO_TEX_ID", tm.get("STO_TEX_ID"));
						
						mDatabase.insert("stellort", null, values);
					}		
					close();
				}
			}
			// Nächsten Sync-Schritt starten
			sync();
   		}
	};
	
	/**
	 * Any non-null reply recreates processdetails. As the last download callback, it leads to the
	 * final step, count 12.
	 */
	IfHttpListCallback callbackProcessdetails =  new IfHttpListCallback() {
		@Override
		public void httpProcessed(ArrayList<TreeMap<String,String>> arr, Exception exHttp, Object value) {
			Log.i(TAG, "callbackProcessdetails");
			if (arr != null) { 
				synchronized (DB_LOCK) {
					open();
					dropCreateProcessdetails();
					
					for (int i=0; i < arr.size(); i++) {					
						TreeMap<String,String> tm = arr.get(i);

						Log.i(TAG, "Insert: processdetails: " + tm.get("PCD_ID") + " / " + tm.get("PCD_TYPE"));
						
						ContentValues values = new ContentValues();
						values.put("PCD_ID", tm.get("PCD_ID"));
						values.put("PCD_ATA_ID", tm.get("PCD_ATA_ID"));
						values.put("PCD_POS", tm.get("PCD_POS"));
						values.put("PCD_TEXT", tm.get("PCD_TEXT"));
						values.put("PCD_TYPE", tm.get("PCD_TYPE"));
						
						mDatabase.insert("processdetails", null, values);
					}		
					close();
				}
			}
			// Nächsten Sync-Schritt starten
			sync();
   		}
	};
	
	
}
