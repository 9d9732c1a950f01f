/*
 * Checks the fleet map page of Dispo. A driver's phone is first imitated over the backend's HTTP
 * API: it logs in and posts a status with a position. Dispo is then opened and the map page
 * selected. The map's markers, camera and info windows are compared with the backend's vehicles.
 * The status is posted before Dispo opens, so the markers are checked against data the backend
 * already holds.
 */
package de.lorreza.et;

import static de.lorreza.et.DispoSearchTest.*;
import static org.junit.Assert.*;

import android.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.lorreza.et.dispo.DispoActivity;
import de.lorreza.lib.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** J24: the fleet map page of Dispo. */
@RunWith(RobolectricTestRunner.class)
public class DispoMapTest {
	backend.Backend server;

	@Before public void up() throws Exception { server = backend.Backend.start(0); }
	@After public void down() { server.stop(); }

	@Test
	public void fleetMapShowsEachVehicleWithItsDriverStatusIconAndPopup() throws Exception {
		driverOneReportsStatus3At("52.51", "13.41");
		DispoActivity d = openDispo(server);
		page(d, DispoActivity.PAGE_MAP);
		// A one-element array lets the async callback store the map, since a lambda cannot assign
		// a local variable.
		GoogleMap[] map = new GoogleMap[1];
		// The map fragment is found by its type among the activity's fragments, and getMapAsync
		// hands its GoogleMap to the callback.
		for (Fragment f : d.getFragmentManager().getFragments())
			if (f instanceof MapFragment) ((MapFragment) f).getMapAsync(m -> map[0] = m);
		// The wait needs both things: the callback must have run and all three markers must be
		// placed, before their order is relied on.
		Screen.waitFor(() -> map[0] != null && map[0].getMarkers().size() == 3, 10000);
		List<Marker> markers = map[0].getMarkers();
		assertEquals("F01  -  Jan Becker", markers.get(0).getTitle());
		assertEquals(52.51, markers.get(0).getPosition().latitude, 1e-9);
		assertEquals(R.drawable.lkw_3, markers.get(0).getIcon().resourceId);
		// The camera is centred on latitude 52.51, the position driver one posted.
		assertEquals(52.51, map[0].getCamera().target.latitude, 1e-9);
		assertEquals("Abschlepper 2", markers.get(1).getTitle());
		// A vehicle without a driver is titled by its vehicle name, and its snippet joins
		// label:value pairs with pipes.
		assertEquals("Kennz.:B-ET 102|Geschw.:0|Fahrzeug:Abschlepper 2", markers.get(1).getSnippet());
		assertEquals(R.drawable.lkw_1, markers.get(1).getIcon().resourceId);
		// getInfoWindow is called directly on the adapter, so the popup view can be inspected
		// without a tap on the marker.
		View popup = map[0].getInfoWindowAdapter().getInfoWindow(markers.get(0));
		assertEquals("F01  -  Jan Becker", ((TextView) popup.findViewById(R.id.title)).getText().toString());
		assertEquals("Status:", ((TextView) popup.findViewById(R.id.title2)).getText().toString());
		assertEquals("3", ((TextView) popup.findViewById(R.id.value2)).getText().toString());
		// the popup of a vehicle without driver has three lines: the fourth of the one before is gone
		popup = map[0].getInfoWindowAdapter().getInfoWindow(markers.get(1));
		assertEquals("", ((TextView) popup.findViewById(R.id.title4)).getText().toString());
	}

	/** Driver 1's phone: logs in (taking its vehicle 1) and posts status 3 with its position. */
	private void driverOneReportsStatus3At(String lat, String lng) throws Exception {
		String base = "http://127.0.0.1:" + server.port() + "/";
		// The login reply is a JSON object whose row array holds key/val pairs; the session id is
		// picked out by its key.
		JSONArray login = new JSONObject(new String(new URL(base + "login?client=1&user=fahrer1&password=geheim1").openStream().readAllBytes(),
				StandardCharsets.UTF_8)).getJSONArray("row");
		String session = null;
		for (int i = 0; i < login.length(); i++)
			if ("SESSION_ID".equals(login.getJSONObject(i).getString("key"))) session = login.getJSONObject(i).getString("val");
		// The status number 3 goes in the path and the session in the query. The body uses the
		// same key/val row format, with latitude and longitude as strings.
		HttpURLConnection c = (HttpURLConnection) new URL(base + "mobil/fahrerstatus/3?session=" + session).openConnection();
		// With setDoOutput the connection writes a body, which HttpURLConnection sends as a POST.
		c.setDoOutput(true);
		c.getOutputStream().write(("{\"row\":[{\"key\":\"AFS_LAT\",\"val\":\"" + lat + "\"},{\"key\":\"AFS_LNG\",\"val\":\"" + lng + "\"}]}").getBytes(StandardCharsets.UTF_8));
		// getResponseCode sends the request and reads the reply; 200 means the backend took the
		// status.
		assertEquals(200, c.getResponseCode());
	}
}
