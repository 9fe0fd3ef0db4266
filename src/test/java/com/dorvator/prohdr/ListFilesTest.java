/*
 * Robolectric tests for the gallery activity and the picture viewer it opens. Before each test the
 * HDR folder holds two finished pictures, the app's previews and queue folders hold one entry for
 * a third, and Originals holds three placeholder files for the oldest; start() then opens the
 * gallery on the HDR folder. Rows are reached through their views' ViewHolder tags, thumbnails are
 * awaited by polling the main looper, and loader threads are counted from every thread's stack
 * trace.
 */
package com.dorvator.prohdr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.FileWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The gallery and the picture view, on files made here: two finished pictures and one queued preview. */
@RunWith(RobolectricTestRunner.class)
public class ListFilesTest {
	/**
	 * The numbers give the order the rows are expected in: NEW, then QUEUED, then OLD.
	 */
	static final String NEW = "hdr_00003_1.jpg", QUEUED = "hdr_00002_0.jpg", OLD = "hdr_00001_0.jpg";
	Application app;
	File hdr, orig;
	ActivityController<ListFiles> ctl;
	ListFiles act;

	@Before
	public void files() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Host.mountStorage();
		Host.initNativeGraphics(); // the gallery's two loader threads decode at once
		File pics = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		hdr = new File(pics, "HDR");
		orig = new File(pics, "Originals");
		Bitmap b = Host.scene(640, 480);
		Host.writeJpeg(new File(hdr, OLD), b);
		Host.writeJpeg(new File(hdr, NEW), b);
		// A preview plus a queue entry of the same name make a picture that is waiting; the queue
		// file's content is never read here.
		Host.writeJpeg(new File(app.getDir("previews", 0), QUEUED), b);
		write(new File(app.getDir("queue", 0), QUEUED), "x");
		// The originals hold only "x": they are counted and deleted, never decoded.
		for (String s : new String[] { "normal", "dark", "light" })
			write(new File(orig, "hdr_00001_" + s + ".jpg"), "x");
	}

	static void write(File f, String s) throws Exception {
		f.getParentFile().mkdirs();
		FileWriter w = new FileWriter(f);
		w.write(s);
		w.close();
	}

	/** Starts the gallery as the camera screen's gallery button does. */
	void start() {
		Intent in = new Intent(app, ListFiles.class).putExtra("directory", hdr.getPath());
		ctl = Robolectric.buildActivity(ListFiles.class, in).setup();
		act = ctl.get();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	ListFiles.MyArrayAdapter.ViewHolder row(int i) {
		// Only rows that exist as children, so only what the list has laid out, can be looked up.
		return (ListFiles.MyArrayAdapter.ViewHolder) act.getListView().getChildAt(i).getTag();
	}

	ListFiles.MyArrayAdapter.ViewHolder row(String name) {
		ListView l = act.getListView();
		for (int i = 0; i < l.getChildCount(); i++)
			if (row(i).getName().equals(name))
				return row(i);
		throw new AssertionError("no row " + name);
	}

	/** Threads running the gallery's code: its thumbnail loaders. */
	static int loaders() {
		int n = 0;
		for (StackTraceElement[] s : Thread.getAllStackTraces().values())
			for (StackTraceElement e : s)
				if (e.getClassName().startsWith(ListFiles.class.getName() + "$")) {
					n++;
					break;
				}
		return n;
	}

	@Test
	public void rowsStatusesAndThumbnails() throws Exception {
		write(new File(hdr, "hdr_00009_0.jpg.t"), "x"); // a file being written: not listed
		new File(hdr, "hdr_00008_0.jpg").createNewFile(); // empty: not listed
		Host.writeJpeg(new File(app.getDir("previews", 0), OLD), Host.scene(8, 8)); // left over
		Host.writeJpeg(new File(hdr, OLD), Host.scene(1024, 1024)); // a thumbnail at 1/8 just covers 128
		// Threads left over from other tests are counted first, so only the difference is checked
		// at the end.
		int before = loaders();
		start();
		ListView l = act.getListView();
		assertEquals(3, l.getChildCount());
		assertEquals(NEW, row(0).getName());
		assertEquals(QUEUED, row(1).getName());
		assertEquals(OLD, row(2).getName());
		assertFalse("a finished picture's preview goes", new File(app.getDir("previews", 0), OLD).exists());
		assertNotNull("icon decodes", ((ListFiles.MyArrayAdapter) act.getListAdapter()).mLoadingBitmap);

		assertEquals("waiting...", row(1).textView.getText().toString());
		assertEquals(View.VISIBLE, row(1).textView.getVisibility());
		assertEquals(View.GONE, row(1).editButton.getVisibility());
		for (int i : new int[] { 0, 2 }) {
			assertEquals(View.GONE, row(i).textView.getVisibility());
			assertEquals(View.VISIBLE, row(i).shareButton.getVisibility());
			assertEquals(View.VISIBLE, row(i).deleteButton.getVisibility());
			assertEquals(View.VISIBLE, row(i).editButton.getVisibility());
		}

		// two loader threads decode the thumbnails and post them to the main looper
		for (int t = 0; t < 500; t++) {
			idle();
			boolean all = true;
			for (int i = 0; i < 3; i++)
				all &= row(i).imageView.getVisibility() == View.VISIBLE;
			if (all)
				break;
			Thread.sleep(20);
		}
		for (int i = 0; i < 3; i++) {
			ImageView v = row(i).imageView;
			assertEquals(View.VISIBLE, v.getVisibility());
			Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
			// At least 128 on each side but under 640 wide, so a reduced copy rather than the full
			// picture.
			assertTrue("thumbnail " + b.getWidth() + "x" + b.getHeight(),
					b.getWidth() >= 128 && b.getHeight() >= 128 && b.getWidth() < 640);
		}

		// Naming QUEUED as the current job and rebuilding the list turns its status from waiting
		// to processing.
		app.getSharedPreferences("COMMUNICATION_PREFERENCES", 0).edit().putString("CURRENT_JOB", QUEUED).commit();
		act.updateList(true);
		idle();
		assertEquals("processing...", row(QUEUED).textView.getText().toString());

		// Closed, the gallery ends its loader threads.
		ctl.pause().stop().destroy();
		// Up to about 2 s for the loaders to exit.
		for (int t = 0; t < 100 && loaders() > before; t++)
			Thread.sleep(20);
		assertEquals(before, loaders());
	}

	@Test
	public void pauseKeepsSmallCopyOfNewest() throws Exception {
		// 480 x 640 is taller than wide, unlike the others, so the saved copy's shape shows which
		// picture it came from.
		Host.writeJpeg(new File(hdr, NEW), Host.scene(480, 640)); // the only upright one
		start();
		ctl.pause();
		Bitmap b = BitmapFactory.decodeFile(app.getFileStreamPath("last_image.jpg").getPath());
		assertTrue(b.getHeight() > b.getWidth());
		// Upright and reduced: at least 128 high but under the full 640.
		assertTrue(b.getHeight() >= 128 && b.getHeight() < 640);
	}

	AlertDialog deleteDialog(String name) {
		row(name).deleteButton.performClick();
		idle();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void deleteAsksAboutOriginals() throws Exception {
		write(new File(orig, "hdr_00003_normal.jpg"), "x");
		start();
		AlertDialog d = deleteDialog(OLD);
		// OLD has originals, so the dialog offers "Delete Both".
		assertEquals("Delete Both", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(new File(hdr, OLD).exists());
		// All three of OLD's originals are gone, and only the one written for NEW remains.
		assertArrayEquals(new String[] { "hdr_00003_normal.jpg" }, orig.list());
		assertEquals(2, act.getListAdapter().getCount());

		d = deleteDialog(NEW);
		// The neutral button removes the HDR file and keeps the originals.
		assertEquals("Delete HDR only", d.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertFalse(new File(hdr, NEW).exists());
		assertTrue(new File(orig, "hdr_00003_normal.jpg").exists());
	}

	@Test
	public void editOpensEditorWithSavedSliders() throws Exception {
		File blend = new File(orig, "hdr_00001_blend.jpg"), normal = new File(orig, "hdr_00003_normal.jpg");
		write(blend, "x");
		write(normal, "x");
		// Seven saved slider values for OLD, which the editor must receive unchanged.
		write(new File(app.getDir("sliders", 0), OLD), "0.5 -1 2 0 0 10 240\n");
		write(new File(hdr, "hdr_00004_dark.jpg"), "x");
		start();
		ShadowActivity sa = shadowOf(act);

		row(OLD).editButton.performClick();
		ShadowActivity.IntentForResult r = sa.getNextStartedActivityForResult();
		assertEquals(2, r.requestCode);
		Intent in = r.intent;
		assertEquals(SliderPhotoActivity.class.getName(), in.getComponent().getClassName());
		assertEquals(blend.getAbsolutePath(), in.getStringExtra("com.dorvator.prohdr.sourceImageFn"));
		assertEquals(hdr.getAbsolutePath(), in.getStringExtra("com.dorvator.prohdr.saveImagePath"));
		assertEquals("hdr_00001", in.getStringExtra("com.dorvator.prohdr.saveImagePrefix"));
		// Variation 1 goes with a blend source; NEW below has only a normal original and gets 2.
		assertEquals(1, in.getIntExtra("com.dorvator.prohdr.sourceImageFnVariation", 0));
		assertArrayEquals(new float[] { 0.5f, -1, 2, 0, 0, 10, 240 },
				in.getFloatArrayExtra("com.dorvator.prohdr.sourceImageSliderParams"), 0);

		sa.clearNextStartedActivities();
		row(NEW).editButton.performClick();
		in = sa.getNextStartedActivity();
		assertEquals(normal.getAbsolutePath(), in.getStringExtra("com.dorvator.prohdr.sourceImageFn"));
		assertEquals(2, in.getIntExtra("com.dorvator.prohdr.sourceImageFnVariation", 0));
		// NEW has no slider file: six zeros and 255 are sent.
		assertArrayEquals(new float[] { 0, 0, 0, 0, 0, 0, 255 },
				in.getFloatArrayExtra("com.dorvator.prohdr.sourceImageSliderParams"), 0);

		// A file in the folder with no originals that fit gives a toast instead of the editor.
		row("hdr_00004_dark.jpg").editButton.performClick();
		assertNull(sa.getNextStartedActivity());
		assertEquals("Cannot edit this picture", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsHdrFile() {
		start();
		row(NEW).shareButton.performClick();
		Intent c = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, c.getAction());
		// The chooser wraps the send intent as its EXTRA_INTENT.
		Intent send = c.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(new File(hdr, NEW)), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void tapShowsPictureTurnedByExif() throws Exception {
		// A 4000 x 200 picture marked turned a quarter in its EXIF.
		File f = Host.writeJpeg(new File(hdr, NEW), Host.scene(4000, 200));
		ExifInterface exif = new ExifInterface(f.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
		exif.saveAttributes();
		write(new File(hdr, "notes.htm"), "<p>x</p>");
		start();
		// a page in the folder goes to a web page viewer
		row("notes.htm").view.performClick();
		assertEquals("text/html", shadowOf(act).getNextStartedActivity().getType());
		row(NEW).view.performClick();
		Intent in = shadowOf(act).getNextStartedActivity();
		assertEquals(ImageViewActivity.class.getName(), in.getComponent().getClassName());
		assertEquals(f.getPath(), in.getData().getPath());

		ImageViewActivity v = Robolectric.buildActivity(ImageViewActivity.class, in).setup().get();
		ImageView iv = (ImageView) v.findViewById(R.id.imageview);
		Bitmap b = ((BitmapDrawable) iv.getDrawable()).getBitmap();
		// 4000 x 200 arrives as 1000 x 50, a quarter on each side.
		assertEquals(1000, b.getWidth());
		assertEquals(50, b.getHeight());
		// turned a quarter: 50 wide and 1000 high, fitted to the display and centred
		RectF r = new RectF(0, 0, 1000, 50);
		iv.getImageMatrix().mapRect(r);
		int dw = v.getWindowManager().getDefaultDisplay().getWidth();
		int dh = v.getWindowManager().getDefaultDisplay().getHeight();
		// For a 480 x 800 display, k = min(9.6, 0.8) = 0.8, so the turned picture is 40 x 800 with
		// its left edge at 220.
		float k = Math.min(dw / 50f, dh / 1000f);
		assertEquals(50 * k, r.width(), 0.01);
		assertEquals(1000 * k, r.height(), 0.01);
		assertEquals((dw - r.width()) / 2, r.left, 0.01);
		assertEquals((dh - r.height()) / 2, r.top, 0.01);
		assertFalse(v.isFinishing());

		in.setData(Uri.fromFile(new File(hdr, "gone.jpg")));
		// A file that does not exist makes the viewer finish at once.
		assertTrue(Robolectric.buildActivity(ImageViewActivity.class, in).setup().get().isFinishing());
	}
}
