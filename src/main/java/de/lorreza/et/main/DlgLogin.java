/*
 * Builds the login dialog, which has two modes chosen from the saved "host" preference. With no
 * host stored, the dialog shows only a setup-URL field. OK then calls setupRetrieval, which asks
 * that server for its port, writes the connection and default preferences, and opens a new
 * DlgLogin. That new dialog finds the host and shows the user and password fields. With a host
 * stored, OK passes the trimmed credentials to HttpTask.login, which reports to callbackLogin. The
 * context must be an Activity, because the buttons cast it to start SettingsActivity or to finish.
 */
package de.lorreza.et.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import de.lorreza.et.MainActivity;
import de.lorreza.et.SettingsActivity;
import de.lorreza.et.base.HttpTask;
import de.lorreza.et.base.IfHttpCallback;
import de.lorreza.et.base.Parameter;
import de.lorreza.et.base.Util;
import de.lorreza.lib.R;

import java.util.TreeMap;

public class DlgLogin extends AlertDialog.Builder {
	private static String TAG= "DlgLogin";
	
	/**
	 * True only when the dialog was built in setup mode, so OK runs setupRetrieval instead of a
	 * login.
	 */
	private boolean mIsReadSetup= false;
	/**
	 * Static because the static setupRetrieval reads it. It is null until a dialog is built in
	 * setup mode, and then the NullPointerException is caught and logged there.
	 */
	private static EditText mSetupUrl= null;
	private Context mContext;
	
	public DlgLogin(final Context context, final IfHttpCallback callbackLogin) {
		super(context);
		
		Log.i(TAG, "new DlgLogin");
		this.mContext= context;
		
		LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.dlg_login, null);
        final EditText UserText= (EditText)view.findViewById(R.id.txtUser);
        final EditText PassText= (EditText)view.findViewById(R.id.txtPassword);
        UserText.setHint(R.string.HintUsername);
        PassText.setHint(R.string.HintPassword);
        this.setView(view);
		
		this.setMessage(R.string.DlgTitleLogin);
		this.setCancelable(true);
		this.setPositiveButton(R.string.DlgOk, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				if( mIsReadSetup ) {
					DlgLogin.setupRetrieval(mContext,callbackLogin);
				// ACHTUNG: passwort wird nicht geprüft, jeder kann rein und an die setup kommen!
				} else if( "aaa".equals(UserText.getText().toString()) ) { 
					Intent intent= new Intent();
					intent.setClass(DlgLogin.this.mContext, SettingsActivity.class);
					((Activity)mContext).startActivityForResult(intent, Parameter.RES_SETTINGS);                    

				} else {
					Log.i(TAG, "Login: "+UserText.getText());
					HttpTask.login(UserText.getText().toString().trim(), PassText.getText().toString().trim(), context, callbackLogin);
				}
			}
		});
		// Cancelling closes the whole activity, not only the dialog.
		this.setNegativeButton(R.string.DlgCancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				((Activity)mContext).finish();
			}
		});
		
		// Wenn Host noch nicht abgespeichert wurde -----------------------------
		SharedPreferences sp= context.getSharedPreferences(Parameter.PREFERENCE_NAME, Context.MODE_PRIVATE);
		String host= sp.getString("host", "");
		// An empty string and a missing "host" key both count as not set up.
		if (Util.isNullOrEmpty(host)) {
			// Abfrage von Host:Port auf server aktivieren
			mSetupUrl= (EditText)view.findViewById(R.id.EtUrl);
			TextView tvSetupUrl= (TextView)view.findViewById(R.id.TvSetupUrl);
			tvSetupUrl.setVisibility(View.VISIBLE);
			mSetupUrl.setVisibility(View.VISIBLE);
			
			UserText.setVisibility(View.GONE);
			PassText.setVisibility(View.GONE);
			
			mIsReadSetup= true;
		}
		
	}
	
	/**
	 * Setup kom laden
	 */
	public static void setupRetrieval(final Context ctx, final IfHttpCallback callbackLogin) {
		try {
			// Input without any dot gets the fixed default domain appended before the request URL
			// is built.
			String s= mSetupUrl.getText().toString().trim();
			// ohne Domain: Standarddomain anhängen
			if( s.indexOf(".") < 0 )
				s= s+".vendor.example";
			final String url= s;
			String urlStr;

			urlStr= "http://"+s+"/setup/hostandport";
			
			HttpTask task= new HttpTask(HttpTask.REQ.GETROW,ctx,false,false);
			task.setHttpCallback(new IfHttpCallback() {
				@Override
				public void httpProcessed(TreeMap<String, String> data, Exception except) {
					// On failure no preference is written, so the reopened dialog again finds no
					// host and asks for the setup URL.
					if( except != null || data == null ) {
						Util.showMessage(except != null ? except.getMessage() : ctx.getString(R.string.MsgNoInternet));
					} else {
						try {
							// PORT={xxx}
							int port= Util.getInt(data.get("PORT"));
							String host= url;
							// Strips a port from the entered address. For example,
							// "srv.example.org:9000" is stored as host "srv.example.org".
							int p= host.indexOf(":");
							if( p > 0 )
								host= host.substring(0,p).trim();

							SharedPreferences sharedPref = ctx.getSharedPreferences(Parameter.PREFERENCE_NAME, Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sharedPref.edit();
							// vom Server abhängige Parameter
							editor.putString("host", host);
							editor.putString("host2", "");
							// Ports are derived from the server reply. PORT=8080 gives http 8080,
							// https 8081 and notification 8082.
							editor.putString("port_http", String.valueOf(port));
							editor.putString("port_https", String.valueOf(port+1));
							editor.putString("port_notification", String.valueOf(port+2));
							editor.putBoolean("https", false);
							
							// Defaultparameter
							editor.putBoolean("appmode", false);
							editor.putString("pushmode","Comet");
							editor.putString("gps_query_time", "300");
							editor.putString("color", "orange"); // color1
							editor.putString("loglevel", "DEBUG"); // loglevel
							editor.putBoolean("imagetransfer", false); // fototransfer false
							editor.putBoolean("usenfc", false); // NFC aus
							editor.putString("updatepath", "http://updates.example/uploads/app.apk");
							
							// commit writes synchronously, so the DlgLogin created next already
							// reads the new "host" in its constructor.
							editor.commit();
						} catch( Exception e ) { Util.LogE(TAG,e); }
					}
					
					// jetzt erst Login anzeigen
					new DlgLogin(MainActivity.INSTANCE,callbackLogin).show();
				}
			});
			task.execute(urlStr);
		} catch( Exception e ) { Util.LogE("UTIL", e ); } // try
	} // setupRetrieval()
}
