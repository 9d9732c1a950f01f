/*
 * Renders the order list from rows in MySQLiteHelper, where each row is a map from column name to
 * value. The set of shown columns, their types and their labels come from a separate list of
 * column descriptions. refreshAuftragListe reloads both lists, and reloadData reads which order is
 * current so it can be highlighted. Each row gets a status icon, a start time and an elapsed
 * runtime; the first column becomes the title and the remaining columns become label/value lines.
 */
package de.lorreza.et.main;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.lorreza.et.MainActivity;
import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.et.base.Parameter;
import de.lorreza.et.base.Util;
import de.lorreza.lib.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

public class AufgabenListeAdapter extends BaseAdapter {
	
	Context mContext;
	LayoutInflater mInflater;
	/**
	 * Id of the current order, refreshed by reloadData. The row with this id is drawn highlighted.
	 */
	public int mAufId;
	public TextView mTvTitle;
	public TextView mTvValue;
	public LinearLayout mLL;
	private ArrayList<TreeMap<String, String>> mArrListe;
	private ArrayList<TreeMap<String, String>> mArrColType;
	
	public void setContext(Context c) {
		mContext = c;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * The row list must be filled here before the list is shown, because getCount dereferences it
	 * without a null check.
	 */
	public void refreshAuftragListe () {
		mArrListe = MySQLiteHelper.getInstance().getAuftragListe(false);    	
    	mArrColType = MySQLiteHelper.ARR_AUFLSTCOLTYPE;
    	notifyDataSetChanged();
	}
	
	public void reloadData() {
		mAufId = MySQLiteHelper.getInstance().getSettingsInt(MySQLiteHelper.SETTING_CURRENT_AUFTRAG);
		notifyDataSetChanged();
	}
    
    public int getCount() {
		return mArrListe.size();
	}
	
	public Object getItem(int i) {
		return mArrListe.get(i);
	}
	
	/**
	 * The row's AUF_ID becomes the item id, so ids follow the orders rather than their positions.
	 */
	public long getItemId(int position) {
		return Util.getInt(mArrListe.get(position).get("AUF_ID"));
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
				
		// A fresh row is inflated on every call. Detail lines are added to it below, so a reused
		// view would still carry lines from an earlier row.
		View view = mInflater.inflate(R.layout.aufgabenlisteentry, null);
		if ((null==mArrListe) || (null==mArrColType)) {
			return view;
		}		
		
		LinearLayout ll = (LinearLayout) view.findViewById(R.id.entry);
				
		TextView tvTitle = (TextView) view.findViewById(R.id.title);
		TextView tvTime = (TextView) view.findViewById(R.id.time);
		TextView tvRuntime = (TextView) view.findViewById(R.id.runtime);
		ImageView imgStat = (ImageView) view.findViewById(R.id.imgStatus);
		LinearLayout llDetails = (LinearLayout) view.findViewById(R.id.aufgabe_details);
		if (position < mArrListe.size()) {
			if (null==mInflater) {
				return ll;
			}
			TreeMap<String, String> auftrag = mArrListe.get(position);
			
			int aufId = Util.getInt(auftrag.get("AUF_ID"));
			
			TreeMap<String, String> tmExtData = MySQLiteHelper.getInstance().getAuftragExtData(aufId);
			int fstId = Util.getInt(tmExtData.get("AUF_FST_ID"));
			
			// Pause status wins over the current-order highlight, and only the highlight switches
			// the text to white. The STA_NAME checks further down can override either background,
			// because they call setBackgroundColor again.
			if (fstId == Parameter.FAHRERSTATUS_PAUSE) {
				ll.setBackgroundColor (0xFF79BAEC);
			} else if (aufId==this.mAufId) {
				ll.setBackgroundColor (0xFF000080);
				tvTitle.setTextColor(Color.WHITE);
				tvTime.setTextColor(Color.WHITE);
			}
			
			// The status icon is looked up by name. For example, fstId 3 looks for the drawable
			// "sta_3"; a missing name gives id 0.
			int resId = mContext.getResources().getIdentifier("sta_" + fstId, "drawable", mContext.getPackageName());
			imgStat.setImageResource(resId);
			
			String time = "";
			String runtime = "";
			if (auftrag.containsKey("AUF_ANNAHME_AM")) {
				String val = auftrag.get("AUF_ANNAHME_AM");
				if (!Util.isNullOrEmpty(val)) {
										
					time = Util.getDateDisplayFromString(val, "HH:mm");
					
					Date d = Util.getDateFromString(val);
					if (d!=null) {
						// The runtime is the time elapsed since acceptance. For example, a diff of
						// 9000000 ms gives 2 hours with 1800000 ms left over, which is 30 minutes,
						// so the text is "2:30".
						long diff = new Date().getTime() - d.getTime(); 
						long hours = diff / (60 * 60 * 1000);
						long minutes = (diff - (hours * 60 * 60 * 1000)) / (60 * 1000);
						runtime = hours + ":" + String.format("%02d", minutes);
					}
				}
			}		
			
			String title = "";
			for (int i=0; i<mArrColType.size(); i++) {
				TreeMap<String, String> tm = mArrColType.get(i);
				String colName = tm.get("LAM_NAME");
				String colType = tm.get("LAM_COLUMNTYPE");
				String colLabel = tm.get("LAM_LABEL");
				
				//Nur Ziele anzeigen, falls Tour/Lastwagen
				if (Util.isTourMode() && ("AUF_SCHADENSORT".equals(colName) || "AUF_SCHADENSORT_BESCHREIBUNG".equals(colName)) && auftrag.containsKey("ORT") && "E".equals(auftrag.get("ORT")))  {}
				else if (Util.isTourMode() && ("AUF_VERBRINGUNGSORT".equals(colName) || "AUF_VERBRINGUNGSORT_BESCHREIBUNG".equals(colName)) && auftrag.containsKey("ORT") && "L".equals(auftrag.get("ORT"))) {}
				else if (colName!=null && auftrag.containsKey(colName)) {
					String val = auftrag.get(colName);
					// DATE columns are reformatted for display before the checks below, so the
					// STA_NAME comparison sees the value as it is shown.
					if ("DATE".equals(colType)) {
						val = Util.getDateDisplayFromString(val);
					}

					if ("STA_NAME".equals(colName)) {
						if ("erledigt".equalsIgnoreCase(val)) {
							ll.setBackgroundColor(Color.LTGRAY);
						}
						if ("eingegangen".equalsIgnoreCase(val)) {
							ll.setBackgroundColor(Color.RED);
						}
					}
					// The first column description supplies the title; every later column adds its
					// own line to the details area.
					if (i==0) {
						title = val;
					} else {
						TextView tvLbl = new TextView(mContext);
						tvLbl.setText(colLabel + ":");
						// The fixed label width lines up the values of all detail lines in one
						// column.
						tvLbl.setWidth(150);
						tvLbl.setSingleLine();
						tvLbl.setTextColor(Color.GRAY);
						tvLbl.setTextSize(14.0f);
						
						TextView tvVal = new TextView(mContext);
						tvVal.setText(val);
						tvVal.setTextColor(MainActivity.COLOR_TXT);
						tvVal.setTextSize(16.0f);
						tvVal.setPadding(10, 0, 0, 0);
						
						LinearLayout llLine = new LinearLayout(mContext);
						llLine.setOrientation(LinearLayout.HORIZONTAL);
						llLine.addView(tvLbl);
						llLine.addView(tvVal);
						llDetails.addView(llLine);
					}
				}
			}
	
			tvTitle.setText(title);
			tvTime.setText(time);
			tvRuntime.setText(runtime);
		}		
	
		// The entry layout is returned instead of the inflated root, including when the position
		// is out of range.
		return ll;
	}

}
