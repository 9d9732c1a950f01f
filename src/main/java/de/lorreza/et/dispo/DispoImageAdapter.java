/*
 * Supplies thumbnails of an order's documents to a list or grid. The constructor asks the server
 * for the documents of DispoActivity.mActiveAufId, and the HTTP callback replaces the row list and
 * tells the view to redraw. getView decodes each row's DOC_THUMB and sizes the image to the
 * parent's width.
 */
package de.lorreza.et.dispo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import de.lorreza.et.base.HttpTask;
import de.lorreza.et.base.IfHttpListCallback;
import de.lorreza.et.base.Util;

import java.util.ArrayList;
import java.util.TreeMap;

public class DispoImageAdapter  extends BaseAdapter 
{
    public static String TAG = "DispoAufgabenListeAdapter";
    private LayoutInflater mInflater;
    /**
     * Null until the first response arrives, so getCount reports 0; each response replaces the
     * whole list.
     */
    private ArrayList<TreeMap<String,String>> mArrListe;
    private Context mContext;

    public DispoImageAdapter(Context ctx)
    {
    	mContext = ctx;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setAufId(DispoActivity.mActiveAufId);
    }
    
    
    /**
     * Requests "dokument/auftrag/<aufId>". If the callback delivers null data, the list becomes
     * null again and the adapter shows nothing.
     */
    public void setAufId(long aufId)
    {
    	HttpTask.getRows("dokument/auftrag/"+aufId, null, mContext,
    		new IfHttpListCallback()
			{
			    public void httpProcessed(ArrayList<TreeMap<String,String>> data, Exception except, Object addlInfo)
			    {
			    	mArrListe = data;
			    	DispoImageAdapter.this.notifyDataSetChanged();
			    }
			});
    	
    }
    
    public int getCount() 
    {
        return ((mArrListe == null) ? 0 : mArrListe.size());
    }
 
    /**
     * Assumes the list is loaded; it is only asked for positions below getCount.
     */
    public Object getItem(int position) 
    {
        return mArrListe.get(position);
    }
 
    public long getItemId(int position) 
    {
    	// The item id is the row's AUF_ID converted by Util.getInt.
    	return Util.getInt(mArrListe.get(position).get("AUF_ID"));        
    }
 
    public View getView(int position, View convertView, ViewGroup parent) 
    {
    	ImageView imageView;
	    if (convertView == null) { // if it's not recycled, initialize some attributes
	        imageView = new ImageView(mContext);
	        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	        imageView.setPadding(8, 8, 8, 8);
	    } else {
	        imageView = (ImageView) convertView;
	    }

	    // Guards against positions beyond the current list, which can happen right after a
	    // response replaces it.
	    if (mArrListe != null && mArrListe.size() > position)
	    {
	    	TreeMap<String,String> tm = mArrListe.get(position);
	    	String thumb = tm.get("DOC_THUMB");
	    	String fileName = tm.get("DOC_FILENAME");
	    	// DOC_THUMB holds Base64 image bytes. If they are missing or do not decode, bmp is null
	    	// and a recycled view keeps its previous image.
			Bitmap bmp = null;
			try
			{
				byte[] data = Base64.decode(thumb, Base64.DEFAULT);
				bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
			}
			catch (Exception ex)
			{
			}
			if (bmp != null)
			{
			    imageView.setImageBitmap(bmp);
			    // The height keeps the bitmap's aspect ratio at full parent width, e.g. a 300x200
			    // thumbnail in a 600 px wide parent gets 200*600/300 = 400 px. Multiplying before
			    // dividing avoids losing the fraction in integer division.
			    int w = parent.getWidth();
			    int h = bmp.getHeight()*w / bmp.getWidth();
			    imageView.setLayoutParams(new AbsListView.LayoutParams(w,h));
			}
	    }
		return imageView;
    }
}
