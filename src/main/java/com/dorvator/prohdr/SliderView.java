/*
 * Shows a small, screen-sized preview of an HDR photo, reapplies seven slider values to it on
 * every draw, and hands saves to ProcessService. initView runs from onSizeChanged. It starts
 * LoadImageTask when the launching intent names a source file and SmallHDRTask otherwise. Each
 * task decodes at a power-of-two sample size and fills smallSource, which this view draws, and
 * bigSource, which goes full-screen in the parent's image view. It then positions the parent's
 * seek bars and wires the save button. update turns a seek bar value into a slider parameter and
 * redraws, while the saveable flag blocks repeat saves until a slider moves. registerParamListener
 * must be called before layout, because initView and both tasks use parent.
 */
package com.dorvator.prohdr;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;

/*
 * Preview of an HDR image with slider adjustments.
 * 
 * (1) initView: loads (LoadImageTask) or computes (SmallHDRTask) a small
 *     source bitmap, optionally runs autoSliders and sets the seek bars.
 * (2) onDraw: applies the sliders to the small source and draws it.
 * (3) update: takes a slider index and seek bar value and redraws.
 * (4) save: writes the slider parameters and a preview, then asks
 *     ProcessService to produce the full resolution image.
 */

public class SliderView extends View {

	public static final String TAG = "SLIDER_VIEW";

	public SliderView(Context context) {
		super(context);
		// The flag falls back to true when the "saveoriginals" preference has never been written.
		mSaveOriginals = context.getSharedPreferences(
				"settings", Context.MODE_PRIVATE).getBoolean(
				"saveoriginals", true);
		Log.d("CameraActivity", "SliderView Constructor 1: saveOriginals? " + mSaveOriginals);	

	}

