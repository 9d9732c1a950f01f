/*
 * Drives the refuel screen end to end against a backend started fresh for each test. Each test
 * logs in through User, opens the refuel page from the drawer, fills its fields and takes photos
 * by running the camera activity the app asks for, then feeding its result back. One test expects
 * a complete form to reach the server as one tanken row with the typed values, both photo files on
 * disk and the save button disabled. The other expects a missing odometer and then a missing
 * second photo to be refused with a dialog each, with nothing posted.
 */
package de.lorreza.et;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import de.lorreza.et.base.MyData;
import de.lorreza.et.main.CameraActivity;
import de.lorreza.lib.R;

@RunWith(RobolectricTestRunner.class)
public class RefuelTest {
	backend.Backend server;
	MainActivity a;

	/**
	 * A new server per test, stopped afterwards, keeps rows from one test out of the next test's
	 * exact row counts.
	 */
	@Before public void up() throws Exception { server = backend.Backend.start(0); }
	@After public void down() { server.stop(); }

	private void open() throws Exception {
		// Every helper below reads a, so open must run first in each test.
		a = User.startSynced(server, "fahrer1", "geheim1");
		User.drawer(a, R.string.TxtNavRefuel);
	}

	private void type(int field, String text) {
		((EditText) a.findViewById(field)).setText(text);
	}

	/** Picks the vehicle with that plate (after the full sync the app has no current vehicle). */
	private void vehicle(String plate) {
		// Every matching item is selected in turn; with no match the selection is left as it was.
		Spinner sp = a.findViewById(R.id.spfahrzeug);
		for (int i = 0; i < sp.getCount(); i++)
			if (plate.equals(((MyData) sp.getItemAtPosition(i)).getText())) sp.setSelection(i);
	}

	/** Taps a photo button, takes one picture in the camera screen the app starts, and goes back. */
	private void photo(int button) throws Exception {
		a.findViewById(button).performClick();
		// The same intent builds CameraActivity and is handed to receiveResult, so the result
		// reaches the request the refuel screen made.
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		CameraActivity cam = Robolectric.buildActivity(CameraActivity.class, started.intent).setup().get();
		cam.findViewById(R.id.buttonClick).performClick();
		// The shadow camera does not focus by itself, so the autofocus callback on the camera
		// field is invoked by hand with success true.
		Camera c = ReflectionHelpers.getField(cam, "mCamera");
		shadowOf(c).invokeAutoFocusCallback(true, c);
		// The camera screen is finished before its result code is read and passed back with null
		// data.
		cam.finish();
		shadowOf(a).receiveResult(started.intent, shadowOf(cam).getResultCode(), null);
	}

	@Test
	public void refuelWithBothPhotosIsPosted() throws Exception {
		open();
		vehicle("B-ET 101");
		type(R.id.etTachostand, "123456");
		type(R.id.etMenge, "61.5");
		type(R.id.etBetrag, "98.40");
		a.findViewById(R.id.rbLevel75).performClick();
		photo(R.id.BtnReceipt);
		photo(R.id.BtnPanel);
		a.findViewById(R.id.BtnSave).performClick();
		// The saved message is checked at once, while the row reaches the server only as the
		// looper is idled in waitFor.
		assertEquals(a.getString(R.string.TxtDataSaved), ((TextView) a.findViewById(R.id.tvResult)).getText().toString());
		Screen.waitFor(() -> server.rows("tanken").size() == 1, 10000);
		JSONObject t = server.rows("tanken").get(0);
		// Vehicle id 1 is the one SyncTest finds under the plate B-ET 101.
		assertEquals("1", t.getString("TNK_FHZ_ID"));
		assertEquals("123456", t.getString("TNK_KM"));
		assertEquals("61.5", t.getString("TNK_LITER"));
		// The expected values are the exact typed strings, so "98.40" keeps its trailing zero
		// rather than arriving as 98.4.
		assertEquals("98.40", t.getString("TNK_COSTS"));
		assertEquals("75", t.getString("TNK_LEVEL"));
		assertFalse(a.findViewById(R.id.BtnSave).isEnabled());
		String fotos = String.join(" ", new java.io.File(de.lorreza.et.base.Parameter.DIR_FOTO).list());
		// The photo names begin with the table, the row id 1 and the kind, so one check per prefix
		// finds both the receipt and the panel picture.
		assertTrue(fotos.contains("tanken_1_quittung_") && fotos.contains("tanken_1_tacho_"));
		assertEquals("et360\u00b0: Tanken", a.getActionBar().getTitle().toString());
		User.drawer(a, R.string.TxtNavInstruction); // the title follows the next drawer choice too
		assertEquals("et360\u00b0: Arbeitsanweisungen", a.getActionBar().getTitle().toString());
	}

	@Test
	public void missingFieldOrPhotoIsRefused() throws Exception {
		open();
		vehicle("B-ET 101");
		type(R.id.etMenge, "61.5");
		type(R.id.etBetrag, "98.40");
		a.findViewById(R.id.BtnSave).performClick();
		// The dialog is dismissed so that it no longer counts as showing when the next one is
		// searched.
		Screen.shown(a.getString(R.string.MsgRefMissingFields)).dismiss();
		type(R.id.etTachostand, "123456");
		photo(R.id.BtnReceipt);
		a.findViewById(R.id.BtnSave).performClick();
		// All fields are now filled, but only the receipt photo is taken, so the missing-photo
		// message is expected.
		assertNotNull(Screen.shown(a.getString(R.string.MsgRefMissingPhoto)));
		// Neither refused save may post a row.
		assertTrue(server.rows("tanken").isEmpty());
	}
}
