/*
 * Walks the action-code screen for order 1002. The test activates the order, long-presses the code
 * button and builds the started ActionCodeActivity by hand from its intent. It then picks codes
 * from a category dialog and by search, and removes them from the screen's own list. Each pick or
 * removal is checked in the local AUF_TAETIGKEITEN and, by polling, on the server. Later steps
 * reuse the same screen, dialog and lists, so the order of steps matters.
 */
package de.lorreza.et.main;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import de.lorreza.et.Screen;
import de.lorreza.et.User;
import de.lorreza.et.base.MyData;
import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.lib.R;

@RunWith(RobolectricTestRunner.class)
public class ActionCodeTest {
	backend.Backend server;

	@Before public void up() throws Exception { server = backend.Backend.start(0); }
	@After public void down() { server.stop(); Screen.clean(); }

	@Test
	public void codesArePickedFromCategoryAndSearchAndRemoved() throws Exception {
		Order.activate(server, "fahrer1", "geheim1", 1002);
		User.longPress(User.page(TowingFragment.POS_BTN).getView().findViewById(R.id.BtnCode));
		// Robolectric only records a started activity, so the test takes its intent and builds the
		// activity itself.
		Intent started = Screen.waitForStarted(ActionCodeActivity.class, 10000);
		ActivityController<ActionCodeActivity> screen = Robolectric.buildActivity(ActionCodeActivity.class, started).setup();
		ActionCodeActivity codes = screen.get();

		codes.findViewById(R.id.BtnMotor).performClick();
		Screen.idle();
		// recreate() gives the new activity, and the dialog must be fetched again from its
		// fragment.
		codes = screen.recreate().get(); // turned: the dialog comes back on the new screen
		Dialog dlg = ((DialogFragment) codes.getFragmentManager().findFragmentByTag("ActionCode")).getDialog();
		ListView lv = dlg.findViewById(R.id.lvActions);
		assertEquals("91|Motor startet nicht", ((MyData) lv.getItemAtPosition(0)).getText());
		// A tap on the group opens its entries below it, so row 1 becomes the group's first entry.
		User.click(lv, 0);
		assertEquals("91.1|Starthilfe gegeben", ((MyData) lv.getItemAtPosition(1)).getText());
		User.longClick(lv, 1);
		((EditText) dlg.findViewById(R.id.EdSearch)).setText("geladen");
		dlg.findViewById(R.id.BtnSearch).performClick();
		// The search replaces the list's contents, so the match is at row 0.
		assertEquals("81.1|Batterie geladen", ((MyData) lv.getItemAtPosition(0)).getText());
		User.longClick(lv, 0);
		// After the two picks, the order's stored value reads "2,32".
		assertEquals("2,32", MySQLiteHelper.getInstance().getAuftragsValue(1002, "AUF_TAETIGKEITEN"));
		Screen.waitFor(() -> "2,32".equals(server.order(1002).optString("AUF_TAETIGKEITEN")), 10000);

		User.ok(dlg);
		ListView own = codes.findViewById(R.id.lvActions);
		assertEquals(2, own.getCount());
		// A long press on an own row removes that code, leaving "32".
		User.longClick(own, 0);
		assertEquals("32", MySQLiteHelper.getInstance().getAuftragsValue(1002, "AUF_TAETIGKEITEN"));
		Screen.waitFor(() -> "32".equals(server.order(1002).optString("AUF_TAETIGKEITEN")), 10000);

		// The same entry picked twice, then back at group level: a long press adds no group.
		codes.findViewById(R.id.BtnMotor).performClick();
		Screen.idle();
		AlertDialog again = (AlertDialog) ((DialogFragment) codes.getFragmentManager().findFragmentByTag("ActionCode")).getDialog();
		lv = again.findViewById(R.id.lvActions);
		User.click(lv, 0);
		// The same entry is long-pressed twice, so it is added twice.
		User.longClick(lv, 1);
		User.longClick(lv, 1);
		again.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// The neutral button goes back to the group level, where no long-press listener is set.
		assertNull(lv.getOnItemLongClickListener());
		// Row 1 is the duplicated entry; one long press drops both copies and leaves the stored
		// value at "32".
		User.longClick(own, 1); // removes both copies
		assertEquals(1, own.getCount());
		assertEquals("32", MySQLiteHelper.getInstance().getAuftragsValue(1002, "AUF_TAETIGKEITEN"));
	}
}
