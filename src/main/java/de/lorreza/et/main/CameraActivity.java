/*
 * Opens the device camera, shows its preview, and saves each capture as a JPEG under
 * Parameter.DIR_FOTO, tagged with the last known GPS position. Pressing the shutter button
 * disables it to mark a pending shot. If the preview is not focused, autofocus runs first and its
 * callback takes the picture. jpegCallback writes the file, restarts the preview and re-enables
 * the button. Callers learn the result from the static NUM_FOTO and LAST_FILENAME, and the camera
 * is released in onPause and reopened in onResume.
 */
package de.lorreza.et.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.ZoomControls;

import de.lorreza.et.base.MyData;
import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.et.base.Parameter;
import de.lorreza.et.base.Util;
import de.lorreza.lib.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraActivity extends Activity {

    private static String TAG="CAMERA";
    
    /**
     * Shared with callers: they reset it before launch, each saved photo adds one and each delete
     * subtracts one.
     */
    public static int NUM_FOTO=0;
    /**
     * Name without directory of the newest saved photo, and null after it is deleted; preview and
     * delete prepend Parameter.DIR_FOTO to it.
     */
    public static String LAST_FILENAME="";
    
	Spinner mSpFotoCat;
	ImageButton mBtnPreviewPicture;
	ImageButton mBtnDelPicture;
    ImageButton buttonClick;
    Camera mCamera;
    Preview mPreview;
    LinearLayout mFrame;
    String mFolder;
    long mID;
    String mCategory;
    ZoomControls mZoomCtrl;
    
    /**
     * Shot count of the current capture sequence; jpegCallback raises it and resets it when the
     * sequence ends.
     */
    int stillCount=0;
    int mZoomLevel=0;
    /**
     * Replaced in onCreate by the camera's reported maximum zoom index.
     */
    int ZOOM_MAX=10;
    /**
     * Flash state cycled by the flash button: 0 off, 1 on, 2 torch.
     */
    int mFlashStatus=0;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate...................................");
        
        setContentView(R.layout.camera);

        mFolder="auftrag";
		// Defaults are the current order from settings and folder auftrag. The FOLDER, ID and
		// CATEGORY extras override them, and all three end up in the file name.
		mID=Long.valueOf(MySQLiteHelper.getInstance(this).getSettingsInt(MySQLiteHelper.SETTING_CURRENT_AUFTRAG));
        Intent intent=getIntent();
        if(intent.hasExtra("FOLDER"))mFolder=intent.getStringExtra("FOLDER");
        if(intent.hasExtra("ID"))mID=intent.getLongExtra("ID", 0);
        if(intent.hasExtra("CATEGORY"))mCategory=intent.getStringExtra("CATEGORY");
        
        // Create an instance of Camera. Without one (in use or missing) the activity closes.
        mCamera = getCameraInstance();
        if (mCamera == null) {
            finish();
            return;
        }

        // Create our Preview view and add it to the preview frame.
        mPreview = new Preview(this, mCamera);
        FrameLayout preview = (FrameLayout) findViewById(R.id.preview);
        preview.addView(mPreview);
        
        mFrame=(LinearLayout)findViewById(R.id.frame);
        mFrame.setVisibility(LinearLayout.GONE);
        
        // Add a listener to the Capture button
        buttonClick = (ImageButton) findViewById(R.id.buttonClick);
        buttonClick.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                    	// A disabled button is the pending-capture flag that autofocusCallback
                    	// reads; jpegCallback and the error paths enable it again.
                    	buttonClick.setEnabled(false);
                    	if(mPreview.isFocused()){
                    		takePicture(mCamera);
                    	}else{
                    	    mCamera.autoFocus(autofocusCallback);
                    	}
                    }catch(Exception e){
                    	Util.LogE(TAG, e);
                    	buttonClick.setEnabled(true);
                    }
                }
            }
        );
        
		// Vorschau
		mBtnPreviewPicture=(ImageButton)findViewById(R.id.BtnPreview);
		mBtnPreviewPicture.setOnClickListener(
        		new ImageButton.OnClickListener() {
			        public void onClick(View v) {
			        	try{
			    			if(LAST_FILENAME!=null){
				        	    // Hands the saved file to whichever app handles viewing JPEG
				        	    // images.
				        	    File f=new File(Parameter.DIR_FOTO + LAST_FILENAME);
				        	    Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				        	    intent.setDataAndType(Uri.fromFile(f), "image/jpg");
				        	    startActivity(intent);
			    			}
						}catch(Exception e){
							Util.LogE(TAG, e);	
						}
			        }
				});

		// Loeschen
		mBtnDelPicture=(ImageButton)findViewById(R.id.BtnDeletePicture);
		mBtnDelPicture.setOnClickListener(
        		new ImageButton.OnClickListener() {
			        public void onClick(View v) {
			        	try{
			    			if(LAST_FILENAME!=null){
			    				File f=new File(Parameter.DIR_FOTO +LAST_FILENAME);
			    				f.delete();
					    		Util.showMessage(getString(R.string.MsgPictureDeleted));
					    		// Lowering the shared count means a caller checking NUM_FOTO>0
					    		// sees no photo after a single shot is deleted.
					    		NUM_FOTO--;
					    		LAST_FILENAME=null;
					    		mBtnPreviewPicture.setVisibility(View.GONE);
					    		mBtnDelPicture.setVisibility(View.GONE);
			    			}
						}catch(Exception e){
							Util.LogE(TAG, e);	
						}
			        }
				});

		// Both buttons stay hidden until jpegCallback saves a photo.
		mBtnPreviewPicture.setVisibility(View.GONE);
		mBtnDelPicture.setVisibility(View.GONE);
		
        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The preview's drawing view is added as an extra layer above the layout.
        addContentView(mPreview.getDrawingView(), llParams);
        
        Camera.Parameters params = mCamera.getParameters();
        ZOOM_MAX=params.getMaxZoom();
        
        // Continuous picture focus is tried first. If setParameters rejects it, plain auto focus
        // is set, and if that fails too the camera keeps its default mode.
        boolean ok=true;
        try{
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            mCamera.setParameters(params);
        }catch(Exception e){
        	Log.i(TAG, "Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE wird nicht unterstützt");
        	ok=false;
        }
        
        if(!ok){
        	try{
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                mCamera.setParameters(params);
            }catch(Exception e){
            	Log.i(TAG, "Camera.Parameters.FOCUS_MODE_AUTO wird nicht unterstützt");
            }
        }
        
		// Flash
		final ImageButton btnFlash = (ImageButton) findViewById(R.id.BtnFlash);
		btnFlash.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Modulo 3 cycles 0, 1, 2, 0. Fresh parameters are read each time so other
				// settings are kept.
				mFlashStatus = (mFlashStatus + 1) % 3;
				Camera.Parameters params = mCamera.getParameters();
				switch(mFlashStatus) {
				case 0:
					params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					btnFlash.setBackgroundColor(Color.TRANSPARENT);
					break;
				case 1:
					params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
					btnFlash.setBackgroundColor(Color.RED);
					break;
				case 2:
					params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
					break;
				}
				mCamera.setParameters(params);
			}
		});
        
        mZoomCtrl=(ZoomControls)findViewById(R.id.CAMERA_ZOO_CONTROLS);
        mZoomCtrl.setIsZoomInEnabled(true);
        mZoomCtrl.setIsZoomOutEnabled(true);
        mZoomCtrl.setZoomSpeed(100);

        mZoomCtrl.setOnZoomInClickListener(new View.OnClickListener() {
            public void onClick(View v){
                // Zoom moves in steps of 2, clamped to 0..ZOOM_MAX. With ZOOM_MAX 5 and level 4,
                // zoom in gives min(6, 5) = 5, and the next press does nothing.
                if(mZoomLevel<ZOOM_MAX){
                    // never step beyond the maximum zoom of the camera
                    mZoomLevel = Math.min(mZoomLevel + 2, ZOOM_MAX);
                    Camera.Parameters params = mCamera.getParameters();
                    params.setZoom(mZoomLevel);
                    mCamera.setParameters(params);
                }
            }
        });
        mZoomCtrl.setOnZoomOutClickListener(new View.OnClickListener() {
            public void onClick(View v){
                if(mZoomLevel>0){
                    // Clamped at 0: from level 1, max(-1, 0) gives 0.
                    mZoomLevel = Math.max(mZoomLevel - 2, 0);
                    Camera.Parameters params = mCamera.getParameters();
                    params.setZoom(mZoomLevel);
                    mCamera.setParameters(params);
                }
            }
        });
        
        mSpFotoCat=(Spinner)findViewById(R.id.spfotocat);
        // A category from the intent hides the spinner and goes into the file name. Otherwise the
        // user picks a photo category loaded from the database.
        if(mCategory==null){
            MySQLiteHelper mysql=MySQLiteHelper.getInstance();
            MyData arrCat[]=mysql.getFotoCategory();
            ArrayAdapter<MyData> dataAdapter1=new ArrayAdapter<MyData>(this,android.R.layout.simple_spinner_item,arrCat);
            dataAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpFotoCat.setAdapter(dataAdapter1);
        }else{
        	mSpFotoCat.setVisibility(View.INVISIBLE);
        }
        
        Log.d(TAG,"onCreate'd"); 
    }

   /*
    * after autofocus, take the picture if a capture is pending
    */
    Camera.AutoFocusCallback autofocusCallback =new  Camera.AutoFocusCallback(){
        @Override
        public void  onAutoFocus ( boolean  success,  Camera camera )  {
        	// Shoots only while the shutter button is disabled, so a focus started by doTouchFocus
        	// alone takes no picture. The success flag is ignored, so a failed focus still shoots.
        	if(!buttonClick.isEnabled()) takePicture(camera);
        }
    };
    
    // Actions for completing the shutter click ...

    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        public void onShutter() {
            Log.d(TAG, "onShutter'd");
        }
    };

    Camera.PictureCallback rawCallback = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera) {
            Log.d(TAG, "onPictureTaken - raw with data = " + 
            (data != null ? data.length : " NULL"));
        }
    };

    Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
        // JPEG

        public void onPictureTaken(byte[] data, Camera camera) {
            try {
            	String fotocat="";
            	// With folder auftrag, ID 12 and category auslagen, the name is
            	// auftrag_12_auslagen_ plus the date string and .jpg. With the spinner and a
            	// selected value 3, the middle part is CAT3_; with no selection it is left out.
            	if(mCategory==null){
                	MyData md=(MyData)mSpFotoCat.getSelectedItem();
                	if(md!=null)fotocat="CAT" + md.getValue()+ "_";
            	}else{
            		fotocat=mCategory+"_";
            	}
            	String fName=mFolder + "_" + mID + "_" + fotocat + Util.getDateStringFoto() + ".jpg";
            	String fn=Parameter.DIR_FOTO + fName;
                FileOutputStream outStream = new FileOutputStream(String.format(fn,System.currentTimeMillis()));
                outStream.write(data);
                outStream.close();
                mCamera.cancelAutoFocus();
                
                // Tagging happens after the stream is closed, because ExifInterface reads and
                // rewrites the file from its path.
                addGeoTag(fn);
                
        		// The counter, file name and buttons change only after the file was written; an
        		// IOException skips them.
        		NUM_FOTO++;
        		LAST_FILENAME=fName;
        		mBtnPreviewPicture.setVisibility(View.VISIBLE);
        		mBtnDelPicture.setVisibility(View.VISIBLE);
                Log.i(TAG, "FOTO: " + fn);
            } catch (FileNotFoundException e) {
                Util.LogE(TAG, e);
            } catch (IOException e) {
            	Util.LogE(TAG, e);
            }
            try {
            	stillCount++;
                // The Camera API stops the preview after a capture, so it must be restarted before
                // the next shot. The else branch ends the sequence by resetting the counter and
                // re-enabling the shutter.
                camera.startPreview();
                if(stillCount<1){
                    mCamera.takePicture(shutterCallback, rawCallback, jpegCallback);
                } else {
                	stillCount=0;
                	buttonClick.setEnabled(true);
                	mCamera.cancelAutoFocus();
                }
            } catch(Exception e) {
                Log.d(TAG, "Error starting preview: " + e.toString());
            }
            
        }
    };

    
    @Override
    protected void onPause()
    {
      super.onPause();
      Log.d(TAG,"OnPause...");
      // The camera is held exclusively; releasing it frees it for other apps, and the null tells
      // onResume to reopen it.
      if (mCamera != null)
      {        
        mCamera.stopPreview();                            
        mCamera.release();
      }
      mCamera = null;
    }
    
    
    @Override
    public void onResume()
    {
      super.onResume();
      Log.d(TAG,"OnResume...");
      
      if (mCamera == null)
         {
           mCamera = getCameraInstance();            
           if (mCamera == null) { finish(); return; } // in use by another app
           // The preview needs the new instance because the old one was released in onPause.
           mPreview.setCamera(mCamera);              
           mCamera.startPreview();
         }
    }
    
    @Override
    public void onStop()
    {
      super.onStop();
      Log.i(TAG,"onStop..............................");
    }
    
    /**
     * Camera.open opens the first back-facing camera. Any failure is logged and becomes null, and
     * the callers here finish the activity on null.
     */
    public static Camera getCameraInstance(){
        Camera c = null;
        try {
            c = Camera.open(); // attempt to get a Camera instance
        }
        catch (Exception e){
        	Util.LogE(TAG, e);
            // Camera is not available (in use or does not exist)
        }
        return c; // returns null if camera is unavailable
    }

    private void takePicture(Camera camera){
    	try{
    		camera.takePicture(shutterCallback, rawCallback, jpegCallback);
    		
			// The frame is shown for 1000 ms as visual feedback for the shot. If takePicture
			// throws, the button is enabled again for a retry.
			mFrame.setVisibility(LinearLayout.VISIBLE);
    		Handler handler=new Handler();
    		handler.postDelayed(new Runnable(){
    			public void run(){
    				mFrame.setVisibility(LinearLayout.GONE);
    			}
    		}, 1000);
    	}catch(Exception e){
    		Util.LogE(TAG, e);
    		buttonClick.setEnabled(true);
    	}
    }
    
    /**
     * Hides the preview and delete buttons and starts autofocus; the callback captures only if a
     * shot is pending.
     */
    public void doTouchFocus() {
    	  try {
    	        mBtnPreviewPicture.setVisibility(View.GONE);
    	        mBtnDelPicture.setVisibility(View.GONE);
    	      mCamera.autoFocus(autofocusCallback);
    	  } catch (Exception e) {
    	      Util.LogE(TAG, e);
    	  }
    	}

    
    /**
     * Writes the last known GPS fix into the photo's EXIF tags. With no fix, latitude and
     * longitude stay 0.
     */
    private void addGeoTag(String fn){
    	try{
			LocationManager locMgr=(LocationManager)getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
			Location currentLocation=locMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			double num3Lat;
			double num3Lon;
			double lat=0;
			double lng=0;
			if(currentLocation!=null){
				lat=currentLocation.getLatitude();
				lng=currentLocation.getLongitude();
			}
			ExifInterface exif=new ExifInterface(fn);
			// EXIF holds the distance from the equator and from Greenwich; the sign goes into the refs.
			double absLat=Math.abs(lat);
			double absLng=Math.abs(lng);
			// Splits the value into degrees, minutes and thousandths of an arc second. For
			// 48.1234: degrees 48, minutes floor(0.1234*60) = 7, and (0.1234 - 7/60)*3600000 ≈
			// 24240, written over 1000 as about 24.24 seconds.
			int num1Lat=(int)Math.floor(absLat);
	        int num2Lat=(int)Math.floor((absLat-num1Lat)*60);
	        num3Lat=(absLat-(num1Lat+(double)num2Lat/60))*3600000;
	
	        int num1Lon=(int)Math.floor(absLng);
	        int num2Lon=(int)Math.floor((absLng-num1Lon)*60);
	        num3Lon=(absLng-(num1Lon+(double)num2Lon/60))*3600000;
	        
	        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, 
	        		num1Lat + "/1," + num2Lat + "/1," + num3Lat + "/1000");
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, 
					num1Lon + "/1," + num2Lon + "/1," + num3Lon + "/1000");
			
			// The tags hold only magnitudes, so the sign goes into the refs: positive gives N or
			// E, while zero and negative give S or W.
			if(lat>0){
				exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
			} else {
				exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S");
			}
			if(lng>0){
				exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
			} else {
				exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
			}
			
			// Writes the tags into the file; an IOException here or earlier is only logged and
			// leaves the photo untagged.
			exif.saveAttributes(); 
    	}catch(IOException e){
    		Util.LogE(TAG, e);
    	}
    }
}
