/*
 * Lets the user record expenses for the current order: a list of existing entries, fields for
 * amount, currency and reason, and a button that starts CameraActivity to photograph a receipt.
 * The camera launch and its result are linked through CameraActivity's static NUM_FOTO and
 * LAST_FILENAME. startCamera zeroes the counter, and onActivityResult treats a positive count as a
 * taken receipt. savePayment decides whether an entry may be written, writes it through
 * MySQLiteHelper and makes the parent completion adapter redraw.
 */
package de.lorreza.et.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import de.lorreza.et.base.MyGestureDetector;
import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.et.base.Parameter;
import de.lorreza.et.base.Util;
import de.lorreza.lib.R;

import java.util.TreeMap;

public class AuslagenDlg extends DialogFragment {
	private static String TAG="AddressDlg";
	private EditText mEtAmount;
	private EditText mEtCurrency;
	private EditText mEtReason;
	private Button mBtnReceipt;
	/**
	 * Set only by onActivityResult after a photo and reset after a successful save; savePayment
	 * refuses non-zero amounts while it is false.
	 */
	private boolean mHasReceipt=false;
	private ListView mLv;
	private AuslagenAdapter mAdapter;
	private TreeMap<String, String> mTmItem=null;
	private int mPosToDelete=-1;
	/**
	 * Receipt file name passed to insertAuslagen; savePayment replaces it with an empty string for
	 * a zero amount.
	 */
	private String mImgName=null;
	private AufgabeErledigtAdapter mParentAdapter;

    /**
     * Used when the framework recreates the fragment; onCreateDialog then takes mParentAdapter
     * from the target fragment, so the target must be an AufgabeErledigtFragment.
     */
    public AuslagenDlg(){
    }

    public AuslagenDlg(AufgabeErledigtAdapter parentAdapter){
    	mParentAdapter=parentAdapter;
    }

