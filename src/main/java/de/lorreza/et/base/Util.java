package de.lorreza.et.base;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import de.lorreza.et.MainActivity;
import de.lorreza.lib.R;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {
	private static final String TAG = "UTIL";
	private static int mVolumeBtn = 100;
	private static Pattern PATTERN_VAR = Pattern.compile("\\{([_A-Z]+)\\}");

	public static IfHttpCallback callbackHttp = new IfHttpCallback() {
		public void httpProcessed(TreeMap<String, String> pMap, Exception pExcept) {
			try {
				Log.i(TAG, "callbackHttp");
				// A toast appears on success only with a non-null map. Any exception is shown with
				// its text.
				if (pExcept == null) {
					if (pMap != null) {
						Util.showMessage("Zentrale informiert! (Office informed)");
					}
				} else {
					Util.showMessage("Hinweis/Note: " + pExcept);
				}
			} catch (Exception e) {
				Util.LogE(TAG, e);
			}
		}
	};

	/**
	 * Ermittelt ob ein String null oder leer ("") ist
	 * @param str  der zu prüfende String
	 * @return true, falls der String null oder leer ist, sonst false
	 */
	public static boolean isNullOrEmpty(String str){
		// Whitespace-only strings count as empty.
		return (str == null || str.trim().length() == 0);
	}

	/**
	 * Liefert bei null einen leeren String, sonst den String
	 * @param orig der zu prüfende Eingabstring
	 * @return der Eingabestring oder ein leerer String 
	 */
	public static String getString(String orig) {
		if (orig == null) { return ""; }
		return orig;
	}

	/**
	 * Liefert zu einem String den Ausgabewert Integer.
	 * Im Fehlerfall wird 0 geliefert.
	 * @param txt der E'String
	 * @return der Ausgabe Int
	 */
	public static int getInt(String txt) {
		int val = 0;
		if (!isNullOrEmpty(txt)) {
			try {
				// parseInt does not trim, so " 5" and "1.5" both yield 0.
				val = Integer.parseInt(txt);
			} catch (Exception e) {
			}
		}
		return val;
	}
	

	/**
	 * Liefert zu einem String den Ausgabewert double.
	 * Im Fehlerfall wird 0 geliefert.
	 * @param txt der E'String
	 * @return der Ausgabe double
	 */
	public static double getDouble(String txt) {
		double val = 0;
		if (!isNullOrEmpty(txt)) {
			try {
				// parseDouble trims surrounding whitespace. Anything else unparsable yields 0.
				val = Double.parseDouble(txt);
			} catch (Exception e) {
			}
		}
		return val;
	}

	/**
	 * Formatiert einen String, der einen Float-Wert enthält in Dezimalform (2 Nachkommastellen).
	 * @param	txt	der Eingabestring (der Float-Wert)
	 */
	public static String formatDecimal(String txt){
		try{
			if (!isNullOrEmpty(txt)){
				Float f = Float.parseFloat(txt);
				// Left-aligned in 8 characters using the default locale. For example, "3.14159"
				// gives "3.14    ", or "3,14    " in German locales. Unparsable input is returned
				// unchanged.
				txt = String.format("%-8.2f", f);
			}
		}catch(Exception e){
			LogE(TAG, e);
		}
		return txt;
	}


	/**
	 * Liefert ein Datum als String
	 * @return das Datum als String
	 */
	public static String getDateString(){
		String res = "";
		try{
			Date d = new Date();
			// Contains no colons, so the result can be used in file names.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
			res = sdf.format(d);
		}catch(Exception e){
			LogE(TAG, e);
		}
		return res;
	}

	/**
	 * Liefert ein Datum als String (millisekundengenau)
	 * @return das Datum als String
	 */
	public static String getDateStringFoto(){
		String res = "";
		try{
			Date d = new Date();
			// "S" prints milliseconds without padding, so 5 ms gives "-5", and these strings do
			// not sort chronologically as text.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-S");
			res = sdf.format(d);
		}catch(Exception e){
			LogE(TAG, e);
		}
		return res;
	}

	/**
	 * versucht aus einem String ein Datum zu erstellen.
	 * Im Fehlerfall wird null geliefert
	 * @param dateStr der Eingabestring
	 * @return das erzeugte Datum oder Null
	 */
	public static Date getDateFromString(String dateStr){
		Date res = null;
		try{
			if (!isNullOrEmpty(dateStr)){
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// SimpleDateFormat is lenient by default and parse needs only a matching prefix,
				// so out-of-range fields roll over instead of failing. Any error returns null.
				res = sdf.parse(dateStr);
			}
		}catch(Exception e){
			LogE(TAG, e);
		}
		return res;
	}

	/**
	 * formatierst ein Datum im Stile: dd.MM.yyyy HH:mm (falls moeglich)
	 * @param dateStr der Eingabestring
	 * @return der formatierte String
	 */
	public static String getDateDisplayFromString(String dateStr) {
		try{
			if (!isNullOrEmpty(dateStr)){
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date d = sdf.parse(dateStr);
				sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
				dateStr = sdf.format(d);
			}
		} catch(Exception e){
			LogE(TAG, e);
		}
		// On a parse failure the input is returned as it came in.
		return dateStr;
	}

	/**
	 * formatierst ein Datum gemäß pFormat (falls moeglich)
	 * @param dateStr der Eingabestring
	 * @return der formatierte String
	 */
	public static String getDateDisplayFromString(String dateStr, String pFormat) {
		try{
			if (!isNullOrEmpty(dateStr)){
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date d = sdf.parse(dateStr);
				sdf = new SimpleDateFormat(pFormat);
				dateStr = sdf.format(d);
			}
		} catch(Exception e){
			LogE(TAG, e);
		}
		return dateStr;
	}

	/**
	 * Liefert ein DB Datum.
	 * @return das Datum als String
	 */
	public static String getDateForDB(){
		String res = "";
		try{
			Date d = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			res = sdf.format(d);
		}catch(Exception e){
			LogE(TAG, e);
		}
		return res;
	}

	/**
	 * Konvertiert ein dd.MM.yyyy Datum in ein yyyy-MM-dd Datum.
	 * @param txt das Eingabedatum (Format dd.MM.yyyy)
	 * @return das Datum als String
	 */
	public static String getDateForDB(String txt){
		String res = "";
		try{
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
			// A null or non-matching input gives "".
			Date d = sdf.parse(txt);
			 sdf = new SimpleDateFormat("yyyy-MM-dd");
    	res = sdf.format(d);
		}catch(Exception e){
			LogE(TAG, e);
		}
		return res;
	}

	/**
	 * Ersetzt im Eingabestring allen Variablen durch deren Wert 
	 * @param pTXT der Ausgangstext mit den Variablen
	 * @return der ggf. geänderte Ausgabetext
	 */
	public static String replaceVariables(String pTXT) {
		try{
			// Only upper-case letters and underscores match, so "{DATE}" yields the field DATE and
			// "{date}" stays as it is. A null text throws here, and null is returned.
			Matcher m = PATTERN_VAR.matcher(pTXT);
			// versuche für alle Matches den Wert zu ersetzen
			String var, val, field;
			MySQLiteHelper mysql = MySQLiteHelper.getInstance();
			int aufId = mysql.getSettingsInt(MySQLiteHelper.SETTING_CURRENT_AUFTRAG); 
			// The matcher keeps scanning the original text, so reassigning pTXT inside the loop
			// does not disturb it.
			while (m.find()){
				field =  m.group(1);
				// The braces are escaped because replaceAll takes a regex. Every occurrence of the
				// placeholder is replaced at once, so when a repeated placeholder is found again
				// there is nothing left to replace.
				var = "\\{" + field + "\\}";
				try {
					if ("DATE".equals(field)){
						SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
						val = sdf.format(new Date());
					}else{
						val = MySQLiteHelper.getInstance().getAuftragsValue(aufId, field);
					}
					// quoteReplacement keeps a "$" or "\" in the value from being read as a group
					// reference. A null value leaves the placeholder in the text.
					if (val != null) { pTXT = pTXT.replaceAll(var, Matcher.quoteReplacement(val)); }
				} catch (Exception e) {
					LogE("Util.replaceVariables", e);
				}
			} 
		}catch(Exception ex){
			LogE("Util.replaceVariables", ex);
		}
		return pTXT;
	}

	/**
	 * Liefert die Position eines Id (als String) in einem Data Array.
	 * @param strId die (String) Id
	 * @param arr das Data Array
	 * @return die Position in arr oder -1, falls Id nicht in arr
	 */
	public static int getArrayPosition(String strId, MyData[] arr) {
		try{
			int id;
			// The first element alone decides between text and numeric lookup. In numeric mode a
			// null or non-numeric strId makes parseInt throw, which ends in -1. A null array also
			// ends in -1.
			if (strId != null && arr.length > 0 && arr[0].getIsTextVal()){
				for (int i = 0; i < arr.length; i++) {
					if (strId.equals(arr[i].getTxtValue())) {
						return i;
					}
				}
				return -1;
			}
			id = Integer.parseInt(strId); 
			for (int i = 0; i < arr.length; i++) {
				if (arr[i].getValue() == id) {
					return i;
				}
			}
		}catch(Exception e){
		}
		return -1;
	}

	/**
	 * Ermittelt den Abstand in Metern zwischen 2 Koordinaten
	 * @param lat1 latitude Punkt 1
	 * @param lng1 longitude Punkt 1
	 * @param lat2 latitude Punkt 2
	 * @param lng2 longitude Punkt 2
	 * @return Abstand in Metern
	 */
	public static long getDistanceBetweenPoints(double lat1, double lng1, double lat2, double lng2) {
		// Haversine formula on a sphere of 6371 km. One degree of latitude along a meridian gives
		// about 111195 m.
		double earthRadius = 6371000; // in meters
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double dlat1 = Math.toRadians(lat1);
		double dlat2 = Math.toRadians(lat2);

		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.sin(dLng / 2) * Math.sin(dLng / 2)
						* Math.cos(dlat1) * Math.cos(dlat2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		double dist = earthRadius * c;

		return Math.round(dist);
	}

	/**
	 * Liefert die Stellplätze, sortiert nach Entfernung zur aktuellen Position.
	 * @param loc die aktuelle Position
	 * @param isTestDistance true: leere Liste, falls der nächste Stellplatz weiter als 1000 m entfernt ist
	 * @return die Stellplätze, der nächste zuerst
	 */
	public static ArrayList<MyStellplatz> testLocations(Location loc, boolean isTestDistance) {
		MySQLiteHelper mySQL = MySQLiteHelper.getInstance();
		ArrayList<TreeMap<String, String>> arrStellplatz = mySQL.getStellplatz();
		long dist, min = 999999;
		ArrayList<MyStellplatz> arrResult = new ArrayList<MyStellplatz>();
		String name;
		int id;
		boolean found;
		
		for (int i = 0; i < arrStellplatz.size(); i++) {
			TreeMap<String, String> tm = arrStellplatz.get(i);
			// Missing or unparsable coordinates become 0, so that Stellplatz is measured against
			// 0/0.
			double lat = getDouble(tm.get("TEX_GPS_LAT"));
			double lng = getDouble(tm.get("TEX_GPS_LNG"));
			name = tm.get("TEX_NAME"); 
			id = getInt(tm.get("TEX_ID"));
			dist = 0;
			// Without a position every distance stays 0, so min becomes 0 and the 1000 m check
			// never clears the list.
			if (loc != null) {
				dist = Util.getDistanceBetweenPoints(loc.getLatitude(), loc.getLongitude(), lat, lng);
			}
			Log.i("UTIL", name);
			if (dist < min) {
				min = dist;
			}
			// nach Entfernung sortiert einfügen
			found = false;
			// Insertion keeps the list sorted by ascending distance. An equal distance goes after
			// the existing entries, so ties keep database order.
			for (int j = 0; j < arrResult.size(); j++) {
				if (dist < arrResult.get(j).getDistance()) {
					arrResult.add(j, new MyStellplatz(id, dist, name));
					found = true;
					break;
				}
			}
			if (!found) {
				arrResult.add(new MyStellplatz(id, dist, name));
			}

		}
		// With no Stellplatz at all, min stays 999999 and the list is already empty.
		if (isTestDistance && min > 1000) {
			arrResult.clear();
		}

		return arrResult;

	}

	/**
	 * Setzt die errechnete Lautstärke für die Beeps
	 */
	public static void setVolumeBtn(int pVolumeBtn) {
		mVolumeBtn = pVolumeBtn;
	}

	/**
	 * Liefert ob die Lautstärke 0 ist
	 * @param pCtx der aufrufende Context
	 * @return true, falls Lautstärke 0
	 */
	public static boolean isMute(Context pCtx) {
		AudioManager am = (AudioManager)pCtx.getSystemService(Context.AUDIO_SERVICE);
		int notificationVolume = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		return notificationVolume == 0; 
	}
	
	/**
	 * Liefert ob die Lautstärke 0 ist
	 * @return true, falls Lautstärke 0
	 */
	public static boolean isMute() {
		// Without a MainActivity instance the device counts as not muted, so beep still plays.
		if (MainActivity.INSTANCE != null){
			return isMute(MainActivity.INSTANCE);
		}else{
			return false;
		}
	}


	public static void beep(){
		// wenn Lautstärke == 0 dann nicht weitermachen
		if (isMute()) { return; }
		// Volume is on ToneGenerator's 0 to 100 scale and is 100 unless setVolumeBtn changed it.
		// The mute test looks at the notification stream, while the tone plays on the alarm
		// stream.
		final ToneGenerator r = new ToneGenerator(AudioManager.STREAM_ALARM, mVolumeBtn);
		r.startTone(ToneGenerator.TONE_PROP_ACK, 120);
		// Released once the 120 ms tone has played.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() { r.release(); }
		}, 200);
	}

	
	public static void playSound(Context pCtx) throws IllegalArgumentException,
	SecurityException,
	IllegalStateException,
	IOException {
		// wenn Lautstärke == 0 dann nicht weitermachen
		if (isMute(pCtx)) { return; }
		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		MediaPlayer mMediaPlayer = new MediaPlayer(); 
		try {
			mMediaPlayer.setDataSource(pCtx, soundUri);
			final AudioManager audioManager = (AudioManager)pCtx.getSystemService(Context.AUDIO_SERVICE);
			// wenn Lautstärke für Alarme == 0 dann nicht weitermachen
			int vol = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
			// Checked after the notification volume, so both the notification and the alarm stream
			// must be non-zero for a sound.
			if (vol == 0) { return; }
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
			mMediaPlayer.setLooping(true);
			mMediaPlayer.prepare();
			mMediaPlayer.start();
			try{
				// Blocks the calling thread for 5 seconds. Looping keeps the notification sound going
				// for that whole time even if the sound is shorter. An interrupt ends it early.
				Thread.sleep(5000);
			}catch(Exception e){
				LogE("ALARM", e);
			}
			mMediaPlayer.stop();
		} finally {
			mMediaPlayer.release();
		}
	}


	/**
	 * Liefert ob die App im TourMode gestartet wurde.
	 */
	public static boolean isTourMode() {
		boolean res = false;
		try{
			SharedPreferences settings = MainActivity.mContext.getSharedPreferences(Parameter.PREFERENCE_NAME, Context.MODE_PRIVATE);
			res = settings.getBoolean("appmode", false);
		}catch(Exception e){
			Util.LogE("ISTOURMODE", e);
		}
		return res;
	}

	/**
	 * Zeigt einen Dialog an
	 * @param pMsg die aunzuzeigende Nachricht
	 * @param pTitle der Titel des Dialog´s
	 * @param pAction die ActionID, die abgearbeitet werden soll
	 * @param pCtx der aufrufende Context
	 */
	public static void showDialog(String pMsg, String pTitle, int pAction, Context pCtx){
		Util.beep();
		Intent dlg = new Intent(pCtx, DialogActivity.class);
		// NEW_TASK is required when pCtx is not an Activity. CLEAR_TOP closes whatever sits above
		// an already running DialogActivity in that task.
		dlg.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
		dlg.putExtra("TITLE", pTitle);
		dlg.putExtra("MESSAGE", pMsg);
		dlg.putExtra("TYPE", pAction);
		pCtx.startActivity(dlg);
	}
	/**
	 * Zeigt einen Dialog an
	 * @param pMsg die aunzuzeigende Nachricht
	 * @param pTitle der Titel des Dialog´s
	 * @param pAction die ActionID, die abgearbeitet werden soll
	 * @param pFgmt das aufrufende Fragment
	 */
	public static void showDialog(String pMsg, String pTitle, int pAction, Fragment pFgmt, int pResult){
		Util.beep();
		Intent dlg = new Intent(pFgmt.getActivity(), DialogActivity.class);
		dlg.putExtra("TITLE", pTitle);
		dlg.putExtra("MESSAGE", pMsg);
		dlg.putExtra("TYPE", pAction);
		// The result arrives in the fragment's onActivityResult with pResult as request code.
		pFgmt.startActivityForResult(dlg, pResult);
	}

	public static void showError(String pMsg, Context pCtx){
		AlertDialog.Builder builder = new AlertDialog.Builder(pCtx);
		builder.setTitle("Fehler");
		builder.setMessage(pMsg);
		builder.setPositiveButton(R.string.DlgOk, null);
		builder.show();
	}
	public static void showMessage(String pMsg, String pTitle, Context pCtx, DialogInterface.OnClickListener pYes, DialogInterface.OnClickListener pNo){
		AlertDialog.Builder builder = new AlertDialog.Builder(pCtx);
		builder.setTitle(pTitle);
		builder.setMessage(pMsg);
		builder.setPositiveButton(R.string.DlgYes, pYes);
		builder.setNegativeButton(R.string.DlgNo, pNo);
		builder.show();
	}
	public static void showMessage(String pMsg, String pTitle, Context pCtx, DialogInterface.OnClickListener pListener){
		// A Cancel button appears only when a listener is given.
		Util.showMessage(pMsg, pTitle, pCtx, pListener != null, pListener);
	}
	public static void showMessage(String pMsg, String pTitle, Context pCtx, boolean pIsCancel, DialogInterface.OnClickListener pListener){
		AlertDialog.Builder builder = new AlertDialog.Builder(pCtx);
		builder.setTitle(pTitle);
		builder.setMessage(pMsg);
		builder.setPositiveButton(R.string.DlgOk, pListener);
		if (pIsCancel) { builder.setNegativeButton(R.string.DlgCancel, null);	}
		builder.show();
	}
	
	/**
	 * Bound to the main looper so showMessageInMain can be called from any thread. The dialog uses
	 * MainActivity.INSTANCE as it is when the message is handled, and always has the title
	 * "Nachricht" and no Cancel button.
	 */
	private static Handler mMessageHandler = new Handler(Looper.getMainLooper()){
		public void handleMessage(android.os.Message inputMessage) {
			String msg = inputMessage.getData().getString("MESSAGE");
			Util.showMessage(msg, "Nachricht", 
					MainActivity.INSTANCE, null);
		}
	};
	
	public static void showMessageInMain(String pMsg, String pTitle) {
		Message msg = Message.obtain(mMessageHandler);
		Bundle data = new Bundle();
		data.putString("MESSAGE", pMsg);
		msg.setData(data);
		msg.sendToTarget();
	}
	
	public static void showMessage(String pMsg){
		try{
			// Failures such as a null context or a call from a thread without a looper are
			// swallowed, and nothing is shown.
			Toast.makeText(MainActivity.mContext, pMsg, 7000).show();
		}catch(Exception e){}
	}

	static EditText mEtMail;
	public static void inputDialog(String pMsg, String pTitle, Context pCtx, View pInput, DialogInterface.OnClickListener pListener) {
		AlertDialog.Builder alert = new AlertDialog.Builder(pCtx);

		alert
		.setTitle(pTitle)
		.setMessage(pMsg)
		.setView(pInput)
		.setPositiveButton("Ok",pListener)
		.setNegativeButton("Abbrechen",null)
		.show();
	}

	public static void showAuftragsform(final int pAufId, final int pVerId, final String pFN, final Context pCtx, final Fragment pFgmt) {
		File f = new File(Parameter.DIR_INFO);
		f.mkdirs();
		Document doc = new Document(pCtx);
		doc.syncSignature();
		final ProgressDialog dlg = ProgressDialog.show(pCtx, "Bitte warten", "Das Formular wird geladen..", true);
		// Cancelable, so the user can close the dialog while the download runs.
		dlg.setCancelable(true);
		new Thread(new Runnable() {
			
			// Runs off the UI thread. Exceptions thrown before the callback are swallowed.
			public void run() {
				try {				
					Thread.sleep(2000);
					String url = "dokument/report/auftrag/"  + pAufId + "/" + pVerId;
					// For example, pAufId 17 gives DIR_INFO + "17/bericht.pdf". The directory is
					// created first so the download can write there.
					final String path = Parameter.DIR_INFO + pAufId + "/" + "bericht.pdf";
					File dir = new File(Parameter.DIR_INFO + pAufId);
					dir.mkdirs();
					HttpTask.doDownloadFileAsStream(url, path, pCtx, new IfHttpCallback() {
						public void httpProcessed(TreeMap<String, String> pMap, Exception pExcept) {
							try {
								Log.i(Util.TAG, "callbackHttp");
								if (pExcept == null) {
									File f = new File(path); 
									Document.openPdf(f, pFgmt, Parameter.RES_AUFTRAGSFORM);
									if (dlg != null){
										dlg.dismiss();
									}
								} 
								else {
									Util.showDialog(pExcept.getMessage(), "Achtung", 0, pCtx);
								}
							} catch (Exception e) {
								Util.LogE(Util.TAG, e);
							}
						}
					});
				} catch (Exception e) {
				}
			}
		}).start();
	}
	static String mAttachment; 
	public static void askSendAsMail(String pFN, final Context pCtx) {
		// Static, so the most recent call decides which file the mail dialog sends.
		mAttachment = pFN;
		DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				try {
					if (mEtMail == null){
						mEtMail = new EditText(pCtx);
					}
					// The single EditText is reused across dialogs. A view that still has a parent
					// cannot be set into a new dialog.
					if (mEtMail.getParent() != null){
						((ViewGroup)mEtMail.getParent()).removeView(mEtMail);
					}
					mEtMail.setInputType(InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
					Util.inputDialog("E-Mail Adresse", "Eingabe", pCtx, mEtMail, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								String mail = mEtMail.getText().toString();
								if (!Util.isNullOrEmpty(mail)) {
									Util.sendMail(mAttachment, mail, pCtx);
								}
							} catch (Exception e) {
								Util.LogE("UTIL", e);
							}
						}
					});
				} catch (Exception e) {
					Util.LogE("DB", e);
				}

			}
		};

		Util.showMessage(pCtx.getString(R.string.TxtSendDocumentAsMail), pCtx.getString(R.string.BtnDocuments), 
				pCtx, yes);
	}


	static void sendMail(String pAttachment, String pTo, Context pCtx) {

		Date d = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
		String dStr = sdf.format(d);
		Intent emailIntent = new Intent(Intent.ACTION_SEND);

		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Auftragsformular/Leistungsnachweis vom " + dStr);
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{pTo});
		emailIntent.putExtra(Intent.EXTRA_TEXT, "Mit freundlichen Grüßen");
		Uri uri = Uri.fromFile(new File(pAttachment));
		emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
		emailIntent.setType("text/plain");
		pCtx.startActivity(Intent.createChooser(emailIntent,"Send email...")); 
	}

	/**
	 * Sharing files using whatsapp
	 * share the passed pdf path to intent with the share configuration
	 */
	public static void sendFileWithWhatsApp(String pFN, Context pCtx) {
	    try
	    {
	        String text = "YOUR TEXT HERE";
	        Uri img = Uri.fromFile(new File(pFN));
	        Intent whatsappIntent = new Intent(android.content.Intent.ACTION_SEND);
	        whatsappIntent.setType("application/pdf");
	        whatsappIntent.setPackage("com.whatsapp");

	        //here set a text and the file to attach
	        whatsappIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
	        whatsappIntent.putExtra(android.content.Intent.EXTRA_STREAM, img);
	        whatsappIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	        pCtx.startActivity(Intent.createChooser(whatsappIntent, "Share with"));
	    }
	    catch(Exception e)
	    {
	        Toast.makeText(pCtx, "WhatsApp not Installed", Toast.LENGTH_SHORT).show();
	    }
	}

	public static void copyFile(File src, File dst) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);
			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			// read returns -1 at end of stream. An existing dst is overwritten, and an error can
			// leave it partly written.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			out.flush();
		} catch (Exception e) {
			Util.LogE(Util.TAG, e);
		} finally {
			try {
				if (in != null) { in.close(); }
				if (out != null) { out.close(); }
			} catch (Exception e) {
			}
		}
	}
	
	public static void LogE(String pTag, Exception pExcept){
		try{
			Log.e(pTag, "EXCEPTION:   Version: " + Parameter.ET_VERSION);
			// The stack trace goes to standard error through printStackTrace, not to Log.e under
			// pTag. A null exception is ignored.
			pExcept.printStackTrace();
		} catch (Exception e){
		}
	}
	public static void LogEMsg(String pTag, String pMsg){
		try{
			Log.e("VERSION", Parameter.ET_VERSION);
			if (pMsg != null){
				Log.e(pTag, pMsg);
			}
		} catch (Exception e){ 
		}
	}

	public static String mFN=Parameter.DIR_APPL + "log.txt";
	public static String mLogLevel=null;
	public static void createLogCat(final Context pCtx, String pUsrId) {
		try {
			File fR = new File(Parameter.DIR_LOGCAT);
			fR.mkdirs();
			// Read once per process. A missing or unknown "loglevel" setting means INFO.
			if (mLogLevel == null){
				SharedPreferences settings = pCtx.getSharedPreferences(Parameter.PREFERENCE_NAME, Context.MODE_PRIVATE);
				String ll=settings.getString("loglevel", "");
				mLogLevel="I";
				if ("VERBOSE".equals(ll)){
					mLogLevel="V";
				}else if ("DEBUG".equals(ll)){
					mLogLevel="D";
				}else if ("INFO".equals(ll)){
					mLogLevel="I";
				}else if ("WARNING".equals(ll)){
					mLogLevel="W";
				}else if ("ERROR".equals(ll)){
					mLogLevel="E";
				}
			}
			Log.i("LOGCAT", "Reading LogCat");
			// -d dumps the buffer and exits, so the read loop ends. *:X keeps entries of priority
			// X and above for all tags.
			Process process = Runtime.getRuntime().exec("logcat -d -v time *:" + mLogLevel);
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(process.getInputStream()));
			StringBuilder log = new StringBuilder();
			String line = "";
			while ((line = bufferedReader.readLine()) != null) {
				log.append(line);
				log.append("\n");
			}

			// Opens in append mode, so repeated calls grow the one file until renameLogCat moves
			// it.
			BufferedOutputStream buf = new BufferedOutputStream(new FileOutputStream(new File(mFN), true));
			buf.write(log.toString().getBytes());
			buf.close();
			// Clears the buffer so the next call does not append the same lines again.
			Runtime.getRuntime().exec("logcat -c");
		} catch (Exception e) {
			Util.LogE("LOG", e);
		}
	}
	
	// benennt die LogCat-Datei um, große Dateien kommen ins Archiv
	public static void renameLogCat(final Context pCtx, String pUsrId) {
		try {
			Log.i("LOGCAT", "Rename LogCat");
			String name = "log_" + pUsrId + "_" + getDateString() + ".txt";
			String fnLog = Parameter.DIR_LOGCAT + name;
			File f = new File(mFN);
			// Files above 500000 bytes go to the archive directory and smaller ones to DIR_LOGCAT,
			// named log_<user>_yyyy-MM-dd_HH-mm-ss.txt. If mFN does not exist its length is 0 and
			// the rename does nothing.
			if (f.length() > 500000){
				File fR = new File(Parameter.DIR_ARCHIVE);
				fR.mkdirs();
				fnLog = Parameter.DIR_ARCHIVE + name;
			}
			File cf = new File(fnLog);
			f.renameTo(cf);
		} catch (Exception e) {
			Util.LogE("LOG", e);
		}
	}
}
