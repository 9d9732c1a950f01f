/*
 * Robolectric test of an order's step sequence on the process page. It checks how steps advance
 * through the current action element and the forward button, which driver status rows reach the
 * backend, and that the step position is stored and rebuilt. step reads the current step's label,
 * action gets the first child of the action container, and statusPosted searches the backend's
 * fahrerstatus rows for order 1001.
 */
package de.lorreza.et.main;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.lorreza.et.MainActivity;
import de.lorreza.et.Screen;
import de.lorreza.et.User;
import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.lib.R;

@RunWith(RobolectricTestRunner.class)
public class ProcessTest {
	backend.Backend server;

	@Before public void up() throws Exception { server = backend.Backend.start(0); }
	@After public void down() { server.stop(); Screen.clean(); }

	static String step(View page) {
		return ((TextView) page.findViewById(R.id.tvCurrAction)).getText().toString();
	}

	static View action(View page) {
		// The first child is the current step's control; in the photo step it is the completion
		// page's photo row.
		return ((LinearLayout) page.findViewById(R.id.llCurrAction)).getChildAt(0);
	}

	boolean statusPosted(String fst) {
		// optString returns strings, so the status id and the order id 1001 are both compared as
		// text.
		return server.rows("fahrerstatus").stream().anyMatch(r -> fst.equals(r.optString("AFS_FST_ID")) && "1001".equals(r.optString("AFS_AUF_ID")));
	}

	@Test
	public void stepsAdvanceAndThePositionIsKept() throws Exception {
		// Uses the log-in-again path so the order is activated the way a driver does it.
		MainActivity a = Order.activate(server, "fahrer1", "geheim1", 1001);
		View page = User.page(TowingFragment.POS_PCD).getView();
		assertEquals("Zum Einsatzort fahren", step(page));
		// In the first step, forward is disabled, so the step can only be done through its action.
		assertFalse(page.findViewById(R.id.btnForward).isEnabled());
		User.longPress(action(page));
		assertEquals("Am Einsatzort melden", step(page));
		User.longPress(action(page));
		assertEquals("Fotos vom Schaden", step(page));
		assertTrue(Screen.has(action(page), "Fotos")); // the completion page's photo row
		// Forward passes the photo step without taking photos.
		page.findViewById(R.id.btnForward).performClick();
		assertEquals("Schadenaufnahme", step(page));
		assertEquals("?", ((Button) action(page)).getText().toString());

		Screen.waitFor(() -> statusPosted("3") && statusPosted("4"), 10000);
		// Starting at 0, two long presses and one forward make 3 passed steps, which is the stored
		// position.
		assertEquals("3", MySQLiteHelper.getInstance().getAuftragsValue(1001, "AUF_PROCESS_POS"));
		Screen.waitFor(() -> "3".equals(server.order(1001).optString("AUF_PROCESS_POS")), 10000);
		// Leaving for the list page and coming back rebuilds the process page from the stored
		// position.
		User.page(TowingFragment.POS_LST);
		assertEquals("Schadenaufnahme", step(User.page(TowingFragment.POS_PCD).getView()));
		// Writes position 6 directly; the rebuilt page then shows "FERTIG!" instead of a step.
		MySQLiteHelper.getInstance().setAuftragsValue(1001, "AUF_PROCESS_POS", "6", a); // the last step is passed
		User.page(TowingFragment.POS_LST);
		assertEquals("FERTIG!", step(User.page(TowingFragment.POS_PCD).getView()));
	}
}
