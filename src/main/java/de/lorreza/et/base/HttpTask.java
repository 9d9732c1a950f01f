/*
 * Runs one HTTP request per AsyncTask against a server whose base URL and saved session come from
 * shared preferences, with the session id sent as a "session" query parameter. Static helpers
 * build a task of one REQ type, set its payload and callback, and start it. doInBackground either
 * logs in, or first replays queued POST/PUT requests and then dispatches to GET (JSON rows of
 * key/val pairs), POST/PUT with a JSON body, file upload or file download. Results and errors go
 * into instance fields and reach the callback on the UI thread in onPostExecute. Static fields
 * hold the URL, SSL port, credentials and user data shared by all tasks, and mSessionRequested
 * lets only one setSession run at a time.
 */
package de.lorreza.et.base;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import de.lorreza.et.MainActivity;
import de.lorreza.et.SettingsActivity;
import de.lorreza.et.main.AufgabeErledigtAdapter;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Führt Hintergrundverarbeitung für Http POST / GET aus.
 * Callback wird mit den erhaltenen Daten gerufen
 *
 */

public class HttpTask extends AsyncTask<String, Integer, Long> {

	/**
	 * Request kind: picks the branch in doInBackground and the callback in onPostExecute, and in
	 * doPostInternal it decides between HttpPut and HttpPost. GETLIST is the only kind reported to
	 * the list callback.
	 */
	public enum REQ {GETROW, GETLIST, POST, PUT, POSTLIST, POSTSTREAM, DOWNLOADSTREAM};

	private static String TAG = "HttpTask";
	private static String SESSION_LOCAL = "LOCAL";
    
    /**
     * Only localLogin assigns this; it becomes true when an offline login matched the last saved
     * credentials, and a later online task then calls setSession before its request.
     */
    private static boolean mIsLocalLogin = false;
	/**
	 * Base URL of the form "http(s)://host:port/" built by readPreferences; while it is empty, the
	 * constructor and isLoggedIn read the preferences first.
	 */
	private static String mUrl = "";
	/**
	 * Set only in the https branch of readPreferences; when above zero, doRequest, doPostInternal
	 * and doDownloadFileInternal use the ItlX509TrustManager factory or client.
	 */
	public static int mSSLPort = 0;
	
	/**
	 * User data filled by readPreferences from the saved values or by setSession from the login
	 * response.
	 */
	public static String mUsrId;
	public static String mUsrVorname;
	public static String mUsrNachname;
	public static int mLastDbVersion;
	
	/**
	 * Credentials for the next login; login() sets them, but readPreferences overwrites them with
	 * the saved ones, so setSession keeps a copy across that call.
	 */
	private static String mUser;
	private static String mPwd;
	/**
	 * Last saved credentials as read by readPreferences; localLogin compares the entered ones
	 * against these.
	 */
	private static String mLastUser;
	private static String mLastPwd;
	
	/**
	 * True only for tasks made by login(); doInBackground then logs in and runs no other request.
	 */
	private boolean mIsLoginCall = false;
	/**
	 * Session id put into every URL by buildUrl; it starts as the saved "lastsession", setSession
	 * replaces it, and null after a failed login makes doInBackground stop with NO_SESSION.
	 */
	private String  mSessionInstance;
	/**
	 * Text of the last error; onPostExecute shows a dialog when it starts with NO_SESSION or
	 * NO_RIGHT, and setSession treats any non-empty value as a failed login.
	 */
	private String  mMsgException;
	private Exception mException;
	private REQ mReqType = REQ.GETROW;
	private Object mAdditionalParam;
	/**
	 * When true, a failed POST/PUT is queued in the local database and the "no connection" errors
	 * are not reported.
	 */
	private boolean mStoreRequest = true;
	/**
	 * Dialog button listener that logs out; any exception from logout is only logged.
	 */
	private DialogInterface.OnClickListener callbackNoSession = new DialogInterface.OnClickListener() {	     
	     @Override
	     public void onClick(DialogInterface dialog, int which) {
	    	 try {
		    	 logout(mContext);
	    	 } catch (Exception e) {
	    		 Util.LogE(TAG, e);
	    	 }
	     }
    };
    
	/**
	 * Queued requests loaded in the constructor; each map carries REQ_ID, REQ_METHOD, REQ_URL,
	 * REQ_JSON and REQ_CALLBACK.
	 */
	private ArrayList<TreeMap<String, String>> mArrStoredRequest;
	/**
	 * Copy of the last doPostInternal result; runStoredREQUEST reads it after each replay to
	 * decide whether to mark the entry done and go on.
	 */
	private boolean mStoredRequestResult = false;
	/**
	 * Method of the entry being replayed, so doPostInternal can pick PUT or POST for it.
	 */
	private String mStoredMethod;

	/**
	 * Shared across tasks: setSession polls while it is true, sets it, and clears it in its
	 * finally block.
	 */
	private static boolean mSessionRequested = false;
		
	//Daten für POST oder GET
	private Hashtable<String, String> mHtPostData;
	/**
	 * Row list for POSTLIST, turned into {"rows":[...]} by postListToJson.
	 */
	private ArrayList<TreeMap<String, String>> mHtPostListData;
	/**
	 * Local path of the file sent by POSTSTREAM.
	 */
	private String mStreamFileName;
	/**
	 * Local path the DOWNLOADSTREAM body is written to.
	 */
	private String mDownloadFileName;

	//Rückgabe Daten für GET
	private TreeMap<String, String> mData;
	/**
	 * Result of GETLIST, handed to the list callback.
	 */
	private ArrayList<TreeMap<String, String>> mDataList;
	
	/**
	 * Receives the map result of every type except GETLIST.
	 */
	private IfHttpCallback mHttpCallback;
	/**
	 * Receives the GETLIST result together with mAdditionalParam.
	 */
	private IfHttpListCallback mHttpListCallback;
	
	/**
	 * Used for preferences, connectivity checks and dialogs.
	 */
	private Context mContext;
	
