/*
 * Exercises the background HDR service end to end under Robolectric, with real JPEG files and no
 * mocks. Each test writes pictures into the PhotoDatabase folders and starts ProcessService with
 * the intents the editor sends: ALIGN_BLEND or LOAD_SOURCE first, then SLIDERS, with a sliders
 * file and a queue marker written beforehand. It then polls until the result file appears and
 * CURRENT_JOB in the communication preferences is cleared. Results are checked against
 * SmallBlender's rendering of the same slider values. The persisted job table in "prohdrjoblist"
 * is read back to check which jobs survive and how many attempts each has.
 */
package com.dorvator.prohdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ProcessService driven as the editor drives it, through Blender, on full-size pictures. */
@RunWith(RobolectricTestRunner.class)
public class ProcessServiceTest {
	/**
	 * Small frames keep the per-pixel loops in diff and grey and the service's own work quick.
	 */
	static final int W = 240, H = 160;
	static final float[] NEUTRAL = { 0, 0, 0, 0, 0, 0, 255 };
	/**
	 * The slider values every save request carries, both in its sliders file and as an extra, and
	 * the values editor renders with for comparison.
	 */
	static final float[] P = { 1.5f, 0.5f, 0.3f, 0, 0, 0, 255 };
	Application app;
	PhotoDatabase db;

	@Before
	public void setUp() throws Exception {
		// External storage must be mounted before the database opens, since its folders such as
		// hdrDir are placed on it.
		Host.mountStorage();
		app = RuntimeEnvironment.getApplication();
		db = new PhotoDatabase(app).open();
	}

	/** Host's scene with a black patch, so it has edges both ways to align by, at exposure k. */
	static Bitmap exposed(float k) {
		Bitmap s = Host.scene(W, H), b = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
		ColorMatrix m = new ColorMatrix();
		m.setScale(k, k, k, 1);
		Paint p = new Paint();
		p.setColorFilter(new ColorMatrixColorFilter(m));
		// The default Paint fills opaque black, so the patch covers x 150..210 and y 106..133 of
		// the 240 by 160 scene.
		new Canvas(s).drawRect(W * 5 / 8, H * 2 / 3, W * 7 / 8, H * 5 / 6, new Paint());
		// The scene is drawn through a matrix that scales red, green and blue by k and leaves
		// alpha alone, so k above 1 pushes bright areas to 255.
		new Canvas(b).drawBitmap(s, 0, 0, p);
		return b;
	}

	/** The camera's bracket: the dark frame (turned, EXIF orientation 6) and the bright one. */
	void bracket(String prefix) throws Exception {
		Host.writeJpeg(db.getDarkFile(prefix), exposed(0.4f));
		Host.writeJpeg(db.getLightFile(prefix), exposed(1.8f));
		// Only the dark frame is tagged, and the first test expects the saved HDR to carry the
		// same orientation.
		ExifInterface e = new ExifInterface(db.getDarkFile(prefix).getAbsolutePath());
		e.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
		e.saveAttributes();
	}

	Intent blend(String prefix) {
		// Each array is cloned so no two intents share one NEUTRAL instance.
		return new Intent(app, ProcessService.class).setAction(ProcessService.ALIGN_BLEND)
				.putExtra(ProcessService.DARK_JPEG, db.getDarkFile(prefix).getAbsolutePath())
				.putExtra(ProcessService.LIGHT_JPEG, db.getLightFile(prefix).getAbsolutePath())
				.putExtra(ProcessService.BLEND_JPEG, db.getBlendFile(prefix).getAbsolutePath())
				.putExtra(ProcessService.DARK_JPEG_SLIDER_PARAMS, NEUTRAL.clone())
				.putExtra(ProcessService.LIGHT_JPEG_SLIDER_PARAMS, NEUTRAL.clone());
	}

	Intent load(File src) {
		return new Intent(app, ProcessService.class).setAction(ProcessService.LOAD_SOURCE)
				.putExtra(ProcessService.SOURCE_JPEG, src.getAbsolutePath());
	}

