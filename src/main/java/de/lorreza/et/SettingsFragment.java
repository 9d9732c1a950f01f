/*
 * Shows the app's preferences, stored under Parameter.PREFERENCE_NAME, with each entry's current
 * value as its summary. On creation it points the preference manager at that file, loads the XML
 * screen and copies every stored value into the summaries. While the screen is resumed, a change
 * listener refreshes the summary of whichever entry changed. A static helper writes a complete set
 * of TCS defaults, but only when no host is stored yet.
 */
package de.lorreza.et;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.preference.TwoStatePreference;

import de.lorreza.et.base.Parameter;
import de.lorreza.et.base.Util;
import de.lorreza.lib.R;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener 
{
   @Override
   public void onCreate(Bundle savedInstanceState) 
   {
      super.onCreate(savedInstanceState);
      
      // Setzen des benutzertspezifischen Namen
      getPreferenceManager().setSharedPreferencesName(Parameter.PREFERENCE_NAME);
      
      // xml-Datei anhängen
      addPreferencesFromResource(R.xml.preferences);
      
      // Benutzerwerte anzeigen
      loadPref();
   }

   /**
    * Each fallback here only fills a summary and is never written back; a key that the XML does
    * not declare would make findPreference return null and fail at setSummary.
    */
   private void loadPref() 
   {
	   // Reads through MainActivity.mContext, which opens the same named file that the preference
	   // manager was set to.
	   SharedPreferences sp = MainActivity.mContext.getSharedPreferences(Parameter.PREFERENCE_NAME, Context.MODE_PRIVATE);
	   
	   // EditTextPreference
	   EditTextPreference txtPref = (EditTextPreference) findPreference("host");
	   txtPref.setSummary(sp.getString("host", ""));
	   
	   txtPref = (EditTextPreference) findPreference("host2");
	   txtPref.setSummary(sp.getString("host2", ""));
	   
	   txtPref = (EditTextPreference) findPreference("port_http");
	   txtPref.setSummary(sp.getString("port_http", ""));
	   
	   txtPref = (EditTextPreference) findPreference("port_https");
	   txtPref.setSummary(sp.getString("port_https", ""));
	   
	   txtPref = (EditTextPreference) findPreference("port_notification");
	   txtPref.setSummary(sp.getString("port_notification", ""));

		SwitchPreference sp_https = (SwitchPreference) findPreference("https");
		// Switch summaries show the stored boolean as "true" or "false", which defaults to "false"
		// when unset.
		sp_https.setSummary(String.valueOf(sp.getBoolean("https", false)));

	   // Mobil-Mode
	   SwitchPreference ePref = (SwitchPreference) findPreference("appmode");
	   ePref.setSummary(String.valueOf(sp.getBoolean("appmode", false)));

		// Push-Mode
		ListPreference lst_pref = (ListPreference) findPreference("pushmode");
		lst_pref.setSummary(sp.getString("pushmode", "Comet"));
		
		// GPS Abfrageintervall
		lst_pref = (ListPreference) findPreference("gps_query_time");
		lst_pref.setSummary(sp.getString("gps_query_time", "10"));
		
		// Farbe
		lst_pref = (ListPreference) findPreference("color");
		lst_pref.setSummary(sp.getString("color", "blau"));

		// Loglevel
		lst_pref = (ListPreference) findPreference("loglevel");
		lst_pref.setSummary(sp.getString("loglevel", ""));
		
	   // SwitchPreference
	   ePref = (SwitchPreference) findPreference("imagetransfer");
	   ePref.setSummary(String.valueOf(sp.getBoolean("imagetransfer", false)));

	   // SwitchPreference
	   ePref = (SwitchPreference) findPreference("usenfc");
	   ePref.setSummary(String.valueOf(sp.getBoolean("usenfc", false)));
      
      // EditTextPreference
      EditTextPreference ePref2 = (EditTextPreference) findPreference("updatepath");
      ePref2.setSummary(sp.getString("updatepath", "http://updates.example/uploads/app.apk"));
      
      // EditTextPreference
      ePref2 = (EditTextPreference) findPreference("tel_disponent");
      ePref2.setSummary(sp.getString("tel_disponent", ""));
      
      // ListPreference
      ListPreference lstPref = (ListPreference) findPreference("volume");
      lstPref.setSummary(sp.getString("volume", "Laut"));
      
      // Lauter, wenn Volume-Knopf betätigt
      lstPref = (ListPreference) findPreference("volumebutton");
      lstPref.setSummary(sp.getString("volumebutton", "Laut"));

      // EditTextPreference
      ePref2 = (EditTextPreference) findPreference("apapp");
      ePref2.setSummary(sp.getString("apapp", ""));
      
      // EditTextPreference
      ePref2 = (EditTextPreference) findPreference("obd2");
      ePref2.setSummary(sp.getString("obd2", "org.prowl.torquefree"));
   }

   /**
    * Call before the settings are read; an empty or missing host is the only trigger, so an
    * existing host leaves every other key untouched even when those keys are unset.
    */
   public static void checkSaveDefaultPreferencesTCS(Context ctx)
   {
      SharedPreferences sharedPref = ctx.getSharedPreferences(Parameter.PREFERENCE_NAME, Context.MODE_PRIVATE);

      // Defaultwerte setzen, wenn noch nicht belegt (Host)
      String host = sharedPref.getString("host", "");
      if (Util.isNullOrEmpty(host)) {
         SharedPreferences.Editor editor = sharedPref.edit();
         editor.putString("host", "server.example");
         editor.putString("host2", "");
         editor.putString("port_http", "8400");
         editor.putString("port_https", "8401");
         editor.putString("port_notification", "8402");
         editor.putBoolean("https", false);
         editor.putBoolean("appmode", false);
         editor.putString("pushmode", "Comet");
         editor.putString("gps_query_time", "300");
         editor.putString("color", "orange");
         editor.putString("loglevel", "DEBUG");
         editor.putBoolean("imagetransfer", false);
         editor.putBoolean("usenfc", false);
         editor.putString("updatepath", "http://updates.example/uploads/app2.apk");
         editor.putString("tel_disponent", "");
         // The keys "volumebutton" and "apapp" are not among the defaults written here.
         editor.putString("volume", "100");
         editor.putString("obd2", "");
         // commit writes synchronously, so the values are stored before this method returns.
         editor.commit();
      }
   }


   @Override
   public void onResume() {
       super.onResume();
       // The listener is registered only while the fragment is resumed, and onPause removes it
       // again.
       getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
   }

	@Override
	public void onPause() {
	    super.onPause();
	    getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// A key that has no entry on this screen gives null, which fails every instanceof test, so
		// nothing is updated.
		Preference pref = findPreference(key);
		if ( pref instanceof EditTextPreference ) {
      	EditTextPreference etp = (EditTextPreference) pref;
      	pref.setSummary(etp.getText());
		}
		else if ( pref instanceof ListPreference) {
      	ListPreference lp = (ListPreference) pref;
      	pref.setSummary(lp.getValue());
		}
		else if ( pref instanceof TwoStatePreference) {
         // SwitchPreference is a TwoStatePreference, so switches land here and show "true" or
         // "false".
         pref.setSummary("" + sharedPreferences.getBoolean(key, false));
		}
	}
}
