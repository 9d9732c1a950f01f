/*
 * Turns a horizontal fling over a ListView row into setting or clearing a DELETE=J mark on that
 * row's item, then refreshes the adapter.
 */
package de.lorreza.et.base;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.TreeMap;

public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener
{
	private final static String TAG = "MyGestureDetector";
	private ListView mLv;
	private BaseAdapter mAdapter;
	private static final int SWIPE_MAX_OFF_PATH = 100;

	public MyGestureDetector(ListView lv, BaseAdapter adapter)
	{
		mLv = lv;
		mAdapter = adapter;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		try
		{
			// A fling drifting more than 100 px vertically counts as a scroll and is ignored.
			if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
				return false;
			else
			{
				// The row comes from where the gesture started, e1.
				int pos = mLv.pointToPosition((int) e1.getX(), (int) e1.getY());
				View v = mAdapter.getView(pos, null, mLv);

				// x is start minus end, so a rightward fling gives a negative x.
				swipe(pos, v, e1.getX() - e2.getX());
			}
		}
		catch (Exception e)
		{
			Util.LogE(TAG, e);
		}
		// Always false, so the fling is not consumed here.
		return false;
	}

	private void swipe(int pos, View v, float x)
	{
		// A negative x marks the item, and any other direction clears the mark; items must be
		// TreeMap<String, String>, otherwise the cast fails and onFling logs the exception.
		if (x < 0)
		{
			@SuppressWarnings("unchecked")
			TreeMap<String, String> tm = (TreeMap<String, String>) mAdapter.getItem(pos);
			tm.put("DELETE", "J");
			mAdapter.notifyDataSetChanged();
		}
		else
		{
			@SuppressWarnings("unchecked")
			TreeMap<String, String> tm = (TreeMap<String, String>) mAdapter.getItem(pos);

			if (tm.containsKey("DELETE"))
				tm.remove("DELETE");
	
			mAdapter.notifyDataSetChanged();
		}
	}
}
