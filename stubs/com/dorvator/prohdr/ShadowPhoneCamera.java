package com.dorvator.prohdr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * A stand-in for the phone's camera (a device, not rebuilt here), as a Robolectric shadow of
 * android.hardware.Camera on top of Robolectric's ShadowCamera, which gives the parameters
 * (exposure compensation -6..6 in 0.5 steps, sizes, flash modes). Like a phone's camera it keeps
 * the parameters as last set (getParameters hands out a copy) and, on the main looper:
 * answers autoFocus with success; delivers NV21 frames of the preview size at the preview frame
 * rate while the preview runs with a callback (with setPreviewCallbackWithBuffer, only into a
 * buffer queued by addCallbackBuffer); answers takePicture with a JPEG of the picture size whose
 * brightness is the scene's times 2^(exposure index x step), with the set rotation as its EXIF
 * orientation. takePicture stops the preview; while it is stopped, autoFocus and takePicture
 * throw, as a phone's camera refuses them. The scene is the JPEG file named by the system
 * property "camera.scene", or else a generated one with dark and bright parts. A test can give the
 * cameras it opens other parameters through {@link #given}.
 */
@Implements(Camera.class)
public class ShadowPhoneCamera extends ShadowCamera {

	public static final String SCENE_PROPERTY = "camera.scene";

	/**
	 * Flattened parameters ("key=value;...") that each camera opened from now on has over
	 * ShadowCamera's, e.g. "min-exposure-compensation=0;max-exposure-compensation=0" for a camera
	 * without exposure control. A test that sets it clears it when done.
	 */
	public static String given;

	@RealObject
	private Camera camera;

	private final Handler main = new Handler(Looper.getMainLooper());
	private final ArrayDeque<byte[]> buffers = new ArrayDeque<byte[]>();
	private Camera.PreviewCallback callback;
	private boolean withBuffer, previewing, ticking;
	private String applied;
	private int focusRequest;
	private int[] scene;
	private int sceneW, sceneH;

	@Implementation
	protected Camera.Parameters getParameters() {
		if (applied == null)
			applied = super.getParameters().flatten() + (given == null ? "" : ";" + given);
		Camera.Parameters p = ReflectionHelpers.callConstructor(Camera.Parameters.class,
				ClassParameter.from(Camera.class, camera));
		p.unflatten(applied);
		return p;
	}

	@Implementation
	protected void setParameters(Camera.Parameters params) {
		applied = params.flatten();
	}

	@Implementation
	protected void setPreviewCallback(Camera.PreviewCallback cb) {
		setCallback(cb, false);
	}

	@Implementation
	protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback cb) {
		setCallback(cb, true);
	}

	private void setCallback(Camera.PreviewCallback cb, boolean buffered) {
		callback = cb;
		withBuffer = buffered;
		if (cb == null)
			buffers.clear();
	}

	@Implementation
	protected void addCallbackBuffer(byte[] buffer) {
		buffers.add(buffer);
	}

	@Implementation
	protected void startPreview() {
		super.startPreview();
		previewing = true;
		if (!ticking) {
			ticking = true;
			main.post(frame);
		}
	}

	@Implementation
	protected void stopPreview() {
		super.stopPreview();
		previewing = false;
	}

	@Implementation
	protected void release() {
		stopPreview();
		callback = null;
		super.release();
	}

	private final Runnable frame = new Runnable() {
		public void run() {
			if (!previewing) {
				ticking = false;
				return;
			}
			Camera.Parameters p = getParameters();
			Camera.Size s = p.getPreviewSize();
			int size = s.width * s.height * 3 / 2;
			byte[] data = null;
			if (callback != null && !withBuffer)
				data = new byte[size];
			else if (callback != null && !buffers.isEmpty() && buffers.peek().length >= size)
				data = buffers.poll();
			if (data != null) {
				toNv21(exposed(p, s.width, s.height), s.width, s.height, data);
				callback.onPreviewFrame(data, camera);
			}
			main.postDelayed(this, 1000 / p.getPreviewFrameRate());
		}
	};

	@Implementation
	protected void autoFocus(final Camera.AutoFocusCallback cb) {
		if (!previewing)
			throw new RuntimeException("autoFocus failed");
		final int request = ++focusRequest;
		main.post(new Runnable() {
			public void run() {
				if (request == focusRequest && cb != null)
					cb.onAutoFocus(true, camera);
			}
		});
	}

	@Implementation
	protected void cancelAutoFocus() {
		focusRequest++;
	}

	@Implementation
	protected void takePicture(final Camera.ShutterCallback shutter, Camera.PictureCallback raw,
			Camera.PictureCallback postview, final Camera.PictureCallback jpeg) {
		if (!previewing)
			throw new RuntimeException("takePicture failed");
		stopPreview();
		final byte[] data = picture(getParameters());
		main.post(new Runnable() {
			public void run() {
				if (shutter != null)
					shutter.onShutter();
				if (jpeg != null)
					jpeg.onPictureTaken(data, camera);
			}
		});
	}

	/** The scene at w x h with the exposure of p applied, as ARGB pixels. */
	private int[] exposed(Camera.Parameters p, int w, int h) {
		if (scene == null || sceneW != w || sceneH != h) {
			Bitmap b = sceneBitmap(w, h);
			scene = new int[w * h];
			b.getPixels(scene, 0, w, 0, 0, w, h);
			sceneW = w;
			sceneH = h;
		}
		double gain = Math.pow(2, p.getExposureCompensation() * p.getExposureCompensationStep());
		int[] lut = new int[256];
		for (int v = 0; v < 256; v++)
			lut[v] = (int) Math.min(255, Math.round(v * gain));
		int[] out = new int[w * h];
		for (int i = 0; i < out.length; i++) {
			int c = scene[i];
			out[i] = 0xff000000 | lut[(c >> 16) & 0xff] << 16 | lut[(c >> 8) & 0xff] << 8 | lut[c & 0xff];
		}
		return out;
	}

	private static Bitmap sceneBitmap(int w, int h) {
		String file = System.getProperty(SCENE_PROPERTY);
		if (file != null) {
			Bitmap src = BitmapFactory.decodeFile(file);
			if (src == null)
				throw new IllegalStateException(SCENE_PROPERTY + " names no readable JPEG: " + file);
			return Bitmap.createScaledBitmap(src, w, h, true);
		}
		// A wall from dim to bright, a dark doorway and a bright window.
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		Paint paint = new Paint();
		paint.setShader(new LinearGradient(0, 0, w, 0, 0xff101418, 0xffe8e0d0, Shader.TileMode.CLAMP));
		c.drawRect(0, 0, w, h, paint);
		paint.setShader(null);
		paint.setColor(0xff141008);
		c.drawRect(w / 8, h / 2, w * 3 / 8, h, paint);
		paint.setColor(0xfffff8e8);
		c.drawRect(w * 5 / 8, h / 8, w * 7 / 8, h * 3 / 8, paint);
		return b;
	}

	/** Full-range BT.601 NV21: the Y plane, then V and U interleaved at half resolution. */
	private static void toNv21(int[] px, int w, int h, byte[] out) {
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int c = px[y * w + x];
				int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
				out[y * w + x] = (byte) ((77 * r + 150 * g + 29 * b) >> 8);
				if (((x | y) & 1) == 0) {
					int i = w * h + (y / 2) * w + x;
					out[i] = (byte) (((128 * r - 107 * g - 21 * b) >> 8) + 128);
					out[i + 1] = (byte) (((-43 * r - 85 * g + 128 * b) >> 8) + 128);
				}
			}
		}
	}

	/** A JPEG of the picture size, with an Exif orientation from the set rotation. */
	private byte[] picture(Camera.Parameters p) {
		Camera.Size s = p.getPictureSize();
		Bitmap b = Bitmap.createBitmap(exposed(p, s.width, s.height), s.width, s.height,
				Bitmap.Config.ARGB_8888);
		String quality = p.get("jpeg-quality");
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, quality == null ? 90 : Integer.parseInt(quality), jpeg);
		byte[] j = jpeg.toByteArray();
		String rotation = p.get("rotation");
		int r = rotation == null ? 0 : Integer.parseInt(rotation);
		int orientation = r == 90 ? 6 : r == 180 ? 3 : r == 270 ? 8 : 1;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(out);
			d.write(j, 0, 2); // SOI, then an APP1 Exif segment: a big-endian TIFF with one IFD entry
			d.writeShort(0xffe1);
			d.writeShort(34);
			d.writeBytes("Exif\0\0MM");
			d.writeShort(42);
			d.writeInt(8);
			d.writeShort(1);
			d.writeShort(0x0112); // Orientation, SHORT, count 1
			d.writeShort(3);
			d.writeInt(1);
			d.writeShort(orientation);
			d.writeShort(0);
			d.writeInt(0);
			d.write(j, 2, j.length - 2);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
