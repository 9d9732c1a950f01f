/*
 * Exercises the completion page of an activated order. erl() swipes to that page and gives its
 * current view. draw and tapAreas long-press a drawing button, build the started pad activity from
 * its intent, feed it touch events, save it and pass its result code back to the main activity.
 * select, dialogOf, sql and find read spinner positions, tagged dialogs, local scalars and server
 * rows. Each test starts a fresh backend and activates an order, then checks entries, drawings,
 * expenses, cash, addresses, finishing and the order form, both in the local tables and, by
 * polling, in what the server receives.
 */
package de.lorreza.et.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import de.lorreza.et.MainActivity;
import de.lorreza.et.Screen;
import de.lorreza.et.User;
import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.et.base.Parameter;
import de.lorreza.lib.R;

@RunWith(RobolectricTestRunner.class)
public class CompletionTest {
	backend.Backend server;

	@Before public void up() throws Exception { server = backend.Backend.start(0); }
	@After public void down() { server.stop(); Screen.clean(); }

	/**
	 * Swipes again on each call and looks the view up anew, so callers get the current page after
	 * redraws or a recreate.
	 */
	static View erl() {
		return User.page(TowingFragment.POS_ERL).getView();
	}

	/** Long-presses the sketch or signature, draws a stroke and saves; the result goes back as the framework gives it. */
	static void draw(MainActivity a, int button, Class<? extends Activity> cls) throws Exception {
		User.longPress(erl().findViewById(button));
		Intent started = Screen.waitForStarted(cls, 10000);
		// Robolectric doesn't launch the started activity, so the pad is built from the captured
		// intent.
		Activity pad = Robolectric.buildActivity(cls, started).setup().get();
		View view = pad.findViewById(R.id.myView);
		// One stroke from (20,20) to (150,90), with events at 0, 50 and 100 ms.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 150, 90, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 150, 90, 0));
		pad.findViewById(R.id.BtnSubmit).performLongClick();
		// The long press on save must finish the pad before its result code is read.
		assertTrue(pad.isFinishing());
		// The pad's result code goes back with null data, as the framework would deliver it.
		shadowOf(a).receiveResult(started, shadowOf(pad).getResultCode(), null);
		Screen.idle();
	}

