/*
 * Static application settings and code tables shared across the app: version strings, GPS sampling
 * limits, storage folders, driver and order status codes, activity request codes and time-task
 * codes. Most fields are public, static and not final, so any code can change them at runtime, and
 * readers such as IconMenuListAdapter, which checks IS_SERVICEPARTNER, see the changed value.
 */
package de.lorreza.et.base;

import android.os.Environment;

public class Parameter
{
	public static boolean IS_TCS = false;
	
    public static int     DB_VERSION             = 11;
	public static String  ET_VERSION             = "3.2.76.4";
	public static String  APK_LOCATION           = "http://downloads.example/uploads/app.apk";
	public static boolean GPS_ACTIVE             = true;
	/**
	 * 10000 ms means one reading every 10 s.
	 */
	public static long    GPS_QUERY_TIME         = 10000; // Query time in miliseconds
	public static float   GPS_QUERY_DIST         = 50;    // Use this point, if distance is farer than this
	public static int     GPS_TRANSFER_ANZAHL    = 5;     // Every n-th query will be transfer to server
	/**
	 * 7 degrees held in radians, about 0.122.
	 */
	public static double  GPS_MIN_ANGLE          = Math.toRadians(7);
	/**
	 * 120000 ms is two minutes.
	 */
	public static long    HEARTBEAT_TIME         = 120000; // Heartbeat in miliseconds
	/**
	 * Static fields initialize in textual order, so DIR_APPL has to stay above the folders built
	 * from it; each path ends in a slash so file names can be appended directly.
	 */
	public static String  DIR_APPL               = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/et360/";
	public static String  DIR_FOTO               = DIR_APPL + "foto/";
	public static String  DIR_VOICE              = DIR_APPL + "voice/";
	public static String  DIR_ARCHIVE            = DIR_APPL + "archiv/";
	public static String  DIR_SIGNATURE          = DIR_APPL + "signature/";
	public static String  DIR_INFO               = DIR_APPL + "info/";
	public static String  DIR_LOGCAT             = DIR_APPL + "log/";
	public static String  DIR_INSTRUCTION        = DIR_APPL + "anweisung/";
	
	/**
	 * When true, IconMenuListAdapter adds its accept row for every Auftrag.
	 */
	public static boolean IS_SERVICEPARTNER      = false;
	/**
	 * General workflow status codes; the values are not in declaration order, since PAUSE is 11
	 * and ERLEDIGT is 8.
	 */
	public static int     FAHRERSTATUS_EINSATZKLAR       = 1;
	public static int     FAHRERSTATUS_EINSATZKLAR_BASIS = 2;
	public static int     FAHRERSTATUS_ZUM_EINSATZORT    = 3;
	public static int     FAHRERSTATUS_AM_EINSATZORT     = 4;
	public static int     FAHRERSTATUS_ZUM_VERBRINGUNGSORT = 5;
	public static int     FAHRERSTATUS_AM_VERBRINGUNGSORT = 6;
	public static int     FAHRERSTATUS_PAUSE              = 11;
	public static int     FAHRERSTATUS_ERLEDIGT           = 8;
	public static int     FAHRERSTATUS_RUECKFAHRT         = 9;
	
	/**
	 * Tour loading and unloading codes; as final compile-time constants they can serve as switch
	 * case labels. IconMenuListAdapter offers them as pairs: 100 to 110 at the loading place, 140
	 * to 150 at a depot pickup, 120 to 130 at a depot drop and 160 to 170 at the unloading place.
	 * Each value matches the sta_ drawable shown for it.
	 */
	public static final int FAHRERSTATUS_AM_LADEORT        = 100;
	public static final int FAHRERSTATUS_GELADEN           = 110;
	public static final int FAHRERSTATUS_DEPOT_AUFLADEN    = 140;
	public static final int FAHRERSTATUS_DEPOT_AUFGELADEN  = 150;
	public static final int FAHRERSTATUS_DEPOT_ABLADEN     = 120;
	public static final int FAHRERSTATUS_DEPOT_ABGELADEN   = 130;
	public static final int FAHRERSTATUS_AM_ABLADEORT      = 160;
	public static final int FAHRERSTATUS_ABGELADEN         = 170;
	
