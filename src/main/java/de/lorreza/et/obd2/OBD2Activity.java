/*
 * Lets the user pick a paired Bluetooth OBD2 adapter, connects to it over RFCOMM and runs OBD2
 * commands on a background AsyncTask. Each long-press, and the device dialog, stores an ACTION in
 * mCurrentAction, cancels the running LongOperation and starts a new one. doInBackground branches
 * on that shared field and reads and writes the shared socket. onProgressUpdate either appends
 * text to the info view or splits results into rows of the faults list. The three fault buttons
 * stay disabled until an INIT task has finished, and every step is added to mLog, which onStop
 * posts to the server before closing the socket.
 */
package de.lorreza.et.obd2;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.lorreza.et.MainActivity;
import de.lorreza.et.base.HttpTask;
import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.et.base.Util;
import de.lorreza.et.obd2.commands.DistanceTraveledSinceMilOnObdCommand;
import de.lorreza.et.obd2.commands.VehicleInformationNumberCommand;
import de.lorreza.lib.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Set;
import java.util.UUID;

import pt.lighthouselabs.obd.commands.ObdCommand;
import pt.lighthouselabs.obd.commands.SpeedObdCommand;
import pt.lighthouselabs.obd.commands.control.DistanceTraveledSinceCodesClearedObdCommand;
import pt.lighthouselabs.obd.commands.control.DtcNumberObdCommand;
import pt.lighthouselabs.obd.commands.control.TroubleCodesObdCommand;
import pt.lighthouselabs.obd.commands.engine.EngineRPMObdCommand;
import pt.lighthouselabs.obd.commands.fuel.FuelLevelObdCommand;
import pt.lighthouselabs.obd.commands.protocol.OdbRawCommand;

public class OBD2Activity extends Activity
{
	/**
	 * Disabled in onCreate and enabled only by onPostExecute of an INIT task, so fault commands
	 * never run before a socket has been created.
	 */
	private Button 				        mBtnStored, mBtnCleared, mBtnClearFaults;
	/**
	 * Created by init() for the chosen device, connected inside the INIT task, and shared by every
	 * later task for its input and output streams.
	 */
	private BluetoothSocket		        mOBD2Socket;
	private OBD2FaultsAdapter 	        mAdapter;
    private EditText                    mEdObdCmd;
	private TextView                    mEtInfo;
	
	/**
	 * Bluetooth address of the chosen adapter; it is persisted under SETTING_OBD2_DEVICE whenever
	 * the user picks a device.
	 */
	private String                      mDeviceAddress;

	/**
	 * Must be set before a task is started, because doInBackground, onProgressUpdate and
	 * onPostExecute all read this field rather than task parameters.
	 */
	private ACTION                      mCurrentAction = ACTION.NONE;
	/**
	 * Only the latest task is tracked; starting a new action cancels this one first.
	 */
	private LongOperation               mOp;
    /**
     * Grows with connection attempts, commands, results and errors, and is sent as OLO_TEXT in
     * onStop.
     */
    private String                      mLog;
    private String                      mManualCmd;
	
	private static String               TAG = "OBD2Activity";

	@Override
	protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		Log.i(TAG,  "onCreate...................................");

		setTheme(MainActivity.ET_THEME);

		setContentView(R.layout.obd2);

		mLog = "";
        mEtInfo = (TextView)findViewById(R.id.EtOBD2Info);
        mEtInfo.setMovementMethod(new ScrollingMovementMethod());
		ListView lv = (ListView)findViewById(R.id.lvOBD2Faults);
		mAdapter = new OBD2FaultsAdapter();
		mAdapter.setContext(MainActivity.mContext);  //Main-Context for Themes
		lv.setAdapter(mAdapter);

		// Kept as a final local so that the anonymous confirmation listener below can pass the
		// activity to Util.showMessage.
		final OBD2Activity activity = this;
		
		mEdObdCmd = (EditText)findViewById(R.id.EdOBDCommand);

