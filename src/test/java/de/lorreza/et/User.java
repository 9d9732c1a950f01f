package de.lorreza.et;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import de.lorreza.et.base.HttpTask;
import de.lorreza.et.base.Parameter;
import de.lorreza.lib.R;

/** What a user does on the app's screens, step by step. */
public final class User {
	private User() {}

	/** First start: the setup field of the login dialog takes the server, then the login dialog comes again. */
	public static Dialog setup(int port) throws Exception {
		Dialog d = Screen.dialog();
		((EditText) d.findViewById(R.id.EtUrl)).setText("127.0.0.1:" + port);
		ok(d);
		Screen.waitFor(() -> Screen.dialog() != null && Screen.dialog() != d, 10000);
		return Screen.dialog();
	}

	/** Types user and password into the open login dialog and confirms it. */
	public static void typeLogin(String user, String password) {
		Dialog d = Screen.dialog();
		((EditText) d.findViewById(R.id.txtUser)).setText(user);
		((EditText) d.findViewById(R.id.txtPassword)).setText(password);
		ok(d);
	}

	/** Launches the ET app, sets the server up and logs in. */
	public static MainActivity start(backend.Backend server, String user, String password) throws Exception {
		MainActivity a = Screen.launch(ETMainActivity.class);
		setup(server.port());
		typeLogin(user, password);
		Screen.waitFor(() -> HttpTask.isLoggedIn(a), 10000);
		return a;
	}

	/** Logs in and answers the app's "incomplete database" prompt with the full sync, until it is done. */
	public static MainActivity startSynced(backend.Backend server, String user, String password) throws Exception {
		MainActivity a = start(server, user, password);
		Screen.waitFor(() -> Screen.dialog() != null && Screen.texts(Screen.dialog().getWindow().getDecorView()).contains(a.getString(R.string.MsgIncompleteDB)), 10000);
		ok(Screen.dialog());
		confirmSync(a);
		return a;
	}

	/** Confirms the sync question the app shows and waits until the full sync has run. */
	public static void confirmSync(MainActivity a) throws Exception {
		Screen.waitFor(() -> Screen.dialog() != null && Screen.texts(Screen.dialog().getWindow().getDecorView()).contains(a.getString(R.string.MsgSyncStart)), 10000);
		ok(Screen.dialog());
		Screen.waitFor(() -> "J".equals(de.lorreza.et.base.MySQLiteHelper.getInstance().getSettings(de.lorreza.et.base.MySQLiteHelper.SETTING_DB_SYNC_OK)), 30000);
	}

	public static void ok(Dialog d) {
		((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screen.idle();
	}

	public static String pref(String key) {
		return MainActivity.mContext.getSharedPreferences(Parameter.PREFERENCE_NAME, Context.MODE_PRIVATE).getString(key, null);
	}
}
