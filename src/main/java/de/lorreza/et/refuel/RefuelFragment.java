/*
 * Records one refuelling for a vehicle: odometer reading, quantity, amount and fill level, plus a
 * receipt photo and a dashboard photo taken through CameraActivity. onCreateView fills the vehicle
 * spinner from MySQLiteHelper, preselects the stored current vehicle and wires the three buttons.
 * The two photo buttons start the camera with separate request codes, and onActivityResult sets
 * the matching photo flag when CameraActivity.NUM_FOTO is above zero. Save checks the fields and
 * flags, then posts the values to "fahrzeug/tanken" through HttpTask.
 */
package de.lorreza.et.refuel;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import de.lorreza.et.MainActivity;
import de.lorreza.et.base.HttpTask;
import de.lorreza.et.base.MyData;
import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.et.base.Parameter;
import de.lorreza.et.base.Util;
import de.lorreza.et.main.CameraActivity;
import de.lorreza.lib.R;

import java.util.Hashtable;

public class RefuelFragment extends Fragment {
    private static String TAG = "REFUEL_FRAGMENT";
    /**
     * These flags are set only in onActivityResult; save needs both unless the
     * MOBILE_REFUEL_ALLOW_EMPTY_FOTO setting is on.
     */
    private boolean mHasReceipt = false;
    private boolean mHasPanel = false;

   public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
    	
    	Log.i(TAG,"RefuelFragment: onCreateView.............................................................");
    	
        View view = inflater.inflate(R.layout.refuel_input, container, false);
        
    	final Button btnReceipt = (Button) view.findViewById(R.id.BtnReceipt);
    	final Button btnPanel = (Button) view.findViewById(R.id.BtnPanel);
    	Button btnSave = (Button) view.findViewById(R.id.BtnSave);
        Spinner spFahrzeug = (Spinner) view.findViewById(R.id.spfahrzeug);
        MyData[] arrFhz = MySQLiteHelper.getInstance().getFahrzeuge();
        ArrayAdapter<MyData> dataAdapter = new ArrayAdapter<MyData>(getActivity(), android.R.layout.simple_spinner_item, arrFhz);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spFahrzeug.setAdapter(dataAdapter); 
        
        String fhzIdStr = MySQLiteHelper.getInstance().getSettings(MySQLiteHelper.SETTING_CURRENT_FAHRZEUG);
        // A negative position means the stored vehicle id is not in the list, so the spinner keeps
        // its default selection.
        int pos = Util.getArrayPosition(fhzIdStr, arrFhz);
        if (pos>=0){
        	spFahrzeug.setSelection(pos);
        }

        btnReceipt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    Log.i("ACTION", "Button: BtnReceipt: ...........................");
                    