	/**
	 * Same as the four-argument constructor with checkStoredRequests set to true.
	 */
	public HttpTask(REQ reqType, Context context, boolean store) {
		this(reqType, context, store, true);
	}
		
	/**
	 * Runs on the calling thread, so the preference and database reads here happen before execute.
	 */
	public HttpTask(REQ reqType, Context context, boolean store, boolean checkStoredRequests) {
		Log.d("HTTP", "New HttpTask");
		mContext = context;
		mReqType = reqType;
		mMsgException = null;
		mArrStoredRequest = null;
		mStoreRequest = store;
		
		// Preferences are read only once per process, when the static base URL is still empty.
		if (Util.isNullOrEmpty(mUrl)) {
			readPreferences(mContext);
		}
		// An empty string comes back when nothing is saved; it is not null, so doInBackground
		// still sends the request, with an empty "session=" value.
		mSessionInstance = getSession();

		// The queue is loaded only when there is a connection, so offline tasks never replay
		// anything.
		if (checkStoredRequests && hasInternet(mContext)) {
			mArrStoredRequest = MySQLiteHelper.getInstance(mContext).getStoredREQUEST();
		}
	}
	
	//Intern führt die Verbindung aus
	@Override
	protected Long doInBackground(String... urls) {
		// Always returns 1, except 0 for NO_SESSION, and onPostExecute ignores the value; errors
		// reach the callback only through mException and the result fields.
		try {
			// Only logs, and only for the "auftrag" path.
			if ("auftrag".equals(urls[0])) {
				Log.i(TAG, "doInBackground");
			}
			// Results start out null, so a branch that throws leaves null data for the callback.
			mData = null;
			mDataList = null;
			mException = null;
			mMsgException = null;
			boolean hasIN = hasInternet(mContext);
			// A login call sends no other request: online it fetches a session, and offline it
			// only compares the credentials with the last saved ones.
			if (mIsLoginCall) {
				if (hasIN) {
					setSession();
				} else {
					localLogin();
				}
			} else {
				if (hasIN) {
					// After an offline login, a real session is fetched first, now that a
					// connection exists.
					if (isLocalLogin()) {
						setSession();
					}
					
					// Queued requests are replayed in order before this task's own request.
					if ((mSessionInstance != null) && (mArrStoredRequest !=  null)) {
						runStoredREQUEST();
						// What the stored requests left is not the answer to this request
						mException = null;
						mMsgException = null;
					}
				}
				// Reached with null only after a failed setSession; onPostExecute turns NO_SESSION
				// into the "invalid session" dialog.
				if (mSessionInstance == null) {
					mMsgException = "NO_SESSION";
					return (long) 0;
				}
				// GETROW passes the whole path on with no extra parameters.
				if (mReqType == REQ.GETROW) {
					mData = getRowInternal(urls[0], "");
				} else if (mReqType == REQ.GETLIST) {
					String param = "";
					String url = urls[0];
					// Splits off the query so buildUrl can put the session first:
					// "auftrag/list?typ=2" gives path "auftrag/list" and param "typ=2", and so
					// "…auftrag/list?session=S&typ=2". With p > 0, a leading "?" is not split.
					int p = url.indexOf("?");
					if (p > 0) {
						param = url.substring(p  + 1);
						url   = url.substring(0, p);
					}
					mDataList = getRowsInternal(url, param);
				} else if (mReqType == REQ.POST) {
					// POST and PUT build the same request here; doPostInternal chooses the HTTP
					// method from mReqType.
					String jStr = postToJson(mHtPostData);
					String url = buildUrl(urls[0], null);
					mData = doPostInternal(jStr, url, false, hasIN);
				} else if (mReqType == REQ.PUT) {
					String jStr = postToJson(mHtPostData);
					String url = buildUrl(urls[0], null);
					mData = doPostInternal(jStr, url, false, hasIN);
				} else if (mReqType == REQ.POSTLIST) {
					String jStr = postListToJson(mHtPostListData);
					String url = buildUrl(urls[0], null);
					mData = doPostInternal(jStr, url, false, hasIN);
				} else if (mReqType == REQ.POSTSTREAM) {
					// Upload of mStreamFileName to the session URL.
					String url = buildUrl(urls[0] , null);
					mData = doPostStreamInternal(mStreamFileName, url);
				} else if (mReqType == REQ.DOWNLOADSTREAM) {
					String url = urls[0];
					// URLs that already start with "http" are used as given, and others get the
					// base URL and session added.
					if (!(url.toLowerCase().startsWith("http"))) {
						url = buildUrl(url, null);
					}
					mData = doDownloadFileInternal(url, mDownloadFileName);
				}
			}
		} catch (Exception ex) {
			// Exceptions are only logged; onPostExecute still calls the callback with whatever the
			// fields hold.
			Util.LogE("HTTP", ex);
		}

		return (long) 1;
	}

	//Callback wenn ein Prozess fortschreitet
	@Override
	protected void onProgressUpdate(Integer... progress) {
	}

	//Callback wenn Prozess beendet ist
	@Override
	protected void onPostExecute(Long result) {
		// Runs on the UI thread: shows session or permission dialogs first, then passes the
		// results to the callback set for this request type.
		try {
			Log.i(TAG, "onPostExecute: " + mMsgException);

			if (mMsgException != null) {
				if (mMsgException.startsWith("NO_SESSION")) {
					Log.i("POST", "NO_SESSION !");
					Util.showDialog("Die Session ist nicht mehr gültig (1)! Bitte neu anmelden.", "Ungültige Session", 0, mContext);
				} else if (mMsgException.startsWith("NO_RIGHT")) {
					Log.i("POST", "NO_RIGHT !");
					Util.showDialog("Für die gewählte Funktion fehlt die Berechtigung!", "Fehlende Berechtigung", 1, mContext);
				}
			}

			// Every type except GETLIST goes to the single-row callback with mData and mException;
			// for a login call mData is the login response.
			if (mHttpCallback != null) {
				if (mReqType == REQ.GETROW) {
					mHttpCallback.httpProcessed(mData, mException);
				} else if (mReqType == REQ.POST) {
					mHttpCallback.httpProcessed(mData, mException);
				} else if (mReqType == REQ.POSTLIST) {
					mHttpCallback.httpProcessed(mData, mException);
				} else if (mReqType == REQ.POSTSTREAM) {
					mHttpCallback.httpProcessed(mData, mException);
				} else if (mReqType == REQ.DOWNLOADSTREAM) {
					mHttpCallback.httpProcessed(mData, mException);
				} else if (mReqType == REQ.PUT) {
					mHttpCallback.httpProcessed(mData, mException);
				}
			}
			// The list callback also gets the object given to setParam.
			if (mHttpListCallback != null) {
				if (mReqType == REQ.GETLIST) {
					mHttpListCallback.httpProcessed(mDataList, mException, mAdditionalParam);
				}
			}
		} catch (Exception e) {
			Util.LogE("HTTP", e);
		}
	}
	
