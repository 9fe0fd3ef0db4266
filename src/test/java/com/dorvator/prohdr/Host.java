package com.dorvator.prohdr;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part that tests share: storage, pictures on disk, and the main looper.
 */
public class Host {

	/**
	 * Mounts external storage, as a phone has it, and returns its root. The public folders
	 * (getExternalStoragePublicDirectory) lie under that root, as on a phone.
	 */
	public static File mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File root = Environment.getExternalStorageDirectory();
		ShadowEnvironment.setExternalStoragePublicDirectory(root.toPath());
		return root;
	}

	/** A w x h picture: a dark left half and a bright right half with a grey bar across. */
	public static Bitmap scene(int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		Paint p = new Paint();
		c.drawColor(0xff202830);
		p.setColor(0xfff0e8d0);
		c.drawRect(w / 2, 0, w, h, p);
		p.setColor(0xff808080);
		c.drawRect(0, h / 3, w, h / 2, p);
		return b;
	}

	/** Writes b as a JPEG file, making its folder. */
	public static File writeJpeg(File f, Bitmap b) throws Exception {
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		return f;
	}

	/** Lets queued AsyncTasks finish, then runs what they posted to the main looper. */
	public static void finishTasks() throws Exception {
		for (int i = 0; i < 3; i++) {
			final CountDownLatch done = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
				public void run() {
					done.countDown();
				}
			});
			done.await(60, TimeUnit.SECONDS);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * A phone sets up its native graphics when the process starts; Robolectric does it on the first
	 * file decode, and two threads doing that at once abort the JVM ("Class not found: java/nio/...").
	 * Call on the main thread before code whose threads decode files.
	 */
	public static void initNativeGraphics() throws Exception {
		File f = File.createTempFile("init", ".jpg");
		writeJpeg(f, scene(8, 8));
		android.graphics.BitmapFactory.decodeFile(f.getPath());
		f.delete();
	}
}
