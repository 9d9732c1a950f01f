/*
 * Checks the OBD2 screen against a simulated ELM327 adapter from the elm327 package, installed as
 * a shadow through @Config. The adapter is paired and loaded with vehicle values and fault codes
 * before the app starts. connect opens the screen from the buttons page, picks the adapter in the
 * device dialog and waits for the connection. press long-presses a button and polls the fault list
 * through rows until it matches. The tests read live values, read and clear faults, send a raw
 * command, check that a log reaches the backend when the screen stops, and reconnect after the
 * screen returns.
 */
package de.lorreza.et;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.et.main.TowingFragment;
import de.lorreza.et.obd2.OBD2Activity;
import de.lorreza.lib.R;
import elm327.Elm327;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Elm327.ShadowDevice.class)
public class Obd2Test {
	/**
	 * This adapter address is checked in the device list, in the stored settings and in the
	 * no-connection message.
	 */
	static final String ADDR = "00:1D:A5:00:00:01";
	backend.Backend server;
	/**
	 * Kept as a field so a test can pause, stop and restart the same activity that connect built.
	 */
	ActivityController<OBD2Activity> obd;

	@Before public void up() throws Exception { server = backend.Backend.start(0); }
	@After public void down() { server.stop(); }

	@Test
	public void readsTheCarClearsItsFaultsAndPostsTheLog() throws Exception {
		Elm327 elm = Elm327.pair(ADDR);
		elm.setVin("WVWZZZ1KZAW000123"); elm.setRpm(1726); elm.setSpeed(48); elm.setFuel(40);
		elm.setKmWithMilOn(312); elm.setKmSinceCleared(2048); elm.addStoredFault("P0133");
		MainActivity a = User.startSynced(server, "fahrer1", "geheim1");
		// The row menu of order 1001 is used before connecting; the log posted later carries 1001
		// as its order id.
		User.rowMenu(a, 1001, 0);
		OBD2Activity o = connect(a);
		String info = ((TextView) o.findViewById(R.id.EtOBD2Info)).getText().toString();
		assertEquals(ADDR, MySQLiteHelper.getInstance().getSettings(MySQLiteHelper.SETTING_OBD2_DEVICE));
		// contains is used, so each expected line may sit anywhere in the info text among other
		// lines.
		for (String s : new String[] { "Protokoll: OK", "Fahrgestellnr.: WVWZZZ1KZAW000123", "Lampe an: 312 km",
				"letztes Löschen: 2048 km", "RPM: 1726 RPM", "Geschwindigkeit: 48 km/h", "Tankinhalt: 40.0%" })
			assertTrue(s, info.contains(s));

		press(o, R.id.BtnOBD2ReadStoredFault, r -> r.contains("P0133"));
		// Clearing is a long press followed by confirming the dialog; the wait needs both the
		// adapter's faults emptied and the OBD-II clear service 04 shown in the list.
		o.findViewById(R.id.BtnOBD2ClearFaults).performLongClick();
		User.ok(Screen.dialog());
		Screen.waitFor(() -> elm.storedFaults().isEmpty() && String.join("", rows(o)).contains("CMD: 04"), 10000);

		((EditText) o.findViewById(R.id.EdOBDCommand)).setText("AT RV");
		// AT RV is the ELM327 voltage command; the first row must show the command with the
		// simulated 14.2V reply.
		assertTrue(press(o, R.id.BtnOBDCommand, r -> String.join("", r).contains("AT RV")).get(0).contains("CMD: AT RV   RESULT: 14.2V"));

		// Pausing and stopping the activity leads to the log being posted; the wait polls the
		// backend's obd2log rows.
		obd.pause().stop();
		Screen.waitFor(() -> !server.rows("obd2log").isEmpty(), 10000);
		org.json.JSONObject log = server.rows("obd2log").get(0);
		assertEquals("1001", log.getString("OLO_AUF_ID"));
		assertTrue(log.getString("OLO_TEXT").contains("CMD: 03"));
		// back on the screen it connects again, and its buttons work
		obd.restart().start().resume();
		TextView tv = o.findViewById(R.id.EtOBD2Info);
		Screen.waitFor(() -> tv.getText().toString().split("Tankinhalt").length == 3, 30000);
		// Reading the stored faults now gives the no-faults message, since the earlier clear
		// emptied the adapter.
		press(o, R.id.BtnOBD2ReadStoredFault, r -> r.contains("Keine Fehler vorhanden!"));
	}

