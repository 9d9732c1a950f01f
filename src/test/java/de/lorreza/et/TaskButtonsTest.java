/*
 * Tests the buttons page on the logged-in driver's activity a and its server. Before each test the
 * last GPS fix is set, so status posts and the own-position marker carry its latitude. buttons()
 * activates an order from its row menu and returns the page only once the server's status for
 * vehicle 1 names that order. status() long-presses a status button and waits until the server
 * holds the new status id. The tests cover the status steps 3 to 6 with the parking prompt,
 * queuing while the server is down, the dial, navigation and SMS buttons, a new target with its
 * zone, the address check, comments and the order map.
 */
package de.lorreza.et;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.List;

import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.et.base.Parameter;
import de.lorreza.et.dispo.MapActivity;
import de.lorreza.et.main.TowingFragment;
import de.lorreza.lib.R;

/** The buttons page: J11 driver status, J12 calls, SMS and navigation, J13 target, J18 comment, J24 order map. */
@RunWith(RobolectricTestRunner.class)
public class TaskButtonsTest extends LoggedInDriver {
	/** The driver's last known position (after the login of LoggedInDriver). */
	@Before public void lastKnownLocation() {
		// JUnit runs the superclass's @Before methods first, so the login of LoggedInDriver has
		// already created a.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(52.5301);
		here.setLongitude(13.3849);
		// The fix is set on the shadow of the activity's own LocationManager, so asking that
		// manager for the last GPS position returns it.
		shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}

	/** Activates the order from its row menu and gives the buttons page. */
	Fragment buttons(int aufId) throws Exception {
		User.rowMenu(a, aufId, 0);
		// optString yields "" for a missing key, so the wait keeps looping, for up to ten seconds,
		// until the server's record for vehicle 1 names this order.
		Screen.waitFor(() -> String.valueOf(aufId).equals(server.vehicleStatus(1).optString("AUF_ID")), 10000);
		return User.page(TowingFragment.POS_BTN);
	}

	void status(Fragment p, int button, String fst) throws Exception {
		User.longPress(p, button);
		// The wait ends only when the server holds fst, so the next press happens after the
		// previous status has been recorded.
		Screen.waitFor(() -> fst.equals(server.vehicleStatus(1).optString("FST_ID")), 10000);
	}

	@Test
	public void statusButtonsPostStatusWithPositionAndOfferParkingPlaceAtTarget() throws Exception {
		Fragment p = buttons(1002);
		status(p, R.id.BtnStatusZurEinsatzstelle, "3");
		// The posted fahrerstatus row carries the latitude from lastKnownLocation and the active
		// order's id.
		assertEquals("52.5301", Tasks.last(server).getString("AFS_LAT"));
		assertEquals("1002", Tasks.last(server).getString("AFS_AUF_ID"));
		assertEquals("Aktueller Status: Zum Einsatzort", ((TextView) p.getView().findViewById(R.id.TvStatInfo)).getText().toString());
		// After status 3 its own button is gone and the next step's button is shown.
		assertEquals(View.VISIBLE, p.getView().findViewById(R.id.BtnStatusAnEinsatzstelle).getVisibility());
		assertEquals(View.GONE, p.getView().findViewById(R.id.BtnStatusZurEinsatzstelle).getVisibility());
		status(p, R.id.BtnStatusAnEinsatzstelle, "4");
		status(p, R.id.BtnStatusZumZiel, "5");
		status(p, R.id.BtnStatusAmZiel, "6");
		assertEquals("6", Tasks.local(1002, "AUF_FST_ID"));
		// Status 6 is expected to ask whether the vehicle is parked; OK then sets parking place 1
		// on the server's order and locally.
		assertTrue(Screen.dialogText().contains("Wird das Fahrzeug eingestellt?"));
		User.ok(Screen.dialog());
		Screen.waitFor(() -> "1".equals(server.order(1002).optString("AUF_FAHRZEUG_STP_ID")), 10000);
		assertEquals("1", Tasks.local(1002, "AUF_FAHRZEUG_STP_ID"));
	}

