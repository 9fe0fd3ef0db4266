/*
 * Drives the slider editor, SliderPhotoActivity, through its paths under Robolectric. These cover
 * one picture from the camera, a three-exposure merge, a picture that cannot be read and a gallery
 * re-edit. The tests run its background loading with Host.finishTasks and its dialogs by idling
 * the main looper. They check the seek bars against the slider values, the files the editor writes
 * (sliders, queue marker, previews, last image) and the ProcessService requests it starts. One
 * test then runs those requests through a real service instance. The AppRater tests count editor
 * opens and direct launches against LAUNCHES_UNTIL_PROMPT and check the rating dialog's three
 * buttons.
 */
package com.dorvator.prohdr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SliderPhotoActivityTest {
	Application app;
	ShadowApplication host;
	PhotoDatabase db;
	String prefix;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		host = shadowOf(app);
		Host.mountStorage();
		db = new PhotoDatabase(app).open();
		// Each test gets a fresh prefix from the database; with empty storage the first one is
		// "hdr_00000", which the merge test's blend path relies on.
		prefix = db.create();
	}

	// The editor as the camera screen (one picture) or the gallery opens it, its task finished.
	SliderPhotoActivity open(Intent in) throws Exception {
		SliderPhotoActivity a = Robolectric.buildActivity(SliderPhotoActivity.class, in).setup().get();
		Host.finishTasks();
		return a;
	}

	Intent editorIntent() {
		return new Intent(app, SliderPhotoActivity.class)
				.putExtra(SliderPhotoActivity.SAVE_PATH_INTENT, db.hdrDir.getAbsolutePath())
				.putExtra(SliderPhotoActivity.SAVE_PREFIX_INTENT, prefix);
	}

	Intent onePicture(File src) {
		return editorIntent().putExtra(SliderPhotoActivity.SOURCE_IMAGE_INTENT, src.getAbsolutePath());
	}

	// ListFiles' edit: the saved variation 0 of the prefix, with its slider values.
	SliderPhotoActivity galleryEdit(float[] params) throws Exception {
		File src = Host.writeJpeg(db.getNormalFile(prefix), Host.scene(240, 320));
		return open(onePicture(src)
				.putExtra(SliderPhotoActivity.SOURCE_IMAGE_VARIATION_INTENT, 1)
				.putExtra(SliderPhotoActivity.SOURCE_IMAGE_SLIDER_PARAMS, params));
	}

	static Bitmap drawn(View v) {
		// Renders the view into a bitmap of its own size so two states can be compared pixel by
		// pixel with sameAs.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	static void idle() {
		// Runs pending main-thread messages, so dialogs, toasts and finishes caused by a click or
		// a launch take effect before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void click(AlertDialog d, int which) {
		d.getButton(which).performClick();
		idle();
	}

	@Test
	public void onePictureShowsAutosavesAndGoesToTheService() throws Exception {
		File src = Host.writeJpeg(db.getNormalFile(prefix), Host.scene(240, 320));
		SliderPhotoActivity a = open(onePicture(src));
		SliderView v = a.findViewById(R.id.slider_view);
		assertNotNull("preview shows", v.smallSource);

		// Seven values as in a neutral setting, which autoSliders then fills from the preview.
		float[] auto = {0, 0, 0, 0, 0, 0, 255};
		new SmallBlender().autoSliders(v.smallSource, auto);
		boolean moved = false;
		for (int i = 0; i < 5; i++) {
			// Each bar shows value times 100 plus 500, clamped to 0..1000; for example 1.5 gives
			// 650, and -6 gives -100, clamped to 0.
			assertEquals(Math.max(0, Math.min(1000, (int) (auto[i] * 100) + 500)), a.seekBars[i].getProgress());
			moved |= a.seekBars[i].getProgress() != 500;
		}
		assertTrue("autoSliders moved a bar", moved);

		String name = prefix + "_0.jpg";
		// The sliders file holds seven values separated by single spaces.
		String[] saved = HelperFunctions.slurp(new FileInputStream(new File(a.getDir("sliders", 0), name))).trim().split(" ");
		assertEquals(7, saved.length);
		float[] params = new float[7];
		for (int i = 0; i < 7; i++)
			params[i] = Float.parseFloat(saved[i]);
		for (int i = 0; i < 5; i++)
			assertEquals(a.seekBars[i].getProgress(), Math.round(params[i] * 100) + 500);
		File queued = new File(a.getDir("queue", 0), name);
		assertTrue(queued.exists());
		assertNotNull(BitmapFactory.decodeFile(new File(a.getDir("previews", 0), name).getPath()));
		assertNotNull(BitmapFactory.decodeFile(a.getFileStreamPath("last_image.jpg").getPath()));

		Intent load = host.getNextStartedService();
		assertEquals(ProcessService.LOAD_SOURCE, load.getAction());
		assertEquals(src.getAbsolutePath(), load.getStringExtra(ProcessService.SOURCE_JPEG));
		Intent sliders = host.getNextStartedService();
		assertEquals(ProcessService.SLIDERS, sliders.getAction());
		assertArrayEquals(params, sliders.getFloatArrayExtra(ProcessService.SLIDER_PARAMS), 1e-5f);
		File hdr = new File(db.hdrDir, name);
		assertEquals(hdr.getAbsolutePath(), sliders.getStringExtra(ProcessService.SLIDER_JPEG));
		// Exactly two requests are started: load the source, then apply the sliders.
		assertNull(host.getNextStartedService());

		// The service, as the system would run it, makes the full-size picture from these requests.
		ProcessService service = Robolectric.buildService(ProcessService.class).create().get();
		service.onStartCommand(load, 0, 1);
		service.onStartCommand(sliders, 0, 2);
		// Polls every 50 ms for up to 30 seconds; deleting the queue marker is the service's sign
		// that the HDR is done.
		for (int t = 0; t < 600 && queued.exists(); t++)
			Thread.sleep(50);
		assertFalse("queue marker removed", queued.exists());
		Bitmap full = BitmapFactory.decodeFile(hdr.getPath());
		// The output is full size, 240 by 320, not the size of the preview.
		assertEquals(240, full.getWidth());
		assertEquals(320, full.getHeight());

		a.findViewById(R.id.save_button).performClick();
		// A second save with unchanged sliders only shows a toast, and no sliders file is written
		// for variation 1.
		assertEquals("Already saved image. Modify sliders or tap back.", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(a.getDir("sliders", 0), prefix + "_1.jpg").exists());

		Bitmap before = drawn(v);
		int p = a.seekBars[0].getProgress();
		// Moves the bar 300 toward the middle so it stays within 0..1000 whatever autoSliders
		// chose.
		a.seekBars[0].setProgress(p < 500 ? p + 300 : p - 300);
		assertFalse("brightness redraws the preview", before.sameAs(drawn(v)));

		// Tap: the full-size picture; tap it (or back): the sliders again.
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// Child 2 of the animator shows the full-size picture; child 1 is the slider view.
		assertEquals(2, a.mViewAnimator.getDisplayedChild());
		assertNotNull(a.mImageView.getDrawable());
		// Back from the full-size view returns to the sliders instead of finishing the activity.
		a.onBackPressed();
		assertEquals(1, a.mViewAnimator.getDisplayedChild());
		assertFalse(a.isFinishing());
	}

	// A bracket frame at k times the normal exposure: on the left dark grey bands, on the right
	// stripes of light that burn out from k = 1 on and only the dark frame (k = 0.5) holds.
	static Bitmap frame(float k) {
		int w = 320, h = 240;
		int[] px = new int[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				// Left half: bands 40 rows tall alternating 30 and 70. Right half: columns 16 wide
				// alternating 300 and 420, above 255 on purpose before scaling.
				int g = x < w / 2 ? (y / 40 % 2 == 0 ? 30 : 70) : (x / 16 % 2 == 0 ? 300 : 420);
				// At k = 1 both stripe values clamp to 255; at k = 0.5 they become 150 and 210 and
				// stay distinct; at k = 2 the left bands become 60 and 140.
				g = Math.min(255, (int) (g * k));
				px[y * w + x] = Color.rgb(g, g, g);
			}
		return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
	}

	@Test
	public void threeExposuresMergeKeepingTheDarkFramesDetail() throws Exception {
		File dark = Host.writeJpeg(db.getDarkFile(prefix), frame(0.5f));
		File normal = Host.writeJpeg(db.getNormalFile(prefix), frame(1));
		File light = Host.writeJpeg(db.getLightFile(prefix), frame(2));
		// Where the merge keeps copies of the dark frame a folder stands: they can't be written.
		new File(Host.mountStorage(), "Pictures/small_dark_before.jpg").mkdirs();
		SliderPhotoActivity a = open(editorIntent()
				.putExtra(SliderPhotoActivity.DARK_IMAGE_INTENT, dark.getAbsolutePath())
				.putExtra(SliderPhotoActivity.NORMAL_IMAGE_INTENT, normal.getAbsolutePath())
				.putExtra(SliderPhotoActivity.LIGHT_IMAGE_INTENT, light.getAbsolutePath()));
		Bitmap merged = ((SliderView) a.findViewById(R.id.slider_view)).smallSource;
		assertNotNull("merge ended", merged);

		// Across the stripes the bright frame is flat white; the merge keeps them apart.
		int w = merged.getWidth(), y = merged.getHeight() / 2, lo = 255, hi = 0;
		// Samples the middle row across 60% to 90% of the width, which lies inside the striped
		// right half.
		for (int x = w * 6 / 10; x < w * 9 / 10; x++) {
			int g = Color.green(merged.getPixel(x, y));
			lo = Math.min(lo, g);
			hi = Math.max(hi, g);
		}
		// A spread above 15 with a minimum below 240 shows that detail from the dark frame
		// survived, where the light frame would read flat 255.
		assertTrue("stripes " + lo + ".." + hi, hi - lo > 15 && lo < 240);

		Intent blend = host.getNextStartedService();
		assertEquals(ProcessService.ALIGN_BLEND, blend.getAction());
		assertEquals(db.getBlendFile(prefix).getAbsolutePath(), blend.getStringExtra(ProcessService.BLEND_JPEG));
		assertTrue(blend.getStringExtra(ProcessService.BLEND_JPEG).endsWith("Originals/hdr_00000_blend.jpg"));
		// The dark frame's slider settings travel with the request as a full seven-value array.
		assertEquals(7, blend.getFloatArrayExtra(ProcessService.DARK_JPEG_SLIDER_PARAMS).length);
		// The blend request comes before the slider request, so the service can apply the sliders
		// to the finished blend.
		assertEquals(ProcessService.SLIDERS, host.getNextStartedService().getAction());
	}

	@Test
	public void aPictureThatCannotBeReadOpensTheEditorWithoutAPreview() throws Exception {
		// The normal file was never written, so decoding it fails, yet the activity stays open.
		SliderPhotoActivity a = open(onePicture(db.getNormalFile(prefix)));
		assertFalse(a.isFinishing());
		assertNull(((SliderView) a.findViewById(R.id.slider_view)).smallSource);
	}

	@Test
	public void galleryEditShowsTheSavedValuesAndDoesNotSave() throws Exception {
		SliderPhotoActivity a = galleryEdit(new float[] {1.5f, -2, 0.5f, 0, 3, 0, 255});
		assertNotNull(((SliderView) a.findViewById(R.id.slider_view)).smallSource);
		// Each value maps as value times 100 plus 500: 1.5 gives 650, -2 gives 300, 0.5 gives 550,
		// 0 gives 500 and 3 gives 800.
		int[] want = {650, 300, 550, 500, 800};
		for (int i = 0; i < 5; i++)
			assertEquals(want[i], a.seekBars[i].getProgress());
		// Opening a saved variation writes no sliders file, and only LOAD_SOURCE is started,
		// without a SLIDERS request.
		assertEquals(0, a.getDir("sliders", 0).list().length);
		assertEquals(ProcessService.LOAD_SOURCE, host.getNextStartedService().getAction());
		assertNull(host.getNextStartedService());

		// Nothing to lose: Done leaves without asking.
		a.findViewById(R.id.done_button).performClick();
		idle();
		assertTrue(a.isFinishing());
		// With nothing unsaved, the newest dialog is the progress dialog shown while leaving, not
		// a question.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
	}

	@Test
	public void backAfterMovingASliderAsksBeforeLeaving() throws Exception {
		SliderPhotoActivity a = galleryEdit(new float[] {0, 0, 0, 0, 0, 0, 255});
		// Any bar moved away from the loaded values counts as unsaved.
		a.seekBars[2].setProgress(700);
		a.onBackPressed();
		idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to exit without saving?", shadowOf(d).getMessage());
		assertFalse(a.isFinishing());
		click(d, AlertDialog.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
	}

	@Test
	public void appRaterAsksAtTheThresholdUntilNoThanks() throws Exception {
		// One launch short of the threshold, so opening the editor counts as the launch that shows
		// the prompt.
		app.getSharedPreferences(AppRater.PREFS, 0).edit().putInt(AppRater.COUNT, AppRater.LAUNCHES_UNTIL_PROMPT - 1).commit();
		SliderPhotoActivity a = galleryEdit(new float[] {0, 0, 0, 0, 0, 0, 255});
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Rate HDR Camera", shadowOf(d).getTitle());
		click(d, AlertDialog.BUTTON_NEUTRAL); // Later: the count starts again
		// One launch short of the threshold again, so the newest dialog must still be the old one.
		for (int i = 1; i < AppRater.LAUNCHES_UNTIL_PROMPT; i++)
			AppRater.app_launched(a);
		assertSame(d, ShadowAlertDialog.getLatestAlertDialog());
		// The launch that reaches the threshold shows a new dialog.
		AppRater.app_launched(a);
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		click(d, AlertDialog.BUTTON_NEGATIVE); // No thanks
		// After declining, even one launch beyond the threshold brings no new dialog.
		for (int i = 0; i <= AppRater.LAUNCHES_UNTIL_PROMPT; i++)
			AppRater.app_launched(a);
		assertSame(d, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void rateOpensTheStorePageOrSaysThereIsNone() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		app.getSharedPreferences(AppRater.PREFS, 0).edit().putInt(AppRater.COUNT, AppRater.LAUNCHES_UNTIL_PROMPT).commit();
		// With checking on, Robolectric makes starting an activity fail when nothing resolves the
		// intent, so the test reaches the "no store" toast.
		host.checkActivities(true); // nothing handles market:
		AppRater.app_launched(a);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("No app store found", ShadowToast.getTextOfLatestToast());

		// The preferences are cleared so the earlier prompt leaves no state behind, and the count
		// is set back to the threshold.
		app.getSharedPreferences(AppRater.PREFS, 0).edit().clear().putInt(AppRater.COUNT, AppRater.LAUNCHES_UNTIL_PROMPT).commit();
		host.checkActivities(false);
		AppRater.app_launched(a);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		Intent store = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// With checking off the start succeeds, so the market URI for the app's package is
		// recorded as the next started activity.
		assertEquals("market://details?id=com.dorvator.prohdr", store.getDataString());
	}
}
