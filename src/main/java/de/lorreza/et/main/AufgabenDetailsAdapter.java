/*
 * Lists the detail fields of the current order. The rows are defined by the static
 * MySQLiteHelper.ARR_AUFDETAILS, and each row's value is looked up in mArrValue by its LAM_NAME.
 * setContext must be called before getView, since getView inflates every row through mInflater.
 * loadAuftrag fills the values from the database for the current order, while the map constructor
 * copies only those keys of a given map that ARR_AUFDETAILS names.
 */
package de.lorreza.et.main;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.lorreza.et.MainActivity;
import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.et.base.Util;
import de.lorreza.lib.R;

import java.util.TreeMap;

public class AufgabenDetailsAdapter extends BaseAdapter
{
	private static String TAG = "AufgabenDetailsAdapter";
	/**
	 * Maps a field name to its display value.
	 */
	private TreeMap<String, String> mArrValue = new TreeMap<String, String>();
	Context mContext;
	LayoutInflater mInflater;
	private static AufgabenDetailsAdapter mInstance;

	public AufgabenDetailsAdapter()
	{
		mInstance = this;
	}

	/**
	 * Keys of tm that no detail row names are dropped.
	 */
	public AufgabenDetailsAdapter(TreeMap<String, String> tm)
	{
		if (tm != null)
		{
			mArrValue.clear();
			for (int i = 0; i < MySQLiteHelper.ARR_AUFDETAILS.size(); i++)
			{
				String key = MySQLiteHelper.ARR_AUFDETAILS.get(i).get("LAM_NAME");
				if (tm.containsKey(key))
					mArrValue.put(key, tm.get(key));
			}
		}
	}


	public void setContext(Context c)
	{
		mContext  = c;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void loadAuftrag()
	{
		try
		{
			int aufId   = MySQLiteHelper.getInstance().getSettingsInt(MySQLiteHelper.SETTING_CURRENT_AUFTRAG);
			// Replaces the whole map, so values copied in by the map constructor are discarded.
			mArrValue   = MySQLiteHelper.getInstance().getAuftragAllFields(aufId);
			notifyDataSetChanged();
		}
		catch (Exception e)
		{
			Util.LogE(TAG, e);
		}
	}

	public TextView mTvTitle;
	public TextView mTvValue;
	public LinearLayout mLL;

	@Override
	public int getCount()
	{
		return MySQLiteHelper.ARR_AUFDETAILS == null ? 0 : MySQLiteHelper.ARR_AUFDETAILS.size();
	}

	@Override
	public Object getItem(int position)
	{
		return MySQLiteHelper.ARR_AUFDETAILS == null ? null : MySQLiteHelper.ARR_AUFDETAILS.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Inflates a fresh row on every call; convertView is not reused.
		View v = mInflater.inflate(R.layout.aufgabenentry, null);
		LinearLayout ll = (LinearLayout)v.findViewById(R.id.entry);
		TextView tvTitle = (TextView)v.findViewById(R.id.title);
		TextView tvValue = (TextView)v.findViewById(R.id.value);
		tvValue.setTextColor(MainActivity.COLOR_TXT);

		try
		{
			if (position < MySQLiteHelper.ARR_AUFDETAILS.size() && mInflater != null)
			{
				TreeMap<String, String> tm = MySQLiteHelper.ARR_AUFDETAILS.get(position);
				String key = tm.get("LAM_NAME");

				tvTitle.setText(tm.get("LAM_LABEL"));

				// In tour mode, a string resource named "TOUR." plus the key replaces the label
				// when it exists; getIdentifier returns 0 when there is none, and the label from
				// LAM_LABEL stays.
				if (Util.isTourMode())
				{
					// im Tour-Modus eigene Beschriftung aus den Ressourcen, falls vorhanden
					Resources res = MainActivity.mContext.getResources();
					String pckName = MainActivity.INSTANCE.getPackageName();

					String keyTour = "TOUR." + key;
					int resId = res.getIdentifier(keyTour, "string", pckName);
					if (resId != 0)
						tvTitle.setText(res.getString(resId));
				}

				// A row without a key is a section heading, drawn in inverted colours with a
				// zero-height, empty value.
				if (Util.isNullOrEmpty(key))
				{
					tvTitle.setBackgroundColor(MainActivity.COLOR2);
					tvTitle.setTextColor(MainActivity.COLOR_TXTINV);
					tvValue.setHeight(0);
					tvValue.setText(null);
				}
				else
				{
					if ((mArrValue != null) && (mArrValue.containsKey(key)))
						tvValue.setText(mArrValue.get(key));
				}
			}
		}
		catch (Exception e)
		{
			Util.LogE(TAG, e);
		}

		// Returns the entry layout found inside the inflated view, not the inflated root.
		return ll;
	}
}