	/** The editor's save: sliders file, queue marker, then the request. */
	Intent save(File src, String name) throws Exception {
		// The file holds the seven values as "%f " tokens on one line, in the same order as the
		// SLIDER_PARAMS extra.
		FileWriter fw = new FileWriter(new File(app.getDir("sliders", 0), name));
		for (float f : P)
			fw.write(String.format("%f ", f));
		fw.write('\n');
		fw.close();
		// An empty marker in the queue folder stands for a pending save; the tests expect the
		// service to delete it once the HDR is written.
		new File(app.getDir("queue", 0), name).createNewFile();
		return new Intent(app, ProcessService.class).setAction(ProcessService.SLIDERS)
				.putExtra(ProcessService.SLIDER_PARAMS, P.clone())
				.putExtra(ProcessService.SLIDER_JPEG, new File(db.hdrDir, name).getAbsolutePath())
				.putExtra(ProcessService.SOURCE_JPEG, src.getAbsolutePath());
	}

	/** Creates the service (reloadJobs runs, its worker starts); the first request, if any, follows. */
	static ProcessService start(Intent first) {
		// With no intent only onCreate runs, which covers a restart that has to rebuild its work
		// from the stored job table and queue.
		if (first == null)
			return Robolectric.buildService(ProcessService.class).create().get();
		// The first request gets start id 1, which is why the tests pass later requests with ids 2
		// and 3.
		return Robolectric.buildService(ProcessService.class, first).create().startCommand(0, 1).get();
	}

	/**
	 * A null value means the service has no job running.
	 */
	String currentJob() {
		return app.getSharedPreferences(ProcessService.COMMUNICATION_PREFERENCES, 0)
				.getString(ProcessService.CURRENT_JOB, null);
	}

