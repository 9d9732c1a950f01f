/*
 * Checks the work-time page against a backend. openWorktime logs in as fahrer1, declines the full
 * sync, opens the page from the drawer and waits for the page to settle. press long-presses a
 * button and waits until both the list and the server's zeit rows reach a given count. The tests
 * assert which buttons are enabled after each action, and one stops the server to check that a
 * task start without a chosen task stores no request.
 */
package de.lorreza.et;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.lib.R;

@RunWith(RobolectricTestRunner.class)
public class WorktimeTest {
	backend.Backend server;
	MainActivity a;

	@Before public void up() throws Exception { server = backend.Backend.start(0); }
	@After public void down() { server.stop(); }

	/**
	 * Sets the field a, which on() and press() read, so it must run before them.
	 */
	private ListView openWorktime() throws Exception {
		a = User.startWithoutSync(server, "fahrer1", "geheim1");
		User.drawer(a, R.string.TxtNavTime);
		Spinner sp = a.findViewById(R.id.SpTimeTask);
		// Waits for the three task entries and for BtnTimeEnd to be off, so the buttons reflect a
		// day with no work begun.
		Screen.waitFor(() -> sp.getCount() == 3 && !on(R.id.BtnTimeEnd), 10000);
		return a.findViewById(R.id.lvTimes);
	}

	private void press(int button, ListView list, int rows) throws Exception {
		a.findViewById(button).performLongClick();
		// The list count must be exact, but the server count only has to reach it.
		Screen.waitFor(() -> list.getCount() == rows && server.rows("zeit").size() >= rows, 10000);
	}

	private boolean on(int button) {
		return a.findViewById(button).isEnabled();
	}

	@Test
	public void workBeginWithTaskIsPostedListedAndSummed() throws Exception {
		ListView list = openWorktime();
		((Spinner) a.findViewById(R.id.SpTimeTask)).setSelection(1);
		press(R.id.BtnTimeBegin, list, 1);
		assertEquals("1", server.rows("zeit").get(0).getString("ZER_ZAC_ID"));
		// Spinner position 1 is posted as ZER_ZTA_ID "2", not as its index.
		assertEquals("2", server.rows("zeit").get(0).getString("ZER_ZTA_ID"));
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Arbeitsbeginn: Werkstatt", ((TextView) row.findViewById(R.id.TxtTask)).getText().toString());
		// The sum is taken right after the begin, so it reads 0:00.
		assertEquals("Arbeitszeit:   0:00 h", ((TextView) a.findViewById(R.id.TxtSum)).getText().toString());
	}

	@Test
	public void buttonsFollowTheLastAction() throws Exception {
		ListView list = openWorktime();
		assertTrue(on(R.id.BtnTimeBegin) && !on(R.id.BtnTimeEnd) && !on(R.id.BtnBreakBegin) && !on(R.id.BtnStartTask));
		press(R.id.BtnTimeBegin, list, 1);
		assertTrue(!on(R.id.BtnTimeBegin) && on(R.id.BtnTimeEnd) && on(R.id.BtnBreakBegin) && !on(R.id.BtnBreakEnd) && on(R.id.BtnStartTask));
		assertTrue(on(R.id.BtnBereitBegin) && !on(R.id.BtnBereitEnd));
		// Standby begin adds no list row (the count stays 1 below), so press() can't be used; the
		// wait is on the end button instead.
		a.findViewById(R.id.BtnBereitBegin).performLongClick();
		Screen.waitFor(() -> on(R.id.BtnBereitEnd), 10000);
		// the newest row is standby: the work buttons still follow the work begun before it
		assertTrue(!on(R.id.BtnBereitBegin) && !on(R.id.BtnTimeBegin) && on(R.id.BtnTimeEnd) && on(R.id.BtnBreakBegin));
		assertEquals(1, list.getCount());
		press(R.id.BtnBreakBegin, list, 2);
		assertTrue(!on(R.id.BtnBreakBegin) && on(R.id.BtnBreakEnd));
		// The three rows are begin, break and end.
		press(R.id.BtnTimeEnd, list, 3);
		assertTrue(on(R.id.BtnTimeBegin) && !on(R.id.BtnTimeEnd) && !on(R.id.BtnBreakEnd) && !on(R.id.BtnStartTask));
		assertTrue(((TextView) a.findViewById(R.id.TxtBereit)).getText().toString().startsWith("Rufbereitschaft: 0:00"));
	}

	@Test
	public void startTaskWithoutChosenTaskIsRefused() throws Exception {
		a = User.startWithoutSync(server, "fahrer1", "geheim1");
		// With the server stopped, any request the app made would be stored locally, which the
		// last assertion reads.
		server.stop();
		User.drawer(a, R.string.TxtNavTime);
		Spinner sp = a.findViewById(R.id.SpTimeTask);
		a.findViewById(R.id.BtnStartTask).performLongClick();
		assertNull(sp.getSelectedItem());
		assertNotNull(Screen.shown("Keine Aufgabe gewählt!"));
		// String.valueOf turns a null stored request into "null", so the check still runs when
		// nothing is stored.
		assertFalse(String.valueOf(MySQLiteHelper.getInstance().getStoredREQUEST()).contains("zeit/"));
	}
}
