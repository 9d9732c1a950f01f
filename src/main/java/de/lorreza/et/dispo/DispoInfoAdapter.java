/*
 * Lists the information entries of an order, fetched from "information/auftrag/<aufId>" when
 * setAufId is called; the constructor starts no request. When the response arrives the row list is
 * replaced and the view redrawn. Each row shows user, text and an icon chosen by INF_TYPE.
 */
package de.lorreza.et.dispo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.lorreza.et.base.HttpTask;
import de.lorreza.et.base.IfHttpListCallback;
import de.lorreza.et.base.Util;
import de.lorreza.lib.R;

import java.util.ArrayList;
import java.util.TreeMap;

public class DispoInfoAdapter  extends BaseAdapter 
{
    public static String TAG = "DispoAufgabenListeAdapter";
    private LayoutInflater mInflater;
    /**
     * Null until setAufId's response arrives; getCount then reports 0.
     */
    private ArrayList<TreeMap<String,String>> mArrListe;
    private Context mContext;

    
    public DispoInfoAdapter(Context ctx)
    {
    	mContext = ctx;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    
    /**
     * The callback replaces the whole list, and it becomes null if the response carries no data.
     */
    public void setAufId(long aufId)
    {
    	HttpTask.getRows("information/auftrag/"+aufId, null, mContext,
    		new IfHttpListCallback()
			{
			    public void httpProcessed(ArrayList<TreeMap<String,String>> data, Exception except, Object addlInfo)
			    {
			    	mArrListe = data;
			    	DispoInfoAdapter.this.notifyDataSetChanged();
			    }
			});
    	
    }
    
    public int getCount() 
    {
        return ((mArrListe == null) ? 0 : mArrListe.size());
    }
 
    public Object getItem(int position) 
    {
        return mArrListe.get(position);
    }
 
    public long getItemId(int position) 
    {
    	return Util.getInt(mArrListe.get(position).get("AUF_ID"));        
    }
 
    public View getView(int position, View convertView, ViewGroup parent) 
    {
    	// A new entry layout is inflated for every position; convertView is not reused.
    	View v = mInflater.inflate(R.layout.dispoinfoentry, null);
		if (mArrListe != null)
		{
			LinearLayout ll = (LinearLayout) v.findViewById(R.id.entry);
			TextView tvUser = (TextView) v.findViewById(R.id.tvUser);
			TextView tvTime = (TextView) v.findViewById(R.id.tvTime);
			TextView tvInfo = (TextView) v.findViewById(R.id.tvInfo);
			ImageView imgType = (ImageView) v.findViewById(R.id.imgType);
			
			if (position < mArrListe.size() && mInflater != null)
			{
				TreeMap<String,String> info = mArrListe.get(position);
				tvUser.setText(info.get("INF_USER"));
				tvInfo.setText(info.get("INF_TEXT"));
				int iType = Util.getInt(info.get("INF_TYPE"));
				// Type 0 and any unlisted type keep the information icon.
				int img=R.drawable.information;
				switch (iType)
				{
					/*
					0 = Info von Disposition, ohne Bild
					1 = Info von Fahrer von Android-Handy, ohne Bild, 
					2 = Sprachaufzeichnung, REQ (ID): File
					3 = Fahrzeugstatus: INF_ID=FST_ID
					4 = Geräteeinsatz: INF_ID=GER_ID
					 */
					case 1: img=R.drawable.information;
							break;
					case 2: img=R.drawable.microphone;
							break;
					case 3: int fstId = Util.getInt(info.get("INF_ID"));
							// The status icon is looked up by name, e.g. INF_ID 3 gives "sta_3".
							// getIdentifier returns 0 when no such drawable exists, and the check
							// below then leaves the layout's own icon in place.
							if (fstId > 0) img = mContext.getResources().getIdentifier("sta_"+fstId, "drawable", mContext.getPackageName());
							break;
					case 4: img=R.drawable.toolbox;
							break;
				}
				if (img != 0) imgType.setImageResource(img);
			}
			// The inner entry layout is returned rather than the inflated root. When no list is
			// loaded yet, the unfilled root is returned instead.
			v = ll;
		}
		return v;
	}
}
