/*
 * Shows a map with either the current order or the vehicle fleet, picked by the MAPTYPE extra read
 * in onCreate. onCreate adds a map fragment and requests the map asynchronously, so all marker
 * work waits for onMapReady. For the order view, onMapReady reads the current order from the local
 * database and the device position, draws both as markers joined by a line, and fits the camera to
 * them. For the fleet view, it starts an HTTP request whose static callback adds one marker per
 * vehicle row through the shared static map. A custom info window spreads each marker's
 * pipe-separated snippet over up to four label/value rows.
 */
package de.lorreza.et.dispo;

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

public class MapActivity extends Activity implements OnMapReadyCallback
{
   /**
    * Static so that the static callbackFhzStatus can reach it; it stays null until onMapReady
    * assigns it.
    */
   private static GoogleMap mMap;
   private static String TAG="MapActivity";
   /**
    * Stays 0 when no MAPTYPE extra is given, and onMapReady compares it with
    * Parameter.MAP_TYPE_AUFTRAG to choose between the order view and the fleet view.
    */
   private int mMapType;
   
   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      Log.i(TAG,"onCreate...................................");
      setTheme(MainActivity.ET_THEME);
      setContentView(R.layout.container);
      MapFragment mapFragment = MapFragment.newInstance();
      FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
      fragmentTransaction.add(R.id.container, mapFragment);
      fragmentTransaction.commit();
      // The map is not ready yet at this point; onMapReady is called later, once the fragment's
      // map exists.
      mapFragment.getMapAsync(this);
      getActionBar().setDisplayHomeAsUpEnabled(true);
      Bundle extras=getIntent().getExtras();
      if (!extras.isEmpty())
         mMapType=extras.getInt("MAPTYPE");
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      // Every menu item, including the home/up arrow enabled in onCreate, just closes the
      // activity.
      finish();
      return true;
   }

   @Override
   public void onStop()
   {
      super.onStop();
      Log.i(TAG,"onStop..............................");
   }

   /**
    * Adds a marker at the given coordinates with the default icon and replaces it only when a
    * drawable id is given; the returned marker lets callers use its position afterwards.
    */
   private Marker showMarker(int iconId,double lat,double lng,String title,String snippet)
   {         
      Marker ret=mMap.addMarker(new MarkerOptions().position(new LatLng(lat,lng)).title(title).snippet(snippet));
      // 0 is what getIdentifier returns when no drawable of that name exists, so an unknown name
      // keeps the default marker instead of failing.
      if (iconId!=0)
         ret.setIcon(BitmapDescriptorFactory.fromResource(iconId));
      return ret;
   }
   @Override
   public void onMapReady(GoogleMap googleMap)
   {
      mMap=googleMap;
      // Starting view at zoom 8, used until the data below moves the camera again.
      mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(50.05,9.03),8));       
      mMap.getUiSettings().setZoomControlsEnabled(true);
      // Set before any markers are added so that each tap shows the custom layout.
      mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
      Marker markerCurr=null;
      try
      {
         if (mMapType==Parameter.MAP_TYPE_AUFTRAG)
         {
            MySQLiteHelper mysql=MySQLiteHelper.getInstance();          
            int aufId=mysql.getSettingsInt(MySQLiteHelper.SETTING_CURRENT_AUFTRAG);   
            TreeMap<String,String> tm=mysql.getAuftragAllFields(aufId);
            
            double lat=0;
            double lng=0;
            Location loc=GPSLogService.getCurrentLocation(this);
            if (loc!=null)
            {
               lat=loc.getLatitude();
               lng=loc.getLongitude();
               // The own-position icon depends on the order's status, for example AUF_STA_ID "3"
               // gives the drawable name "auto2_3".
               String auto="auto2_"+tm.get("AUF_STA_ID");
               int resID = MainActivity.INSTANCE.getResources().getIdentifier(auto, "drawable", MainActivity.INSTANCE.getPackageName());
               markerCurr=showMarker(resID,lat,lng,"Eigene Position","LAT: "+lat+"|LNG:"+lng);
               mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat,lng),8));              
            }
            double SLat=Util.getDouble(tm.get("AUF_SCHADENSORT_LAT"));
            double SLng=Util.getDouble(tm.get("AUF_SCHADENSORT_LNG"));
            // A coordinate of exactly 0 counts as not set, so an order without a damage location
            // gets no marker, line or camera fit.
            if (SLat!=0 && SLng!=0)
            {                  
               String title=tm.get("ATA_NAME");
               String snippet="Auftrag:"+aufId+"|Schadensort:"+tm.get("AUF_SCHADENSORT")+"|Verbringungsort:"+tm.get("AUF_VERBRINGUNGSORT");
               Marker markerAuf=showMarker(R.drawable.warningsign,SLat,SLng,title,snippet);
               // lat and lng are still 0 here when no location was found, so the line is drawn
               // only when both ends are known.
               if (lat!=0 && lng!=0)
                  mMap.addPolyline(new PolylineOptions().add(new LatLng(lat,lng)).add(new LatLng(SLat,SLng)));
                             
               LatLngBounds.Builder builder = new LatLngBounds.Builder();
               // Own position is only known when a location was available
               if (markerCurr!=null)
                  builder.include(markerCurr.getPosition());
               builder.include(markerAuf.getPosition());
               LatLngBounds bounds = builder.build();
               // The padding of 40 pixels keeps both markers away from the map edge; with a single
               // point, the bounds collapse to that point.
               CameraUpdate cu=CameraUpdateFactory.newLatLngBounds(bounds,40);
               mMap.moveCamera(cu);
            }
         }
         else
            HttpTask.getRows("fahrzeug/getfhzstatus",null,MainActivity.INSTANCE,callbackFhzStatus);
     }
      catch (Exception ex)
      {
         Util.LogE(TAG,ex);
      }           
   }
   
   
   /*********************************************************************
   *
   * CustomInfoWindowAdapter
   *
   *********************************************************************/

   private class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter 
   {
       /**
        * Inflated once and reused for every marker, so each call must overwrite or clear all
        * fields.
        */
       private View view;
       
       public CustomInfoWindowAdapter()
       {
          view = getLayoutInflater().inflate(R.layout.map_popup,null);
       }

       @Override
       public View getInfoContents(Marker marker) 
       {
          // Returning null here has no effect, because getInfoWindow below always returns a view
          // and so supplies the whole window frame.
          return(null);
       }

       @Override
       public  View getInfoWindow(Marker marker) 
       {
          try
          {
             TextView tv=(TextView)view.findViewById(R.id.title);
             tv.setText(marker.getTitle());
             String snippet=marker.getSnippet();
             
             // For example "Auftrag:12|Schadensort:X|Verbringungsort:Y" yields three parts, one
             // per row.
             String[] arr=snippet.split("\\|");
             int[] titles= new int[]{R.id.title1,R.id.title2,R.id.title3,R.id.title4};
             int[] values= new int[]{R.id.value1,R.id.value2,R.id.value3,R.id.value4};
             for (int i=0;i<titles.length;i++)  // the view is reused: empty the slots first
             {
                ((TextView)view.findViewById(titles[i])).setText("");
                ((TextView)view.findViewById(values[i])).setText("");
             }
             for (int i=0;i<arr.length;i++)
             {
                if (i<4)  // Only 4 possible entries....
                {
                   // Only the first two pieces are shown, for example "LAT: 50.1" gives the label
                   // "LAT:" and the value " 50.1".
                   String[] kv=arr[i].split(":");
                   TextView tv1 = (TextView)view.findViewById(titles[i]);
                   tv1.setText(kv[0]+":");
                   if (kv.length>1)
                   {
                      TextView tv2 = (TextView)view.findViewById(values[i]);
                      tv2.setText(kv[1]);
                   }
                }
             }
          }
          catch (Exception ex)
          {
             Util.LogE(TAG,ex);
          }

          return view;
       }
   }

   /**
    * Receives the rows of fahrzeug/getfhzstatus; it runs against the static mMap, so it depends on
    * onMapReady having set it before the request is sent.
    */
   private static IfHttpListCallback callbackFhzStatus=new IfHttpListCallback()
   {
      @Override
      public void httpProcessed(ArrayList<TreeMap<String,String>> Data,Exception ex, Object additionalParam)
      {
         try
         {
            Log.i(TAG,"callbackFhzStatus");
            // Ensures that the camera centres only on the first vehicle that has a parsable
            // position.
            boolean pan=true;
            if (Data!=null && Data.size()>0)
            {
               for (int i=0;i<Data.size();i++)
               {
                  try
                  {
                     TreeMap<String,String> row=Data.get(i);
                     int id=Util.getInt(row.get("FHZ_ID"));
                     int status=Util.getInt(row.get("FST_ID"));
                     int fhrId=Util.getInt(row.get("FHR_ID"));
                     int aufId=Util.getInt(row.get("AUF_ID"));
                     int speed=Util.getInt(row.get("LAST_SPEED"));
                     String fhrNr=row.get("FHR_NUMMER");
                     String fhzName=row.get("FHZ_NAME");
                     String userName=row.get("USR_FULLNAME");
                     String amtlKennzeichen=row.get("FHZ_AMTL_KENNZEICHEN");
                

                     String points=row.get("POSITION");
                     String[] latlng=points.split(",");
                     // POSITION is expected as "lat,lng"; a row with no comma gets no marker.
                     if (latlng.length>1)
                     {
                        double lat=Double.parseDouble(latlng[0]);                  
                        double lng=Double.parseDouble(latlng[1]);
                        String tt=fhrNr+"  -  "+userName;
                        String snippet="Auftrag:"+aufId+"|Status:"+status+"|Geschw.:"+speed+"|Fahrzeug:"+fhzName;
                        // A vehicle without a driver is labelled by its name and number plate
                        // instead of driver number and user name.
                        if (fhrId==0 && id>0)
                        {
                           tt=fhzName;
                           snippet="Kennz.:"+amtlKennzeichen+"|Geschw.:"+speed+"|Fahrzeug:"+fhzName;                       
                        }
                        Marker marker=mMap.addMarker(new MarkerOptions().position(new LatLng(lat,lng)).title(tt).snippet(snippet));
                        if (id>0)
                        {
                           // The icon name is FHZ_ICON, an underscore and the status, for example
                           // "4" and 2 give "4_2", which becomes "a4_2" below; an empty FHZ_ICON
                           // gives "_2", which becomes "a2".
                           String auto=row.get("FHZ_ICON")+"_"+status;
                           if (auto.startsWith("4") || auto.startsWith("5"))
                              auto="a"+auto;
                           if (auto.startsWith("_"))
                              auto="a"+auto.substring(1);
                           int resID = MainActivity.INSTANCE.getResources().getIdentifier(auto, "drawable", MainActivity.INSTANCE.getPackageName());
                           if (resID!=0) marker.setIcon(BitmapDescriptorFactory.fromResource(resID));                  
                        }                 
                        if (pan)
                        {
                           mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat,lng),8));
                           pan=false;
                        }
                     }
                  }
                  catch (Exception exRow)
                  {
                     // A row without a usable position is left out, and the others are still shown.
                     Util.LogE(TAG,exRow);
                  }
               }
            }
         }
         catch (Exception ex2)
         {
            Util.LogE(TAG,ex2);
         }
      }
   };
}
