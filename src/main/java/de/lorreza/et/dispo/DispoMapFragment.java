/*
 * Hosts a Google map in a child MapFragment and draws on it once onMapReady fires. With
 * MAP_TYPE_AUFTRAG it shows the device position and the damage location of the current order from
 * the local database, joined by a line and framed together. Otherwise it requests vehicle statuses
 * from the server, and the static callback adds one marker per vehicle. mMap is static and shared
 * with that callback, so the callback needs onMapReady to have set it. Marker snippets use
 * "label:value|label:value", which CustomInfoWindowAdapter splits into up to four label and value
 * rows.
 */
package de.lorreza.et.dispo;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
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

public class DispoMapFragment extends Fragment implements OnMapReadyCallback 
{
	private static String TAG = "MapActivity";
	/**
	 * Static so the static callbackFhzStatus can add markers; assigned in onMapReady.
	 */
	private static GoogleMap mMap;

	/**
	 * Chooses which branch onMapReady draws: the current order or the vehicle positions.
	 */
	private int mMapType = Parameter.MAP_TYPE_DISPO;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstancestate)
	{
        super.onCreate(savedInstancestate);
        Log.i(TAG,"MapFragment: onCreateView.............................................................");
        
		View view = inflater.inflate(R.layout.container, container, false);
		
		//Map-Fragment
        MapFragment mapFragment = MapFragment.newInstance();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.container, mapFragment);
        fragmentTransaction.commit();
        // The map is delivered later through onMapReady; nothing is drawn before that.
        mapFragment.getMapAsync(this);
        
        return view;
	}
	
	/**
	 * An iconId of 0, e.g. from a failed name lookup, keeps the default marker.
	 */
	private Marker showMarker(int iconId, double lat, double lng, String title, String snippet)
	{
		Marker m =  mMap.addMarker(new MarkerOptions()
		.position(new LatLng(lat, lng))
		.title(title)
		.snippet(snippet));
		if (iconId != 0) m.setIcon(BitmapDescriptorFactory.fromResource(iconId));
		return m;
	}
	
	@Override
	public void onMapReady(GoogleMap googleMap) 
	{
		mMap = googleMap;
		
		//Startposition:
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(50.05, 9.03), 8));
		
		//Zoom-Knöpfe aktivieren:
		mMap.getUiSettings().setZoomControlsEnabled(true);
		
		//Benutzerdefinierte Popup-Fenster:
		mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());

		// Stays null when no location is known, so the bounds below contain only the order marker.
		Marker markerCurr = null;
		try
		{
			if (mMapType ==	Parameter.MAP_TYPE_AUFTRAG)
			{
				MySQLiteHelper mysql = MySQLiteHelper.getInstance();
				//Aktiver Auftrag:
				int aufId = mysql.getSettingsInt(MySQLiteHelper.SETTING_CURRENT_AUFTRAG);
				TreeMap<String,String> tm = mysql.getAuftragAllFields(aufId, true);
				
			    //Position Fahrzeug:
				double lat = 0d;
				double lng = 0d;
				Location loc = GPSLogService.getCurrentLocation(getActivity());
				if (loc != null)
				{
					lat = loc.getLatitude();
					lng = loc.getLongitude();
					
					// The vehicle icon name comes from the order status, e.g. AUF_STA_ID 2 gives
					// "auto2_2".
					String icon = "auto2_"+tm.get("AUF_STA_ID");
					int resId = MainActivity.INSTANCE.getResources().getIdentifier(icon, "drawable", MainActivity.INSTANCE.getPackageName());
					markerCurr = showMarker(resId, lat, lng, "Eigene Position", "LAT: "+lat+"|LNG:"+lng);
					mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 8));
				}
				
				//Position Schadensort:
				double SLat = Util.getDouble(tm.get("AUF_SCHADENSORT_LAT"));
				double SLng = Util.getDouble(tm.get("AUF_SCHADENSORT_LNG"));
				// A zero in either coordinate is treated as an unknown damage location, and no
				// marker is drawn.
				if (SLat != 0 && SLng != 0)
				{	
					String title = tm.get("ATA_NAME");
					// The snippet uses the "|" and ":" format that CustomInfoWindowAdapter splits
					// into rows.
					String snippet = "Auftrag:"+aufId + "|Schadensort:"+tm.get("AUF_SCHADENSORT") + "|Verbringungsort:"+tm.get("AUF_VERBRINGUNGSORT");
					Marker markerAuf = showMarker(R.drawable.warningsign, SLat, SLng, title, snippet);
					//Linie zum Schadensort:
					if (lat != 0 && lng != 0)
					{
						mMap.addPolyline(new PolylineOptions().add(new LatLng(lat, lng), new LatLng(SLat, SLng)));
					}
					LatLngBounds.Builder builder = new LatLngBounds.Builder();
					//Alle Marker zentrieren:
					if (markerCurr != null) builder.include(markerCurr.getPosition());
					builder.include(markerAuf.getPosition());
					LatLngBounds bounds = builder.build();
					// Moves the camera so that every included marker is visible, with 40 px of
					// padding.
					CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 40);
					mMap.moveCamera(cu);
				}
			}
			else //Fahrzeugpositionen:
			{
			    HttpTask.getRows("fahrzeug/getfhzstatus", null, MainActivity.INSTANCE, callbackFhzStatus);
			}
		}
		catch (Exception e)
		{
			Util.LogE(TAG, e);
		}
}
	
	private static IfHttpListCallback callbackFhzStatus = new IfHttpListCallback()
	{
		public void httpProcessed(ArrayList<TreeMap<String,String>> data, Exception except, Object additionalParam) 
		{
			try
			{
				Log.i(TAG,"callbackFhzStatus");
				// Only the first vehicle drawn moves the camera; later rows leave it where it is.
				boolean pan = true;
				if (data != null && data.size() > 0)
				{
					for (int i=0; i<data.size(); i++)
					{
						try
						{
							TreeMap<String,String> row = data.get(i);
							int id = Util.getInt(row.get("FHZ_ID"));
							int status = Util.getInt(row.get("FST_ID"));
							int fhrId = Util.getInt(row.get("FHR_ID"));
							int aufId = Util.getInt(row.get("AUF_ID"));
							int speed = Util.getInt(row.get("LAST_SPEED"));
						
							String fhrNr = row.get("FHR_NUMMER");
							String fhzName = row.get("FHZ_NAME");
							String userName = row.get("USR_FULLNAME");
							String amtlKennzeichen = row.get("FHZ_AMTL_KENNZEICHEN");
						
							String points = row.get("POSITION");
							// POSITION is "lat,lng", e.g. "50.1,8.6". Rows with fewer than two parts
							// are skipped. A null or unparsable value throws, and the catch below leaves
							// out only this row.
							String latlng[] = points.split(",");
							if (latlng.length > 1)
							{
								double lat = Double.parseDouble(latlng[0]);
								double lng = Double.parseDouble(latlng[1]);
			
								String tt = fhrNr + "  -  " + userName;
								String snippet = "Auftrag:"+aufId + "|Status:" + status + "|Geschw.:"+speed + "|Fahrzeug:"+fhzName;
							
								//Nur Fahrzeugkennzeichnis?
								if (fhrId == 0 && id > 0)
								{
									tt = fhzName;
									snippet = "Kennz.:"+amtlKennzeichen + "|Geschw.:"+speed + "|Fahrzeug:"+fhzName;
								}
							
								Marker marker = mMap.addMarker(new MarkerOptions()
								.position(new LatLng(lat,lng))
								.title(tt)
								.snippet(snippet));
								if (id > 0)
								{
								
									// The icon name is FHZ_ICON plus "_" plus the status, e.g.
									// "truck" with status 3 gives "truck_3". A name starting with
									// 4 or 5 gets an "a" prefix, and an empty FHZ_ICON turns "_3"
									// into "a3".
									String icon = row.get("FHZ_ICON")+"_"+status;
									//ACHTUNG: Drawable darf nicht mit Nummer beginnen, darum a voranstellen:
									if (icon.startsWith("4") || icon.startsWith("5")) icon = "a"+icon;
									if (icon.startsWith("_")) icon = "a"+icon.substring(1);
									int resId = MainActivity.INSTANCE.getResources().getIdentifier(icon, "drawable", MainActivity.INSTANCE.getPackageName());
									// When no drawable of that name exists, the marker keeps the
									// default icon.
									if (resId != 0) marker.setIcon(BitmapDescriptorFactory.fromResource(resId));
								}
								if (pan)
								{
									mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat,lng), 8));
									pan = false;
								}
							}
						}
						catch (Exception eRow)
						{
							Util.LogE(TAG, eRow);
						}
					}
				}
			}
			catch (Exception e)
			{
				Util.LogE(TAG, e);
			}
		}
	};

  /**
   * Replaces the whole info window with map_popup: a title, then label and value pairs taken from
   * the marker's snippet.
   */
  private class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    private View view;

    public CustomInfoWindowAdapter() {
      // One view is inflated once and reused for every marker.
      view = getActivity().getLayoutInflater().inflate(R.layout.map_popup, null);
    }

    @Override
    public View getInfoContents(Marker marker) {

      // The maps library uses getInfoContents only when getInfoWindow returns null, which this
      // adapter does not do.
      return null;

    }

    @Override
    public View getInfoWindow(Marker marker) {
    	try
    	{
            TextView tv = ((TextView)view.findViewById(R.id.title));
            tv.setText(marker.getTitle());
            // The "|" must be escaped because split takes a regex. For example
            // "Auftrag:12|Status:3" gives two parts, and each is split at ":" into a label and a
            // value.
            String arr[] = marker.getSnippet().split("\\|");
            int titles[]={ R.id.title1,R.id.title2,R.id.title3,R.id.title4};
            int values[]={ R.id.value1,R.id.value2,R.id.value3,R.id.value4};
            // The view is reused: slots that this snippet does not fill are emptied first.
            for (int i=0; i<titles.length; i++)
            {
            	((TextView)view.findViewById(titles[i])).setText("");
            	((TextView)view.findViewById(values[i])).setText("");
            }
            for (int i=0; i<arr.length; i++)
            {
            	// Only the first four parts fit the layout; any further parts are dropped.
            	if (i < 4)
            	{
	            	String kv[] = arr[i].split(":");
		            TextView tv1 = ((TextView)view.findViewById(titles[i]));
		            tv1.setText(kv[0]+":");
		            if (kv.length>1)
		            {
		                TextView tv2 = ((TextView)view.findViewById(values[i]));
		                tv2.setText(kv[1]);
		            }
            	}
            }
    	}
		catch (Exception lEx)
		{
			// A missing snippet makes split throw; the window is then shown with its title only.
			Util.LogE(TAG, lEx);
		}
      return view;
    }
  }

}
