/*
 * Tests the order screens on the logged-in driver's activity a and its server. They cover the
 * order list and its refresh, the details page and editing, new orders posted online or held under
 * a temporary negative id while the server is down, length checks, the page order setting, and the
 * choice of vehicle by spinner or NFC tag. form() long-presses a button on a pager page, waits for
 * the AuftragAnlegenActivity intent and builds that activity. type() finds a form field by its
 * label through Tasks.field.
 */
package de.lorreza.et;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.et.base.Parameter;
import de.lorreza.et.main.AufgabenDetailsFragment;
import de.lorreza.et.main.AuftragAnlegenActivity;
import de.lorreza.et.main.TowingFragment;
import de.lorreza.lib.R;

/** J5 vehicle, J6 order list, J9 details and edit, J10 create order. */
@RunWith(RobolectricTestRunner.class)
public class TaskScreenTest extends LoggedInDriver {
	@Test
	public void listShowsDriversOrdersAndRefreshFetchesNewOnes() throws Exception {
		ListView lv = (ListView) User.page(TowingFragment.POS_LST).getView().findViewById(R.id.lvAuftragliste);
		assertEquals(2, lv.getCount());
		assertTrue(Tasks.rowTexts(lv), Tasks.rowTexts(lv).contains("Auftrag: 1002 Kennzeichen: B-AB 5678"));
		// The icon of row 1 is compared through the resource id found by the name sta_1.
		assertEquals(a.getResources().getIdentifier("sta_1", "drawable", a.getPackageName()),
				shadowOf(((ImageView) lv.getAdapter().getView(1, null, lv).findViewById(R.id.imgStatus)).getDrawable()).getCreatedFromResId());
		// Order 1005 is assigned only after the login, so the refresh must fetch it and the list
		// grows from two rows to three.
		server.assignOrder(1005, 1);
		User.longPress(User.page(TowingFragment.POS_LST), R.id.BtnRefresh);
		Screen.waitFor(() -> lv.getCount() == 3, 10000);
		assertEquals("B-CD 9012", Tasks.local(1005, "AUF_AMTL_KENNZEICHEN"));
	}

	/** Opens the order form from a long-press and gives it; the form of a new order has no AUF_ID. */
	Activity form(int button, int page) throws Exception {
		User.longPress(User.page(page), button);
		Intent i = Screen.waitForStarted(AuftragAnlegenActivity.class, 10000);
		return Robolectric.buildActivity(AuftragAnlegenActivity.class, i).setup().get();
	}

	void type(Activity f, String label, String text) {
		((EditText) Tasks.field(f, label)).setText(text);
	}

	@Test
	public void detailsShowOrderAndEditPostsChangedField() throws Exception {
		// Row menu entry 0 activates order 1001, so the details page lists its data.
		User.rowMenu(a, 1001, 0);
		ListView details = (ListView) User.page(TowingFragment.POS_DET).getView().findViewById(R.id.lvAufgabe);
		assertTrue(Tasks.rowTexts(details).contains("Peter Schmidt"));
		Activity f = form(R.id.BtnAuftragBearbeiten, TowingFragment.POS_DET);
		type(f, "Kunde", "Petra Schmidt");
		f.findViewById(R.id.BtnSave).performLongClick();
		// A field left untouched, such as the latitude, is expected to keep its value on the
		// server after the edit.
		Screen.waitFor(() -> "Petra Schmidt".equals(server.order(1001).optString("AUF_KUNDE")), 10000);
		assertEquals("52.5219", server.order(1001).getString("AUF_SCHADENSORT_LAT"));
		assertEquals("Petra Schmidt", Tasks.local(1001, "AUF_KUNDE"));
	}

	@Test
	public void newOrderIsPostedAndGetsTheServersId() throws Exception {
		User.longPress(User.page(TowingFragment.POS_BTN), R.id.BtnAuftragNeu);
		Intent i = Screen.waitForStarted(AuftragAnlegenActivity.class, 10000);
		// recreate() rebuilds the form once, as a turn of the device would, before it is filled
		// in.
		Activity f = Robolectric.buildActivity(AuftragAnlegenActivity.class, i).setup().recreate().get(); // turned once
		((Spinner) Tasks.field(f, "Auftragsart")).setSelection(1);
		type(f, "Kennzeichen", "B-NE 42");
		f.findViewById(R.id.BtnSave).performLongClick();
		// 1009 is the id the server is expected to assign; afterwards no local order may keep a
		// negative temporary id.
		Screen.waitFor(() -> "B-NE 42".equals(Tasks.local(1009, "AUF_AMTL_KENNZEICHEN")), 10000);
		assertEquals("B-NE 42", server.order(1009).getString("AUF_AMTL_KENNZEICHEN"));
		assertEquals("1", server.order(1009).getString("AUF_FHR_ID"));
		assertEquals(0, MySQLiteHelper.getInstance().getScalarInt("select count(*) from auftrag where AUF_ID < 0"));
	}

