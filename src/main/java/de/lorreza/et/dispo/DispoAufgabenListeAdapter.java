/*
 * Supplies the rows of an order list view, each row built from one order map that came from the
 * server or the local database. A fixed column table, built in the constructor, decides which map
 * keys are shown, with which label and on which line of a row. A status-to-color table tints each
 * row's background. setContext must be called before loading or drawing, because both need the
 * context and the inflater it sets. A server load saves the rows locally, replaces the list and
 * asks the view to redraw.
 */
package de.lorreza.et.dispo;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.lorreza.et.base.HttpTask;
import de.lorreza.et.base.IfHttpListCallback;
import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.et.base.Util;
import de.lorreza.lib.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.TreeMap;

public class DispoAufgabenListeAdapter extends BaseAdapter
{
	public static String TAG= "DispoAufgabenListeAdapter";
	private ArrayList<TreeMap<String, String>> mArrListe; 
	/**
	 * Column metadata in display order: the entry at index 0 supplies the row title, and the
	 * others become label/value pairs grouped by their LAM_LINE key.
	 */
	private ArrayList<TreeMap<String, String>> mArrColType = new ArrayList<TreeMap<String, String>>(); 
	/**
	 * Maps an order's AUF_STA_ID to a color string for Color.parseColor; a status without an entry
	 * keeps the layout's own background.
	 */
	private Hashtable<String, String> mHtColor; 
	Context mContext;
	LayoutInflater mInflater;
	public TextView mTvTitle,mTvValue;
	public LinearLayout mLL;
	public int mAufId;
	
	// DispoAufgabenListeAdapter ........................................
	public DispoAufgabenListeAdapter()
	{
		addCol("ATA_NAME","Auftragsart","TEXT","0");
		// AUF_ID and the licence plate share line "1", so they appear side by side in one
		// horizontal row.
		addCol("AUF_ID","ID","TEXT","1");
		addCol("AUF_AMTL_KENNZEICHEN","Kennzeichen","TEXT","1");
		addCol("ATG_NAME","Auftraggeber","TEXT","2");
		addCol("AUF_SCHADENSORT","Schadensort","TEXT","3");
		addCol("AUF_SCHADENBESCHREIBUNG","Schadenbeschreibung","TEXT","4");
		
		mHtColor=new Hashtable<String, String>();
		mHtColor.put("1", "#F75D59");
		mHtColor.put("2", "#F9966B");
		mHtColor.put("3", "#FFF380");
		mHtColor.put("4", "#90EE90");
		mHtColor.put("5", "#32CD32");
		mHtColor.put("6", "#0e7829");
		mHtColor.put("7", "#DCDCDC");
		mHtColor.put("8", "#808080");
		mHtColor.put("9", "#ff00ff");
		mHtColor.put("10", "#663300");
		mHtColor.put("1T", "#0DD5FC");
		mHtColor.put("2T", "#b2fcff");
		mHtColor.put("101", "#FF0000");
	}
	
	// addCol ............................................................
	private void addCol(String name,String label,String colType,String line)
	{
		TreeMap<String, String> tm=new TreeMap<String, String>();
		tm.put("LAM_NAME", name);
		tm.put("LAM_COLUMNTYPE", colType);
		tm.put("LAM_LABEL", label);
		tm.put("LAM_LINE", line);
		mArrColType.add(tm);
	}
	
