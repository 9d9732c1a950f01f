/*
 * Checks Dispo's order search and provides the helpers that the other Dispo test classes import
 * statically. openDispo walks the app from login to a built DispoActivity. search types a text,
 * presses refresh and waits for an exact list of order ids. page and ids read the pager's pages
 * and the list rows. The tests combine the search with the status dialog, the date pickers, and a
 * backend taken down and up again. The expected id lists depend on the backend's fixed order data.
 */
package de.lorreza.et;

import static org.junit.Assert.*;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.et.base.Parameter;
import de.lorreza.et.dispo.DispoActivity;
import de.lorreza.lib.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TreeMap;

/** J28: the Dispo order search (text, dates, status, refresh); its row menu is in DispoOrderMenuTest. */
@RunWith(RobolectricTestRunner.class)
public class DispoSearchTest {
	backend.Backend server;

	@Before public void up() throws Exception { server = backend.Backend.start(0); }
	@After public void down() { server.stop(); }

	@Test
	public void textSearchListsTheMatchingOrderAndAnEmptyResultEmptiesTheList() throws Exception {
		DispoActivity d = openDispo(server);
		// An empty text lists seven orders; 1003 appears only in a later search, with status
		// Erledigt and yesterday's dates.
		search(d, "", Arrays.asList("1001", "1002", "1004", "1005", "1006", "1007", "1008"));
		server.down(); // a search that fails shows its error and keeps the list
		d.findViewById(R.id.BtnRefresh).performClick();
		Screen.waitFor(() -> Screen.shown("Fehler") != null, 10000);
		// The count is read once the error dialog is up, so the failed request has already
		// finished.
		assertEquals(7, ids((ListView) d.findViewById(R.id.lvAuftragliste)).size());
		User.ok(Screen.shown("Fehler"));
		server.up();
		search(d, "B-TR 1", Arrays.asList("1007"));
		// A search also stores the found orders in the local database, where the customer of order
		// 1007 can be read.
		assertEquals("Autovermietung Süd", MySQLiteHelper.getInstance().getAuftragAllFields(1007, true).get("AUF_KUNDE"));
		search(d, "Zeppelin", Arrays.asList());
		// A search with no hits empties both the shown list and the stored order list.
		assertEquals(0, ((ListView) d.findViewById(R.id.lvAuftragliste)).getChildCount());
		assertTrue(MySQLiteHelper.getInstance().getAuftragListe(true).isEmpty());
	}

	@Test
	public void statusFilterAndDateRangeNarrowTheList() throws Exception {
		DispoActivity d = openDispo(server);
		status(d, "Angenommen");
		// Checking Angenommen stores the status filter in the settings as the string (4).
		assertEquals("(4)", MySQLiteHelper.getInstance().getSettings(MySQLiteHelper.SETTING_DISPO_SEARCH_STATUS));
		search(d, "", Arrays.asList("1001", "1004", "1006", "1007", "1008"));
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		// Both date ends are set to yesterday; with the Erledigt status added, the result narrows
		// to order 1003 alone.
		date(d.findViewById(R.id.EdDateFrom), yesterday);
		date(d.findViewById(R.id.EdDateTo), yesterday);
		status(d, "Erledigt");
		search(d, "", Arrays.asList("1003"));
	}

	@Test
	public void dispatcherWhoseSyncBroughtNoOrdersSearches() throws Exception {
		// Order 1006 is given to driver 1 before the dispatcher logs in; the search must still
		// work on that start.
		server.assignOrder(1006, 1);
		search(openDispo(server), "B-TR 1", Arrays.asList("1007"));
		assertEquals("Autovermietung Süd", MySQLiteHelper.getInstance().getAuftragAllFields(1007, true).get("AUF_KUNDE"));
	}

	static void search(DispoActivity d, String text, List<String> expected) throws Exception {
		((EditText) d.findViewById(R.id.EdTextSearch)).setText(text);
		d.findViewById(R.id.BtnRefresh).performClick();
		ListView lv = (ListView) d.findViewById(R.id.lvAuftragliste);
		// The whole ordered id list is compared, so an extra, missing or misordered row keeps the
		// wait going.
		Screen.waitFor(() -> ids(lv).equals(expected), 10000);
	}

	private static void status(DispoActivity d, String label) {
		d.findViewById(R.id.BtnStatus).performClick();
		// idle lets the status dialog appear before it is looked up.
		Screen.idle();
		((CheckBox) Screen.withText(Screen.dialog().getWindow().getDecorView(), label)).setChecked(true);
		User.ok(Screen.dialog());
	}

	private static void date(View field, Calendar c) {
		field.performClick();
		Screen.idle();
		DatePickerDialog picker = (DatePickerDialog) Screen.dialog();
		// Calendar months and DatePicker months are both zero-based, so the month passes through
		// unchanged.
		picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screen.idle();
	}

	// ---- shared by the Dispo test classes

	/** The app's own way to Dispo: the first start syncs, and the sync's Ok logs off and closes the app;
	 *  the next start logs in and stores the modules; the start after that builds its drawer with Dispo. */
	static DispoActivity openDispo(backend.Backend server) throws Exception {
		User.loginAgain(server, "dispo", "geheim3", false);
		// Dispo is reachable only when the login stored the MOBILE_DISPO module, so this is
		// asserted before the drawer is used.
		assertTrue(MySQLiteHelper.getInstance().hasModule(Parameter.MOBILE_DISPO));
		User.drawer(Screen.launch(ETMainActivity.class), R.string.TxtNavDispo);
		Intent started = Screen.waitForStarted(DispoActivity.class, 10000);
		// The drawer entry only starts DispoActivity; the started intent is built into an activity
		// here so the test can hold it.
		DispoActivity d = Robolectric.buildActivity(DispoActivity.class, started).setup().get();
		Screen.idle();
		return d;
	}

	/** Swipes the Dispo pager to a page and gives the page's view. */
	static View page(DispoActivity d, int n) {
		((ViewPager) d.findViewById(R.id.pager)).setCurrentItem(n);
		Screen.idle();
		// The page's fragment is found under the android:switcher tag built from the pager id and
		// the position, for example ...:2 for page 2.
		return d.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + n).getView();
	}

	@SuppressWarnings("unchecked")
	static List<String> ids(ListView lv) {
		List<String> l = new ArrayList<>();
		// Each row's AUF_ID is read from its TreeMap; search compares these lists.
		for (int i = 0; i < lv.getCount(); i++) l.add(((TreeMap<String, String>) lv.getItemAtPosition(i)).get("AUF_ID"));
		return l;
	}
}
