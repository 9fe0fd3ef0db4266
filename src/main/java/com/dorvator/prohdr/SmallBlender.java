/*
 * Declares native image routines from the smallblender library; callers pass Bitmaps and arrays
 * straight to the native code.
 */
package com.dorvator.prohdr;

import android.graphics.Bitmap;

public class SmallBlender {

	static {
		VGol.e("varun","LOADING SMALLBLENDER LIBRARY");
		// Runs once when the class is first initialized, so the library is loaded before any
		// native method can be called.
		System.loadLibrary("smallblender");
	}
	
	public native void sliderBitmapInPlace(Bitmap bm_in, float params[]);
	public native void sliderBitmaps(Bitmap bm_in, Bitmap bm_out, float params[]);
	public native void blurQuarterGrayBitmaps(Bitmap bm_in, Bitmap bm_out);
	public native void autoSliders(Bitmap bm_in, float[] params);
	public native void alignBitmaps(Bitmap bm_normal, Bitmap bm_second, float commands[]);
	public native void computeCrop(float rect[], int altrect[]);
	public native void computeBestAdjustments(Bitmap n,Bitmap d, Bitmap b,int[] rect, float[] autoslider, float[] min_bldr_params);
	public native void putMaskIntoBitmap(Bitmap msk, Bitmap bitmap);
}
