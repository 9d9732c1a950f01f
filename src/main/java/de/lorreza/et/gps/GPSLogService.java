/*
 * Records GPS fixes into a local SQLite store, posts them to a server, and runs periodic upkeep as
 * a long-lived Android service. onCreate starts a looper thread, reads the push mode,
 * image-transfer and GPS-interval preferences, and opens the push channel. startLogging loads
 * order, status and vehicle ids from settings and posts a message, so startListening runs on that
 * looper thread. startListening registers the location and satellite-status listeners and
 * schedules the Heartbeat task. onLocationChanged stores only fixes that pass a distance and
 * direction filter. Each Heartbeat tick sends stored fixes, restarts listening when fixes stall,
 * syncs documents, checks the push connection and rotates log files, all through the static
 * INSTANCE and the static ids.
 */
package de.lorreza.et.gps;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import de.lorreza.et.base.Document;
import de.lorreza.et.base.HttpTask;
import de.lorreza.et.base.IfHttpCallback;
import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.et.base.Parameter;
import de.lorreza.et.base.Util;
import de.lorreza.et.main.TowingFragment;
import de.lorreza.lib.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;

public class GPSLogService extends Service implements LocationListener {
    private static String TAG = "GPS";

    /**
     * Set in onCreate and cleared in onDestroy; the static methods and the Heartbeat reach the
     * running service through it and do nothing or fail softly while it is null.
     */
    private static GPSLogService INSTANCE=null;
    public static String mUsrId;
    private static String mSession;
    private static int FAHRZEUG_ID;
    /**
     * Push-mode codes; mPushMode starts as Comet and is replaced in onCreate from the "pushmode"
     * preference, then read by each Heartbeat tick.
     */
    private static int PUSH_MODE_OFF=0;
    private static int PUSH_MODE_COMET=1;
    private static int PUSH_MODE_WEBSOCKET =2;
    private static int mPushMode=PUSH_MODE_COMET;
    private static boolean mImageTransferWifiOnly=true;

    /**
     * Bound to the looper of GPSLoggerServiceThread and created inside its run method, so it is
     * only usable after that thread has released its semaphore.
     */
    private Handler mHandler;

    private Timer mHeartbeatTimer;

    /**
     * Direction of the last stored fix in radians, as returned by calcAngle; it is compared with
     * each new direction to decide whether a fast-moving fix is worth storing.
     */
    private double mPreviousAngle;
    /**
     * Last stored fix; addLocation sets it, and the Heartbeat fills it in when it is still null,
     * so every distance test measures from here.
     */
    private Location mPreviousLocation;

    /**
     * Position seen by the previous Heartbeat tick; an unchanged or missing position on the next
     * tick counts as stalled GPS and triggers a restart of listening.
     */
    private Location mLastKnownLocation;
    private long mLastLocationMillis;
    private int mLoggingState=LOGGING_STOPPED;

    private final static int REQUEST_FINEGPS_LOCATIONUPDATES = 1;
    private final static int LOGGING_STOPPED = 0;
    private final static int LOGGING_STARTED = 1;
    private final static int LOGGING_PAUSED = 2;

    private static int AUFTRAG_ID;
    private static int STATUS_ID;

    // Hoechste bereits uebertragene GPS-ID
    private int mLastGpsId = 0;
    /**
     * Satellites-in-fix count last sent to TowingFragment, with -1 after GPS stopped; only a
     * changed count is forwarded, so repeated status events do not redraw the UI.
     */
    private int mLastNumSatInFix = 0;

    private GpsStatus.Listener mGpsStatusListener = null;

    private int mWebSockCounter=0;


    /**
     * The Heartbeat currently scheduled on mHeartbeatTimer; startListening cancels it before
     * scheduling a new one, so repeated starts do not pile up tasks.
     */
    private TimerTask mHeartbeat = null;


    // /////////////////////////////////////////////////////////////////////////////////
    private class GPSLoggerServiceThread extends Thread {
        /**
         * Starts with zero permits; onCreate blocks on acquire until run has created mHandler, so
         * startLogging never posts to a null handler.
         */
        public Semaphore ready = new Semaphore(0);

        GPSLoggerServiceThread() {
            setName("GPSLoggerServiceThread");
        }

