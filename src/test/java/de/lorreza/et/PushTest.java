package de.lorreza.et;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;

import de.lorreza.et.base.DialogActivity;
import de.lorreza.et.base.DialogAdacAlarm;
import de.lorreza.et.base.HttpTask;
import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.et.gps.ChatService;
import de.lorreza.et.gps.GPSLogService;
import de.lorreza.lib.R;

/** Pushes over the long-poll, the WebSocket and GCM: messages, new orders, ADAC alarms, an ended session. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	backend.Backend server;

	@Before public void up() throws Exception { server = backend.Backend.start(0); }
	@After public void down() {
		stopServices();
		server.stop();
	}

	@Test
	public void longPollPushesNewOrderThatIsAcceptedAndNotNotifiedAgain() throws Exception {
		User.startSynced(server, "fahrer1", "geheim1");
		startServices();
		server.assignOrder(1005, 1);
		AlertDialog d = waitForDialog("Neue Aufgabe");
		assertEquals("Olaf Braun", db().selectScalar("auftrag", "AUF_KUNDE", "AUF_ID = 1005"));
		server.assignOrder(1006, 1); // a second order while the first one's dialog is open
		Screen.waitFor(() -> {
			runServices();
			return Screen.dialog() != null && Screen.dialog() != d;
		}, 20000);
		User.ok(d);
		Screen.waitFor(() -> "4".equals(server.order(1005).optString("AUF_STA_ID")), 10000);
		assertEquals("3", server.order(1006).optString("AUF_STA_ID"));
		// The same assignment comes again over GCM after it was answered: no notification.
		gcm("TYPE", "AUFTRAG", "AUF_ID", "1005", "AZU_ID", server.order(1005).optString("AZU_ID"), "INFO", "Neuer+Auftrag");
		assertEquals("Olaf Braun", db().selectScalar("auftrag", "AUF_KUNDE", "AUF_ID = 1005"));
		assertTrue(notifications().getAllNotifications().isEmpty());
	}

	@Test
	public void gcmRegistersAndHandlesEachMessageType() throws Exception {
		User.startSynced(server, "fahrer1", "geheim1");
		Screen.waitFor(() -> !server.rows("gcmregid").isEmpty(), 20000);
		assertEquals("AND", server.rows("gcmregid").get(0).getString("MRG_PHONE_TYPE"));
		assertFalse(server.rows("gcmregid").get(0).getString("MRG_REGID").isEmpty());
		// A message names the order it is about (without one, AUF_ID 0, GcmIntentService posts nothing).
		gcm("TYPE", "MESSAGE", "AUF_ID", "1001", "AZU_ID", "0", "INFO", "Kunde+wartet+im+Caf%C3%A9");
		assertTrue(notified("Kunde wartet im Café"));
		gcm("TYPE", "AUFTRAG", "AUF_ID", "1006", "AZU_ID", "1", "AUF_KUNDE", "Sven+Hahn", "INFO", "Neuer+Auftrag");
		assertEquals("Sven Hahn", db().selectScalar("auftrag", "AUF_KUNDE", "AUF_ID = 1006"));
		assertTrue(notified("Neuer Auftrag"));
		gcm("TYPE", "AUFTRAG", "AUF_ID", "1004", "AZU_ID", "1", "AUF_KUNDE", "Maria+Vogel", "INFO", "MSG_NEW_TOUR");
		assertEquals("Maria Vogel", db().selectScalar("auftrag", "AUF_KUNDE", "AUF_ID = 1004"));
		assertTrue(notified(RuntimeEnvironment.getApplication().getString(R.string.MSG_NEW_TOUR)));
		// Without INFO the message is logged and the wake lock of the broadcast released.
		gcm("TYPE", "MESSAGE", "AUF_ID", "1001", "AZU_ID", "0");
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		gcm("TYPE", "INSTRUCTION", "INS_ID", "7", "INS_FILENAME", "anweisung_7.pdf", "INS_NEEDS_SIGN", "J", "INFO", "Neue+Ladungssicherung");
		assertEquals("Neue Ladungssicherung", db().selectScalar("instruction", "INS_TITLE", "INS_ID = 7"));
		gcm("TYPE", "FAX", "FAX_FILENAME", "fax_0815.pdf", "INFO", "Fax+vom+ADAC");
		assertEquals("Fax vom ADAC", db().selectScalar("instruction", "INS_TITLE", "INS_FILENAME = 'fax_0815.pdf'"));
		gcm("TYPE", "FAX_DELETE", "FAX_FILENAME", "fax_0815.pdf", "INFO", "Fax");
		assertEquals("ERLEDIGT: fax_0815.pdf", db().selectScalar("instruction", "INS_TITLE", "INS_FILENAME = 'fax_0815.pdf'"));
	}

	@Test
	public void tourPushedWhileTheAppIsAwayLetsLaterPushesThrough() throws Exception {
		User.startSynced(server, "fahrer2", "geheim2");
		startServices();
		MainActivity.IsInstanceActive = false; // the driver has left the app: the tour waits for it
		server.pushTour(1);
		Screen.waitFor(() -> db().selectScalar("auftrag", "AUF_ID", "AUF_ID = 1008") != null, 10000);
		server.pushMessage(2, "Bitte Zentrale anrufen");
		Screen.waitFor(() -> { runServices(); return notified("Bitte Zentrale anrufen"); }, 20000);
		MainActivity.IsInstanceActive = true;
		Screen.waitForStarted(i -> MainActivity.mContext.getString(R.string.MsgNewTourData).equals(i.getStringExtra("MESSAGE")), 10000);
	}

	@Test
	public void adacAlarmIsAcceptedOrRejectedOnThePortal() throws Exception {
		User.start(server, "fahrer1", "geheim1");
		startServices();
		server.raiseAdacAlarm(1005, "PKW liegengeblieben A100", 1);
		DialogAdacAlarm d = alarm();
		assertEquals("PKW liegengeblieben A100", ((TextView) d.findViewById(R.id.TvMessage)).getText().toString());
		d.findViewById(R.id.BtnAccept).performLongClick();
		Screen.waitFor(() -> server.rows("alarmreaktion").size() == 1, 10000);
		assertEquals("yes", server.rows("alarmreaktion").get(0).getString("ANTWORT"));
		assertEquals("1", server.order(1005).optString("AUF_FHR_ID"));
		server.raiseAdacAlarm(1006, "Reifenpanne", 1);
		alarm().findViewById(R.id.BtnReject).performLongClick();
		User.ok(waitForDialog("abgelehnt"));
		Screen.waitFor(() -> server.rows("alarmreaktion").size() == 2, 10000);
		assertEquals("no", server.rows("alarmreaktion").get(1).getString("ANTWORT"));
	}

	@Test
	public void alarmTakenMeanwhileShowsTheServersMessage() throws Exception {
		User.start(server, "fahrer1", "geheim1");
		startServices();
		server.raiseAdacAlarm(1005, "PKW liegengeblieben A100", 1);
		DialogAdacAlarm d = alarm();
		server.assignOrder(1005, 2);
		d.findViewById(R.id.BtnAccept).performLongClick();
		Screen.waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("Auftrag 1005 ist bereits vergeben"), 10000);
		assertEquals("2", server.order(1005).optString("AUF_FHR_ID"));
	}

	@Test
	public void endedSessionShowsTheSessionDialogAndOkLogsOff() throws Exception {
		MainActivity a = User.start(server, "fahrer1", "geheim1");
		new URL("http://127.0.0.1:" + server.port() + "/logout?session=" + User.pref("lastsession")).openStream().close();
		// The long-poll of the GPS service is answered NO_SESSION: the app's session dialog (2).
		startServices();
		waitForSessionDialog("(2)");
		// So is the app's next request, the sync it offers after the login: session dialog (1).
		User.ok(waitForDialog(a.getString(R.string.MsgIncompleteDB)));
		User.ok(waitForDialog(a.getString(R.string.MsgSyncStart)));
		Intent shown = waitForSessionDialog("(1)");
		DialogActivity dlg = Robolectric.buildActivity(DialogActivity.class, shown).setup().get();
		dlg.findViewById(R.id.BtnOk).performClick();
		Screen.waitFor(() -> !HttpTask.isLoggedIn(a) && a.isFinishing(), 10000);
	}

	static MySQLiteHelper db() {
		return MySQLiteHelper.getInstance();
	}

	static org.robolectric.shadows.ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	static boolean notified(String text) {
		for (Notification n : notifications().getAllNotifications())
			if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) return true;
		return false;
	}

	/** Waits for the dialog with that text, running the services the app starts meanwhile. */
	static AlertDialog waitForDialog(String text) throws InterruptedException {
		Screen.waitFor(() -> {
			runServices();
			return Screen.dialog() != null && Screen.texts(Screen.dialog().getWindow().getDecorView()).contains(text);
		}, 20000);
		return (AlertDialog) Screen.dialog();
	}

	/** The alarm screen the app starts, shown. */
	static DialogAdacAlarm alarm() throws InterruptedException {
		return Robolectric.buildActivity(DialogAdacAlarm.class, Screen.waitForStarted(DialogAdacAlarm.class, 20000)).setup().get();
	}

	/** Waits until the app starts the invalid-session dialog whose message has that mark. */
	static Intent waitForSessionDialog(String mark) throws InterruptedException {
		return Screen.waitForStarted(i -> DialogActivity.class.getName().equals(i.getComponent().getClassName()) && "Ungültige Session".equals(i.getStringExtra("TITLE"))
				&& i.getStringExtra("MESSAGE").contains(mark), 20000);
	}

	/** A GCM push: the broadcast the GCM host delivers to the app, then the service it starts. */
	static void gcm(String... extras) {
		Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE");
		for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
		RuntimeEnvironment.getApplication().sendBroadcast(i);
		Screen.idle();
		runServices();
	}

	static ServiceController<GPSLogService> gpsService;

	/** Runs the GPS service that the login starts. */
	static void startServices() throws InterruptedException {
		Screen.waitFor(() -> {
			runServices();
			return gpsService != null;
		}, 10000);
	}

	/** The app keeps its services in statics: stop them after a test, as a logoff does. */
	static void stopServices() {
		GPSLogService.stop();
		ChatService.stop();
		gpsService = null;
	}

	/** Runs the services the app started, as the system would: GPSLogService once, then its start commands. */
	@SuppressWarnings("unchecked")
	static void runServices() {
		Intent i;
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			try {
				Class<?> c = Class.forName(i.getComponent().getClassName());
				if (c == GPSLogService.class) {
					if (gpsService == null) gpsService = Robolectric.buildService(GPSLogService.class, i).create();
					gpsService.withIntent(i).startCommand(0, 1);
				} else {
					Robolectric.buildIntentService((Class<? extends IntentService>) c, i).create().handleIntent().destroy();
				}
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			Screen.idle();
		}
	}
}
