/*
 * Checks the instruction list a driver sees after a push. The push's extras are handed straight to
 * the app's GcmIntentService, and the drawer then opens the list. The tests read and sign an
 * instruction, swipe one away, or turn a pushed fax into an order. Opening a row starts a PDF
 * viewer for a result, and the test answers it itself through receiveResult. That answer moves the
 * app to its next step, such as the signature screen or the question whether to create an order.
 */
package de.lorreza.et;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.et.base.Parameter;
import de.lorreza.et.gps.GcmIntentService;
import de.lorreza.et.main.SignatureActivity;
import de.lorreza.lib.R;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class InstructionsTest {
	backend.Backend server;
	MainActivity a;
	ListView list;

	@Before public void up() throws Exception { server = backend.Backend.start(0); }
	@After public void down() { server.stop(); }

	/** A GCM push with these extras, handled by the app's GcmIntentService. */
	static void push(String... kv) {
		Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE");
		// Arguments alternate key and value; an odd count leaves the last key without a value, and
		// kv[k + 1] throws ArrayIndexOutOfBoundsException.
		for (int k = 0; k < kv.length; k += 2) i.putExtra(kv[k], kv[k + 1]);
		// The service is created and its intent handled right here, so the instruction is stored
		// before the drawer opens.
		Robolectric.buildIntentService(GcmIntentService.class, i).create().handleIntent();
	}

	private void open(String... push) throws Exception {
		a = User.startWithoutSync(server, "fahrer1", "geheim1");
		// The push comes after login and before the list opens, so the list shows it when first
		// displayed.
		push(push);
		User.drawer(a, R.string.TxtNavInstruction);
		list = a.findViewById(R.id.lvInstructionList);
	}

	private String rowText() {
		Screen.idle();
		// Runs of whitespace are collapsed so the row's texts compare as one line, such as
		// Sicherheitsunterweisung Nicht gelesen Nicht unterschrieben.
		return Screen.texts(list.getChildAt(0)).replaceAll("\\s+", " ").trim();
	}

	/** Long-presses the first row and waits for the PDF viewer the app starts for its result. */
	private ShadowActivity.IntentForResult openFirst() throws Exception {
		// The long-click listener is called directly for row 0 at position 0.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		return startedForResult();
	}

	private ShadowActivity.IntentForResult startedForResult() throws Exception {
		ShadowActivity.IntentForResult[] r = new ShadowActivity.IntentForResult[1];
		// The assignment inside the condition keeps the first intent found, and the next call
		// waits for the following one.
		Screen.waitFor(() -> (r[0] = shadowOf(a).getNextStartedActivityForResult()) != null, 10000);
		return r[0];
	}

	@Test
	public void pushedInstructionIsDownloadedReadAndSigned() throws Exception {
		open("TYPE", "INSTRUCTION", "INS_ID", "7", "INS_FILENAME", "sicherheit.pdf", "INS_NEEDS_SIGN", "J", "INFO", "Sicherheitsunterweisung");
		assertEquals("Sicherheitsunterweisung Nicht gelesen Nicht unterschrieben", rowText());
		ShadowActivity.IntentForResult viewer = openFirst();
		// The viewer is started through a chooser whose inner intent has the PDF type.
		assertEquals("application/pdf", ((Intent) viewer.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		// The downloaded file starts with %PDF, showing that PDF content was written to the
		// instruction folder.
		assertTrue(new String(java.nio.file.Files.readAllBytes(new File(Parameter.DIR_INSTRUCTION + "sicherheit.pdf").toPath())).startsWith("%PDF"));
		// Reporting RESULT_OK from the viewer marks the instruction read; because INS_NEEDS_SIGN
		// is J, a signature screen is then started for a result.
		shadowOf(a).receiveResult(viewer.intent, Activity.RESULT_OK, null);
		ShadowActivity.IntentForResult sign = startedForResult();
		SignatureActivity s = Robolectric.buildActivity(SignatureActivity.class, sign.intent).setup().get();
		s.findViewById(R.id.BtnSubmit).performLongClick();
		// The signature activity's own result code is passed back, so the app sees whatever that
		// screen set.
		shadowOf(a).receiveResult(sign.intent, shadowOf(s).getResultCode(), null);
		// Two delivery rows are expected: the first with the read time, the second with the signed
		// time for instruction 7.
		Screen.waitFor(() -> server.rows("instructiondelivery").size() == 2, 10000);
		org.json.JSONObject signed = server.rows("instructiondelivery").get(1);
		assertTrue(server.rows("instructiondelivery").get(0).has("IND_TIME_READ") && signed.has("IND_TIME_SIGNED"));
		assertEquals("7", signed.getString("IND_INS_ID"));
		assertFalse(MySQLiteHelper.getInstance().getInstructions().get(0).get("INS_TIME_SIGNED").isEmpty());
		assertTrue(rowText().startsWith("Sicherheitsunterweisung Gelesen am"));
	}

	@Test
	public void swipedInstructionIsDeleted() throws Exception {
		open("TYPE", "INSTRUCTION", "INS_ID", "8", "INS_FILENAME", "sicherheit.pdf", "INS_NEEDS_SIGN", "N", "INFO", "Sicherheitsunterweisung");
		View row = list.getChildAt(0);
		// The touch runs along the middle of row 0, from x 10 to 200 to 400 within 40 ms, which
		// makes it a horizontal swipe.
		int y = row.getTop() + row.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 400, y, 0));
		Screen.idle();
		View delete = list.getChildAt(0).findViewById(R.id.btnDelete);
		// The swipe reveals the row's delete button. Its click removes the row and every stored
		// instruction, after which getInstructions gives null rather than an empty list.
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		Screen.idle();
		assertEquals(0, list.getCount());
		assertNull(MySQLiteHelper.getInstance().getInstructions());
	}

	static final String DUPLICATE = "Auftrag 1005 mit ähnlichen Daten wurde gefunden!";

	private void faxToDuplicateQuestion() throws Exception {
		open("TYPE", "FAX", "FAX_FILENAME", "fax_0815.pdf", "INFO", "Fax%20Allianz");
		// Accepting the viewer leads to the question whether to create a new order; confirming it
		// makes the app look for similar orders, and it asks about 1005.
		shadowOf(a).receiveResult(openFirst().intent, Activity.RESULT_OK, null);
		User.ok(Screen.shown(a.getString(R.string.MsgInsCreateNewTask)));
		Screen.waitFor(() -> Screen.shown(DUPLICATE) != null, 10000);
	}

	@Test
	public void faxIsFiledToTheSimilarOrder() throws Exception {
		faxToDuplicateQuestion();
		User.ok(Screen.shown(DUPLICATE));
		Screen.waitFor(() -> Screen.shown("Dokument wurde zu bestehendem Auftrag abgelegt") != null, 10000);
		assertTrue(server.file("auftrag/1005/fax_0815.pdf").isFile());
		// Filing moves the fax out of the inbox folder and into the order's folder.
		assertFalse(server.file("eingang/fax_0815.pdf").exists());
	}

	@Test
	public void faxThatCannotBecomeAnOrderSaysSo() throws Exception {
		open("TYPE", "FAX", "FAX_FILENAME", "fax_0815.pdf", "INFO", "Fax%20Allianz");
		shadowOf(a).receiveResult(openFirst().intent, Activity.RESULT_OK, null);
		// The backend goes down after the viewer step, so the create request fails and a warning
		// starting with Achtung: is shown.
		server.down();
		User.ok(Screen.shown(a.getString(R.string.MsgInsCreateNewTask)));
		Screen.waitFor(() -> Screen.shown("Achtung: ") != null, 10000);
	}

	@Test
	public void faxBecomesANewOrderOfTheDriver() throws Exception {
		faxToDuplicateQuestion();
		((android.app.AlertDialog) Screen.shown(DUPLICATE)).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
		Screen.waitFor(() -> Screen.shown(a.getString(R.string.MsgInsTaskCreated)) != null, 10000);
		assertEquals("1", server.order(1009).getString("AUF_FHR_ID"));
		assertTrue(server.file("auftrag/1009/fax_0815.pdf").isFile());
	}
}
