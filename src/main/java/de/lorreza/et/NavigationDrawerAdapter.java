/*
 * Supplies the navigation drawer's rows, each pairing a MyData (numeric id and text) with an icon
 * resource. The constructor sizes both arrays from whether the dispo module exists and the TCS
 * flag, then fills them in order; MainActivity dispatches on the id of the selected item. getView
 * inflates a new row for each position.
 */
package de.lorreza.et;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.lorreza.et.base.MyData;
import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.et.base.Parameter;
import de.lorreza.lib.R;

public class NavigationDrawerAdapter extends BaseAdapter {
	private static String TAG = "NavigationDrawerAdapter";
	private Context mContext;
	MyData[] mData;
	Integer[] mImg;

	public NavigationDrawerAdapter(Context c) {
		mContext = c;

		// Base of seven entries, plus one for dispo, minus the three non-TCS entries. TCS with
		// dispo gives 7+1-3 = 5: tasks, dispo, program, settings, logoff.
		int numMenu=7;
		boolean hasDispo=MySQLiteHelper.getInstance().hasModule(Parameter.MOBILE_DISPO);
		if (hasDispo) {
			numMenu++;
		}
		boolean isTCS = Parameter.IS_TCS;
		if (isTCS) {
			numMenu=numMenu-3;
		}

		mData=new MyData[numMenu];
		mImg=new Integer[numMenu];

		// item is bumped before each later entry, so it always points at the last filled slot and
		// ends at numMenu-1.
		int item=0;
		mData[item]=new MyData(1,mContext.getString(R.string.TxtNavTasks)); // titteltext
		mImg[item] = isTCS ? R.drawable.service_tcs : R.drawable.service;
		if (!isTCS) {
			item++;
			mData[item] = new MyData(8, mContext.getString(R.string.TxtNavTime)); // titteltext
			mImg[item] = R.drawable.workingtime;
			item++;
			mData[item] = new MyData(2, mContext.getString(R.string.TxtNavInstruction)); // titteltext
			mImg[item] = R.drawable.garage;
			item++;
			mData[item] = new MyData(3, mContext.getString(R.string.TxtNavRefuel)); // titteltext
			mImg[item] = R.drawable.fuel;
		}
		if (hasDispo) {
			item++;
			mData[item]=new MyData(4,mContext.getString(R.string.TxtNavDispo)); // titteltext
			mImg[item] = isTCS ? R.drawable.dispo_tcs : R.drawable.dispo;
		}
		item++;
		mData[item]=new MyData(5,mContext.getString(R.string.TxtNavProgram)); // titteltext
		mImg[item] = isTCS ? R.drawable.synchronisation_tcs : R.drawable.synchronisation;
		item++;
		mData[item]=new MyData(6,mContext.getString(R.string.TxtNavSettings)); // titteltext
		mImg[item] = isTCS ? R.drawable.settings_tcs : R.drawable.settings;
		item++;
		mData[item]=new MyData(7,mContext.getString(R.string.TxtNavLogoff)); // titteltext
		mImg[item] = isTCS ? R.drawable.logout_tcs : R.drawable.logout;
	}

	@Override
	public int getCount() {
		return mData.length;
	}

	@Override
	public Object getItem(int position) {
		return mData[position];
	}

	@Override
	public long getItemId(int position) {
		// The position itself serves as the row id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Layout?
		View v= LayoutInflater.from(mContext).inflate(R.layout.drawer_entry,null);

		// Elemente suchen
		LinearLayout ll = (LinearLayout) v.findViewById(R.id.IdIconMenuEntry);
		ImageView imgMenu=(ImageView) v.findViewById(R.id.MenuImg);
		TextView tvMenu=(TextView) v.findViewById(R.id.MenuTxt);

		// Gewünschtes Menüelement holen
		MyData data=mData[position];

		// Menü-Zeile anpassen
		imgMenu.setImageResource(mImg[position]); // Bild
		// Returns the row's LinearLayout, not the inflated root, and convertView is not reused.
		tvMenu.setText(data.getText()); // Titeltext

		// Menüzeile zurückgeben
		return ll;
	}
}
