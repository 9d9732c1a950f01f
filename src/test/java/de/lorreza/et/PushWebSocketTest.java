/*
 * Tests push delivery over a WebSocket, reusing PushTest's static helpers for services, dialogs,
 * notifications and the database. A driver logs in, WebSocket mode is stored in the preferences,
 * and only then is the GPS service started. A pushed message must show as a dialog and a
 * notification while the socket reports itself connected. A pushed order, when declined and the
 * question confirmed, is freed on the server and removed locally.
 */
package de.lorreza.et;

import static de.lorreza.et.PushTest.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.lorreza.et.base.Parameter;
import de.lorreza.et.gps.WebSock;
import de.lorreza.lib.R;

/** Push mode WebSocket (its own class: the socket keeps reconnecting from statics after a test). */
@RunWith(RobolectricTestRunner.class)
public class PushWebSocketTest {
	backend.Backend server;

	@Before public void up() throws Exception { server = backend.Backend.start(0); }
	@After public void down() { server.stop(); }

	@Test
	public void webSocketShowsMessageAndPushesNewOrderThatIsDeclined() throws Exception {
		User.startSynced(server, "fahrer1", "geheim1");
		// The user has chosen WebSocket in the settings; the GPS service reads it when it starts.
		MainActivity.mContext.getSharedPreferences(Parameter.PREFERENCE_NAME, Context.MODE_PRIVATE).edit().putString("pushmode", "WebSocket").commit();
		startServices();
		server.pushMessage(1, "Bitte Zentrale anrufen");
		AlertDialog msg = waitForDialog("Bitte Zentrale anrufen");
		assertTrue(WebSock.getIsConnected());
		assertTrue(notified("Bitte Zentrale anrufen"));
		User.ok(msg);
		server.assignOrder(1005, 1);
		// The negative button declines the order, and a confirmation question follows that must
		// also be OK'd.
		waitForDialog("Neue Aufgabe").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		User.ok(waitForDialog(MainActivity.mContext.getString(R.string.MsgRejectTaskQuestion)));
		// A declined order goes back to status 2 without a driver and is gone from the local
		// table.
		Screen.waitFor(() -> "2".equals(server.order(1005).optString("AUF_STA_ID")), 10000);
		assertEquals("", server.order(1005).optString("AUF_FHR_ID"));
		assertNull(db().selectScalar("auftrag", "AUF_ID", "AUF_ID = 1005"));
	}
}
