/*
 * Backs a list of diagnostic fault rows, each held as a small map with the fixed keys CODE, INFO
 * and TYPE. addItem appends a row and refreshes the list at once, while clear empties the rows
 * without notifying. getView inflates the obd2entry layout, shows the code and info texts and
 * colours the row by its numeric type. setContext must run before the first getView, because it
 * sets the inflater that getView uses.
 */
package de.lorreza.et.obd2;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.lorreza.lib.R;

import java.util.ArrayList;
import java.util.TreeMap;

public class OBD2FaultsAdapter extends BaseAdapter {
	
	/**
	 * One map per row, in insertion order; getItem returns the map itself, and getItemId is just
	 * the position.
	 */
	private ArrayList<TreeMap<String, String>> mArrListe=new ArrayList<TreeMap<String, String>>();
	
	Context mContext;
	LayoutInflater mInflater;
	
	public LinearLayout mLL;
	public TextView mTvTitle;
	public TextView mTvValue;

	public void addItem(String code, String info, String type){
		TreeMap<String, String> tm = new TreeMap<String, String>();
		tm.put("CODE", code);
		tm.put("INFO", info);
		tm.put("TYPE", type);
		mArrListe.add(tm);
		notifyDataSetChanged();
	}

	public void clear(){
		mArrListe.clear();
	}
	
	public void setContext(Context c){
		mContext = c;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return mArrListe.size();
	}

	@Override
	public Object getItem(int position) {
		return mArrListe.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new view is inflated on every call; convertView is not reused.
		View v = mInflater.inflate(R.layout.obd2entry, null);
		if (mArrListe!=null){
			LinearLayout ll = (LinearLayout) v.findViewById(R.id.entry);       
			ImageView img = (ImageView) v.findViewById(R.id.imgFault);
	        TextView tvTitle = (TextView) v.findViewById(R.id.title);
	        TextView tvValue = (TextView) v.findViewById(R.id.value);

	        if (position<mArrListe.size() && mInflater!=null){
	        	TreeMap<String, String> tmFault = mArrListe.get(position);
	        	tvTitle.setText(tmFault.get("CODE"));
	        	tvValue.setText(tmFault.get("INFO"));
	        	// TYPE must be a decimal integer string, since parseInt throws
	        	// NumberFormatException on null or non-numeric text.
	        	int type = Integer.parseInt(tmFault.get("TYPE"));
	        	// Any type other than 0, 1 or 2 keeps these defaults of a blue background and
	        	// white text; for example, type 1 gives a yellow background with black text.
	        	int bgColor = Color.BLUE;
	        	int txtColor = Color.WHITE;
	        	switch (type){
	        	case 0:
	        		bgColor = Color.parseColor("#33691E");
	        		break;
	        	case 1:
	        		bgColor = Color.parseColor("#FDD835");
	        		txtColor = Color.BLACK;
	        		break;
	        	case 2:
	        		bgColor = Color.parseColor("#B71C1C");
	        		break;
	        	}
	        	ll.setBackgroundColor(bgColor);
	        	tvTitle.setTextColor(txtColor);
	        	tvValue.setTextColor(txtColor);
	        }
	        // The inner entry layout is returned in place of the inflated root.
	        v = ll;
		}
		return v;
	}

}
