/*
 * Checks the long-press menu on an order row in Dispo's search. Each test searches the plate of
 * order 1005 through menuOf1005, picks a menu entry by its index, and then checks the backend
 * order, the local database, or the activity the app started. The entry indexes 1 to 5 are tied to
 * the menu's order, so reordering the menu breaks these tests.
 */
package de.lorreza.et;

import static de.lorreza.et.DispoSearchTest.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import de.lorreza.et.base.MyData;
import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.et.dispo.DispoActivity;
import de.lorreza.et.main.AuftragAnlegenActivity;
import de.lorreza.et.main.CameraActivity;
import de.lorreza.lib.R;

import java.util.Arrays;

/** J28: the row menu of the Dispo order search. */
@RunWith(RobolectricTestRunner.class)
public class DispoOrderMenuTest {
	backend.Backend server;

	@Before public void up() throws Exception { server = backend.Backend.start(0); }
	@After public void down() { server.stop(); }

	/** Dispo, the order of plate B-CD 9012 (1005) searched, its row long-pressed and a menu entry picked. */
	private DispoActivity menuOf1005(int entry) throws Exception {
		DispoActivity d = openDispo(server);
		// search waits until exactly order 1005 is listed, so row 0 is that order when the menu
		// opens.
		search(d, "B-CD 9012", Arrays.asList("1005"));
		User.menu(d, (ListView) d.findViewById(R.id.lvAuftragliste), 0, entry);
		return d;
	}

	@Test
	public void forwardAssignsTheOrderToTheChosenDriver() throws Exception {
		menuOf1005(2);
		// The driver spinner is found by its type inside the open dialog's view tree; the entry is
		// then chosen by its text.
		Spinner drivers = (Spinner) Screen.find(Screen.dialog().getWindow().getDecorView(), v -> v instanceof Spinner);
		for (int i = 0; i < drivers.getCount(); i++)
			if ("F02 Lena Wolf".equals(((MyData) drivers.getItemAtPosition(i)).getText())) drivers.setSelection(i);
		User.ok(Screen.dialog());
		// Forwarding sets driver id 2 and status id 3 on the backend; polling covers the
		// asynchronous upload.
		Screen.waitFor(() -> "2".equals(server.order(1005).optString("AUF_FHR_ID")), 10000);
		assertEquals("3", server.order(1005).optString("AUF_STA_ID"));
		Screen.waitFor(() -> MainActivity.mContext.getString(R.string.MsgOfficeInformed).equals(ShadowToast.getTextOfLatestToast()), 10000);
	}

	@Test
	public void editLoadsTheOrderAndSavesTheChangeToTheServer() throws Exception {
		menuOf1005(1);
		// Entry 1 starts the edit activity with AUF_ID 1005; that intent is built into a real
		// activity so the form can be changed.
		Intent edit = Screen.waitForStarted(AuftragAnlegenActivity.class, 10000);
		assertEquals(1005, edit.getIntExtra("AUF_ID", 0));
		AuftragAnlegenActivity e = Robolectric.buildActivity(AuftragAnlegenActivity.class, edit).setup().get();
		((EditText) Screen.withText(e.getWindow().getDecorView(), "Olaf Braun")).setText("Olaf Brauner");
		// Saving is a long press on the save button; the customer name is then polled on the
		// backend.
		e.findViewById(R.id.BtnSave).performLongClick();
		Screen.waitFor(() -> "Olaf Brauner".equals(server.order(1005).optString("AUF_KUNDE")), 10000);
	}

	@Test
	public void addToOwnListStoresTheOrderAndPhotoOpensTheCamera() throws Exception {
		DispoActivity d = menuOf1005(3);
		// Entry 3 stores the order locally. Only once it exists does entry 4 open the camera, with
		// the order id passed as a long extra.
		Screen.waitFor(() -> MySQLiteHelper.getInstance().getAuftragAllFields(1005) != null, 10000);
		User.menu(d, (ListView) d.findViewById(R.id.lvAuftragliste), 0, 4);
		assertEquals(1005L, Screen.waitForStarted(CameraActivity.class, 10000).getLongExtra("ID", 0));
	}

	@Test
	public void acceptTakesAnAdacAlarmOrder() throws Exception {
		// The alarm for order 1005 is raised before Dispo opens, so entry 5 can accept it. The
		// answer is stored as a row with ANTWORT yes, and the order gets status 2.
		server.raiseAdacAlarm(1005, "Panne A100", 1);
		menuOf1005(5);
		Screen.waitFor(() -> !server.rows("alarmreaktion").isEmpty(), 10000);
		assertEquals("yes", server.rows("alarmreaktion").get(0).getString("ANTWORT"));
		assertEquals("2", server.order(1005).optString("AUF_STA_ID"));
	}
}
