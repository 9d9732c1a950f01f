/*
 * Shows a drawing screen, inherited from SignatureActivity, with a row of code buttons and a
 * legend built from the MOBILE_DAMAGE_CODES setting. Two fixed buttons, DEL and TXT, always come
 * first. A click picks, toggles or types a code. That code is kept in mCode and passed to
 * setTextCode, so the inherited drawing uses it. Only the clicked button is highlighted, and every
 * other code button goes back to grey.
 */
package de.lorreza.et.main;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.lorreza.et.MainActivity;
import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.et.base.Util;
import de.lorreza.lib.R;

import java.util.ArrayList;

public class DamageDrawingActivity extends SignatureActivity {
	
	/**
	 * Log tag for Util.LogE inside the text dialog callback.
	 */
	private static String TAG = "DamageDrawingActivity";
	
	/**
	 * Code currently selected for drawing, or null when none is selected or the typed text was
	 * empty.
	 */
	private String mCode= null;
	/**
	 * Buttons in settings order: index 0 is DEL, index 1 is TXT, and the configured codes follow.
	 */
	private ArrayList<Button> mArrBtn;
	private EditText mEtTxt;
	/**
	 * Set in onCreate so the anonymous listeners can use this activity as the dialog Context.
	 */
	private static DamageDrawingActivity mInstance;
 
    private View.OnClickListener BtnClickListener = new View.OnClickListener() { 
		public void onClick(View v) {
			String sText= ((Button)v).getText().toString();

			deleteOnSizeChanged(true);
			if( !"DEL".equals(sText) ) {
				// Starts at 1 so the DEL button at index 0 keeps its red colour.
				for(int i= 1; i < mArrBtn.size(); i++) {
					Button btn= mArrBtn.get(i);
					String code= btn.getText().toString();
					if(btn == v) {
						if( i == 1 ) {
							// Text: eintragen
							deleteOnSizeChanged(false);
							// The dialog returns at once. mCode only changes when OK is pressed,
							// and that callback calls setTextCode again itself.
							final EditText etTxt= new EditText(mInstance);
							Util.inputDialog("Text:", "Eingabe", mInstance, etTxt, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id){
									try {
										mCode= etTxt.getText().toString();
										if( Util.isNullOrEmpty(mCode) )
											mCode= null;
										setTextCode(mCode,false);
									} catch( Exception e ) { Util.LogE(TAG,e); }
								}
							});
							btn.setBackgroundColor(0xff00ff00);
						} else if( code.equals(mCode) ) {
							btn.setBackgroundColor(0xffcccccc);
							mCode= null;
						} else {
							btn.setBackgroundColor(MainActivity.COLOR1);
							mCode= code;
						}
					} else btn.setBackgroundColor(0xffcccccc);
				}
				// A button's tag comes from a "code=tag" setting entry. For example, "S=STEMPEL"
				// gives button S, and overWritable is true only while such a button leaves a code
				// selected.
				boolean overWritable= (mCode != null && "STEMPEL".equals(v.getTag()));
				setTextCode(mCode, overWritable);
			} else {
				deleteLastText();
				setTextCode(mCode,false);
				((Button)v).setBackgroundColor(0xffff0000);
			}
		}
	}; // BtnClickListener
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mInstance= this;
		
		setParameter(this.getIntent().getStringExtra("FILENAME"),true);

		// For example, "K,D=Delle" becomes "DEL,TXT,K,D=Delle", giving buttons DEL, TXT, K and D.
		String damageCodes= MySQLiteHelper.getInstance().getSettings("MOBILE_DAMAGE_CODES");
		if( Util.isNullOrEmpty(damageCodes) )
			damageCodes= "DEL,TXT";
		else
			damageCodes= "DEL,TXT,"+damageCodes;
		String sCode[]= damageCodes.split(",");
		Button btn;
		
		// buttons erzeugen
		mArrBtn= new ArrayList<Button>();
		LinearLayout llOptional= (LinearLayout)findViewById(R.id.LLOptional);
		LinearLayout llLegend= (LinearLayout)findViewById(R.id.LLLegend);
		llOptional.setPadding(0, 0, 0, 0);
		llLegend.setPadding(0,0,0,0);
		for(int i= 0; i < sCode.length; i++) {
			btn= new Button(this);
			TextView tv;
			// Only the part before "=" becomes the button label. The whole entry, such as
			// "D=Delle", is shown in the legend.
			String[] arrTxt= sCode[i].split("=");
			btn.setText(arrTxt[0]);
			if(arrTxt.length > 1)
				btn.setTag(arrTxt[1]);
			LinearLayout.LayoutParams lp= 
				new LinearLayout.LayoutParams(130,110);//width,height 
			lp.setMargins(1, 5, 1, 5);
			btn.setPadding(0, 0, 0, 0);
			btn.setLayoutParams(lp);
			btn.setOnClickListener(BtnClickListener);
			btn.setTextSize(12);
			// DEL at index 0 starts red, and the other buttons start grey.
			btn.setBackgroundColor((i==0)? 0xffff0000: 0xffcccccc);
			mArrBtn.add(btn);
			llOptional.addView(btn);
			if( i > 1 ) { // keine Legende für DEL und TXT
				tv= new TextView(this);
				tv.setText(sCode[i]);
				tv.setPadding(0, 0, 20, 0);
				LinearLayout.LayoutParams lp1= 
					new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
				tv.setLayoutParams(lp1);
				llLegend.addView(tv);
			}
		}
	}
}