    private AdapterView.OnItemLongClickListener ListenerLongClick = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View v, int pos,
                long id) {
        	try{
    			Util.beep();  
    			// List items are maps from column names to string values; returning true consumes
    			// the long press.
    			mTmItem=(TreeMap<String, String>)mAdapter.getItem(pos);
    			mEtAmount.setText(mTmItem.get("AUS_BETRAG"));
    			mEtReason.setText(mTmItem.get("AUS_TEXT"));
            }catch(Exception e){
            	Util.LogE(TAG, e);
            }
    		return true;
        }
	};
	
	private AuslagenDlg mInstance=this;
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.i(TAG, "onCreateDialog .....................................");
        // Recreated by the framework: the adapter of the recreated completion page.
        if(mParentAdapter==null)
        	mParentAdapter=((AufgabeErledigtFragment)getTargetFragment()).getAdapter();

    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View v = inflater.inflate(R.layout.auslagenentry, null);
        
		mAdapter=new AuslagenAdapter(mParentAdapter);
		mLv=(ListView)v.findViewById(R.id.lvPayments);
		mLv.setAdapter(mAdapter);
		
		mLv.setOnItemLongClickListener(ListenerLongClick);
		final GestureDetector gestureDetector = new GestureDetector(getActivity(), new MyGestureDetector(mLv,mAdapter));
		View.OnTouchListener gestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};
		mLv.setOnTouchListener(gestureListener);
		
        mEtAmount=(EditText)v.findViewById(R.id.etAmount);
        mEtCurrency=(EditText)v.findViewById(R.id.etCurrency);
        mEtReason=(EditText)v.findViewById(R.id.etReason);
        
		// Beleg
		mBtnReceipt=(Button)v.findViewById(R.id.BtnReceipt);
		mBtnReceipt.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					try{
		        		Log.i("ACTION","Button: BtnReceipt: ...........................");
					    startCamera();
					}catch(Exception e){
						Util.LogE(TAG, e);
					}
				}
			});
		
		// Button Add
		Button btnPaySave=(Button)v.findViewById(R.id.BtnPaySave);
		btnPaySave.setOnClickListener(new Button.OnClickListener() {
		        public void onClick(View v) {
				    String amount=mEtAmount.getText().toString();
				    String reason=mEtReason.getText().toString();
				    String currency=mEtCurrency.getText().toString();
				    // A false result keeps the inputs so the user can correct them; it covers both
				    // an empty required field and a missing receipt.
				    boolean ok=savePayment(amount,currency,reason);
				    // Fields and receipt are cleared only after a successful save. The currency is
				    // kept for the next entry.
				    if(ok){
			        	mEtAmount.getText().clear();
			        	mEtReason.getText().clear();
			        	mBtnReceipt.setCompoundDrawables(null,null,null,null);
			    	    mBtnReceipt.setText(getString(R.string.PaymentMissing));
			    	    mTmItem=null;
			    	    mHasReceipt=false;
			    	    mImgName=null;
	        			mAdapter.refreshAdapter();
	        			mAdapter.notifyDataSetChanged();
				    }
		        }
			});
	
		// Buttons Back
		Button btnPayBack=(Button)v.findViewById(R.id.BtnPayBack);
		btnPayBack.setOnClickListener(new Button.OnClickListener() {
		        public void onClick(View v) {
    				dismiss();
		        }
			});
		
		/************************
		 * Create 
		 * ***********************/
        builder.setView(v);
        
    	return builder.create();
    }
    

	/**
	 * Photos go to folder auftrag with category auslagen under the current order id from settings;
	 * the outcome arrives in onActivityResult under request code RES_BTNPAYMENT.
	 */
	private void startCamera(){
		MySQLiteHelper mysql=MySQLiteHelper.getInstance();
		int aufId=mysql.getSettingsInt(MySQLiteHelper.SETTING_CURRENT_AUFTRAG);
		// Zeroing the shared counter before launch lets onActivityResult tell whether this camera
		// session produced a photo.
		CameraActivity.NUM_FOTO=0;
		Intent intent=new Intent(getActivity(),CameraActivity.class);
		intent.putExtra("FOLDER", "auftrag");
		intent.putExtra("ID", Long.valueOf(aufId));
		intent.putExtra("CATEGORY", "auslagen");
		startActivityForResult(intent,Parameter.RES_BTNPAYMENT);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code and intent are not consulted and the static counter decides, so a photo
		// taken and then deleted in the camera leaves the count at 0 and the receipt still
		// missing.
		if(CameraActivity.NUM_FOTO>0 && requestCode==Parameter.RES_BTNPAYMENT){
			mHasReceipt=true;
			mImgName=CameraActivity.LAST_FILENAME;
			Drawable drawable1=getResources().getDrawable(R.drawable.select);
			// Bounds 1..79 draw the check mark at 78 by 78 pixels above the button, whose text is
			// removed.
			drawable1.setBounds(1, 1, 79, 79);
			mBtnReceipt.setCompoundDrawables(null, drawable1, null, null);
			mBtnReceipt.setText(null);
		}
	}
	
	/**
	 * Amount exactly "0" is saved at once with an empty image name, whatever the reason or
	 * receipt. Any other amount needs non-empty amount and reason plus a receipt. Without a
	 * receipt a note is shown and false returned; an empty field returns false with no message.
	 */
	private boolean savePayment(String amount,String currency,String reason){
		boolean result=false;
		
		if("0".equals(amount)){
			mImgName="";
			insertPayment(amount,currency,reason);
			result=true;
		}else if(!(Util.isNullOrEmpty(amount) || Util.isNullOrEmpty(reason))){
	    	if(!mHasReceipt){
	    		Util.showMessage(getString(R.string.PaymentMsgReceiptMissing), getString(R.string.MsgNote), getActivity(), null);
	    		result=false;
	    	}else{
	    		insertPayment(amount,currency,reason);
	    		result=true;
	    	}
		}
		return result;
	}
	
	/**
	 * The current order id is read again at save time, and notifying the parent adapter makes the
	 * completion page show the new row.
	 */
	private void insertPayment(String amount,String currency,String reason){
		MySQLiteHelper mysql=MySQLiteHelper.getInstance();
        int aufId=mysql.getSettingsInt(MySQLiteHelper.SETTING_CURRENT_AUFTRAG);
    	MySQLiteHelper.getInstance().insertAuslagen(aufId, amount, currency, reason, mImgName,getActivity());
    	mParentAdapter.notifyDataSetChanged();
	}
}
