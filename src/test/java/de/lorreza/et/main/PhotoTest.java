/*
 * Robolectric tests for an order's camera, photo viewer and video capture, plus helpers that other
 * test classes reuse. startWithOrder logs in and activates order 1001. takePhotos drives a
 * CameraActivity built from the intent the app started. fotos lists the photo directory. video
 * fakes an installed camera app and returns the capture intent. The tests check file names per
 * order and category, the photo counter both locally and on the backend, the GPS position in EXIF,
 * deleting from the viewer, and the video output path.
 */
package de.lorreza.et.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import de.lorreza.et.MainActivity;
import de.lorreza.et.Screen;
import de.lorreza.et.User;
import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.et.base.Parameter;
import de.lorreza.lib.R;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
	backend.Backend server;

	@Before public void up() throws Exception { server = backend.Backend.start(0); }
	@After public void down() { server.stop(); Screen.clean(); }

	/** Logs fahrer1 in with the full sync, long-presses order 1001 in the list and activates it from the row menu. */
	static MainActivity startWithOrder(backend.Backend server) throws Exception {
		MainActivity a = User.startSynced(server, "fahrer1", "geheim1");
		// Entry 0 of order 1001's row menu activates the order.
		User.rowMenu(a, 1001, 0);
		return a;
	}

	/** BtnFoto, then one shot for each category position of the spinner, then back to the order. */
	static void takePhotos(MainActivity a, int... categories) throws Exception {
		a.findViewById(R.id.BtnFoto).performLongClick();
		// Robolectric only records the started intent, so the test builds CameraActivity from it;
		// setup runs create, start and resume.
		Intent i = Screen.waitForStarted(CameraActivity.class, 10000);
		CameraActivity cam = Robolectric.buildActivity(CameraActivity.class, i).setup().get();
		for (int c : categories) {
			((Spinner) cam.findViewById(R.id.spfotocat)).setSelection(c);
			cam.findViewById(R.id.buttonClick).performClick();
			// After the shutter press, the shadow camera's autofocus callback is fired with
			// success so the shot goes on as it would on a device.
			shadowOf(cam.mCamera).invokeAutoFocusCallback(true, cam.mCamera);
		}
		cam.onBackPressed();
		// Hands MainActivity the camera intent's result as the system would after the back press;
		// idle lets it refresh its counts.
		shadowOf(a).receiveResult(i, Activity.RESULT_CANCELED, null);
		Screen.idle();
	}

	static File[] fotos() {
		// listFiles gives null if the directory is missing; callers index [0], so they need at
		// least one photo there.
		return new File(Parameter.DIR_FOTO).listFiles();
	}

	@Test
	public void photoIsSavedForTheOrderAndCategoryAndCounted() throws Exception {
		MainActivity a = startWithOrder(server);
		takePhotos(a, 4); // "Schaden", VH_ID 1
		assertEquals(1, fotos().length);
		// The name holds the order id 1001, the category, a variable part and the .jpg extension.
		assertTrue(fotos()[0].getName().matches("auftrag_1001_CAT1_.*\\.jpg"));
		assertEquals(1, MySQLiteHelper.getInstance().getAuftragsValueInt(1001, "AUF_NUM_FOTO"));
		// The counter upload is asynchronous, so the backend's copy of the order is polled for up
		// to 10 seconds.
		Screen.waitFor(() -> "1".equals(server.order(1001).optString("AUF_NUM_FOTO")), 10000);
	}

	@Test
	public void photoTakenInTheWestKeepsItsPositionInExif() throws Exception {
		MainActivity a = startWithOrder(server);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(40.5);
		// A negative longitude puts the position west of Greenwich; EXIF stores it as a positive
		// value with a W reference, so reading back -74.25 proves the sign survived.
		here.setLongitude(-74.25);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		a.findViewById(R.id.BtnFoto).performLongClick();
		CameraActivity cam = Robolectric.buildActivity(CameraActivity.class, Screen.waitForStarted(CameraActivity.class, 10000)).setup().get();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A real 8x8 JPEG from ImageIO, so ExifInterface has a valid image to write tags into and
		// read them back from.
		javax.imageio.ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		// Calls the picture callback directly, skipping the shutter and autofocus path used in
		// takePhotos.
		cam.jpegCallback.onPictureTaken(jpeg.toByteArray(), cam.mCamera); // the camera's picture
		float[] latLng = new float[2];
		assertTrue(new ExifInterface(fotos()[0].getPath()).getLatLong(latLng));
		// The 1e-4 degree tolerance allows for the rounding of EXIF's rational degrees, minutes
		// and seconds.
		assertEquals(40.5, latLng[0], 1e-4);
		assertEquals(-74.25, latLng[1], 1e-4);
	}

	@Test
	public void viewerDeletesThePhotoOnTheLastPage() throws Exception {
		MainActivity a = startWithOrder(server);
		// Three photos in categories 1, 2 and 3 give the viewer three pages.
		takePhotos(a, 1, 2, 3);
		a.findViewById(R.id.BtnFotoView).performLongClick();
		Intent i = Screen.waitForStarted(ImageViewActivity.class, 10000);
		ImageViewActivity v = Robolectric.buildActivity(ImageViewActivity.class, i).setup().get();
		ViewPager pager = (ViewPager) v.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		// Jumps to the last page, index 2, without smooth scrolling.
		pager.setCurrentItem(2, false);
		Screen.idle();
		// Keeps the path argument of page 2 so the test knows which file should be gone after the
		// delete.
		String shown = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(2).getArguments().getString("path");
		v.findViewById(R.id.BtnDelete).performClick();
		Screen.idle();
		assertFalse(new File(shown).exists());
		assertEquals(2, fotos().length);
		// The adapter count drops from 3 to 2, so the pager no longer offers the deleted photo.
		assertEquals(2, pager.getAdapter().getCount());
	}

	/** A camera app is installed; BtnVideo asks it for a video and the intent it got is given. */
	static Intent video(MainActivity a) {
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = "com.example.camera";
		app.activityInfo.name = "com.example.camera.Video";
		// Registers an activity for ACTION_VIDEO_CAPTURE so a query for a video handler finds one.
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), app);
		a.findViewById(R.id.BtnVideo).performLongClick();
		Intent video;
		// Drains the started-activity queue until the capture intent comes; other started intents
		// are thrown away.
		do video = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		while (!MediaStore.ACTION_VIDEO_CAPTURE.equals(video.getAction()));
		return video;
	}

	@Test
	public void videoIsAskedFromTheCameraAppAsMp4ForTheOrder() throws Exception {
		Uri out = video(startWithOrder(server)).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The output file lies in the photo directory, is named after order 1001 with a video_
		// prefix, and ends in .mp4.
		assertTrue(out.getPath().startsWith(Parameter.DIR_FOTO + "auftrag_1001_video_"));
		assertTrue(out.getPath().endsWith(".mp4"));
	}
}