	public void setHttpCallback(IfHttpCallback callback) {
		mHttpCallback = callback;
	}
	public void setHttpListCallback(IfHttpListCallback callback) {
		mHttpListCallback = callback;
	}
	public void setParam(Object param) {
		mAdditionalParam = param;
	}
	
	//Liefert einen Datensatz.
	public static TreeMap<String, String> getRow(String url, Object param, Context context, IfHttpCallback callback) {
		// Starts a GETROW task; the row arrives only through the callback, and the method always
		// returns null.
		HttpTask task = new HttpTask(REQ.GETROW, context, false);
		
		task.setHttpCallback(callback);
		task.execute(url);
		
		return null;
	}

	//Liefert eine Liste von Datensätzen.
	public static TreeMap<String, String> getRows(String url, Object param, Context context, IfHttpListCallback callback) {
		// Starts a GETLIST task; param goes back to the callback as its third argument, and the
		// method always returns null.
		HttpTask task = new HttpTask(REQ.GETLIST, context, false);
		
		task.setHttpListCallback(callback);
		task.setParam(param);
		task.execute(url);
		
		return null;
	}

	//Sendet einen Datensatz, mit PUT
	public static void doPut(Hashtable<String, String> htRow, String url, Context context, boolean store, IfHttpCallback callback) {
		// Starts a PUT task; with store true a failed send is queued for replay.
		HttpTask task = new HttpTask(REQ.PUT, context, store);
		
		task.setPostData(htRow);
		task.setHttpCallback(callback);
		task.execute(url);
	}

	//Sendet einen Datensatz, mit POST
	public static void doPost(Hashtable<String, String> htRow, String url, Context context, boolean store, IfHttpCallback callback) {
		// Logging only, for the "auftrag" path.
		if ("auftrag".equals(url)) {
			Log.i(TAG, "doPost");
		}
		HttpTask task = new HttpTask(REQ.POST, context, store);
		
		task.setPostData(htRow);
		task.setHttpCallback(callback);
		if ("auftrag".equals(url)) {
			Log.i(TAG, "doPost - before execute");
		}
		task.execute(url);
	}

	//Sendet einen Datensatz, mit POST (parallel im Thread-Pool)
	public static void doPostSession(Hashtable<String, String> htRow, String url, Context context, boolean store, IfHttpCallback callback) {
		// executeOnExecutor with the thread pool lets this task run alongside others instead of
		// waiting in the default serial queue used by execute.
		HttpTask task = new HttpTask(REQ.POST, context, store);
		
		task.setPostData(htRow);
		task.setHttpCallback(callback);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
	}

	//Sendet eine Liste von Datensätzen, mit POST
	public static void doPostList(ArrayList<TreeMap<String, String>> arrRow, String url, Context context, boolean store, IfHttpCallback callback) {
		// Starts a POSTLIST task with the rows as the JSON body.
		HttpTask task = new HttpTask(REQ.POSTLIST, context, store);
		
		task.setPostListData(arrRow);
		task.setHttpCallback(callback);
		task.execute(url);
	}

	//Sendet eine Datei als Stream, mit POST
	public static void doPostFileAsStream(String sourcePath, String fn, Context context, IfHttpCallback callback) {
		// Uploads to "dokument/stream/" plus fn; store is false, and this path never queues.
		HttpTask task = new HttpTask(REQ.POSTSTREAM, context, false);
		
		task.setStreamFileName(sourcePath);
		task.setHttpCallback(callback);
		task.execute("dokument/stream/" + fn);
	}

	//Lädt eine Datei herunter, mit GET
	public static void doDownloadFileAsStream(String url, String fn, Context context, IfHttpCallback callback) {
		// Starts a download that writes the response body to the local file fn.
		HttpTask task = new HttpTask(REQ.DOWNLOADSTREAM, context, false);
		
		task.setHttpCallback(callback);
		task.setDownloadFileName(fn);
		task.execute(url);
	}
	
	public void setPostData(Hashtable ht) {
		mHtPostData = ht;
	}
	public void setPostListData(ArrayList<TreeMap<String, String>> arr) {
		mHtPostListData = arr;
	}
	public void setStreamFileName(String fn) {
		mStreamFileName = fn;
	}
	public void setDownloadFileName(String fn) {
		mDownloadFileName = fn;
	}
	
	
	//######################## STATIC METHODEN ########################
	
