package de.lorreza.et;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/** The host's part of a run: grants what an install grants, launches, waits, and shows what is on screen. */
public final class Screen {
	private Screen() {}

	public static <T extends Activity> T launch(Class<? extends T> launcher) throws Exception {
		if (System.getProperty("log") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		if (pi.requestedPermissions != null)
			shadowOf(app).grantPermissions(pi.requestedPermissions);
		T a = Robolectric.buildActivity(launcher).setup().get();
		idle();
		return a;
	}

	/** Runs what is due on the main looper. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, while background tasks talk to the server. */
	public static void waitFor(BooleanSupplier done, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			idle();
			if (done.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	/** Waits until the app starts an activity of that class, and gives its intent. */
	public static android.content.Intent waitForStarted(Class<?> cls, long millis) throws InterruptedException {
		android.content.Intent[] found = new android.content.Intent[1];
		waitFor(() -> {
			android.content.Intent i;
			while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
				if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) found[0] = i;
			return found[0] != null;
		}, millis);
		return found[0];
	}

	public static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** The texts of the visible views, one a line, indented by depth. */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		texts(v, 0, sb);
		return sb.toString();
	}

	private static void texts(View v, int depth, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new android.graphics.Rect())) return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			CharSequence h = ((TextView) v).getHint();
			if (t != null && t.length() > 0) sb.append("  ".repeat(depth)).append(t).append('\n');
			else if (h != null && h.length() > 0) sb.append("  ".repeat(depth)).append('[').append(h).append("]\n");
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), depth + 1, sb);
		}
	}

	/** Prints the screen and the open dialog and writes them as PNG files. */
	public static void show(Activity a, File png) throws Exception {
		View root = a.getWindow().getDecorView();
		System.out.println("== " + a.getClass().getSimpleName() + " (" + a.getTitle() + ")");
		System.out.print(texts(root));
		write(root, png);
		Dialog d = dialog();
		if (d != null) {
			System.out.println("== dialog");
			System.out.print(texts(d.getWindow().getDecorView()));
			write(d.getWindow().getDecorView(), new File(png.getPath().replace(".png", "-dialog.png")));
		}
	}

	private static void write(View v, File png) throws Exception {
		int w = v.getWidth() > 0 ? v.getWidth() : 480, h = v.getHeight() > 0 ? v.getHeight() : 800;
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("(picture: " + png + ")");
	}
}