	@Test
	public void newOrderWhileServerIsDownKeepsTemporaryIdUntilResent() throws Exception {
		server.down();
		Activity f = form(R.id.BtnAuftragNeu, TowingFragment.POS_BTN);
		type(f, "Kennzeichen", "B-NE 43");
		f.findViewById(R.id.BtnSave).performLongClick();
		// With the server down, the save is expected to show the stored-locally toast and keep the
		// order under a negative AUF_ID.
		Screen.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith(a.getString(R.string.MsgStoredLocally)), 10000);
		int tmp = MySQLiteHelper.getInstance().getScalarInt("select AUF_ID from auftrag where AUF_ID < 0");
		assertEquals("B-NE 43", Tasks.local(tmp, "AUF_AMTL_KENNZEICHEN"));
		server.up();
		// Row menu entry 4 resends the order; the server is expected to hold it as 1009 and to
		// have no 1010, so it is not sent twice.
		User.rowMenu(a, tmp, 4);
		Screen.waitFor(() -> a.getString(R.string.MsgTaskTransferred).equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertEquals("B-NE 43", server.order(1009).getString("AUF_AMTL_KENNZEICHEN"));
		assertNull(server.order(1010));
	}

	@Test
	public void fieldOfWrongLengthIsRefusedAndNothingPosted() throws Exception {
		Activity f = form(R.id.BtnAuftragNeu, TowingFragment.POS_BTN);
		EditText plate = (EditText) Tasks.field(f, "Kennzeichen");
		plate.requestFocus();
		// Two characters are below the minimum of 4 named in the expected message.
		plate.setText("B1");
		f.findViewById(R.id.BtnSave).performLongClick();
		Screen.idle();
		assertTrue(Screen.dialogText(), Screen.dialogText().contains("Kennzeichen: Länge muss zwischen 4 und 12 liegen!"));
		// The form stays open, and 1009 never reaching the server shows that nothing was posted.
		assertFalse(f.isFinishing());
		assertNull(server.order(1009));
	}

	@Test
	public void pageOrderWithSomePagesShowsEachAtItsPlace() throws Exception {
		// The setting names two pages; after a fresh launch PAGE_COUNT is expected to be 2, with
		// POS_DET pointing at the details fragment.
		MySQLiteHelper.getInstance().setSettings("MOBILE_SEITEN_ANORDNUNG", "LST,DET");
		Screen.launch(ETMainActivity.class);
		assertEquals(2, TowingFragment.PAGE_COUNT);
		assertTrue(User.page(TowingFragment.POS_DET) instanceof AufgabenDetailsFragment);
	}

	@Test
	public void vehicleIsChosenInActionBarOrByNfcTag() throws Exception {
		Spinner sp = (Spinner) a.findViewById(R.id.spfahrzeug);
		sp.setSelection(2);
		// Choosing spinner position 2 is expected to link the driver to vehicle 2 on the server
		// and in the local current-vehicle setting.
		Screen.waitFor(() -> "1".equals(server.vehicleStatus(2).optString("FHR_ID")), 10000);
		assertEquals(2, MySQLiteHelper.getInstance().getSettingsInt(MySQLiteHelper.SETTING_CURRENT_FAHRZEUG));
		// usenfc is switched on before any tag is delivered to onNewIntent.
		a.getSharedPreferences(Parameter.PREFERENCE_NAME, 0).edit().putBoolean("usenfc", true).commit();
		a.onNewIntent(tag("B-ET 103"));
		Screen.waitFor(() -> "1".equals(server.vehicleStatus(3).optString("FHR_ID")), 10000);
		assertEquals(3, MySQLiteHelper.getInstance().getSettingsInt(MySQLiteHelper.SETTING_CURRENT_FAHRZEUG));
		a.onNewIntent(tag("HH-XX 1"));
		Screen.idle();
		// An unknown plate is expected to produce a dialog with the missing-vehicle message, a
		// colon, a line break and the plate.
		assertTrue(Screen.dialogText(), Screen.dialogText().contains(a.getString(R.string.MsgMainVehicleMissing) + ":\nHH-XX 1"));
	}

	static Intent tag(String plate) {
		// One text record in German carries the plate, inside the NDEF-discovered intent that
		// onNewIntent receives.
		NdefMessage m = new NdefMessage(NdefRecord.createTextRecord("de", plate));
		return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {m});
	}
}