        public void run() {
            // prepare must come before the Handler is built, because the no-argument Handler
            // constructor binds to the current thread's looper.
            Looper.prepare();

            mHandler = new Handler() {
                public void handleMessage(Message msg) {
                    _handleMessage(msg);
                }
            };

            ready.release();
            // Blocks here processing messages until onDestroy calls quit on this looper, which
            // ends the thread.
            Looper.loop();
        }
    }

    // /////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate() {
        super.onCreate();

        INSTANCE = this;
        Log.i(TAG, "GPSLogService: onCreate()................................................");

        // If the wait is interrupted, the exception is only logged and onCreate goes on, possibly
        // before mHandler exists.
        GPSLoggerServiceThread t = new GPSLoggerServiceThread();
        t.start();
        try {
            t.ready.acquire();
        } catch (InterruptedException e) {
            Util.LogE(TAG, e);
        }

        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(Parameter.PREFERENCE_NAME, Context.MODE_PRIVATE);

        // Servermode einlesen
        try {
            // Compared in lower case: "aus" turns push off, "websocket" selects WebSocket, and any
            // other text, including the default "Comet", selects Comet.
            String value=sharedPref.getString("pushmode","Comet");
            if (value!=null) {
                value=value.toLowerCase();
                if ("aus".equals(value)) {
                    mPushMode=PUSH_MODE_OFF;
                }
                else if ("websocket".equals(value)) {
                    mPushMode=PUSH_MODE_WEBSOCKET;
                }
                else {
                    mPushMode=PUSH_MODE_COMET;
                }
            }
        }
        catch (Exception ex) { Util.LogE(TAG, ex); }

        // WIFI-Only fuer Bild- und Signaturuebertragung
        try {
            mImageTransferWifiOnly = sharedPref.getBoolean("imagetransfer", true);
        }
        catch (Exception ex) { Util.LogE(TAG, ex); }

        try {
            // The preference holds seconds as text: "aus" disables GPS, otherwise for example "10"
            // becomes 10000 ms; a non-numeric value throws, is logged, and leaves GPS_QUERY_TIME
            // unchanged.
            String gpsQuery = sharedPref.getString("gps_query_time", "10");
            if (gpsQuery != null) {
                gpsQuery = gpsQuery.toLowerCase();
                if ("aus".equals(gpsQuery)) {
                    Parameter.GPS_ACTIVE = false;
                } else {
                    Parameter.GPS_QUERY_TIME = Integer.parseInt(gpsQuery) * 1000;
                }
            }
        }
        catch (Exception ex) { Util.LogE(TAG, ex); }

        // The push channel is opened once here; later Heartbeat ticks reconnect WebSocket or
        // restart a stopped Comet thread.
        if (mPushMode==PUSH_MODE_WEBSOCKET) {
            WebSock.doConnect(this, true);
        }
        else if (mPushMode==PUSH_MODE_COMET) {
            // Chat-Server starten...
            new ChatService(this).start();
        }

        // Created as a daemon timer, so its thread does not keep the process alive; Heartbeat
        // tasks are scheduled on it by startListening.
        mHeartbeatTimer = new Timer("heartbeat", true);


