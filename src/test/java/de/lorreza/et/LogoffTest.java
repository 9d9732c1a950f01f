/*
 * Checks the dispatcher's logoff. Fax reception is first switched on, then the logoff is made
 * through the drawer. It must switch fax reception off on the backend and in the settings, stop
 * the GPS service, clear the stored session and finish the activity. It must also disable the
 * connectivity receiver and end the session on the backend. The GPS service is built from the
 * intent the app started, so the test can see it stop itself.
 */
package de.lorreza.et;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.util.Scanner;

import de.lorreza.et.base.InternetStateBroadcastReceiver;
import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.et.gps.GPSLogService;
import de.lorreza.lib.R;

@RunWith(RobolectricTestRunner.class)
public class LogoffTest {
	backend.Backend server;

	@Before public void up() throws Exception { server = backend.Backend.start(0); }
	@After public void down() { server.stop(); }

	@Test
	public void logoffStopsServicesSwitchesFaxOffAndEndsTheSession() throws Exception {
		MainActivity a = User.startWithoutSync(server, "dispo", "geheim3");
		Intent gps = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// The service started after login is built and started from its intent, so logoff has a
		// running service to stop.
		GPSLogService service = Robolectric.buildService(GPSLogService.class, gps).create().startCommand(0, 1).get();
		User.drawer(a, R.string.TxtNavProgram);
		Button fax = a.findViewById(R.id.BtnFaxEmpfang);
		// A long press toggles fax reception; the wait on the button text covers the asynchronous
		// switch.
		fax.performLongClick();
		Screen.waitFor(() -> a.getString(R.string.TxtFaxOn).equals(fax.getText().toString()), 10000);
		// The session is read before logoff clears the stored value, because the test later uses
		// it to query the backend.
		String session = User.pref("lastsession");

		User.drawer(a, R.string.TxtNavLogoff);
		User.ok(Screen.shown(a.getString(R.string.MsgMainLogoff)));
		// The third users row on the backend must show AKT_FAXEMPFANG as OFF.
		Screen.waitFor(() -> "OFF".equals(server.rows("users").get(2).optString("AKT_FAXEMPFANG")), 10000);
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals("OFF", MySQLiteHelper.getInstance().getSettings(MySQLiteHelper.SETTING_CURRENT_FAXEMPFANG));
		assertEquals("", User.pref("lastsession"));
		assertTrue(a.isFinishing());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, a.getPackageManager()
				.getComponentEnabledSetting(new ComponentName(a, InternetStateBroadcastReceiver.class)));
		// The old session is tried against an endpoint until the backend answers NO_SESSION.
		Screen.waitFor(() -> read("http://127.0.0.1:" + server.port() + "/mobil/maxversion?session=" + session).contains("NO_SESSION"), 10000);
	}

	private static String read(String url) {
		try (Scanner s = new Scanner(new URL(url).openStream(), "UTF-8")) {
			// The \A delimiter matches only the start of input, so next() returns the whole
			// response body.
			return s.useDelimiter("\\A").next();
		} catch (Exception e) {
			// Any failure, including a refused connection, gives an empty string, so the wait
			// keeps polling instead of failing.
			return "";
		}
	}
}
