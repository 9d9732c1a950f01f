/*
 * Drives the question-catalogue page. The helpers treat the first child of LLEntries as the
 * current question, fill it or press its buttons, then press forward. answers() filters the
 * server's fragenkatalogresponse rows by order and catalogue id into "id=response" strings. The
 * tests run a branching catalogue for order 1001 (including going back), check that a page without
 * an order has both step buttons disabled, and run a chosen catalogue where a failed condition
 * skips a question. Each test must set page before it calls any helper.
 */
package de.lorreza.et.main;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import de.lorreza.et.Screen;
import de.lorreza.et.User;
import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.lib.R;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {
	backend.Backend server;
	/**
	 * The task page's view; each test sets it after activating or logging in.
	 */
	View page;

	@Before public void up() throws Exception { server = backend.Backend.start(0); }
	@After public void down() { server.stop(); Screen.clean(); }

	/** The question asked last: the catalogue puts it on top. */
	View question() {
		return ((LinearLayout) page.findViewById(R.id.LLEntries)).getChildAt(0);
	}

	void type(String text) {
		// Fills the question's first EditText, then moves forward.
		Screen.find(question(), EditText.class).setText(text);
		next();
	}

	void answer(String button) {
		// Clicks each button in the question whose text matches, then moves forward even if none
		// matched.
		for (Button b : Screen.all(question(), Button.class)) if (b.getText().toString().equals(button)) b.performClick();
		next();
	}

	void next() {
		page.findViewById(R.id.btnForward).performClick();
		Screen.idle();
	}

	/** The answers the server keeps for the order and catalogue, as FKD_ID=response. */
	List<String> answers(String aufId, String fkaId) {
		List<String> l = new ArrayList<>();
		// optString gives "" for a missing key, so rows without these keys never match the ids
		// passed.
		for (JSONObject r : server.rows("fragenkatalogresponse"))
			if (aufId.equals(r.optString("FKR_AUF_ID")) && fkaId.equals(r.optString("FKR_FKA_ID"))) l.add(r.optString("FKR_FKD_ID") + "=" + r.optString("FKR_RESPONSE"));
		return l;
	}

	@Test
	public void orderCatalogueIsAnsweredAndSaved() throws Exception {
		Order.activate(server, "fahrer1", "geheim1", 1001);
		page = User.page(TowingFragment.POS_FKA).getView();
		assertTrue(Screen.has(question(), "Sind Personen verletzt?"));
		answer("Ja");
		assertTrue(Screen.has(question(), "Wie viele Personen sind verletzt?"));
		// Back returns to the first question; the next() after it moves forward again without
		// re-answering.
		page.findViewById(R.id.btnBack).performClick();
		assertTrue(Screen.has(question(), "Sind Personen verletzt?"));
		next();
		type("2");
		// This question appears for this order's client only.
		assertTrue(Screen.has(question(), "ADAC-Mitgliedsnummer")); // for this client only
		type("A123");
		// Forward with no input; the posted answers show it as 4=Ja.
		next(); // fahrbereit: Ja
		assertTrue(Screen.has(question(), "Kilometerstand"));
		type("54321");
		next(); // Bemerkung
		// On the last question, the forward button reads "Fertig".
		assertEquals("Fertig", ((Button) page.findViewById(R.id.btnForward)).getText().toString());
		next();

		Screen.waitFor(() -> answers("1001", "1").size() == 6, 10000);
		// Six answers are posted for question ids 1, 2, 3, 4, 7 and 8, in that order; the button
		// answer to the first question is stored as "J".
		assertEquals("[1=J, 2=2, 3=A123, 4=Ja, 7=54321, 8=]", answers("1001", "1").toString());
		Screen.waitFor(() -> MySQLiteHelper.getInstance().isFragenkatalogResponseSaved(1001, 1), 10000);
		// The kilometre answer is also written into the order's AUF_KM_STAND, locally and then on
		// the server.
		assertEquals("54321", MySQLiteHelper.getInstance().getAuftragsValue(1001, "AUF_KM_STAND"));
		Screen.waitFor(() -> "54321".equals(server.order(1001).optString("AUF_KM_STAND")), 10000);
	}

	@Test
	public void withoutOrderTheCatalogueOffersNoStep() throws Exception {
		User.loginAgain(server, "fahrer1", "geheim1", false);
		page = User.page(TowingFragment.POS_FKA).getView();
		assertFalse(page.findViewById(R.id.btnForward).isEnabled());
		assertFalse(page.findViewById(R.id.btnBack).isEnabled());
	}

	@Test
	public void chosenCatalogueSkipsQuestionWhoseConditionFails() throws Exception {
		Order.activate(server, "fahrer1", "geheim1", 1002);
		page = User.page(TowingFragment.POS_FKA).getView();
		page.findViewById(R.id.btnSelect).performClick();
		Screen.idle();
		// Row 0 of the selection dialog picks the catalogue.
		User.click(((AlertDialog) Screen.dialog()).getListView(), 0); // Fahrzeugübergabe
		type("Herr Braun");
		answer("Nein"); // Schlüssel übergeben? - Anzahl Schlüssel only for SCHL=J
		// "Nein" fails the condition of the key-count question, so the question just answered is
		// already the last and forward reads "Fertig".
		assertEquals("Fertig", ((Button) page.findViewById(R.id.btnForward)).getText().toString());
		assertFalse(Screen.has(page, "Anzahl Schlüssel"));
		next();
		Screen.waitFor(() -> answers("1002", "2").size() == 2, 10000);
		// Only the two questions that were shown have answers on the server.
		assertEquals("[11=Herr Braun, 12=N]", answers("1002", "2").toString());
	}
}
