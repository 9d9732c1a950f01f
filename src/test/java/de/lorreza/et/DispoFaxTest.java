/*
 * Checks the fax inbox page of Dispo against a freshly started local backend. The setup opens
 * Dispo and waits until the inbox lists the backend's three fax documents in this exact order.
 * Every test relies on that wait, because the row indexes 0 to 2 passed to the menu and view
 * helpers refer to that listing. The tests then view a fax, delete it, or turn it into an order,
 * and check the resulting URLs, the list and the backend's files. Opening Dispo and switching its
 * pager come from the static helpers of DispoSearchTest.
 */
package de.lorreza.et;

import static de.lorreza.et.DispoSearchTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.lorreza.et.dispo.DispoActivity;
import de.lorreza.lib.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

/** J29: the Dispo fax inbox. */
@RunWith(RobolectricTestRunner.class)
public class DispoFaxTest {
	backend.Backend server;
	DispoActivity d;
	ListView inbox;

	@Before public void up() throws Exception {
		server = backend.Backend.start(0);
		d = openDispo(server);
		// The fax page reuses the order list's view id, so the list is looked up inside that
		// page's view rather than the whole activity, where the search page has a list with the
		// same id.
		inbox = (ListView) page(d, DispoActivity.PAGE_FAXEINGANG).findViewById(R.id.lvAuftragliste);
		Screen.waitFor(() -> names().equals(Arrays.asList("fax_0815.pdf", "fax_0816.pdf", "fax_0817.tmp")), 10000);
	}
	@After public void down() { server.stop(); }

	@Test
	public void viewOpensTheFaxAtItsShowUrlAndAFaxStillComingInAsTemporary() throws Exception {
		String show = "http://127.0.0.1:" + server.port() + "/dokument/show/";
		String session = "?session=" + User.pref("lastsession");
		Intent pdf = view(0);
		// The expected URL is the show base, then -1, a pipe and the file name, then the stored
		// session: for row 0 this gives .../dokument/show/-1|fax_0815.pdf?session=....
		assertEquals(show + "-1|fax_0815.pdf" + session, pdf.getData().toString());
		assertEquals("application/pdf", pdf.getType());
		// The third row's .tmp file still gets a view URL, built with -2 in place of -1.
		assertEquals(show + "-2|fax_0817.tmp" + session, view(2).getData().toString());
	}

	@Test
	public void deleteRemovesTheFax() throws Exception {
		// Menu entry 0 on row 1 deletes fax_0816.pdf; waiting for the shorter list makes sure the
		// app is done before the backend file is checked.
		User.menu(d, inbox, 1, 0);
		Screen.waitFor(() -> names().equals(Arrays.asList("fax_0815.pdf", "fax_0817.tmp")), 10000);
		assertFalse(server.file("eingang/fax_0816.pdf").exists());
	}

	@Test
	public void createOrderMakesANewOrderWithTheFax() throws Exception {
		// Entry 1 on row 1 creates an order; 1009 is expected as the new order, with the fax text
		// in its damage description and the PDF in its folder.
		User.menu(d, inbox, 1, 1);
		Screen.waitFor(() -> names().equals(Arrays.asList("fax_0815.pdf", "fax_0817.tmp")), 10000);
		assertTrue(server.order(1009).getString("AUF_SCHADENBESCHREIBUNG").contains("Pannenhilfe am Potsdamer Platz"));
		assertTrue(server.file("auftrag/1009/fax_0816.pdf").isFile());
	}

	@Test
	public void createOrderForAKnownPlateFilesTheFaxWithThatOrder() throws Exception {
		User.menu(d, inbox, 0, 1);
		// Row 0's fax matches order 1005, so the app asks about the similar order; confirming
		// files the fax there, and no order 1009 is made.
		User.ok(Screen.dialogWith("Auftrag 1005 mit ähnlichen Daten wurde gefunden!"));
		Screen.dialogWith("Dokument wurde zu bestehendem Auftrag abgelegt");
		assertTrue(server.file("auftrag/1005/fax_0815.pdf").isFile());
		assertNull(server.order(1009));
	}

	/** Taps the row's view button: the app hands the fax's URL to a PDF viewer through a chooser. */
	private Intent view(int row) {
		inbox.getChildAt(row).findViewById(R.id.BtnView).performClick();
		// The chooser is started through the application, so it is read from the application's
		// shadow rather than the activity's.
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@SuppressWarnings("unchecked")
	private List<String> names() {
		List<String> l = new ArrayList<>();
		// Each row is a TreeMap from the adapter; its DOC_FILENAME gives the ordered list that the
		// waits compare against.
		for (int i = 0; i < inbox.getCount(); i++) l.add(((TreeMap<String, String>) inbox.getItemAtPosition(i)).get("DOC_FILENAME"));
		return l;
	}
}