	@Test
	public void faultCodesAreDecodedFromTheirBytesAndReadEmptyOnceCleared() throws Exception {
		Elm327 elm = Elm327.pair(ADDR);
		// One code each with the letters P, C, B and U checks that every letter is decoded from
		// the adapter's bytes.
		for (String c : new String[] { "P0133", "C0035", "B1A20", "U0100" }) elm.addStoredFault(c);
		elm.addPendingFault("P0171");
		elm.addPermanentFault("P0420");
		OBD2Activity o = connect(User.startSynced(server, "fahrer1", "geheim1"));
		// The stored read also lists pending faults, so the wait is on the pending code P0171.
		List<String> r = press(o, R.id.BtnOBD2ReadStoredFault, l -> l.contains("P0171"));
		assertTrue(r.toString(), r.containsAll(List.of("P0133", "C0035", "B1A20", "U0100")));
		// The cleared-faults button must show the permanent code P0420.
		press(o, R.id.BtnOBD2ReadClearedFaults, l -> l.contains("P0420"));

		o.findViewById(R.id.BtnOBD2ClearFaults).performLongClick();
		User.ok(Screen.dialog());
		Screen.waitFor(() -> String.join("", rows(o)).contains("CMD: 04"), 10000);
		// Waiting for CMD: 07 makes sure the read has finished; the result is then two rows, the
		// first being the no-faults message.
		r = press(o, R.id.BtnOBD2ReadStoredFault, l -> String.join("", l).contains("CMD: 07"));
		assertEquals("Keine Fehler vorhanden!", r.get(0));
		assertEquals(2, r.size());
	}

	@Test
	public void unpluggedAdapterShowsNoConnectionAfterItsTries() throws Exception {
		// The adapter is paired but unplugged; connect still returns because it waits only for the
		// clear button to be enabled after the tries end.
		Elm327.pair(ADDR).setPluggedIn(false);
		OBD2Activity o = connect(User.startSynced(server, "fahrer1", "geheim1"));
		assertTrue(((TextView) o.findViewById(R.id.EtOBD2Info)).getText().toString()
				.endsWith("Keine Verbindung möglich (Device = " + ADDR + "! Bitte Stecker prüfen!"));
	}

	/** The buttons page's BtnOBD, the adapter picked from the paired devices, and the connection made. */
	OBD2Activity connect(MainActivity a) throws Exception {
		// The buttons page is selected first, so BtnOBD is in the view tree before it is
		// long-pressed.
		TowingFragment.INSTANCE.selectPage(TowingFragment.PAGE_BUTTONS);
		Screen.idle();
		a.findViewById(R.id.BtnOBD).performLongClick();
		obd = Robolectric.buildActivity(OBD2Activity.class, Screen.waitForStarted(OBD2Activity.class, 10000)).setup();
		OBD2Activity o = obd.get();
		ListView devices = ((AlertDialog) Screen.dialog()).getListView();
		// The paired adapter is listed as its name and its address on two lines.
		assertEquals("OBDII\n" + ADDR, devices.getAdapter().getItem(0));
		// performItemClick with a freshly built row view fires the dialog's click handler for item
		// 0.
		devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
		// The clear button becoming enabled marks the end of connecting; this wait allows 30000
		// rather than 10000.
		Screen.waitFor(() -> o.findViewById(R.id.BtnOBD2ClearFaults).isEnabled(), 30000);
		return o;
	}

	/** Long-presses one of the screen's buttons and gives the fault list's rows once they are as expected. */
	static List<String> press(OBD2Activity o, int button, Predicate<List<String>> done) throws Exception {
		o.findViewById(button).performLongClick();
		Screen.waitFor(() -> done.test(rows(o)), 10000);
		// The rows are read again after the wait, so the returned list can differ from the one
		// that passed if the list changed meanwhile.
		return rows(o);
	}

	/** The fault list's row titles; empty while the app's task is emptying the list at the same time. */
	static List<String> rows(OBD2Activity o) {
		ListView lv = (ListView) o.findViewById(R.id.lvOBD2Faults);
		List<String> l = new ArrayList<>();
		try {
			for (int i = 0; i < lv.getAdapter().getCount(); i++)
				l.add(((Map<?, ?>) lv.getAdapter().getItem(i)).get("CODE") + "");
		} catch (RuntimeException ex) {
			// A failure midway, such as an index past an adapter that is shrinking, gives an empty
			// list, which the waiting predicates treat as not done yet.
			l.clear();
		}
		return l;
	}
}
