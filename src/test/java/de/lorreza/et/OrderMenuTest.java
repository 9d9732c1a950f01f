/*
 * Tests of the order row menu on the list page, using the backend and activity inherited from
 * LoggedInDriver. User.rowMenu opens an order's menu and picks an item by index, and the tests use
 * 0 to activate, 1 to forward, 2 to return and 3 to reset. Each test compares the local order rows
 * (Tasks.local) and settings with the backend's order and vehicle status.
 */
package de.lorreza.et;

import static org.junit.Assert.*;

import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.et.main.TowingFragment;
import de.lorreza.lib.R;

/** J7: the order row menu on the list page (activate, forward, return, reset status). */
@RunWith(RobolectricTestRunner.class)
public class OrderMenuTest extends LoggedInDriver {
	/** Confirms the open dialog and long-presses another order's row while the server holds the request. */
	void confirmAndPressRow(long aufId) throws Exception {
		synchronized (server) {
			User.ok(Screen.dialog());
			ListView lv = User.page(TowingFragment.POS_LST).getView().findViewById(R.id.lvAuftragliste);
			int row = 0;
			while (lv.getItemIdAtPosition(row) != aufId) row++;
			User.longClick(lv, row);
		}
	}

	@Test
	public void activateMakesOrderCurrentPostsItsStatusAndShowsButtons() throws Exception {
		User.rowMenu(a, 1002, 0);
		assertEquals(1002, MySQLiteHelper.getInstance().getSettingsInt(MySQLiteHelper.SETTING_CURRENT_AUFTRAG));
		// The server's latest status row must name the activated order 1002, with status 1.
		Screen.waitFor(() -> Tasks.last(server).optString("AFS_AUF_ID").equals("1002"), 10000);
		assertEquals("1", Tasks.last(server).optString("AFS_FST_ID"));
		assertEquals(TowingFragment.POS_BTN, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
	}

	@Test
	public void forwardGivesOrderToChosenDriverAndRemovesIt() throws Exception {
		User.rowMenu(a, 1002, 1);
		// Spinner position 2 in the forward dialog ends as AUF_FHR_ID "2" on the server.
		Screen.inDialog(Spinner.class).setSelection(2);
		confirmAndPressRow(1001);
		// A forwarded order leaves the local table, while the other order, 1001, stays.
		Screen.waitFor(() -> Tasks.local(1002, "AUF_ID") == null, 10000);
		assertEquals("1001", Tasks.local(1001, "AUF_ID"));
		assertEquals("2", server.order(1002).getString("AUF_FHR_ID"));
		assertEquals(a.getString(R.string.MsgOfficeInformed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void forwardWithoutDriverShowsServerErrorAndKeepsOrder() throws Exception {
		User.rowMenu(a, 1002, 1);
		// Confirming without choosing a driver gets a server error containing "Fehler". The order
		// keeps driver 1 on the server and stays in the local table.
		User.ok(Screen.dialog());
		Screen.waitFor(() -> Screen.dialogText().contains("Fehler"), 10000);
		assertEquals("1", server.order(1002).getString("AUF_FHR_ID"));
		assertEquals("1002", Tasks.local(1002, "AUF_ID"));
	}

	@Test
	public void returnToDispatcherFreesOrderAndRemovesIt() throws Exception {
		User.rowMenu(a, 1002, 2);
		confirmAndPressRow(1001);
		Screen.waitFor(() -> Tasks.local(1002, "AUF_ID") == null, 10000);
		assertEquals("1001", Tasks.local(1001, "AUF_ID"));
		// Returning sets AUF_STA_ID to 2 and empties the driver on the server.
		assertEquals("2", server.order(1002).getString("AUF_STA_ID"));
		assertEquals("", server.order(1002).getString("AUF_FHR_ID"));
	}

	@Test
	public void resetStatusPostsReadyForOrder() throws Exception {
		User.rowMenu(a, 1001, 0);
		// Order 1001 is first activated and moved to status 3, so the reset changes something.
		User.longPress(User.page(TowingFragment.POS_BTN), R.id.BtnStatusZurEinsatzstelle);
		Screen.waitFor(() -> server.vehicleStatus(1).optString("FST_ID").equals("3"), 10000);
		User.rowMenu(a, 1001, 3);
		User.ok(Screen.dialog());
		// Local values are checked right after OK, and the server's vehicle status only after
		// waiting.
		assertEquals("1", Tasks.local(1001, "AUF_FST_ID"));
		assertEquals(1, MySQLiteHelper.getInstance().getSettingsInt(MySQLiteHelper.SETTING_CURRENT_STATUS));
		Screen.waitFor(() -> server.vehicleStatus(1).optString("FST_ID").equals("1"), 10000);
		assertEquals("1001", server.vehicleStatus(1).optString("AUF_ID"));
	}
}