	/** Long-presses the sketch, taps the points x, y, ... (area mode fills the area there) and saves; gives the damage code. */
	static int tapAreas(MainActivity a, int... xy) throws Exception {
		User.longPress(erl().findViewById(R.id.BtnAuto));
		Intent started = Screen.waitForStarted(DamageDrawingActivity.class, 10000);
		Activity pad = Robolectric.buildActivity(DamageDrawingActivity.class, started).setup().get();
		// Each x,y pair is a single ACTION_DOWN at that point; with no pairs nothing is tapped,
		// and an odd count overruns the array.
		for (int i = 0; i < xy.length; i += 2) pad.findViewById(R.id.myView).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, xy[i], xy[i + 1], 0));
		pad.findViewById(R.id.BtnSubmit).performLongClick();
		shadowOf(a).receiveResult(started, shadowOf(pad).getResultCode(), null);
		Screen.idle();
		// The code is read after saving, from the pad's own view.
		return ((SignatureView) pad.findViewById(R.id.myView)).getDamageCode(); // the result the pad gives (the host's media store fails first)
	}

	static void select(Spinner sp, String text) {
		int i = 0;
		while (!text.equals(sp.getItemAtPosition(i).toString())) i++;
		sp.setSelection(i);
	}

	static Dialog dialogOf(MainActivity a, String tag) {
		return ((DialogFragment) a.getFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	static String sql(String q) {
		return MySQLiteHelper.getInstance().getScalar(q);
	}

	static JSONObject find(List<JSONObject> rows, String key, String val) {
		for (JSONObject r : rows) if (val.equals(r.optString(key))) return r;
		// A failing lookup names the key, the value and all rows, so the test output shows what
		// the server held.
		throw new AssertionError("no row " + key + "=" + val + " in " + rows);
	}

	@Test
	public void checklistKeepsEntriesSketchAndSignature() throws Exception {
		MainActivity a = Order.activate(server, "fahrer1", "geheim1", 1002);
		// Set before the drawings, to check that it survives the page being redrawn.
		Screen.find(Order.row(erl(), "Kilometerstand"), EditText.class).setText("12345"); // kept when the drawings redraw the page
		draw(a, R.id.BtnAuto, DamageDrawingActivity.class);
		draw(a, R.id.BtnUnterschrift, SignatureActivity.class);
		Screen.find(Order.row(erl(), "Bemerkung"), EditText.class).setText("Hof hinten");
		Screen.find(Order.row(erl(), "Kunde anwesend"), Button.class).performClick();
		((CheckBox) Order.row(erl(), "Fahrzeug verschlossen")).performClick();
		select(Screen.find(Order.row(erl(), "Übergabe an"), Spinner.class), "Halter");
		User.longPress(Order.row(erl(), "Abgabe bei Filiale").findViewById(R.id.etxt_value));
		Screen.find(Screen.dialog().getWindow().getDecorView(), AutoCompleteTextView.class).setText("Filiale Spandau");
		User.ok(Screen.dialog());
		// The sketch is saved under DIR_SIGNATURE and the signature under DIR_APPL, each named
		// after order 1002.
		assertTrue(new File(Parameter.DIR_SIGNATURE + "auftrag_1002_damage_SKIZZE.jpg").isFile());
		assertTrue(new File(Parameter.DIR_APPL + "auftrag_1002_signature_KUNDE.jpg").isFile());

		// Swiping away from the page is what saves the entries to auftragerledigt.
		User.page(TowingFragment.POS_PCD); // the completion page goes and keeps what was entered
		String answers = "select group_concat(AUE_AED_ID || '=' || AUE_RESULT) from auftragerledigt where AUE_AUF_ID = 1002 and AUE_AED_ID in (5, 15, 16, 17, 18, 22)";
		// group_concat joins the id=result pairs with commas; the button and the checkbox are
		// stored as "J".
		assertEquals("5=12345,15=Hof hinten,16=J,17=J,18=1,22=Filiale Spandau", sql(answers));
		assertEquals("12345", Screen.find(Order.row(erl(), "Kilometerstand"), EditText.class).getText().toString());
	}

	/**
	 * Fixes the screen size so the tapped points fall inside the sketch's areas.
	 */
	@Test @Config(qualifiers = "w480dp-h800dp") // the sketch's areas lie within the pad
	public void damageAreasGiveOneBitEachAndANewSketchStartsWithNone() throws Exception {
		MainActivity a = Order.activate(server, "fahrer1", "geheim1", 1002);
		// Set before the pad opens, so taps pick areas instead of drawing.
		MySQLiteHelper.getInstance().setSettings("MOBILE_DAMAGE_FREE_DRAW", "N");
		// Two taps in the second column give the bits 16 and 32, so the code is 48.
		assertEquals(16 + 32, tapAreas(a, 150, 100, 150, 200)); // second column, first and second row
		// A plain click, not a long press, leaves the saved drawing, so the next pad starts with
		// no area: no taps give 0.
		erl().findViewById(R.id.BtnAuto).performClick(); // from the saved drawing on to a new car sketch
		assertEquals(0, tapAreas(a));
	}

	@Test
	public void signaturePadDrawsTheSketchItIsGiven() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), SignatureActivity.class).putExtra("FILENAME", "x").putExtra("IMAGE", 1);
		Activity pad = Robolectric.buildActivity(SignatureActivity.class, i).setup().get();
		// With IMAGE given, the drawing view takes a positive height.
		assertTrue(pad.findViewById(R.id.myView).getLayoutParams().height > 0); // sized to the sketch
	}

	@Test
	public void expenseWithReceiptCashAndAddressArePosted() throws Exception {
		MainActivity a = Order.activate(server, "fahrer1", "geheim1", 1002);
		Screen.find(Order.row(erl(), "Bemerkung"), EditText.class).setText("Hof hinten"); // kept when the dialogs redraw the page
		// Opens the expense dialog, found by its fragment tag.
		User.longPress(Screen.find(Order.row(erl(), "Auslagen"), Button.class));
		Dialog pay = dialogOf(a, "Weitere Auslage");
		pay.findViewById(R.id.BtnReceipt).performClick();
		Intent started = Screen.waitForStarted(CameraActivity.class, 10000);
		CameraActivity cam = Robolectric.buildActivity(CameraActivity.class, started).setup().get();
		cam.findViewById(R.id.buttonClick).performClick();
		// Reports a successful autofocus on the shadow camera, which takes the picture for the
		// receipt.
		shadowOf(cam.mCamera).invokeAutoFocusCallback(true, cam.mCamera);
		cam.onBackPressed();
		// The camera closes with RESULT_CANCELED and no data, yet the receipt counts for the next
		// expense.
		shadowOf(a).receiveResult(started, Activity.RESULT_CANCELED, null);
		((EditText) pay.findViewById(R.id.etAmount)).setText("12.50");
		((EditText) pay.findViewById(R.id.etReason)).setText("Parkgebühr");
		pay.findViewById(R.id.BtnPaySave).performClick();
		((EditText) pay.findViewById(R.id.etAmount)).setText("3");
		((EditText) pay.findViewById(R.id.etReason)).setText("Maut");
		// The receipt was used by the 12.50 expense, so this one is refused and not stored.
		pay.findViewById(R.id.BtnPaySave).performClick(); // the receipt was the first one's
		Screen.idle();
		assertTrue(Screen.dialogText().contains(a.getString(R.string.PaymentMsgReceiptMissing)));
		User.ok(Screen.dialog());
		pay.findViewById(R.id.BtnPayBack).performClick();
		Screen.idle();
		// SQLite's sum gives 12.5, not 12.50.
		assertEquals("12.5", sql("select sum(AUS_BETRAG) from auslagen where AUS_AUF_ID = 1002"));
		Screen.waitFor(() -> !server.rows("auslagen").isEmpty(), 10000);
		JSONObject paid = server.rows("auslagen").get(0);
		assertEquals("1002", paid.getString("AUS_AUF_ID"));
		// The posted receipt name starts with the order's prefix and ends in .jpg.
		assertTrue(paid.getString("AUS_IMG_NAME").matches("auftrag_1002_auslagen_.*\\.jpg"));
		assertEquals("EUR", paid.getString("AUS_CURRENCY"));

		User.longPress(Screen.find(Order.row(erl(), "Kassiert"), Button.class));
		// The cash dialog's EditTexts in layout order: index 0 is the amount and index 2 the
		// remark; index 1 is left empty.
		List<EditText> cash = Screen.all(Screen.dialog().getWindow().getDecorView(), EditText.class);
		cash.get(0).setText("80");
		cash.get(2).setText("passt");
		User.ok(Screen.dialog());
		// The amount is stored as "80.0", and the server gets the remark as "BAR: passt".
		assertEquals("80.0", MySQLiteHelper.getInstance().getAuftragsValue(1002, "AUF_INKASSO"));
		Screen.waitFor(() -> "BAR: passt".equals(server.order(1002).optString("AUF_INKASSO_BEMERKUNG")), 10000);
		assertEquals("80.0", server.order(1002).getString("AUF_INKASSO"));

		User.longPress(Screen.find(Order.row(erl(), "Adressen"), Button.class));
		a.recreate(); // turned: the dialog comes back with the page behind it
		Screen.idle();
		// After recreate the old activity is gone, so the dialog is taken from
		// MainActivity.INSTANCE.
		Dialog adr = dialogOf(MainActivity.INSTANCE, "Weitere Adressen");
		select(adr.findViewById(R.id.spaddresstype), "Werkstatt");
		((EditText) adr.findViewById(R.id.adr_lastname)).setText("Schulz");
		((EditText) adr.findViewById(R.id.adr_city)).setText("Berlin");
		adr.findViewById(R.id.BtnAdrSave).performClick();
		adr.findViewById(R.id.BtnAdrBack).performClick();
		Screen.idle();
		assertEquals("1", sql("select count(*) from auftragadressen where AAD_AUF_ID = 1002 and AAD_LASTNAME = 'Schulz'"));
		// The server holds two address rows; the new one is picked out by ATG_LASTNAME, and the
		// type "Werkstatt" arrives as "4".
		Screen.waitFor(() -> server.rows("adressen").size() == 2, 10000);
		JSONObject added = find(server.rows("adressen"), "ATG_LASTNAME", "Schulz");
		assertEquals("1002", added.getString("AAD_AUF_ID"));
		assertEquals("4", added.getString("AAD_ADRESSART"));

		// The expense row shows the saved amount with two decimals; the address row shows the
		// count followed by two spaces.
		assertEquals("12.50", ((TextView) Order.row(erl(), "Auslagen").findViewById(R.id.TvInfo)).getText().toString().trim());
		assertEquals("1  Einträge", ((TextView) Order.row(erl(), "Adressen").findViewById(R.id.TvInfo)).getText().toString());
		assertEquals("Hof hinten", Screen.find(Order.row(erl(), "Bemerkung"), EditText.class).getText().toString());
	}

	@Test
	public void finishPostsAnswersAndStatusUploadsSignatureAndRemovesOrder() throws Exception {
		MainActivity a = Order.activate(server, "fahrer1", "geheim1", 1002);
		draw(a, R.id.BtnUnterschrift, SignatureActivity.class);
		Screen.find(Order.row(erl(), "Kilometerstand"), EditText.class).setText("12345");
		User.longPress(Order.row(erl(), "Abgabe bei Filiale").findViewById(R.id.etxt_value));
		Screen.find(Screen.dialog().getWindow().getDecorView(), AutoCompleteTextView.class).setText("Filiale Nord+Süd");
		User.ok(Screen.dialog());
		// Finishing first asks for confirmation, and only the OK below starts it.
		User.longPress(erl().findViewById(R.id.BtnAuftragErledigen));
		assertTrue(Screen.dialogText().contains(a.getString(R.string.MsgFinishTaskQuestion)));
		User.ok(Screen.dialog());

		// Once confirmed, the order reaches status 5 on the server, the answers and a status "8"
		// row for it are posted, and the signature is uploaded.
		Screen.waitFor(() -> "5".equals(server.order(1002).optString("AUF_STA_ID")), 10000);
		assertEquals("12345", find(server.rows("erledigt"), "AUE_CODE", "KM").getString("AUE_RESULT"));
		assertEquals("Filiale Nord+Süd", find(server.rows("erledigt"), "AUE_CODE", "FIL").getString("AUE_RESULT"));
		Screen.waitFor(() -> server.rows("fahrerstatus").stream().anyMatch(r -> "8".equals(r.optString("AFS_FST_ID")) && "1002".equals(r.optString("AFS_AUF_ID"))), 10000);
		Screen.waitFor(() -> server.file("mobile/auftrag_1002_signature_KUNDE.jpg").isFile(), 10000);
		// The order row is then deleted locally and the current-order setting is reset to 0.
		Screen.waitFor(() -> "0".equals(sql("select count(*) from auftrag where AUF_ID = 1002")), 10000);
		assertEquals(0, MySQLiteHelper.getInstance().getSettingsInt(MySQLiteHelper.SETTING_CURRENT_AUFTRAG));
	}

	@Test
	public void orderFormIsOpenedAndTransportRequested() throws Exception {
		// Set on the server before the app logs in.
		server.setParameter("MOBILE_TCS_INSTALLATION", "J");
		Order.activate(server, "fahrer1", "geheim1", 1002);
		Screen.find(Order.row(erl(), "Kilometerstand"), EditText.class).setText("12345");
		User.longPress(erl().findViewById(R.id.BtnAuftragForm));
		Intent[] viewer = new Intent[1];
		// The lambda can't assign a local, so the one-element array carries the unwrapped intent
		// out; each poll drains one started activity until a chooser appears.
		Screen.waitFor(() -> {
			Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (i != null && Intent.ACTION_CHOOSER.equals(i.getAction())) viewer[0] = i.getParcelableExtra(Intent.EXTRA_INTENT);
			return viewer[0] != null;
		}, 15000);
		assertEquals("application/pdf", viewer[0].getType());
		// The viewer's file begins with the PDF magic bytes.
		assertTrue(new String(Files.readAllBytes(new File(viewer[0].getData().getPath()).toPath())).startsWith("%PDF"));
		// Opening the form also posts the current entries to the server's showform rows.
		assertEquals("12345", find(server.rows("showform"), "AUE_CODE", "KM").getString("AUE_RESULT"));
		assertEquals(View.VISIBLE, erl().findViewById(R.id.BtnSendMail).getVisibility());

		User.longPress(erl().findViewById(R.id.BtnTransportRequest));
		// The transport request is stored locally as "J", then posted along with a status "1050"
		// row for the order.
		assertEquals("J", MySQLiteHelper.getInstance().getAuftragsValue(1002, "AUF_TCS_TRANSPORT_REQ"));
		Screen.waitFor(() -> "J".equals(server.order(1002).optString("AUF_TCS_TRANSPORT_REQ")), 10000);
		Screen.waitFor(() -> server.rows("fahrerstatus").stream().anyMatch(r -> "1050".equals(r.optString("AFS_FST_ID")) && "1002".equals(r.optString("AFS_AUF_ID"))), 10000);
	}

	@Test
	public void mandatoryExpensesBlockFinishingAndNeedAReceipt() throws Exception {
		MainActivity a = Order.activate(server, "fahrer2", "geheim2", 1004);
		// OK closes the prompt shown on activation.
		User.ok(Screen.dialog()); // no vehicle chosen
		User.longPress(erl().findViewById(R.id.BtnAuftragErledigen));
		// Finishing is refused while mandatory expenses are missing.
		assertTrue(Screen.dialogText().contains(a.getString(R.string.MsgRefMissingAuslagen)));
		User.ok(Screen.dialog());
		a.recreate(); // turned: the dialog comes back with the page behind it
		Screen.idle();
		// The expense dialog comes back on the recreated activity, so it is found through
		// INSTANCE.
		Dialog pay = dialogOf(MainActivity.INSTANCE, "Weitere Auslage");
		((EditText) pay.findViewById(R.id.etAmount)).setText("45");
		((EditText) pay.findViewById(R.id.etReason)).setText("Tanken");
		pay.findViewById(R.id.BtnPaySave).performClick();
		Screen.idle();
		// Saving without a receipt is refused: no expense is stored locally or on the server, and
		// the order's status stays "4".
		assertTrue(Screen.dialogText().contains(a.getString(R.string.PaymentMsgReceiptMissing)));
		assertEquals("0", sql("select count(*) from auslagen"));
		assertEquals("4", server.order(1004).getString("AUF_STA_ID"));
		assertTrue(server.rows("erledigt").isEmpty() && server.rows("auslagen").isEmpty());
	}
}