        Button btnOBDCmd = (Button)findViewById(R.id.BtnOBDCommand);
        btnOBDCmd.setOnLongClickListener(new View.OnLongClickListener()
        {  //New Action: manuell OBD2-Befehl senden
            @Override
            public boolean onLongClick(View view)
            {
                try
                {
                    Log.i("ACTION", "Manual OBD2 Commanmd: ...........................");
                    Util.beep();

                    // Set before the task starts, since the background code takes the command text
                    // from mEdObdCmd and chooses its branch from this field.
                    mCurrentAction = ACTION.MANUAL_COMMAND;
                    if (mOp != null)
                    {   //kill previous operation
                        mOp.cancel(true);
                    }
                    mOp = new LongOperation();
                    mOp.execute();
                }
                catch (Exception ex)
                {
                    Util.LogE(TAG, ex);
                }

                return true;
            }
        });

		mBtnStored = (Button)findViewById(R.id.BtnOBD2ReadStoredFault);
		mBtnStored.setOnLongClickListener(new View.OnLongClickListener()
		{  //New Action: read stored Faults
			@Override
			public boolean onLongClick(View view)
			{
                try
                {
                    Log.i("ACTION", "OBD2 Read Stored Faults: ...........................");
                    Util.beep();

                    mCurrentAction = ACTION.READ_STORED;
                    if (mOp != null)
                    {   //kill previous operation
                        mOp.cancel(true);
                    }
                    mOp = new LongOperation();
                    mOp.execute();
                }
                catch (Exception ex)
                {
                    Util.LogE(TAG, ex);
                }

				return true;
			}
		});	
		
		mBtnCleared = (Button)findViewById(R.id.BtnOBD2ReadClearedFaults);
		mBtnCleared.setOnLongClickListener(new View.OnLongClickListener()
		{  //New Action: read cleared faults
			@Override
			public boolean onLongClick(View view)
			{
                try
                {
                    Log.i("ACTION", "OBD2 Read Cleared Faults: ...........................");
                    Util.beep();

                    mCurrentAction = ACTION.READ_CLEARED;
                    if (mOp != null)
                    {   //kill previous operation
                        mOp.cancel(true);
                    }
                    mOp = new LongOperation();
                    mOp.execute();
                }
                catch (Exception ex)
                {
                    Util.LogE(TAG, ex);
                }

				return true;
			}
		});	
		
