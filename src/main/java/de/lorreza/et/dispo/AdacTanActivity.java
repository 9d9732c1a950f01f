/*
 * Lets the user ask the server for a TAN for a chosen branch, or send it one typed in, each with
 * one server call. The spinner is filled from the local database's branch list. Both buttons react
 * only to a long click. Each reads the selected item's value as the branch id and puts it into the
 * request path. The outcome is shown as a message dialog on success, or as an error dialog with
 * the exception text on failure.
 */
package de.lorreza.et.dispo;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import de.lorreza.et.MainActivity;
import de.lorreza.et.base.HttpTask;
import de.lorreza.et.base.IfHttpCallback;
import de.lorreza.et.base.MyData;
import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.et.base.Util;
import de.lorreza.lib.R;

import java.util.TreeMap;

public class AdacTanActivity extends Activity
{
	private static String TAG="ADAC_TAN_FRAGMENT";
	/**
	 * Holds this activity so the anonymous listeners and HTTP callbacks can pass it as context to
	 * HttpTask and the dialog helpers.
	 */
	private AdacTanActivity mInstance;

	private EditText mEtTan;
	private TextView mResult;
	private Spinner mSpFiliale;


	 /** Called when the activity is first created. */ 
	@Override  
    protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Log.i(TAG,"AdacTanFragment: onCreate.............................................................");

		setTheme(MainActivity.ET_THEME);
		mInstance=this;
		setContentView(R.layout.adac_tan_input);

		Button btnAskForTan=(Button)findViewById(R.id.BtnAskForTan);
		Button btnSetTan=(Button)findViewById(R.id.BtnSetTan);
		mEtTan=(EditText)findViewById(R.id.etTan);
		mResult=(TextView)findViewById(R.id.tvResult);
		mSpFiliale=(Spinner)findViewById(R.id.spfiliale);

		// Each MyData item gives the spinner its label through the ArrayAdapter and gives the
		// branch id through getValue.
		MyData[] arrFil=MySQLiteHelper.getInstance().getFilialePorta();
		ArrayAdapter<MyData> dataAdapter = new ArrayAdapter<MyData>(this,android.R.layout.simple_spinner_item, arrFil);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpFiliale.setAdapter(dataAdapter);
		if (arrFil.length>=0)
			mSpFiliale.setSelection(0);		
			
		
		// Only a long click starts the request, so a quick tap sends nothing; returning true marks
		// the event as consumed.
		btnAskForTan.setOnLongClickListener(new View.OnLongClickListener() 
		{
			@Override public boolean onLongClick(View v)
            {
   			  try
			  {
				  Log.i("ACTION", "Button: BtnAskForTan: ...........................");
	              Util.beep();

	              // With an empty spinner getSelectedItem returns null and calling getValue
	              // throws; the catch below only logs it.
	              int filId=((MyData)mSpFiliale.getSelectedItem()).getValue();
	              
	              // The returned row is ignored; only whether an exception came back decides which
	              // dialog appears.
	              HttpTask.getRow("etadac/askfortan/"+filId,null,mInstance,new IfHttpCallback()
	              {
	   				@Override public void httpProcessed(TreeMap<String, String> data, Exception e)
	   				{
	   					if (e==null) 
	   					{
	   						Util.showMessage("Eine TAN wurde angefordert!","TAN nutzen", mInstance, null);
	   					}
			            else
	   					{
	   						Util.showError(e.getMessage(),mInstance);
	   					}
	   				}
			       });

	            } catch (Exception e) {
	            	Util.LogE(TAG, e);
				}  
			    return true;
            }
		});
		
	
		btnSetTan.setOnLongClickListener(new View.OnLongClickListener() 
		{
			@Override public boolean onLongClick(View v)
            {
   			  try
			  {
				  Log.i("ACTION", "Button: BtnSetTan: ...........................");
	              Util.beep();

	              int filId=((MyData)mSpFiliale.getSelectedItem()).getValue();
	              String tan=mEtTan.getText().toString();
	            		  
	              // The typed TAN becomes a further path segment after the branch id, e.g. branch
	              // 7 and TAN 1234 give "etadac/settan/7/1234".
	              HttpTask.getRow("etadac/settan/"+filId+"/"+tan,null,mInstance,new IfHttpCallback()
	              {
	   				@Override public void httpProcessed(TreeMap<String, String> data, Exception e)
	   				{
	   					if (e==null) 
	   					{
	   						Util.showMessage("Die neue TAN wurde gesetzt!","TAN nutzen", mInstance, null);
	   					}
			            else
	   					{
	   						Util.showError(e.getMessage(),mInstance);
	   					}
	   				}
			       });

	            } catch (Exception e) {
	            	Util.LogE(TAG, e);
				}  
			    return true;
            }
		});
 	}  
}
