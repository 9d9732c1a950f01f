/*
 * Lets the user draw a signature or damage sketch on a SignatureView and saves it as a JPEG.
 * onCreate reads the file name and image counter from the intent and configures the view through
 * setParameter. A long click on clear resets the drawing; a long click on submit renders the view
 * to a bitmap, writes it to the signature folder, copies it to the application folder, adds it to
 * the gallery, sets the result and closes. Both buttons react only to long clicks.
 */
package de.lorreza.et.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;

import de.lorreza.et.MainActivity;
import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.et.base.Parameter;
import de.lorreza.et.base.Util;
import de.lorreza.lib.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class SignatureActivity extends Activity implements View.OnLongClickListener {
    private Button clearBtn, saveBtn;
    private SignatureView myView;
    private static String TAG = "SignatureActivity";
    private String mFilename = null;
    private boolean mIsDamage = false;
    private int mImgCounter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	Log.i(TAG, "onCreate...................................");
    	// The theme is applied before setContentView so the inflated layout uses it.
    	setTheme(MainActivity.ET_THEME);
    	setContentView(R.layout.signature);

    	myView = (SignatureView) findViewById(R.id.myView);
    
    	clearBtn = (Button)findViewById(R.id.BtnClear);
    	clearBtn.setOnLongClickListener(this);

    	saveBtn = (Button)findViewById(R.id.BtnSubmit);
    	saveBtn.setOnLongClickListener(this);

    	Intent intent = getIntent();
    	// The image counter is read first, because setParameter passes it on to the view.
    	if (intent.hasExtra("IMAGE"))
    		mImgCounter = intent.getIntExtra("IMAGE", 0);   	
    	// Started from an intent, the activity opens in signature mode; damage mode needs a call
    	// to setParameter with true.
    	setParameter(intent.getStringExtra("FILENAME"), false);
    }
    
    public void setParameter(String filename, boolean isDamage) {
    	mFilename = filename;
    	mIsDamage = isDamage;    	
    	
		// In damage mode an existing JPEG of the same name is handed to the view through
		// setLastFilename.
		if (mIsDamage) {
	    	Display display = getWindowManager().getDefaultDisplay();
	    	Point size = new Point();
	    	display.getSize(size);
	    	int x = size.x;
	    	int y = size.y;
			
		   String fn = Parameter.DIR_SIGNATURE + mFilename + ".jpg";
	        File f = new File(fn); 
	        if (f.exists()) {	   
	        myView.setLastFilename(fn);
	       } 
		}
	   myView.setParameter(mIsDamage, mImgCounter);		
    }
    
    public void setTextCode(String txt, boolean istStempel) {
    	myView.setTextCode(txt, istStempel);
    }    
 
    public void deleteLastText() {
    	myView.deleteLastText();
    }
    
    public void deleteOnSizeChanged(boolean doDelete) {
    	myView.deleteOnSizeChanged(doDelete);
    }
    
    @Override
  	public void onStop() {
    	super.onStop();
  		Log.i(TAG, "onStop..............................");
    }
    
    
	@Override
	public boolean onLongClick(View v) {
		try {
			Util.beep();
			if (v == clearBtn) {
				// Clearing reuses the view's size-change handler with its current width and
				// height, then invalidates so it is redrawn.
				myView.onSizeChanged(myView.getWidth(), myView.getHeight(), 0, 0);
				myView.invalidate();
				myView.refreshDrawableState();
			} else {
		    	   new File(Parameter.DIR_SIGNATURE).mkdirs();			
	    	       
			       myView.setDrawingCacheEnabled(true);
		       
	    	       // Measures and lays out the view at its current size before building the cache,
	    	       // so the cached bitmap covers the whole drawing area.
	    	       myView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
	    	       myView.layout(0, 0, myView.getWidth(), myView.getHeight());
	    	       myView.buildDrawingCache(true);

	    	       // The bitmap is taken before the cache is disabled on the next line, since
	    	       // disabling it releases the cached drawing.
	    	       Bitmap  bm = Bitmap.createBitmap(myView.getDrawingCache());
	    	       myView.setDrawingCacheEnabled(false); // clear drawing cache
	    	       
	    	       
	    	       if (bm != null) {
					   OutputStream fOut = null;
		    		   try {
						   MySQLiteHelper.getInstance().getSettingsInt(MySQLiteHelper.SETTING_CURRENT_AUFTRAG);				    	   
							String fn = mFilename + ".jpg";
			    	       File file = new File(Parameter.DIR_SIGNATURE + fn);
			               fOut      = new FileOutputStream(file);
			               // Written as JPEG at quality 85 under mFilename plus .jpg; the copy in
			               // DIR_APPL keeps the same name.
			               bm.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
			               fOut.flush();
			               fOut.close();
		                   File dst    = new File(Parameter.DIR_APPL + fn);
		               	   Util.copyFile(file, dst);
		               	   
		               	 	Log.i(TAG, "Image Path : " + MediaStore.Images.Media.insertImage(getContentResolver(), 
		               	 			file.getAbsolutePath(), file.getName(), file.getName()));

		               	   
		               	// Damage mode returns the view's damage code as the result and signature
		               	// mode returns 1. If saving throws, no result is set and finish still
		               	// runs, so the caller gets RESULT_CANCELED.
		               	if (mIsDamage)
		               		setResult(myView.getDamageCode());
		               	else
		               		setResult(1);
					} catch (Exception e) {
					      Util.LogE(TAG, e);
					} 
	    	       }
		          finish();
			}
 		} catch (Exception e) {
			Util.LogE(TAG, e);
	    }
		return true;
	}
}
