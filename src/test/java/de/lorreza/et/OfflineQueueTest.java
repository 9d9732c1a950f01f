package de.lorreza.et;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.Hashtable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import de.lorreza.et.base.HttpTask;
import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.lib.R;
import fi.iki.elonen.NanoHTTPD;
import org.robolectric.shadows.ShadowToast;

/** Stored POSTs and PUTs (mobil/fahrerstatus, from the status buttons) while the server can't be reached, and their replay. */
@RunWith(RobolectricTestRunner.class)
public class OfflineQueueTest {
	backend.Backend server;
	MainActivity a;

	@Before public void up() throws Exception { server = backend.Backend.start(0); }
	@After public void down() { server.stop(); }

	/** Logs in on a device that registered for GCM on an earlier start, syncs, and waits until the login's posts are through. */
	void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The registration id is stored with the installed versionCode under appVersion, so the
		// login runs as on an already registered device.
		app.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE).edit().putString(MainActivity.PROPERTY_REG_ID, "gcm-1")
				.putInt("appVersion", app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode).commit();
		a = User.startSynced(server, "fahrer1", "geheim1");
		// Exactly one fahrerstatus row is the login's own post, so each later posted() list starts
		// with "1".
		Screen.waitFor(() -> server.rows("fahrerstatus").size() == 1 && !server.rows("gcmregid").isEmpty(), 10000);
	}

	/** Long-presses a status button and waits until its POST is queued. */
	void status(int button, int queued) throws InterruptedException {
		a.findViewById(button).performLongClick();
		// The queue's whole length is compared, so callers pass the cumulative count: 1, 2, 3 for
		// three presses in a row.
		Screen.waitFor(() -> queued().size() == queued, 10000);
	}

	List<String> queued() {
		List<String> l = new ArrayList<>();
		// The store may answer null, which the loop treats as an empty queue.
		ArrayList<TreeMap<String, String>> stored = MySQLiteHelper.getInstance().getStoredREQUEST();
		for (int i = 0; stored != null && i < stored.size(); i++)
			l.add(stored.get(i).get("REQ_URL").replaceAll(".*/fahrerstatus/(\\d+)\\?.*", "$1"));
		return l;
	}

	List<String> posted() {
		List<String> l = new ArrayList<>();
		for (JSONObject r : server.rows("fahrerstatus")) l.add(r.optString("AFS_FST_ID"));
		return l;
	}

	/** Stands in for the server on its port: logs method and status of each status post, answers 200 with answer(uri). */
	NanoHTTPD standIn(List<String> log, Function<String, String> answer) throws IOException {
		NanoHTTPD n = new NanoHTTPD("127.0.0.1", server.port()) {
			@Override public Response serve(IHTTPSession s) {
				// Only status paths are logged, as method plus id, for example "POST 11". Every
				// request gets 200.
				if (s.getUri().startsWith("/mobil/fahrerstatus/")) log.add(s.getMethod() + " " + s.getUri().replace("/mobil/fahrerstatus/", ""));
				return newFixedLengthResponse(Response.Status.OK, "application/json", answer.apply(s.getUri()));
			}
		};
		n.start();
		return n;
	}

	/**
	 * A reply with exceptionMsg set to the string "null" and no rows, used as the success answer.
	 */
	static final String OK = "{\"exceptionMsg\":\"null\",\"row\":[]}";

	@Test
	public void storedPutsAreReplayedAsPutAndStoredPostsAsPost() throws Exception {
		start();
		server.down();
		status(R.id.BtnStatusPause, 1);
		// A PUT sent while the server is down is stored as well, as the queue's second entry.
		HttpTask.doPut(new Hashtable<>(), "mobil/fahrerstatus/9", a, true, null);
		Screen.waitFor(() -> queued().size() == 2, 10000);
		// The server thread appends while the test thread reads in waitFor, so the list must
		// tolerate concurrent access.
		List<String> sent = new CopyOnWriteArrayList<>();
		NanoHTTPD up = standIn(sent, uri -> OK);
		HttpTask.doPut(new Hashtable<>(), "mobil/fahrerstatus/3", a, true, null);
		Screen.waitFor(() -> queued().isEmpty() && sent.size() == 3, 20000);
		up.stop();
		assertEquals(Arrays.asList("POST 11", "PUT 9", "PUT 3"), sent);
	}

	@Test
	public void aReplayedPostTheServerRejectsLeavesTheNextPostsAnswerAlone() throws Exception {
		start();
		server.down();
		status(R.id.BtnStatusPause, 1);
		// The toast count is taken only after the failure notice, so the wait below accepts only a
		// toast raised by the replay.
		Screen.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Hinweis"), 10000);
		int toasts = ShadowToast.shownToastCount();
		// The replayed status 11 gets an error in exceptionMsg, while the new Einsatzklar post,
		// status 1, gets the OK reply.
		NanoHTTPD up = standIn(new ArrayList<>(), uri -> uri.endsWith("/11") ? "{\"exceptionMsg\":\"abgelehnt\"}" : OK);
		a.findViewById(R.id.BtnStatusEinsatzklar).performLongClick();
		Screen.waitFor(() -> queued().isEmpty() && ShadowToast.shownToastCount() > toasts
				&& ShadowToast.getTextOfLatestToast().matches("Zentrale.*|.*abgelehnt"), 20000);
		up.stop();
		// The last toast must be the office notice for the new post, not the rejection of the
		// replayed one.
		assertEquals("Zentrale informiert! (Office informed)", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void postsWhileTheServerIsDownAreKeptAndReplayedInOrderWhenTheNetworkReturns() throws Exception {
		start();
		server.down();
		status(R.id.BtnStatusPause, 1);
		status(R.id.BtnStatusEinsatzklar, 2);
		// Ids follow press order: Pause is 11 and Einsatzklar is 1.
		assertEquals(Arrays.asList("11", "1"), queued());
		server.up();
		// A connectivity broadcast alone starts the replay, with no new request.
		a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Screen.waitFor(() -> queued().isEmpty(), 20000);
		// The login's post 1 comes first, then the replayed 11 and 1.
		assertEquals(Arrays.asList("1", "11", "1"), posted());
	}

	@Test
	public void replayStopsAtTheFirstFailureAndGoesBeforeTheNextRequest() throws Exception {
		start();
		server.down();
		List<String> tried = new CopyOnWriteArrayList<>();
		NanoHTTPD unavailable = new NanoHTTPD("127.0.0.1", server.port()) {
			@Override public Response serve(IHTTPSession s) {
				tried.add(s.getUri().replace("/mobil/fahrerstatus/", ""));
				return newFixedLengthResponse(Response.Status.SERVICE_UNAVAILABLE, "text/plain", "");
			}
		};
		unavailable.start();
		status(R.id.BtnStatusPause, 1);
		status(R.id.BtnStatusEinsatzklar, 2);
		status(R.id.BtnStatusRueckfahrt, 3);
		// Each new POST first replays the queue, which stops at its first failure: 1 is not tried again.
		// (A POST answered other than 200 is tried three times.)
		List<String> expected = new ArrayList<>();
		// Pause gives 11 three times. Einsatzklar replays 11 three times, then tries its own 1
		// three times. Rueckfahrt replays 11 three times, then tries 9 three times, for 15 entries
		// in all.
		for (String fst : new String[] {"11", "11", "1", "11", "9"}) expected.addAll(Collections.nCopies(3, fst));
		assertEquals(expected, tried);
		unavailable.stop();
		server.up();
		a.findViewById(R.id.BtnStatusZurEinsatzstelle).performLongClick();
		Screen.waitFor(() -> queued().isEmpty() && posted().size() == 5, 20000);
		// The new ZurEinsatzstelle post, status 3, replays 1, 11, 1 and 9 in queue order, then
		// goes out itself after the login's 1.
		assertEquals(Arrays.asList("1", "11", "1", "9", "3"), posted());
	}
}
