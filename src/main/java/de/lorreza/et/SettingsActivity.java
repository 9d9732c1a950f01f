package de.lorreza.et;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

/**
 * Shows SettingsFragment. The callers take any return as the end of editing, so no result is set.
 */
public class SettingsActivity extends Activity {
	private static String TAG = "SettingsActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate...................................");
		setTheme(MainActivity.ET_THEME);

		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
		}
	}

	/**
	 * The server host name of pref "host", without scheme and port; the callers add both.
	 */
	public static String getHost(SharedPreferences sharedPref) {
		return sharedPref.getString("host", "");
	}
}
