package de.lorreza.et.main;

import android.view.View;
import android.view.ViewGroup;

import de.lorreza.et.MainActivity;
import de.lorreza.et.Screen;
import de.lorreza.et.User;
import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.lib.R;

/** A driver's way to the current order: first login with the full sync, login again, the row menu's "activate". */
final class Order {
	private Order() {}

	/** The full sync ends with an OK that logs off; the driver starts the app again, logs in and activates the order. */
	static MainActivity activate(backend.Backend server, String user, String password, long aufId) throws Exception {
		MainActivity a = User.loginAgain(server, user, password, false);
		if (!MySQLiteHelper.getInstance().getSettings(MySQLiteHelper.SETTING_FIXED_FAHRZEUG).isEmpty()) {
			// a driver with a fixed vehicle gets his orders synced after the login
			User.ok(Screen.dialogWith("Synchronisation Ok!"));
		}
		User.rowMenu(a, aufId, 0);
		return a;
	}

	/** The row of the completion page that shows that label. */
	static View row(View page, String label) {
		ViewGroup ll = page.findViewById(R.id.LLAuftragErledigen);
		for (int i = 0; i < ll.getChildCount(); i++) if (Screen.has(ll.getChildAt(i), label)) return ll.getChildAt(i);
		throw new AssertionError("no row " + label);
	}
}
