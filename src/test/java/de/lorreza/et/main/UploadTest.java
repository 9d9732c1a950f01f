/*
 * Robolectric tests of file upload, both from BtnSyncFoto and from the automatic sync on a network
 * change. A successful upload removes the file from its folder and leaves a byte-identical copy in
 * the archive and on the backend; uploaded performs that wait and check. Other tests cover a
 * backend that is down, the WLAN-only photo setting, and the MsgNoFile toast for each kind when
 * there is nothing to send.
 */
package de.lorreza.et.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import de.lorreza.et.MainActivity;
import de.lorreza.et.Screen;
import de.lorreza.et.base.Document;
import de.lorreza.et.base.Parameter;
import de.lorreza.lib.R;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
	backend.Backend server;

	@Before public void up() throws Exception { server = backend.Backend.start(0); }
	@After public void down() { server.stop(); Screen.clean(); }

	/** Waits until the upload of that file has left it in the archive and on the server. */
	void uploaded(File f) throws Exception {
		// The archived copy keeps the original file name.
		File archived = new File(Parameter.DIR_ARCHIVE + f.getName());
		// Waits for both the archive file and the end of the sync, so the checks below do not run
		// while the sync is still moving files.
		Screen.waitFor(() -> archived.exists() && !Document.isSyncActive(), 20000);
		assertFalse(f.exists());
		// The backend keeps uploads under mobile/ with the same name, and its bytes must equal the
		// archived ones.
		assertArrayEquals(Files.readAllBytes(archived.toPath()), Files.readAllBytes(server.file("mobile/" + f.getName()).toPath()));
	}

	@Test
	public void syncButtonUploadsPhotoAndVideoAndArchivesThem() throws Exception {
		MainActivity a = PhotoTest.startWithOrder(server);
		PhotoTest.takePhotos(a, 4);
		File photo = PhotoTest.fotos()[0];
		// The camera app records the video into the file the app names.
		Intent video = PhotoTest.video(a);
		File mp4 = new File(((Uri) video.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// Twelve bytes forming an MP4 ftyp header, so the video file exists with content before
		// the app gets the result.
		Files.write(mp4.toPath(), new byte[] {0, 0, 0, 32, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
		// RESULT_OK tells the app that the camera app finished the recording.
		shadowOf(a).receiveResult(video, Activity.RESULT_OK, null);

		Button sync = (Button) a.findViewById(R.id.BtnSyncFoto);
		// The first count is 2, for the photo and the video; the other two counts are 0.
		assertEquals("F: 2  T: 0  U: 0", sync.getText().toString());
		sync.performLongClick();
		uploaded(photo);
		uploaded(mp4);
		// All counts are back at 0 once both files are archived.
		assertEquals("F: 0  T: 0  U: 0", sync.getText().toString());
	}

	@Test
	public void uploadWhileTheServerIsDownKeepsTheFileForLater() throws Exception {
		MainActivity a = PhotoTest.startWithOrder(server);
		PhotoTest.takePhotos(a, 4);
		File photo = PhotoTest.fotos()[0];
		server.down();
		a.findViewById(R.id.BtnSyncFoto).performLongClick();
		// Only the end of the sync can be awaited here, because no file reaches the archive.
		Screen.waitFor(() -> !Document.isSyncActive(), 20000);
		assertTrue(photo.exists());
		assertFalse(new File(Parameter.DIR_ARCHIVE + photo.getName()).exists());
		server.up();
		// The network comes back: the automatic sync takes the file.
		a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		uploaded(photo);
	}

	@Test
	public void videoUploadWhileTheServerIsDownIsNotReportedAsDone() throws Exception {
		MainActivity a = PhotoTest.startWithOrder(server);
		Intent video = PhotoTest.video(a);
		File mp4 = new File(((Uri) video.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Files.write(mp4.toPath(), new byte[] {0, 0, 0, 32, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
		shadowOf(a).receiveResult(video, Activity.RESULT_OK, null);
		server.down();
		a.findViewById(R.id.BtnSyncFoto).performLongClick();
		Screen.waitFor(() -> !Document.isSyncActive(), 20000);
		assertTrue(mp4.exists());
		// The "1 of 1 photos" status toast, with 'null' appended, must not appear for a failed
		// video upload.
		assertFalse(ShadowToast.showedToast(String.format(a.getString(R.string.MsgFileSyncStatus), "Fotos", 1, 1) + "\n'null'"));
	}

	@Test
	public void photosSetToGoByWlanOnlyWaitForTheWlan() throws Exception {
		MainActivity a = PhotoTest.startWithOrder(server);
		// The settings switch "imagetransfer" on, as the settings screen stores it.
		a.getSharedPreferences(Parameter.PREFERENCE_NAME, Context.MODE_PRIVATE).edit().putBoolean("imagetransfer", true).commit();
		PhotoTest.takePhotos(a, 4);
		File photo = PhotoTest.fotos()[0];
		// Without Wi-Fi reported, the broadcast's sync must leave the photo where it is.
		a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Screen.waitFor(() -> !Document.isSyncActive(), 20000);
		assertTrue(photo.exists());
		// Reports a connected Wi-Fi network, so the next broadcast may send the photo.
		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		uploaded(photo);
	}

	@Test
	public void nothingToUploadShowsMsgNoFile() throws Exception {
		MainActivity a = PhotoTest.startWithOrder(server);
		a.findViewById(R.id.BtnSyncFoto).performLongClick();
		Screen.waitFor(() -> !Document.isSyncActive(), 20000);
		// Expects one toast for each kind: photos, voice recordings and signatures.
		for (String what : new String[] {"Fotos", "Sprachaufnahmen", "Unterschriften"})
			assertTrue(ShadowToast.showedToast(String.format(a.getString(R.string.MsgNoFile), what)));
	}
}