	public static void logout(Context context) {
		//Ausloggen am Server
		getRow("logout", null, context, new IfHttpCallback() {
			
			// The server's reply to "logout" is ignored; the local cleanup below goes on without
			// waiting for it.
			@Override
			public void httpProcessed(TreeMap<String, String> data, Exception e) {
				//dummy
			}
		});
		
		//Gespeicherte Session löschen...
		
		SharedPreferences sharedPref = context.getSharedPreferences(Parameter.PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPref.edit();
        // With an empty saved session, isLoggedIn returns false and new tasks start without a
        // session.
        edit.putString("lastsession", "");
        
        edit.apply();
        
        MySQLiteHelper mysql = MySQLiteHelper.getInstance();
        // The current vehicle setting is cleared only when the MOBILE_RESET_FAHRZEUG_ON_LOGOUT
        // setting is on.
        if (mysql.getSettingsBool("MOBILE_RESET_FAHRZEUG_ON_LOGOUT")) {
        	mysql.setSettings(MySQLiteHelper.SETTING_CURRENT_FAHRZEUG, "");
        }
        
        try {
        	// Blocks the calling thread for 2 s before closing MainActivity; through
        	// callbackNoSession this is the UI thread.
        	Thread.sleep(2000);
        } catch (Exception ex) {
        	;
        }
        
        if ( MainActivity.INSTANCE != null) {
        	MainActivity.INSTANCE.finish();	
        }
        
        
	}
	public static void login(String user, String password, Context context, IfHttpCallback callback) {
		// checkStoredRequests is false, so a login never loads or replays the queue.
		HttpTask task = new HttpTask(REQ.GETROW, context, true, false);
		
		// Set after construction, because the constructor may call readPreferences, which would
		// overwrite these with the saved credentials.
		mUser = user;
		mPwd  = password;
		task.setIsLoginCall();
		task.setHttpCallback(callback);
		// The path is not used, since doInBackground takes the login branch.
		task.execute("");
	}
	
	private static void localLogin() {
		// Example: saved "anna"/"x1" and entered "anna"/"x1" give true, and any difference gives
		// false.
		mIsLocalLogin = (mUser.equals(mLastUser) && mPwd.equals(mLastPwd));
		Log.i(TAG, "localLogin ....: " + mIsLocalLogin);
	}

	public void setIsLoginCall() {
		mIsLoginCall = true;
	}
	
	/**
	 * Logged in means only that a non-empty session is saved; a null context gives false. When the
	 * URL is still empty, it also loads the static user data from preferences.
	 */
	public static boolean isLoggedIn(Context context) {
		boolean res = false;
		
		if (context != null) {
			if (Util.isNullOrEmpty(mUrl)) {
				readPreferences(context);
			}
			
			SharedPreferences sharedPref = context.getSharedPreferences(Parameter.PREFERENCE_NAME, Context.MODE_PRIVATE);
			String lastSession = sharedPref.getString("lastsession", "");
			res = (!Util.isNullOrEmpty(lastSession));
			Log.i(TAG, "isLoggedIn:..." + res);
		}
		
		return res;
	}

	public static boolean isLocalLogin() {
		return mIsLocalLogin;
	}
	
	/**
	 * True when the active network exists and is connected, whatever its type.
	 */
	public static boolean hasInternet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo nw = cm.getActiveNetworkInfo();
		return (nw != null && nw.isConnected());
	}

