/*
 * Lists the addresses stored for the current order, as named by the current-order setting, and
 * lets the user delete entries that carry a DELETE mark. refreshAdapter loads the rows from
 * MySQLiteHelper. getView builds each row in code: a text block beside a delete button whose tag
 * holds the entry's temporary id. A click on that button deletes the entry, reloads the list and
 * notifies both this adapter and the parent completion adapter, whose context is passed to the
 * delete.
 */
package de.lorreza.et.main;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import de.lorreza.et.MainActivity;
import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.et.base.Util;
import de.lorreza.lib.R;

import java.util.ArrayList;
import java.util.TreeMap;

public class AddressAdapter extends BaseAdapter
{
	private static String TAG = "AddressAdapter";
	/**
	 * One column-name-to-value map per address; null makes the adapter report zero rows.
	 */
	private ArrayList<TreeMap<String, String>> mArrAddress = null;
	private AufgabeErledigtAdapter mParentAdapter;

	public AddressAdapter(AufgabeErledigtAdapter parentAdapter)
	{
		mParentAdapter = parentAdapter;
		refreshAdapter();
	}

	/**
	 * Reloads the addresses for the order id held in the current-order setting; callers must call
	 * notifyDataSetChanged themselves for the list to redraw.
	 */
	public void refreshAdapter()
	{
		MySQLiteHelper mysql = MySQLiteHelper.getInstance();
		int aufId = mysql.getSettingsInt(MySQLiteHelper.SETTING_CURRENT_AUFTRAG);
		mArrAddress  = mysql.getAuftragAdressen(aufId);
	}

	@Override
	public int getCount()
	{
		return mArrAddress == null ? 0 : mArrAddress.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mArrAddress == null ? null : mArrAddress.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Context ctx = parent.getContext();
		LinearLayout ll = new LinearLayout(ctx);
		try
		{
			if (mArrAddress != null)
			{
				TreeMap<String, String> tm = mArrAddress.get(position);
				String txt;

				// Example: first name F, last name L, street S, zip Z, city C and phone P give "F
				// L\nS, Z C\nP"; an empty first name drops the leading space, and a title T added
				// afterwards turns it into "T F L...".
				txt   = Util.isNullOrEmpty(tm.get("AAD_FIRSTNAME")) ? "" : tm.get("AAD_FIRSTNAME") + " ";
				txt   += tm.get("AAD_LASTNAME") + "\n";
				txt   += tm.get("AAD_STREET") + ", " + tm.get("AAD_ZIPCODE") + " " + tm.get("AAD_CITY") + "\n";
				txt   += tm.get("AAD_TELEFON");

				if (!Util.isNullOrEmpty(tm.get("AAD_TITEL")))
					txt = tm.get("AAD_TITEL") + " " + txt;

				TextView tvTitle = new TextView(ctx);
				tvTitle.setText(tm.get("VH_NAME").toUpperCase());
				tvTitle.setTextColor(MainActivity.COLOR_TXT);
				tvTitle.setTypeface(null, Typeface.BOLD);

				TextView tv = new TextView(ctx);
				tv.setText(txt);
				tv.setTextSize(16);

				LinearLayout llLeft = new LinearLayout(ctx);
				llLeft.setOrientation(LinearLayout.VERTICAL);

				LayoutParams llLeftParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				// Weight 1 gives the text block all the width the button leaves, which pushes the
				// button to the right edge.
				llLeftParams.weight = 1;
				llLeft.setLayoutParams(llLeftParams);

				llLeft.addView(tvTitle);
				llLeft.addView(tv);

				Button btn = new Button(ctx);
				// The temporary id is kept as a string tag and parsed back to an int in the click
				// listener.
				btn.setTag(tm.get("AAD_TEMP_ID"));
				btn.setWidth(60);
				btn.setVisibility(tm.containsKey("DELETE") ? View.VISIBLE : View.GONE);
				btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.garbage_black, 0, 0);
				btn.setBackgroundColor(MainActivity.COLOR2);
				btn.setOnClickListener(OnDeleteClickListener);

				LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.RIGHT;
				btn.setLayoutParams(params);

				ll.setOrientation(LinearLayout.HORIZONTAL);
				AbsListView.LayoutParams lparams = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				ll.setLayoutParams(lparams);
				ll.addView(llLeft);
				ll.addView(btn);

			}

		}
		catch (Exception e)
		{
			Util.LogE(TAG, e);
		}
		return ll;
	}

	private View.OnClickListener OnDeleteClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Button btn  = (Button) v;
			int aadTempId = Integer.parseInt((String) btn.getTag());
			MySQLiteHelper mysql = MySQLiteHelper.getInstance();
			int aufId = mysql.getSettingsInt(MySQLiteHelper.SETTING_CURRENT_AUFTRAG);
			// Deletes in the database first and then reloads, so both notifications redraw from
			// the new data.
			mysql.deleteAuftragAdressen(aufId, aadTempId, mParentAdapter.mContext);
			refreshAdapter();
			mInstance.notifyDataSetChanged();
			mParentAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Lets the anonymous listener reach this adapter, since this inside the listener is the
	 * listener itself.
	 */
	private AddressAdapter mInstance = this;
}
