/*
 * Runs tour mode end to end against a backend: each test logs in again with pref appmode on,
 * long-presses refresh on the list page and waits for four rows, then picks tour-menu entries for
 * order 1007. It checks the server's fahrerstatus and tourplan rows and the local tourplanning
 * table. The steps must run in order, because each one waits until its status is the last one
 * posted before the next menu pick.
 */
package de.lorreza.et;

import static org.junit.Assert.*;

import android.support.v4.view.ViewPager;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.et.main.TowingFragment;
import de.lorreza.lib.R;

/** J41: tour mode (pref appmode): the tour from mobil/tour/0, loading and unloading from the row menu. */
@RunWith(RobolectricTestRunner.class)
public class TourTest {
	/**
	 * Started fresh in up() for each test and stopped in down().
	 */
	backend.Backend server;
	MainActivity a;
	ListView lv;

	@Before public void up() throws Exception {
		server = backend.Backend.start(0);
		a = User.loginAgain(server, "fahrer2", "geheim2", true);
		lv = (ListView) User.page(TowingFragment.POS_LST).getView().findViewById(R.id.lvAuftragliste);
		User.longPress(User.page(TowingFragment.POS_LST), R.id.BtnRefresh);
		// The tests read row texts and menus straight away, so the refresh must have filled the
		// list first.
		Screen.waitFor(() -> lv.getCount() == 4, 10000);
	}

	@After public void down() { server.stop(); }

	/** Chooses the tour menu entry of order 1007 and waits until its status is posted. */
	void step(int entry, String fst) throws Exception {
		User.rowMenu(a, 1007, entry);
		// optString gives "" while a row lacks AFS_FST_ID, so polling never throws before the
		// status arrives.
		Screen.waitFor(() -> fst.equals(Tasks.last(server).optString("AFS_FST_ID")), 10000);
	}

	static String tpl(String field) {
		// The column name is pasted into the query, so only column names may be passed; the result
		// is the scalar for order 1007's row.
		return MySQLiteHelper.getInstance().getScalar("select " + field + " from tourplanning where TPL_AUF_ID = 1007");
	}

	@Test
	public void tourIsLoadedAndUnloadedWithStatusesAndTimes() throws Exception {
		// rowTexts puts a '|' before each row, so this checks that the first row's first text is
		// "Laden".
		assertTrue(Tasks.rowTexts(lv).startsWith("|Laden"));
		assertEquals("13.3849", tpl("TPL_LOADING_LNG"));
		assertEquals(1, MySQLiteHelper.getInstance().getSettingsInt(MySQLiteHelper.SETTING_CURRENT_TOUR));
		step(1, "100");
		assertEquals("1", Tasks.last(server).getString("TOU_ID"));
		assertEquals("1007", Tasks.last(server).getString("AFS_AUF_ID"));
		step(1, "110");
		// The tourplan row first appears once status "110" is posted; its loading time must match
		// the local one.
		Screen.waitFor(() -> !server.rows("tourplan").isEmpty(), 10000);
		assertEquals(tpl("TPL_LOADING_TIME"), server.rows("tourplan").get(0).getString("TPL_LOADING_TIME"));
		assertEquals("110", Tasks.local(1007, "AUF_FST_ID"));
		step(2, "160");
		step(2, "170");
		// The tourplan row already exists from loading, so the wait is for its unloading time to
		// be filled in, not for the row itself.
		Screen.waitFor(() -> !server.rows("tourplan").get(0).optString("TPL_UNLOADING_TIME").isEmpty(), 10000);
		assertEquals(tpl("TPL_UNLOADING_TIME"), server.rows("tourplan").get(0).getString("TPL_UNLOADING_TIME"));
		// After the final unloading status, the pager has moved to the completion page.
		assertEquals(TowingFragment.POS_ERL, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
	}

	@Test
	public void unloadingAtTargetAfterDepotWasChosenAsksFirst() throws Exception {
		step(1, "100");
		step(1, "110");
		step(1, "120");
		// Entry 2 after "120" only asks the question: nothing is posted until OK, so the last
		// status stays "120".
		User.rowMenu(a, 1007, 2);
		assertTrue(Screen.dialogText().contains(a.getString(R.string.MsgUnloadingPrevSelectionDepot)));
		assertEquals("120", Tasks.last(server).getString("AFS_FST_ID"));
		User.ok(Screen.dialog());
		Screen.waitFor(() -> "170".equals(Tasks.last(server).optString("AFS_FST_ID")), 10000);
	}
}