	@Test
	public void statusPostedWhileServerIsDownIsQueuedAndReplayedFirst() throws Exception {
		Fragment p = buttons(1002);
		server.down();
		User.longPress(p, R.id.BtnStatusZurEinsatzstelle);
		// While the server is down, the post is expected as one row in the local request table,
		// and the current-status setting is already 3.
		Screen.waitFor(() -> MySQLiteHelper.getInstance().getScalarInt("select count(*) from request") == 1, 10000);
		assertEquals(3, MySQLiteHelper.getInstance().getSettingsInt(MySQLiteHelper.SETTING_CURRENT_STATUS));
		server.up();
		status(p, R.id.BtnStatusAnEinsatzstelle, "4");
		List<JSONObject> l = server.rows("fahrerstatus");
		// With the server back up, the queued status 3 is expected to be sent before the new 4, so
		// it is the second-to-last row, and the queue ends empty.
		assertEquals("3", l.get(l.size() - 2).getString("AFS_FST_ID"));
		assertEquals(0, MySQLiteHelper.getInstance().getScalarInt("select count(*) from request"));
	}

	String started() {
		// Takes the next intent from the application's queue; with none started, i is null and the
		// call throws.
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return i.getAction() + " " + i.getData();
	}

	@Test
	public void callSmsAndNavigationButtonsStartTheirIntents() throws Exception {
		// The number is written straight into the app's preferences before the order is activated,
		// so the Disponent button dials it.
		a.getSharedPreferences(Parameter.PREFERENCE_NAME, 0).edit().putString("tel_disponent", "030 9990").commit();
		Fragment p = buttons(1001);
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null);
		User.longPress(p, R.id.BtnKundeAnrufenTel1);
		assertEquals(Intent.ACTION_DIAL + " tel:030 1234567", started());
		User.longPress(p, R.id.BtnDisponent);
		assertEquals(Intent.ACTION_DIAL + " tel:030 9990", started());
		User.longPress(p, R.id.BtnNaviZumEinsatzort);
		// Navigation targets the incident site of order 1001, the same point as the map's second
		// marker.
		assertEquals(Intent.ACTION_VIEW + " google.navigation:q=52.5219,13.4132", started());
		User.longPress(p, R.id.BtnSMSPosition);
		// The SMS goes through the default SmsManager, whose shadow records the last message sent.
		ShadowSmsManager.TextSmsParams sms = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("030 1234567", sms.getDestinationAddress());
		// The text is expected to end with a page link built from the server's port and the order
		// id.
		assertTrue(sms.getText().endsWith("http://127.0.0.1:" + server.port() + "/html/kunde.html?id1=1001&id2=1"));
	}

	@Test
	public void newTargetIsStoredAndItsZoneShown() throws Exception {
		User.longPress(buttons(1001), R.id.BtnNaviZielNeu);
		Spinner places = Screen.inDialog(Spinner.class);
		// The place is chosen by its text, and idling lets the selection take effect before OK.
		for (int i = 0; i < places.getCount(); i++) if (places.getItemAtPosition(i).toString().equals("Leipzig Hauptbahnhof")) places.setSelection(i);
		Screen.idle();
		User.ok(Screen.dialog());
		// The new target is stored locally at once, while the zone dialog waits for the server's
		// reply.
		assertEquals("51.3455", Tasks.local(1001, "AUF_VERBRINGUNGSORT_LAT"));
		Screen.waitFor(() -> Screen.dialogText().contains("Offzone"), 10000);
		JSONObject o = server.order(1001);
		assertEquals("Leipzig Hauptbahnhof", o.getString("AUF_VERBRINGUNGSORT"));
		// The spacing is matched exactly: four spaces after the colon and two before Km, with the
		// distance taken from the server's order.
		assertTrue(Screen.dialogText(), Screen.dialogText().contains("Offzone (hin+zur.):    " + o.getString("AUF_KM_OFFZONE") + "  Km"));
	}

	@Test
	public void addressCheckShowsZoneWithoutStoringTarget() throws Exception {
		User.drawer(a, R.string.TxtNavProgram);
		a.findViewById(R.id.BtnAddressCheck).performLongClick();
		Screen.idle();
		Screen.inDialog(EditText.class).setText("Leipzig Hauptbahnhof");
		User.ok(Screen.dialog());
		Screen.waitFor(() -> Screen.dialogText().contains("ausserhalb Zone"), 10000);
		// (?s) lets .* run across lines; the offzone distance may be any number, while the pickup
		// distance is expected to be 148.
		assertTrue(Screen.dialogText(), Screen.dialogText().matches("(?s).*Offzone \\(hin\\+zur\\.\\): +\\d+  Km.*PickUp \\(Fil\\.-Ziel\\): +148  Km.*"));
		// The check must leave order 1001's target as it was.
		assertEquals("Autohaus Müller Spandau", server.order(1001).getString("AUF_VERBRINGUNGSORT"));
	}

	@Test
	public void commentIsPostedWithItsFlags() throws Exception {
		User.longPress(buttons(1001), R.id.BtnComment);
		Screen.inDialog(EditText.class).setText("Kunde nicht vor Ort");
		Screen.inDialog(CheckBox.class).setChecked(true);
		User.ok(Screen.dialog());
		// Two information rows are awaited and the new comment is the one at index 1; the checked
		// box is expected to post J for INF_FUER_KUNDE.
		Screen.waitFor(() -> server.rows("information").size() == 2, 10000);
		JSONObject inf = server.rows("information").get(1);
		assertEquals("Kunde nicht vor Ort", inf.getString("INF_TEXT"));
		assertEquals("1001", inf.getString("INF_AUF_ID"));
		assertEquals("J", inf.getString("INF_FUER_KUNDE"));
	}

	@Test
	public void orderMapShowsOwnPositionIncidentSiteAndLine() throws Exception {
		User.longPress(buttons(1001), R.id.BtnShowMap);
		Intent i = Screen.waitForStarted(MapActivity.class, 10000);
		assertEquals(Parameter.MAP_TYPE_AUFTRAG, i.getIntExtra("MAPTYPE", 0));
		MapActivity m = Robolectric.buildActivity(MapActivity.class, i).setup().get();
		GoogleMap[] map = new GoogleMap[1];
		((MapFragment) m.getFragmentManager().findFragmentById(R.id.container)).getMapAsync(g -> map[0] = g);
		Screen.idle();
		// The markers come in a fixed order: own position first, incident site second.
		List<Marker> mk = map[0].getMarkers();
		assertEquals("Eigene Position", mk.get(0).getTitle());
		assertEquals(52.5301, mk.get(0).getPosition().latitude, 1e-9);
		assertEquals(R.drawable.auto2_4, mk.get(0).getIcon().resourceId);
		assertEquals("Panne vor Ort", mk.get(1).getTitle());
		assertEquals(13.4132, mk.get(1).getPosition().longitude, 1e-9);
		// The line has two points, between the own position and the incident site.
		assertEquals(2, map[0].getPolylines().get(0).getPoints().size());
		// The camera is expected to have bounds set from the shown points.
		assertNotNull(map[0].getCamera().bounds);
	}

	@Test
	public void orderMapPopupShowsOnlyTheRowsOfItsMarker() throws Exception {
		buttons(1001);
		// This map activity, from the main package, is built directly with the order map type
		// instead of waiting for it to be started.
		Intent i = new Intent(a, de.lorreza.et.main.MapActivity.class).putExtra("MAPTYPE", Parameter.MAP_TYPE_AUFTRAG);
		Activity m = Robolectric.buildActivity(de.lorreza.et.main.MapActivity.class, i).setup().get();
		GoogleMap[] map = new GoogleMap[1];
		((MapFragment) m.getFragmentManager().findFragmentById(R.id.container)).getMapAsync(g -> map[0] = g);
		Screen.idle();
		// Building the three-row popup first means an empty title3 afterwards shows that the
		// two-row popup keeps no text from the previous marker.
		map[0].getInfoWindowAdapter().getInfoWindow(map[0].getMarkers().get(1)); // the incident site: three rows
		View popup = map[0].getInfoWindowAdapter().getInfoWindow(map[0].getMarkers().get(0)); // own position: two rows
		assertEquals("", ((TextView) popup.findViewById(R.id.title3)).getText().toString());
	}
}
