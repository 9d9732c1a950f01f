/*
 * Shows a map in one of two modes chosen by the MAPTYPE extra. In the order mode it marks the
 * device's GPS position and the order's damage location, joins them with a line and fits the
 * camera to both. Otherwise it requests vehicle and driver status rows over HTTP, and a static
 * callback places one marker per row. The GoogleMap is held in a static field set in onMapReady,
 * which both paths and the callback draw on. A custom info window adapter lays out each marker's
 * pipe-separated snippet as up to four label and value rows.
 */
package de.lorreza.et.main;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import de.lorreza.et.MainActivity;
import de.lorreza.et.base.HttpTask;
import de.lorreza.et.base.IfHttpListCallback;
import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.et.base.Parameter;
import de.lorreza.et.base.Util;
import de.lorreza.et.gps.GPSLogService;
import de.lorreza.lib.R;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Creates a Google map.
 * 
 */
public class MapActivity extends Activity implements OnMapReadyCallback {

	private static String TAG = "MapActivity";
	/**
	 * Static so the static HTTP callback can reach the map. It is assigned only in onMapReady.
	 */
	private static GoogleMap mMap;
	private int mMapType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG,"onCreate...................................");
		setTheme(MainActivity.ET_THEME);
        setContentView(R.layout.container);
        MapFragment mapFragment = MapFragment.newInstance();
        FragmentTransaction fragmentTransaction =
                getFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.container, mapFragment);
        fragmentTransaction.commit();
        // onMapReady receives the map once it is ready, and all drawing starts there.
        mapFragment.getMapAsync(this);
        getActionBar().setDisplayHomeAsUpEnabled(true);
		Bundle extras = getIntent().getExtras(); 
		// When no MAPTYPE value is present, mMapType keeps its default of zero.
		if(!extras.isEmpty()) {
			mMapType = extras.getInt("MAPTYPE");
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i(TAG,"onStop..............................");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	        // every menu item closes the map
	        finish();
	        return true;
	}
	
	/**
	 * Adds a marker at the given coordinates. A resid of zero keeps the default pin, and any other
	 * drawable id replaces the icon.
	 */
	private Marker showMarker(int resid, double lat, double lng, String tt, String snippet)
	{
		Marker marker = mMap.addMarker(new MarkerOptions()
				.  position(new LatLng(lat, lng))
	            .  title(tt)
	            .  snippet(snippet));
		if(resid != 0) {
			marker.setIcon(BitmapDescriptorFactory.fromResource(resid));
		}
		return marker;
	}
	
	/**
	 * Each row is one vehicle or driver. POSITION must hold "lat,lng", for example "50.1,8.6";
	 * rows without POSITION or without a comma get no marker.
	 */
	private static IfHttpListCallback callbackFhzStatus = new IfHttpListCallback() {
		@Override
		public void httpProcessed(ArrayList<TreeMap<String,String>> data, Exception e, Object additionalParam) {
			try {
				Log.i(TAG,"callbackFhzStatus");
				boolean first = true;
				if(data != null && data.size() > 0) {
					for(int i = 0; i < data.size(); i++) {
						TreeMap<String, String> row = data.get(i);
						int fhzId = Util.getInt(row.get("FHZ_ID"));
						int staId = Util.getInt(row.get("FST_ID"));
						int fhrId = Util.getInt(row.get("FHR_ID"));
						int aufId = Util.getInt(row.get("AUF_ID"));
						int speed = Util.getInt(row.get("LAST_SPEED"));
						String fhrNr = row.get("FHR_NUMMER");
						String fhzName = row.get("FHZ_NAME");
						String fhrName = row.get("USR_FULLNAME");
						String kennz = row.get("FHZ_AMTL_KENNZEICHEN");
						String pos = row.get("POSITION");
						// A null POSITION becomes an empty string, so split is never called on
						// null.
						String [] latLng = (pos == null ? "" : pos).split(",");
						if(latLng.length > 1) {
							double lat = Double.parseDouble(latLng[0]);
							double lng = Double.parseDouble(latLng[1]);
							String tt = fhrNr +"  -  "+ fhrName;
							String snippet = "Auftrag:"+aufId+"|Status:"+staId+"|Geschw.:"+speed+"|Fahrzeug:"+fhzName;
							// A row with a vehicle but no driver is labelled with the vehicle name
							// and plate instead of the driver number and name.
							if(fhrId == 0 && fhzId > 0) {
								tt = fhzName;
								snippet = "Kennz.:"+kennz+"|Geschw.:"+speed+"|Fahrzeug:"+fhzName;
							}
							Marker marker = mMap.addMarker(new MarkerOptions()
									.  position(new LatLng(lat, lng))
						            .  title(tt)
						            .  snippet(snippet));
							if(fhzId > 0) {
								// The drawable name is the icon column, an underscore and the
								// status id: icon "4x" with status 2 gives "4x_2". Names starting
								// with 4 or 5 get an "a" prefix, giving "a4x_2", and a leading
								// underscore is replaced by "a".
								String icon = row.get("FHZ_ICON") +"_"+ staId;
								if(icon.startsWith("4") || icon.startsWith("5"))
									icon = "a"+ icon;
								if(icon.startsWith("_"))
									icon = "a"+ icon.substring(1);
							    // getIdentifier returns zero when no drawable has that name, and
							    // the marker then keeps the default pin.
							    int resid = MainActivity.INSTANCE.getResources().getIdentifier(icon, "drawable", MainActivity.INSTANCE.getPackageName());
								if(resid != 0) {
									marker.setIcon(BitmapDescriptorFactory.fromResource(resid));
								}
							}
							// Only the first placed marker centres the camera, at zoom 8. Later
							// rows do not move it.
							if(first) {			
								mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 8));
						        first = false;
					        }
						}				
					}
			    }
			} catch (Exception ex) {
				Util.LogE(TAG, ex);
			}
		}	
	};
	
	@Override
	public void onMapReady(GoogleMap map) {
		mMap = map;
		// Sets the initial view before any data arrives. Either mode may move the camera again.
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(50.05, 9.03), 8));
		UiSettings settings = mMap.getUiSettings();
		settings.setZoomControlsEnabled(true);
		mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());

		try {
			if (mMapType == Parameter.MAP_TYPE_AUFTRAG) {
				MySQLiteHelper mysql = MySQLiteHelper.getInstance();
				
				int aufId = mysql.getSettingsInt(MySQLiteHelper.SETTING_CURRENT_AUFTRAG);
				Marker aufPos = null;
				Marker gpsPos = null;
				double LAT = 0.0;
				double LNG = 0.0;
				double SLAT = 0.0;
				double SLNG = 0.0;
				String tt;
				String snippet;
				int resid;

				TreeMap<String, String> tm = mysql.getAuftragAllFields(aufId);
				Location loc = GPSLogService.getCurrentLocation(this);
				if(loc != null) {
					LAT = loc.getLatitude();
					LNG = loc.getLongitude();			
					// The own-position icon depends on the order's status id: status 3 looks up
					// the drawable "auto2_3".
					String icon = "auto2_"+tm.get("AUF_STA_ID");
				    resid = MainActivity.INSTANCE.getResources().getIdentifier(icon, "drawable", MainActivity.INSTANCE.getPackageName());
				    gpsPos = showMarker(resid, LAT, LNG, "Eigene Position", "LAT: "+LAT +"|LNG:"+LNG);
				    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(LAT, LNG), 8));
				}
			
				SLAT = Util.getDouble(tm.get("AUF_SCHADENSORT_LAT"));
				SLNG = Util.getDouble(tm.get("AUF_SCHADENSORT_LNG"));
				// A zero in either coordinate counts as no damage location, so no marker, line or
				// bounds fitting happens.
				if(SLAT != 0 && SLNG != 0) {
					tt = tm.get("ATA_NAME");
					snippet = "Auftrag:"+ aufId +"|Schadensort:"+ tm.get("AUF_SCHADENSORT") +"|Verbringungsort:"+ tm.get("AUF_VERBRINGUNGSORT");
					aufPos = showMarker(R.drawable.warningsign, SLAT, SLNG, tt, snippet);
					// LAT and LNG stay zero without a GPS fix, so the connecting line is drawn
					// only when the own position is known.
					if(LAT != 0 && LNG != 0) {
						mMap.addPolyline(new PolylineOptions().
							add(new LatLng(LAT, LNG)).
							add(new LatLng(SLAT, SLNG)));			
					}
					LatLngBounds.Builder builder = new LatLngBounds.Builder();
					// without a GPS fix there is no own position marker
					if(gpsPos != null) {
						builder.include(gpsPos.getPosition());
					}
					builder.include(aufPos.getPosition());
					LatLngBounds bounds = builder.build();
					// Fits both points, or only the damage location when there is no fix, with 40
					// pixels of padding.
					CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 40);
					mMap.moveCamera(cu);						
				}
			} else {
				// Markers are added later by callbackFhzStatus once the rows arrive.
				HttpTask.getRows("fahrzeug/getfhzstatus", null, MainActivity.INSTANCE, callbackFhzStatus);
			}
			
		} catch (Exception e) {
			Util.LogE(TAG, e);
		}
	}
	
	// - - - inner classes

	private class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
	    /**
	     * One inflated view serves every marker. Its title and value rows are cleared before each
	     * marker's snippet fills them.
	     */
	    private View view;

		public CustomInfoWindowAdapter() {
	        view = getLayoutInflater().inflate(R.layout.map_popup, null);
	    }

	   @Override
	    public View getInfoContents(Marker marker) {
		   // The map asks for contents only when getInfoWindow returns null, and getInfoWindow
		   // always returns the view, so this result is not used.
		   return null;
	    }

	    @Override
	    public View getInfoWindow(Marker marker) {
	    	try {
		        TextView tv = ((TextView) view.findViewById(R.id.title));
		    	tv.setText(marker.getTitle());
		    	// The snippet is a pipe-separated list of label:value pairs. "Kennz.:X|Geschw.:50"
		    	// fills two rows, with "Kennz.:" and "X", then "Geschw.:" and "50".
		    	String [] arr = marker.getSnippet().split("\\|");
		    	int [] titles = {R.id.title1, R.id.title2, R.id.title3, R.id.title4};
		    	int [] values = {R.id.value1, R.id.value2, R.id.value3, R.id.value4};
		    	for(int i = 0; i < 4; i++) {
		    		((TextView) view.findViewById(titles[i])).setText("");
		    		((TextView) view.findViewById(values[i])).setText("");
		    	}
		    	for(int i = 0; i < arr.length; i++) {
		    		if(i < 4) {
		    			// The value is the text between the first and second colon. A pair without
		    			// a colon shows only its label, and pairs beyond the fourth are dropped.
		    			String [] kv = arr[i].split(":");
		    			TextView tvt = ((TextView) view.findViewById(titles[i]));
		    			tvt.setText(kv[0] +":");				    			
		    			if(kv.length > 1) {
		    				TextView tvv = ((TextView) view.findViewById(values[i]));	
		    				tvv.setText(kv[1]);
		    			}
		    		}
		    	}
	    	} catch (Exception e) {
				Util.LogE(TAG, e);
			}
	    	return view;
	    }
	}
}
