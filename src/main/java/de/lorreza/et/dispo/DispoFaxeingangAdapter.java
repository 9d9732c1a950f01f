/*
 * Supplies list rows for incoming documents fetched from the server and opens each document as a
 * PDF. setContext must be called first, because the context, the fragment and the inflater it
 * stores are used by refreshListe, getView and the view button. refreshListe shows a cancelable
 * progress dialog, requests the rows without thumbnails and replaces the whole list when the
 * answer arrives. Each row's view button stores a tag that the click handler turns into the
 * document URL.
 */
package de.lorreza.et.dispo;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.lorreza.et.base.Document;
import de.lorreza.et.base.HttpTask;
import de.lorreza.et.base.IfHttpListCallback;
import de.lorreza.et.base.Parameter;
import de.lorreza.et.base.Util;
import de.lorreza.lib.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.TreeMap;

public class DispoFaxeingangAdapter extends BaseAdapter {
	public  static String TAG = "DispoFaxeingangAdapter";
	public  LinearLayout mLL;
	public  TextView mTvTitle, mTvValue;
	public  int mAufId;
	LayoutInflater mInflater;
	Context mContext;
	Fragment mFragment;
	private ArrayList<TreeMap<String, String>> mArrListe;
	private Hashtable<String, String> mHtColor;
	
	
	public void setContext(Context c, Fragment fragment) {
		mContext = c;
		mFragment = fragment;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	
	public void refreshListe() {
		final ProgressDialog dlg = ProgressDialog.show(mContext, "Loading", "Die Daten werden geladen....", true);
		dlg.setCancelable(true);
		dlg.show();

		// Captured so the callback can notify this adapter.
		final DispoFaxeingangAdapter adapter = this;
		HttpTask.getRows("dokument/eingang?thumbnail=N", null, mContext, new IfHttpListCallback(){
			@Override
			public void httpProcessed(ArrayList<TreeMap<String, String>> data, Exception except, Object additionalParam) {
				try {
					Log.i(TAG, "callbackLoadFaxeingangFromServer");
					// A failed request shows its error and keeps the list shown so far; the dialog
					// stays up if notifying throws first.
					if( except != null ) {
						dlg.dismiss();
						Util.showError(except.getMessage(), mContext);
						return;
					}
					// Replaces the whole list; a null result makes getCount return 0.
					mArrListe = data;
					adapter.notifyDataSetChanged();
					dlg.dismiss();
				} catch( Exception ex ) {
					Util.LogE(TAG, ex);
				}
			}
		});
	}
	
	
	@Override
	public int getCount() {
		// A list that has not been loaded yet counts as empty, so nothing is drawn before the
		// first response.
		return (mArrListe == null) ? 0 : mArrListe.size();
	}

	@Override
	public Object getItem(int position) {
		return mArrListe.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Rows have no stable id of their own, so the position serves as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates a new row on every call and ignores convertView.
		View v = mInflater.inflate( R.layout.dispofaxeingangentry, null );
		if( mArrListe != null ) {
			LinearLayout ll = (LinearLayout) v.findViewById(R.id.entry);
			TextView tvTitle = (TextView) v.findViewById(R.id.title);
			TextView tvTime = (TextView) v.findViewById(R.id.time);
			Button btnView = (Button) v.findViewById(R.id.BtnView);
			
			btnView.setOnClickListener( showDocument );

			TreeMap<String, String> tm = mArrListe.get(position);
			String filename = tm.get("DOC_FILENAME");
			tvTitle.setText( filename );
			tvTime.setText(tm.get("DOC_CREATED"));
			
			
			//Wenn es sich um ein TMP-File hangelt, dann speziel markieren und als tag merken
			if( "TMP".equals(tm.get("FILE_INFO"))) {
				v.setBackgroundColor(Color.parseColor("#F9966B"));
				btnView.setTag("-2|"+filename);
			} else {
				btnView.setTag("-1|"+filename);
			}
			
			// The row returned is the inner entry layout, not the inflated root.
			v = ll;
		} 
				
		return v;
	}
	
	
	
	
	
	View.OnClickListener showDocument = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				String filename = (String) v.getTag();
				// The tag set in getView is appended unchanged to the show path and built into an
				// external URL.
				String url = HttpTask.buildUrlExtern("dokument/show/"+filename, null, mContext);
				// The result comes back to the stored fragment with request code RES_FAXEINGANG.
				Document.openPdf( Uri.parse(url), mFragment, Parameter.RES_FAXEINGANG);
			} catch( Exception ex ) {
				Util.LogE(TAG, ex);
			}
		}
	};	


}
