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
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import de.lorreza.et.base.Parameter;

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
		return waitForStarted(i -> i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()), millis);
	}

	/** Waits until the app starts an activity with an intent that is wanted, and gives the last such intent. */
	public static android.content.Intent waitForStarted(Predicate<android.content.Intent> wanted, long millis) throws InterruptedException {
		android.content.Intent[] found = new android.content.Intent[1];
		waitFor(() -> {
			android.content.Intent i;
			while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
				if (wanted.test(i)) found[0] = i;
			return found[0] != null;
		}, millis);
		return found[0];
	}

	public static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** The texts of the open dialog, or "" when none is open. */
	public static String dialogText() {
		return dialog() == null ? "" : texts(dialog().getWindow().getDecorView());
	}

	/** Waits until the open dialog shows this text, and gives it. */
	public static Dialog dialogWith(String text) throws InterruptedException {
		waitFor(() -> dialogText().contains(text), 10000);
		return dialog();
	}

	/** The open dialog that shows this text, or null; it need not be the latest. */
	public static Dialog shown(String text) {
		idle();
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && texts(d.getWindow().getDecorView()).contains(text)) return d;
		return null;
	}

	/** The first view of that class in the open dialog. */
	public static <T extends View> T inDialog(Class<T> cls) {
		return find(dialog().getWindow().getDecorView(), cls);
	}

	/** The first view under v (v itself first) that is wanted, or null. */
	public static View find(View v, Predicate<View> wanted) {
		if (wanted.test(v)) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), wanted);
			if (f != null) return f;
		}
		return null;
	}

	/** The first view of that class under v, or null. */
	public static <T extends View> T find(View v, Class<T> cls) {
		return cls.cast(find(v, cls::isInstance));
	}

	/** The views of that class under v, in the order of the tree. */
	public static <T extends View> List<T> all(View v, Class<T> cls) {
		List<T> l = new ArrayList<>();
		if (cls.isInstance(v)) l.add(cls.cast(v));
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) l.addAll(all(((ViewGroup) v).getChildAt(i), cls));
		return l;
	}

	/** The first text view under v that shows exactly this text, or null. */
	public static View withText(View v, String text) {
		return find(v, x -> x instanceof TextView && text.equals(((TextView) x).getText().toString()));
	}

	public static boolean has(View v, String text) {
		return withText(v, text) != null;
	}

	/** The app's folders are static: each test leaves them empty for the next. */
	public static void clean() {
		clean(new File(Parameter.DIR_APPL));
	}

	private static void clean(File f) {
		File[] l = f.listFiles();
		if (l != null) for (File c : l) clean(c);
		f.delete();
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
