/*
 * Robolectric tests of the voice diary in MediaActivity: recording, playing, surviving a stop and
 * restart, then finishing or removing, and what afterwards happens to the file, its upload and the
 * order's diary counter. record fills the shared fields a, started and diary, and finish reads
 * them, so record must run first in each test.
 */
package de.lorreza.et.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import de.lorreza.et.MainActivity;
import de.lorreza.et.Screen;
import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.et.base.Parameter;
import de.lorreza.lib.R;

@RunWith(RobolectricTestRunner.class)
public class VoiceDiaryTest {
	backend.Backend server;
	/**
	 * Set by record and read by finish and the tests; null until record has run.
	 */
	MainActivity a;
	Intent started;
	ActivityController<MediaActivity> diary;

	@Before public void up() throws Exception { server = backend.Backend.start(0); }
	@After public void down() { server.stop(); Screen.clean(); }

	/** BtnTagebuch, then a recording started and stopped; the microphone's sound is what the host writes. */
	File record() throws Exception {
		a = PhotoTest.startWithOrder(server);
		a.findViewById(R.id.BtnTagebuch).performLongClick();
		started = Screen.waitForStarted(MediaActivity.class, 10000);
		diary = Robolectric.buildActivity(MediaActivity.class, started).setup();
		MediaActivity m = diary.get();
		m.findViewById(R.id.BtnRecording).performLongClick();
		// Reads the private recorder by reflection so its shadow can give the output path the app
		// chose.
		MediaRecorder rec = ReflectionHelpers.getField(m, "mRecorder");
		File f = new File(shadowOf(rec).getOutputPath());
		// These 12 bytes, a 3GP ftyp header, become the recording's content, which the upload must
		// carry unchanged.
		Files.write(f.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', '3', 'g', 'p', '4'});
		// The second long press stops the recording.
		m.findViewById(R.id.BtnRecording).performLongClick();
		return f;
	}

	/** BtnFinish; the system stops the activity, and the order screen gets its result. */
	void finish() throws Exception {
		diary.get().findViewById(R.id.BtnFinish).performLongClick();
		assertTrue(diary.get().isFinishing());
		// After finish, the controller takes the activity through pause and stop before its result
		// is delivered.
		diary.pause().stop();
		// Passes the result code that MediaActivity set to MainActivity for the intent that
		// started it.
		shadowOf(a).receiveResult(started, shadowOf(diary.get()).getResultCode(), null);
		Screen.idle();
	}

	@Test
	public void recordingIsPlayedMovedToVoiceUploadedAndCounted() throws Exception {
		File f = record();
		assertTrue(f.getName().matches("auftrag_1001_.*\\.3gp"));
		// ShadowMediaPlayer needs media info for a data source before playing it; here it gets
		// 1000 ms of length and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		diary.get().findViewById(R.id.BtnPlaying).performLongClick();
		MediaPlayer player = ReflectionHelpers.getField(diary.get(), "mPlayer");
		assertTrue(player.isPlaying());
		// After the restart, a further press must leave the button reading BtnPlay, meaning
		// playback is no longer running.
		diary.pause().stop().restart().resume(); // the driver looks at another app and comes back
		diary.get().findViewById(R.id.BtnPlaying).performLongClick();
		assertEquals(diary.get().getString(R.string.BtnPlay), ((Button) diary.get().findViewById(R.id.BtnPlaying)).getText().toString());
		finish();
		File archived = new File(Parameter.DIR_ARCHIVE + f.getName());
		// The upload runs after finish, so the archive copy is polled for up to 10 seconds.
		Screen.waitFor(() -> archived.exists(), 10000);
		assertArrayEquals(Files.readAllBytes(archived.toPath()), Files.readAllBytes(server.file("mobile/" + f.getName()).toPath()));
		// The voice directory is empty because the recording was moved out of it.
		assertEquals(0, new File(Parameter.DIR_VOICE).list().length);
		assertEquals(1, MySQLiteHelper.getInstance().getAuftragsValueInt(1001, "AUF_NUM_TAGEBUCH"));
		Screen.waitFor(() -> "1".equals(server.order(1001).optString("AUF_NUM_TAGEBUCH")), 10000);
	}

	@Test
	public void removedRecordingIsNeitherKeptNorCounted() throws Exception {
		File f = record();
		diary.pause().stop().restart().resume(); // the driver looks at another app and comes back
		// Removing after a restart must still delete the recorded file.
		diary.get().findViewById(R.id.BtnRemove).performLongClick();
		assertFalse(f.exists());
		finish();
		// Nothing is left in the voice folder, nothing reaches the backend, and the diary counter
		// stays at 0.
		assertEquals(0, new File(Parameter.DIR_VOICE).list().length);
		assertFalse(server.file("mobile/" + f.getName()).exists());
		assertEquals(0, MySQLiteHelper.getInstance().getAuftragsValueInt(1001, "AUF_NUM_TAGEBUCH"));
	}
}
