/*
 * Checks the first start of the app against a local backend. The setup dialog must store the host
 * and ports. A correct login keeps a session, posts driver status 1 and offers to clear old
 * archive files. A wrong password shows the server's message and leaves no session. The User
 * helpers drive setup and login through the app's own dialogs.
 */
package de.lorreza.et;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import de.lorreza.et.base.HttpTask;
import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.et.base.Parameter;
import de.lorreza.lib.R;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	backend.Backend server;

	@Before public void up() throws Exception { server = backend.Backend.start(0); }
	@After public void down() { server.stop(); }

	@Test
	public void setupStoresHostAndPortsAndAsksForLogin() throws Exception {
		Screen.launch(ETMainActivity.class);
		User.setup(server.port());
		assertEquals("127.0.0.1", User.pref("host"));
		// The notification port is stored as the server port plus 2, so a backend on port 8080
		// gives 8082.
		assertEquals(String.valueOf(server.port() + 2), User.pref("port_notification"));
		// After setup the login dialog is open, shown by its user field being visible.
		assertEquals(android.view.View.VISIBLE, Screen.dialog().findViewById(de.lorreza.lib.R.id.txtUser).getVisibility());
	}

	@Test
	public void loginKeepsSessionAndPostsStatusOne() throws Exception {
		File old = new File(Parameter.DIR_ARCHIVE + "auftrag_1001_alt.jpg");
		old.getParentFile().mkdirs();
		// The file's time is set eight days back (691200000 ms), past the seven-day limit, so it
		// counts as an old archive file.
		assertTrue(old.createNewFile() && old.setLastModified(System.currentTimeMillis() - 8 * 24 * 3600 * 1000L));
		MainActivity a = User.start(server, "fahrer1", "geheim1");
		assertTrue(HttpTask.isLoggedIn(a));
		Screen.waitFor(() -> !server.rows("fahrerstatus").isEmpty(), 10000);
		assertEquals("1", server.rows("fahrerstatus").get(0).getString("AFS_FST_ID"));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Login erfolgreich"));
		// The login also stores vehicle 1 as the current vehicle.
		assertEquals("1", MySQLiteHelper.getInstance().getSettings(MySQLiteHelper.SETTING_CURRENT_FAHRZEUG));
		// archive files older than seven days are offered for deletion
		String offer = a.getString(R.string.MsgDeletingArchive, 1);
		Screen.waitFor(() -> Screen.shown(offer) != null, 10000);
		User.ok(Screen.shown(offer));
		Screen.waitFor(() -> !old.exists(), 10000);
	}

	@Test
	public void wrongPasswordShowsServerMessageAndNoSession() throws Exception {
		MainActivity a = Screen.launch(ETMainActivity.class);
		User.setup(server.port());
		User.typeLogin("fahrer1", "falsch");
		// The error arrives in a DialogActivity, whose MESSAGE extra carries the server's text.
		android.content.Intent shown = Screen.waitForStarted(de.lorreza.et.base.DialogActivity.class, 10000);
		assertTrue(shown.getStringExtra("MESSAGE").contains("Passwort"));
		assertFalse(HttpTask.isLoggedIn(a));
	}
}
