package de.lorreza.et;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.time.Duration;

import de.lorreza.et.base.HttpTask;
import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.et.base.Parameter;
import de.lorreza.et.main.TowingFragment;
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
		ok(Screen.dialogWith(a.getString(R.string.MsgIncompleteDB)));
		confirmSync(a);
		return a;
	}

	/** Logs in and waits until the app has handled the login: it asks for the full sync, which is declined here. */
	public static MainActivity startWithoutSync(backend.Backend server, String user, String password) throws Exception {
		MainActivity a = start(server, user, password);
		Screen.waitFor(() -> Screen.shown(a.getString(R.string.MsgIncompleteDB)) != null, 10000);
		Screen.shown(a.getString(R.string.MsgIncompleteDB)).dismiss();
		return a;
	}

	/**
	 * Logs in with the full sync, whose OK logs off and closes the app (the sync has replaced the database
	 * with the user's modules); sets pref appmode (tour mode); starts the app again and logs in until the
	 * login's status 1 is stored and posted.
	 */
	public static MainActivity loginAgain(backend.Backend server, String user, String password, boolean tourMode) throws Exception {
		MainActivity first = startSynced(server, user, password);
		ok(Screen.dialogWith(first.getString(R.string.MsgSyncComplete)));
		Screen.waitFor(first::isFinishing, 10000);
		first.getSharedPreferences(Parameter.PREFERENCE_NAME, 0).edit().putBoolean("appmode", tourMode).commit();
		int posted = server.rows("fahrerstatus").size();
		MainActivity a = Screen.launch(ETMainActivity.class);
		typeLogin(user, password);
		Screen.waitFor(() -> HttpTask.isLoggedIn(a) && "1".equals(MySQLiteHelper.getInstance().getSettings(MySQLiteHelper.SETTING_CURRENT_STATUS))
				&& server.rows("fahrerstatus").size() > posted, 10000);
		return a;
	}

	/** Confirms the sync question the app shows and waits until the full sync has run. */
	public static void confirmSync(MainActivity a) throws Exception {
		ok(Screen.dialogWith(a.getString(R.string.MsgSyncStart)));
		Screen.waitFor(() -> "J".equals(de.lorreza.et.base.MySQLiteHelper.getInstance().getSettings(de.lorreza.et.base.MySQLiteHelper.SETTING_DB_SYNC_OK)), 30000);
	}

	public static void ok(Dialog d) {
		((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screen.idle();
	}

	/** Taps the drawer entry with that text. */
	public static void drawer(MainActivity a, int text) {
		ListView lv = (ListView) a.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
		for (int i = 0; i < lv.getCount(); i++)
			if (lv.getItemAtPosition(i).toString().equals(a.getString(text))) lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
		Screen.idle();
	}

	/** Swipes the task screen to that position; the pager scrolls there frame by frame, as the screen draws it. */
	public static Fragment page(int pos) {
		TowingFragment.INSTANCE.selectPageByIndex(pos);
		View pager = TowingFragment.INSTANCE.getView().findViewById(R.id.pager);
		for (int frame = 0; frame < 60; frame++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			pager.computeScroll();
		}
		return TowingFragment.INSTANCE.getPageByIndex(pos);
	}

	public static void longPress(View v) {
		v.performLongClick();
		Screen.idle();
	}

	public static void longPress(Fragment page, int id) {
		longPress(page.getView().findViewById(id));
	}

	public static void longClick(AdapterView<?> lv, int pos) {
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(pos), pos, lv.getItemIdAtPosition(pos));
		Screen.idle();
	}

	public static void click(AdapterView<?> lv, int pos) {
		lv.getOnItemClickListener().onItemClick(lv, lv.getChildAt(pos), pos, lv.getItemIdAtPosition(pos));
		Screen.idle();
	}

	/** Long-presses the row at that position and picks the entry of the menu that opens. */
	public static void menu(Activity a, ListView list, int row, int entry) {
		longClick(list, row);
		longClick((ListView) ((DialogFragment) a.getFragmentManager().findFragmentByTag("ActionCode")).getDialog().findViewById(R.id.lvMenu), entry);
	}

	/** Long-presses the order's row on the list page and picks the entry of its menu (0 activates the order). */
	public static void rowMenu(MainActivity a, long aufId, int entry) throws InterruptedException {
		ListView lv = page(TowingFragment.POS_LST).getView().findViewById(R.id.lvAuftragliste);
		Screen.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0, 10000);
		int row = 0;
		while (lv.getItemIdAtPosition(row) != aufId) row++;
		menu(a, lv, row, entry);
	}

	public static String pref(String key) {
		return MainActivity.mContext.getSharedPreferences(Parameter.PREFERENCE_NAME, Context.MODE_PRIVATE).getString(key, null);
	}
}
