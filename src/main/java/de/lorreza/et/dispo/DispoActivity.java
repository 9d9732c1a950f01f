/*
 * Hosts six swipeable dispatching pages in a ViewPager and keeps the action-bar title in step with
 * the visible page. The PAGE_ constants, the adapter's getItem order and the title choice in the
 * page listener all rely on the same indices, so changing one means changing the other two. A
 * static reference to the last created instance lets other code reach the activity and switch
 * pages through selectPage.
 */
package de.lorreza.et.dispo;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MenuItem;

import de.lorreza.et.MainActivity;
import de.lorreza.et.base.Util;
import de.lorreza.lib.R;

public class DispoActivity extends Activity
{
	public static String TAG="DISPO_ACTIVITY";
	public static long mActiveAufId;
	/**
	 * These indices must match the order in getItem, e.g. PAGE_MAP 2 yields DispoMapFragment and
	 * the map title.
	 */
	public static int PAGE_AUFGABENLISTE=0,PAGE_FAXEINGANG=1,PAGE_MAP=2,PAGE_AUFGABENDETAILS=3,PAGE_INFO=4,PAGE_DOCUMENTS=5;

	private static DispoActivity mInstance;
	DispoPagerAdapter mDispoPagerAdapter;
	ViewPager mViewPager;
	
	
	
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Log.i(TAG,"onCreate...................................");

		// Set first so getInstance returns this activity as soon as onCreate runs.
		mInstance=this;
		setTheme(MainActivity.ET_THEME);

		setContentView(R.layout.activity_towing);
		mViewPager=(ViewPager)findViewById(R.id.pager);

		setupViewPager();
		
		// Shows the up arrow, which onOptionsItemSelected handles by closing the activity.
		getActionBar().setDisplayHomeAsUpEnabled(true);

	}

	// Fragments zu Pager hinzu ......................................................................
	private void setupViewPager()
	{
		FragmentManager fragMgr=getFragmentManager();
		mDispoPagerAdapter=new DispoPagerAdapter(fragMgr);		
		mViewPager.setAdapter(mDispoPagerAdapter);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override public void onPageSelected(int page)
			{
				try
				{
					// An index outside 0–5 leaves the title empty.
					String title="";
					if (page==PAGE_AUFGABENLISTE)
						title=getString(R.string.TxtDispoAuftragliste);
					else if (page==PAGE_MAP)
						title=getString(R.string.TxtDispoMap);
					else if (page==PAGE_FAXEINGANG)
						title=getString(R.string.TxtDispoFaxeingang);
					else if (page==PAGE_AUFGABENDETAILS)
						title=getString(R.string.TxtDispoAuftragdetails);
					else if (page==PAGE_INFO)
						title=getString(R.string.TxtDispoInfo);
					else if (page==PAGE_DOCUMENTS)
						title=getString(R.string.TxtDispoDocuments);
					
					getActionBar().setTitle(title);
				}
				catch (Exception e)
				{
					Util.LogE(TAG,e);
				}
			}
			@Override public void onPageScrolled(int arg0, float arg1, int arg2) {}
			@Override public void onPageScrollStateChanged(int arg0) {}
		});
	}

	// DispoPagerAdapter ......................................................................
	public class DispoPagerAdapter extends FragmentPagerAdapter
	{
		public DispoPagerAdapter(FragmentManager fm) 
		{
			super(fm);
		}
		/**
		 * FragmentPagerAdapter calls this only when its FragmentManager holds no fragment yet for
		 * that position; the null branch is not reached while getCount stays 6.
		 */
		@Override public Fragment getItem(int i) 
		{
			Log.i(TAG,"PagerAdapter: getItem: "+i+"...........................");
			return i==0 ? new DispoAufgabenListeFragment() : 
				               i==1 ? new DispoFaxeingangFragment() : 
				               i==2 ? new DispoMapFragment() : 
				               i==3 ? new DispoAufgabenDetailsFragment() : 
				               i==4 ? new DispoInfoFragment() : 
				               i==5 ? new DispoImageFragment() : null;
		}
		@Override public int getCount()
		{
			return 6;
		}
	}

	public static DispoActivity getInstance()
	{
		return mInstance;
	}

	// Eine bestimmte Page selektieren ......................................................................
	public void selectPage(int page)
	{
		// The second argument animates the change; the page listener then updates the title.
		mViewPager.setCurrentItem(page,true);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		// Any menu item, the up arrow included, closes the activity.
		finish();
		return true;
	}
	
	@Override public void onStop()
	{
		super.onStop();

		Log.i(TAG,"onStop..............................");
	}	
	
}
