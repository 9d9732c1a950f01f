/*
 * Shows the details of the current order in a list and offers one button for editing that order.
 * The list content comes from an AufgabenDetailsAdapter created in onCreateView, and it is loaded
 * only when HttpTask reports a login. The button's visibility and tag both come from the stored
 * current-order setting. A long press, or a call to clickEditAuftrag, opens AuftragAnlegenActivity
 * with that id through MainActivity.INSTANCE.
 */
package de.lorreza.et.main;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import de.lorreza.et.MainActivity;
import de.lorreza.et.base.HttpTask;
import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.et.base.Parameter;
import de.lorreza.et.base.Util;
import de.lorreza.lib.R;

public class AufgabenDetailsFragment extends Fragment {
	
	private static String TAG = "AufgabenDetailsFragment";
	
    private AufgabenDetailsAdapter mAdapter;
    private Button mBtnAuftragBearbeiten;
    
    /**
     * The setting value 0 means no current order, so the button is hidden. The id is kept in the
     * tag because the long-click handler reads it back from there. This must run only after
     * onCreateView has assigned the button, or it throws.
     */
    public void refreshButtons () {
		int aufId = MySQLiteHelper.getInstance().getSettingsInt(MySQLiteHelper.SETTING_CURRENT_AUFTRAG);
		mBtnAuftragBearbeiten.setVisibility(aufId == 0? View.INVISIBLE : View.VISIBLE);
		mBtnAuftragBearbeiten.setTag(aufId);
    }
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
	  	
		Log.i(TAG, "AufgabenDetailsFragment: onCreateView.............................................................");
		
		View view = inflater.inflate(R.layout.aufgabendetails, container, false);
								
		ListView lv = (ListView) view.findViewById(R.id.lvAufgabe);		
		mAdapter = new AufgabenDetailsAdapter();
		mAdapter.setContext(inflater.getContext());
		lv.setAdapter(mAdapter);
		
		// The order is loaded before the button is looked up. This is possible because loadAuftrag
		// touches only the adapter, which already exists at this point.
		if (HttpTask.isLoggedIn(MainActivity.INSTANCE)) {
			loadAuftrag ();
		}
		
		mBtnAuftragBearbeiten = (Button) view.findViewById(R.id.BtnAuftragBearbeiten);
		mBtnAuftragBearbeiten.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				try {
					Log.i("ACTION", "Button: BtnAuftragBearbeiten: ...........................");
					Util.beep();
					Intent intent = new Intent(MainActivity.INSTANCE, AuftragAnlegenActivity.class);
					// The tag holds an Integer set by refreshButtons, so this cast matches what
					// was stored.
					intent.putExtra("AUF_ID", (Integer) mBtnAuftragBearbeiten.getTag());
					MainActivity.INSTANCE.startActivityForResult(intent, Parameter.RES_AUFTRAGBEARBEITEN);
				} catch (Exception e) {
					Util.LogE(TAG, e);
				}
				// Returning true consumes the long press, so no regular click follows it.
				return true;
			}
		});
		
		// This has to come after the button is assigned above, because refreshButtons dereferences
		// it.
		refreshButtons ();
		
		return view;
	}
    
    /**
     * Going through performLongClick keeps a single path for the edit action, so the tag and the
     * error handling are shared with a real long press.
     */
    public void clickEditAuftrag() {
    	mBtnAuftragBearbeiten.performLongClick();
    }
    
    public void loadAuftrag() {
		// The adapter exists only after onCreateView has run, so an earlier call does nothing.
		if (mAdapter!=null) {
			mAdapter.loadAuftrag();
		}		
	}
	
    public void onDestroyView() {
    	super.onDestroyView();
    	Log.i(TAG, "AufgabeDetailsFragment: onDestroyView.............................................................");
    }
    
    public void onResume() {
    	super.onResume();
    }
    
    public void onPause() {
    	super.onPause();
    }
}