	public SliderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mSaveOriginals = context.getSharedPreferences(
				"settings", Context.MODE_PRIVATE).getBoolean(
				"saveoriginals", true);
		Log.d("CameraActivity", "SliderView Constructor 2: saveOriginals? " + mSaveOriginals);	
	}

	/**
	 * Uses parent as the toast's context, so it works only after registerParamListener. The toast
	 * is centred and nudged 10 pixels down.
	 */
	void showSavingImageToast(String text) {

		Toast toast = Toast.makeText(parent, text, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0,
				10);
		toast.show();
	}

	/**
	 * The owning activity supplies the seek bars, save button, view animator, image view and
	 * launching intent. It stays null until registerParamListener runs.
	 */
	SliderPhotoActivity parent;

	public void registerParamListener(SliderPhotoActivity parent) {
		this.parent = parent;
	}

	
	/*
	 * Called at onLayout (after onMeasure)
	 * @see android.view.View#onSizeChanged(int, int, int, int)
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Every size change calls initView, which starts a fresh background task, so the image is
		// decoded again and the seek bars are reset each time.
		VGol.v("varun", String.format("onSizeChanged: %d x %d from %d x %d", w, h, oldw, oldh));		
		initView();
	}
	
	/**
	 * Target size of the on-screen preview, set by computeImageSize and passed to rotateScale by
	 * both tasks.
	 */
	public int imageW, imageH;
	
	/**
	 * Fits the image inside this view while keeping its aspect ratio. For example, a 480 x 800
	 * view and a 3264 x 2448 image give 800 * 1.333 = 1066, which is more than 480. Width is
	 * therefore the limit, so imageW = 480 and imageH = (int)(480 * 0.75) = 360.
	 */
	private void computeImageSize(float trueImageWidth,
			float trueImageHeight) {
		VGol.v("varun", String.format("Image: %f x %f, me: %d x %d",
				trueImageWidth, trueImageHeight, getWidth(), getHeight()));
		
		float aspectRatio, oppAspectRatio;
		aspectRatio = trueImageWidth / trueImageHeight;
		oppAspectRatio = trueImageHeight / trueImageWidth;
		if (getHeight() * aspectRatio > getWidth()) {
			// horizontal constraining dimesion
			imageW = getWidth();
			imageH = (int) (imageW * oppAspectRatio);
		} else {
			// vertical constraining dimension
			imageH = getHeight();
			imageW = (int) (imageH * aspectRatio);
		}
	}
	
	// small bitmaps are drawn by this view, big ones go to the parent's image view
	Bitmap smallShown, smallSource;
	/**
	 * bigSource is the decoded image before any slider is applied, stored upright-or-portrait: a
	 * wider-than-tall bitmap is turned with rotate90. bigShown is a mutable copy that
	 * updateBigShown creates on first use and then rewrites.
	 */
	Bitmap bigShown, bigSource;
	
	Intent blendIntent;
	
	// Integer that determines center and width of slider bar
	public static final int seekOffset = 500;
	/**
	 * Maps a parameter to seek bar progress as (int)(param * 100) + 500, so 0 sits at 500 and 1.5
	 * at 650. update inverts this mapping.
	 */
	public static final float seekFactor = 100;
	
	/**
	 * Seven parameters, six zeros and 255 by default. autoSliders or an intent extra may fill
	 * them; onDraw and updateBigShown read them, and the save intents send them. params2str reads
	 * indices 0 to 6, so the array must keep at least seven entries.
	 */
	public float [] sliderParameters = new float [] { 0, 0, 0, 0, 0, 0, 255
	};
	/**
	 * Set once at least one seek bar has been positioned; nothing resets it.
	 */
	boolean updatedSliders = false;  
	
	/**
	 * Holds the EXIF rotation in degrees. It drops by 90 when bigSource is turned to portrait, so
	 * afterwards it is the rotation bigShown still needs, which can be -90.
	 */
	public int rotationAngle = 0;
	Paint bitmapPaint = new Paint();
	/**
	 * A new blender is created on each initView, before either task starts using it.
	 */
	SmallBlender blender;
	PhotoDatabase photoDb;
	Button save;

	/**
	 * Reopens an already processed image named in the intent, builds its small preview and, unless
	 * it is a variation, may save at once.
	 */
	private class LoadImageTask extends
			AsyncTask<Void, Integer, Bitmap> {
		String srcImageFn;
		String savePath, savePrefixFn;
		int inputVariationNumber;
		int srcOrientation = ExifInterface.ORIENTATION_UNDEFINED;

		private ProgressDialog mProgressDialog;

		/**
		 * Runs on the UI thread before doInBackground, so the intent extras are already read when
		 * the background work needs them.
		 */
		protected void onPreExecute() {

			VGol.e("varun", "LoadImageTask.onPreExecute");
			
			mProgressDialog = new ProgressDialog(parent);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setMessage("Loading Image...");
			mProgressDialog.setCancelable(false);
			mProgressDialog.setMax(100);
			mProgressDialog.show();
			mProgressDialog.setProgress(0);

			srcImageFn = parent.getIntent().getStringExtra(
					"com.dorvator.prohdr.sourceImageFn");
			savePrefixFn = parent.getIntent().getStringExtra(
					"com.dorvator.prohdr.saveImagePrefix");
			savePath = parent.getIntent().getStringExtra(
					"com.dorvator.prohdr.saveImagePath");
			
			// A non-zero variation number skips autoSliders in doInBackground and stops the first
			// automatic save in onPostExecute.
			inputVariationNumber = parent.getIntent().getIntExtra(
					"com.dorvator.prohdr.sourceImageFnVariation", 0);


		}

		/**
		 * On the UI thread: keeps the result as smallSource with a mutable copy for drawing, syncs
		 * the seek bars, asks ProcessService to load the source, then installs the save listener.
		 * A null result, from any exception in doInBackground, only logs, and smallSource stays
		 * null.
		 */
		protected void onPostExecute(Bitmap result) {

			VGol.v("varun", "onPostExecute");
			
			Log.d("CameraActivity", "LoadImageTask = SliderView: Did Processing Finish? " + mSaveOriginals);	
			
			parent.mViewAnimator.setDisplayedChild(1);
			publishProgress(10000);
			mProgressDialog.dismiss();
			
			if (result != null) {
				smallSource = result;
				smallShown = smallSource.copy(Bitmap.Config.ARGB_8888, true);
				
				// Converts each parameter into a seek bar position. For example, 0 becomes 500 and
				// 2.5 becomes 750.
				for (int i = 0; i < parent.seekBars.length; i++) {

					if (parent != null && parent.seekBars[i] != null) {

						parent.seekBars[i]
								.setProgress((int) (sliderParameters[i] * seekFactor)
										+ seekOffset);
						updatedSliders = true;

					}

				}

				if (updatedSliders)
					VGol.v("varun", "updated sliders");
				else
					VGol.v("varun", "could not update sliders");

				// Sends the load-source action with the original file path, ahead of any slider
				// save for the same file.
				Intent startProcessIntent = new Intent(parent,
						ProcessService.class);
				startProcessIntent
						.setAction("com_prohdr_intent_load_source");
				startProcessIntent
						.putExtra(
								"com_prohdr_intent_source_jpeg",
								srcImageFn);
				parent.startService(startProcessIntent);
				
				save.setClickable(true);
				
				// One listener serves both the save button and the automatic save below, so both
				// follow the same steps.
				OnClickListener clicker = new OnClickListener() {
					@Override
					public void onClick(View v) {
						// saveable is cleared by a save that goes through, and only update() sets
						// it again. A second tap without moving a slider therefore shows the toast
						// instead of saving.
						if (saveable) {
							showSavingImageToast("Saving Image...");

							try {
							
								
								// Applies the current sliders to bigShown before anything is
								// written, so the preview matches the screen. If bigSource is
								// null, bigShown stays null, the compress below throws, and the
								// catch leaves saveable true.
								updateBigShown();
								
								// Overwrites last_image.jpg in the app's private files on every
								// save with the small preview at JPEG quality 90.
								OutputStream lastImage = parent.getApplicationContext()
										.openFileOutput("last_image.jpg", Context.MODE_PRIVATE);
								smallShown
										.compress(
												Bitmap.CompressFormat.JPEG,
												90,
												lastImage);
								lastImage.close();
								
								
								// One generated name serves four uses: the parameter file and
								// queue marker under "sliders" and "queue", the preview under
								// "previews", and the output path under savePath.
								String saveImage =
									PhotoDatabase.getMaxFile(
											parent.getDir("sliders", Context.MODE_PRIVATE),
											savePrefixFn + "_%d.jpg", 0
											);
								
								SliderView.this.saveSliderParameters(saveImage);
								
								
								File previewFile = new File(
										parent.getDir("previews", Context.MODE_PRIVATE),
										saveImage);
								
								// Deletes a stale preview first so the new JPEG is not written
								// over an existing file.
								if (previewFile.exists()) previewFile.delete();		
								
								VGol.e("varun", "previewFile = " + previewFile.getAbsolutePath());
								VGol.e("varun", String.format("rotationAngle = %d ", rotationAngle));
								
								// Here the preview pixels themselves are rotated upright. The
								// rotated copy is recycled after writing, while bigShown stays on
								// screen.
								if (rotationAngle != 0){
									Bitmap rotate = HelperFunctions.rotate(bigShown, rotationAngle);
									FileOutputStream preview = new FileOutputStream(previewFile);
									rotate.compress(
											Bitmap.CompressFormat.JPEG, 90,
											preview);
									preview.close();
									rotate.recycle();
								}
								else{
									FileOutputStream preview = new FileOutputStream(previewFile);
									bigShown.compress(
											Bitmap.CompressFormat.JPEG, 90,
											preview);
									preview.close();
								}
							

								// Asks ProcessService to apply the parameters to the source JPEG
								// and write savePath/saveImage.
								Intent startProcessIntent = new Intent(parent,
										ProcessService.class);
								startProcessIntent
										.setAction("com_prohdr_intent_sliders");
								startProcessIntent
										.putExtra(
												"com_prohdr_intent_slider_params",
												sliderParameters);
								startProcessIntent
										.putExtra(
												"com_prohdr_intent_slider_jpeg",
												new File(new File(savePath),
														saveImage)
														.getAbsolutePath());
								startProcessIntent
										.putExtra(
												"com_prohdr_intent_source_jpeg",
												srcImageFn);
								parent.startService(startProcessIntent);
								// Only a save that went through blocks another until a slider moves.
								saveable = false;

							} catch (Exception e) {
								VGol.e("SLIDER_VIEW", "error in saving:", e);
							}

						} else {
							showSavingImageToast("Already saved image. Modify sliders or tap back.");
						}
					}
				};
				
				save.setOnClickListener(clicker);
				
				// Variations begin unsaveable, so saving waits until update() is called by a
				// slider change.
				if (inputVariationNumber != 0) {
					
					saveable = false;
					
				} 
				if (saveable){
					// Automatic save is on unless the "autosavehdr" preference is set to false.
					if (parent.getApplicationContext().getSharedPreferences(
							"settings", Context.MODE_PRIVATE)
							.getBoolean("autosavehdr", true)) {
						// Calls the listener directly, so the automatic save also clears saveable
						// when it goes through.
						clicker.onClick(save);

					}
				}
				// Triggers onDraw, which now has smallSource to slide and draw.
				invalidate();

				AppRater.app_launched(parent);
				
			} else {

				VGol.e("varun", "Task failed!");
			}

		}

		protected void onProgressUpdate(Integer... progress) {

			// Progress values come from doInBackground and run from 0 to 100.
			mProgressDialog.setProgress(progress[0]);
		}


		@Override
		protected Bitmap doInBackground(Void... params) {

			try {

				
				// The EXIF orientation decides both the rotation angle and whether width and
				// height are swapped.
				ExifInterface exifReader = new ExifInterface(srcImageFn);
				srcOrientation = exifReader.getAttributeInt(
						ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);


				BitmapFactory.Options options = new BitmapFactory.Options();

				HelperFunctions.setInNativeAllocTrue(options);
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;

				// A bounds-only decode fills outWidth and outHeight without allocating pixels.
				options.inJustDecodeBounds = true;
				options.inSampleSize = 1;

				BitmapFactory.decodeFile(srcImageFn, options);
				
				int trueImageHeight = options.outHeight;
				int trueImageWidth = options.outWidth;

				// Orientations other than these four, such as flips or undefined, count as normal.
				switch (srcOrientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotationAngle = 90;
					break;

				case ExifInterface.ORIENTATION_ROTATE_180:
					rotationAngle = 180;
					break;

				case ExifInterface.ORIENTATION_ROTATE_270:
					rotationAngle = 270;
					break;

				case ExifInterface.ORIENTATION_NORMAL:
				default:
					rotationAngle = 0;
					break;
				}

				boolean sideways = (srcOrientation == ExifInterface.ORIENTATION_ROTATE_90 || srcOrientation == ExifInterface.ORIENTATION_ROTATE_270);

				// For 90 or 270 degree photos, the stored width and height are swapped so the
				// sizes below describe the image as it is displayed.
				if (sideways) {
					// swap
					int tmp = trueImageHeight;
					trueImageHeight = trueImageWidth;
					trueImageWidth = tmp;
				}

				boolean vertical = trueImageHeight > trueImageWidth;

				VGol.v("varun", String.format("True Image Size: %d x %d",
						trueImageWidth, trueImageHeight));

				SliderView.this.computeImageSize(trueImageWidth,
						trueImageHeight);
				
				Display display = parent.getWindowManager()
						.getDefaultDisplay();
				int screenWidth = display.getWidth();
				int screenHeight = display.getHeight();

				// Pairs the screen's sides with the image's so that both are in the same
				// orientation before they are compared.
				int maxWidth = vertical ? screenWidth : screenHeight;
				int maxHeight = vertical ? screenHeight : screenWidth;

				// Doubles the sample size until the sampled image would be smaller than the screen
				// on one side, then steps back once, never going below 1 or above 16. For example,
				// a 3264 x 2448 landscape image on an 800 x 480 pairing gives 1, 2, 4 and 8. At 8,
				// 3264 < 6400, so the result is 4 and the decode is 816 x 612.
				int sampleSize = 1;
				while (true) {
					if (sampleSize >= 16)
						break;

					if (trueImageWidth < maxWidth * sampleSize
							|| trueImageHeight < maxHeight * sampleSize) {
						sampleSize /= 2;
						sampleSize = sampleSize < 1 ? 1 : sampleSize;
						break;
					}

					sampleSize *= 2;
				}

				VGol.v("varun", String.format(
						"Sample Size = %d, smallSize = %d x %d", sampleSize,
						trueImageWidth / sampleSize, trueImageHeight
								/ sampleSize));
				options.inSampleSize = sampleSize;
				options.inJustDecodeBounds = false;
				
				Bitmap decodeLight = BitmapFactory.decodeFile(
						srcImageFn, options);
				// Makes a mutable ARGB_8888 copy and recycles the decoded bitmap straight away,
				// keeping only one full copy in memory.
				Bitmap smallLight = decodeLight.copy(Bitmap.Config.ARGB_8888, true);
				decodeLight.recycle();
				publishProgress(20);
				
				// The rotated, view-sized bitmap becomes smallSource in onPostExecute.
				Bitmap temp = HelperFunctions
						.rotateScale(smallLight, rotationAngle, imageW, imageH);
				
				publishProgress(90);

				// The outer if has no braces and covers the whole inner if, so autoSliders runs
				// only for non-variations with the "autosliders" preference on.
				if (inputVariationNumber == 0)
					if (parent.getApplicationContext().getSharedPreferences(
							"settings", Context.MODE_PRIVATE)
							.getBoolean("autosliders", true)) {
				blender.autoSliders(temp, sliderParameters);
				VGol.e("varun", String.format("parms = %f %f %f %f %f %f %f",
						sliderParameters[0], sliderParameters[1], sliderParameters[2], 
						sliderParameters[3], sliderParameters[4], sliderParameters[5], 
						sliderParameters[6]));
					}
				
				// Parameters passed in the intent replace whatever autoSliders produced, but only
				// when the array has exactly seven entries. Any other length is ignored.
				float [] newSliderParameters = parent.getIntent().getFloatArrayExtra("com.dorvator.prohdr.sourceImageSliderParams");
				
				if (newSliderParameters != null){
					if (newSliderParameters.length == sliderParameters.length ){
						sliderParameters = newSliderParameters.clone();
					}
				}
				
				// Keeps bigSource portrait. For example, a landscape photo with no EXIF rotation
				// is turned, and rotationAngle goes from 0 to -90.
				if (smallLight.getWidth() > smallLight.getHeight()) {	
					
					bigSource = HelperFunctions
							.rotate90(smallLight);
					smallLight.recycle();
					rotationAngle -= 90;
				} else {
					bigSource = smallLight;
				}

				publishProgress(99);
				return temp;
				
			} catch (Exception e) {

				VGol.v("varun", "initView problem");
				VGol.v("varun", e.toString());
				
				return null;
			}

		}
	}
	
	/**
	 * Writes every parameter with %f and a trailing space on one line, then creates an empty
	 * marker with the same name in "queue". If writing the parameter file fails, the IOException
	 * is thrown before the marker is created.
	 */
	private void saveSliderParameters(String saveFn) throws IOException{
		
		FileWriter fw = new FileWriter(new File(parent.getDir("sliders", Context.MODE_PRIVATE),
				saveFn));

				for (float currParam : sliderParameters) {
					fw.write(String.format("%f ", currParam));
				}
				fw.write('\n');
				fw.close();

				Log.v("varun", "save name = " + saveFn);
				new File(parent.getDir("queue", Context.MODE_PRIVATE), saveFn)
						.createNewFile();


	}
	
	/**
	 * Recycles and nulls all four bitmaps. After this, onDraw takes its black-fill branch until a
	 * task fills smallSource again.
	 */
	public final void clearBitmaps() {

		VGol.e("varun", "slider view clearing bitmaps");
		
		if (smallShown != null)
			smallShown.recycle();
		if (smallSource != null)
			smallSource.recycle();
		if (bigShown != null)
			bigShown.recycle();
		if (bigSource != null)
			bigSource.recycle();
		
		smallShown = null;
		smallSource = null;
		bigShown = null;
		bigSource = null;
	}
	
	/**
	 * Builds a preview-sized HDR merge of the dark and light exposures, possibly replacing one
	 * with the normal exposure, and returns its view-sized form.
	 */
	private class SmallHDRTask extends
			AsyncTask<Void, Integer, Bitmap> {

		String darkImageFn, lightImageFn, normalImageFn, blendImageFn;
		String savePath, savePrefixFn;
		int darkOrientation = ExifInterface.ORIENTATION_UNDEFINED;
		float [] darkImageParams, lightImageParams;


		private ProgressDialog mProgressDialog;

		protected void onPreExecute() {

			mProgressDialog = new ProgressDialog(parent);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setMessage("Computing...");
			mProgressDialog.setCancelable(false);
			mProgressDialog.setMax(100);
			mProgressDialog.show();
			mProgressDialog.setProgress(0);

			darkImageFn = parent.getIntent().getStringExtra(
					"com.dorvator.prohdr.darkImageFn");
			lightImageFn = parent.getIntent().getStringExtra(
					"com.dorvator.prohdr.lightImageFn");
			normalImageFn = parent.getIntent().getStringExtra(
					"com.dorvator.prohdr.normalImageFn");
			savePrefixFn = parent.getIntent().getStringExtra(
					"com.dorvator.prohdr.saveImagePrefix");
			savePath = parent.getIntent().getStringExtra(
					"com.dorvator.prohdr.saveImagePath");
			
			// The blend file path comes from the photo database for this prefix, and the merged
			// result is saved under that path.
			blendImageFn = getPhotoDb().getBlendFile(savePrefixFn).getAbsolutePath();	
		}

		/**
		 * Works like LoadImageTask.onPostExecute, but asks the service to align and blend.
		 * darkImageFn or lightImageFn may already have been replaced by normalImageFn in
		 * doInBackground, and each exposure's chosen parameters are sent along with it.
		 */
		protected void onPostExecute(Bitmap result) {

			VGol.v("varun", "onPostExecute");
			
			VGol.v("varun", "done executing");	
			
			Log.d("CameraActivity", "smallHDRTask = SliderView: onPostExecute? " + mSaveOriginals);	
			
			parent.mViewAnimator.setDisplayedChild(1);
			
			publishProgress(10000);
			
			mProgressDialog.dismiss();
			
			if (result != null) {
				smallSource = result;
				smallShown = smallSource.copy(Bitmap.Config.ARGB_8888, true);
				
				for (int i = 0; i < parent.seekBars.length; i++) {

					if (parent != null && parent.seekBars[i] != null) {

						parent.seekBars[i]
								.setProgress((int) (sliderParameters[i] * seekFactor)
										+ seekOffset);
						updatedSliders = true;
						
					}

				}

				if (updatedSliders)
					VGol.v("varun", "updated sliders");
				else
					VGol.v("varun", "could not update sliders");

				Intent startProcessIntent = new Intent(parent,
						ProcessService.class);
				startProcessIntent
						.setAction("com_prohdr_intent_align_blend");
				startProcessIntent.putExtra("com_prohdr_intent_dark_jpeg",
						darkImageFn);
				startProcessIntent.putExtra("com_prohdr_intent_light_jpeg",
						lightImageFn);
				startProcessIntent.putExtra("com_prohdr_intent_blend_jpeg",
						blendImageFn);
				startProcessIntent.putExtra("com_prohdr_intent_dark_jpeg_slider_params",
						darkImageParams);
				startProcessIntent.putExtra("com_prohdr_intent_light_jpeg_slider_params",
						lightImageParams);
				parent.startService(startProcessIntent);
				
				Log.d("CameraActivity", "SliderView: Did Process Service Finish?");	

				
				save.setClickable(true);
				
				// Differs from the load path in three ways: the slider file is written before
				// updateBigShown, the preview keeps its pixels and records its rotation as an EXIF
				// tag, and the source sent to the service is blendImageFn.
				OnClickListener clicker = new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (saveable) {
							showSavingImageToast("Saving Image...");

							try {
							
								OutputStream lastImage = parent.getApplicationContext()
										.openFileOutput("last_image.jpg", Context.MODE_PRIVATE);
								smallShown.compress(
												Bitmap.CompressFormat.JPEG,
												90,
												lastImage);
								lastImage.close();
								
								String saveImage =
										PhotoDatabase.getMaxFile(
												parent.getDir("sliders", Context.MODE_PRIVATE),
												savePrefixFn + "_%d.jpg", 0
												);

								SliderView.this.saveSliderParameters(saveImage);


								File previewFile = new File(
										parent.getDir("previews", Context.MODE_PRIVATE),
										saveImage);
								
								updateBigShown();
								
								VGol.e("varun", String.format("rotationAngle = %d ", rotationAngle));
								
								if (rotationAngle != 0){
									
									FileOutputStream preview = new FileOutputStream(previewFile);
									bigShown.compress(
											Bitmap.CompressFormat.JPEG, 90,
											preview);
									preview.close();
									
									try {
										// record the remaining rotation as EXIF orientation
										
										int exifRotation = ExifInterface.ORIENTATION_NORMAL;
										
										// -90 maps to ROTATE_270 because both describe the same
										// turn. Any angle not listed keeps ORIENTATION_NORMAL and
										// is logged.
										if (rotationAngle == -90)
											exifRotation = ExifInterface.ORIENTATION_ROTATE_270;
										
										else if (rotationAngle == 90)
											exifRotation = ExifInterface.ORIENTATION_ROTATE_90;
										
										else if (rotationAngle == 180)
											exifRotation = ExifInterface.ORIENTATION_ROTATE_180;
										
										else if (rotationAngle == 270)
											exifRotation = ExifInterface.ORIENTATION_ROTATE_270;
										
										else {
											
											VGol.e("varun", String.format("unexpected angle: %d", rotationAngle));
											
										}
										
										VGol.e("varun", String.format("Exif Rotation : %d -> %d",  
												rotationAngle, exifRotation));
										
										ExifInterface outputExif = new ExifInterface(previewFile.getAbsolutePath());
										
										outputExif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(exifRotation));
										outputExif.saveAttributes();

										
									} catch (IOException e1) {
										VGol.e("varun", "what!", e1);
										e1.printStackTrace();
									}
									
								}
								else{
									FileOutputStream preview = new FileOutputStream(previewFile);
									bigShown.compress(
											Bitmap.CompressFormat.JPEG, 90,
											preview);
									preview.close();
								}

								Intent startProcessIntent = new Intent(parent,
										ProcessService.class);
								startProcessIntent
										.setAction("com_prohdr_intent_sliders");
								startProcessIntent
										.putExtra(
												"com_prohdr_intent_slider_params",
												sliderParameters);
								startProcessIntent
										.putExtra(
												"com_prohdr_intent_slider_jpeg",
												new File(new File(savePath),
														saveImage)
														.getAbsolutePath());
								startProcessIntent
										.putExtra(
												"com_prohdr_intent_source_jpeg",
												blendImageFn);
								parent.startService(startProcessIntent);
								saveable = false;

							} catch (IOException e) {
								VGol.e("SLIDER_VIEW", "error in saving:", e);
							}

						} else {
							showSavingImageToast("Already saved image. Modify sliders or tap back.");
						}
					}
				};

				save.setOnClickListener(clicker);
				
				
				// Unlike the load path, this has no variation check. saveable starts true, so a
				// fresh merge saves immediately unless the preference is off.
				if (parent.getApplicationContext().getSharedPreferences(
							"settings", Context.MODE_PRIVATE)
							.getBoolean("autosavehdr", true)) {
							clicker.onClick(save);

			
				}
				
				invalidate();

				AppRater.app_launched(parent);

				
			} else {

				VGol.e("varun", "Task failed!");
			}

		}

		protected void onProgressUpdate(Integer... progress) {

			mProgressDialog.setProgress(progress[0]);
		}

		/**
		 * Reads exactly indices 0 to 6, so a shorter array throws ArrayIndexOutOfBoundsException.
		 */
		protected String params2str(float [] params){
			
			return String.format("parms = %f %f %f %f %f %f %f",
					params[0], params[1], params[2], 
					params[3], params[4], params[5], 
					params[6]);
			
		}
		@Override
		protected Bitmap doInBackground(Void... params) {
			
			VGol.v("varun", "<SliderView::doInBackground>");
			
			try {

				
				// The dark frame's EXIF orientation is used for all three exposures.
				ExifInterface exifReader = new ExifInterface(darkImageFn);
				darkOrientation = exifReader.getAttributeInt(
						ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

				BitmapFactory.Options options = new BitmapFactory.Options();
				HelperFunctions.setInNativeAllocTrue(options);
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				options.inJustDecodeBounds = true;
				options.inSampleSize = 1;

				BitmapFactory.decodeFile(darkImageFn, options); 

				int trueImageHeight = options.outHeight;
				int trueImageWidth = options.outWidth;
				
				rotationAngle = HelperFunctions.ExifOrientationToDegrees(darkOrientation);

				boolean sideways = (darkOrientation == ExifInterface.ORIENTATION_ROTATE_90 || darkOrientation == ExifInterface.ORIENTATION_ROTATE_270);


				if (sideways) {
					// swap
					int tmp = trueImageHeight;
					trueImageHeight = trueImageWidth;
					trueImageWidth = tmp;
				}

				boolean vertical = trueImageHeight > trueImageWidth;

				VGol.v("varun", String.format("True Image Size: %d x %d",
						trueImageWidth, trueImageHeight));

				SliderView.this.computeImageSize(trueImageWidth,
						trueImageHeight);
				
				Display display = parent.getWindowManager()
						.getDefaultDisplay();
				int screenWidth = display.getWidth();
				int screenHeight = display.getHeight();

				int maxWidth = vertical ? screenWidth : screenHeight;
				int maxHeight = vertical ? screenHeight : screenWidth;
				
				
				
				int sampleSize = 1;
				while (true) {
					if (sampleSize >= 16)
						break;

					if (trueImageWidth < maxWidth * sampleSize
							|| trueImageHeight < maxHeight * sampleSize) {
						sampleSize /= 2;
						sampleSize = sampleSize < 1 ? 1 : sampleSize;
						break;
					}

					sampleSize *= 2;
				}

				publishProgress(10);
				
				
				options.inJustDecodeBounds = false;
				
				// previews for choosing the adjustment stay within 300 pixels
				int adjustmentSampleSize = sampleSize;
				// Keeps doubling until both sampled sides are at most 300. For example, 3264 x
				// 2448 at sample 4 is 816 x 612, which becomes 8 and then 16, giving 204 x 153.
				while (trueImageWidth / adjustmentSampleSize > 300 ||
						trueImageHeight / adjustmentSampleSize > 300){
					adjustmentSampleSize *= 2;
				}
				
				options.inSampleSize = adjustmentSampleSize;
			
				/*
				 * Choose virtual output
				 */
				
				VGol.v("varun", ">====Starting Virtual Adjustment");
				VGol.v("varun",
						String.format("previewSize = %d x %d", trueImageWidth
								/ options.inSampleSize, trueImageHeight
								/ options.inSampleSize));
				
				// Decodes all three exposures at the small adjustment size, only to pick
				// adjustments. They are recycled right afterwards.
				Bitmap dark = BitmapFactory.decodeFile(
						darkImageFn, options);
				Bitmap normal = BitmapFactory.decodeFile(
						normalImageFn, options);
				Bitmap light = BitmapFactory.decodeFile(
						lightImageFn, options);
				
				// Each exposure gets its own copy, so choosing adjustments leaves sliderParameters
				// untouched.
				darkImageParams = sliderParameters.clone();
				lightImageParams = sliderParameters.clone();
				
				int [] indices = new int [2];
				
				
				blender.computeBestAdjustments(
						dark, normal, light,
						indices,						
						darkImageParams, lightImageParams);
				
				VGol.v("varun", String.format("chose these parameters: dark/light: indices: %d %d", indices[0], indices[1]));
				VGol.v("varun", params2str(darkImageParams));
				VGol.v("varun", params2str(lightImageParams));
				
				
				dark.recycle();
				normal.recycle();
				light.recycle();
				
				
				// At most one exposure is replaced: if index 0 is 1, dark becomes normal, and the
				// light check is then skipped.
				if (indices[0] == 1) {
					VGol.v("varun", "setting dark to normal");
					darkImageFn = normalImageFn;
				} else if (indices[1] == 1){
					lightImageFn = normalImageFn;
					VGol.v("varun", "setting light to normal");
				}
				
				VGol.v("varun", ">====Finished Virtual Adjustment");

				VGol.v("varun", String.format(
						"Small Processing: Sample Size = %d, smallSize = %d x %d", sampleSize,
						trueImageWidth / sampleSize, trueImageHeight
								/ sampleSize));
				// Returns to the display sample size for the real merge.
				options.inSampleSize = sampleSize;
				
				VGol.v("varun", ">====Decoding Light");
				Bitmap smallLight = BitmapFactory.decodeFile(
						lightImageFn, options);
				VGol.v("varun", ">====Decoded File");
				// A mutable copy is needed because the mask and the dark frame are later drawn
				// into this bitmap.
				Bitmap lightBitmap = smallLight.copy(Bitmap.Config.ARGB_8888, true);
				VGol.v("varun", ">====Copied Bitmap");
				smallLight.recycle();
				
				
				VGol.v("varun", ">====Slidering Light.");
				publishProgress(20);
				
				
				VGol.v("varun", ">====Decoding Dark");
				Bitmap smallDark = BitmapFactory.decodeFile(
						darkImageFn, options);
				
				VGol.v("varun", ">====Slidering Dark");
				
				// Both debug JPEGs are overwritten on every run, and any write error is caught
				// separately.
				File pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
				pictures.mkdirs();
				// The two copies of the dark frame are only for looking at; without them the merge
				// goes on.
				try {
					FileOutputStream outStream = new FileOutputStream(new File(pictures, "small_dark_before.jpg"));
					smallDark.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
					outStream.close();
				} catch (IOException e) {
					VGol.e("varun", "couldn't write small_dark_before.jpg", e);
				}

				
				// The dark frame gets its chosen adjustments before alignment, so alignment
				// compares the adjusted version.
				blender.sliderBitmapInPlace(smallDark, darkImageParams);

				
				
				try {
					FileOutputStream outStream = new FileOutputStream(new File(pictures, "small_dark_after.jpg"));
					smallDark.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
					outStream.close();
				} catch (IOException e) {
					VGol.e("varun", "couldn't write small_dark_after.jpg", e);
				}
				
				VGol.v("varun", ">====Aligning");

				publishProgress(30);
				
				// The results are negated offsets dx and dy, and an angle converted from radians
				// to degrees and negated. st and ct are read only for the log, while the whole
				// retval array goes on to computeCrop.
				float [] retval = new float [5];
				blender.alignBitmaps(lightBitmap, smallDark, retval);
				
				float dx, dy, theta, st, ct;
				dx = -retval[0];
				dy = -retval[1];
				theta = -retval[2] * (180 / 3.1415926535f);
				st = retval[3];
				ct = retval[4];
				
				VGol.v("varun", String.format("Done. small aligned: dx=%f, dy=%f, theta=%f, st=%f, ct=%f", 
						dx, dy, theta, st, ct));

				VGol.v("varun", ">====Blending");
				
				publishProgress(60);
				
		
				
				// The mask is computed at quarter size and drawn into a full-size ALPHA_8 bitmap
				// through a 4x scale with filtering, which smooths it.
				Bitmap maskcopy = Bitmap.createBitmap(lightBitmap.getWidth(), lightBitmap.getHeight(), Bitmap.Config.ALPHA_8);
				Bitmap mask = Bitmap.createBitmap(lightBitmap.getWidth() / 4, lightBitmap.getHeight() / 4, Bitmap.Config.ALPHA_8);
				blender.blurQuarterGrayBitmaps(lightBitmap, mask);
				Canvas maskCanvas = new Canvas(maskcopy);
				maskCanvas.scale(4, 4);
				Paint paint = new Paint();
				paint.setFilterBitmap(true);
				maskCanvas.drawBitmap(mask, 0, 0, paint);
				mask.recycle();
				
				publishProgress(70);
				
				blender.putMaskIntoBitmap(maskcopy, lightBitmap);
				
				maskcopy.recycle();
				
				publishProgress(80);
				
				// With DST_OVER, the dark frame is drawn behind the light bitmap, so it shows only
				// where the light bitmap's alpha is below 255.
				Canvas canvas = new Canvas(lightBitmap);
				paint = new Paint();
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
				paint.setFilterBitmap(true);
				
				// Translate followed by rotate means each dark pixel is rotated about the top-left
				// corner first, then shifted by dx and dy.
				canvas.translate(dx, dy);
				canvas.rotate(theta);
				
				canvas.drawBitmap(smallDark, 0, 0, paint);
				
				smallDark.recycle();
				
				VGol.v("varun", ">====Cropping");

				// Enters holding width and height. Once computeCrop returns, [0] and [1] are read
				// as the crop's left and top, [2] and [3] as its width and height.
				int [] cropargs = new int [4];
				cropargs[0] = lightBitmap.getWidth();
				cropargs[1] = lightBitmap.getHeight();
				
				blender.computeCrop(retval, cropargs);
				
				Bitmap croppedBitmap = Bitmap.createBitmap(cropargs[2], cropargs[3], Bitmap.Config.ARGB_8888);
				Canvas croppedCanvas = new Canvas(croppedBitmap);
				croppedCanvas.drawBitmap(lightBitmap, new Rect(cropargs[0], cropargs[1], cropargs[0] + cropargs[2], cropargs[1] + cropargs[3]), new Rect(0, 0, cropargs[2], cropargs[3]), null);
				lightBitmap.recycle();
				lightBitmap = croppedBitmap;

				publishProgress(90);
				
				VGol.v("varun", ">====Rotating");

				// Produces the view-sized preview that onPostExecute stores as smallSource.
				Bitmap temp = HelperFunctions
						.rotateScale(lightBitmap, rotationAngle, imageW, imageH);
				
				publishProgress(95);
				
				if (parent.getApplicationContext().getSharedPreferences(
						"settings", Context.MODE_PRIVATE).getBoolean(
						"autosliders", true)) {
					blender.autoSliders(temp, sliderParameters);
					VGol.e("varun", String.format("parms = %f %f %f %f %f %f %f",
							sliderParameters[0], sliderParameters[1], sliderParameters[2], 
							sliderParameters[3], sliderParameters[4], sliderParameters[5], 
							sliderParameters[6]));
				}

					
				// Turns a landscape merge to portrait for bigSource and reduces rotationAngle by
				// 90, matching LoadImageTask.
				if (lightBitmap.getWidth() > lightBitmap.getHeight()) {	
					
					bigSource = HelperFunctions
							.rotate90(lightBitmap);
					lightBitmap.recycle();
					rotationAngle -= 90;
				} else {
					bigSource = lightBitmap;
				}

				publishProgress(100);	
				
				VGol.v("varun", "</SliderView::doInBackground>");
				
				return temp;
				
			} catch (Exception e) {

				VGol.v("varun", "initView problem");
				VGol.v("varun", e.toString());				
				return null;
			}

		}
	}
	

	/**
	 * Needs parent to be registered. It opens the photo database early, looks up the save button,
	 * creates a fresh blender, then chooses the task by whether the source file extra is present.
	 * Each call starts another task.
	 */
	public final void initView() {

		VGol.v("varun", "initView");
		
		getPhotoDb();
		
		setBackgroundColor(0x00000000);

		setPadding(10, 10, 10, 10);
		
		save = (Button)parent.findViewById(R.id.save_button);

		blender = new SmallBlender();
		
		if ((parent.getIntent().getStringExtra("com.dorvator.prohdr.sourceImageFn")) == null){
			VGol.e("varun", "small hdr task");
			new SmallHDRTask().execute();	
		}
		else{
		
			VGol.e("varun", "loading image task");
			new LoadImageTask().execute();	
	
		}
		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		
		// Reapplies the sliders from the unchanged smallSource into smallShown on every draw, so
		// changes never pile up. A stroke width of 0 draws a one-pixel hairline outline.
		if (smallSource != null) {
			blender.sliderBitmaps(smallSource, smallShown, sliderParameters);

			// Resetting first clears the stroke style set at the end of the previous frame.
			bitmapPaint.reset();
			bitmapPaint.setDither(true);
			bitmapPaint.setFilterBitmap(true);
			canvas.drawBitmap(smallShown, 0, 0, bitmapPaint);

			bitmapPaint.setColor(Color.WHITE);
			bitmapPaint.setStrokeWidth(0);
			bitmapPaint.setStyle(Paint.Style.STROKE);
			
			canvas.drawRect(0, 0, smallShown.getWidth() - 1, smallShown.getHeight() - 1, bitmapPaint);

		} else {
			// should never happen
			canvas.drawARGB(255, 0, 0, 0);
			VGol.e("varun", "smallSource unexpectedly null");
		}

	}
	
	/*
	 * Call with slider index and seek bar value
	 */
	
	public void update(int index, int value) {

		// Inverts the seek bar mapping; for example, 350 gives (350 - 500) / 100 = -1.5. index
		// must be between 0 and 6.
		sliderParameters[index] = ((float) value - seekOffset) / seekFactor;
		// Moving a slider makes saving possible again after a completed save.
		this.saveable = true;
		invalidate();
	}

	/*
	 * Applies the sliders to bigSource and shows the result in the parent's image view
	 */
	
	private boolean updateBigShown(){
		
		// Creates bigShown only once, then keeps reusing it. Returns false without touching the
		// image view when no task has produced bigSource yet.
		if (bigSource != null) {
			if (bigShown == null){
				bigShown = bigSource.copy(Bitmap.Config.ARGB_8888, true);
			}
			blender.sliderBitmaps(bigSource, bigShown, sliderParameters);
			
			parent.mImageView.setImageBitmap(bigShown);
			return true;
		} else {

			VGol.e("varun", "coult not update bigShown");
			return false;
		}
	
	}

	/**
	 * Starts true so the first autosave can run. update() sets it again and each save that goes
	 * through clears it.
	 */
	private boolean saveable = true;
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// Switches the animator to the full-size image only once bigShown has been refreshed, on
		// each touch event this view receives.
		if (updateBigShown())
		// goes to big image
		parent.mViewAnimator.showNext();
		
		return super.onTouchEvent(event);
	}
	
	public PhotoDatabase getPhotoDb(){
		
		// Opens the database only once it is first needed. If opening throws
		// FileNotFoundException, it logs, returns null and tries again on the next call.
		if (photoDb == null) {
			
			try {
				photoDb = new PhotoDatabase(parent).open();
			} catch (FileNotFoundException e) {
				VGol.e("errors", "could not load photo database");
			}
		}
		
		return photoDb;
	}
	
	private boolean mSaveOriginals = true;
	/**
	 * Exposes the saveable flag, which starts true, is set by update() and is cleared by each save
	 * that goes through.
	 */
	public boolean isSaveable(){
		return saveable;
	}
}
