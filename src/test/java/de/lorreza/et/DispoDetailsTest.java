/*
 * Robolectric test that starts the backend stub before each test and stops it after. The test puts
 * one JPEG for order 1001 into the stub's mobile files, opens the Dispo search and picks the first
 * of the seven listed orders. It then checks the info page, the details page with its long-press
 * edit start, and the image page. Wherever data loads asynchronously it polls for up to ten
 * seconds.
 */
package de.lorreza.et;

import static de.lorreza.et.DispoSearchTest.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.lorreza.et.dispo.DispoActivity;
import de.lorreza.et.main.AuftragAnlegenActivity;
import de.lorreza.lib.R;

import java.io.FileOutputStream;

/** J30: the details, info and image pages of the order chosen in the Dispo search. */
@RunWith(RobolectricTestRunner.class)
public class DispoDetailsTest {
	backend.Backend server;

	@Before public void up() throws Exception { server = backend.Backend.start(0); }
	@After public void down() { server.stop(); }

	@Test
	public void infoDetailsAndImagePagesShowTheChosenOrder() throws Exception {
		server.file("mobile").mkdirs();
		try (FileOutputStream out = new FileOutputStream(server.file("mobile/auftrag_1001_1.jpg"))) {
			// A small 40x20 JPEG is enough: the test checks only that one image is listed and
			// produces a drawable, not what it shows.
			Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		DispoActivity d = openDispo(server);
		ListView orders = (ListView) d.findViewById(R.id.lvAuftragliste);
		// The list fills asynchronously, so the test waits until all seven orders are present
		// before reading the first id.
		Screen.waitFor(() -> ids(orders).size() == 7, 10000);
		assertEquals("1001", ids(orders).get(0));
		User.menu(d, orders, 0, 0);
		AdapterView<?> info = (AdapterView<?>) page(d, DispoActivity.PAGE_INFO);
		Screen.waitFor(() -> shows(info, "Kunde wartet im Café am Ausgang.") && shows(info, "Tom Richter"), 10000);

		View detailsPage = page(d, DispoActivity.PAGE_AUFGABENDETAILS);
		ListView details = (ListView) detailsPage.findViewById(R.id.lvAufgabe);
		assertTrue(shows(details, "B-XY 1234") && shows(details, "Peter Schmidt"));
		// The edit button reacts only to a long press, so a plain click would start nothing.
		detailsPage.findViewById(R.id.BtnAuftragBearbeiten).performLongClick();
		Intent edit = Screen.waitForStarted(AuftragAnlegenActivity.class, 10000);
		assertEquals(1001, edit.getIntExtra("AUF_ID", 0));
		assertTrue(edit.hasExtra("DISPO"));

		AdapterView<?> images = (AdapterView<?>) page(d, DispoActivity.PAGE_DOCUMENTS);
		Screen.waitFor(() -> images.getCount() == 1, 10000);
		// getView is called directly on the adapter. A non-null drawable shows that the adapter
		// built an image from the stored file.
		assertNotNull(((ImageView) images.getAdapter().getView(0, null, images)).getDrawable());
	}

	/** Whether a row of the list shows the text. */
	private static boolean shows(AdapterView<?> list, String text) {
		for (int i = 0; i < list.getCount(); i++)
			if (Screen.withText(list.getAdapter().getView(i, null, list), text) != null) return true;
		return false;
	}
}
