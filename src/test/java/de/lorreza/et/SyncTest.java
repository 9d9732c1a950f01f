/*
 * Checks the full sync in three ways. After a synced login the fahrzeug table is expected to hold
 * B-ET 101 under id 1. A login whose sync brings no orders must still finish, and orders that
 * arrive later by push or by refresh must reach the local table. The sync-all button on the
 * program page, reached after the incomplete-database prompt is declined, is expected to fill the
 * same table.
 */
package de.lorreza.et;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.et.main.TowingFragment;
import de.lorreza.lib.R;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	backend.Backend server;

	@Before public void up() throws Exception { server = backend.Backend.start(0); }
	@After public void down() { server.stop(); }

	@Test
	public void fullSyncAfterLoginFillsTheTables() throws Exception {
		User.startSynced(server, "fahrer1", "geheim1");
		MySQLiteHelper db = MySQLiteHelper.getInstance();
		assertEquals("B-ET 101", db.selectScalar("fahrzeug", "VH_NAME", "VH_ID = 1"));
	}

	@Test
	public void fullSyncForADriverWithoutOrdersFinishes() throws Exception {
		// Order 1006 is assigned to 1 before the login and moved to 3 only afterwards, so only the
		// push can deliver it.
		server.assignOrder(1006, 1);
		User.loginAgain(server, "dispo", "geheim3", false);
		// The sync brought no orders: an order pushed later is stored, and the refresh lists the driver's orders.
		PushTest.startServices();
		server.assignOrder(1006, 3);
		// The services run only while the push is awaited; the order is assigned after they start
		// so that its push is received.
		PushTest.waitForDialog("Neue Aufgabe");
		PushTest.stopServices();
		assertEquals("B-SH 300", Tasks.local(1006, "AUF_AMTL_KENNZEICHEN"));
		server.assignOrder(1001, 3);
		ListView lv = User.page(TowingFragment.POS_LST).getView().findViewById(R.id.lvAuftragliste);
		User.longPress(User.page(TowingFragment.POS_LST), R.id.BtnRefresh);
		// Two rows are expected: 1006 from the push and 1001 from the refresh.
		Screen.waitFor(() -> lv.getCount() == 2, 10000);
		assertEquals("B-XY 1234", Tasks.local(1001, "AUF_AMTL_KENNZEICHEN"));
	}

	@Test
	public void syncAllOnProgramFunctionsRunsTheSameSync() throws Exception {
		MainActivity a = User.start(server, "fahrer1", "geheim1");
		// A start without sync raises the incomplete-database prompt; its negative button declines
		// it, so the sync-all button is what fills the tables.
		Screen.waitFor(() -> Screen.dialog() != null && Screen.texts(Screen.dialog().getWindow().getDecorView()).contains(a.getString(R.string.MsgIncompleteDB)), 10000);
		((AlertDialog) Screen.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ListView drawer = (ListView) a.findViewById(R.id.navigation_drawer);
		for (int i = 0; i < drawer.getCount(); i++)
			if (a.getString(R.string.TxtNavProgram).equals(drawer.getItemAtPosition(i).toString())) drawer.performItemClick(null, i, i);
		// Idling lets the drawer choice switch the page before BtnSyncAll is looked up.
		Screen.idle();
		a.findViewById(R.id.BtnSyncAll).performLongClick();
		User.confirmSync(a);
		assertEquals("B-ET 101", MySQLiteHelper.getInstance().selectScalar("fahrzeug", "VH_NAME", "VH_ID = 1"));
	}
}
