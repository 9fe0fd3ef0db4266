package com.dorvator.prohdr;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The start, not a test: runs the launcher, DroidActivity, under Robolectric with the camera
 * stand-in (ShadowPhoneCamera) and plays the phone's part: external storage mounted, the screen
 * turned as the manifest says, the preview surface created (surfaceCreated and surfaceChanged on
 * its holder's callbacks), the main looper run for a few seconds so preview frames arrive. Then it
 * writes a screenshot to target/camera-screen.png. Run it with
 * mvn -B test -Dtest=StartCamera -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartCamera {

	@Test
	public void start() throws Exception {
		Host.mountStorage();
		turnAsManifest(DroidActivity.class);
		DroidActivity activity = Robolectric.buildActivity(DroidActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		createSurfaces(root);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		File png = new File("target", "camera-screen.png");
		FileOutputStream out = new FileOutputStream(png);
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	/** Turns the screen to the orientation the manifest locks the activity to, as a phone does. */
	static void turnAsManifest(Class<?> activity) {
		Context context = RuntimeEnvironment.getApplication();
		int orientation;
		try {
			orientation = context.getPackageManager()
					.getActivityInfo(new ComponentName(context, activity), 0).screenOrientation;
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
			RuntimeEnvironment.setQualifiers("+land");
		else if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
			RuntimeEnvironment.setQualifiers("+port");
	}

	/** What the window system does for each SurfaceView in the tree once it is laid out. */
	static void createSurfaces(View v) {
		if (v instanceof SurfaceView) {
			ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) v).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback cb : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
				cb.surfaceCreated(holder);
				cb.surfaceChanged(holder, PixelFormat.OPAQUE, v.getWidth(), v.getHeight());
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				createSurfaces(((ViewGroup) v).getChildAt(i));
		}
	}
}