	/**
	 * Requires both the condition and an idle service, so a result file that already exists while
	 * work continues is not taken as the end; fails after 60 seconds, checking every 20 ms.
	 */
	void await(BooleanSupplier c) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!c.getAsBoolean() || currentJob() != null) {
			assertTrue("service timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	File hdr(String name) throws Exception {
		File f = new File(db.hdrDir, name);
		await(f::exists);
		return f;
	}

	/** Result name to attempts, of the jobs kept in the service's table. */
	Map<String, Integer> table() throws Exception {
		Map<String, Integer> m = new HashMap<String, Integer>();
		// Every key except the "num_jobs" counter holds one serialized Job.
		for (Map.Entry<String, ?> e : app.getSharedPreferences("prohdrjoblist", 0).getAll().entrySet())
			if (!e.getKey().equals("num_jobs")) {
				ProcessService.Job j = (ProcessService.Job) ProcessService.deserializeString((String) e.getValue());
				// Keys combine class and result name, such as "SliderJob:hdr_00003_0.jpg", so an
				// assertion can tell a blend job from a slider job.
				m.put(j.getClass().getSimpleName() + ":" + j.getResultName(), j.numAttempts);
			}
		return m;
	}

	static Bitmap decode(File f) {
		return BitmapFactory.decodeFile(f.getAbsolutePath());
	}

	/** The editor's rule: what SliderView shows for these sliders on this picture. */
	static Bitmap editor(File src, float[] p) {
		Bitmap in = decode(src), out = in.copy(Bitmap.Config.ARGB_8888, true);
		new SmallBlender().sliderBitmaps(in, out, p);
		return out;
	}

	/** Mean absolute difference per channel of two pictures of one size. */
	static double diff(Bitmap a, Bitmap b) {
		assertEquals(a.getWidth(), b.getWidth());
		assertEquals(a.getHeight(), b.getHeight());
		long sum = 0;
		// Only bits 0 to 23 are summed, which are blue, green and red, so alpha is ignored; if
		// every red differs by 30 and the rest match, the result is 10.
		for (int y = 0; y < a.getHeight(); y++)
			for (int x = 0; x < a.getWidth(); x++)
				for (int s = 0; s < 24; s += 8)
					sum += Math.abs((a.getPixel(x, y) >> s & 255) - (b.getPixel(x, y) >> s & 255));
		return sum / (3.0 * a.getWidth() * a.getHeight());
	}

	/** Mean grey of the columns x0..x1 (the scene's bright half is on the right). */
	static double grey(Bitmap b, int x0, int x1) {
		long sum = 0;
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = x0; x < x1; x++)
				for (int s = 0; s < 24; s += 8)
					sum += b.getPixel(x, y) >> s & 255;
		// The end column x1 is excluded, and the grey is the plain mean of the three channels.
		return sum / (3.0 * b.getHeight() * (x1 - x0));
	}

	@Test
	public void blendThenSlidersMakeTheFullSizeHdr() throws Exception {
		bracket("hdr_00001");
		File blend = db.getBlendFile("hdr_00001");
		// The slider request arrives as start id 2 while the blend may still be running, so the
		// service has to run them in order.
		start(blend("hdr_00001")).onStartCommand(save(blend, "hdr_00001_0.jpg"), 0, 2);
		File out = hdr("hdr_00001_0.jpg");

		Bitmap b = decode(blend), light = decode(db.getLightFile("hdr_00001"));
		assertEquals(W, b.getWidth());
		assertEquals(H, b.getHeight());
		// the blown-out half comes from the dark frame, the shadows stay the bright frame's
		assertTrue(grey(b, W / 2 + 8, W) < grey(light, W / 2 + 8, W) - 30);
		// Columns 0 to 111 have to be at least 10 above the dark frame, showing the bright frame's
		// shadows were used.
		assertTrue(grey(b, 0, W / 2 - 8) > grey(decode(db.getDarkFile("hdr_00001")), 0, W / 2 - 8) + 10);

		Bitmap r = decode(out);
		// A difference above 15 from the blend shows the sliders were applied; staying within 4 of
		// editor shows they match what the editor previewed.
		assertTrue(diff(r, b) > 15);
		assertTrue(diff(r, editor(blend, P)) < 4);
		assertEquals("6", new ExifInterface(out.getAbsolutePath()).getAttribute(ExifInterface.TAG_ORIENTATION));
		assertFalse(new File(app.getDir("queue", 0), "hdr_00001_0.jpg").exists());
		assertNull(currentJob());
		// With "saveoriginals" unset, the bracket frames are still kept.
		assertTrue(db.getDarkFile("hdr_00001").exists());
		// An empty table shows that finished jobs are removed from it.
		assertTrue(table().isEmpty());
	}

	@Test
	public void loadSourceThenSlidersWorkOnePicture() throws Exception {
		File src = Host.writeJpeg(db.getNormalFile("hdr_00002"), Host.scene(W, H));
		start(load(src)).onStartCommand(save(src, "hdr_00002_0.jpg"), 0, 2);
		Bitmap r = decode(hdr("hdr_00002_0.jpg"));
		assertTrue(diff(r, decode(src)) > 15);
		assertTrue(diff(r, editor(src, P)) < 4);
	}

	@Test
	public void queueLeftFromAStopRebuildsTheBlendAndTheNextStartSavesTheHdr() throws Exception {
		bracket("hdr_00003");
		// Only the sliders file and the queue marker are written and no intent is sent, as if the
		// app had stopped before the service saw the request.
		save(db.getBlendFile("hdr_00003"), "hdr_00003_0.jpg");
		File out = new File(db.hdrDir, "hdr_00003_0.jpg");
		// The first start restores the job and builds the blend, but does not write the HDR in
		// that run.
		start(null);
		await(() -> db.getBlendFile("hdr_00003").exists());
		assertFalse(out.exists());
		// The slider job stays in the table with 0 attempts, so the next start picks it up.
		assertEquals("{SliderJob:hdr_00003_0.jpg=0}", table().toString());

		start(null);
		hdr("hdr_00003_0.jpg");
		assertTrue(diff(decode(out), editor(db.getBlendFile("hdr_00003"), P)) < 4);
		assertFalse(new File(app.getDir("queue", 0), "hdr_00003_0.jpg").exists());
	}

	@Test
	public void originalsAreDeletedAfterTheBlendWhenNotKept() throws Exception {
		app.getSharedPreferences("settings", 0).edit().putBoolean("saveoriginals", false).commit();
		bracket("hdr_00004");
		Host.writeJpeg(db.getNormalFile("hdr_00004"), Host.scene(W, H));
		File blend = db.getBlendFile("hdr_00004");
		start(blend("hdr_00004")).onStartCommand(save(blend, "hdr_00004_0.jpg"), 0, 2);
		hdr("hdr_00004_0.jpg");
		assertTrue(blend.exists());
		assertFalse(db.getDarkFile("hdr_00004").exists());
		assertFalse(db.getLightFile("hdr_00004").exists());
		assertFalse(db.getNormalFile("hdr_00004").exists());
	}

	@Test
	public void aBlendThatFailsKeepsTheOriginalsItsJobAndTheSlidersQueue() throws Exception {
		app.getSharedPreferences("settings", 0).edit().putBoolean("saveoriginals", false).commit();
		bracket("hdr_00006");
		bracket("hdr_00007");
		Host.writeJpeg(db.getNormalFile("hdr_00007"), Host.scene(W, H));
		// Without its light frame the second bracket cannot blend, while the first bracket still
		// blends normally.
		db.getLightFile("hdr_00007").delete();
		File blend = db.getBlendFile("hdr_00007"), out = new File(db.hdrDir, "hdr_00007_0.jpg");
		ProcessService s = start(blend("hdr_00006"));
		s.onStartCommand(blend("hdr_00007"), 0, 2);
		s.onStartCommand(save(blend, out.getName()), 0, 3);
		SharedPreferences jobs = app.getSharedPreferences("prohdrjoblist", 0);
		// Waits until the entry under key "2" has left the job table, which is the point the tests
		// treat as the failed run being over.
		await(() -> !jobs.contains("2"));

		assertFalse(blend.exists());
		assertFalse(out.exists());
		assertTrue(new File(app.getDir("queue", 0), out.getName()).exists());
		// The dark and normal frames of the failed bracket remain even though "saveoriginals" is
		// false.
		assertTrue(db.getDarkFile("hdr_00007").exists());
		assertTrue(db.getNormalFile("hdr_00007").exists());
		// Only the failed BlendJob stays in the table, with one attempt; the slider job is gone
		// but its queue marker remains.
		assertEquals("{BlendJob:" + blend.getName() + "=1}", table().toString());
	}

	@Test
	public void jobsWithAResultOrFiveAttemptsAreSkipped() throws Exception {
		File src = Host.writeJpeg(db.getNormalFile("hdr_00005"), Host.scene(W, H));
		File tried = new File(db.hdrDir, "hdr_00005_0.jpg"), done = new File(db.hdrDir, "hdr_00005_1.jpg");
		// Seeded with 5 attempts under key "0", and "num_jobs" set to 1, as if the service itself
		// had saved this job.
		ProcessService.Job j = new ProcessService.SliderJob(src.getAbsolutePath(), tried.getAbsolutePath(), P, 5);
		j.jobStr = "0";
		app.getSharedPreferences("prohdrjoblist", 0).edit().putString("0", ProcessService.serializedString(j))
				.putInt("num_jobs", 1).commit();
		// A result file that is already present, holding the 4 bytes "kept".
		FileWriter fw = new FileWriter(done);
		fw.write("kept");
		fw.close();

		ProcessService s = start(save(src, done.getName()));
		s.onStartCommand(save(src, "hdr_00005_2.jpg"), 0, 2);
		hdr("hdr_00005_2.jpg");
		assertFalse(tried.exists());
		// The length is still 4, so the service did not write over a result that already existed.
		assertEquals(4, done.length());
		// The TreeMap sorts the keys so the string comparison does not depend on HashMap order;
		// both skipped jobs keep their attempt counts.
		assertEquals("{SliderJob:hdr_00005_0.jpg=5, SliderJob:hdr_00005_1.jpg=0}",
				new TreeMap<String, Integer>(table()).toString());
	}
}
