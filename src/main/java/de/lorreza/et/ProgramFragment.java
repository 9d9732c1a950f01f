/*
 * Builds the program screen, where each action runs only on a long press: a database call, an app
 * update, a QR-code scan, a fax-reception toggle, an address check and the ADAC TAN screen. Most
 * actions either send a request through HttpTask and handle the reply in an IfHttpCallback, or
 * open a dialog whose listener does the follow-up work. The fax toggle writes the new state to the
 * local settings first, and the server's answer then sets the button's color and text. The update
 * runs in three steps: a progress dialog, a request for the newest version number, and then a
 * background download that starts the package installer.
 */
package de.lorreza.et;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.lorreza.et.base.HttpTask;
import de.lorreza.et.base.IfHttpCallback;
import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.et.base.Parameter;
import de.lorreza.et.base.Util;
import de.lorreza.et.dispo.AdacTanActivity;
import de.lorreza.lib.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.TreeMap;

public class ProgramFragment extends Fragment
{
	private static String TAG = "ProgramFragment";
	/**
	 * Holds the input field of the latest address dialog, so that callbackZielEingeben reads the
	 * text from the dialog that triggered it.
	 */
	private EditText mEtZiel;
	/**
	 * Kept as a field because bgBtnFax recolors it, both during view creation and later from the
	 * HTTP callback.
	 */
	private Button mBtnFaxEmpfang;


