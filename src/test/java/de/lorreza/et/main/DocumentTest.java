/*
 * Robolectric tests for the order screen's document buttons, run against a local backend that each
 * test starts and stops. Each test logs in with order 1001 through PhotoTest.startWithOrder and
 * long-presses a button. It then reads the intent wrapped in the chooser the app starts. The
 * checks cover the file or address handed to the viewer, its MIME type, and the PDF bytes that
 * actually arrived, for the info note, the report, its follow-up mail and the server-made offer.
 */
package de.lorreza.et.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import de.lorreza.et.MainActivity;
import de.lorreza.et.Screen;
import de.lorreza.et.User;
import de.lorreza.et.base.Parameter;
import de.lorreza.lib.R;

@RunWith(RobolectricTestRunner.class)
public class DocumentTest {
	backend.Backend server;

	@Before public void up() throws Exception { server = backend.Backend.start(0); }
	@After public void down() { server.stop(); Screen.clean(); }

	/** Waits for the chooser the app starts and gives it; its EXTRA_INTENT is what the viewer gets. */
	static Intent chooser() throws Exception {
		// Only a started intent with ACTION_CHOOSER matches, so other activities started on the
		// way are not taken; the wait is bounded at 20 seconds.
		return Screen.waitForStarted(i -> Intent.ACTION_CHOOSER.equals(i.getAction()), 20000);
	}

	static Intent target(Intent chooser) {
		// The chooser carries the real viewer or mail intent in EXTRA_INTENT; that inner intent is
		// what the assertions inspect.
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/** Types into the open input dialog and confirms it. */
	static void input(String text) {
		Screen.inDialog(EditText.class).setText(text);
		User.ok(Screen.dialog());
	}

	static String pdf(File f) throws Exception {
		// ISO-8859-1 maps every byte to exactly one char, so binary PDF content survives and
		// markers such as "%PDF" or plain text can be searched without decoding errors.
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void infoDocumentOfTheOrderIsLoadedAndOpened() throws Exception {
		MainActivity a = PhotoTest.startWithOrder(server);
		// Expected download place: the order's folder under the info directory, with the order
		// number also in the file name.
		File info = new File(Parameter.DIR_INFO + "1001/auftrag_1001_hinweis.pdf");
		// The download runs in the background, so the button is checked only after the file has
		// appeared or 10 seconds pass.
		Screen.waitFor(info::exists, 10000);
		// Moves the pager to the detail page and then to the button page; the idle call below lets
		// the views settle before BtnInfo is read.
		TowingFragment.INSTANCE.selectPageByIndex(TowingFragment.POS_DET);
		TowingFragment.INSTANCE.selectPageByIndex(TowingFragment.POS_BTN);
		Screen.idle();
		assertTrue(a.findViewById(R.id.BtnInfo).isEnabled());
		// The app's buttons react to long clicks, as in every test here.
		a.findViewById(R.id.BtnInfo).performLongClick();
		Intent view = target(chooser());
		assertEquals(Uri.fromFile(info), view.getData());
		assertEquals("application/pdf", view.getType());
		assertTrue(pdf(info).contains("Hinweis zu Auftrag 1001"));
	}

	@Test
	public void reportIsDownloadedOpenedAndOfferedAsMail() throws Exception {
		MainActivity a = PhotoTest.startWithOrder(server);
		a.findViewById(R.id.BtnDocuments).performLongClick();
		Screen.idle();
		ListView list = ((AlertDialog) Screen.dialog()).getListView();
		assertEquals("Leistungsnachweis", list.getItemAtPosition(1));
		// Item 1 is the report "Leistungsnachweis"; the click passes that position and id 1 to the
		// list's listener.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent opened = chooser();
		File report = new File(Parameter.DIR_INFO + "1001/bericht.pdf");
		assertEquals(Uri.fromFile(report), target(opened).getData());
		assertTrue(pdf(report).startsWith("%PDF") && pdf(report).contains("Leistungsnachweis"));
		// Back from the viewer: the app offers the report as mail.
		shadowOf(a).receiveResult(opened, Activity.RESULT_OK, null);
		Screen.idle();
		// Confirms that question; the address dialog follows.
		User.ok(Screen.dialog());
		input("kunde@example.com");
		Intent mail = target(chooser());
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The typed address becomes the single EXTRA_EMAIL entry, and the attachment is the same
		// report file.
		assertArrayEquals(new String[] {"kunde@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(Uri.fromFile(report), mail.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void offerForTheTypedTargetIsOpenedFromTheServer() throws Exception {
		MainActivity a = PhotoTest.startWithOrder(server);
		a.findViewById(R.id.BtnOffer).performLongClick();
		Screen.idle();
		input("Flughafen BER");
		Intent view = target(chooser());
		assertEquals("application/pdf", view.getType());
		// The typed target is URL-encoded into the last path segment, so "Flughafen BER" becomes
		// "Flughafen+BER" after the order id 1001.
		assertTrue(view.getData().getPath().endsWith("/backoffice/mobile/angebot/1001/Flughafen+BER"));
		// What the PDF viewer gets from that address.
		try (InputStream in = new URL(view.getData().toString()).openStream()) {
			String offer = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
			assertTrue(offer.startsWith("%PDF") && offer.contains("Nach: Flughafen BER"));
		}
	}
}