	/**
	 * True with a connected mobile network or with Wi-Fi, so devices without mobile radio depend
	 * on Wi-Fi alone.
	 */
	public static boolean hasMobile(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE); 
		//Geräte ohne Mobilfunk liefern hier null
		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		boolean res = mobile != null && mobile.isConnected();
		res |= hasWifi(context);
		return res;
	}
	public static boolean hasWifi(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE); 
		return cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
	}
	/**
	 * Checks only whether the GPS provider is enabled, not whether a fix exists.
	 */
	public static boolean isGPSOn(Context context) {
	    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	    return locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER);
	}

	/*
	 *   **** <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< PRIVATE METHODEN >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
	 */

	//setzt eine neue Session
	private void setSession() {
		// Waits for any other running login, reloads the preferences so changed server settings
		// apply, then sends a GET "login" with credentials, IMEI and version as query parameters.
		try {
			// Polls once per second until the login running in another task clears the flag.
			while(mSessionRequested) {
				Thread.sleep(1000);
			}
			
			mSessionRequested = true;

			// readPreferences resets mUser and mPwd to the saved values, so the entered
			// credentials are kept and put back.
			String user = mUser;
			String pwd  = mPwd;
			
			readPreferences(mContext);
			
			mUser = user;
			mPwd = pwd;

	    	Hashtable<String, String> htPost = new Hashtable<String, String>();
	    	
	    	htPost.put("USER", mUser);
	    	htPost.put("PASSWORD", mPwd);
	    	htPost.put("CLIENT", 	"1");
	    	htPost.put("IMEI",		MainActivity.IMEI);
	    	htPost.put("VERSION", 	Parameter.ET_VERSION);
	    	
	    	String jStr = postToJson(htPost);
			String url = buildUrl("login", null);
			// User and password are URL-encoded, e.g. "a b" becomes "a+b", while IMEI and version
			// are added as they are; buildUrl puts the current session parameter before them.
			TreeMap<String, String> ht = getRowInternal("login", "client=1&user=" + encodeParam(mUser) + "&password=" + encodeParam(mPwd) + "&imei=" + MainActivity.IMEI + "&version=" + Parameter.ET_VERSION);
			
			// Any error recorded by getRowInternal, such as an exceptionMsg from the server or a
			// connection failure, counts as a failed login.
			if ((ht == null) || !Util.isNullOrEmpty(mMsgException)) {
				mSessionInstance = null;
			} else {
				// On success the new session and user data are saved, the module list goes to the
				// local settings, and the login row becomes the callback's data.
				mSessionInstance  = ht.get("SESSION_ID");
				mUsrVorname   = ht.get("USR_VORNAME");
				mUsrNachname  = ht.get("USR_NACHNAME");
				mUsrId        = ht.get("USR_ID");
				saveLastUser();
				MySQLiteHelper.getInstance().setSettings(MySQLiteHelper.SETTING_MODULE, ht.get("MODULES"));
				mData         = ht;
			}
			
			Log.i(TAG, "setSession: SESSION=" + mSessionInstance);
		} catch (Exception ex) {
			// The error text has the form "ExceptionClass: message".
			String msg = ex.getClass().getName() + ": " + ex.getMessage();
			Util.LogE("SESSION", ex);

			mMsgException = msg;
			mException     = ex;
		} finally {
			// Runs even after an exception, so a failed login never leaves other tasks waiting.
			mSessionRequested = false;
		}
	}

	//kodiert einen Wert für die Verwendung als URL-Parameter
	private static String encodeParam(String value) throws UnsupportedEncodingException {
		// A null value becomes the literal text "null"; others are URL-encoded as UTF-8.
		return value == null ? "null" : URLEncoder.encode(value, "UTF-8");
	}
	
	//erstellt die Url mit den Parms
	private String buildUrl(String path, String param) {
		// Relative paths get the base URL and session: "auftrag" with param "id=5" gives mUrl +
		// "auftrag?session=S&id=5". Paths that start with "http" come back unchanged, and param is
		// then dropped.
		if (path == null || !path.startsWith("http")) {		
			String prmSess = "session=" + mSessionInstance;
		
			if (!Util.isNullOrEmpty(param)) {
				prmSess += "&" + param;
			}
			String url = mUrl + path + "?" +  prmSess;
			path = url;
		}
		return path;
	}

	/**
	 * Builds the same URL form from preferences alone, so it works without a task; the https flag
	 * selects the port, and a null param adds nothing.
	 */
	public static String buildUrlExtern(String path, String param, Context ctx) {		
		SharedPreferences sharedPref = ctx.getSharedPreferences(Parameter.PREFERENCE_NAME, Context.MODE_PRIVATE);
		String host = SettingsActivity.getHost(sharedPref);
	    String port = sharedPref.getString("port_http", "0"); 
	    String portHttps = sharedPref.getString("port_https", "0");
	    String session = sharedPref.getString("lastsession", "");
	    String url;

	    if (sharedPref.getBoolean("https", false)) {	    	
	    	url= "https://" + host + ":" + portHttps + "/";
	    } else {
	    	url = "http://" + host + ":" + port + "/";
	    }

	    url += path + "?session=" + session;
	    if (param != null) {
	    	url += "&" + param; 
	    }

		return url;
	}

	//Liest einen Datensatz vom Server
	private TreeMap<String, String> getRowInternal(String path, String param) {
		TreeMap<String, String> tm = new TreeMap<String, String>();
		
	    try {
			String url = buildUrl(path, param);
			Log.i(TAG, "START getRowInternal: PATH=" + path);
			String line = doRequest(url);
	    	JSONObject json      = getJsonObject(line);
		    JSONArray jArr       = json.optJSONArray("row");
		    
		    if (jArr != null) {
		    	for (int i1 = 0; i1 < jArr.length(); i1++) {
		    		JSONObject obj  = jArr.getJSONObject(i1);
		    		String key = obj.getString("key");
		    		String val = obj.getString("val");
		    		Log.d("RESULT", "RES-" + i1 + ": " + key + " : " + val);
		    		tm.put(key, val);
		    	}
		    }
	    } catch(Exception ex) {
    		Util.LogE("JSON", ex);
    		mMsgException = ex.getMessage();
    		mException     = ex;
	    }
	    Log.i(TAG, "STOP getRowInternal");

	    return tm;
	}

	//Liest eine Liste von Datensätzen vom Server
	private ArrayList<TreeMap<String, String>> getRowsInternal(String path, String param) {
		ArrayList<TreeMap<String, String>> arr = new ArrayList<TreeMap<String, String>>();
	    
	    try {
			String url = buildUrl(path, param);
			Log.i(TAG, "START getRowsInternal: URL=" + url);
			String line = doRequest(url);
	    	JSONObject json      = getJsonObject(line);
		    JSONArray jObj       = json.optJSONArray("rows");
		    
		    if (jObj != null) {
		    	for (int row = 0; row < jObj.length(); row++) {
		    		JSONArray jArr  = jObj.getJSONArray(row);
		    		TreeMap<String, String> tm = new TreeMap<String, String>();
		    		for (int i1 = 0; i1 < jArr.length(); i1++) {
			    		JSONObject obj  = jArr.getJSONObject(i1);
			    		String key = obj.getString("key");
			    		String val = obj.getString("val");
			    		Log.d("RESULT", "RES-" + i1 + ": " + key + " : " + val);
			    		tm.put(key, val);
			    	}
		    		arr.add(tm);
		    	}
		    }
    	} catch(Exception ex) {
    		Util.LogE("JSON", ex);
    		mMsgException = ex.getMessage();
    		mException     = ex;
    	}
	    Log.i(TAG, "STOP getRowsInternal");

		return arr;
	}

	//wenn "exceptionMsg" im JSON enthalten ist, wird dies als ERROR behandelt bei GET.
	private static JSONObject getJsonObject(String line) throws Exception {
	    JSONObject json      = new JSONObject(line);
	    String msgException  = json.getString("exceptionMsg");
    	
    	if ((msgException != null) && (!"null".equalsIgnoreCase(msgException))) {
    		throw new Exception(msgException);
    	}
    	
    	return json;
	}
	
	//Informiert den Server und bekommt eine Antwort...
	private static String doRequest(String url) throws Exception {
		return doRequest(url, 20000);
	}
	
	/**
	 * Sends a GET with the given timeout in ms for connect and read. For 200 or 201 the body comes
	 * back with every line ended by "\n"; for any other status it returns null, and parsing that
	 * null later throws.
	 */
	private static String doRequest(String url, int timeout) throws Exception {
		HttpURLConnection c = null;
		String  line = null;

	    URL myUrl = new URL(url);
	    try {
	    	// These calls change the process-wide defaults for HttpsURLConnection, not only this
	    	// connection.
	    	if (mSSLPort > 0) {	    		
				HttpsURLConnection.setDefaultSSLSocketFactory(ItlX509TrustManager.getSocketFactory());
				HttpsURLConnection.setDefaultHostnameVerifier(new ItlHostnameVerifier());
			}
			c = (HttpURLConnection) myUrl.openConnection(); 
			c.setRequestMethod("GET");
			c.setRequestProperty("Content-length", "0");
			c.setRequestProperty("Accept", "application/json");
			c.setUseCaches(false);
			c.setAllowUserInteraction(false);
		    c.setConnectTimeout(timeout);
		    c.setReadTimeout(timeout);
			c.connect();
		    int status = c.getResponseCode();
		    
		    switch (status) {
		        case HttpURLConnection.HTTP_OK:
		        case HttpURLConnection.HTTP_CREATED:
		        	BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream()));
		        	StringBuilder sb = new StringBuilder();
		        	while ((line = br.readLine()) != null) {
		        	sb.append(line+"\n");
		        	}
		        	br.close();
		        	line = sb.toString();
		    }
		}
	    catch (Exception ex) {
	    	throw ex;
	    }
	    finally {
	         if (c != null) {
	            c.disconnect();
	         }
	    }
	    
	    Log.d("RESULT", "LINE=" + line);
	    return line;
	}
	
	//==============================
	//=============== STORED REQUEST
	//===============================

	private void runStoredREQUEST() {
		// Replays queued requests in list order and stops at the first one that fails, so later
		// entries are never sent ahead of it. Entries of another method are not sent, and whether
		// the loop goes on then depends on mStoredRequestResult from the previous entry (false for
		// the first).
		try {
			for (int i = 0; i < mArrStoredRequest.size(); i++) {
				// Cleared per entry, so each stored callback sees only its own error.
				mException = null;
				TreeMap<String, String> tm = mArrStoredRequest.get(i);
				String id = tm.get("REQ_ID");
				String method = tm.get("REQ_METHOD");
				String url    = tm.get("REQ_URL");
				String json   = tm.get("REQ_JSON");
				
				Log.i("STORED_REQUEST", "START:   ID=" + id + "    " + method + ":  " + json);
				
				if ("POST".equals(method) || "PUT".equals(method)) {

					mStoredRequestResult = false;
					mStoredMethod = method;
					// isStored true makes doPostInternal put in the current session, use
					// mStoredMethod and not queue the request again.
					TreeMap<String, String> tmRes = doPostInternal(json, url, true, true);
					
					if (mStoredRequestResult) {
						// The entry is marked done only after a successful send.
						MySQLiteHelper.getInstance().requestDone(id);
					}
					
					// The stored callback is called whether or not the send succeeded.
					doStoredCallback(tm.get("REQ_CALLBACK"), tmRes, mException);
				}
				
				Log.i("STORED_REQUEST", "STOP:   ID=" + id + "    " + method + "     Result: " + mStoredRequestResult);
				
				if (!mStoredRequestResult) {
					return;
				}
			}
		} catch (Exception ex) {
			Util.LogE("HttpTask", ex);
		}		
	}

	/**
	 * Callbacks are kept by class name; only a name equal to the class of
	 * AufgabeErledigtAdapter.callbackAuftragErledigt gets called, and every other name is ignored.
	 */
	private void doStoredCallback(String cbClassName, TreeMap<String, String> tmRes, Exception except) {
		if (!Util.isNullOrEmpty(cbClassName)) {
			if (AufgabeErledigtAdapter.callbackAuftragErledigt.getClass().getName().equals(cbClassName)) {
				IfHttpCallback cb = AufgabeErledigtAdapter.callbackAuftragErledigt;
				cb.httpProcessed(tmRes, except);
			}
			
		}
	}
	
	//Schreibt alle Daten in die Json-Struktur.
	private String postListToJson(ArrayList<TreeMap<String, String>> arrRow) throws JSONException, UnsupportedEncodingException {
		// Produces {"rows":[[{"key":k,"val":v},…],…]} with keys in the TreeMap's sorted order; a
		// null list gives {"rows":[]}.
		JSONArray jAllRows = new JSONArray(); 
		
		if (arrRow != null) {
			for (int i = 0; i < arrRow.size(); i++) {
				TreeMap<String, String> tm = arrRow.get(i);
				Iterator<String> it = tm.keySet().iterator();
			    JSONArray jRow = new JSONArray(); 
				while (it.hasNext()) {
					String key = it.next();
					String val = tm.get(key).toString();
					JSONObject obj = new JSONObject(); 
					obj.put("key", key);
					obj.put("val", val);
					jRow.put(obj);
				}
				jAllRows.put(jRow);
			}
		}
		
		JSONObject json = new JSONObject();
		json.put("rows", jAllRows);
		
		return json.toString();
	}
	
	//Schreibt alle Daten in die Json-Struktur.
	private String postToJson(Hashtable<String, String> htRow) throws JSONException {
		// Produces {"row":[{"key":k,"val":v},…]} in Hashtable iteration order, which is
		// unspecified; a null table gives {"row":[]}.
		JSONArray jArr = new JSONArray(); 
		
		if (htRow != null) {
			Iterator<String> it = htRow.keySet().iterator();
			
			while (it.hasNext()) {
				String key = it.next();
				String val = htRow.get(key).toString();
				JSONObject obj = new JSONObject(); 
				obj.put("key", key);
				obj.put("val", val);
				jArr.put(obj);
			}
		}
		
		JSONObject json = new JSONObject();
		json.put("row", jArr);
		
		return json.toString();
	}
	
    /**
     * Sends jStr as an application/json body, counts only HTTP 200 as success, parses the reply
     * row into the returned map, queues failed first sends when allowed, and leaves the outcome in
     * mStoredRequestResult.
     */
    private TreeMap<String, String> doPostInternal(String jStr, String url, boolean isStored, boolean hasInternet){
	    boolean ok = false;
	    TreeMap<String, String> tm = new TreeMap<String, String>();
		try {	 	
            // A queued URL carries the session it was stored with; it is swapped for the current
            // one, e.g. "…/auftrag?session=OLD" becomes "…/auftrag?session=NEW", and any other
            // query parameters are dropped.
            if (isStored && mSessionInstance != null) {
	    		int pos = url.indexOf("?");
	    		if (pos > 0) {
	    			url = url.substring(0, pos) + "?session=" + mSessionInstance;
	    		}
		    }

            Log.i(TAG, "START doPostInternal: URL=" + url + "     isStored=" + isStored);
   	
            if (hasInternet) {
	        	int cnt = 0;
		        // Up to three attempts: a non-200 status or a connect timeout leads to the next
		        // one, while other exceptions leave the loop through the outer catch blocks.
		        while (!ok && cnt < 3) {
		        	cnt++;
		        	try {
			        	HttpParams httpParams = new BasicHttpParams();
					    // Only the connect timeout is set, at 8000 ms.
					    HttpConnectionParams.setConnectionTimeout(httpParams, 8000);
						HttpClient client = null;
						if (mSSLPort > 0) {
							client = ItlX509TrustManager.getHttpsClient(httpParams);
						} else {
							client = new DefaultHttpClient(httpParams);
						}		
						HttpEntityEnclosingRequestBase post;
						// A replay takes PUT or POST from the stored method, and a first send
						// takes it from the task type.
						if (isStored ? "PUT".equals(mStoredMethod) : mReqType == REQ.PUT) {
							post = new HttpPut(url);
						} else {
							post = new HttpPost(url);
						}
						post.setHeader("Accept", "application/json");
						
						StringEntity se = new StringEntity(jStr, "UTF-8");
						se.setContentType(new BasicHeader("Content-Type", "application/json"));
						post.setEntity(se);
								
						
						HttpResponse  response = client.execute(post);
				        int statusCode = response.getStatusLine().getStatusCode();

				        ok = (statusCode == HttpURLConnection.HTTP_OK) ?  true : false;
				        
				        if (!ok) {
				        	mMsgException = "Fehler im Request: HTTP: ResponseCode = " + statusCode;
				        }
				       
				        if (ok) {
				        	// An exceptionMsg in the reply makes this throw after ok is already
				        	// true, so the error is recorded while the request still counts as
				        	// sent and is not queued.
				        	tm = readJsonResponse(response, tm);
				        }
		        	} catch(ConnectTimeoutException ex) {
		        		// The timeout error is recorded only after the third attempt.
		        		if (cnt == 3) {
		        			mMsgException = ex.getMessage();
		        			mException     = ex;
		        		}
		        	}
		        }
            } else if (!mStoreRequest) {
            	Log.i("POST", "Keine Internet/WLAN - Verbindung!");
            	mMsgException = "Keine Internet/WLAN - Verbindung!";
        		mException = new Exception("Keine Internet/WLAN - Verbindung!");
            }
		} catch(UnknownHostException e) {
        	// An unknown host is handled like a missing connection.
        	if (!mStoreRequest) {
        		Log.i("POST", "UnknownHostException: " + e.getMessage() + "        Keine Internet/WLAN - Verbindung!");
        		mMsgException = "Keine Internet/WLAN - Verbindung!";
        		mException = new Exception("Keine Internet/WLAN - Verbindung!");
        	}
     
		} catch(Exception ex) {
			Util.LogE("POST", ex);
			mMsgException = ex.getMessage();
			mException     = ex;
	    } 

		// Queued only on failure, outside a replay and with storing on; the URL is stored with its
		// session, which the replay replaces.
		if (!ok && !isStored && mStoreRequest) {
    		MySQLiteHelper.getInstance().storeREQUEST(mReqType == REQ.PUT ? "PUT" : "POST", url, jStr, mHttpCallback);
    	}
		
		if (ok) {
			// A saved order whose reply carries AUF_ID is reported to the local database by that
			// id.
			if (url.indexOf("/auftrag?") > 0) {
				if (tm.containsKey("AUF_ID")) {
					MySQLiteHelper.getInstance().successfulSaveAuftrag(Integer.parseInt(tm.get("AUF_ID")));				
				}
			}			
		}
		// Read by runStoredREQUEST to decide whether a replayed entry is done.
		mStoredRequestResult = ok;

		Log.i(TAG, "STOP doPostInternal: URL=" + url + "     isStored=" + isStored + "    Result: " + ok);
		
        return tm;
	}
    
    // UPLOAD A FILE AS STREAM
    private TreeMap<String, String> doPostStreamInternal(String fn, String url){
	    boolean ok = false;
	    TreeMap<String, String> tm = new TreeMap<String, String>();
		try {	 	
    	    HttpClient httpclient = new DefaultHttpClient();
    	    HttpPost httppost = new HttpPost(url);
    	    httppost.setHeader("Accept", "application/json");

    	    InputStreamEntity reqEntity = new InputStreamEntity(
    	            new FileInputStream(fn), -1L);
    	    reqEntity.setContentType("application/octet-stream");
    	    reqEntity.setChunked(true); // Send in multiple parts if needed
    	    httppost.setEntity(reqEntity);
    	    HttpResponse  response = httpclient.execute(httppost);
	        int statusCode = response.getStatusLine().getStatusCode();

	        Log.i(TAG, "ResponseCode: " + statusCode);
	        
	        ok = (statusCode == HttpURLConnection.HTTP_OK) ?  true : false;
	        if (!ok) {
	        	mMsgException = "Fehler im Request: HTTP: ResponseCode = " + statusCode;
	        	mException = new Exception(mMsgException);
	        }
	        if (ok) {
	        	tm = readJsonResponse(response, tm);
	        }
		} catch(Exception ex) {
			Util.LogE("doPostFileAsStream", ex);
			mMsgException = ex.getMessage();
			mException     = ex;
		}
		
		return tm;
    }
    
    // downloading a file (document)
	public TreeMap<String, String> doDownloadFileInternal(String url, String fn)   {
		TreeMap<String, String> tm = new TreeMap<String, String>();
	    HttpURLConnection c = null;

	    try {
			if (mSSLPort > 0) {
				HttpsURLConnection.setDefaultSSLSocketFactory(ItlX509TrustManager.getSocketFactory());
				HttpsURLConnection.setDefaultHostnameVerifier(new ItlHostnameVerifier());
			}
	        URL myUrl = new URL(url);
	        c = (HttpURLConnection) myUrl.openConnection(); 
			c.setRequestMethod("GET");
			c.setRequestProperty("Content-length", "0");
			c.setUseCaches(false);
			c.setAllowUserInteraction(false);
		    c.setConnectTimeout(20000);
		    c.setReadTimeout(20000);
			c.connect();
		    int status = c.getResponseCode();
	        
	        switch (status) {
		        case HttpURLConnection.HTTP_OK:
		        case HttpURLConnection.HTTP_CREATED:
		            InputStream input = c.getInputStream();
		            FileOutputStream output = new FileOutputStream(fn);
		            try {
		                byte[] buffer = new byte[4096];
		                int read;

		                while ((read = input.read(buffer)) != -1) {
		                    output.write(buffer, 0, read);
		                }

		                output.flush();
		            } finally {
		                output.close(); 
		            }
		            break;
		        default:
		        	// Any other status leaves the file untouched and reports the status through
		        	// mException.
		        	mException = new Exception("Ungültige Antwort des Servers: Status = " + status);
	        }
	    } catch (Exception  ex) {
	    	mException = ex;
	    	Util.LogE("downloadFile", ex);
	    } finally {
	        if (c != null) {
	            c.disconnect();
	         }
	    }
	    Log.d("FILEDOWNLOAD", "DONE");

		return tm;
	}

    //Liest die komplette Reposonse ein
    private TreeMap<String, String> readJsonResponse(HttpResponse response, TreeMap<String, String> tm) throws Exception {
        final HttpEntity responseEntity = response.getEntity();
        final StatusLine responseStatus = response.getStatusLine();

        if (responseStatus != null) {
            responseStatus.getStatusCode();
        }
        
        InputStream is = responseEntity.getContent();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String line = null;
    	StringBuilder sb = new StringBuilder();

        while((line = reader.readLine()) != null){
        	sb.append(line+"\n");
        }
        
        line = sb.toString();
        Log.d(TAG, "LINE=" + line);
        
        return jsonToData(line, tm);
    }
    
    /**
     * Fills the given map from the "row" array and returns that same map; a missing "row" leaves
     * it unchanged, and an exceptionMsg makes it throw.
     */
    public static TreeMap<String, String> jsonToData(String line, TreeMap<String, String> tm) throws Exception {
    	JSONObject json      = getJsonObject(line);
	    JSONArray jArr       = json.optJSONArray("row");
	    if (jArr != null) {
	    	for (int i = 0; i < jArr.length(); i++) {
	    		JSONObject obj  = jArr.getJSONObject(i);
	    		String key = obj.getString("key");
	    		String val = obj.getString("val");
	    		Log.d("RESULT", "RES-" + i + ": " + key + " : " + val);
	    		tm.put(key, val);
	    	}
	    }
    
    	return tm;
    }
    
	private static boolean readPreferences(Context context) {
    	boolean ok = true;
	    SharedPreferences sharedPref = context.getSharedPreferences(Parameter.PREFERENCE_NAME, Context.MODE_PRIVATE);
	    String host = SettingsActivity.getHost(sharedPref);
	    String port = sharedPref.getString("port_http", "0"); 
	    String portHttps = sharedPref.getString("port_https", "0");
	    boolean isHttps = sharedPref.getBoolean("https", false);

	    mUser 		 = sharedPref.getString("lastuser", "");
	    mPwd   		 = sharedPref.getString("lastpassword", "");
	    mUsrId       = sharedPref.getString("lastuser_id", "");
	    mUsrVorname  = sharedPref.getString("lastuser_vorname", "");
	    mUsrNachname = sharedPref.getString("lastuser_nachname", "");
	    mLastDbVersion   		 = sharedPref.getInt("db_version", 0);
		
	    mLastUser = mUser;
	    mLastPwd  = mPwd;

	    if (isHttps) {
	    	port = portHttps;
	    	// parseInt throws for a port text that is not a number.
	    	mSSLPort = Integer.parseInt(port);
	    	mUrl= "https://" + host + ":" + port + "/";
	    } else {
	    	mUrl = "http://" + host + ":" + port + "/";
	    }

		Log.i("PREFS", "Url=" + mUrl);

	    if (Util.isNullOrEmpty(host) || Util.isNullOrEmpty(port) || 
	    	Util.isNullOrEmpty(mUser) || Util.isNullOrEmpty(mPwd)) {
	    	ok = false;
	    }

		return ok;
	}
	
    /**
     * Writes Parameter.DB_VERSION through MainActivity's context; mLastDbVersion changes only at
     * the next readPreferences.
     */
    public static void saveLastDbVersion() {
	    SharedPreferences sharedPref = MainActivity.mContext.getSharedPreferences(Parameter.PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPref.edit();
        edit.putInt("db_version", Parameter.DB_VERSION);
        
        edit.apply();
    }

	/**
	 * Saves credentials, names and the new session; the saved session makes isLoggedIn true and is
	 * handed to later tasks by getSession.
	 */
	private void saveLastUser() {
		if (mContext != null) {
		    SharedPreferences sharedPref = mContext.getSharedPreferences(Parameter.PREFERENCE_NAME, Context.MODE_PRIVATE);
	        SharedPreferences.Editor edit = sharedPref.edit();
	        edit.putString("lastuser", mUser);
	        edit.putString("lastpassword", mPwd);
	        edit.putString("lastuser_id", mUsrId);
	        edit.putString("lastuser_vorname", mUsrVorname);
	        edit.putString("lastuser_nachname", mUsrNachname);
	        edit.putString("lastsession", mSessionInstance);
	        
	        edit.apply();
		}
	}

	/**
	 * Gives "" without a context or when no session is saved.
	 */
	private String getSession() {
	    if (mContext == null) {
	    	return "";
	    } else {
			SharedPreferences sharedPref = mContext.getSharedPreferences(Parameter.PREFERENCE_NAME, Context.MODE_PRIVATE);
	        return sharedPref.getString("lastsession", "");
	    }
	}
}
