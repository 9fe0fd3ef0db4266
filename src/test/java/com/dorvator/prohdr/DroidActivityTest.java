/*
 * Robolectric tests that drive the camera screen end to end. Each test mounts or removes external
 * storage, starts the activity and makes its preview surfaces, then presses buttons, keys or taps
 * and moves the main looper on by whole seconds so the picture sequence can run. Results are
 * checked as files under Pictures/Originals, as the intent sent to the editor or gallery, and as
 * the shadowed camera's parameters. ShadowPhoneCamera.given is set before start() where a test
 * needs other camera parameters, and it is cleared after every test.
 */
package com.dorvator.prohdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageButton;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class DroidActivityTest {

	/**
	 * Prefix of the extra names read from the editor's intent.
	 */
	private static final String X = "com.dorvator.prohdr.";

	private ActivityController<DroidActivity> controller;
	private DroidActivity activity;

	@After
	public void standardCamera() {
		// A static field outlives the test, so without this reset one test's camera parameters
		// would leak into the next.
		ShadowPhoneCamera.given = null;
	}

	/** The launcher as a phone runs it: created and resumed, then its preview surface made. */
	private DroidActivity start() {
		StartCamera.turnAsManifest(DroidActivity.class);
		controller = Robolectric.buildActivity(DroidActivity.class).setup();
		activity = controller.get();
		// run(0) runs what is already queued on the main looper without moving its clock.
		run(0);
		// Surfaces are made only after the activity is resumed, and one second is then let pass so
		// the preview can start.
		StartCamera.createSurfaces(activity.getWindow().getDecorView());
		run(1);
		return activity;
	}

	/** Another screen covers the camera screen and is closed again: the surface goes and comes back. */
	private void leaveAndReturn() {
		controller.pause().stop();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(activity.mPreview.mSurfaceView).getFakeSurfaceHolder();
		// Iterated over a copy, so a callback that changes the holder's list during
		// surfaceDestroyed cannot disturb the loop.
		for (SurfaceHolder.Callback cb : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks()))
			cb.surfaceDestroyed(holder);
		// restart then resume gives onRestart, onStart and onResume, as when a covering screen
		// closes; the surfaces are made again afterwards.
		controller.restart().resume();
		StartCamera.createSurfaces(activity.getWindow().getDecorView());
		run(1);
	}

	private static void run(int seconds) {
		// idleFor moves the looper's clock on and runs every task that falls due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private File originals() {
		// Host.mountStorage puts the public Pictures folder under the mounted root, so this is
		// where the activity writes the originals.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Originals");
	}

	private String hdrDir() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "HDR")
				.getAbsolutePath();
	}

	private Intent nextStarted(Class<?> c) {
		// When nothing was started this is null and the next line fails with a
		// NullPointerException, which fails the test just the same.
		Intent in = shadowOf(activity).getNextStartedActivity();
		assertEquals(c.getName(), in.getComponent().getClassName());
		return in;
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	/** A finger's tap on the screen at the fraction fx across view id's width, mid-height. */
	private void tap(int id, float fx) {
		View v = activity.findViewById(id);
		int[] xy = new int[2];
		v.getLocationInWindow(xy);
		// getLocationInWindow gives the view's offset in the window, so x and y are in the decor
		// view's coordinates.
		float x = xy[0] + v.getWidth() * fx, y = xy[1] + v.getHeight() / 2f;
		View root = activity.getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up comes 50 ms after the down, a tap rather than a long press; run(0) then delivers
		// the click that the view posts.
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		run(0);
	}

	/** The device turns to orientation degrees; the screen is drawn while the controls fade. */
	private void turn(int degrees) {
		// The listener is called directly, so no sensor is needed to make a turn.
		activity.mListener.onOrientationChanged(degrees);
		View root = activity.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		// 40 steps of 50 ms give 2 s, with a draw after each step so the fade animations advance
		// frame by frame.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			root.draw(canvas);
		}
	}

	private static double meanBrightness(File f) {
		Bitmap b = BitmapFactory.decodeFile(f.getPath());
		long sum = 0;
		int n = 0;
		// Every fourth pixel in x and in y, a sixteenth of the picture.
		for (int y = 0; y < b.getHeight(); y += 4)
			for (int x = 0; x < b.getWidth(); x += 4, n++) {
				int c = b.getPixel(x, y);
				sum += ((c >> 16) & 0xff) + ((c >> 8) & 0xff) + (c & 0xff);
			}
		// Dividing the R+G+B sum by 3n gives the mean channel value on 0..255; a picture that is
		// grey 128 everywhere gives 128.
		return sum / (3.0 * n);
	}

	@Test
	public void hdrOffTakesOnePictureAndOpensTheEditorOnIt() {
		Host.mountStorage();
		start();
		// Choice 0 is "off", as the assertion below shows.
		activity.hdrButton.setChosen(0);
		assertEquals("off", activity.hdrButton.getChoice());
		// The single "Ex" control is centred on 0, the exposure the picture is taken at.
		assertEquals("0", activity.loExButton.getChoice());

		click(R.id.capture_button);
		run(2);

		File normal = new File(originals(), "hdr_00000_normal.jpg");
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		// With inJustDecodeBounds only outWidth and outHeight are filled; no pixels are decoded.
		BitmapFactory.decodeFile(normal.getPath(), o);
		Camera.Size size = activity.mPreview.mCamera.getParameters().getPictureSize();
		// Compared as strings, so a failure shows both sizes.
		assertEquals(size.width + "x" + size.height, o.outWidth + "x" + o.outHeight);
		assertEquals(1, originals().list().length);

		Intent in = nextStarted(SliderPhotoActivity.class);
		assertEquals(normal.getAbsolutePath(), in.getStringExtra(X + "sourceImageFn"));
		assertEquals(hdrDir(), in.getStringExtra(X + "saveImagePath"));
		assertEquals("hdr_00000", in.getStringExtra(X + "saveImagePrefix"));
		assertNull(in.getStringExtra(X + "darkImageFn"));
	}

	@Test
	public void hdrAutoBracketsLightNormalDarkFromCaptureButtonAndVolumeKey() {
		Host.mountStorage();
		start();
		assertEquals("auto", activity.hdrButton.getChoice());

		click(R.id.capture_button);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.hold_still_text).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.controls).getVisibility());
		// Twelve seconds is room for all three exposures.
		run(12);

		File light = new File(originals(), "hdr_00000_light.jpg");
		File normal = new File(originals(), "hdr_00000_normal.jpg");
		File dark = new File(originals(), "hdr_00000_dark.jpg");
		double l = meanBrightness(light), m = meanBrightness(normal), d = meanBrightness(dark);
		// Each picture must be more than 5 brighter than the next on the 0..255 mean.
		assertTrue(l + " > " + m + " > " + d, l > m + 5 && m > d + 5);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.hold_still_text).getVisibility());

		Intent in = nextStarted(SliderPhotoActivity.class);
		assertEquals(light.getAbsolutePath(), in.getStringExtra(X + "lightImageFn"));
		assertEquals(normal.getAbsolutePath(), in.getStringExtra(X + "normalImageFn"));
		assertEquals(dark.getAbsolutePath(), in.getStringExtra(X + "darkImageFn"));
		assertEquals(hdrDir(), in.getStringExtra(X + "saveImagePath"));
		assertEquals("hdr_00000", in.getStringExtra(X + "saveImagePrefix"));

		// Back from the editor, a volume key takes the next bracket under a new prefix.
		leaveAndReturn();
		// Down then up, as a real key press delivers it.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		run(12);
		for (String kind : new String[] { "light", "normal", "dark" })
			assertTrue(kind, new File(originals(), "hdr_00001_" + kind + ".jpg").exists());
		// The counter has moved on, so the second bracket is filed under 00001.
		assertEquals("hdr_00001", nextStarted(SliderPhotoActivity.class).getStringExtra(X + "saveImagePrefix"));
	}

	/** The HDR control drawn for a frame of its opening or closing. */
	private void drawHdrButton() {
		View b = activity.hdrButton;
		b.draw(new Canvas(Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void hdrModeIsKeptAcrossPauseAndResume() {
		Host.mountStorage();
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// With an accelerometer present, the activity's orientation listener can register; after
		// leaving and returning it must be registered exactly once.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		start();
		activity.hdrButton.setChosen(0);

		leaveAndReturn();

		assertEquals("off", activity.hdrButton.getChoice());
		// With HDR off only the low control shows, headed "Ex"; the high one is hidden.
		assertEquals("Ex", activity.loExButton.header);
		assertEquals(View.VISIBLE, activity.loExButton.getVisibility());
		assertEquals(View.INVISIBLE, activity.hiExButton.getVisibility());
		assertEquals(1, shadowOf(sensors).getListeners().size());

		// Closed while the HDR control opens and started again: the control opens on a tap and
		// takes its last choice.
		tap(R.id.hdr_button, 0.05f);
		drawHdrButton();
		// Destroyed while the opening animation runs; start() then builds a new activity.
		controller.pause().stop().destroy();
		start();
		tap(R.id.hdr_button, 0.05f);
		// Six draws run the opening animation's frames.
		for (int i = 0; i < 6; i++)
			drawHdrButton();
		// 0.93 across lands on the last choice, "manual".
		tap(R.id.hdr_button, 0.93f);
		assertEquals("manual", activity.hdrButton.getChoice());
	}

	@Test
	public void aCameraRefusingFocusLeavesTapsAndTheNextCaptureWorking() {
		Host.mountStorage();
		start();
		activity.hdrButton.setChosen(0);
		// With the preview stopped, the tap's focus request cannot be served.
		activity.mPreview.mCamera.stopPreview();
		activity.mPreview.performClick();
		click(R.id.capture_button);
		run(1);
		// Nothing is started within a second of this capture; the second capture below must still
		// reach the editor.
		assertNull(shadowOf(activity).getNextStartedActivity());

		click(R.id.capture_button);
		run(2);
		nextStarted(SliderPhotoActivity.class);
	}

	@Test
	public void galleryButtonOpensListFilesOnPhotoDatabasesHdrFolder() {
		Host.mountStorage();
		start();
		// No picture yet: the button shows the layout's gallery picture.
		assertTrue(((ImageButton) activity.findViewById(R.id.gallery_icon)).getDrawable().getIntrinsicWidth() > 0);

		click(R.id.gallery_icon);

		Intent in = nextStarted(ListFiles.class);
		assertEquals(activity.photoDb.hdrDir.getAbsolutePath(), in.getStringExtra("directory"));
		// The photo database's HDR folder and the public Pictures/HDR folder must be the same
		// path.
		assertEquals(hdrDir(), in.getStringExtra("directory"));
	}

	@Test
	public void withoutSdCardWarnsAndDisablesCapture() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		start();

		assertEquals("No SD card detected!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertFalse(activity.findViewById(R.id.capture_button).isEnabled());

		// startPictures checks storage itself: the camera key takes no picture either.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CAMERA));
		// As long as a full bracket would take, so a late start would still be seen.
		run(12);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void cameraWithoutExposureControlTakesOnePictureAndOpensTheEditor() {
		Host.mountStorage();
		// Both exposure limits 0 leave the camera no exposure range to bracket with.
		ShadowPhoneCamera.given = "min-exposure-compensation=0;max-exposure-compensation=0";
		start();
		assertEquals("Important Message", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(View.INVISIBLE, activity.hdrButton.getVisibility());

		click(R.id.capture_button);
		run(2);

		File normal = new File(originals(), "hdr_00000_normal.jpg");
		assertEquals(normal.getAbsolutePath(),
				nextStarted(SliderPhotoActivity.class).getStringExtra(X + "sourceImageFn"));
		assertEquals(1, originals().list().length);
	}

	@Test
	public void flashButtonStepsTheFlashOnlyWhileHdrIsOff() {
		Host.mountStorage();
		start();
		// With HDR still on auto, the click leaves the flash off.
		click(R.id.toggle_flash_button);
		assertEquals("off", activity.flashButton.getChoice());

		activity.hdrButton.setChosen(0);
		// Once HDR is off the click steps the flash to auto, and after a second the camera's
		// parameters show it.
		click(R.id.toggle_flash_button);
		run(1);
		assertEquals("auto", activity.flashButton.getChoice());
		assertEquals("auto", activity.mPreview.mCamera.getParameters().getFlashMode());
	}

	@Test
	public void zoomBarFollowsATouchAndZoomsTheCamera() {
		Host.mountStorage();
		// The camera reports zoom 0..30.
		ShadowPhoneCamera.given = "zoom-supported=true;max-zoom=30;zoom=0";
		start();
		View bar = activity.findViewById(R.id.seekBarZoom);
		assertTrue(bar.getWidth() + " px", bar.getWidth() > activity.getWindow().getDecorView().getWidth() / 2);

		tap(R.id.seekBarZoom, 0.75f);

		int zoom = activity.mPreview.mCamera.getParameters().getZoom();
		// Three quarters of 30 is about 22; the bounds allow for the thumb's inset.
		assertTrue("zoom " + zoom, zoom > 15 && zoom < 30);
	}

	@Test
	public void afterATurnTheBarsButtonsStillTakeTaps() {
		Host.mountStorage();
		start();
		// Both sideways turns, each followed by a tap that must still reach the gallery button.
		for (int degrees : new int[] { 90, 270 }) {
			turn(degrees);
			tap(R.id.gallery_icon, 0.5f);
			nextStarted(ListFiles.class);
		}
	}
}
