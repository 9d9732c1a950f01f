/*
 * Hosts the main screen, a navigation drawer whose selections either swap a fragment into the
 * container or start another activity. onCreate fixes a device ID, applies a color theme read from
 * shared preferences, creates the SQLite helper, sets up the drawer and, on a fresh start only,
 * registers for GCM. onResume and onNewIntent read NFC text tags whose content selects a vehicle
 * by its plate. Many fields are static so other classes can reach the running instance, its
 * context, the active fragment and the theme colors.
 */
package de.lorreza.et;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.widget.DrawerLayout;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.lorreza.et.base.Document;
import de.lorreza.et.base.HttpTask;
import de.lorreza.et.base.InternetStateBroadcastReceiver;
import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.et.base.Parameter;
import de.lorreza.et.base.Util;
import de.lorreza.et.dispo.DispoActivity;
import de.lorreza.et.gps.ChatService;
import de.lorreza.et.gps.GPSLogService;
import de.lorreza.et.instruction.InstructionsFragment;
import de.lorreza.et.main.TowingFragment;
import de.lorreza.et.refuel.RefuelFragment;
import de.lorreza.et.time.TimeFragment;
import de.lorreza.et.time.WorktimeFragment;
import de.lorreza.lib.R;

import java.io.IOException;
import java.util.Hashtable;
import java.util.UUID;

public class MainActivity extends Activity implements NavigationDrawerFragment.NavigationDrawerCallbacks {
	/**
	 * Replaced whenever a drawer entry swaps the container; onActivityResult and NFC handling
	 * forward to whichever fragment is held here.
	 */
	public static Fragment mActiveFragment;
	public static MainActivity INSTANCE = null;
	/**
	 * True only between onResume and onPause.
	 */
	public static boolean IsInstanceActive = false;
	public static TimeFragment mTimeFragment = null;
	public static int ET_THEME;
	public static Context mContext;
	public static String TAG = "MainActivity";
	/**
	 * Either the telephony device ID or, when that is null, a random UUID persisted in
	 * preferences.
	 */
	public static String IMEI;

	/**
	 * The four colors are filled in onCreate from theme attributes after setTheme, so they follow
	 * the chosen theme.
	 */
	public static int COLOR1;
	public static int COLOR2;
	public static int COLOR_TXT;
	public static int COLOR_TXTINV;
	/**
	 * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
	 */
	private NavigationDrawerFragment mNavigationDrawerFragment;

	/**
	 * Used to store the last screen title. For use in {@link #restoreActionBar()}.
	 */
	private CharSequence mTitle;

	/**
	 * Logoff sequence run after the user confirms. Each step has its own try so a failure in one
	 * still lets the later steps run.
	 */
	private DialogInterface.OnClickListener callbackAbmelden = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			try {
				Log.i("ACTION", "Button: BtnAbmelden: ...........................");
			} catch (Exception ex) {
				Util.LogE(TAG, ex);
				return;
			}

			// Stop GPS tracker
			try {
				GPSLogService.stop();
			} catch (Exception ex) {
				// ignore exception
			}
			// Stop ChatService
			try {
				ChatService.stop();
			} catch (Exception ex) {
				// ignore exception
			}

			// Turn Fax off
			try {
				// The OFF state is stored locally before the server is told, and the current order
				// setting is cleared.
				MySQLiteHelper mysql=MySQLiteHelper.getInstance();
				String faxOnOff="OFF";
				mysql.setSettings(MySQLiteHelper.SETTING_CURRENT_FAXEMPFANG,faxOnOff);
				HttpTask.getRow("mobil/fax/" + faxOnOff, null, INSTANCE, null);
				mysql.setSettings(MySQLiteHelper.SETTING_CURRENT_AUFTRAG, "");
			} catch (Exception e) {
			}

			// Logout from server
			try {
				HttpTask.logout(mContext);
			} catch (Exception ex) {
				// ignore exception
			}