	// setContext ........................................................
	public void setContext(Context c)
	{
		mContext=c;
		mInflater=(LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	// refreshAuftragListe ...............................................
	public void refreshAuftragListe(boolean isFirst)
	{
		// true loads from the server with default filters; false reloads synchronously from the
		// local database and does not call notifyDataSetChanged.
		if (isFirst)  // Daten vom Server anfordern .......
			refreshAuftragListe(null,null,null,null);

		else	// Aus lokaler DB Lesen .........................................................
			mArrListe=MySQLiteHelper.getInstance().getAuftragListe(true);
	}
	/**
	 * Builds the query string, shows a progress dialog and requests matching orders; the result
	 * arrives asynchronously in the callback.
	 */
	public void refreshAuftragListe(String txtSearch,String dateFrom,String dateTo,String status)
	{
		String param="";
		if (!Util.isNullOrEmpty(txtSearch))
			param+="&text="+Uri.encode(txtSearch);
		if (!Util.isNullOrEmpty(dateFrom))
			param+="&von="+Util.getDateForDB(dateFrom);
		if (!Util.isNullOrEmpty(dateTo))
			param+="&bis="+Util.getDateForDB(dateTo);
		if (!Util.isNullOrEmpty(status))
			param+="&stati="+status;
		// With no filter at all, the query asks for orders from today on, formatted yyyy.MM.dd.
		if (param.length()==0)  // Datum von heute, wenn nichts anderes gesetzt wurde ...............
			param+="&von="+new SimpleDateFormat("yyyy.MM.dd").format(new Date());
		param+="&limit=100";
		// Every part starts with "&", so dropping the first character gives a valid query: a
		// search text "abc" alone yields "&text=abc&limit=100", then "text=abc&limit=100".
		param=param.substring(1);
		
		// Because the dialog can be cancelled, the user may close it early; the callback still
		// runs and dismisses it again.
		final ProgressDialog dlg=ProgressDialog.show(mContext,"Loading","Die Daten werden geladen...."+param, true);
		dlg.setCancelable(true);
		dlg.show();
		
		final DispoAufgabenListeAdapter adapter=this;
		HttpTask.getRows("auftrag/search?"+param,null,mContext,new IfHttpListCallback()
		{
			@Override public void httpProcessed(ArrayList<TreeMap<String, String>> data,Exception e, Object additionalParam)
			{
				try
				{
					Log.i(TAG,"callbackLoadAuftragAdressenFromServer");
					if (e!=null)
					{	// the list shown so far stays
						dlg.dismiss();
						Util.showError(e.getMessage(),mContext);
						return;
					}
					// Rows are saved to the local database before they are shown, so a later
					// refreshAuftragListe(false) reads them back.
					MySQLiteHelper.getInstance().saveDispoAuftrag(data);				
					
					DispoAufgabenListeAdapter.this.mArrListe=data;	
					adapter.notifyDataSetChanged();
					dlg.dismiss();
				} catch (Exception e2) {
					Util.LogE(TAG,e2);
				}
			
			}
		});
	}
	
	// mArr ......................................................................
	@Override public int getCount()
	{
		// Before the first load mArrListe is null, which counts as an empty list.
		return mArrListe==null ? 0 : mArrListe.size();
	}

	@Override public Object getItem(int position)
	{
		return mArrListe.get(position);
	}

	@Override public long getItemId(int position)
	{
		// The order id is used as the row id.
		return Util.getInt(mArrListe.get(position).get("AUF_ID"));
	}

	// getView ...............................................................
	
	@Override public View getView(int position, View convertView, ViewGroup parent)
    {
		// A new row is inflated on every call; convertView is not reused.
		View v=mInflater.inflate(R.layout.dispoaufgabenlisteentry, null);
		
        if (mArrListe!=null && mArrColType!=null)
        {
        	LinearLayout layout=(LinearLayout)v.findViewById(R.id.entry);
	        
        	TextView tvTitle=(TextView)v.findViewById(R.id.title);
        	TextView tvTime=(TextView)v.findViewById(R.id.time);
        	TextView tvRuntime=(TextView)v.findViewById(R.id.runtime);

	    	LinearLayout llDetails=(LinearLayout)v.findViewById(R.id.aufgabe_details);
	    	
	    	if (position < mArrListe.size() && mInflater!=null)
	        {
	    		TreeMap<String, String> auftrag=mArrListe.get(position);
	    		int aufId=Util.getInt(auftrag.get("AUF_ID"));
	            String staId=Util.getString(auftrag.get("AUF_STA_ID"));
				
			    if (mHtColor.containsKey(staId))
			    	layout.setBackgroundColor(Color.parseColor(mHtColor.get(staId)));
			    
			    String time="",runtime="";
			    if (auftrag.containsKey("AUF_ANNAHME_AM"))
			    {
				    String val=auftrag.get("AUF_ANNAHME_AM");
				    if (!Util.isNullOrEmpty(val))
				    {
					    time=Util.getDateDisplayFromString(val,"HH:mm");
					    
					    Date d=Util.getDateFromString(val);
					    if (d!=null)
					    {
						    Date now=new Date();
						    // Time elapsed since acceptance. For an order accepted 2 h 5 min ago,
						    // ms=7,500,000, hrs=2 and min=(7,500,000−7,200,000)/60,000=5, shown as
						    // "2:05".
						    long ms=(now.getTime()-d.getTime());
						    long hrs=ms/(60*60*1000);
						    long min=(ms-hrs*60*60*1000)/(60*1000);
						    runtime=hrs+":"+String.format("%02d",min);
					    }
				    }
			    }
			    
			    String title="";
			    // Holds one horizontal row per LAM_LINE value. Each row is created the first time
			    // a column on that line has a value, and rows are appended to the details area in
			    // that order.
			    Hashtable<String, LinearLayout> ht=new Hashtable<String, LinearLayout>();
			    for (int i=0;i<mArrColType.size();i++)
			    {
				    TreeMap<String, String> tm=mArrColType.get(i);
			    	String colName=tm.get("LAM_NAME");
			    	String colType=tm.get("LAM_COLUMNTYPE");
			    	String colLabel=tm.get("LAM_LABEL");
			    	String line=tm.get("LAM_LINE");
				    // Columns missing from the order are skipped, so a line with no values gets no
				    // row at all.
				    if (colName!=null && auftrag.containsKey(colName))
				    {
					    String val=auftrag.get(colName);
					    // DATE columns are reformatted for display; every column registered in the
					    // constructor is TEXT.
					    if ("DATE".equals(colType))
					    	val=Util.getDateDisplayFromString(val);
					    
					    // The title column is chosen by its position 0, not by its name.
					    if (i==0)
					    	title=val;
					    else
					    {
					    	LinearLayout llLine;
					    	if (ht.containsKey(line))
					    		llLine=ht.get(line);
					    	else
					    	{
					    		llLine=new LinearLayout(mContext);
					    		llLine.setOrientation(LinearLayout.HORIZONTAL);
					    		ht.put(line, llLine);
							    llDetails.addView(llLine);
					    	}
					    	addValue(llLine,colLabel,val,150);
					    }
				    }
			    }
		
			    tvTitle.setText(title);
			    tvTime.setText(time);
			    tvRuntime.setText(runtime);
	        }
	    	// Returns the entry layout found inside the inflated view rather than v itself.
	    	return layout;
        }
        return v;
    }
    
	// addValue .........................................................................
	private void addValue(LinearLayout ll,String label,String val,int widthLbl)
	{
		TextView tvLbl=new TextView(mContext);
		tvLbl.setText(label+":");
		tvLbl.setWidth(widthLbl);
		tvLbl.setSingleLine();
		tvLbl.setTextColor(Color.GRAY);
		tvLbl.setTextSize(14);

		TextView tvVal=new TextView(mContext);
		tvVal.setText(val);
		tvVal.setTextColor(Color.BLACK);
		tvVal.setTextSize(16);
		tvVal.setPadding(10, 0, 0, 0);
		
		// Width 0 with weight 1 lets the value take all the space left after the fixed-width
		// label.
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1);
		tvVal.setLayoutParams(params);
		
		ll.addView(tvLbl);
		ll.addView(tvVal);
	}
}
