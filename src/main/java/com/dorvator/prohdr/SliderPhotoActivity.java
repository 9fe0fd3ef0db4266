/*
 * Shows an editing screen whose five seek bars send adjustments to a SliderView, picking a
 * portrait or landscape layout from the source picture's size and EXIF orientation. onCreate fills
 * a ViewAnimator with a progress view as child 0, the editing layout as child 1 (shown first) and
 * a full-size image view as child 2. Back steps to the previous child, except on the editor. There
 * it finishes the activity, first asking through a confirmation dialog if the SliderView reports
 * it is saveable. Leaving clears the SliderView's bitmaps, and onDestroy also starts
 * ProcessService.
 */
package com.dorvator.prohdr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.ViewAnimator;

import java.io.File;
import java.io.IOException;

public class SliderPhotoActivity extends Activity {

	/**
	 * Intent extra keys. Of these, onCreate reads only the dark image name, falling back to the
	 * source image name when that extra is absent.
	 */
	public static final String SOURCE_IMAGE_INTENT = 
		"com.dorvator.prohdr.sourceImageFn";
	public static final String SOURCE_IMAGE_VARIATION_INTENT = 
		"com.dorvator.prohdr.sourceImageFnVariation";
	public static final String SOURCE_IMAGE_SLIDER_PARAMS = 
		"com.dorvator.prohdr.sourceImageSliderParams";
	
	public static final String DARK_IMAGE_INTENT = "com.dorvator.prohdr.darkImageFn";
	public static final String LIGHT_IMAGE_INTENT = "com.dorvator.prohdr.lightImageFn";
	public static final String NORMAL_IMAGE_INTENT = "com.dorvator.prohdr.normalImageFn";

	public static final String SAVE_PREFIX_INTENT = "com.dorvator.prohdr.saveImagePrefix"; 
	public static final String SAVE_PATH_INTENT = "com.dorvator.prohdr.saveImagePath";

	
	/**
	 * Dialog id handed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_EXIT_WITHOUT_SAVING = 0;
	
	
	Handler mHandler = new Handler();

	private SliderView sliderView;

	public ImageView mImageView;
	public ViewAnimator mViewAnimator;
	/**
	 * Slot i holds the bar whose changes reach SliderView.update with index i, so this order fixes
	 * which parameter each bar drives.
	 */
	public SeekBar[] seekBars = new SeekBar[5]; // brightness, contrast, saturation, warmth, tint

	
	private View mSliderView;
	private View mProgressView;
	private LayoutInflater mInflater;
	
	 @Override
	   public void onBackPressed() { 
	       // Child 1 is the editing layout. From child 2, showPrevious returns to it; from child
	       // 0, ViewAnimator wraps around to the last child, child 2.
	       if (mViewAnimator.getDisplayedChild()==1)
	      {
	    	  Log.d("CameraActivity", "SliderPhotoActivity: Backpressed. Saveable? "+sliderView.isSaveable());
	    	  if (sliderView.isSaveable()) {
	    		  showDialog(DIALOG_EXIT_WITHOUT_SAVING);
	    	  } else {
	    		  finishActivity();
	    	  }
	      } else {
	    	  mViewAnimator.showPrevious();
	      }
	   }
	 
	 /**
	  * Shared by the back key and the dialog's OK button: frees the SliderView's bitmaps, then
	  * finishes with the process id as the result code.
	  */
	 private void finishActivity() {
		 sliderView.clearBitmaps();
		 setResult(android.os.Process.myPid());
		 finish();		 
	 }
	 
	 public void onClickDone(View view) { onBackPressed(); };
	 	 
	 // Hook up menu for settings.	 
	 @Override public boolean onCreateOptionsMenu(Menu menu) {
		 super.onCreateOptionsMenu(menu);
		 
		 MenuInflater inflater = getMenuInflater();
		 inflater.inflate(R.menu.options, menu);
		 
		 // Attaching an intent to each item lets onOptionsItemSelected start the target screen
		 // without checking which item was chosen.
		 menu.findItem(R.id.help_menu_item)
			.setIntent(new Intent(this, HelpActivity.class));
		 menu.findItem(R.id.settings_menu_item)
			.setIntent(new Intent(this, SettingsActivity.class));
		 
		 return true;
	 }

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		super.onOptionsItemSelected(item);
		
		this.startActivity(item.getIntent());
		
