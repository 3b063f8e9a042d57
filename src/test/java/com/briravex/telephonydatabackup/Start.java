/*
 * Launches the app the way the Android launcher would and saves what its first screen shows, as a
 * picture and as text. It looks up the app's launcher activity through the package manager, builds
 * that class under Robolectric and drains the main looper. Only then does it draw the decor view
 * and walk it, because layout and posted work must finish first. Both outputs go to target/start,
 * and a second run overwrites them.
 */
package com.briravex.telephonydatabackup;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches the app in Robolectric from its launcher activity, as Android would, and
 * writes what the screen shows to target/start (screen.png and screen.txt).
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
	@Test
	public void start() throws Exception {
		HostProviders.register();
		// The launcher activity is found by resolving a MAIN and LAUNCHER intent limited to this
		// package. If the manifest declares none, info is null and the next line throws.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
		// The resolved class name is set explicitly, so the activity is built from the same intent
		// that the launcher would send.
		launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Class.forName loads the activity named in the manifest, and asSubclass throws
		// ClassCastException if it is not an Activity. setup() then takes the activity through
		// create, start and resume.
		Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
		// This runs any work the activity posted while starting up, so the screen being drawn is
		// settled.
		shadowOf(android.os.Looper.getMainLooper()).idle();

		File folder = new File("target/start");
		folder.mkdirs();
		View screen = activity.getWindow().getDecorView();
		// The size comes from the layout that setup() performed. With the qualifiers
		// w360dp-h640dp-xhdpi (density 2) it is 720 by 1280 pixels. createBitmap throws if either
		// side is zero.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// PNG is lossless, so the quality argument of 100 does not change the output.
		try (FileOutputStream png = new FileOutputStream(new File(folder, "screen.png"))) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, png); }
		try (PrintWriter texts = new PrintWriter(new File(folder, "screen.txt"), "UTF-8")) {
			// The first line names the activity that the launcher resolved, and the screen's texts
			// follow it.
			texts.println(activity.getClass().getName());
			writeTexts(screen, texts);
		}
	}

	/**
	 * Visits the tree depth first, parent before children, and prints each non-empty TextView text
	 * on its own line. A view that is not VISIBLE is skipped together with its whole subtree.
	 * TextView subclasses such as buttons are printed too.
	 */
	private static void writeTexts(View view, PrintWriter texts) {
		if (view.getVisibility() != View.VISIBLE) return;
		if ((view instanceof TextView) && (((TextView) view).getText().length() != 0)) texts.println(((TextView) view).getText());
		if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) writeTexts(((ViewGroup) view).getChildAt(i), texts);
	}
}
