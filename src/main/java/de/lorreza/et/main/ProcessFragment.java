/*
 * Shows the current order's work process: it loads the step list for the order, fills the address
 * and licence-plate lines, and hands the list to a ProcessAdapter that drives the current-action
 * panel and the step list. The back and forward buttons call the adapter's nextStep, and the
 * adapter in turn switches the forward button through setBtnForwardEnabled.
 */
package de.lorreza.et.main;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.et.base.Parameter;
import de.lorreza.et.base.Util;
import de.lorreza.lib.R;

import java.util.ArrayList;
import java.util.TreeMap;

public class ProcessFragment extends Fragment  {
	/**
	 * Static, so the list and adapter outlive a single view; the button listeners use the adapter
	 * from the latest onCreateView.
	 */
	private static ProcessAdapter mAdapter;
	private static ArrayList<TreeMap<String, String>> mArrListe;
	private static String TAG = "PROCESS";
	Context mContext;	
	private Button mBtnBack;
	private Button mBtnForward;
	private AufgabeErledigtFragment mFragAufgabeErledigt = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);   

		Log.i(TAG, "ProcessFragment: onCreateView.............................................................");
		mContext = inflater.getContext();
    	View view = inflater.inflate(R.layout.process, container, false);
		TextView tvAddress1 = (TextView) view.findViewById(R.id.tvAddress1);
		TextView tvAddress2 = (TextView) view.findViewById(R.id.tvAddress2);
		TextView tv         = (TextView) view.findViewById(R.id.tvCurrAction);
		LinearLayout ll     = (LinearLayout) view.findViewById(R.id.llCurrAction);
		ListView lv         = (ListView) view.findViewById(R.id.lvAllAction);

		MySQLiteHelper mysql = MySQLiteHelper.getInstance();
		int aufId            = mysql.getSettingsInt(MySQLiteHelper.SETTING_CURRENT_AUFTRAG);
		int ataId            = mysql.getAuftragsValueInt(aufId, "AUF_ATA_GEMELDET_ID");
		int fstId            = MySQLiteHelper.getInstance().getAuftragFahrerStatus(aufId);
		int processPos       = mysql.getAuftragsValueInt(aufId, "AUF_PROCESS_POS");
		String ort           = "";
		// With no current order (id 0) the list is not reloaded, so the static list keeps whatever
		// an earlier call loaded, or null.
		if (aufId != 0) {
			if (Util.isTourMode()) {
		        String auftragsOrt    = mysql.getSettings(MySQLiteHelper.SETTING_CURRENT_AUFTRAGORT);				
				// In tour mode the loading process and damage-site address apply while the order
				// location is "L", the driver status is at or below FAHRERSTATUS_AM_LADEORT, or it
				// equals FAHRERSTATUS_DEPOT_AUFLADEN; otherwise the unloading process and
				// destination address apply.
				if ("L".equals(auftragsOrt) || (fstId < Parameter.FAHRERSTATUS_AM_LADEORT) || (fstId == Parameter.FAHRERSTATUS_AM_LADEORT) || (fstId == Parameter.FAHRERSTATUS_DEPOT_AUFLADEN)) {
					mArrListe = mysql.getProcessdetails(Parameter.ATA_AUFLADEN);
					ort = Util.getString(mysql.getAuftragsValue(aufId, "AUF_SCHADENSORT"));
				} else {
					mArrListe = mysql.getProcessdetails(Parameter.ATA_ABLADEN);
					ort = Util.getString(mysql.getAuftragsValue(aufId, "AUF_VERBRINGUNGSORT"));					
				}
			} else
				mArrListe       = mysql.getProcessdetails(ataId);
			
		}
		
		tvAddress1.setText(ort);
		tvAddress2.setText(Util.getString(mysql.getAuftragsValue(aufId, "AUF_AMTL_KENNZEICHEN")));
				
		mBtnBack = (Button) view.findViewById(R.id.btnBack);
		mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	mAdapter.nextStep(false);
            }		
		});
		
		mBtnForward = (Button) view.findViewById(R.id.btnForward);
		mBtnForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	mAdapter.nextStep(true);
            }		
		});

		mBtnBack.setEnabled((mArrListe != null) && (aufId != 0));
		mBtnForward.setEnabled(aufId != 0);
		ll.setEnabled(aufId != 0);
		// Built after both buttons are found, because the constructor calls setBtnForwardEnabled
		// and so needs mBtnForward.
		mAdapter = new ProcessAdapter(mContext, mArrListe, processPos, this, tv, ll);
		lv.setAdapter(mAdapter);
		
		return view;
	}
	
	private void addItem(String txt, String type) {
		TreeMap<String, String> tm = new TreeMap<String, String>(); 
		tm.put("TEXT", txt);
		tm.put("TYPE", type);
		mArrListe.add(tm);		
	}
	
	/**
	 * Called by the adapter; valid only after onCreateView has assigned the button.
	 */
	public void setBtnForwardEnabled(boolean enabled) {
		mBtnForward.setEnabled(enabled);
	}	

	public void setBtnBackEnabled(boolean enabled) {
		mBtnBack.setEnabled(enabled);
	}	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onDestroyView() {
		   super.onDestroyView();
		   Log.i(TAG, "AufgabeErledigtFragment: onDestroyView.............................................................");
	}    
	
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}	

}
