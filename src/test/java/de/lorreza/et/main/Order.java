package de.lorreza.et.main;

import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import de.lorreza.et.ETMainActivity;
import de.lorreza.et.MainActivity;
import de.lorreza.et.Screen;
import de.lorreza.et.User;
import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.et.base.Parameter;
import de.lorreza.lib.R;

/** A driver's way to the current order: first login with the full sync, login again, the row menu's "activate", a page. */
final class Order {
	private Order() {}

	/** The full sync ends with an OK that logs off; the driver starts the app again, logs in and activates the order. */
	static MainActivity activate(backend.Backend server, String user, String password, long aufId) throws Exception {
		MainActivity first = User.startSynced(server, user, password);
		User.ok(Screen.dialog());
		Screen.waitFor(first::isFinishing, 10000);
		int posted = server.rows("fahrerstatus").size();
		MainActivity a = Screen.launch(ETMainActivity.class);
		User.typeLogin(user, password);
		Screen.waitFor(() -> server.rows("fahrerstatus").size() > posted, 10000);
		if (!MySQLiteHelper.getInstance().getSettings(MySQLiteHelper.SETTING_FIXED_FAHRZEUG).isEmpty()) {
			// a driver with a fixed vehicle gets his orders synced after the login
			Screen.waitFor(() -> dialog().contains("Synchronisation Ok!"), 10000);
			User.ok(Screen.dialog());
		}
		ListView lv = page(TowingFragment.POS_LST).getView().findViewById(R.id.lvAuftragliste);
		int row = 0;
		while (lv.getItemIdAtPosition(row) != aufId) row++;
		longClick(lv, row);
		ListView menu = ((DialogFragment) a.getFragmentManager().findFragmentByTag("ActionCode")).getDialog().findViewById(R.id.lvMenu);
		longClick(menu, 0);
		return a;
	}

	/** Swipes the task screen to that position; the pager scrolls there frame by frame, as the screen draws it. */
	static Fragment page(int pos) {
		TowingFragment.INSTANCE.selectPageByIndex(pos);
		View pager = TowingFragment.INSTANCE.getView().findViewById(R.id.pager);
		for (int frame = 0; frame < 60; frame++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			pager.computeScroll();
		}
		return TowingFragment.INSTANCE.getPageByIndex(pos);
	}

	static void longClick(AdapterView<?> lv, int pos) {
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(pos), pos, lv.getItemIdAtPosition(pos));
		Screen.idle();
	}

	static void click(AdapterView<?> lv, int pos) {
		lv.getOnItemClickListener().onItemClick(lv, lv.getChildAt(pos), pos, lv.getItemIdAtPosition(pos));
		Screen.idle();
	}

	static void longPress(View v) {
		v.performLongClick();
		Screen.idle();
	}

	/** The row of the completion page that shows that label. */
	static View row(View page, String label) {
		ViewGroup ll = page.findViewById(R.id.LLAuftragErledigen);
		for (int i = 0; i < ll.getChildCount(); i++) if (has(ll.getChildAt(i), label)) return ll.getChildAt(i);
		throw new AssertionError("no row " + label);
	}

	static boolean has(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) if (has(((ViewGroup) v).getChildAt(i), text)) return true;
		return false;
	}

	static <T extends View> T find(View v, Class<T> cls) {
		return all(v, cls).get(0);
	}

	/** The views of that class under v, in the order of the tree. */
	static <T extends View> List<T> all(View v, Class<T> cls) {
		List<T> l = new ArrayList<>();
		if (cls.isInstance(v)) l.add(cls.cast(v));
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) l.addAll(all(((ViewGroup) v).getChildAt(i), cls));
		return l;
	}

	static String dialog() {
		return Screen.dialog() == null ? "" : Screen.texts(Screen.dialog().getWindow().getDecorView());
	}

	/** The app's folders are static: each test leaves them empty for the next. */
	static void clean() {
		clean(new File(Parameter.DIR_APPL));
	}

	private static void clean(File f) {
		File[] l = f.listFiles();
		if (l != null) for (File c : l) clean(c);
		f.delete();
	}
}
