package de.lorreza.et;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.List;

import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.et.main.TowingFragment;
import de.lorreza.lib.R;

/** What a driver does on the task screen: swipe to a page, long-press a button, open a row's menu. */
final class Tasks {
	private Tasks() {}

	/**
	 * Logs in and answers the incomplete-database prompt with the full sync, whose OK logs off and
	 * closes the app; sets pref appmode (tour mode); starts the app again and logs in until the login's
	 * status 1 is posted.
	 */
	static MainActivity login(backend.Backend server, String user, String password, boolean tour) throws Exception {
		MainActivity first = User.startSynced(server, user, password);
		User.ok(Screen.dialog());
		Screen.waitFor(first::isFinishing, 10000);
		first.getSharedPreferences(de.lorreza.et.base.Parameter.PREFERENCE_NAME, 0).edit().putBoolean("appmode", tour).commit();
		int posted = server.rows("fahrerstatus").size();
		MainActivity a = Screen.launch(ETMainActivity.class);
		User.typeLogin(user, password);
		Screen.waitFor(() -> server.rows("fahrerstatus").size() > posted, 10000);
		return a;
	}

	/** Swipes the task screen to the page at that position and gives its fragment. */
	static Fragment page(MainActivity a, int pos) {
		((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(pos);
		Screen.idle();
		return TowingFragment.INSTANCE.getPageByIndex(pos);
	}

	static void longPress(Fragment page, int id) {
		page.getView().findViewById(id).performLongClick();
		Screen.idle();
	}

	/** Long-presses the order's row on the list page, then the menu entry at that position. */
	static void rowMenu(MainActivity a, long aufId, int entry) {
		ListView lv = (ListView) page(a, TowingFragment.POS_LST).getView().findViewById(R.id.lvAuftragliste);
		int row = 0;
		while (lv.getItemIdAtPosition(row) != aufId) row++;
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(row, null, lv), row, aufId);
		Screen.idle();
		ListView menu = (ListView) ((DialogFragment) a.getFragmentManager().findFragmentByTag("ActionCode")).getDialog().findViewById(R.id.lvMenu);
		menu.getOnItemLongClickListener().onItemLongClick(menu, menu, entry, menu.getAdapter().getItemId(entry));
		Screen.idle();
	}

	static void drawer(MainActivity a, int text) {
		ListView lv = (ListView) a.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
		for (int i = 0; i < lv.getCount(); i++)
			if (lv.getItemAtPosition(i).toString().equals(a.getString(text))) lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
		Screen.idle();
	}

	static String dialog() {
		return Screen.dialog() == null ? "" : Screen.texts(Screen.dialog().getWindow().getDecorView());
	}

	/** The first view of that class in the open dialog. */
	static <T extends View> T inDialog(Class<T> cls) {
		return find(Screen.dialog().getWindow().getDecorView(), cls);
	}

	static <T extends View> T find(View v, Class<T> cls) {
		if (cls.isInstance(v)) return cls.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), cls);
			if (t != null) return t;
		}
		return null;
	}

	/** The input of the order form's field with that label. */
	static View field(Activity form, String label) {
		ViewGroup ll = (ViewGroup) form.findViewById(R.id.LLAuftragAnlegen);
		for (int i = 0; ; i++) {
			ViewGroup f = (ViewGroup) ll.getChildAt(i);
			if (label.equals(((TextView) f.getChildAt(0)).getText().toString())) return f.getChildAt(1);
		}
	}

	/** The texts of every row the list's adapter gives, each row after a '|'. */
	static String rowTexts(ListView lv) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) texts(lv.getAdapter().getView(i, null, lv), sb.append('|'));
		return sb.toString();
	}

	private static void texts(View v, StringBuilder sb) {
		if (v instanceof TextView) sb.append(((TextView) v).getText()).append(' ');
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
	}

	/** The last driver status the server was sent. */
	static JSONObject last(backend.Backend server) {
		List<JSONObject> l = server.rows("fahrerstatus");
		return l.get(l.size() - 1);
	}

	static String local(int aufId, String field) {
		return MySQLiteHelper.getInstance().getAuftragsValue(aufId, field);
	}
}