		mBtnClearFaults = (Button)findViewById(R.id.BtnOBD2ClearFaults);
		mBtnClearFaults.setOnLongClickListener(new View.OnLongClickListener() 
		{  //New Action: clear Faults
			@Override
			public boolean onLongClick(View view)
			{
                try
                {
                    Log.i("ACTION", "OBD2 Clear Faults: ...........................");
                    Util.beep();

					// The clearing task is started only from the listener passed here, so clearing
					// the stored codes needs one more confirmation after the long-press.
					Util.showMessage(getString(R.string.MsgObdDeleteFaults),
							getString(R.string.MsgWarning), activity,
                            new DialogInterface.OnClickListener() 
					{
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                mCurrentAction = ACTION.CLEAR_FAULTS;
                                if (mOp != null) {   //kill previous operation
                                    mOp.cancel(true);
                                }
                                mOp = new LongOperation();
                                mOp.execute();
                            }
                            catch (Exception ex)
                            {
                                Util.LogE(TAG, ex);
                            }

                        }
					});
                }
                catch (Exception ex)
                {
                    Util.LogE(TAG, ex);
                }

				return true;
			}
		});

		// Kept off until an INIT task completes; onPostExecute turns them on again.
		mBtnStored.setEnabled(false);
		mBtnCleared.setEnabled(false);
		mBtnClearFaults.setEnabled(false);

        //set icons using selected theme
        TypedArray styledAttributes = this.getTheme().obtainStyledAttributes(MainActivity.ET_THEME, new int[] { R.attr.myIconBtn });
        // Falls back to 0 when the theme does not define myIconBtn.
        int resId = styledAttributes.getResourceId(0, 0);
        mBtnStored.setBackground(getResources().getDrawable(resId));
        mBtnCleared.setBackground(getResources().getDrawable(resId));
        mBtnClearFaults.setBackground(getResources().getDrawable(resId));

		try
		{
			MySQLiteHelper mysql = MySQLiteHelper.getInstance();
			// The stored address is loaded, but the chooser dialog below still opens, and only
			// picking an entry there calls init() and connects.
			mDeviceAddress = mysql.getSettings(MySQLiteHelper.SETTING_OBD2_DEVICE);
			showBluetoothDevices();						
		}
		catch (Exception ex)
		{
			Util.LogE(TAG, ex);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.obd2_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
		// The item id is read but ignored, so every menu entry opens the device chooser.
		item.getItemId();
		showBluetoothDevices();

		return true;
	}

	@Override
    public void onStop()
	{
		try {
			// The log is tagged with the current order id from the settings, so the server can
			// link it to that order.
			int aufId = MySQLiteHelper.getInstance().getSettingsInt(MySQLiteHelper.SETTING_CURRENT_AUFTRAG);

			Hashtable<String, String> ht = new Hashtable<>();
			ht.put("OLO_TEXT", mLog);
			ht.put("OLO_AUF_ID", String.valueOf(aufId));
			Date d = new Date();
			// The timestamp uses day.month.year hour:minute:second in the device's default time
			// zone.
			ht.put("OLO_TIME", new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(d));

			HttpTask.doPost(ht, "fahrzeug/obd2log", MainActivity.INSTANCE, true, null);
		}
		catch (Exception ex)
		{
			Util.LogE(TAG, ex);
		}

		// The socket is closed after the post has been started; mLog is not reset here, so a later
		// stop posts the whole text collected so far.
		try
		{
			if (mOBD2Socket != null)
			{
				mOBD2Socket.close();
			}
		}
		catch (Exception ex)
		{
			Util.LogE(TAG, ex);
		}
		
		super.onStop();
		Log.i(TAG,  "onStop..............................");
	}

	/**
	 * onStop closed the socket: coming back connects to the chosen adapter again.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// A null socket means no device has been picked in this activity yet, so there is nothing
		// to reconnect to.
		if (mOBD2Socket != null)
		{
			init();
		}
	}

	private void showBluetoothDevices()
	{
        final ArrayList<String>     deviceStrs;
        final ArrayList<String>     devices;
		
		try
		{
			// The two lists stay index-aligned: entry i of deviceStrs is shown in the dialog, and
			// entry i of devices holds the address used once that row is picked.
			deviceStrs = new ArrayList<>();
			devices = new ArrayList<>();

			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
			Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();

			// With no paired devices the dialog still opens, only with an empty list.
			if (pairedDevices.size() > 0)
			{
				for (BluetoothDevice device : pairedDevices)
				{
					deviceStrs.add(device.getName() + "\n" + device.getAddress());
					devices.add(device.getAddress());
				}
			}

			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

			ArrayAdapter adapter = new ArrayAdapter<> (this,
                    android.R.layout.select_dialog_singlechoice,
                    deviceStrs.toArray(new String[deviceStrs.size()]));

			// A checked index of -1 preselects no row, so the listener runs only after an actual
			// tap.
			alertDialog.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					// The checked position of the list view matches the tapped row and indexes the
					// devices list.
					int position = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
					mDeviceAddress = devices.get(position);
					
					MySQLiteHelper mysql = MySQLiteHelper.getInstance();
					mysql.setSettings(MySQLiteHelper.SETTING_OBD2_DEVICE, mDeviceAddress);
					
					// The address is saved before init(), so the next onCreate finds it as the
					// stored device.
					OBD2Activity.this.init();
				}
			});

			alertDialog.setTitle("Bluetooth wählen");
			alertDialog.show();
		}
		catch(Exception ex)
		{
			Util.LogE(TAG, ex);
		}
	}
	
	private void init()
	{
		UUID                    uuid;
		
		try
		{
			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();		
			BluetoothDevice device = btAdapter.getRemoteDevice(mDeviceAddress);
			// Standard Serial Port Profile UUID, which serial Bluetooth OBD2 adapters offer for
			// RFCOMM connections.
			uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
			// Opens an RFCOMM channel that does not require an authenticated link. The socket is
			// only connected later, in the INIT task. A previous connection is closed first.
			if (mOBD2Socket != null)
			{
				mOBD2Socket.close();
			}
			mOBD2Socket = device.createInsecureRfcommSocketToServiceRecord(uuid);
			
			// INIT makes the new task connect the socket, send the setup commands and read the
			// vehicle summary.
			mCurrentAction = ACTION.INIT;
			if (mOp != null)
			{   //kill previous operation
				mOp.cancel(true);
			}
			mOp = new LongOperation();
			mOp.execute();
		}
		catch (Exception ex)
		{
			Util.LogE(TAG, ex);
		}	
	}
	
	/**
	 * Chooses the branch in doInBackground and the display mode in onProgressUpdate; NONE matches
	 * no branch.
	 */
	private enum ACTION
	{
		NONE,
		INIT,
		READ_STORED,
		READ_CLEARED,
		CLEAR_FAULTS,
        MANUAL_COMMAND
	}

	/**
	 * Takes no parameters and always returns "ok"; all input and output goes through the outer
	 * fields and publishProgress.
	 */
	private class LongOperation extends AsyncTask<String, String, String>
	{
		@Override
		protected String doInBackground(String... params)
        {
            try
            {
                if (mCurrentAction == ACTION.INIT)
                {   //Init the communication
                    publishProgress("Verbindung aufbauen:..");
                    boolean succ = false;
                    int cnt = 0;
                    // Up to 10 attempts with a one-second pause after each, including the
                    // successful one, so a first-try connect still takes about one second and ten
                    // failures take about ten.
                    while (cnt < 10 && !succ)
                    {   //try up to 10 times
                        cnt++;
                        try
                        {
                            mOBD2Socket.connect();
                            succ = true;
                        } catch (Exception ex)
                        {
							// Each failed attempt is written to mLog only, not to the screen,
							// which shows two dots per attempt.
							mLog += "\nFehler im Verbindungsaufbau: " + ex.getMessage() + "\n----------------------------------";
                        }
                        Thread.sleep(1000);
                        publishProgress("..");
                    }

                    if (succ)
                    {
                        publishProgress("\nVerbunden mit: " + mDeviceAddress);
						mLog += "\nVerbunden mit: " + mDeviceAddress;

                        //Vorbereitungen und Eckdaten lesen
                        String protocol = sendInitCommands();
						mLog += "\nInit Kommandos gesendet";
						
                        publishProgress("\nProtokoll: " + protocol);
						mLog += "\nProtokoll: " + protocol;

						// sendCommand swallows failures and can return null, so any of these
						// values may appear as "null" in the summary without stopping the others.
						String rpm = sendCommand(new EngineRPMObdCommand());
						String speed = sendCommand(new SpeedObdCommand());
						String fuelLevel = sendCommand(new FuelLevelObdCommand());
						String vin = sendCommand(new VehicleInformationNumberCommand());
						String distTravMilOn = sendCommand(new DistanceTraveledSinceMilOnObdCommand());
						String distTravSinceCC = sendCommand(new DistanceTraveledSinceCodesClearedObdCommand());

						String result = "\nFahrgestellnr.: " + vin +
								"\nLaufleistung mit Lampe an: " + distTravMilOn +
								"\nLaufleistung letztes Löschen: " + distTravSinceCC +
								"\nRPM: " + rpm +
								"\nGeschwindigkeit: " + speed +
								"\nTankinhalt: " + fuelLevel;
						
						// Shown as a single block because the INIT branch of onProgressUpdate
						// appends the first value as text.
						publishProgress(result);
                    }
                    else
                    {
                        publishProgress("\nKeine Verbindung möglich (Device = " + mDeviceAddress + "! Bitte Stecker prüfen!");
                        mLog += "\nKeine Verbindung möglich (Device = " + mDeviceAddress + "! Bitte Stecker prüfen!";
                    }
                }
                else if (mCurrentAction == ACTION.READ_STORED)
                {
                    // Each read replaces the list contents instead of adding to earlier results.
                    mAdapter.clear();

                    //get codes count
                    DtcNumberObdCommand dtcNum = new DtcNumberObdCommand();
                    dtcNum.run(mOBD2Socket.getInputStream(), mOBD2Socket.getOutputStream());

                    // The number of codes from the status query decides whether mode 03 is read at
                    // all; with zero codes one "no faults" row is shown at level "0".
                    if (dtcNum.getTotalAvailableCodes() == 0)
                    {   //no faults
                        publishProgress("Keine Fehler vorhanden!", "", "0");
                    }
                    else
                    {   //read active faults (Modus 03)
                        try
                        {
                            ModifiedTroubleCodesObdCommand tcoc = new ModifiedTroubleCodesObdCommand();
                            tcoc.run(mOBD2Socket.getInputStream(), mOBD2Socket.getOutputStream());

                            logCommand("Aktuelle Fehler", tcoc);
                            // The three values are the row text, the detail text and the level;
                            // current faults use level "2" and warnings level "1".
                            publishProgress(tcoc.getFormattedResult(), "Infos folgen ...", "2");
                        }
                        catch (Exception ex)
                        {

                        }
                    }

                    //read warnings (Modus 07)
                    ModifiedTroubleCodesObdCommand cmd = new ModifiedTroubleCodesObdCommand("07");
                    // Pending codes are read whatever the stored count was, since they do not
                    // count toward it.
                    cmd.run(mOBD2Socket.getInputStream(), mOBD2Socket.getOutputStream());

                    logCommand("Warnungen", cmd);
                    publishProgress(cmd.getFormattedResult(), "Infos folgen ...'", "1");
                }
                else if (mCurrentAction == ACTION.READ_CLEARED)
                {
                    mAdapter.clear();

                    //read cleared faults (Modus 0A)
                    ModifiedTroubleCodesObdCommand cmd = new ModifiedTroubleCodesObdCommand("0A");
                    // Mode 0A reads permanent codes, which remain after a clear until the vehicle
                    // confirms the repair.
                    cmd.run(mOBD2Socket.getInputStream(), mOBD2Socket.getOutputStream());

                    logCommand("Gelöschte Fehler", cmd);
                    publishProgress(cmd.getFormattedResult(), "Info zu 'Cleared Faults' folgen ...", "1");
                }
                else if (mCurrentAction == ACTION.CLEAR_FAULTS)
                {
                    mAdapter.clear();

                    //clear faults (Modus: 04)
                    ModifiedTroubleCodesObdCommand cmd = new ModifiedTroubleCodesObdCommand("04");
                    // Mode 04 clears the stored codes; the result rows are shown with level "0".
                    cmd.run(mOBD2Socket.getInputStream(), mOBD2Socket.getOutputStream());

                    logCommand("Fehler löschen", cmd);
                    publishProgress(cmd.getFormattedResult(), "Alle Fehler gelöscht!", "0");
                }
                else if (mCurrentAction == ACTION.MANUAL_COMMAND)
                {   //manueller Befehl aus der EditBox
                    mAdapter.clear();

                    String txt = mEdObdCmd.getEditableText().toString();
                    if (!Util.isNullOrEmpty(txt))
                    {
                        // The reply reaches the screen only through the logCommand call inside
                        // sendCommand; blank input sends nothing.
                        sendCommand(new OdbRawCommand(txt));
                    }
                }
            }
            catch(Exception ex)
            {   //Fehler aktualisieren
                // Any exception leaves the current branch; the "ERROR" row uses the exception
                // message as detail and level "2", and the message also goes to mLog.
                publishProgress("\nERROR", ex.getMessage(), "2");
                logError(ex);
                Util.LogE(TAG, ex);
            }

			return "ok";
		}

		/**
		 * The order matters: ATD and ATZ come first because a reset would undo echo, linefeed,
		 * space and header settings sent before it, and the protocol search goes last.
		 */
		private String sendInitCommands()
                throws Exception
		{
            sendCommand(new OdbRawCommand("ATD"));          //set all to default
            sendCommand(new OdbRawCommand("ATZ"));          //reset all
			sendCommand(new OdbRawCommand("AT E0"));        //echo off
			sendCommand(new OdbRawCommand("AT L0"));        //linefeed off
			sendCommand(new OdbRawCommand("AT S0"));        //No spaces
			sendCommand(new OdbRawCommand("AT H0"));        //headers off
			return sendCommand(new OdbRawCommand("AT SP 0"));     //set protocol
		}

        /**
         * The two try blocks are separate so that a failed run is still logged with whatever
         * result it got; exceptions from both steps are caught and logged, so callers get null
         * instead of an exception.
         */
        private String sendCommand(ObdCommand cmd)
                throws Exception
        {
            String res = null;

            try
            {
                cmd.run(mOBD2Socket.getInputStream(), mOBD2Socket.getOutputStream());
            }
            catch (Exception ex)
            {
                Util.LogE(TAG, ex);
            }

            try
            {
                logCommand(cmd);
                res = cmd.getFormattedResult();
            }
            catch (Exception ex)
            {
                Util.LogE(TAG, ex);
            }

            return res;
        }

        /**
         * Adds only to mLog; the screen row for the error is published by the caller.
         */
        private void logError(Exception ex)
        {
            mLog += "\nERROR: " + ex.getMessage();
            mLog += "\n---------------------------------------------------------------------------";
        }

        /**
         * The labelled line is also published; outside INIT it becomes extra list rows with detail
         * "<ohne>" and level "0", next to the result rows the caller publishes.
         */
        private void logCommand(String txt, ObdCommand cmd)
        {
            mLog += "\n" + txt;

            String res = "\n" + txt + ":   CMD: " + cmd.getCommand() + "   RESULT: " +
                    cmd.getResult() + "   Formatted: " + cmd.getFormattedResult();

            mLog += res;
            mLog += "\n---------------------------------------------------------------------------";

            publishProgress(res);
        }

        /**
         * Unlabelled form used by sendCommand, so setup commands and manual commands show only
         * command and results.
         */
        private void logCommand(ObdCommand cmd)
        {
            String res = "\nCMD: " + cmd.getCommand() + "   RESULT: " +
                    cmd.getResult() + "   Formatted: " + cmd.getFormattedResult();

            mLog += res;
            mLog += "\n---------------------------------------------------------------------------";

            publishProgress(res);
        }

		/**
		 * Runs for an INIT task even when no connection was made, so the fault buttons are enabled
		 * either way; a cancelled task does not reach this method.
		 */
		@Override
		protected void onPostExecute(String result)
		{
			if (mCurrentAction == ACTION.INIT)
			{
				mBtnStored.setEnabled(true);
				mBtnCleared.setEnabled(true);
				mBtnClearFaults.setEnabled(true);
			}
		}

		@Override
		protected void onPreExecute()
		{
		}
		
		/**
		 * Runs on the UI thread with the values passed to publishProgress; only the first value is
		 * used in INIT mode.
		 */
		@Override
		protected void onProgressUpdate(String... values)
		{
			if (mCurrentAction == ACTION.INIT)
			{   //nur Infos aktualisieren (alle Parameter)
				mEtInfo.append(values[0]);
			}
			else
			{   //Fehler jeweils in einer Zeile
                // Example: ("a\n\nb", "Infos folgen ...", "2") gives two rows, "a" and "b", both
                // with that detail and level "2", because the empty middle line is skipped.
                if (!Util.isNullOrEmpty(values[0]))
                {
                    String[] arr = values[0].split("\n");

					String detail;
					// A single value, as from logCommand, gives rows with detail "<ohne>" and
					// level "0".
					if (values.length > 1)
					{
						detail = values[1];
					}
					else
					{
						detail = "<ohne>";
					}

					String level;
					if (values.length > 2)
					{
						level = values[2];
					}
					else
					{
						level = "0";
					}

                    for (int i = 0; i < arr.length; i++)
                    {
                        if (!Util.isNullOrEmpty(arr[i]))
                        {
                            mAdapter.addItem(arr[i], detail, level);  //detail text
                        }
                    }
                }
            }
		}
	}

	/**
	 * Trouble-code command whose mode comes from the constructor string ("07", "0A", "04"); the
	 * no-argument form keeps the library's default, used here for stored codes.
	 */
	public class ModifiedTroubleCodesObdCommand extends TroubleCodesObdCommand
    {
		public ModifiedTroubleCodesObdCommand(String cmd)
		{
			super(cmd);
		}

		public ModifiedTroubleCodesObdCommand()
		{
			super();
		}

        /**
         * The logCommand output shows the raw reply through this method, so adapter status text is
         * removed before it is printed.
         */
        @Override
        public String getResult()
        {
			//strip "SEARCHING..." from the raw result
			return rawData.replace("SEARCHING...", "");
		}
	}
}
