/*
 * Reads the current order id from the settings store, lists the files in the photo directory whose
 * names contain that id between underscores, and pages through them with one fragment per file.
 * The adapter fills the activity's mFotos array in its constructor, so the order id must be read
 * before the adapter is built. The delete button removes the shown file from disk and from mFotos,
 * then binds the adapter again so the pager redraws from the shorter array.
 */
package de.lorreza.et.main;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import de.lorreza.et.MainActivity;
import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.et.base.Parameter;
import de.lorreza.et.base.Util;
import de.lorreza.lib.R;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Shows the photos of the current order in a ViewPager.
 * 
 */
public class ImageViewActivity extends Activity {

	private static String TAG = "ImageViewActivity";
	private int mAufId = 0;

	private File[] mFotos;
	private PagerAdapter mAdapter;
	private ViewPager mPager;
	private Button mBtnDel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG,"onCreate...................................");
		setTheme(MainActivity.ET_THEME);
		
		setContentView(R.layout.imageviewactivity);
		// Read before the adapter is created below, because the adapter's constructor uses mAufId
		// to select the files.
		mAufId = MySQLiteHelper.getInstance().getSettingsInt(MySQLiteHelper.SETTING_CURRENT_AUFTRAG);
		
        FragmentManager mgr = getFragmentManager();
        mAdapter = new ImagePagerAdapter(mgr);
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setOffscreenPageLimit(0);
        mPager.setAdapter(mAdapter);
 		    
 	    mBtnDel = (Button) findViewById(R.id.BtnDelete);

        mBtnDel.setOnClickListener(new View.OnClickListener() {
 	        public void onClick(View v) {
 				try {
 					int idx = mPager.getCurrentItem();
 					mFotos[idx].delete();
 					// Copies every entry except the deleted index into an array one shorter,
 					// keeping their order: deleting index 1 of [a, b, c] leaves [a, c].
 					File[] kept = new File[mFotos.length - 1];
 					int counter = 0;
 				    for (int i=0; i < mFotos.length; i++) {
 				    	if(i != idx) {
	 				        kept[counter] = mFotos[i];
	 				        mFotos[i] = null;
	 				        counter++;
 				    	}
 				    }
 				    mFotos = kept;
					mAdapter.notifyDataSetChanged();
					// Setting the adapter again after notifyDataSetChanged makes the pager rebuild
					// its pages from the new array.
					mPager.setAdapter(mAdapter);
 					Util.showMessage(getString(R.string.MsgPictureDeleted));
 				} catch (Exception e) {
 					Util.LogE(TAG, e);
 				}
 	        }
 	    });
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i(TAG,"onStop..............................");
	}

	public class ImagePagerAdapter extends FragmentStatePagerAdapter {

		public ImagePagerAdapter(FragmentManager fm) {
			super(fm);
			mFotos = getFotos(mAufId);
			int num = 0;
			if(mFotos != null)
				num = mFotos.length;
			Log.i(TAG, "PagerAdapter: Size: " + num + "...........................");
		}
		
		private File[] getFotos(final int aufId) {
			File f = new File(Parameter.DIR_FOTO);
  			if(f.exists()) {
  				return f.listFiles(new FilenameFilter() { 
  					public boolean accept(File dir, String filename)
  					{
  						// indexOf must be greater than zero, so the id has to appear after the
  						// first character. The trailing underscore is required: for id 12,
  						// "foto_12_1.jpg" matches but "foto_123_1.jpg" does not.
  						boolean b = filename.indexOf("_" + aufId + "_") > 0;
  						Log.i(TAG, "File: "+ filename +"   OK:" + b);
  						return b;
  					}
  				});
  			}
			// Without a photo directory the array stays null, and getCount then reports zero
			// pages.
			return null;
		}

		@Override
		public Fragment getItem(int position) {
			Log.i(TAG, "PagerAdapter: getItem: "+ position +"...........................");
			return ImageViewFragment.newInstance(mFotos[position].getPath());
		}

		@Override
		public int getCount() {
			return (mFotos == null ? 0 : mFotos.length);
		}

		@Override
		public void destroyItem(View collection, int position, Object o) {
			Log.i(TAG, "PagerAdapter: destroyItem: "+ position +"...........................");  
			View view = (View)o;  
			((ViewPager)collection).removeView(view);
		}
	}
}
