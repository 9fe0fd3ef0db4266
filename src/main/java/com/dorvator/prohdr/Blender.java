package com.dorvator.prohdr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Full-size counterpart of the editor's preview work: two picture slots, 0 and 1. The pixel work
 * goes to SmallBlender and android.graphics by the same steps SliderView's SmallHDRTask takes, so
 * the full-size result matches what the editor showed.
 */
public class Blender {
	static final String TAG = "Blender";

	private final Bitmap[] slots = new Bitmap[2];
	// Made on first use, so the native library loads only when pixels are worked on.
	private SmallBlender small;

	private SmallBlender small() {
		if (small == null)
			small = new SmallBlender();
		return small;
	}

	private void put(int slot, Bitmap b) {
		if (slots[slot] != null && slots[slot] != b && slots[slot] != slots[1 - slot])
			slots[slot].recycle();
		slots[slot] = b;
	}

	// Decoded as the editor's tasks do: ARGB_8888, then a mutable copy.
	private static Bitmap mutable(Bitmap decoded) {
		if (decoded == null)
			return null;
		Bitmap b = decoded.copy(Bitmap.Config.ARGB_8888, true);
		decoded.recycle();
		return b;
	}

	private static BitmapFactory.Options options() {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inPreferredConfig = Bitmap.Config.ARGB_8888;
		o.inSampleSize = 1;
		return o;
	}

	/** Decodes the JPEG into the slot. The last argument is unused (0 at every call). */
	public void setJpegImage(int slot, byte[] jpeg, int unused) {
		put(slot, mutable(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options())));
		VGol.v(TAG, "setJpegImage " + slot);
	}

	/** Reads a JPEG file into slot 0, the source of a following sliderHDR(0, 1, params). */
	public void loadSliders(String path) {
		put(0, mutable(BitmapFactory.decodeFile(path, options())));
		VGol.v(TAG, "loadSliders " + path);
	}

	/** Slot dst gets slot src with the slider values applied; null params copy it unchanged. */
	public void sliderHDR(int src, int dst, float[] params) {
		Bitmap in = slots[src];
		if (in == null)
			return;
		if (src == dst) {
			if (params != null)
				small().sliderBitmapInPlace(in, params);
			return;
		}
		Bitmap out = slots[dst];
		if (out == null || out.getWidth() != in.getWidth() || out.getHeight() != in.getHeight()) {
			put(dst, null);
			out = Bitmap.createBitmap(in.getWidth(), in.getHeight(), Bitmap.Config.ARGB_8888);
			slots[dst] = out;
		}
		if (params == null)
			new Canvas(out).drawBitmap(in, 0, 0, null);
		else
			small().sliderBitmaps(in, out, params);
	}

	/**
	 * Merges slot 1 (dark) into slot 0 (bright), both w x h: align, blurred mask into the bright
	 * frame's alpha, the dark frame drawn under it, crop. Slot 0 holds the cropped result.
	 */
	public void skia_blend(int w, int h) {
		Bitmap light = slots[0];
		Bitmap dark = slots[1];

		float[] retval = new float[5];
		small().alignBitmaps(light, dark, retval);
		float dx = -retval[0];
		float dy = -retval[1];
		float theta = -retval[2] * (180 / 3.1415926535f);
		VGol.v(TAG, String.format("aligned: dx=%f, dy=%f, theta=%f", dx, dy, theta));

		Bitmap maskcopy = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8);
		Bitmap mask = Bitmap.createBitmap(w / 4, h / 4, Bitmap.Config.ALPHA_8);
		small().blurQuarterGrayBitmaps(light, mask);
		Canvas maskCanvas = new Canvas(maskcopy);
		maskCanvas.scale(4, 4);
		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		maskCanvas.drawBitmap(mask, 0, 0, paint);
		mask.recycle();

		small().putMaskIntoBitmap(maskcopy, light);
		maskcopy.recycle();

		Canvas canvas = new Canvas(light);
		paint = new Paint();
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
		paint.setFilterBitmap(true);
		canvas.translate(dx, dy);
		canvas.rotate(theta);
		canvas.drawBitmap(dark, 0, 0, paint);

		int[] cropargs = new int[4];
		cropargs[0] = w;
		cropargs[1] = h;
		small().computeCrop(retval, cropargs);
		Bitmap cropped = Bitmap.createBitmap(cropargs[2], cropargs[3], Bitmap.Config.ARGB_8888);
		new Canvas(cropped).drawBitmap(light,
				new Rect(cropargs[0], cropargs[1], cropargs[0] + cropargs[2], cropargs[1] + cropargs[3]),
				new Rect(0, 0, cropargs[2], cropargs[3]), null);
		put(0, cropped);
		VGol.v(TAG, String.format("blended %d x %d -> %d x %d", w, h, cropargs[2], cropargs[3]));
	}

	/** Writes the slot as a JPEG file. */
	public void saveJpeg(int slot, String path) throws IOException {
		FileOutputStream out = new FileOutputStream(path);
		try {
			slots[slot].compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			out.close();
		}
	}
}
