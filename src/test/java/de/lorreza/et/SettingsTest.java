/*
 * Checks the settings screen that the drawer opens. settings() taps the drawer entry, waits for
 * the started SettingsActivity intent, builds that activity and takes its PreferenceFragment from
 * the content view. summaries() joins key=summary for every key in KEYS in a fixed order, so one
 * string compare covers all nineteen preferences. The tests compare these summaries after a login
 * without sync and after a TCS launch. A third test expects settings opened from the login dialog
 * to end in a restart prompt that finishes the activity.
 */
package de.lorreza.et;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.lorreza.lib.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * summaries() follows this order, and the expected strings list the keys in the same order; a
	 * key without a preference makes findPreference return null and the test fail.
	 */
	static final String[] KEYS = {"host", "host2", "port_http", "port_https", "port_notification", "https", "pushmode", "appmode",
		"gps_query_time", "color", "loglevel", "imagetransfer", "usenfc", "volume", "volumebutton", "updatepath", "tel_disponent", "apapp", "obd2"};
	backend.Backend server;

	@Before public void up() throws Exception { server = backend.Backend.start(0); }
	@After public void down() { server.stop(); }

	/** Taps Einstellungen in the drawer and shows the settings screen the app starts. */
	private static PreferenceFragment settings(MainActivity a) throws Exception {
		User.drawer(a, R.string.TxtNavSettings);
		Intent i = Screen.waitForStarted(SettingsActivity.class, 10000);
		// The drawer only starts the activity; building it with the started intent runs its setup
		// and adds the fragment.
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, i).setup().get();
		return (PreferenceFragment) s.getFragmentManager().findFragmentById(android.R.id.content);
	}

	private static String summaries(PreferenceFragment f) {
		StringBuilder sb = new StringBuilder();
		// Each entry is "key=summary "; an empty summary leaves nothing after "=", as host2 shows,
		// and trim removes only the last space.
		for (String k : KEYS) sb.append(k).append('=').append(f.findPreference(k).getSummary()).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void everyPreferenceIsShownWithItsSummaryAndAChangeWithItsNewOne() throws Exception {
		MainActivity a = User.startWithoutSync(server, "fahrer1", "geheim1");
		PreferenceFragment f = settings(a);
		int p = server.port();
		// The ports follow from the server's port p as p, p+1 and p+2; with p = 5000 the text
		// reads port_http=5000 port_https=5001 port_notification=5002.
		assertEquals("host=127.0.0.1 host2= port_http=" + p + " port_https=" + (p + 1) + " port_notification=" + (p + 2)
				+ " https=false pushmode=Comet appmode=false gps_query_time=300 color=orange loglevel=DEBUG imagetransfer=false"
				+ " usenfc=false volume=100 volumebutton=100 updatepath=http://updates.example/uploads/app.apk tel_disponent= apapp="
				+ " obd2=org.prowl.torquefree", summaries(f));
		((ListPreference) f.findPreference("color")).setValue("rot");
		// Setting the value through the preference is expected to update both the summary and the
		// stored value read back by User.pref.
		assertEquals("rot", f.findPreference("color").getSummary());
		assertEquals("rot", User.pref("color"));
		((SwitchPreference) f.findPreference("usenfc")).setChecked(true);
		// A switch's summary is expected to show its state as the text "true".
		assertEquals("true", f.findPreference("usenfc").getSummary());
	}

	@Test
	public void tcsStartShowsTheTcsDefaults() throws Exception {
		MainActivity a = Screen.launch(TCSMainActivity.class);
		String s = summaries(settings(a));
		// Without any login, the TCS launcher is expected to carry its own host and fixed ports
		// 8400 to 8402, not the local server's.
		assertTrue(s, s.startsWith("host=server.example host2= port_http=8400 port_https=8401 port_notification=8402 https=false pushmode=Comet"));
		assertTrue(s, s.contains(" color=orange ") && s.contains(" updatepath=http://updates.example/uploads/app2.apk "));
	}

	@Test
	public void settingsFromTheLoginDialogAskForARestart() throws Exception {
		MainActivity a = Screen.launch(ETMainActivity.class);
		User.setup(server.port());
		User.typeLogin("aaa", "");
		// A login as aaa with an empty password is expected to start the settings screen.
		Intent i = Screen.waitForStarted(SettingsActivity.class, 10000);
		// Returning RESULT_CANCELED from settings is enough to raise the restart prompt, and
		// confirming it finishes the main activity.
		shadowOf(a).receiveResult(i, Activity.RESULT_CANCELED, null);
		User.ok(Screen.shown(a.getString(R.string.MsgMainRestartApp)));
		assertTrue(a.isFinishing());
	}
}
