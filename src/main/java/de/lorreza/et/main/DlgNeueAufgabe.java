/*
 * Shows one order's details as a list in a dialog fragment. setData must be called before showing,
 * because onCreateDialog reads the data back from the fragment arguments. In dispo mode the dialog
 * only displays the details. Otherwise accept posts "yes" for the AUF_ID, and reject first asks
 * for confirmation, then posts "no" and removes the order locally. Both posts report to
 * callbackAuftragAccepted, which refreshes the order list in TowingFragment.
 */
package de.lorreza.et.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import de.lorreza.et.MainActivity;
import de.lorreza.et.base.HttpTask;
import de.lorreza.et.base.IfHttpCallback;
import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.et.base.Util;
import de.lorreza.lib.R;

import java.util.Date;
import java.util.TreeMap;

public class DlgNeueAufgabe extends DialogFragment {
	private static String TAG= "DlgNeueAufgabe";
	private TreeMap<String,String> mData;
	private Context mContext;
	/**
	 * Static, so the duplicate check in setData spans all instances of this dialog.
	 */
	private static int mLastAufId= 0;
	private static Date mLastDate= null;
	private boolean mIsDispo= false;
	
	/**
	 * Returns false when the same AUF_ID was passed less than 10 seconds after the previous call.
	 * Data without AUF_ID always returns true and leaves the static values unchanged.
	 */
	public boolean setData(TreeMap<String,String> Data, boolean isDispo) {
		mData= Data;
		mIsDispo= isDispo;
		Bundle args= new Bundle();
		args.putSerializable("DATA", Data); // each dialog keeps its own order, also when recreated
		args.putBoolean("DISPO", isDispo);
		setArguments(args);
		
		// prüfen, ob das gerade innerhalb von 10 Sekunden schon mal angezeigt wurde
		boolean result= true;
		if( Data.containsKey("AUF_ID") ) {
			// A non-numeric AUF_ID throws NumberFormatException to the caller.
			int aufId= Integer.parseInt(Data.get("AUF_ID"));
			// Large start value, so the first order ever seen is never suppressed.
			long diff= 999999;
			if( mLastDate != null ) { // beim ersten Mal setzen
				// jetzt minus gespeichertes Datum
				diff= (new Date()).getTime() - mLastDate.getTime();
			}
			if( mLastAufId == aufId && diff < 10000 ) // alle 10 Sekunden ein Dlg neues Aufgabenziel
				result= false;
			mLastAufId= aufId; // Zum vergleich bei der nächsten Auftragsübertragung
			// Updated even when the call is suppressed. Order 42 at 0 s returns true, at 4 s
			// returns false, and at 12 s returns false again, because the gap is 8 s.
			mLastDate= new Date();
		}
		
		return result;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Log.i(TAG,"onCreateDialog .....................................");
		// Read from the arguments rather than the field, so a fragment recreated by the system
		// still has its order data.
		mData= (TreeMap<String,String>) getArguments().getSerializable("DATA");
		mIsDispo= getArguments().getBoolean("DISPO");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get the layout inflater
	    LayoutInflater inflater = getActivity().getLayoutInflater();
	    mContext= inflater.getContext();
	    
	    View view = inflater.inflate(R.layout.dlg_neue_aufgabe, null);
	    ListView lv= (ListView)view.findViewById(R.id.lvAufgabe);
	    AufgabenDetailsAdapter adapter= new AufgabenDetailsAdapter(mData);
	 	adapter.setContext(mContext);
	 	lv.setAdapter(adapter);
	 	
	    builder.setView(view);
		if( mIsDispo ) {
			builder.setMessage("Aufgabendetails");
		} else {
			builder.setMessage("Neue Aufgabe")
			.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if( mData != null ) {
						HttpTask.doPost(null, "mobil/auftrag/"+mData.get("AUF_ID")+"/yes", 
								mContext, true, callbackAuftragAccepted);
						MySQLiteHelper sqlHelper= MySQLiteHelper.getInstance();
						// The notification is deleted right away, without waiting for the server
						// reply.
						sqlHelper.deleteAuftragNotification(Integer.parseInt(mData.get("AUF_ID")));
					}
				}
			})
			.setNegativeButton(R.string.reject, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if( mData != null ) {
						Util.showMessage(mContext.getString(R.string.MsgRejectTaskQuestion),
								mContext.getString(R.string.MsgRejectTaskTitle),
								mContext, callbackAuftragDeleteOk);
					}
				}
			});
		}
		// Buttons exist only after the dialog is shown, so their backgrounds are set in the show
		// listener.
		final Dialog dlg = builder.create();
		dlg.setOnShowListener( new DialogInterface.OnShowListener() {
		  @Override
		  public void onShow(DialogInterface dialog) {

		    Button buttonNegative = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
		    Button buttonPositive = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);

		    Drawable backDrawableNegative = MainActivity.INSTANCE.getResources().getDrawable(R.drawable.red_button);
		    Drawable backDrawablePositive = MainActivity.INSTANCE.getResources().getDrawable(R.drawable.green_button);
		     
		    buttonNegative.setBackground(backDrawableNegative);
		    buttonPositive.setBackground(backDrawablePositive);
		    buttonNegative.invalidate();
		    buttonPositive.invalidate();
		  }
		});
		return dlg;
	}

	private DialogInterface.OnClickListener callbackAuftragDeleteOk = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			try {
				// Runs only after the user confirms the reject question. The local order is
				// removed whatever the server replies.
				HttpTask.doPost(null, "mobil/auftrag/"+mData.get("AUF_ID")+"/"+"no",mContext, true, callbackAuftragAccepted); // ob Erfolg egal
				MySQLiteHelper sqlHelper= MySQLiteHelper.getInstance();
				int aufId= Integer.parseInt(mData.get("AUF_ID"));
				sqlHelper.deleteAuftragNotification(aufId);
				sqlHelper.removeAuftrag(aufId);

				TowingFragment.INSTANCE.refreshAuftragListe();
				
				// auch zurücksetzen, wenn dieser Auftrag gerade bearbeitet wird
				int currAufId= sqlHelper.getSettingsInt(MySQLiteHelper.SETTING_CURRENT_AUFTRAG);
				if( currAufId == aufId ) {
					TowingFragment.INSTANCE.auftragSelected(0L);
				}
			} catch( Exception e ) { Util.LogE(TAG, e); }
		} // onClick()
	}; // callbackAuftragDeleteOk
	
	IfHttpCallback callbackAuftragAccepted= new IfHttpCallback() {
		@Override
		public void httpProcessed(TreeMap<String,String> data, Exception except) {
			try {
				Log.i(TAG,"callbackAuftragAccepted");
				// getString needs the fragment attached, and the reply may arrive after the dialog
				// is gone. The list refresh below runs even when data is null.
				if( data != null && isAdded() )
					Util.showMessage(getString(R.string.MsgOfficeInformed));
				TowingFragment.INSTANCE.refreshAuftragListe();
			} catch( Exception e ) { Util.LogE(TAG,e); }
		} // httpProcessed()
	}; // callbackAuftragAccepted
}