	/**
	 * Erzeugt die View für das Programm
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i(TAG, "ProgramFragment: onCreateView.............................................................");
		View rootView = inflater.inflate(R.layout.program_function, container, false);

      // When this setting is true, the barcode and address-check buttons are hidden; their
      // listeners are still attached.
      boolean isTCS = MySQLiteHelper.getInstance().getSettingsBool("MOBILE_TCS_INSTALLATION");
		
		/** Sync */
		Button btn = (Button) rootView.findViewById(R.id.BtnSyncAll);
		// Every button here reacts only to a long press, and returning true consumes the press so
		// that no ordinary click follows.
		btn.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {

				try {
				Log.i("ACTION", "Button: BtnSyncAll: ...........................");
            Util.beep();
				// Hands the activity to MySQLiteHelper.dbloeschen; any exception is only logged.
				MySQLiteHelper.getInstance().dbloeschen(getActivity());
				}
				catch (Exception e) {
					Util.LogE(TAG, e);
				}
				return true;
			}
		});


      /** Update */
      btn = (Button) rootView.findViewById(R.id.BtnUpdateET);
      btn.setOnLongClickListener(new View.OnLongClickListener() {

         @Override
         public boolean onLongClick(View view) {

            try {
               Log.i("ACTION", "Button: BtnUpdateET: ...........................");
               Util.beep();
               // The update starts only when the dialog calls back into callbackUpdateET.
               Util.showMessage(getActivity().getString(R.string.MsgUpdateInstall), getActivity().getString(R.string.MsgUpdateInstallTitle), getActivity(), callbackUpdateET);
            }
            catch (Exception e) {
               Util.LogE(TAG, e);
            }
            return true;
         }
      });


      /** BarCode einlesen */
      Button btnBarcode =   (Button) rootView.findViewById(R.id.BtnBarcode);
      if (isTCS)
      {
         btnBarcode.setVisibility(View.GONE);
      }
      btnBarcode.setOnLongClickListener(new View.OnLongClickListener() {

         @Override
         public boolean onLongClick(View view) {

            try {
               Log.i("ACTION", "Button: btnBarcode: ...........................");
               Util.beep();
               // The scan is done by an external app, and its result comes back through
               // onActivityResult under Parameter.RES_BARCODE; if no app handles this action, the
               // resulting exception is logged.
               Intent intent = new Intent("com.google.zxing.client.android.SCAN");
               intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
               startActivityForResult(intent, Parameter.RES_BARCODE);
            }
            catch (Exception e) {
               Util.LogE(TAG, e);
            }
            return true;
         }
      });


      /** Fax An/Aus */
      mBtnFaxEmpfang =   (Button) rootView.findViewById(R.id.BtnFaxEmpfang);
      mBtnFaxEmpfang.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {

				try {
					Log.i("ACTION", "Button: BtnFaxEmpfang: ...........................");
               Util.beep();
               MySQLiteHelper mysql = MySQLiteHelper.getInstance();
               // Any stored value other than "ON", including null, switches to "ON", so a first
               // press from an unset state turns fax reception on.
               String faxOnOff = mysql.getSettings(mysql.SETTING_CURRENT_FAXEMPFANG);

					// wechseln
					if ("ON".equals(faxOnOff)) {
                  faxOnOff = "OFF";
               }
               else {
                  faxOnOff = "ON";
               }
					mysql.setSettings(mysql.SETTING_CURRENT_FAXEMPFANG, faxOnOff);

					// an Server melden
					HttpTask.getRow("mobil/fax/" + faxOnOff, null, getActivity(), callbackFaxOnOff);
				}
				catch (Exception e) {
					Util.LogE(TAG, e);
				}
				return true;
			}
		});


      /** Adresse prüfen */
      Button btnAdrCk = (Button) rootView.findViewById(R.id.BtnAddressCheck);
      if (isTCS)
      {
         btnAdrCk.setVisibility(View.GONE);
      }

      btnAdrCk.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {
				
				try {
					Log.i("ACTION", "Button: BtnAddressCheck: ...........................");
               Util.beep();
               // A new field for each press means that a dialog which was dismissed earlier cannot
               // leak its text into this check.
               mEtZiel = new EditText(getActivity());
           		Util.inputDialog("Adresse eingeben:", "Eingabe", getActivity(), mEtZiel, callbackZielEingeben);
				}
				catch (Exception e) {
					Util.LogE(TAG, e);
				}
				return true;
			}
		});

      /** TAN Adac abfragen */
      Button btnTan = (Button) rootView.findViewById(R.id.BtnAdacTan);
      btnTan.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {

				try {
					Log.i("ACTION", "Button: BtnAskForTan: ...........................");
               Util.beep();
               // Started through the static MainActivity.INSTANCE rather than through this
               // fragment's activity.
               Intent intent = new Intent(MainActivity.INSTANCE, AdacTanActivity.class);
					MainActivity.INSTANCE.startActivity(intent);
				}
				catch (Exception e) {
					Util.LogE(TAG, e);
				}
				return true;
			}
		});
		// The TAN button is shown only when the ADAC TAN module is present.
		if (MySQLiteHelper.getInstance().hasModule(Parameter.MOBILE_ADAC_TAN)) {
			btnTan.setVisibility(View.VISIBLE);
		}
		else {
			btnTan.setVisibility(View.GONE);
		}
      
		// Dispo-Anrufer
		boolean hasDispo = MySQLiteHelper.getInstance().hasModule(Parameter.MOBILE_DISPO);
		// The fax button is shown only when the dispo module is present.
		mBtnFaxEmpfang.setVisibility(hasDispo ? View.VISIBLE : View.GONE);
         
		// Version anzeigen
		TextView tvV = (TextView) rootView.findViewById(R.id.TvVersion);
		tvV.setText("Version " + Parameter.ET_VERSION);

		// init Fax-Button
		boolean faxOn = "ON".equals(MySQLiteHelper.getInstance().getSettings(MySQLiteHelper.getInstance().SETTING_CURRENT_FAXEMPFANG));
		// Sets the button's first color from the stored setting, before any server reply arrives.
		bgBtnFax(faxOn);

		return rootView;
	}


	/**
	 * Applies the server's fax state to the button, or reports the exception when the request
	 * failed.
	 */
	public IfHttpCallback callbackFaxOnOff = new IfHttpCallback() {
		
		@Override
		public void httpProcessed(TreeMap<String, String> aData, Exception aException) {

			try {
				Log.i("UTIL", "callbackHttp");
				if (aException == null) {
					if (aData != null) {

						// Faxempfang aktiv?
						boolean faxOn = aData.containsKey("AKT_FAXEMPFANG") && "ON".equals(aData.get("AKT_FAXEMPFANG"));
						bgBtnFax(faxOn);
					}
				}
				else {
					// On failure only a message appears, and the button and the stored setting
					// keep their current state.
					Util.showMessage(getString(R.string.MsgNote) + ": " + aException);
				}
			}
			catch (Exception e) {
				Util.LogE("UTIL", e);
			}
		}
	};


	/**
	 * Green with the "on" text, or the plain background with the "off" text.
	 */
	private void bgBtnFax(boolean aEnabled) {
		
		if (aEnabled) {
			setBgColor(mBtnFaxEmpfang, Color.GREEN);
			mBtnFaxEmpfang.setText(getString(R.string.TxtFaxOn));
		}
		else {
			setBgColor(mBtnFaxEmpfang, Color.WHITE);
			mBtnFaxEmpfang.setText(getString(R.string.TxtFaxOff));
		}
	}

	/** Callback Ziel prüfen **/
	private DialogInterface.OnClickListener callbackZielEingeben = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int which) 
		{
			try {
				String ziel = mEtZiel.getText().toString();
				
				// Empty input sends no request and shows nothing.
				if (!Util.isNullOrEmpty(ziel))
				{
					Hashtable<String,String> ht = new Hashtable<String,String>();          
               // The address is URL-encoded before it goes into the post parameters.
               ziel = URLEncoder.encode(ziel, "UTF-8");
					ht.put("AUF_VERBRINGUNGSORT", ziel);
					
					HttpTask.doPost(ht, "mobil/ziel/check", getActivity(), true, new IfHttpCallback() 
					{
						
						@Override
						public void httpProcessed(TreeMap<String, String> aData, Exception aException) {

							String msg;
							if (aException != null) {
								msg = "Achtung: " + aException.getMessage();
							}
							else {
								int zone = Util.getInt(aData.get("AUF_ZONE"));
								int kmPickUp = Util.getInt(aData.get("AUF_KM_ZIEL_FILIALE"));
								int kmOffZone = Util.getInt(aData.get("AUF_KM_OFFZONE"));
								int kmTransport = Util.getInt(aData.get("AUF_KM_TRANSPORT"));
								// The zone check comes first: zone 2 with 30 offzone km reports
								// only "Zone: 2", and the offzone line appears only when the zone
								// is 1 or below.
								if (zone > 1) {
									msg = "Achtung: Ziel liegt in Zone: " + zone;
								}
								else if (kmOffZone > 0) {
									msg = "Achtung: Ziel ausserhalb Zone!" + "\nOffzone (hin+zur.):    " + aData.get("AUF_KM_OFFZONE") + "  Km";
								}
								else {
									msg = "Ziel liegt noch in Zone 1";
								}
								// Pickup and transport distances are appended to every reply
								// without an exception, whatever the zone outcome.
								msg += "\n\nPickUp (Fil.-Ziel):     " + kmPickUp + "  Km";
								msg += "\nTransport-Km:          " + kmTransport + "  Km";
							}
							Util.showMessage(msg, "Hinweis", getActivity(), null);
						}
					});
				}
			}
			catch (Exception e) {
				Util.LogE(TAG, e);
			}
		}
	};


	/**
	 * Handles only a successful scan; a cancelled scan or any other request code is ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// BarCode
		if (requestCode == Parameter.RES_BARCODE && resultCode == Activity.RESULT_OK)
		{
			 String txt = intent.getStringExtra("SCAN_RESULT");
          Util.showMessage(txt);

          // Text bis einschließlich '=' abschneiden
          int p = txt.indexOf("=");
          // Cuts everything up to and including the first '=', for example "KZ=AB-C 123" becomes
          // "AB-C 123"; a '=' at index 0 is not cut.
          if (p > 0)
          {
             txt = txt.substring(p + 1);
          }

          int fhzId = MySQLiteHelper.getInstance().setSelectedFahrzeugFromKennzeichen(txt);
			 // An id of 0 means no vehicle matched the plate, so the plate is shown and nothing is
			 // sent to the server.
			 if (fhzId == 0)
          {
             Util.showMessage(getString(R.string.MsgMainVehicleMissing) + ":\n" + txt, getString(R.string.MsgMainVehicleSelection), getActivity(), null);
          }
          else
          {
             HttpTask.doPost(null, "mobil/fahrzeug/" + fhzId, getActivity(), true, Util.callbackHttp);
          }
		}
	}

   // -------- Update ----------
   static private ProgressDialog mDlgProgress;
   /**
    * First step of the update: shows the progress dialog and asks the server for the newest mobile
    * version, then passes the answer to the download overload.
    */
   public static void doUpdate(final Activity ctx)
   {
      mDlgProgress = new ProgressDialog(ctx);
      mDlgProgress.setTitle("Download läuft ...");
      mDlgProgress.setMessage("Bisheriger Download in KB: ");
      mDlgProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      mDlgProgress.setProgress(0);
      // The maximum of 4000 equals the fileSize passed on later, so the final setProgress(totSize)
      // fills the bar.
      mDlgProgress.setMax(4000);
      mDlgProgress.show();
      final ProgressDialog dlgProgress = mDlgProgress;


      HttpTask task = new HttpTask(HttpTask.REQ.GETROW, ctx, false, false);
      task.setHttpCallback(new IfHttpCallback()
      {
         public void httpProcessed(TreeMap<String,String> aInfo, Exception aException)
         {
            if (aInfo != null)
            {
               final int fileSize = 4000;
               try
               {
                  // Puts the dialog back into the static field, because the download overload
                  // reads it from there and then clears the field.
                  mDlgProgress = dlgProgress;
                  doUpdate(aInfo.get("VER_MAX_MOBILE_VERSION"), fileSize, ctx);
               }
               catch (Exception e)
               {
                  Util.LogE(TAG, e);
               }
            }
            else
            {
               // With no version info, the update ends here and only the dialog is closed.
               dlgProgress.dismiss();
               mDlgProgress = null;
            }
         }
      });
      task.execute("mobil/maxversion");
   }



   /**
    * Second step: downloads the APK in the background and opens it with the package installer.
    */
   public static void doUpdate(final String version, final int totSize, final Activity ctx)
   {
      // The download keeps its dialog; the static field lets go of it and its activity
      final ProgressDialog dlgProgress = mDlgProgress;
      mDlgProgress = null;
      new AsyncTask<Void, String, String>()
      {

         @Override
         protected String doInBackground(Void... params)
         {
            String msg = null;
            try
            {
               Log.i(TAG, "UPDATE EasyTow");

               // http-Path
               SharedPreferences sharedPref = ctx.getSharedPreferences(Parameter.PREFERENCE_NAME, Context.MODE_PRIVATE);
               // The path comes from the "updatepath" preference, falling back to
               // Parameter.APK_LOCATION.
               String updatePath = sharedPref.getString("updatepath", Parameter.APK_LOCATION);
               if (!Util.isNullOrEmpty(version))
               {
                  // mit Versionsnummer im Filenamen
                  updatePath = updatePath.replaceAll(".apk", "_" + version + ".apk");
               }

               URL url = new URL(updatePath);
               HttpURLConnection c = (HttpURLConnection) url.openConnection();
               c.setRequestMethod("GET");
               c.connect();

               String PATH = Environment.getExternalStorageDirectory() + "/download/";
               File file = new File(PATH);
               file.mkdirs();
               // Every download is written to the same file, et.apk, in the download folder,
               // replacing any earlier copy.
               File outputFile = new File(file, "et.apk");
               FileOutputStream fos = new FileOutputStream(outputFile);

               InputStream is = c.getInputStream();

               byte[] buffer = new byte[1024];
               int len1 = 0;
               while ((len1 = is.read(buffer)) != -1) {
                  fos.write(buffer, 0, len1);
                  // Advances one step per read call, not per byte or per kilobyte, since a read
                  // can return fewer than 1024 bytes.
                  dlgProgress.incrementProgressBy(1);
               }
               fos.close();
               is.close();

               // Merker zurück setzen
               MySQLiteHelper.getInstance().setSettings(MySQLiteHelper.SETTING_DB_SYNC_OK, "N");

               // Fills the bar to totSize whatever number of reads occurred.
               dlgProgress.setProgress(totSize);

               Intent intent = new Intent(Intent.ACTION_VIEW);
               intent.setDataAndType(Uri.fromFile(new File(PATH + "et.apk")), "application/vnd.android.package-archive");
               intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               // Passes the downloaded file by file URI and the APK MIME type to whichever app
               // handles installation.
               ctx.startActivity(intent);

            }
            catch (Exception e)
            {
               // The error text becomes the result, which onPostExecute shows after closing the
               // dialog.
               msg = e.toString();
               Util.LogE(TAG, e);
            }
            return msg;

         }

         @Override
         protected void onPostExecute(String msg)
         {
            // Runs on the UI thread and closes the dialog both after a success and after a
            // failure.
            dlgProgress.dismiss();
            if (msg != null)
            {
               Util.showMessage(msg);
            }
         }

      }.execute(null, null, null);
   }


   // Callback
   private DialogInterface.OnClickListener callbackUpdateET = new DialogInterface.OnClickListener()
   {
      // Starts the update whichever dialog button was pressed, since which is not checked.
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
         doUpdate(getActivity());
      }
   };


	/**
	 * light background with given color
	 * 
	 * @param aBtn button to color
	 * @param aBGColor color; white removes the color filter
	 */
	private void setBgColor(Button aBtn, int aBGColor) {

		// Clearing the filter restores the button's original drawable, while any other color is
		// multiplied into it as a tint.
		if (aBGColor == Color.WHITE) {
			aBtn.getBackground().clearColorFilter();
		}
		else {
			aBtn.getBackground().setColorFilter(aBGColor, PorterDuff.Mode.MULTIPLY);  
		}
	}

   
}
