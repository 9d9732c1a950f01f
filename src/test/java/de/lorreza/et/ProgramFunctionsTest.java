/*
 * Tests of the program page in the navigation drawer. A dispatcher login shows the ADAC TAN and
 * fax buttons: the tests request a TAN for a branch and set it, and switch fax reception on and
 * off on the server and in the local settings. A driver login tests the update path. The backend
 * offers a newer version and serves the package, and the app starts an installer, either from the
 * update button or after the note shown at login. Every test begins by opening the page through
 * open().
 */
package de.lorreza.et;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.zip.ZipFile;

import de.lorreza.et.base.DialogActivity;
import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.et.base.Parameter;
import de.lorreza.et.dispo.AdacTanActivity;
import de.lorreza.lib.R;

@RunWith(RobolectricTestRunner.class)
public class ProgramFunctionsTest {
	backend.Backend server;
	MainActivity a;

	@Before public void up() throws Exception { server = backend.Backend.start(0); }
	@After public void down() { server.stop(); }

	private void open(MainActivity main) {
		a = main;
		User.drawer(a, R.string.TxtNavProgram);
	}

	@Test
	public void adacTanIsAskedForAndSet() throws Exception {
		open(User.loginAgain(server, "dispo", "geheim3", false));
		View btn = a.findViewById(R.id.BtnAdacTan);
		assertEquals(View.VISIBLE, btn.getVisibility());
		btn.performLongClick();
		// Robolectric only records started activities, so the activity is built from the recorded
		// intent.
		AdacTanActivity t = Robolectric.buildActivity(AdacTanActivity.class, Screen.waitForStarted(AdacTanActivity.class, 10000)).setup().get();
		((Spinner) t.findViewById(R.id.spfiliale)).setSelection(1);
		t.findViewById(R.id.BtnAskForTan).performLongClick();
		Screen.waitFor(() -> Screen.shown("Eine TAN wurde angefordert!") != null, 10000);
		// The TAN typed in is the one the backend generated for branch 2.
		String tan = server.tan(2);
		((EditText) t.findViewById(R.id.etTan)).setText(tan);
		t.findViewById(R.id.BtnSetTan).performLongClick();
		Screen.waitFor(() -> Screen.shown("Die neue TAN wurde gesetzt!") != null, 10000);
		assertEquals("2", server.rows("tan").get(0).getString("FIL_ID"));
		assertEquals(tan, server.rows("tan").get(0).getString("TAN"));
	}

	@Test
	public void faxReceptionIsSwitchedOnAndOff() throws Exception {
		open(User.loginAgain(server, "dispo", "geheim3", false));
		Button fax = a.findViewById(R.id.BtnFaxEmpfang);
		assertEquals(View.VISIBLE, fax.getVisibility());
		assertEquals(a.getString(R.string.TxtFaxOff), fax.getText().toString());
		fax.performLongClick();
		Screen.waitFor(() -> a.getString(R.string.TxtFaxOn).equals(fax.getText().toString()), 10000);
		// Users row 2 on the server and the local setting must both show ON.
		assertEquals("ON", server.rows("users").get(2).getString("AKT_FAXEMPFANG"));
		assertEquals("ON", MySQLiteHelper.getInstance().getSettings(MySQLiteHelper.SETTING_CURRENT_FAXEMPFANG));
		fax.performLongClick();
		Screen.waitFor(() -> a.getString(R.string.TxtFaxOff).equals(fax.getText().toString()), 10000);
		assertEquals("OFF", server.rows("users").get(2).getString("AKT_FAXEMPFANG"));
	}

	/** The update of the version the server offers comes from the server replacement itself. */
	private void offerUpdate(MainActivity main) {
		// updatepath points at the backend's own /uploads/app.apk, so the package download also
		// comes from the test server.
		server.setMaxVersion("3.2.77.0");
		main.getSharedPreferences(Parameter.PREFERENCE_NAME, Context.MODE_PRIVATE).edit()
				.putString("updatepath", "http://127.0.0.1:" + server.port() + "/uploads/app.apk").commit();
	}

	/** Waits for the installer the app starts, and checks that it gets the package of the offered version. */
	private static void installerGetsTheNewVersion() throws Exception {
		Intent installer = Screen.waitForStarted(i -> "application/vnd.android.package-archive".equals(i.getType()), 10000);
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		// The installer's data Uri is a local file path, and the file must be a zip whose
		// version.txt holds the offered version.
		try (ZipFile apk = new ZipFile(new File(installer.getData().getPath()))) {
			assertEquals("3.2.77.0", new String(apk.getInputStream(apk.getEntry("version.txt")).readAllBytes()));
		}
	}

	@Test
	public void updateDownloadsThePackageAndStartsTheInstaller() throws Exception {
		open(User.startSynced(server, "fahrer1", "geheim1"));
		offerUpdate(a);
		a.findViewById(R.id.BtnUpdateET).performLongClick();
		User.ok(Screen.shown(a.getString(R.string.MsgUpdateInstall)));
		installerGetsTheNewVersion();
		// After the update starts, the local DB_SYNC_OK setting reads "N".
		assertEquals("N", MySQLiteHelper.getInstance().getSettings(MySQLiteHelper.SETTING_DB_SYNC_OK));
	}

	@Test
	public void newVersionOfferedAtLoginIsInstalledAfterTheNote() throws Exception {
		a = Screen.launch(ETMainActivity.class);
		User.setup(server.port());
		// The offer is placed before typing the login, so the login already sees the new version.
		offerUpdate(a);
		User.typeLogin("fahrer1", "geheim1");
		ShadowActivity.IntentForResult[] note = new ShadowActivity.IntentForResult[1];
		// The one-element array lets the lambda hand out the captured intent.
		Screen.waitFor(() -> (note[0] = shadowOf(a).getNextStartedActivityForResult()) != null, 10000);
		assertTrue(note[0].intent.getStringExtra("MESSAGE").startsWith("Version 3.2.77.0 ist verfügbar"));
		DialogActivity d = Robolectric.buildActivity(DialogActivity.class, note[0].intent).setup().get();
		d.findViewById(R.id.BtnOk).performClick();
		// The dialog's result code is fed back to MainActivity, which then goes on to the
		// installer.
		shadowOf(a).receiveResult(note[0].intent, shadowOf(d).getResultCode(), null);
		installerGetsTheNewVersion();
	}
}
