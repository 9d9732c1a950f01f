/*
 * Shows an alarm for an order whose id, title and message arrive as intent extras; the user
 * accepts or rejects it by long-pressing one of two buttons. Accepting sends "yes" at once.
 * Rejecting closes this screen and asks for confirmation in a dialog on MainActivity.INSTANCE,
 * whose OK sends "no". Both answers go through sendResponse, which posts the reaction and finishes
 * the activity. Ordinary touches are swallowed, so tapping cannot dismiss the screen.
 */
package de.lorreza.et.base;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import de.lorreza.et.MainActivity;
import de.lorreza.lib.R;

public class DialogAdacAlarm extends Activity
{
	private static String TAG = "DialogActivity";
	private DialogAdacAlarm mInstance;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate...................................");
		// Lets the window also receive touches outside its bounds, which onTouchEvent below then
		// consumes.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dlg_adac_alarm);
		Button btnAccept = (Button) findViewById(R.id.BtnAccept);
		Button btnReject = (Button) findViewById(R.id.BtnReject);
		// This placeholder ends up in the request path when the extras are empty. If the extras
		// are present but lack "AUF_ID", the id is null, and string concatenation turns it into
		// "null".
		String aufId="fehlt";
		Bundle extras = getIntent().getExtras();
		if (!extras.isEmpty())
		{
			TextView tvMessage = (TextView) findViewById(R.id.TvMessage);
			TextView tvTitle = (TextView) findViewById(R.id.TvTitle);
			tvMessage.setText(extras.getString("MESSAGE"));
			tvTitle.setText(extras.getString("TITLE"));
			aufId=extras.getString("AUF_ID");
		}
		// aufId is reassigned above, so this final copy is what the anonymous listeners can
		// capture.
		final String aufIdStr=aufId;
		mInstance = this;
		// Add Listener to button
		btnAccept.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				try
				{
					Log.i("ACTION", "Button: BtnAccept: ...........................");

					Util.beep();

					sendResponse(aufIdStr, true);
				}
				catch (Exception e)
				{
					Util.LogE(TAG, e);
				}
				return true;
			}
		});

		btnReject.setOnLongClickListener(new View.OnLongClickListener()
		{

			@Override
			public boolean onLongClick(View v)
			{
				try
				{
					Log.i("ACTION", "Button: BtnReject: ...........................");

					Util.beep();

					// The confirmation is hosted by MainActivity.INSTANCE, so it stays on screen
					// after this activity has closed.
					finish();
					Util.showMessage("Soll der Auftrag wirklich abgelehnt werden?",
							"ADAC_Alarm", MainActivity.INSTANCE,
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									try
									{
										sendResponse(aufIdStr, false);
									}
									catch (Exception e)
									{
										Util.LogE("GCM", e);
									}

								}
							});
				}
				catch (Exception e)
				{
					Util.LogE(TAG, e);
				}
				return true;
			}
		});
	}

	
	/**
	 * Builds the path from the id and the answer, e.g. id "42" with yesno true gives
	 * "portal/alarmreactionauftrag/42/yes". It sends the request with no parameters, leaves the
	 * reply to Util.callbackHttp and then closes the activity.
	 */
	private void sendResponse(String aufId, boolean yesno)
	{
		try
		{
			HttpTask.getRow("portal/alarmreactionauftrag/" + aufId + "/" + (yesno ? "yes" : "no"),
					null,
					this, Util.callbackHttp);
			finish();
		}
		catch (Exception e)
		{
			Util.LogE("GCM", e);
		}
	}
	
	
	/** Wird nicht an Touch Events weitergereicht und
	 *ist somit nicht abbrechbar */
	@Override
	public boolean onTouchEvent(MotionEvent touchEvent)
	{
		return true;
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		Log.i(TAG, "onStop..............................");
	}

}