		return true;
	}

	/**
	 * Decides portrait from the stored pixel size, corrected for EXIF rotation. Five checks come
	 * before the read, each sleeping 100 ms only while the file is not writable, so the wait is at
	 * most about half a second. Example: a 4000x3000 file tagged ROTATE_90 decodes as 3000 tall by
	 * 4000 wide, giving false, which the rotation check flips to true. Equal sides give false. An
	 * IOException from ExifInterface reaches the caller.
	 */
	public boolean isPortrait(String fn) throws IOException
	{
		// Give the file a short while to become writable.
		for (int iter=0; iter < 5; iter++){
			if(!( new File(fn).canWrite())){
				VGol.e("varun","waiting for file to save");
				try{
					Thread.sleep(100);
				} catch (Exception e){VGol.e("varun","error in isPortrait: ",e);}
				
			}
		}
		ExifInterface ei;
		ei = new ExifInterface(fn);
		
		int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
		BitmapFactory.Options options= new BitmapFactory.Options();
		// Only the bounds are decoded, so no pixels are allocated and just outWidth and outHeight
		// are filled.
		options.inJustDecodeBounds=true;
		options.inSampleSize = 1;
		BitmapFactory.decodeFile(fn, options);
		boolean isPortrait = options.outHeight>options.outWidth;
		// Rotated by 90 or 270 degrees: width and height are swapped.
		if(orientation==ExifInterface.ORIENTATION_ROTATE_90 || orientation==ExifInterface.ORIENTATION_ROTATE_270){
			isPortrait = !isPortrait;
		}
		return isPortrait;
	}
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VGol.e("varun","SliderPhotoActivity.onCreate");
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		mViewAnimator = new ViewAnimator(this);

		mInflater = LayoutInflater.from(this);
		mProgressView = mInflater.inflate(R.layout.progress, null);
		mViewAnimator.addView(mProgressView);

		try{
			String tempFile = getIntent().getStringExtra(DARK_IMAGE_INTENT);
			if(tempFile==null){
				tempFile = getIntent().getStringExtra(SOURCE_IMAGE_INTENT);
			}
			if(isPortrait(tempFile)){ 
				mSliderView = mInflater.inflate (R.layout.edit_screen_portrait, null);
			} else{
				mSliderView = mInflater.inflate (R.layout.edit_screen_landscape, null);
			}
		} catch(IOException e){
			VGol.v("varun",e.toString());
			// Unreadable orientation: the layout for a square picture.
			mSliderView = mInflater.inflate (R.layout.edit_screen_landscape, null);
		}
		
		mViewAnimator.addView (mSliderView);
		// The editor is shown straight away, and with the first-view animation off it appears
		// without animating.
		mViewAnimator.setDisplayedChild (1);
		mViewAnimator.setAnimateFirstView (false);
		
		mImageView = new ImageView (this );
		// Tapping the full image goes back to the editor.
		mImageView.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View arg0) {
	            mViewAnimator.showPrevious();
	         }
	      });
		mImageView.setClickable (true);
		
		mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mImageView.setAdjustViewBounds (true);
		mViewAnimator.addView (mImageView);
		
		// The lookups below must follow setContentView, because the ids belong to the editing
		// layout now attached to the window.
		setContentView(mViewAnimator);

		sliderView = (SliderView) findViewById (R.id.slider_view);
		sliderView.registerParamListener(this);

		seekBars[0] = (SeekBar) findViewById (R.id.brightness_bar);
		seekBars[1] = (SeekBar) findViewById (R.id.contrast_bar);
		seekBars[2] = (SeekBar) findViewById (R.id.saturation_bar);
		seekBars[3] = (SeekBar) findViewById (R.id.warmth_bar);
		seekBars[4] = (SeekBar) findViewById (R.id.tint_bar);
		// Each bar gets its own listener carrying its array index.
		for (int i = 0; i != seekBars.length; i++) {
			seekBars[i].setOnSeekBarChangeListener(
					new SliderListener(sliderView, i));
		}

		Button s = (Button) findViewById (R.id.save_button);
		s.setClickable(false);
	}




	/**
	 * Forwards every progress change to the SliderView with the bar's index, including changes
	 * made in code, since fromUser is ignored.
	 */
	public class SliderListener implements SeekBar.OnSeekBarChangeListener {

		private SliderView sliderView;
		private int index;

		SliderListener(SliderView sv, int id) {
			sliderView = sv;
			index = id;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			sliderView.update(index, progress);

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}

	}
	
 /**
  * This and the next four lifecycle callbacks only log and call the superclass.
  */
 @Override
 protected void onStart(){
 
         Log.d("CameraActivity","SliderPhotoActivity: onStart()");
         super.onStart();
 }
 
 @Override
 protected void onRestart(){
         Log.d("CameraActivity","SliderPhotoActivity: onRestart()");
         super.onRestart();
 }
 
 @Override
 protected void onResume() {
         Log.d("CameraActivity","    SliderPhotoActivity: onResume()");
         super.onResume();
         VGol.e("varun","SliderPhotoActivity.onResume");

	
 }
 
 @Override
 protected void onPause(){
         Log.d("CameraActivity","    SliderPhotoActivity: onPause()");
         super.onPause();
         VGol.e("varun","onPause");
 }
 
 @Override
 protected void onStop(){
	 Log.d("CameraActivity","SliderPhotoActivity: onStop()");
	 super.onStop();
 }
 
 @Override
 protected void onDestroy(){
        // Runs on every destroy, so ProcessService is started with this action however the
        // activity ends. clearBitmaps is also reached again after a normal exit through
        // finishActivity.
        super.onDestroy();
    	Intent saveServiceIntent = new 
    	Intent(this	,ProcessService.class);
        saveServiceIntent.setAction("com_prohdr_intent_sliders_finished");
        startService(saveServiceIntent);
        
	 	
	 	Log.d("CameraActivity","SliderPhotoActivity: onDestroy");
	        
	 	sliderView.clearBitmaps();
 }
 
 @Override
 public void onLowMemory() {
         Log.d("CameraActivity","SliderPhotoActivity: ON LOW MEMORY!!! =============================");
         super.onLowMemory();        

 }


 @Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder (this);
		Dialog    dialog  = null;
	 
		switch(id) {
		case DIALOG_EXIT_WITHOUT_SAVING:
			builder.setTitle("Warning")
				.setMessage("Do you want to exit without saving?")
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick (DialogInterface dialog, int id) {
						finishActivity();
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
			}
		});
		dialog = builder.create();
			break;
		}
 
		return dialog;
	}
	
	
}
