/*
 * Shows a title-less dialog-styled activity whose title and message come from the intent extras
 * "TITLE" and "MESSAGE". An integer extra "TYPE" sets both the look and what OK does: any positive
 * value recolours the title bar, the message and the button, while 0 makes OK also log the session
 * out through HttpTask.logout after closing.
 */
package de.lorreza.et.base;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import de.lorreza.lib.R;

public class DialogActivity extends Activity
{
	private static String TAG = "DialogActivity";
	private static int COLOR_DARKSLATEBLUE = -13944746;
	private static int TYPE_INVALID_SESSION_ERROR=0;
	private static int TYPE_INFO = 1;

	private DialogActivity mInstance;
	private int mType;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate...................................");
		// Window features must be requested before setContentView, so this call has to stay above
		// it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.dlg_activity);
		Button btnOk = (Button) findViewById(R.id.BtnOk);
		Bundle extras = getIntent().getExtras();
		if (!extras.isEmpty())
		{
			TextView tvMessage = (TextView) findViewById(R.id.TvMessage);
			TextView tvTitle = (TextView) findViewById(R.id.TvTitle);
			tvMessage.setText(extras.getString("MESSAGE"));
			tvTitle.setText(extras.getString("TITLE"));
			// Bundle.getInt yields 0 when "TYPE" is absent, so an intent without it behaves like
			// an invalid-session error.
			mType=extras.getInt("TYPE");
			if (mType>0)
			{
				tvTitle.setBackgroundColor(COLOR_DARKSLATEBLUE);
				tvMessage.setTextColor(COLOR_DARKSLATEBLUE);
				btnOk.setTextColor(COLOR_DARKSLATEBLUE);
			}
		}
		// The click listener needs this reference to pass the activity to logout, because inside
		// the anonymous listener "this" means the listener.
		mInstance = this;
		// Add Listener to button
		btnOk.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					Log.i("ACTION", "Button: BtnOk: ...........................");
					finish();
					if (mType==TYPE_INVALID_SESSION_ERROR)
						HttpTask.logout(mInstance);
				}
				catch (Exception e)
				{
					Util.LogE(TAG, e);
				}
			}
		});
	}

	@Override
	public void onStop()
	{
		super.onStop();
		Log.i(TAG, "onStop..............................");
	}

}
