/*
 * Camera test screen that shows a 640x480 preview and, after a volume-up press, steps exposure
 * compensation one unit at a time between clamped limits as frames arrive. The camera is opened
 * and configured in onResume and released in onPause; surfaceChanged attaches the preview and
 * starts buffered callbacks through initCamera. onPreviewFrame hands the single buffer back on
 * each frame, decides when to change compensation and applies pending parameters. Volume-down
 * focuses and takes a picture, then restarts the preview via initCamera.
 */
package com.dorvator.prohdr;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class ExposureTest extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {
	public static final String TAG = "hdrlog";

	Camera mCamera;
	Camera.Parameters mParameters;
	SurfaceHolder mSurfaceHolder;
	SurfaceView mSurfaceView;

	int mMinEx;
	int mMaxEx;
	int numIters = 0;
	int delta = 1; // how much to change by
	int waitFrames = 1; // how many frames to wait before changing
	boolean changedCompensation = false;

	private byte[] mBuffer;

	/**
	 * Prefixes the message with a method name taken from a fixed depth of the current thread's
	 * stack trace.
	 */
	static void log(String s) {
		VGol.i(TAG, String.format("%s:%s", Thread.currentThread()
				.getStackTrace()[3].getMethodName(), s));
	}

	/**
	 * Direction reverses at either limit, so repeated calls sweep back and forth: from 0 with
	 * limits -3 and 3 the values run 1, 2, 3, 2, 1, 0, -1 and on. Only mParameters changes here;
	 * onPreviewFrame applies it to the camera.
	 */
	public void changeCompensation() {
		int cur = mParameters.getExposureCompensation();

		if (cur == mMaxEx)
			delta = -1;
		else if (cur == mMinEx)
			delta = 1;

		cur += delta;

		setTitle(String.format("changing exposure from %d to %d",
				mParameters.getExposureCompensation(), cur));
		mParameters.setExposureCompensation(cur);
		changedCompensation = true;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
		boolean result = true;
		int action = e.getAction();
		int code = e.getKeyCode();
		switch (code) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (action == KeyEvent.ACTION_UP)
				numIters = (mMaxEx - mMinEx) * 2;
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (action == KeyEvent.ACTION_UP) {
				// Buffered callbacks stop before the capture; takePicture leaves the preview
				// stopped, so the picture callback restarts it.
				mCamera.setPreviewCallback(null);
				mCamera.autoFocus(new Camera.AutoFocusCallback() {
					@Override
					public void onAutoFocus(boolean success, Camera camera) {
						mCamera.takePicture(null, null, new Camera.PictureCallback() {

							@Override
							public void onPictureTaken(byte[] data, Camera arg1) {
								initCamera();
							}

						});
					}

				});
			}
			break;
		default:
			result = super.dispatchKeyEvent(e);
		}
		return result;

	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.viewfinder);

		mSurfaceView = (SurfaceView) findViewById(R.id.preview_view);
		mSurfaceHolder = mSurfaceView.getHolder();
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mSurfaceHolder.setKeepScreenOn(true);
		mSurfaceHolder.addCallback(this);
	}

	// Called when the activity pauses (also issued when screen turns off)
	@Override
	protected void onPause() {
		VGol.v(TAG, "onPause:enter");
		super.onPause();
		// The camera is reopened in every onResume, so every pause must release it.
		mCamera.release();
		VGol.v(TAG, "onPause:exit");
	}

	@Override
	protected void onResume() {
		VGol.v(TAG, "onResume:enter");
		super.onResume();

		mCamera = Camera.open();
		mParameters = mCamera.getParameters();
		mCamera.setDisplayOrientation(90);
		mParameters.setPreviewSize(640, 480);
		mParameters.setPreviewFrameRate(15);
		mCamera.setParameters(mParameters);

		// Limits are clamped to at most 3 steps either side of zero, which also bounds numIters.
		mMinEx = Math.max(-3, mParameters.getMinExposureCompensation());
		mMaxEx = Math.min(3, mParameters.getMaxExposureCompensation());
		VGol.v(TAG, "onResume:exit");
	}

	public void initCamera() {
		mCamera.addCallbackBuffer(mBuffer);
		mCamera.setPreviewCallbackWithBuffer(this);
		mCamera.startPreview();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		VGol.v(TAG, "surfaceCreated:enter");
		// Portrait size matching the 640x480 preview turned by the 90 degree display orientation.
		holder.setFixedSize(480, 640);
		VGol.v(TAG, "surfaceCreated:exit");
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		VGol.v(TAG, "surfaceChanged:enter");

		try {
			// 640*480*3/2 = 460800 bytes, one 640x480 frame at 12 bits per pixel as in the default
			// NV21 preview format.
			mBuffer = new byte[640 * 480 * 3 / 2];
			mCamera.setPreviewDisplay(holder);
			initCamera();
		} catch (IOException e) {
			VGol.e(TAG, "surfaceChanged error", e);
		}
		VGol.v(TAG, "surfaceChanged:exit");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		VGol.v(TAG, "surfaceDestroyed:enter");
		VGol.v(TAG, "surfaceDestroyed:exit");
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (camera != null && mBuffer != null) {
			// With buffered callbacks, frames are only delivered while a buffer is queued, so the
			// single buffer goes back on every frame.
			camera.addCallbackBuffer(mBuffer);

			// waitFrames only counts down while steps remain; after a change it is 25, so the next
			// change lands on the 26th frame, about 1.7 s at 15 fps, while its initial 1 puts the
			// very first change on the second counted frame.
			if (numIters > 0 && waitFrames-- == 0) {
				changeCompensation();
				waitFrames = 25;
				numIters--;
			}

			// Parameters are pushed to the camera here in the frame callback, not in
			// changeCompensation.
			if (changedCompensation) {
				camera.setParameters(mParameters);
				changedCompensation = false;
			}
		}
	}

}