	public static final int FAHRERSTATUS_TRANSPORT_REQUEST = 1050;	
	
	/**
	 * The negative values set these two apart from the positive order types below.
	 */
	public static int     ATA_AUFLADEN            = -1; // Aufladen (Spezialbehandlung im Programm)
	public static int     ATA_ABLADEN             = -2; // Abladen (Spezialbehandlung im Programm)
	public static int     ATA_PANNE               = 3; // Panne vor Ort
	public static int     ATA_MIETWAGEN           = 4; // Fahrzeugbergung o. Mietwagen/-transport
	public static int     ATA_PICKUP              = 8; // Fahrzeugabholung
	public static int     ATA_UNFALL              = 11;// Fahrzeugbergung Unfall
	public static int     ATA_ABSCHLEPPEN         = 100; // Abschleppen
	public static int     ATA_EV5                 = 103; // Entsorgung EV5
	public static int     ATA_EV1                 = 104; // Entsorgung EV1
	public static int     ATA_ZWEITSCHLEPPEN      = 105; // Zweitschleppen
	public static int     ATA_BERGEN              = 106;  // Bergen
	
	
	public static int     STATUS_ANGENOMMEN      = 4; // Aenderung Status wenn Auftrag bei Uebergabe angenommen wird
	public static int     STATUS_ERLEDIGT        = 5; // Aenderung Status wenn Auftrag erledigt
	/**
	 * IconMenuListAdapter compares an order's staId with this to decide on its accept row.
	 */
	public static int     STATUS_ADAC_ALARM      = 101;

	public static String    PREFERENCE_NAME             = "ItlPreference";
	public static String    OBD2_APP_NAME               = "org.prowl.torquefree";

	/**
	 * Held as a string, unlike the other ids here.
	 */
	public static String VERZ_ID_EINGANG = "-1";

	/**
	 * Each request code is distinct; the sequence skips 2 and 6 to 9.
	 */
	public static int     RES_NONE             = 0;
	public static int     RES_SETTINGS         = 1;
	public static int     RES_SIGNATURE        = 3;
	public static int     RES_CAR              = 4;
	public static int     RES_LOGIN            = 5;
	public static int     RES_BTNSETTINGS      = 10;
	public static int     RES_BTNFOTO          = 11;
	public static int     RES_BTNTAGEBUCH      = 12;
	public static int     RES_BTNVIDEO         = 13;
	public static int     RES_BTNRECEIPT       = 14;
	public static int     RES_BTNPANEL         = 15;
	public static int     RES_INSTRUCTION      = 16;
	public static int     RES_NEW_VERSION      = 17;
	public static int     RES_BARCODE          = 18;
	public static int     RES_AUFTRAGSFORM     = 19;
	public static int     RES_AUFTRAGBEARBEITEN = 20;
	public static int     RES_BTNACTIONCODE	= 21;
	public static int     RES_BTNPAYMENT		= 22;
	public static int  	  RES_FAXEINGANG	= 23;
	public static int     RES_PDF_OPENED		= 24;

	public static int     MAP_TYPE_DISPO       = 1;
	public static int     MAP_TYPE_AUFTRAG     = 2;

	public static int     TIME_TASK_WORKBEGIN  = 1;
	public static int     TIME_TASK_WORKEND    = 2;
	public static int     TIME_TASK_BREAKBEGIN = 3;
	public static int     TIME_TASK_BREAKEND   = 4;
	public static int     TIME_TASK_STARTTASK  = 5;

	// Task, welche unterhalb von 100 sind, sind normale Task.
	public static int     TIME_TASK_BEREITBEGIN = 101;
	public static int     TIME_TASK_BEREITEND   = 102;

	public static int	  PORTAL_ID_PORTA2 		= 6;
	public static int     MOBILE_DISPO 			= 101;
	public static int     MOBILE_ADAC_TAN 		= 103;
	

	/**
	 * Release notes kept as one text block with newlines, headed by their own version line.
	 */
	public static String HISTORY = "Version: 3.2.29.0\n" + "------------------\n"
			+ "- Alle Verzeichnisse werden beim Start angelegt falls nicht vorhanden";
}
