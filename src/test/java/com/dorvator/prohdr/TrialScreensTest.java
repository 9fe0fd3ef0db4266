/*
 * Robolectric tests drive three screens for trying parts by hand. ExposureTest tests share helpers
 * that build the viewfinder, press keys and read the camera's exposure compensation while the main
 * looper is idled in steps. TestBlenderActivity tests mount storage, and write a clip JPEG first
 * if needed, before building the activity. The ListJobs test creates empty files in the app's
 * "sliders", "previews" and "queue" directories before launching the list.
 */
package com.dorvator.prohdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The screens for trying parts by hand: ExposureTest, TestBlenderActivity, ListJobs. */
@RunWith(RobolectricTestRunner.class)
public class TrialScreensTest {

	static ExposureTest viewfinder() {
		ExposureTest a = Robolectric.buildActivity(ExposureTest.class).setup().get();
		// Robolectric has no window system to call surfaceCreated and surfaceChanged, so the
		// preview surfaces are created by hand; the 500 ms idle then lets the posted camera work
		// run before a test presses keys.
		StartCamera.createSurfaces(a.getWindow().getDecorView());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		return a;
	}

	static void key(ExposureTest a, int code) {
		// Both a down and an up event are sent, so a handler that acts on either edge sees a whole
		// press.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	/** Exposure compensation on the camera, sampled frame by frame. */
	static int compensation(ExposureTest a) {
		// Reads the parameters as last set on the camera, so this is whatever compensation the
		// activity applied most recently.
		return a.mCamera.getParameters().getExposureCompensation();
	}

	@Test
	public void volumeUpSweepsExposureUpToThreeAndBack() {
		ExposureTest a = viewfinder();
		key(a, KeyEvent.KEYCODE_VOLUME_UP);
		// Only changes are kept: the walk starts at the current value and gains an entry only when
		// compensation differs from the last one, so many frames at one level count once. 400
		// steps of 67 ms cover about 27 s of looper time.
		List<Integer> walk = new ArrayList<Integer>(Arrays.asList(compensation(a)));
		for (int frame = 0; frame < 400; frame++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(67));
			int c = compensation(a);
			if (c != walk.get(walk.size() - 1))
				walk.add(c);
		}
		assertEquals(Arrays.asList(0, 1, 2, 3, 2, 1, 0, -1, -2, -3, -2, -1, 0), walk);
	}

	@Test
	public void volumeDownTakesPictureAndPreviewFramesResume() {
		ExposureTest a = viewfinder();
		key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
		// The 1 s idle lets the posted shutter and JPEG callbacks run; a later volume-up press
		// must still move compensation from 0 to 1 within 300 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		key(a, KeyEvent.KEYCODE_VOLUME_UP);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(1, compensation(a));
	}

	static Bitmap shown(TestBlenderActivity a) {
		return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.my_image)).getDrawable()).getBitmap();
	}

	@Test
	public void blenderScreenShowsClipTripledThroughAlphaCircle() throws Exception {
		// The clip is 200x150, and the shown bitmap must be exactly three times that, 600x450.
		Host.writeJpeg(new File(Host.mountStorage(), "Pictures/gen_0_clip.jpg"), Host.scene(200, 150));
		TestBlenderActivity a = Robolectric.buildActivity(TestBlenderActivity.class).setup().get();
		Bitmap b = shown(a);
		assertEquals(600, b.getWidth());
		assertEquals(450, b.getHeight());
		// (60,30) of the clip: inside the circle, above the text, dark; a corner is outside.
		assertEquals(0xff, b.getPixel(180, 90) >>> 24);
		assertEquals(0, b.getPixel(9, 9) >>> 24);
		// The red channel must be 0x20 within a tolerance of 12.
		assertEquals(0x20, (b.getPixel(180, 90) >> 16) & 0xff, 12);
		int text = 0; // "Alpha" across the middle is half clear
		for (int x = 0; x < 600; x++)
			text += (b.getPixel(x, 240) >>> 24) == 0x88 ? 1 : 0;
		assertTrue(text > 10);

		// The check box stops redrawing; the seek bar redraws once it is cleared.
		SeekBar seek = (SeekBar) a.findViewById(R.id.seek);
		CheckBox stop = (CheckBox) a.findViewById(R.id.switch_button);
		stop.setChecked(true);
		seek.setProgress(10);
		// assertSame and assertNotSame compare bitmap objects, so they check whether a new bitmap
		// was made, not whether its pixels changed.
		assertSame(b, shown(a));
		stop.setChecked(false);
		seek.setProgress(20);
		assertNotSame(b, shown(a));
	}

	@Test
	public void blenderScreenWithoutTheClipTakesTheSeekBarAndReset() {
		Host.mountStorage();
		TestBlenderActivity a = Robolectric.buildActivity(TestBlenderActivity.class).setup().get();
		((SeekBar) a.findViewById(R.id.seek)).setProgress(10);
		a.findViewById(R.id.reset_button).performClick();
		// With no clip file, the image view has no drawable even after a seek and a reset.
		assertNull(((ImageView) a.findViewById(R.id.my_image)).getDrawable());
	}

	@Test
	public void listJobsMarksPreviewAndQueueThenListsQueue() throws Exception {
		Context probe = RuntimeEnvironment.getApplication();
		// hdr_00001 has sliders, preview and queue files, and hdr_00002 only a sliders file. Both
		// job rows are compared as a set because their order is not checked, and the queue row
		// must come third.
		new File(probe.getDir("sliders", 0), "hdr_00001").createNewFile();
		new File(probe.getDir("sliders", 0), "hdr_00002").createNewFile();
		new File(probe.getDir("previews", 0), "hdr_00001").createNewFile();
		new File(probe.getDir("queue", 0), "hdr_00001").createNewFile();
		ListAdapter rows = Robolectric.buildActivity(ListJobs.class).setup().get().getListAdapter();
		assertEquals(3, rows.getCount());
		assertEquals(new HashSet<Object>(Arrays.asList("hdr_00001 p  q ", "hdr_00002")),
				new HashSet<Object>(Arrays.asList(rows.getItem(0), rows.getItem(1))));
		assertEquals("queue: hdr_00001", rows.getItem(2));
	}
}