        mLoggingState = LOGGING_STOPPED;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        startLogging();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        startLogging();
        // START_STICKY asks the system to recreate the service after it is killed; the intent may
        // then be null, which startLogging does not read.
        return START_STICKY;
    }

    public void onDestroy() {
        Log.i(TAG, "GPSLogService: onDestroy()...........................................");
        // Listeners are removed and the looper quit before INSTANCE is cleared, so no further
        // callbacks reach a destroyed service.
        stopTimer();
        LocationManager locMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locMgr.removeUpdates(this);
        if (mGpsStatusListener!=null) {
            locMgr.removeGpsStatusListener(mGpsStatusListener);
        }
        mHandler.getLooper().quit();
        INSTANCE = null;
        super.onDestroy();
    }


    public static boolean hasInstance() {
        if (INSTANCE==null) {
            return false;
        }
        else {
            return true;
        }
    }
    /**
     * Cancels the heartbeat first, then stopSelf lets the system run onDestroy to remove the
     * listeners; it does nothing when no service is running.
     */
    public static void stop() {
        Log.i(TAG, "STOPPED !");

        if (INSTANCE!=null) {
            INSTANCE.stopTimer();
            INSTANCE.stopSelf();
        }
    }

    /**
     * These static ids go into every stored fix until startLogging reloads them from settings.
     */
    public static void setAuftrag(int aufId) {
        AUFTRAG_ID=aufId;
    }
    public static void setFahrzeug(int fhzId) {
        FAHRZEUG_ID=fhzId;
    }
    public static void setStatus(int staId) { STATUS_ID=staId; }

    /**
     * Returns the GPS provider's cached fix without waiting for a new one, which may be null when
     * no fix has been made yet.
     */
    public static Location getCurrentLocation(Context context) {
        LocationManager locMgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    /**
     * Stores the last known fix directly through addLocation, so it bypasses the distance and
     * direction filter in onLocationChanged.
     */
    public void addCurrentLocation() {
        LocationManager locMgr = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        Location loc = locMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        addLocation(loc);
    }

    /**
     * A null fix is ignored; the row carries the current wall-clock time, not the fix time, and
     * speed converted from m/s to whole km/h, for example 10 m/s becomes 36.
     */
    private void addLocation(Location loc) {
        if (loc==null) {
            return;
        }

        // Set before storing, so the next onLocationChanged measures its distance from this fix.
        mPreviousLocation = loc;

        // Lat und Lng abfragen...
        double lat = loc.getLatitude();
        double lng = loc.getLongitude();
        Date currTime = new Date();

        Log.d("GPS", "LAT: " + lat + "     LNG:" + lng + "   WINKEL:" + mPreviousAngle + "     TIME:" + currTime);

        SimpleDateFormat formatterOut = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String d1 = formatterOut.format(currTime);
        int speed=(int) (loc.getSpeed() * 3.6);

        // Longitude is passed before latitude, both as decimal strings, together with the current
        // vehicle, order and status ids.
        MySQLiteHelper.getInstance(this).storeGPS(String.valueOf(lng), String.valueOf(lat), FAHRZEUG_ID,AUFTRAG_ID, STATUS_ID, speed, d1);
    }

    /**
     * atan2 of the latitude difference over the longitude difference gives the direction from the
     * current to the previous fix in the range -π to π; the common toRadians factor does not
     * change the angle, so a previous fix due north gives π/2.
     */
    private double calcAngle(Location currLoc, Location prevLoc) {
        double dLat = prevLoc.getLatitude() - currLoc.getLatitude();
        double dLng = prevLoc.getLongitude() - currLoc.getLongitude();
        return Math.atan2(Math.toRadians(dLat), Math.toRadians(dLng));
    }

    @Override
    public void onLocationChanged(Location loc) {
        try {
            mLastLocationMillis = SystemClock.elapsedRealtime();
            // The first fix always passes; later fixes must lie more than GPS_QUERY_DIST metres
            // from the last stored one.
            if (mPreviousLocation == null || (mPreviousLocation.distanceTo(loc) > Parameter.GPS_QUERY_DIST)) {
                double angle = 0;
                // 99 marks that no previous direction exists, so the first fix passes the
                // direction test whenever GPS_MIN_ANGLE is below 99.
                double diffAngle = 99;
                if (mPreviousLocation != null) {
                    angle = calcAngle(loc, mPreviousLocation);
                    diffAngle = (Math.abs(mPreviousAngle - angle));
                }

                // Loggen, wenn Geschwindigkeit <5 oder die Richtung merklich von der vorherigen abweicht
                if ((loc.getSpeed() < 5) || (diffAngle > Parameter.GPS_MIN_ANGLE)) {
                    // The direction is remembered only when the fix is stored, so the next
                    // comparison is always against a stored fix.
                    mPreviousAngle = angle;
                    addLocation(loc);
                }
            }
        }
        catch (Exception ex) {
            // Exceptions without a message are dropped silently.
            if (ex!=null && !Util.isNullOrEmpty(ex.getMessage()) ) {
                Util.LogE("GPS", ex);
            }
        }
    }

    /**
     * Runs only when HttpTask reports internet; maxGpsId is read before the rows are fetched, so
     * fixes stored while the post is in flight get higher ids and survive the delete in the
     * callback.
     */
    public void transferLocations() {
        Context context = this;
        MySQLiteHelper mysql = MySQLiteHelper.getInstance(context);
        Date currTime = new Date();

        if (HttpTask.hasInternet(context)) {
            final int maxGpsId = mysql.getMaxGpsId();
            final ArrayList<TreeMap<String, String>> arrRowTransfer=MySQLiteHelper.getInstance(context).getGPS(mLastGpsId,maxGpsId);

            // Keeps the static user id in step with HttpTask; the Heartbeat passes it to the
            // log-file helpers.
            if (!Util.isNullOrEmpty(HttpTask.mUsrId)) {
                mUsrId = HttpTask.mUsrId;
            }

            final GPSLogService service = this;
            HttpTask.doPostList(arrRowTransfer,"mobil/gps", this,false, new IfHttpCallback() {
                @Override
                public void httpProcessed(TreeMap<String, String> httpAnswer, Exception httpException) {
                  try {
                    // mLastGpsId moves on and rows up to maxGpsId are deleted only on a reply with
                    // no exception, so fixes that could not be sent go with the next post. A null
                    // row list deletes nothing.
                    if (httpException == null) {
                        mLastGpsId=maxGpsId;
                        if (arrRowTransfer!=null) {
                            MySQLiteHelper.getInstance(service).deleteGPS(maxGpsId);
                            Log.i(TAG, "Deleting " + arrRowTransfer.size() + " GPS entries to ID: " + maxGpsId+"      WINKEL:"+mPreviousAngle);
                        }
                    }
                  }
                  catch (Exception ex) { Util.LogE("GPSLogService", ex); }
                }
            });
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.i(TAG, "onProviderEnabled( String " + provider + " )");
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.i(TAG, "onProviderDisabled( String " + provider + " )");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs on the looper thread and ignores msg.what, so every posted message re-registers the
     * listeners.
     */
    private void _handleMessage(Message msg) {
        Log.d(TAG, "_handleMessage( Message " + msg + " )");

        startListening();
    }

    /**
     * Posting to the handler makes startListening run on GPSLoggerServiceThread;
     * requestLocationUpdates delivers callbacks on the calling thread's looper, so
     * onLocationChanged runs there too.
     */
    public synchronized void startLogging() {
        Log.i(TAG, "startLogging()");

        // Asynchron den Start anstossen
        MySQLiteHelper mysql = MySQLiteHelper.getInstance(this);
        AUFTRAG_ID=mysql.getSettingsInt(MySQLiteHelper.SETTING_CURRENT_AUFTRAG);
        STATUS_ID=mysql.getSettingsInt(MySQLiteHelper.SETTING_CURRENT_STATUS);
        FAHRZEUG_ID=mysql.getSettingsInt(MySQLiteHelper.SETTING_CURRENT_FAHRZEUG);

        Message msg = Message.obtain();
        msg.what = REQUEST_FINEGPS_LOCATIONUPDATES;

        mHandler.sendMessage(msg);
        // The state is set to started right after posting, before the listeners are actually
        // registered.
        mLoggingState = LOGGING_STARTED;
    }

    /**
     * Restarts only from the paused state; the Heartbeat sets that state just before calling here.
     */
    public synchronized void resumeLogging() {
        Log.i(TAG, "resumeLogging()");

        if (mLoggingState == LOGGING_PAUSED) {
            startLogging();
        }
    }

    /**
     * Old location and status listeners are removed first, so a restart does not register the
     * service twice.
     */
    private void startListening() {
        Log.i(TAG, "startListening()");

        final LocationManager locMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locMgr.removeUpdates(this);

        if (mGpsStatusListener!=null) {
            locMgr.removeGpsStatusListener(mGpsStatusListener);
        }

        // Listener, der die Anzahl der gefundenen Satelliten anzeigt
        mGpsStatusListener = new GpsStatus.Listener() {
            @Override
            public void onGpsStatusChanged(int event) {
                try {
                    int numSatInFix=0;
                    int numSat=0;
                    switch (event) {
                        case GpsStatus.GPS_EVENT_STARTED:
                        case GpsStatus.GPS_EVENT_FIRST_FIX:
                        case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                            // The number of in use satellites
                            GpsStatus gpsStatus = locMgr.getGpsStatus(null);
                            for (GpsSatellite sat : gpsStatus.getSatellites()) {
                                if (sat.usedInFix()) {
                                    numSatInFix++;
                                }
                                numSat++;
                            }
                            break;
                        case GpsStatus.GPS_EVENT_STOPPED:
                            // -1 zeigt an, dass GPS gestoppt wurde
                            numSatInFix=-1;
                            break;
                        default:
                            break;
                    }

                    // Other events leave the count at 0, so they also report a change when the
                    // previous count differed.
                    if (numSatInFix!=mLastNumSatInFix) {
                        mLastNumSatInFix = numSatInFix;
                        if (TowingFragment.INSTANCE!=null) {
                            TowingFragment.INSTANCE.setNumSatellite(numSat,numSatInFix);
                        }
                    }
                }
                catch (Exception ex) { Util.LogE(TAG, ex); }
            }
        };

        // Nur starten, wenn GPS aktiv ist
        if (Parameter.GPS_ACTIVE) {
            if (mGpsStatusListener != null) {
                locMgr.addGpsStatusListener(mGpsStatusListener);
            }
            // minTime is GPS_QUERY_TIME in milliseconds and minDistance is 0; distance filtering
            // is left to onLocationChanged.
            locMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, Parameter.GPS_QUERY_TIME, 0, this);
        }

        // Heartbeat Timer...
        if (mHeartbeat!=null) {
            mHeartbeat.cancel();
            mHeartbeat=null;
        }
        // The first tick comes after HEARTBEAT_TIME, then one every HEARTBEAT_TIME milliseconds on
        // the daemon timer thread.
        mHeartbeat = new Heartbeat(LocationManager.GPS_PROVIDER);
        mHeartbeatTimer.schedule(mHeartbeat, Parameter.HEARTBEAT_TIME, Parameter.HEARTBEAT_TIME);

        // Sofort die erste Location anfragen...
        addCurrentLocation();
    }

    /**
     * Besides changing the status, it stores the current fix at once, so each status change is
     * recorded with a position.
     */
    public static void setStatusId(int staId) {
        STATUS_ID = staId;

        if (INSTANCE!=null) {
            INSTANCE.addCurrentLocation();
        }
    }


    /**
     * Runs on the timer thread; each stage has its own try block, so a failure in one stage does
     * not skip the later ones.
     */
    class Heartbeat extends TimerTask {
        private String mProvider;
        public Heartbeat(String provider) {
            mProvider=provider;
        }

        @Override
        public void run() {
            Log.i(TAG, "TimerTask runs.....................................");

            // Transfer alter Locations...
            try {
              // Stored fixes are sent only while GPS logging is active.
              if ((INSTANCE!=null) && (Parameter.GPS_ACTIVE)) {
                  INSTANCE.transferLocations();
              }
            }
            catch (Exception ex) { Util.LogE(TAG, ex); }

            try {
              LocationManager locMgr = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
              Location currentLocation = locMgr.getLastKnownLocation(mProvider);
              float dist=0;

              // Wenn die Location seit dem letzten Heartbeat nicht nachgezogen wurde,
              // wurde sie wahrscheinlich nicht gefunden. Logging (in Hintergrund)
              // erneut starten
              if ((mLastKnownLocation != null) && ((currentLocation == null)
                      || ((currentLocation.getLatitude() == mLastKnownLocation.getLatitude())
                      && (currentLocation.getLongitude() == mLastKnownLocation.getLongitude())))) {
                  // Either no current fix or exactly the same coordinates as the previous tick is
                  // treated as stalled GPS, so listening is restarted.
                  mLastKnownLocation = null;
                  mLoggingState = LOGGING_PAUSED;
                  resumeLogging();
              }

              if (currentLocation != null) {
                  mLastKnownLocation = currentLocation;
              }

              if ((mPreviousLocation != null) && (currentLocation != null)) {
                  dist = mPreviousLocation.distanceTo(currentLocation);
              }

              // No GPS signal...
              if ((mPreviousLocation == null) || (currentLocation==null) || (dist > Parameter.GPS_QUERY_DIST)) {
                  Log.w(TAG, "GPS system failed to produce a location during logging: " + mPreviousLocation + " / " + currentLocation);
                  if (mPreviousLocation == null) {
                      mPreviousLocation = currentLocation;
                  }

                  mLoggingState = LOGGING_PAUSED;
                  resumeLogging();
              }
            }
            catch (Exception ex) { Util.LogE(TAG, ex); }

            boolean hasInternet=false;
            boolean hasWifi=false;
            String pushState="";

            // Bild oder Signatur transferieren
            try {
                if (INSTANCE != null) {
                    hasInternet = HttpTask.hasInternet(INSTANCE);
                    hasWifi = HttpTask.hasWifi(INSTANCE);

                    // Transfer aller neuen Bilder oder Signaturen
                    if (!Document.isSyncActive()) {
                        Document d=new Document(INSTANCE);

                        if (d.getNumFiles()>0) {
                            // Over Wi-Fi, or when Wi-Fi-only is off, all pending files go;
                            // otherwise only diary signatures go, over any internet connection.
                            if ((hasWifi || !mImageTransferWifiOnly)) {
                                // Alles transferieren
                                d.syncAll(null, mSession,true);
                            } else if ((d.getNumFilesTagebuchSignature() > 0) && hasInternet) {
                                // Bilder nur per WLAN -> nur Signaturen per Internet
                                d.syncTagebuchSignature(null, mSession);
                            }
                        }
                    }
                }
            }
            catch (Exception ex) { Util.LogE(TAG, ex); }

            try {
                // Per-app byte totals are only logged, and any failure here is ignored.
                int uid=getApplication().getApplicationInfo().uid;
                long txApp = TrafficStats.getUidTxBytes(uid);     // total transmitted data
                long rxApp = TrafficStats.getUidRxBytes(uid);     // total received data
                Log.i(TAG, "TRAFFIC APP:  RX="+rxApp+"   TX="+txApp);
            }
            catch (Exception ex) {}

            try {
                if (mPushMode==PUSH_MODE_WEBSOCKET) {
                   pushState="WS:"+ (WebSock.getIsConnected() ? "-- connected --" : "-- not connected --");
                }
                else if (mPushMode==PUSH_MODE_COMET) {
                    // A null thread state means the Comet thread was never started or is gone, and
                    // it is shown as DOWN.
                    Thread.State thState=ChatService.getThreadState();
                    pushState="LP:"+thState;
                    if (thState==null) {
                        pushState="DOWN";
                    }
                    else {
                        pushState=thState.toString();
                    }
                }
                else {
                    pushState="-- PUSH MODE is OFF! --";
                }
            }
            catch (Exception ex) { Util.LogE(TAG, ex); }

            try {
                boolean gps=HttpTask.isGPSOn(INSTANCE);

                Log.i(TAG, "Internet="+hasInternet+"   Wifi="+hasWifi+"   GPS="+gps+"   CHAT="+pushState+"   RX="+TrafficStats.getMobileRxBytes()+"   TX="+TrafficStats.getMobileTxBytes());

                // GPS pruefen...
                if (Parameter.GPS_ACTIVE && (!gps)) {
                    Resources res=INSTANCE.getResources();
                    Util.showDialog(res.getString(R.string.MsgNoGps), "EasyTow - GPS!", 1, INSTANCE);
                }
            }
            catch (Exception ex) { Util.LogE(TAG, ex); }

            // Chat Service neu Starten, wenn notwendig...
            try {
                if (mPushMode==PUSH_MODE_WEBSOCKET) {
                    WebSock.checkIsConnected(INSTANCE, true);
                }
                else if (mPushMode==PUSH_MODE_COMET) {
                    // A Comet thread that is missing or has terminated is replaced by a new one; a
                    // running thread is left alone.
                    if ((ChatService.getThreadState()==null) || (ChatService.getThreadState()== Thread.State.TERMINATED)) {
                        new ChatService(INSTANCE).start();
                    }
                }
            }
            catch (Exception ex) { Util.LogE(TAG, ex); }

            // Logdateien rotieren bzw. synchronisieren
            try {
                // Zeitfenster: Minute 10 bis 16 jeder Stunde
                Date currTime = new Date();
                // The minute is taken from epoch milliseconds, so it is the UTC minute; for
                // example 12:13 gives 13, which lies inside the 10 to 16 window.
                long minute = (currTime.getTime() / (60 * 1000)) % 60;

                boolean newQuart=false;
                if ((minute >= 10) && (minute < 17)) {
                    newQuart=true;
                }

                if (INSTANCE!=null) {
                    MySQLiteHelper helper=MySQLiteHelper.getInstance(INSTANCE);
                    // Log state: 0 idle, 1 started in the window, 2 renamed, 3 uploaded. Traced:
                    // inside the window 3 becomes 0 and then 1 in the same tick, the next tick
                    // renames and sets 2, and 2 is kept until the first tick after the window
                    // uploads and sets 3.
                    int logStat=helper.getSettingsInt(MySQLiteHelper.SETTING_CURRENT_LOGSTAT);
                    int logStatOrig=logStat;

                    // Im Zeitfenster den Status zuruecksetzen
                    if (newQuart && logStat==3) {
                        logStat=0;
                    }

                    // LogCat starten, wenn es noch nicht laeuft
                    Util.createLogCat(INSTANCE, mUsrId);

                    if (newQuart && logStat==0) {
                        logStat=1;
                    }
                    // Aktuelle LogCat umbenennen
                    else if (logStat==1) {
                        Util.renameLogCat(INSTANCE, mUsrId);
                        logStat=2;
                    }
                    // Ausserhalb des Zeitfensters das logcat-file zum Server uebertragen
                    else if (!newQuart && logStat>1) {
                        Document d=new Document(INSTANCE);
                        d.syncLogCat(mSession);
                        logStat=3;
                    }

                    // The setting is written only when the state changed, so most ticks do not
                    // touch the database.
                    if (logStat!=logStatOrig) {
                        helper.setSettings(MySQLiteHelper.SETTING_CURRENT_LOGSTAT,String.valueOf(logStat));
                    }
                }
            }
            catch (Exception ex) { Util.LogE(TAG, ex); }
        }
    }

    /**
     * Cancelling the timer drops every scheduled Heartbeat and ends its thread; the field is then
     * null.
     */
    public void stopTimer() {
        if (mHeartbeatTimer!=null) {
            mHeartbeatTimer.cancel();
            mHeartbeatTimer =null;
        }
    }


    /**
     * Hands the server's open-task reply to showOutstandingAuftragAsync, which ignores a null or
     * empty reply.
     */
    private static IfHttpCallback callbackOpenTask=new IfHttpCallback() {
        public void httpProcessed(TreeMap<String, String> httpAnswer, Exception httpException) {
            // zum Checken, ob wir einen neuen Auftrag bekommen haben...
            showOutstandingAuftragAsync(httpAnswer);
        }
    };

    private static long mLastCheck=0;

    /**
     * Throttled by the static mLastCheck: a call at t runs, a call at t+5000 is skipped, and one
     * at t+10001 runs again.
     */
    public static void checkOutstandingAssignments() {
        try {
            // Checken, ob wir neue Auftraege haben...
            long d = new Date().getTime();
            if (d > mLastCheck + 10000) {
                mLastCheck = d;

                Log.i(TAG, "checkOutstandingAssignments.....");

                HttpTask.getRow("mobil/opentask",null,INSTANCE,callbackOpenTask);
            }
        }
        catch (Exception ex) { Util.LogE(TAG, ex); }
    }

    /**
     * Returns true when a pending order notification was found and queued, and false when none
     * exists or reading it failed.
     */
    public static boolean checkAuftragNotification() {
        try {

            MySQLiteHelper mysql = MySQLiteHelper.getInstance(INSTANCE);

            // Pruefen, ob ueber einen neuen Auftrag informiert werden muss...
            int aufId=mysql.getNextAuftragNotification();
            if (aufId!=0) {
                TreeMap<String, String> tm = mysql.getAuftragAllFields(aufId);
                showOutstandingAuftragAsync(tm);
                return true;
            }
        }
        catch (Exception ex) { Util.LogE(TAG, ex);  }

        return false;
    }
    /**
     * Null or empty data is ignored; otherwise a background task waits 5 s, reads "AUF_ID" from
     * the map and hands the id with the full map to NotificationIntentService.
     */
    public static void showOutstandingAuftragAsync(final TreeMap<String, String> data) {
        try {
            if (data!=null && data.size()>0) {
                AsyncTask<TreeMap<String, String>, String, String> task = new AsyncTask<TreeMap<String, String>, String, String>() {

                    @Override
                    protected String doInBackground(TreeMap<String, String>... dataList) {
                        try {
                            // Nur mit einer Verspaetung, damit das Programm hochgefahren ist
                            Thread.sleep(5000);

                            TreeMap<String, String> data = dataList[0];
                            String aufId = data.get("AUF_ID");
                            NotificationIntentService notService = new NotificationIntentService();
                            notService.showOutstandingAuftrag(aufId, data, INSTANCE);
                        } catch (Exception ex) {
                            Util.LogE(TAG, ex);
                        }
                        return "";
                    }
                };
                // The map is passed as the single varargs element, which doInBackground reads as
                // dataList[0].
                task.execute(new TreeMap[]{data});
            }
        }
        catch (Exception ex) { Util.LogE(TAG, ex);  }
    }
}