                    // The category names the photo set, and the request code lets onActivityResult
                    // tell which button started the camera.
                    startCamera("quittung",Parameter.RES_BTNRECEIPT);

                } catch (Exception e) {
                    Util.LogE(TAG,e);
                }
            }
        });
        btnPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    Log.i("ACTION", "Button: BtnReceipt: ...........................");
                    startCamera("tacho",Parameter.RES_BTNPANEL);
                } catch (Exception e) {
                    Util.LogE(TAG,e);
                }
            }
        });
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    Log.i("ACTION", "Button: BtnReceipt: ...........................");
                    Util.beep();
                    
        			// Fields are read from the fragment's root view, not from the clicked button.
        			View rfView = getView();

    				// Fill level in percent: first radio button = 100, each next one 25 less
    				RadioGroup rg = (RadioGroup) rfView.findViewById(R.id.rgLevel);
    				int idLevel = rg.getCheckedRadioButtonId();
    				RadioButton rb = (RadioButton) rfView.findViewById(idLevel);
    				// For example, the third button has index 2, which gives 100 - 2 * 25 = 50.
    				int idx = rg.indexOfChild(rb);
    				int level = 100 - idx * 25;
    				
    				String tacho = ((EditText) rfView.findViewById(R.id.etTachostand)).getText().toString();
    				String menge = ((EditText) rfView.findViewById(R.id.etMenge)).getText().toString();
    				String betrag = ((EditText) rfView.findViewById(R.id.etBetrag)).getText().toString();
    				int fhzId = getFahrzeugId();
    				
    				// A vehicle id of 0 counts as no vehicle; the three texts are sent as typed
    				// and are only checked for being empty.
    				if (fhzId==0 || Util.isNullOrEmpty(tacho) || Util.isNullOrEmpty(menge) || Util.isNullOrEmpty(betrag)){
		            	Util.showMessage(getString(R.string.MsgRefMissingFields), getString(R.string.MsgNote), getActivity() , null);
		            	return;
    				}
    				// The empty branch means the photo condition is met and saving goes on.
    				if ( (mHasReceipt && mHasPanel) || MySQLiteHelper.getInstance().getSettingsBool("MOBILE_REFUEL_ALLOW_EMPTY_FOTO")){
    					
    				} else {
    	            	Util.showMessage(getString(R.string.MsgRefMissingPhoto), getString(R.string.MsgNote), getActivity() , null);
    	            	return;
    				}
    				
    				Hashtable<String,String> ht = new Hashtable<String,String>();
    				ht.put("TNK_FHZ_ID",String.valueOf(fhzId));
    				ht.put("TNK_KM",tacho);
    				ht.put("TNK_LITER",menge);
    				ht.put("TNK_COSTS",betrag);
    				ht.put("TNK_LEVEL",String.valueOf(level));
    				ht.put("TNK_TIME",Util.getDateForDB());
    				
    				// The button stays disabled after this point, so further taps cannot post the
    				// same record again; the result text is set before the post is sent, and its
    				// outcome goes to Util.callbackHttp.
    				v.setEnabled(false);
    				TextView tvResult = (TextView) rfView.findViewById(R.id.tvResult);
    				tvResult.setText(RefuelFragment.this.getString(R.string.TxtDataSaved));

    				HttpTask.doPost(ht, "fahrzeug/tanken", MainActivity.INSTANCE, true, Util.callbackHttp);

                } catch (Exception e) {
                    Util.LogE(TAG,e);
                }
            }
        });
        
        return view;
        
    }
    
    /**
     * Startet die CameraActivity für das ausgewählte Fahrzeug.
     * @param category Kategorie der Fotos, zum Beispiel: quittung oder tacho
     * @param resultId Request-Code, mit dem im onActivityResult die aufrufende Aktion erkannt wird.
     */
    private void startCamera(String category, int resultId){
		int fhzId = getFahrzeugId();
		if (fhzId==0){
        	Util.showMessage(getString(R.string.MsgRefSelectVehicle), getString(R.string.MsgNote), getActivity() , null);
		} else {
	        // The static photo counter is reset before launch, so the NUM_FOTO > 0 check in
	        // onActivityResult reflects only this camera run.
	        CameraActivity.NUM_FOTO=0;
	    	Intent intent = new Intent(getActivity(),CameraActivity.class);
	    	intent.putExtra("FOLDER","tanken");
	    	// The id is sent as a Long extra, so the receiver has to read it as a long.
	    	intent.putExtra("ID", Long.valueOf(fhzId));
	    	intent.putExtra("CATEGORY", category);
	      	startActivityForResult(intent, resultId);
		}    	

    }
    /**
     * Reads the id of the vehicle selected at the time of the call; the fragment's view must
     * already exist.
     */
    private int getFahrzeugId(){
        Spinner spFahrzeug = (Spinner) this.getView().findViewById(R.id.spfahrzeug);
        return ((MyData) spFahrzeug.getSelectedItem()).getValue();
    }

	/**
	 * The result code is ignored; only the photo counter and the request code decide which flag is
	 * set.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (CameraActivity.NUM_FOTO > 0) {
        	View v = null;

        	if (requestCode == Parameter.RES_BTNRECEIPT) {
        		v = this.getView().findViewById(R.id.BtnReceipt);
        		mHasReceipt = true;
        	} else if (requestCode == Parameter.RES_BTNPANEL){
        		v = this.getView().findViewById(R.id.BtnPanel);
        		mHasPanel = true;
        	}
        	
        	if (v!=null){
                Drawable drawable = getResources().getDrawable(R.drawable.select);
                // setCompoundDrawables needs bounds on the drawable, so the check mark is sized
                // here before it replaces the button's text as a sign that the photo was taken.
                drawable.setBounds(1, 1, 79, 79);
                ((Button) v).setCompoundDrawables(null, drawable, null , null);
                ((Button) v).setText(null);
            	
        	}
        }	
	
    }
}