			// Disable receiver
			try {
				// Flag 0 (no DONT_KILL_APP) lets the system stop the app's process when the
				// component state changes.
				PackageManager pm = mContext.getPackageManager();
				ComponentName component = new ComponentName(mContext, InternetStateBroadcastReceiver.class);
				pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
			} catch (Exception e) {
			}

		} //onClick
	}; //Abmelden

	GoogleCloudMessaging mGcm;

	/**
	 * GCM sender ID.
	 */
	String SENDER_ID = "YOUR_GCM_SENDER_ID";

	public static final String PROPERTY_REG_ID = "et_registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	/**
	 * Static so that sendRegistrationIdToBackend can read the ID without an instance.
	 */
	private static String mRegId;

	private NfcAdapter mNfcAdapter;
	private IntentFilter[] mNdefExchangeFilters;
	private PendingIntent mNfcPendingIntent;

	/**
	 * Request code passed to the Play Services error dialog.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		INSTANCE = this;
		mContext = getApplicationContext();

		//####### Get IMEI
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// getDeviceId can return null, in which case the persisted UUID is used instead.
		IMEI = telephonyManager.getDeviceId(); // String with IMEI
		if (IMEI == null) {
			IMEI = getRandomUUID();
		}

		Document.mkDirs();

		//###### Save IMEI in shared preferences
		SharedPreferences sharedPref = mContext.getSharedPreferences(Parameter.PREFERENCE_NAME, Context.MODE_PRIVATE);
		// Stored under "imei" so the ID is available from the shared preferences.
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("imei", IMEI);
		editor.commit();

		//####### Create SQLite database if required ------------------------------------------------------------------------------------------------------------------
		new MySQLiteHelper(this);

		//####### Set theme ------------------------------------------------------------------------------------------------------------------
		String color = sharedPref.getString("color", "");
		// The TCS flag overrides the color preference; an unrecognised or empty color matches no
		// branch and leaves ET_THEME as it was.
		if (Parameter.IS_TCS) {
			ET_THEME = R.style.AppThemeTcs;
		} else if ("blau".equals(color)) {
			ET_THEME = R.style.AppThemeBlue;
		} else if ("violett".equals(color)) {
			ET_THEME = R.style.AppThemeViolett;
		} else if ("grün".equals(color)) {
			ET_THEME = R.style.AppThemeGreen;
		} else if ("orange".equals(color)) {
			ET_THEME = R.style.AppThemeOrange;
		} else if ("rot".equals(color)) {
			ET_THEME = R.style.AppThemeRed;
		}
		// The theme must be set before setContentView so the inflated layout and the attributes
		// resolved below use it.
		setTheme(ET_THEME);
		// One TypedValue is reused; its data is copied into the static field after each resolve.
		TypedValue typedValue = new TypedValue();
		// Extract myColor1/myColor2 depending on the theme styles
		getTheme().resolveAttribute(R.attr.myColor1, typedValue, true);
		COLOR1 = typedValue.data;
		getTheme().resolveAttribute(R.attr.myColor2, typedValue, true);
		COLOR2 = typedValue.data;
		getTheme().resolveAttribute(R.attr.myColorTxt, typedValue, true);
		COLOR_TXT = typedValue.data;
		getTheme().resolveAttribute(R.attr.myColorTxtInv, typedValue, true);
		COLOR_TXTINV = typedValue.data;

		setContentView(R.layout.activity_main);

		mTitle = getTitle();

		// Set up the drawer.
		mNavigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);
		// The drawer fragment may be missing from the layout, so setup is skipped then.
		if (mNavigationDrawerFragment != null) {
			mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
		}

		//####### Check preferences ------------------------------------------------------------------------------------------------------------------
		try {
			if (Parameter.IS_TCS) {
				SettingsFragment.checkSaveDefaultPreferencesTCS(this);
			}
		} catch (Exception ex) {
			Util.LogE("MAIN", ex);
		}

		// ####### Check device for Play Services APK. If check succeeds, proceed with GCM registration.-----------------------------------------------------------
		if (savedInstanceState == null) {
			if (checkPlayServices()) {
				mGcm = GoogleCloudMessaging.getInstance(this);
				mRegId = getRegistrationId(mContext);

				// Empty means no stored ID or an ID saved under another app version, so a new one
				// is requested.
				if (mRegId.isEmpty()) {
					registerInBackground();
				}
			} else {
				Log.i(TAG, "No valid Google Play Services APK found.");
			}
		}

		//####### NFC init -----------------------------------------------------------------------------------------------------------------------------
		initNFC();

		//####### Show message if auftrag is there
		GPSLogService.checkAuftragNotification();

	}

	/**
	 * Generates the UUID once and saves it under "uuid", so later launches return the same value.
	 * It relies on mContext, which onCreate sets before calling here.
	 */
	private String getRandomUUID() {
		SharedPreferences sharedPref = mContext.getSharedPreferences(Parameter.PREFERENCE_NAME, Context.MODE_PRIVATE);
		String imei = sharedPref.getString("uuid", null);
		if (imei == null) {
			UUID uuid = UUID.randomUUID();
			imei = uuid.toString();

			sharedPref = mContext.getSharedPreferences(Parameter.PREFERENCE_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString("uuid", imei);
			editor.commit();
		}
		return imei;
	}


	// NFC --------------------------------------------------------------------------------------------------------------------
	private void initNFC() {
		try {
			mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
			// The intent relaunches this activity with SINGLE_TOP and CLEAR_TOP, so a discovered
			// tag reaches the existing instance through onNewIntent.
			mNfcPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP), 0);
		} catch (Exception ex) {
			Util.LogE(TAG, ex);
		}
	}

	private void resumeNFC() {
		try {
			// Dispatch is enabled only when an adapter exists and NFC is switched on; the null
			// filters and tech lists let every tag through.
			if (mNfcAdapter != null && mNfcAdapter.isEnabled()) {
				mNfcAdapter.enableForegroundDispatch(this, mNfcPendingIntent, null, null);
			}
		} catch (Exception ex) {
			Util.LogE(TAG, ex);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		try {
			String action = intent.getAction();
			if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
				// Only the first record of the first message is read.
				Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
				if (rawMsgs != null) {
					NdefRecord rec = ((NdefMessage) rawMsgs[0]).getRecords()[0];
					byte[] payload = rec.getPayload();
					// Raw decoding kept as a fallback for the error message below.
					String ndefContent = new String(payload);

					try {
						// Get the Text Encoding
						String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16";

						// Get the Language Code
						int languageCodeLength = payload[0] & 0x3F;
						new String(payload, 1, languageCodeLength, "US-ASCII");

						// e.g. "en"

						// Get the Text
						ndefContent = new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);

						// e.g. "A-SD-123"

						Util.showMessage(ndefContent);
						MySQLiteHelper db = MySQLiteHelper.getInstance();
						// A result of 0 means no vehicle matched the tag text.
						int fhz = db.setSelectedFahrzeugFromKennzeichen(ndefContent);
						if (fhz == 0) {
							Util.showMessage(getString(R.string.MsgMainVehicleMissing) + ":\n" + ndefContent, getString(R.string.MsgMainVehicleSelection), mContext, null);
						} else {
							String url = "mobil/fahrzeug/" + fhz;
							// The selected vehicle ID is posted to the server, and an open
							// TowingFragment refreshes its vehicle spinner.
							HttpTask.doPost(null, url, mContext, true, Util.callbackHttp);
							if (mActiveFragment instanceof TowingFragment) {
								((TowingFragment) mActiveFragment).refreshSpFahrzeug();
							}
						}
					} catch (Exception ex) {
						Util.LogE(TAG, ex);
						// Any parse or database error shows the raw payload text instead.
						Util.showMessage("Tag Contains " + ndefContent, "NFC", INSTANCE, null);
					}
				}
			}
		} catch (Exception ex) {
			Util.LogE(TAG, ex);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy.............................................................");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Repeated on each resume; it may show a recovery dialog or finish the activity.
		checkPlayServices();
		IsInstanceActive = true;

		//####### Show message if auftrag is there
		GPSLogService.checkAuftragNotification();

		//####### Should NFC be active?
		SharedPreferences sharedPref = mContext.getSharedPreferences(Parameter.PREFERENCE_NAME, Context.MODE_PRIVATE);
		// NFC stays off unless the "usenfc" preference is true.
		boolean useNFC = sharedPref.getBoolean("usenfc", false);
		if (useNFC) {
			resumeNFC();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		IsInstanceActive = false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A settings result asks the user to restart and finishes the activity on confirmation;
		// every other request code goes to the active fragment.
		if (requestCode == Parameter.RES_SETTINGS) {
			Util.showMessage(getString(R.string.MsgMainRestartApp), getString(R.string.MsgMainParameterChanged), this, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					MainActivity.INSTANCE.finish();
				} // onClick
			}); // Save
		} else {
			mActiveFragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onNavigationDrawerItemSelected(int position) {
		// Defaults to 1, the tasks screen, when the drawer fragment or item is missing.
		int entry=1;
		FragmentManager fragmentManager;
		if (mNavigationDrawerFragment != null && mNavigationDrawerFragment.getItem(position) != null) {
			entry=mNavigationDrawerFragment.getItem(position).getValue();
		}

		// Task --------------------------------------------------------------
		if (entry==1) {
			fragmentManager = getFragmentManager();
			mActiveFragment = new TowingFragment();
			fragmentManager.beginTransaction().replace(R.id.container, mActiveFragment).commit();
			// mTitle is shown by restoreActionBar when the options menu is next built.
			mTitle = "";

			// Arbeitszeit --------------------------------------------------------------
		} else if (entry==8) {
			fragmentManager = getFragmentManager();
			mActiveFragment = new WorktimeFragment();
			fragmentManager.beginTransaction().replace(R.id.container, mActiveFragment).commit();
			mTitle = "et360\u00b0: Arbeitszeiten";

			// Instruktion --------------------------------------------------------------
		} else if (entry==2) {
			fragmentManager = getFragmentManager();
			mActiveFragment = new InstructionsFragment();
			fragmentManager.beginTransaction().replace(R.id.container, mActiveFragment).commit();
			mTitle = "et360\u00b0: Arbeitsanweisungen";

			// Refuel --------------------------------------------------------------
		} else if (entry==3) {
			fragmentManager = getFragmentManager();
			mActiveFragment = new RefuelFragment();
			fragmentManager.beginTransaction().replace(R.id.container, mActiveFragment).commit();
			mTitle = "et360\u00b0: Tanken";

			// Dispo --------------------------------------------------------------
		} else if (entry==4) {
			// Dispo and settings open separate activities and leave mActiveFragment unchanged.
			Intent myIntent = new Intent(mContext,DispoActivity.class);
			startActivity(myIntent);

			// Program --------------------------------------------------------------
		} else if (entry==5) {
			fragmentManager = getFragmentManager();
			mActiveFragment = new ProgramFragment();
			fragmentManager.beginTransaction().replace(R.id.container, mActiveFragment).commit();
			mTitle = "et360\u00b0: Programmfunktionen";

			// Settings --------------------------------------------------------------
		} else if (entry==6) {
			Intent myIntent = new Intent();
			myIntent.setClass(mContext, SettingsActivity.class);
			startActivityForResult(myIntent, Parameter.RES_BTNSETTINGS);

			// Logoff --------------------------------------------------------------
		} else if (entry==7) {
			// Logoff runs only after the confirmation dialog calls callbackAbmelden.
			Util.showMessage(getString(R.string.MsgMainLogoff), getString(R.string.MsgMainLogoffTitle), this, callbackAbmelden);
		}
	}


	public void onSectionAttached(int number) {
	}

	public void restoreActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(mTitle);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The title is restored only when a drawer fragment exists and is closed; otherwise the
		// default menu handling applies.
		if (mNavigationDrawerFragment != null && !mNavigationDrawerFragment.isDrawerOpen()) {
			// Only restore the action bar if the drawer is not showing.
			// Otherwise, let the drawer decide what to show in the action bar.
			restoreActionBar();
			return true;
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.

		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);

	}


	// GCM MEthoden
	/**
	 * Check the device to make sure it has the Google Play Services APK. If
	 * it doesn't, display a dialog that allows users to download the APK from
	 * the Google Play Store or enable it in the device's system settings.
	 */
	private boolean checkPlayServices() {
		// Returns true only for SUCCESS. A recoverable error shows the Play Services dialog; an
		// unrecoverable one finishes the activity.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i(TAG, "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}


	private String getRegistrationId(Context context) {
		// Reads from a preferences file named after this class, separate from
		// Parameter.PREFERENCE_NAME.
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i(TAG, "Registration not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * @return Application's {@code SharedPreferences}.
	 */
	private SharedPreferences getGCMPreferences(Context context) {
		// The registration ID is persisted in shared preferences.
		return getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	/**
	 * Uses the same file name as getGCMPreferences, so after removal the next fresh onCreate
	 * registers again.
	 */
	public static void deleteRegistrationId(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(PROPERTY_REG_ID);
		editor.commit();
	}

	private static int getAppVersion(Context context) {
		try {
			// The versionCode is what storeRegistrationId saves and getRegistrationId compares
			// against.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Stores the registration ID and the app versionCode in the application's
	 * shared preferences.
	 */
	private void registerInBackground() {
		// Runs on the thread-pool executor so the blocking registration and waits stay off the UI
		// thread.
		new AsyncTask<Void, String, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					Log.i(TAG,"Register for GCM.........................................");
					if (mGcm == null) {
						mGcm = GoogleCloudMessaging.getInstance(mContext);
					}
					// Blocking network call; an IOException skips sending and storing.
					mRegId = mGcm.register(SENDER_ID);
					msg = "Device registered, registration ID=" + mRegId;

					// Wait some time till user is logged in... then store regId in database
					int i;
					// Waits up to six checks ten seconds apart, about 60 seconds, for the user to
					// be logged in.
					for (i=0;i<6;i++) {
						if (!HttpTask.isLoggedIn(mContext)) {
							try {Thread.sleep(10000);} catch (Exception ex) {} // Pause execution for 10 seconds
						} else {
							break;
						}
					}

					// only send if the user logged in while waiting
					if (i<6) {
						sendRegistrationIdToBackend();
						storeRegistrationId(mContext, mRegId);
					}
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	}

	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 *
	 * @param context application's context.
	 * @param regId   registration ID
	 */
	private void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		Log.i(TAG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}


	/**
	 * Sends the registration ID to the server over HTTP.
	 */
	public static void sendRegistrationIdToBackend() {
		// Does nothing when there is no ID. Otherwise it posts the ID with the phone type "AND" to
		// the gcm endpoint.
		if (!Util.isNullOrEmpty(mRegId)) {
			Hashtable<String, String> ht = new Hashtable<String, String>();
			ht.put("MRG_REGID", mRegId);
			ht.put("MRG_PHONE_TYPE", "AND");

			HttpTask task = new HttpTask(HttpTask.REQ.POST, INSTANCE, true, false);
			task.setPostData(ht);
			task.execute("mobil/gcm/regid");
		}
	}

}
