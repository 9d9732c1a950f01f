package de.lorreza.et;

import static de.lorreza.et.PushTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.et.base.Parameter;
import de.lorreza.et.main.TowingFragment;
import de.lorreza.lib.R;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GpsLogTest.GpsStatusListeners.class)
public class GpsLogTest {
	backend.Backend server;

	@Before public void up() throws Exception { server = backend.Backend.start(0); }
	@After public void down() { server.stop(); }

	/** Robolectric refuses GpsStatus listeners above API 30 whatever the app targets; a device takes them from an app that targets API 22. */
	@Implements(LocationManager.class)
	public static class GpsStatusListeners extends ShadowLocationManager {
		@Implementation protected boolean addGpsStatusListener(GpsStatus.Listener listener) { return true; }
		@Implementation protected void removeGpsStatusListener(GpsStatus.Listener listener) { }
	}

	static Location fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}

	@Test
	public void fixesArePostedAtTheHeartbeatAndTheListPageChecksForOpenTasks() throws Exception {
		Parameter.HEARTBEAT_TIME = 1000; // every 2 minutes in the app; every second here
		MainActivity a = User.startSynced(server, "fahrer1", "geheim1");
		startServices();
		ShadowLocationManager gps = shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE));
		Screen.waitFor(() -> !gps.getLocationUpdateListeners().isEmpty(), 10000);
		// Each heartbeat posts the fixes stored since the last one: the vehicle's position follows.
		gps.simulateLocation(fix(52.5200, 13.4050));
		Screen.waitFor(() -> "52.52,13.405".equals(server.vehicleStatus(1).optString("POSITION")), 20000);
		// A fix recorded while the server can't be reached goes with the first post that gets through.
		server.down();
		gps.simulateLocation(fix(52.5300, 13.4050));
		long later = System.currentTimeMillis() + 3000;
		Screen.waitFor(() -> System.currentTimeMillis() > later, 5000); // the heartbeats' posts fail meanwhile
		List<String> kept = new ArrayList<>();
		for (TreeMap<String, String> g : MySQLiteHelper.getInstance().getGPS(0, Integer.MAX_VALUE)) kept.add(g.get("GPS_LAT") + " " + g.get("GPS_TIME"));
		server.up();
		gps.simulateLocation(fix(52.5400, 13.4050));
		Screen.waitFor(() -> "52.54,13.405".equals(server.vehicleStatus(1).optString("POSITION")), 20000);
		List<String> sent = new ArrayList<>();
		for (JSONObject g : server.rows("gps")) sent.add(g.getString("GPS_LAT") + " " + g.getString("GPS_TIME"));
		assertTrue(kept + " in " + sent, !kept.isEmpty() && sent.containsAll(kept));
		assertEquals("52.52", server.rows("gps").get(0).getString("GPS_LAT"));
		// The order list page asks mobil/opentask: order 1002 is assigned and not yet accepted; it is offered.
		((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(TowingFragment.POS_LST);
		User.ok(waitForDialog("Neue Aufgabe"));
		Screen.waitFor(() -> "4".equals(server.order(1002).optString("AUF_STA_ID")), 10000);
		// The system ends the service: it stops listening for fixes.
		gpsService.destroy();
		assertTrue(gps.getLocationUpdateListeners().isEmpty());
	}
}
