/*
 * Runs a camera screen that takes either one photo or a bracketed set of three exposures and hands
 * the saved files to SliderPhotoActivity. Preview owns the Camera and the single Camera.Parameters
 * object that the rest of the class edits; it opens the camera once it has a size, lays out the
 * surface and bottom bar, and then builds the HDR, exposure and flash controls. When HDR is on,
 * AutoAnalysisCB reads preview frames and steps exposure compensation toward high, then zero, then
 * low, focusing and capturing at each stop; each capture's callback picks the next target.
 * mTakingPicture is set when capture starts and cleared in the picture callbacks; while it is set,
 * menus, the HUD toggle, tap-to-focus and the gallery are blocked. Edits to mParameters from
 * listeners are marked with parametersChanged and pushed on the next preview frame.
 */
package com.dorvator.prohdr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class DroidActivity extends Activity {

	private static final String TAG = "varun";

	/**
	 * Preferences file that holds the expandy button choices, saved in onPause and read in
	 * restoreExpandyState; other options live in the separate "settings" file.
	 */
	public static final String PREFS_NAME = "MyPrefsFile";

	Preview mPreview;
	public OrientationEventListener mListener;
	/**
	 * Set when a capture starts and cleared by onPictureTaken of either callback, or when
	 * autofocus throws in single-shot mode.
	 */
	private boolean mTakingPicture = false;
	private SeekBar mZoomBar = null;

	LayoutInflater mInflater;
	Handler mHandler = new Handler();
	int camera_focused = 0;

	/**
	 * Exposure limits in EV units; these defaults hold only until surfaceCreated sets them to the
	 * camera's index limits times its compensation step.
	 */
	private float mMinEV = -2;
	private float mMaxEV = 2;
	// The minimum and maximum exposure compensations possible.
	public int mMinEx = -4;
	public int mMaxEx = 4;
	// The range of exposure offered to the user, given the camera's range.
	private int mInterfaceRange = 9;
	/**
	 * Camera compensation indices per interface position; a camera range of -12..12 gives 25
	 * indices over 9 positions, so about 2.78.
	 */
	private float mExposureScale = 1.0f;

	/**
	 * Tracks whether the controls and zoom bar are shown; toggleHud flips it, and the orientation
	 * animation and zoom setup check it before showing views.
	 */
	private boolean hudVisible = true;

	private static final float DESIRED_EV_STEP_SIZE = 0.5f;

	PhotoDatabase photoDb;

	/**
	 * Stays null until surfaceCreated fills it, so restoreExpandyState and onPause check for null
	 * before looping.
	 */
	public ExpandyButton[] mExpandyButtons;

	ExpandyButton hdrButton, loExButton, hiExButton, flashButton;

	ImageButton takepicture;
	public TextView mProgressLabel;

	private ImageButton mHudButton;

	/**
	 * Ids passed to showDialog and resolved in onCreateDialog.
	 */
	private static final int DIALOG_NO_SD_CARD_ID = 0;
	private static final int DIALOG_NO_HDR_ID = 1;

	/**
	 * Read from the "secondfocus" setting, default true; when false, a bracketed capture focuses
	 * only at the high exposure and the later preview restarts do not cancel focus.
	 */
	private boolean mSecondFocus = true;
	/**
	 * Read from the "shutter" setting; when false, onResume mutes the system stream and onPause
	 * unmutes it.
	 */
	private boolean mShutterSound;

	Pipeline pipeline;

	/**
	 * Camera and volume keys start a capture on release; consumed stays true for both down and up
	 * events, so they never reach the default handling.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean consumed = true;

		int action = event.getAction();
		int keyCode = event.getKeyCode();

		switch (keyCode) {
		case KeyEvent.KEYCODE_CAMERA:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP: {
			// Acting only on ACTION_UP gives one capture per press.
			if (action == KeyEvent.ACTION_UP) {
				startPictures();
			}
			break;
		}

		case KeyEvent.KEYCODE_FOCUS: {
			Log.d("CameraActivity", "Dispatch Key Event: Camera Focus");
			consumed = super.dispatchKeyEvent(event);
			break;
		}
		default: {
			consumed = super.dispatchKeyEvent(event);
			break;
		}

		}

		return consumed;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);

	}

	/**
	 * The no-HDR dialog is built only the first time on a device, because the "warnednohdr" flag
	 * is stored; after that this method returns null for that id.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_NO_HDR_ID) {
			SharedPreferences prefs = getApplicationContext()
					.getSharedPreferences("settings", MODE_PRIVATE);

			if (!prefs.getBoolean("warnednohdr", false)) {
				// The flag is written before the dialog is built, so the message is shown at most
				// once, even if it is never read.
				prefs.edit().putBoolean("warnednohdr", true).commit();
				return new AlertDialog.Builder(this)
						.setTitle("Important Message")
						.setMessage(
								"Your phone cannot take HDR pictures, because it lacks exposure controls. However you can still benefit from the picture editing features.")
						.setCancelable(true).create();
			}
		} else if (id == DIALOG_NO_SD_CARD_ID) {
			// Not cancelable, so only the OK button dismisses it; capture stays disabled either
			// way.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("No SD card detected!")
					.setMessage(
							"Please put in an SD card to use ProHDR. Picture taking is currently disabled. ")
					.setCancelable(false)
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			return builder.create();
		}

		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		VGol.v(TAG, "DroidActivity::onCreate");
		Log.d("CameraActivity", "DroidActivity::onCreate");

		// Window features must be requested before any content view is set, which the calls below
		// do.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Building or opening the photo store can throw FileNotFoundException when external
		// storage is missing; the user gets a toast and the activity carries on.
		try {
			photoDb = new PhotoDatabase(this);

			if (photoDb.mContext != null) {
				photoDb.open();
			} else {
				VGol.e(TAG, "context is null for some reason");
				Log.d("CameraActivity", "SD Card NOT available");
			}

		} catch (FileNotFoundException e) {

			Toast.makeText(this, "Please put in an SD card", Toast.LENGTH_LONG)
					.show();
			Log.d("CameraActivity", "SD Card NOT available Error catch");

		}

		// The callback must exist before Preview is created, because Preview's onLayout and
		// surfaceCreated call its expose method.
		mPreviewCallback = new AutoAnalysisCB(NUM_WAIT_FRAMES);
		mPreviewCallback.mState = AutoAnalysisCB.STATE_READY_TO_TAKE;

		// Preview's constructor inflates the bar through mInflater, so this assignment must come
		// first.
		mInflater = LayoutInflater.from(this);
		mPreview = new Preview(this);
		setContentView(mPreview);

		// The overlay holding the controls is stacked on top of the preview view.
		addContentView(mInflater.inflate(R.layout.camera_overlay_1, null),
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT));

		// The zoom bar must be looked up here before setupCamera runs from onMeasure, since
		// checkZoomSupported reads mZoomBar.
		setupButtons();
		setupZoomListener();
		setupFocusablePreview();

		// The capture button is disabled when storage is not mounted; startPictures checks again,
		// so key presses cannot start a capture either.
		if (!isSDCardPresent()) {

			showDialog(DIALOG_NO_SD_CARD_ID);

			ImageButton cameraButton = (ImageButton) findViewById(R.id.capture_button);
			cameraButton.setEnabled(false);
		}

	}

	private boolean isSDCardPresent() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * Tapping the preview restarts autofocus unless a capture is running; exceptions, including
	 * those from a camera that is not open, are dropped.
	 */
	private void setupFocusablePreview() {
		mPreview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (!mTakingPicture) {
					try {
						mPreview.mCamera.cancelAutoFocus();
					} catch (Exception e) {
					}
					Log.d("CameraActivity", "FOCUS????");
					try {
						mPreview.mCamera.autoFocus(null);
					} catch (Exception e) {
					}
				}
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returning false while capturing keeps the menu from showing. Each item carries an intent
	 * that onOptionsItemSelected starts.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		if (mTakingPicture)
			return false;
		super.onCreateOptionsMenu(menu);

		MenuInflater mi = getMenuInflater();

		/*
		 * Inflating a menu resource is technically the same as calling add()
		 * for each item you want in the menu. So you can also add menu items
		 * here.
		 */
		mi.inflate(R.menu.options, menu);

		MenuItem item_help = menu.findItem(R.id.help_menu_item);
		item_help.setIntent(new Intent(this, HelpActivity.class));

		MenuItem item_settings = menu.findItem(R.id.settings_menu_item);
		item_settings.setIntent(new Intent(this, SettingsActivity.class));

		return true;
	}

	/**
	 * Switches the controls between invisible and visible, and does the same to the zoom bar when
	 * the camera supports zoom. It also sets the hide button's drawable level to 1 when hidden and
	 * 0 when shown.
	 */
	private void toggleHud() {

		if (!mTakingPicture) {

			View huds = findViewById(R.id.controls);

			// Looked up on first use and kept.
			if (mHudButton == null)
				mHudButton = (ImageButton) findViewById(R.id.hide_hud);

			if (hudVisible) {
				huds.setVisibility(View.INVISIBLE);

				if (mPreview.mParameters.isZoomSupported()) {
					mZoomBar.setVisibility(View.GONE);
				}
				mHudButton.getDrawable().setLevel(1);
				hudVisible = false;
			} else {
				huds.setVisibility(View.VISIBLE);

				if (mPreview.mParameters.isZoomSupported()) {
					mZoomBar.setVisibility(View.VISIBLE);
				}

				mHudButton.getDrawable().setLevel(0);
				hudVisible = true;
			}
		}

	}

	/**
	 * Brings the exposure buttons, the flash choice and the callback's target indexes in line with
	 * the HDR mode name. Manual takes the targets from the two buttons' choices, auto uses plus
	 * and minus 1 EV clamped to the camera range, and off shows a single exposure control. Manual
	 * and auto also force flash to its "off" choice.
	 */
	public void makeExpandyConsistent(String name) {

		// index of the last "off" flash choice, or 0 if there is none
		int offChoice = 0;
		for (int fs = 0; fs < flashButton.choices.length; fs++) {
			if (flashButton.choices[fs].equalsIgnoreCase("off"))
				offChoice = fs;
		}

		VGol.v(TAG, "hdr button state = " + name);

		// Each branch resets the callback to STATE_READY_TO_TAKE, so switching modes drops any
		// sequence that was waiting to start.
		if (name.equalsIgnoreCase("manual")) {

			loExButton.header = "Lo Ex";

			// loExState holds the choice saved on entry to off mode; restoring it here undoes the
			// centring done there, and -1 means nothing is saved.
			if (loExState != -1) {
				loExButton.setChosen(loExState);
				loExState = -1;
			}

			loExButton.requestLayout();
			loExButton.setVisibility(View.VISIBLE);
			hiExButton.setVisibility(View.VISIBLE);

			mPreviewCallback.mState = AutoAnalysisCB.STATE_READY_TO_TAKE;
			// Button ids become camera indexes through the ID conversion; with nine positions, ids
			// 2 and 6 map to half of mMinEx and half of mMaxEx.
			mPreviewCallback.lowExposure = convertExpandyButtonIDToExposureIndex(loExButton
					.getChosenId());
			mPreviewCallback.highExposure = convertExpandyButtonIDToExposureIndex(hiExButton
					.getChosenId());
			Log.d("CameraActivity", "HDR: Manual mode ("+mPreviewCallback.lowExposure + "," + mPreviewCallback.highExposure + ")");
			flashButton.setChosen(offChoice);

		} else if (name.equalsIgnoreCase("auto")) {
			if (loExState != -1) {
				loExButton.setChosen(loExState);
				loExState = -1;
			}

			loExButton.setVisibility(View.INVISIBLE);
			hiExButton.setVisibility(View.INVISIBLE);

			mPreviewCallback.mState = AutoAnalysisCB.STATE_READY_TO_TAKE;

			// With a compensation step of 0.5 and a camera maximum of 2 EV, min(2, 1) = 1 EV
			// becomes index 2, and the low side likewise becomes -2.
			float defaultHighEV = Math.min(mMaxEV, 1f);
			float defaultLowEV = Math.max(mMinEV, -1f);

			mPreviewCallback.highExposure = convertExposureValueToExposureIndex(defaultHighEV);
			mPreviewCallback.lowExposure = convertExposureValueToExposureIndex(defaultLowEV);
			Log.d("CameraActivity", "HDR: Auto mode ("+mPreviewCallback.lowExposure + "," + mPreviewCallback.highExposure + ")");
			flashButton.setChosen(offChoice);

		} else if (name.equalsIgnoreCase("off")) {

			// single exposure setting only: hide the high exposure button
			if (mMinEx != 0 || mMaxEx != 0) {
				loExButton.header = "Ex";
				loExButton.requestLayout();

				loExButton.setVisibility(View.VISIBLE);
				hiExButton.setVisibility(View.INVISIBLE);

				loExState = loExButton.getChosenId();

				// Centres the single control: with nine positions, 9 / 2 = 4 is the middle, which
				// maps to index 0.
				loExButton.setChosen(mInterfaceRange / 2);
				Log.d("CameraActivity", "HDR: Off mode ("+loExButton.getChoice() + ")");

			}

			mPreviewCallback.mState = AutoAnalysisCB.STATE_READY_TO_TAKE;
		}
	}

	/**
	 * Saved lo-exposure choice from off mode; -1 means none.
	 */
	int loExState = -1;

	/**
	 * Reloads each button from PREFS_NAME under its header and then reapplies the HDR mode, so the
	 * derived targets and visibility match the restored choices. It then rereads the two settings
	 * flags and, when a camera is open, sets the flash mode and autofocus mode on the shared
	 * parameters. It is called from onResume and at the end of surfaceCreated.
	 */
	void restoreExpandyState() {

		if (mExpandyButtons != null) {
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

			for (ExpandyButton b : mExpandyButtons) {
				b.restoreState(settings, b.header);
			}

			// Runs only after every button is restored, because manual mode reads the lo and hi
			// choices.
			makeExpandyConsistent(hdrButton.getChoice());
		}

		mSecondFocus = getApplicationContext().getSharedPreferences("settings",
				MODE_PRIVATE).getBoolean("secondfocus", true);

		mShutterSound = getApplicationContext().getSharedPreferences("settings",
				MODE_PRIVATE).getBoolean("shutter", false);


		if (mPreview.mCamera != null) {

			VGol.v(TAG, "reseting flash mode");

			Camera.Parameters params = mPreview.mParameters;
			try {
				List<String> flashes = params.getSupportedFlashModes();
				// Flash mode is set only when the camera lists flash modes; any error from either
				// setter is logged and the parameters are still pushed.
				if ((flashes != null) && (flashes.size() > 0)) {
					params.setFlashMode(flashButton.getChoice());
				}
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			} catch (Exception e) {
				VGol.e(TAG,
						"weird error when trying to set flash/focus",
						e);
			}
			mPreview.mCamera.setParameters(params);
		}

	}

	private void setupButtons() {

		((ImageButton) findViewById(R.id.capture_button))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {

						startPictures();
					}
				});

		((ImageButton) findViewById(R.id.gallery_icon))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						if (!mTakingPicture) {

							SharedPreferences prefs = getApplicationContext()
									.getSharedPreferences("settings",
											MODE_PRIVATE);
							// The gallery folder is the "directory" setting resolved as a public
							// external directory (default Pictures) with "/HDR" appended, and
							// ListFiles receives it as the "directory" extra.
							String filepath = Environment.getExternalStoragePublicDirectory(
									prefs.getString("directory",
											Environment.DIRECTORY_PICTURES))
									+ "/HDR";
							Log.d("CameraActivity",
									"Go to Gallery: filepath is " + filepath);

							startActivity(new Intent(DroidActivity.this,
									ListFiles.class).putExtra("directory",
									filepath));

						}

					}
				});

		((ImageButton) findViewById(R.id.hide_hud))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {

						toggleHud();

					}
				});

	}

	/**
	 * Opens the options menu unless a capture is running.
	 */
	public void onClickGoToSettings(View view) {

		if (mTakingPicture)
			return;
		openOptionsMenu();
	}

	public void onClickToggleFlash(View view) {
		// As choosing on the Flash control; while HDR is on the flash stays off.
		if (!mTakingPicture && hdrButton.getChoice().equalsIgnoreCase("off"))
			flashButton.setChosen((flashButton.getChosenId() + 1) % flashButton.choices.length);
	}

	/**
	 * Only user drags change the camera zoom; setProgress calls from checkZoomSupported report
	 * fromUser false and are skipped here.
	 */
	private void setupZoomListener() {

		mZoomBar = (SeekBar) findViewById(R.id.seekBarZoom);

		mZoomBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

				if (fromUser) {
					try {
						// Autofocus is cancelled before the zoom changes; the exception is dropped
						// if there is nothing to cancel or the camera is not open.
						mPreview.mCamera.cancelAutoFocus();
					} catch (Exception e) {
					}
					Camera.Parameters params = mPreview.mParameters;
					int zoom = progressToZoomLevel(progress, seekBar);
					Log.d("CameraActivity", "Zoom Bar: progress " + progress
							+ ", zoom level:" + zoom);
					params.setZoom(zoom);
					mPreview.mCamera.setParameters(params);

				}

			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

	}

	/**
	 * Scales seek bar progress to a zoom level linearly and truncates; with a max zoom of 30 and a
	 * bar max of 100, progress 50 gives 15.
	 */
	private int progressToZoomLevel(int progress, SeekBar seekBar) {
		Camera.Parameters params = mPreview.mParameters;
		int maxZoom = params.getMaxZoom();
		float scale = ((float) progress / (float) seekBar.getMax());
		int zoom = (int) (maxZoom * scale);
		return zoom;
	}

	/**
	 * Inverse of progressToZoomLevel: zoom 15 of 30 on a 100 bar gives 50. It is called only when
	 * the camera reports zoom support.
	 */
	private int zoomLevelToProgress(int zoomLevel, SeekBar seekBar) {
		Camera.Parameters params = mPreview.mParameters;
		float scale = ((float) zoomLevel / (float) params.getMaxZoom());
		int progress = (int) (seekBar.getMax() * scale);
		return progress;
	}

	/**
	 * mParameters is null until the camera has been opened, so settings are initialised here only
	 * on later resumes; the first time they are set from surfaceCreated.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.d("CameraActivity", "DroidActivity:    OnResume");
		if (mListener != null)
			mListener.enable();

		if (mPreview.mParameters != null)
			SettingsActivity.initializeSettings(this, mPreview.mParameters);

		// This must run before the mute check, because it reads mShutterSound from the settings.
		restoreExpandyState();

		if (!mShutterSound) {
			((AudioManager) getApplicationContext().getSystemService(
					Context.AUDIO_SERVICE)).setStreamMute(
					AudioManager.STREAM_SYSTEM, true);
		}

		if (hudVisible)
			findViewById(R.id.controls).setVisibility(View.VISIBLE);

		// A missing store is ignored here; onCreate has already told the user.
		try {

			photoDb.open();
		} catch (FileNotFoundException e) {
		}
		
		
		startService(new Intent(this, ProcessService.class));

	}

	/**
	 * Button states are saved under each button's current header, which restoreExpandyState uses
	 * as the key on the next resume.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		VGol.v(TAG, "onPause");

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		if (mExpandyButtons != null)
			for (ExpandyButton b : mExpandyButtons) {
				b.saveState(editor, b.header);
			}
		editor.commit();

		if (mListener != null)
			mListener.disable();

		// Undoes the mute applied in onResume, using the same flag.
		if (!mShutterSound) {
			((AudioManager) getApplicationContext().getSystemService(
					Context.AUDIO_SERVICE)).setStreamMute(
					AudioManager.STREAM_SYSTEM, false);
		}
	}

	@Override
	protected void onRestart() {

		super.onRestart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Starts the intent attached to the chosen item in onCreateOptionsMenu.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		super.onOptionsItemSelected(item);

		startActivity(item.getIntent());

		return true;
	}

	/**
	 * Does nothing without mounted storage or while a capture runs. With HDR off, it focuses once
	 * and captures through SinglePictureCallback whatever the focus result. Otherwise it only arms
	 * the preview callback, which does the exposure walk, focusing and capturing on later frames.
	 */
	public void startPictures() {
		Log.d("CameraActivity", "startPictures in HDR mode " + hdrButton.getChoice());

		if (isSDCardPresent() && !mTakingPicture) {
			mTakingPicture = true;

			if (hdrButton.getChoice().equalsIgnoreCase("off")) {

				// drop the preview callback from underneath us
				mPreview.mCamera.setPreviewCallback(null);
				try {
					mPreview.mCamera
							.autoFocus(new Camera.AutoFocusCallback() {
								public void onAutoFocus(boolean arg0, Camera arg1) {
									Log.d("CameraActivity",
											"SinglePictureCallback: onAutoFocus "
													+ arg0);
									mPreview.mCamera.takePicture(null, null,
											null, new SinglePictureCallback());
								}
							});
				} catch (Exception e) {

					VGol.e(TAG, "autofocus crash", e);
					// No picture comes: capture is released and the preview gets its frames again.
					mTakingPicture = false;
					mPreview.reinitCamera(false);

				}

			} else {
				// The preview callback starts the bracketed exposure sequence
				// on the next frames.
				mPreviewCallback.mState = AutoAnalysisCB.STATE_EXPOSING_LIGHT;
				// The hold-still text stays up until the low exposure is saved; the controls and
				// zoom bar are hidden during the sequence.
				findViewById(R.id.hold_still_text).setVisibility(View.VISIBLE);
				findViewById(R.id.controls).setVisibility(View.INVISIBLE);
				mZoomBar.setVisibility(View.GONE);

			}

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Converts EV to a camera index by dividing by the step and truncating toward zero: -1 EV with
	 * a step of 0.5 gives -2.
	 */
	private int convertExposureValueToExposureIndex(float exposureValue) {

		float exposureStep = mPreview.mParameters
				.getExposureCompensationStep();
		int exposureIndex = (int) (exposureValue / exposureStep);

		return exposureIndex;
	}

	/**
	 * Index times step, so index -3 with a step of 0.5 gives -1.5 EV.
	 */
	private float convertExposureIndexToExposureValue(int exposureIndex) {

		float exposureStep = mPreview.mParameters
				.getExposureCompensationStep();
		float exposureValue = exposureStep * exposureIndex;

		return exposureValue;
	}

	// Random Example: exposureIndex = -3; mExposureScale = 1.5
	// -3 + 1.5/2 = -2.25 / 1.5 => -1.5 + 4 (mInterfaceRange/2) = 2.5
	// n1 = n + s/2 / s + m/2
	private int convertExposureIndexToExpandyButtonID(int exposureIndex) {

		// (-3+0.75)/1.5 + 4 = (-2.25)/1.5 + 4 = -1.5 + 4 = 2.5
		float id = ((exposureIndex + mExposureScale / 2) / (mExposureScale) + mInterfaceRange / 2);

		// The cast truncates toward zero, so 2.5 becomes 2; with a scale of 1 and nine positions,
		// index -4 gives 0.5, which becomes 0, and index 4 gives 8.5, which becomes 8.
		return (int) id;
	}

	/**
	 * Maps a position to an index by its distance from the middle as a fraction, scaled by mMaxEx
	 * above the middle and mMinEx below it. With nine positions (range 4) and limits -12..12, id 2
	 * gives -12 × 0.5 = -6 and id 6 gives 6. The middle gives 0, and the fraction is capped at 1.
	 */
	private int convertExpandyButtonIDToExposureIndex(int id) {

		int range = mInterfaceRange / 2;
		// relative distance from the middle, between 0 and 1
		float scale = Math.min(Math.abs(((float) (id - range)) / (float) range), 1);
		int exposureIndex = (int) (((id - range > 0) ? mMaxEx : mMinEx) * scale);

		return exposureIndex;
	}

	/**
	 * Sends every camera index through the position conversion and back, logging each triple and
	 * any index that does not come back unchanged.
	 */
	private void testConversion() {
		Log.d("CameraActivity", "===========================================");
		Log.d("CameraActivity", "TESTING CONVERSION NOW");

		Camera.Parameters params = mPreview.mCamera.getParameters();

		int minIndex = params.getMinExposureCompensation();
		int maxIndex = params.getMaxExposureCompensation();

		for (int i = minIndex; i <= maxIndex; i++) {
			int id = convertExposureIndexToExpandyButtonID(i);
			int index = convertExpandyButtonIDToExposureIndex(id);

			Log.d("CameraActivity", i + " => " + id + " => " + index);

			if (index != i) {
				Log.d("CameraActivity", "DERP: " + i + " != " + index);
			}

		}

		Log.d("CameraActivity", "===========================================");

	}

	/**
	 * The step test in onPreviewFrame is numFrames++ > 1, so after expose resets the counter, a
	 * step happens on every third frame.
	 */
	public static final int NUM_FRAMES_PER_STEP = 1;
	// number of frames to wait for between successive setting of exposure
	// indices

	private static final int MAX_HDR_RANGE_SIZE = 2 * 2;

	AutoAnalysisCB mPreviewCallback;

	/**
	 * Settle frames given at construction; each expose call replaces mWaitFrames with its own time
	 * argument.
	 */
	private static final int NUM_WAIT_FRAMES = 8;

	/**
	 * Child 0 is the camera surface and child 1 is the bottom bar; onMeasure and onLayout rely on
	 * that order.
	 */
	class Preview extends ViewGroup implements SurfaceHolder.Callback {
		SurfaceHolder mHolder;
		Camera.Size mPreviewSize;
		Camera mCamera;
		/**
		 * Preview callback buffer, allocated in surfaceChanged at width × height × 3/2 bytes, the
		 * size of an NV21 frame; 480×320 gives 230400.
		 */
		private byte[] mBuffer;
		int barThickness;

		FrameLayout mFrameLayout;
		View mBarView;
		SurfaceView mSurfaceView;

		/**
		 * Built after mInflater is set; the surface is added before the bar to fix the child
		 * order.
		 */
		Preview(Context context) {

			super(context);

			mFrameLayout = new FrameLayout(context);
			Log.d("CameraActivity", "Preview(): is framelayout null? "
					+ (mFrameLayout == null) + ", context? "
					+ (context == null));

			// Create our Preview view and set it as the content of our
			// activity.
			mSurfaceView = new SurfaceView(context);
			addView(mSurfaceView);

			mBarView = mInflater.inflate(
					R.layout.camera_bar_1, null);
			addView(mBarView, new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT));
			mBarView.getBackground().setDither(true);

			// Install a SurfaceHolder.Callback so we get notified when
			// the
			// underlying surface is created and destroyed.
			mHolder = mSurfaceView.getHolder();
			// Push buffers are the surface type a camera preview needs on older platform versions.
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			mHolder.addCallback(this);
		}

		/**
		 * The one Parameters object fetched when the camera opens; it is null before that.
		 * Listeners edit it and push it with setParameters, directly or through parametersChanged.
		 */
		Camera.Parameters mParameters;

		/**
		 * Opens the default camera and turns the display 90 degrees for portrait. Because of that
		 * turn, each preview size's width and height are swapped when compared with the view.
		 */
		public void setupCamera() {
			Preview.this.mCamera = Camera.open();

			mParameters = mCamera.getParameters();

			mCamera.setDisplayOrientation(90);

			int maxPreviewSize = 0;
			List<Camera.Size> psizes = mParameters.getSupportedPreviewSizes();

			for (Camera.Size s : psizes) {
				int w = s.height;
				int h = s.width;

				int total_area = w * h;

				VGol.v(TAG, String.format("%d x %d = %d, width = %d, height = %d", w, h, total_area, Preview.this.getMeasuredWidth(), Preview.this.getMeasuredHeight()));
				
				// create a preview area that is as large as possible while
				// still
				// leaving room for the progress bar
				if (total_area > maxPreviewSize && w <= Preview.this.getMeasuredWidth() && h + 80 <= Preview.this.getMeasuredHeight()) {

					VGol.v(TAG, "Setting mPreviewSize)");
					
					mPreviewSize = s;
					maxPreviewSize = total_area;
				}
			}

			VGol.e(TAG, String.format("Chosen preview = %d x %d", mPreviewSize.width, mPreviewSize.height));
			 
			mParameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);

			// Capture starts from exposure index 0, JPEG quality 95 and 15 preview frames per
			// second.
			mParameters.setExposureCompensation(0);
			mParameters.setJpegQuality(95);

			mParameters.setPreviewFrameRate(15);

			mCamera.setParameters(mParameters);
			mCamera.setErrorCallback(new Camera.ErrorCallback() {
				public void onError(int arg0, Camera arg1) {
					VGol.e(TAG, String.format("Camera error:%d", arg0));
				}
			});

			checkSupportedCameraFeatures();

		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

			VGol.v(TAG, String.format("onMeasure"));

			final int width = resolveSize(getSuggestedMinimumWidth(),
					widthMeasureSpec);
			final int height = resolveSize(getSuggestedMinimumHeight(),
					heightMeasureSpec);

			setMeasuredDimension(width, height);

			VGol.v(TAG, String.format("%d x %d, %d x %d", width, height, this.getMeasuredWidth(), this.getMeasuredHeight()));

			
			
			// The camera opens here once a non-zero size is known, because picking the preview
			// size needs the measured dimensions; surfaceCreated also opens it if this has not.
			if (width > 0 && height > 0 && Preview.this.mCamera == null)
				setupCamera();

			// The bar gets at most the height left below the rotated preview, whose height is
			// mPreviewSize.width: 800 - 640 leaves 160.
			if (mPreviewSize != null) {
				final View v = getChildAt(1);
				v.measure(
						MeasureSpec.makeMeasureSpec(width,
								MeasureSpec.AT_MOST),
						MeasureSpec.makeMeasureSpec(height
								- mPreviewSize.width,
								MeasureSpec.AT_MOST));
			}

		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {

			VGol.v(TAG, String.format("onLayout: %s", changed ? "true"
					: "false"));

			ImageButton galleryIcon = (ImageButton) findViewById(R.id.gallery_icon);

			// The first layout with both children and an open camera places the surface, centred,
			// above the bar. A 480-wide view with a 640×480 preview has a margin of 0 and a
			// 640-high surface, leaving a 160-pixel bar, which also caps the gallery icon size.
			if (changed && getChildCount() > 1) {

				final int width = r - l;
				final int height = b - t;

				if (Preview.this.mCamera != null) {

					VGol.v(TAG, "mCamera != null");
					
					View child = getChildAt(0);

					final int previewTrueHeight = mPreviewSize.width;
					final int previewTrueWidth = mPreviewSize.height;

					int margin = (width - previewTrueWidth) / 2;

					child.layout(margin, 0, width - margin, previewTrueHeight);

					ViewGroup child2 = (ViewGroup) getChildAt(1);
					child2.layout(0, previewTrueHeight, width, height);

					for (int j = 0; j < child2.getChildCount(); j++) {
						View v = child2.getChildAt(j);
						v.requestLayout();
					}

					// tiny thin view at the bottom
					galleryIcon.setAdjustViewBounds(false);
					barThickness = height - previewTrueHeight;
					galleryIcon.setMaxHeight(barThickness);
					galleryIcon.setMaxWidth(barThickness);
					// The overlay's controls stay above the bar, so its buttons stay reachable.
					((View) DroidActivity.this.findViewById(R.id.wrap).getParent()).setPadding(0, 0, 0,
							barThickness);
				}

			}

			// auto-expose
			if (mCamera != null) {
				// Every layout pass resets compensation to 0 and starts a walk to index 0 with 10
				// settle frames.
				Camera.Parameters p = mPreview.mParameters;
				p.setExposureCompensation(0);
				mCamera.setParameters(p);
				mPreviewCallback.expose(0, mCamera, 10);
			}

			// Shows the last saved image as the gallery icon, scaled to two thirds of the stock
			// icon's larger side (48 becomes 32). It is framed white 5 pixels deep and then black
			// 2, leaving a 3-pixel white band inside a black edge.
			try {
				BitmapFactory.Options opts;

				opts = new BitmapFactory.Options();

				File f = getApplicationContext()
						.getFileStreamPath("last_image.jpg");

				Drawable d = getApplicationContext().getResources()
						.getDrawable(R.drawable.ic_menu_gallery);
				int w = Math.max(d.getIntrinsicWidth(),
						d.getIntrinsicHeight());
				// leave some room for the frames to fit
				w = (int) (w * 2. / 3.);
				if (f.exists()) {
					opts.inSampleSize = HelperFunctions.bitmapSampleSize(f, w, w);

					Bitmap bm = HelperFunctions.loadBitmap(f, opts);

					bm = Bitmap.createScaledBitmap(bm, w, w, false);
					frameBitmap(bm, 0xFFFFFFFF, 5);

					frameBitmap(bm, 0xFF000000, 2);

					galleryIcon.setImageBitmap(bm);
				}

			} catch (IOException e) {
				// If loading fails, the icon is cleared.
				galleryIcon.setImageBitmap(null);
				VGol.v(TAG, "no last image found");
			}

		}

		/**
		 * Paints a th-pixel border on all four edges in place; the thickness is clamped to the
		 * bitmap size, so a th at least as large as the image fills it.
		 */
		private void frameBitmap(Bitmap bm, int color, int th) {
			int w = bm.getWidth();
			int h = bm.getHeight();

			int hth = Math.min(th, h);
			int wth = Math.min(th, w);

			for (int x = 0; x < w; x++) {
				for (int y = 0; y < hth; y++) {
					bm.setPixel(x, y, color);
				}
				for (int y = h - hth; y < h; y++) {
					bm.setPixel(x, y, color);
				}
			}

			for (int y = 0; y < h; y++) {
				for (int x = 0; x < wth; x++) {
					bm.setPixel(x, y, color);
				}
				for (int x = w - wth; x < w; x++) {
					bm.setPixel(x, y, color);
				}
			}
		}

		/**
		 * Tracks device rotation, keeps the JPEG rotation in the shared parameters up to date, and
		 * turns the controls to match. The overlay fades out, its layout changes, and it fades
		 * back in only when the HUD is visible.
		 */
		public void setupOrientationListener() {
			final Animation disappear = AnimationUtils.loadAnimation(
					DroidActivity.this, R.anim.disappear);
			final Animation appear = AnimationUtils.loadAnimation(
					DroidActivity.this, R.anim.appear);

			final FrameLayout wrap = (FrameLayout) DroidActivity.this.findViewById(R.id.wrap);
			final LinearLayout controls = (LinearLayout) DroidActivity.this.findViewById(R.id.controls);

			// A new surface brings a new listener; the one from the last surface stops.
			if (mListener != null)
				mListener.disable();
			mListener = new OrientationEventListener(DroidActivity.this) {
				@Override
				public void onOrientationChanged(int orientation) {
					if (orientation == ORIENTATION_UNKNOWN)
						return;
					try {

						// Rounds to the nearest multiple of 90: 350 becomes (395 / 90) × 90 = 360,
						// and 50 becomes 90.
						final int orientationSnap = (((orientation + 45) / 90) * 90);

						// Adds the 90 degrees used for the display orientation: a snap of 360
						// gives 90, and 90 gives 180. Work is done only when this value changes.
						int displayRotation = (orientationSnap + 90) % 360;
						if (displayRotation != mRotation) {
							mRotation = displayRotation;
							mParameters.setRotation(mRotation);
							// The parameters are pushed by the next preview frame, not here.
							parametersChanged = true;

							// The modulo turns 360 into 0 for the switch below.
							final int currentOrientation = orientationSnap % 360;

							int mirroredOrientation = -currentOrientation;

							rotateSideMenuViews(mirroredOrientation);

							// Setting the listener again on each change means the next fade-out's
							// end applies only the latest orientation.
							disappear
									.setAnimationListener(new Animation.AnimationListener() {
										public void onAnimationEnd(
												Animation arg0) {

											VGol.v(TAG, String.format(
													"Orientation = %d",
													orientationSnap));

											switch (currentOrientation) {
											case 90:
												for (ExpandyButton e : mExpandyButtons) {
													e.setRotation(270);
												}
												controls.setOrientation(LinearLayout.HORIZONTAL);
												controls.setGravity(Gravity.BOTTOM);

												break;
											case 270:
												for (ExpandyButton e : mExpandyButtons) {
													e.setRotation(90);
												}
												controls.setOrientation(LinearLayout.HORIZONTAL);
												controls.setGravity(Gravity.TOP);

												break;
											case 0:
											case 360:
												for (ExpandyButton e : mExpandyButtons) {
													e.setRotation(0);
												}
												controls.setOrientation(LinearLayout.VERTICAL);
												controls.setGravity(Gravity.TOP);
												break;

											case 180:
												for (ExpandyButton e : mExpandyButtons) {
													e.setRotation(180);
												}
												controls.setOrientation(LinearLayout.VERTICAL);
												controls.setGravity(Gravity.RIGHT);
												break;
											}

											controls.requestLayout();

											if (hudVisible)
												wrap.startAnimation(appear);
										}

										public void onAnimationRepeat(
												Animation arg0) {
										}

										public void onAnimationStart(
												Animation arg0) {
										}
									});

							wrap.startAnimation(disappear);

						}

					} catch (Exception e) {
						// Any error from the rotation work is logged, and the listener keeps
						// running.
						VGol.v(TAG, String.format(
								"Orientation Error: rotation: %d", mRotation),
								e);
					}
				}
			};
			mListener.enable();
		}

		/**
		 * Animates the five side buttons over 500 ms to the given angle. Each id must be a
		 * RotateIconButton in the layout, or the cast throws.
		 */
		private void rotateSideMenuViews(int orientation) {
			int duration = 500; // milliseconds to rotate

			RotateIconButton[] buttons = {
					((RotateIconButton) findViewById(R.id.gallery_icon)),
					((RotateIconButton) findViewById(R.id.capture_button)),
					((RotateIconButton) findViewById(R.id.hide_hud)),
					((RotateIconButton) findViewById(R.id.settings_button)),
					((RotateIconButton) findViewById(R.id.toggle_flash_button)) };

			for (int i = 0; i < buttons.length; i++) {
				RotateIconButton button = buttons[i];
				button.updateOrientation(orientation, duration);
			}
		}

		/**
		 * Set by the orientation and flash listeners and cleared by onPreviewFrame after it pushes
		 * mParameters.
		 */
		private boolean parametersChanged = false;
		public int mRotation;
		private final String TAG = "varun";

		/**
		 * Re-adds the frame buffer, reinstalls the buffered preview callback and restarts the
		 * preview, which a taken picture stops. It relies on mBuffer from surfaceChanged. With
		 * refocus set, any running autofocus is cancelled.
		 */
		public void reinitCamera(boolean refocus) {
			Log.d("CameraActivity", "Reinitcamera: cancel current focus?" + refocus);

			mCamera.addCallbackBuffer(mBuffer);
			mCamera.setPreviewCallbackWithBuffer(mPreviewCallback);

			mCamera.startPreview();

			if (refocus) {
				mCamera.cancelAutoFocus();
			}
		}

		/**
		 * Builds everything that needs camera limits. It opens the camera if onMeasure has not,
		 * derives the EV and index ranges and the position scale, and sets up the four expandy
		 * buttons with their listeners. It then starts the orientation listener and ends by
		 * restoring saved choices.
		 */
		public void surfaceCreated(SurfaceHolder holder) {
			VGol.v(TAG, "surfaceCreated");
			VGol.v(TAG, String.format("Width and Height = %d x %d", Preview.this.getWidth(),
					Preview.this.getHeight()));

			if (Preview.this.mCamera == null)
				setupCamera();

			// Swapped to match the 90-degree display turn.
			holder.setFixedSize(mPreviewSize.height, mPreviewSize.width);

			float exposureCompensationStep = mParameters
					.getExposureCompensationStep();
			mMinEV = mParameters.getMinExposureCompensation() * exposureCompensationStep;
			mMaxEV = mParameters.getMaxExposureCompensation() * exposureCompensationStep;
			mMinEx = mParameters.getMinExposureCompensation();
			mMaxEx = mParameters.getMaxExposureCompensation();

			// Limits -12..12 with a step of 1/6 give ±2 EV, 25 indices, 9 positions and a scale of
			// about 2.78; limits -2..2 give 5 positions and a scale of 1.
			int exposureRange = (mMaxEx - mMinEx) + 1;
			mInterfaceRange = Math.min(exposureRange, 9);
			mExposureScale = ((float) exposureRange) / ((float) mInterfaceRange);

			Log.d("CameraActivity", "Exposure scale: " + mExposureScale);

			Log.d("CameraActivity", "Exposure Index Range: [" + mMinEx + ","
					+ mMaxEx + "], exposure compensation step: "
					+ mParameters.getExposureCompensationStep()
					+ ", EV range: [" + mMinEV + "," + mMaxEV + "]");

			SettingsActivity.initializeSettings(getApplicationContext(),
					mParameters);

			mPreviewCallback.expose(0, mCamera, 10);

			mRotation = 0;

			hdrButton = (ExpandyButton) DroidActivity.this.findViewById(R.id.hdr_button);
			flashButton = (ExpandyButton) DroidActivity.this.findViewById(R.id.flash_button);

			loExButton = (ExpandyButton) DroidActivity.this.findViewById(R.id.lo_ex_button);
			hiExButton = (ExpandyButton) DroidActivity.this.findViewById(R.id.hi_ex_button);

			mExpandyButtons = new ExpandyButton[] { hdrButton, flashButton,
					loExButton, hiExButton };

			// The listener needs mExpandyButtons, so it is created after the array.
			setupOrientationListener();

			if (mMinEx != 0 || mMaxEx != 0) {

				float evStep = mParameters
						.getExposureCompensationStep();

				VGol.v(TAG, String.format("Exposures: %d %d", mMinEx, mMaxEx));

				String[] choices = { "-2", "-1.5", "-1", "-0.5", "0", "0.5",
						"1", "1.5", "2" };

				VGol.v(TAG, String.format("choices length = %d", choices.length));

				// Default lo and hi positions; on nine positions they map to half of each camera
				// limit.
				int lowButtonID = 2;
				int highButtonID = 6;
				
				
				mPreviewCallback.lowExposure = convertExpandyButtonIDToExposureIndex(lowButtonID);
				mPreviewCallback.highExposure = convertExpandyButtonIDToExposureIndex(highButtonID);
				
				loExButton.initalize("Lo Ex", choices, lowButtonID);
				hiExButton.initalize("Hi Ex", choices, highButtonID);

				loExButton.closeOnSelect = false;
				hiExButton.closeOnSelect = false;

				// A lo choice is accepted when HDR is off, or when it is not above the hi choice
				// and maps to a negative index. On acceptance it becomes the low target and the
				// preview walks to it; the return value tells the button whether the choice is
				// accepted.
				loExButton.listener = new ExpandyButton.ChoiceListener() {
					public boolean onChoose(int id, String name) {
						
						
						int exposureIndex = convertExpandyButtonIDToExposureIndex(id);
						
						boolean retval = false;
						
						
						if (hdrButton.getChoice() == "off" || (id <= hiExButton.getChosenId() && exposureIndex < 0)) {
							mPreviewCallback.lowExposure = exposureIndex;
							mPreviewCallback.expose(exposureIndex, mCamera, 10);
							retval = true;
						}
						
						return retval;
					}
				};
				// A hi choice is accepted only when it is not below the lo choice and maps to a
				// positive index, so the bracket always straddles 0.
				hiExButton.listener = new ExpandyButton.ChoiceListener() {
					public boolean onChoose(int id, String name) {
						
						boolean retval = false;
						
						int exposureIndex = convertExpandyButtonIDToExposureIndex(id);

						if (id >= loExButton.getChosenId() && exposureIndex > 0) {
							mPreviewCallback.highExposure = exposureIndex;
							mPreviewCallback.expose(exposureIndex, mCamera, 10);
							retval = true;
						}
						
						return retval;
					}
				};

			}

			String[] choices = { "off", "auto", "manual" };

			// Starts on choice 1; manual setup is applied next, and the restoreExpandyState call
			// at the end reapplies whatever HDR choice is finally selected.
			hdrButton.initalize("HDR", choices, 1);
			hdrButton.listener = new ExpandyButton.ChoiceListener() {
				public boolean onChoose(int id, String name) {
					makeExpandyConsistent(name);
					return true;
				}
			};

			makeExpandyConsistent(choices[2]);

			// hide the extra exposure settings
			if (mMinEx == 0 && mMaxEx == 0) {

				hdrButton.setChosen(0);
				loExButton.setVisibility(View.INVISIBLE);
				hiExButton.setVisibility(View.INVISIBLE);
				hdrButton.setVisibility(View.INVISIBLE);

				showDialog(DIALOG_NO_HDR_ID);
			}

			// Flash choices are the camera's own mode names, starting on index 1; picking one only
			// edits the parameters and sets the flag, so it takes effect on the next preview
			// frame.
			List<String> flashes = mParameters.getSupportedFlashModes();
			if ((flashes != null) && (flashes.size() != 0)) {
				flashButton.setVisibility(View.VISIBLE);

				String[] flashChoices = flashes.toArray(new String[0]);

				flashButton.initalize("Flash", flashChoices, 1);
				flashButton.listener = new ExpandyButton.ChoiceListener() {
					public boolean onChoose(int id, String name) {
						if (mCamera != null) {
							VGol.v(TAG, "chose something");
							mPreview.mParameters.setFlashMode(name);
							mPreview.parametersChanged = true;
						}
						return true;
					}
				};
			} else {
				flashButton.setVisibility(View.GONE);
			}

			restoreExpandyState();

		}

		public void surfaceChanged(SurfaceHolder holder, int format, int w,
				int h) {
			VGol.v(TAG, "surfaceChanged:BEG");
			// Now that the size is known, set up the camera parameters
			// and
			// begin
			// the preview.
			try {
				// The buffer must exist before reinitCamera queues it.
				mBuffer = new byte[mPreviewSize.width * mPreviewSize.height * 3 / 2];
				mCamera.setPreviewDisplay(holder);
				reinitCamera(true);
			} catch (IOException e) {
				VGol.e(TAG, "surfaceChanged error", e);
			}
			// Requests a layout so onLayout can place the children now that the preview size is
			// known.
			requestLayout();
			VGol.v(TAG, "surfaceChanged:END");
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			VGol.v(TAG, "surfaceDestroyed");
			// Clears the callback and stops the preview before release; nulling mCamera lets
			// onMeasure or surfaceCreated open it again.
			if (mCamera != null) {
				VGol.v(TAG, "kill the camera");
				mCamera.setPreviewCallback(null);
				mCamera.stopPreview();
				mCamera.release();
				mCamera = null;
			}

		}

		// If there is a zoom control, then show it.
		private void checkSupportedCameraFeatures() {
			checkZoomSupported();
		}

		/**
		 * Sets the bar from the camera's current zoom, enables it, and shows it only when the HUD
		 * is visible; without zoom support, it is disabled and removed from the layout.
		 */
		private void checkZoomSupported() {
			SeekBar zoomBar = mZoomBar;

			if (mParameters.isZoomSupported()) {
				int zoom = mParameters.getZoom();
				int progress = zoomLevelToProgress(zoom, zoomBar);
				zoomBar.setProgress(progress);
				zoomBar.setEnabled(true);
				if (hudVisible)
					zoomBar.setVisibility(View.VISIBLE);
			} else {
				zoomBar.setEnabled(false);
				zoomBar.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Drives a bracketed capture from preview frames. READY_TO_TAKE is idle; EXPOSING_LIGHT starts
	 * the walk to highExposure; FOCUSING focuses and then takes a picture; TAKING_PICTURE waits
	 * for onPictureTaken. The order high, then 0, then low comes from onPictureTaken choosing the
	 * next target by comparing desiredExposure with each in that order.
	 */
	class AutoAnalysisCB implements Camera.PreviewCallback,
			Camera.PictureCallback {
		public static final int STATE_READY_TO_TAKE = 0;
		public static final int STATE_FOCUSING = 3;
		public static final int STATE_TAKING_PICTURE = 4;
		private static final int STATE_EXPOSING_LIGHT = 6;

		Camera.Size imgDims;

		/**
		 * Set by photoDb.create() at the high-exposure shot, used for the normal and dark file
		 * names, and cleared when the set is handed off.
		 */
		String prefix;
		String lightFn;
		String darkFn;
		String normalFn;

		int desiredExposure = 0;
		int mState = 1;

		/**
		 * exposing is true while a walk toward desiredExposure is in progress; numFrames counts
		 * frames between steps and then settle frames at the target.
		 */
		boolean exposing = false;
		int numFrames = 0;
		int mWaitFrames = 2;
		int imgFormat;

		private boolean mAutoFocusStarted = false;
		private boolean mAutoFocusFinished = false;

		int lowExposure, highExposure;

		int[] previews = new int[20];
		int counter = 0;

		AutoAnalysisCB(int minWaitFrames) {

			mWaitFrames = minWaitFrames;
			mState = STATE_READY_TO_TAKE;
		}

		/**
		 * Runs on each buffered frame: it pushes pending parameter edits, queues the buffer again,
		 * and advances any exposure walk. Once the walk has settled, it runs the state machine;
		 * exceptions are logged, and the state is left as it was.
		 */
		public void onPreviewFrame(byte[] previewData, Camera camera) {
			try {
				boolean autoFocus = true;

				if (camera != null && mPreview.mBuffer != null) {

					if (mPreview.parametersChanged) {
						camera.setParameters(mPreview.mParameters);
						mPreview.parametersChanged = false;
					}

					// A buffered callback uses up the buffer with each frame, so it is queued
					// again for the next one.
					camera.addCallbackBuffer(mPreview.mBuffer);

					Camera.Parameters p = mPreview.mParameters;

					// Needs an exposure change
					if (exposing) {
						// Read from the shared parameters, so it is the last value set there, not
						// a reading from the hardware.
						int curExposureIndex = p.getExposureCompensation();

						// The walk compares interface positions, so each step moves one whole
						// position. With a scale of 1 and nine positions, index 0 is position 4
						// and index 2 is position 6, and the next step lands on position 5, which
						// is index 1.
						int curPos = convertExposureIndexToExpandyButtonID(curExposureIndex);
						int desiredPos = convertExposureIndexToExpandyButtonID(desiredExposure);

						// We're in the middle of a change
						if (curPos != desiredPos) {

							// We only want to set the exposure compensation
							// every few frames so the hardware can catch up.
							if (numFrames++ > NUM_FRAMES_PER_STEP) {

								// Move one exposure towards where we're heading.
								int newPos = curPos
										+ ((desiredPos - curPos) > 0 ? +1 : -1);
								int exposureIndex = convertExpandyButtonIDToExposureIndex(newPos);

								Log.d("CameraActivity", "Moving: "
										+ curExposureIndex + "(" + curPos
										+ ")" + " => " + exposureIndex + "("
										+ newPos + ") " + " => "
										+ desiredExposure + "(" + desiredPos
										+ ")");

								// the step did not change the index; force
								// one index in the same direction
								if (exposureIndex == curExposureIndex) {

									int dir = ((desiredPos - curPos) > 0) ? +1
											: -1;

									exposureIndex += dir;
									Log.d("CameraActivity",
											"Added granularity: "
													+ exposureIndex);
								}

								p.setExposureCompensation(exposureIndex);

								numFrames = 0;

								camera.setParameters(p);

							}
							// we're at the destination, wait for settling time
						} else {
							// With a wait of 10, exposing clears on the twelfth frame at the
							// target: numFrames goes from 0 to 11 before the test passes.
							if (numFrames > mWaitFrames) {
								exposing = false;

							}
							numFrames++;
						}
					}

					// STATE MACHINE
					if (!exposing) {
						switch (mState) {

						
						// Heads to the high exposure with 15 settle frames; FOCUSING then runs
						// only after that walk has settled.
						case STATE_EXPOSING_LIGHT:
							expose(highExposure, camera, 15);
							mState = STATE_FOCUSING;

							break;

						case STATE_FOCUSING: {

								if (!mAutoFocusFinished) {
									if (!mAutoFocusStarted) {
										mAutoFocusStarted = true;
										
										// With second focus off, only the high-exposure shot
										// focuses; the others count as already focused.
										if(mSecondFocus || desiredExposure == highExposure)
											autoFocus = true; //at high ex, use focus
										else
											autoFocus = false;
										
										if (autoFocus) {
											camera.autoFocus(new Camera.AutoFocusCallback() {
												public void onAutoFocus(boolean arg0,Camera camera) {
													mAutoFocusFinished = true;
												}
											});
										} else {
											mAutoFocusFinished = true;
										}

									}
								}

								if (mAutoFocusFinished) {

									// The callback is cleared before capture, and TAKING_PICTURE
									// makes later frames do nothing until onPictureTaken restarts
									// the preview.
									camera.setPreviewCallback(null);
									camera.takePicture(null, null, null, this);
									mAutoFocusFinished = false;
									mAutoFocusStarted = false;
									mState = AutoAnalysisCB.STATE_TAKING_PICTURE;
								}

							

							break;
						}

						}

					}

				}
			} catch (Exception e) {
				VGol.v(TAG, e.toString());
				Log.d("CameraActivity", "Error in preview frame: "+ e.toString());
			}

		}

		/**
		 * Starts a walk to index e and sets the settle wait to time frames. The hold-still text
		 * shows "+", "0" or "-" for the high, zero and low targets, checked in that order; any
		 * other index is shown in EV, so index 3 with a step of 0.5 reads 1.5.
		 */
		public void expose(int e, Camera camera, int time) {

			exposing = true;
			desiredExposure = e;
			numFrames = 0;
			mWaitFrames = time;

			try {
				String exposureText = String.format("Hold Still!\n Scanning: %1.1f", desiredExposure * mPreview.mParameters.getExposureCompensationStep());

				if (desiredExposure == highExposure) {
					exposureText = "Hold Still!\n Scanning: +";
				} else if (desiredExposure == 0) {
					exposureText = "Hold Still!\n Scanning: 0";
				} else if (desiredExposure == lowExposure) {
					exposureText = "Hold Still!\n Scanning: -";
				}

				TextView tv = (TextView) findViewById(R.id.hold_still_text);
				tv.setText(exposureText);
			} catch (Exception exc) {
				VGol.e(TAG, "setting text view", exc);
			}

		}

		/**
		 * Saves each bracketed shot and sets the next target. The high shot creates the prefix and
		 * saves the light file, then walks to 0; the 0 shot saves the normal file and walks to
		 * low. Both return to FOCUSING and restart the preview. The low shot saves the dark file
		 * and ends the sequence; null data is only noted.
		 */
		public void onPictureTaken(byte[] data, Camera camera) {
			
			VGol.v(TAG, "onPictureTaken");
			
			if (data == null) {
				VGol.v(TAG, "null data, ignoring");
			} else {

				VGol.v(TAG, String.format("desiredExposure = %d", desiredExposure));
				Camera.Parameters p = mPreview.mParameters;
				
				if (desiredExposure == highExposure) {

					VGol.e("varun2", "desired == highExposure:"+ Integer.toString(highExposure));
					imgFormat = p.getPictureFormat();

					prefix = photoDb.create(); 
					File f = photoDb.getLightFile(prefix);
					HelperFunctions.saveJpeg(DroidActivity.this, data, f);
					lightFn = f.getAbsolutePath();

					// make exposure 0
					expose(0, camera, 20);
					mState = AutoAnalysisCB.STATE_FOCUSING;
					// Cancels focus on restart only when second focus is on.
					mPreview.reinitCamera(mSecondFocus);

				} else if (desiredExposure == 0) {

					VGol.e("varun2", "desired == 0");

				
						File f = photoDb.getNormalFile(prefix);
						normalFn = f.getAbsolutePath();
						HelperFunctions.saveJpeg(DroidActivity.this, data, f);
 

					expose(lowExposure, camera, 20);
					mState = AutoAnalysisCB.STATE_FOCUSING;
					mPreview.reinitCamera(mSecondFocus);

				} else if (desiredExposure == lowExposure){
					// Ends the sequence: the callback goes idle, the text is hidden, and exposure
					// walks back to 0 for the live preview.
					mState = AutoAnalysisCB.STATE_READY_TO_TAKE;

					findViewById(R.id.hold_still_text).setVisibility(View.INVISIBLE);

					VGol.e("varun2", "desired == lowExposure = " + Integer.toString(lowExposure));

					File f = photoDb.getDarkFile(prefix);

					HelperFunctions.saveJpeg(DroidActivity.this, data, f);

					darkFn = f.getAbsolutePath();
					
					expose(0, camera, 10);

					Intent in = new Intent(DroidActivity.this, 	SliderPhotoActivity.class);

					in.putExtra("com.dorvator.prohdr.darkImageFn", darkFn );
					in.putExtra("com.dorvator.prohdr.lightImageFn", lightFn  );

					if (normalFn != null) {
						in.putExtra("com.dorvator.prohdr.normalImageFn", normalFn);
					}
					VGol.e("varun2", "fn = " + darkFn + "," + normalFn + ","
							+ lightFn);

					// Paths are cleared once they are in the intent, so the next set starts empty;
					// the normal path is added only when it was set.
					normalFn = darkFn = lightFn = null;

					in.putExtra("com.dorvator.prohdr.saveImagePath",	photoDb.hdrDir.getAbsolutePath());
					in.putExtra("com.dorvator.prohdr.saveImagePrefix", prefix);
					prefix = null;

					// Capture is released before the editor starts, which gets request code 1.
					mTakingPicture = false;
					
					startActivityForResult(in, 1);
				}
			}

		}

	}

	private static final float DESIRED_EXPOSURE_VALUE_STEP_SIZE = 0.5f;

	/**
	 * Single-shot capture for HDR off: it saves the JPEG as a new normal file, hides the
	 * hold-still text, releases capture and opens SliderPhotoActivity with the source path, folder
	 * and prefix under request code 2.
	 */
	class SinglePictureCallback implements Camera.PictureCallback {
		public void onPictureTaken(byte[] data, Camera camera) {

			VGol.v(TAG, "onPictureTaken");
			if (data == null) {

				VGol.v(TAG, "null data, ignoring");

			} else {
				VGol.v(TAG, String.format("data size: %d", data.length));
				String outFn = null;
				
				String prefix = photoDb.create();
				VGol.e(TAG, "Picked new prefix: "+prefix);
				File f = photoDb.getNormalFile(prefix);
				outFn = f.getAbsolutePath();
				
				HelperFunctions.saveJpeg(DroidActivity.this, data, f);
				
				findViewById(R.id.hold_still_text).setVisibility(View.INVISIBLE);

				Intent in = new Intent(DroidActivity.this,
						SliderPhotoActivity.class);

				in.putExtra("com.dorvator.prohdr.sourceImageFn", outFn);

				in.putExtra("com.dorvator.prohdr.saveImagePath",
						photoDb.hdrDir.getAbsolutePath());	
				in.putExtra("com.dorvator.prohdr.saveImagePrefix", prefix);
				mTakingPicture = false;

				startActivityForResult(in, 2);

			}

		}
	}

}
