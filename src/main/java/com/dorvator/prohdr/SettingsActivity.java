/*
 * Provides the settings screen and static camera setup helpers, all sharing the "settings"
 * SharedPreferences file through the keys below. The static initializers keep the camera's 4:3
 * picture sizes as a tab-separated list, choose the stored size or else the widest one, and apply
 * it to Camera.Parameters. onCreate builds one radio button per entry of that stored list, so the
 * list must be written before the screen opens. Check boxes, exposure buttons, size buttons and
 * the directory chooser each write their choice straight back with commit.
 */
package com.dorvator.prohdr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

public class SettingsActivity extends Activity {
	/**
	 * Name of the preferences file that every reader and writer here opens.
	 */
	public final static String PREFS_NAME = "settings";
	/**
	 * Boolean intent extra; when it is missing, the back camera's keys are used.
	 */
	public final static String INTENT_BACK_CAMERA_OPEN = "backCameraOpen";

	public final static String PREFS_AUTO_SAVE_HDR = "autosavehdr";
	public final static String PREFS_AUTO_SLIDERS = "autosliders";
	/**
	 * Tab-separated entries of the form "mp width height", for example "5.0 2592 1944".
	 */
	public final static String PREFS_BACK_PICTURE_SIZES = "sizes";
	public final static String PREFS_FRONT_PICTURE_SIZES = "frontSizes";
	/**
	 * Stored as "width height", the same form as the size buttons' tags, so the two can be
	 * compared with equals.
	 */
	public final static String PREFS_CUR_BACK_SIZE = "curSize";
	public final static String PREFS_CUR_FRONT_SIZE = "curFrontSize";
	public final static String PREFS_FIRST_FOCUS = "firstfocus";
	public final static String PREFS_SECOND_FOCUS = "secondfocus";
	public static final String PREFS_SHUTTER_SOUND = "shutter";
	/**
	 * Int in the range 0 to 2, read with a default of 1.
	 */
	public static final String PREFS_EXPOSURE_MODE = "exposuremode";
	public static final String PREFS_SAVE_DIRECTORY = "directory";
	public static final String PREFS_SAVE_ORIGINALS = "saveoriginals";
	

    
    /*
     *  Body to allow user to change settings manually 
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settingsview);
        
        final SharedPreferences prefs = getApplicationContext().getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        
        // Chooses the back or front key pair; the size buttons' click handlers read mCurSizeKey
        // later, so it must be set before the buttons are built.
        boolean backCameraOpen = getIntent().getBooleanExtra(INTENT_BACK_CAMERA_OPEN, true);
        mSizesKey = backCameraOpen ? PREFS_BACK_PICTURE_SIZES : PREFS_FRONT_PICTURE_SIZES;
        mCurSizeKey = backCameraOpen ? PREFS_CUR_BACK_SIZE : PREFS_CUR_FRONT_SIZE;
        
        Log.d("CameraActivity", "SettingsActivty: ONCREATE ********************************** back open? " + backCameraOpen);
        // An unset preference splits into a single empty string, and the loop below stops at the
        // first empty entry.
        String sizeArray[] = prefs.getString(mSizesKey, "").split("\t");
        RadioGroup rg = (RadioGroup) findViewById(R.id.sizeRadioGroup);
        TextView sizeLabel = (TextView) findViewById(R.id.sizeLabel);
        
        // init checkbox / prefs syncers
        CheckBox autosliders = (CheckBox) findViewById(R.id.autosliders);
        // Each syncer loads the stored value, or the given default, into its box when it is
        // constructed, then writes the box's state back on every click.
        autosliders.setOnClickListener( new CheckBoxSyncer (autosliders, PREFS_AUTO_SLIDERS, true));
        
        CheckBox autosavehdr = (CheckBox) findViewById(R.id.autosave);
        autosavehdr.setOnClickListener( new CheckBoxSyncer (autosavehdr, PREFS_AUTO_SAVE_HDR, true));
        
        CheckBox firstFocus = (CheckBox) findViewById(R.id.firstfocus);
        firstFocus.setOnClickListener( new CheckBoxSyncer (firstFocus, PREFS_FIRST_FOCUS, true));
        
        CheckBox secondFocus = (CheckBox) findViewById(R.id.secondfocus);
        secondFocus.setOnClickListener( new CheckBoxSyncer (secondFocus, PREFS_SECOND_FOCUS, false));
        
        CheckBox shutter = (CheckBox) findViewById(R.id.shutter);
        shutter.setOnClickListener( new CheckBoxSyncer (shutter, PREFS_SHUTTER_SOUND, false));
        
        CheckBox saveOriginals = (CheckBox) findViewById(R.id.saveoriginals);
        saveOriginals.setOnClickListener( new CheckBoxSyncer (saveOriginals, PREFS_SAVE_ORIGINALS, true));
        
        Button directoryTextField = (Button) findViewById(R.id.choose_directory_textfield);
        directoryTextField.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				goToDirectoryChooserActivity();
			}
		});
        String defaultDir = Environment.DIRECTORY_PICTURES;
        String currDir = getApplicationContext().getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(PREFS_SAVE_DIRECTORY, defaultDir);
        directoryTextField.setText(currDir);
        
        
        setupExposureRadioButtons();
        
        String curSize = prefs.getString(mCurSizeKey, "");
        VGol.e("hdrdev", "curSize = "+curSize);
        // Button ids equal list indices, so when no stored size matches, index 0 stays selected.
        int checkId = 0;
        
        // A camera without 4:3 sizes stores none, and its list stays empty.
        for ( int i = 0; i < sizeArray.length && sizeArray[i].length() > 0; i++)
        {
        	RadioButton r = new RadioButton(this);
        	String size = sizeArray[i];
        	// Needs three space-separated tokens, as written by the initializers; fewer would
        	// throw when formatted.
        	String[] mpAndDims = size.split(" ");
        	// format is float mpCount <x dimension> <y dimension>
        	r.setId(i);
        	r.setText(String.format("%s MP : %s x %s", mpAndDims[0], mpAndDims[1], mpAndDims[2]));
        	// Drops the megapixel token, so "5.0 2592 1944" gives the tag "2592 1944", which is
        	// the exact form kept under mCurSizeKey.
        	String rSize = String.format("%s %s", mpAndDims[1], mpAndDims[2]);
        	r.setTag(rSize);
        	if ( curSize.equals(rSize))
        	{
        		VGol.e("hdrdev", "chose rsize "+rSize);
        		checkId = i;
        	}
        	else
        	{	VGol.e("hdrdev", "rejected size "+rSize+" != "+curSize);	}
        	r.setOnClickListener(new View.OnClickListener() 
        	{
					
				@Override
				public void onClick(View arg0) {
					// The tag already holds the "width height" string, so it is stored as is with
					// no parsing.
					final RadioButton b = (RadioButton)arg0;
					final String size = (String) b.getTag();
					
					final SharedPreferences p = getApplicationContext().getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
					VGol.v("hdrdev", p.getString(mCurSizeKey, "wtf"));
					{
						final SharedPreferences.Editor ed = p.edit();
				        ed.putString(mCurSizeKey, size);
				        ed.commit();
					}
					
					Log.d("CameraActivity", "RadioButton onClick: string chosen "+size+"("+mCurSizeKey+")");
					VGol.v("hdrdev", p.getString(mCurSizeKey, "wtf"));
					
				}
			});
        	// The label is set inside the loop, so it changes only when at least one size exists.
        	String s1 = backCameraOpen ? "Back" : "Front";
        	s1 += " Image Size(MP):";
        	sizeLabel.setText(s1);
        	rg.addView(r);
        }
        
        rg.check(checkId);
    }

    /**
     * Back-camera defaults that onCreate replaces according to the intent extra.
     */
    private String mSizesKey = PREFS_BACK_PICTURE_SIZES;
    private String mCurSizeKey = PREFS_CUR_BACK_SIZE;
	/**
	 * Writes the 4:3 size list and the chosen size under the back or front keys, then sets that
	 * size on p; the caller still owns applying p to the camera.
	 */
	static public void initializeCameraSettings( Context con, Camera.Parameters p, boolean backCameraOpen) 
    {
    	final SharedPreferences prefs = con.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
    
    	String sizesKey = backCameraOpen ? PREFS_BACK_PICTURE_SIZES : PREFS_FRONT_PICTURE_SIZES;
        String curSizeKey = backCameraOpen ? PREFS_CUR_BACK_SIZE : PREFS_CUR_FRONT_SIZE;
        
	    // build picture size settings
        int maxX = 0, maxY = 0;
        StringBuilder s = new StringBuilder();
        for ( Camera.Size sz : p.getSupportedPictureSizes() )
        {
        	// Computes width divided by height: 2592x1944 gives 1.333 and passes the 0.01
        	// tolerance, while 1920x1080 gives 1.78 and is skipped.
        	double aspectRatio = 1.0f / sz.height * sz.width;
        	// The product is an int before the float division, so 2592*1944 = 5038848 becomes
        	// 5.04, printed as "5.0".
        	float mp = sz.width * sz.height / (1000000f);
        	if ( Math.abs ( aspectRatio - 4./3) < 0.01 )
        	{
        		s.append(String.format("%1.1f %d %d", mp, sz.width, sz.height));
	            s.append('\t');
	    		// Only a strictly wider size replaces the current one, so the first size seen wins
	    		// a tie in width.
	    		if ( sz.width > maxX)
	        	{
	        		maxX = sz.width;
	        		maxY = sz.height;
	        	}
        	}
        }
        Log.d("CameraActivity", "Sizes string is ... " + s.toString());
        if (s.length() > 0) s.deleteCharAt(s.length() - 1); // remove extra tab at the end
        editor.putString(sizesKey, s.toString()); 
        editor.commit();
        // initialize picture size to value in shared prefs, previous stored postion... 
        String picSize = prefs.getString(curSizeKey, "none");
        Log.d("CameraActivity", "Chosen string is ... " + picSize);
        VGol.e("hdrdev", "SETTINGS ACTIVITY CHOSEN SIZE = "+picSize);
        // Without a 4:3 size nothing is chosen, and the camera keeps its own size.
        if ( picSize.equals("none") && maxX > 0)
        {
        	picSize = String.format("%d %d", maxX, maxY);
        	editor.putString(curSizeKey, picSize);
        	editor.commit();
        }
        
        // set size 
        try  
        { 
	        // Malformed stored text also ends in the catch block, so p keeps the size it had.
	        String[] xPlusy = picSize.split(" ");
	        int pictureWidth = Integer.parseInt(xPlusy[0]);
	        int pictureHeight = Integer.parseInt(xPlusy[1]);
	        p.setPictureSize(pictureWidth, pictureHeight); 
	        VGol.v("hdrdev", "succeeded in setting size to "+picSize);
	        Log.d("CameraActivity", "Setting Camera Params (back?" + backCameraOpen + "): " + picSize +"("+curSizeKey+")");
        }
        catch ( Exception e)
        {
        	VGol.e("hdrdev", "failed to set size to "+picSize, e);
        }
        
        editor.commit();
    }
    
    /**
     * Does the same work as initializeCameraSettings but always uses the back-camera keys.
     */
    static public void initializeSettings( Context con, Camera.Parameters p) 
    {
    	VGol.e("hdrdev", "initializeSettings called!");
    	
    	VGol.e("hdrdev", "Sizes");
        final SharedPreferences prefs = con.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        // build picture size settings
        int maxX = 0, maxY = 0;
        StringBuilder s = new StringBuilder();
        for ( Camera.Size sz : p.getSupportedPictureSizes() )
        {
        	double aspectRatio = 1.0f / sz.height * sz.width;
        	float mp = sz.width * sz.height / (1000000f);
        	if ( Math.abs ( aspectRatio - 4./3) < 0.01 )
        	{
        		s.append(String.format("%1.1f %d %d", mp, sz.width, sz.height));
	            s.append('\t');
	    		if ( sz.width > maxX)
	        	{
	        		maxX = sz.width;
	        		maxY = sz.height;
	        	}
        	}
        }        
        if (s.length() > 0) s.deleteCharAt(s.length() - 1); // remove extra tab at the end
        editor.putString(PREFS_BACK_PICTURE_SIZES, s.toString()); 
        editor.commit();
        // initialize picture size to value in shared prefs, previous stored postion... 
        String picSize = prefs.getString(PREFS_CUR_BACK_SIZE, "none");
        VGol.e("hdrdev", "SETTINGS ACTIVITY CHOSEN SIZE = "+picSize);
        // Without a 4:3 size nothing is chosen, and the camera keeps its own size.
        if ( picSize.equals("none") && maxX > 0)
        {
        	picSize = String.format("%d %d", maxX, maxY);
        	editor.putString(PREFS_CUR_BACK_SIZE, picSize);
        	editor.commit();
        }
        
        // set size 
        try  
        { 
	        String[] xPlusy = picSize.split(" ");
	        int pictureWidth = Integer.parseInt(xPlusy[0]);
	        int pictureHeight = Integer.parseInt(xPlusy[1]);
	        p.setPictureSize(pictureWidth, pictureHeight); 
	        VGol.v("hdrdev", "succeeded in setting size to "+picSize);
        }
        catch ( Exception e)
        {
        	VGol.e("hdrdev", "failed to set size to "+picSize, e);
        }
        
        
        editor.commit();
    }
    

	/**
	 * Matched in onActivityResult to route the chooser's result.
	 */
	private static final int REQUEST_CHOOSE_DIRECTORY = 123;
    
    // start activity that chooses directory
	private void goToDirectoryChooserActivity() {		
		// Passes the current directory, or the pictures default, as the chooser's starting path.
		final Intent intent = new Intent(this, DirectoryChooserActivity.class);		
		String currPath = getApplicationContext().getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(PREFS_SAVE_DIRECTORY, Environment.DIRECTORY_PICTURES);
		intent.putExtra("starting file path", currPath);
		startActivityForResult(intent, REQUEST_CHOOSE_DIRECTORY); 
	}
    
    // get results of activity that chooses directory
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data)
    {        
    	// Results that are not RESULT_OK, such as a cancel, leave the stored directory unchanged.
    	if (resultCode == RESULT_OK) {
    	    switch (requestCode) {
    	    case REQUEST_CHOOSE_DIRECTORY: 
    	    	processDirectoryChoice(data);
    	    	break;
    	    }
    	}
    }

	private void processDirectoryChoice(Intent data) {
		Button directoryTextField = (Button) findViewById(R.id.choose_directory_textfield);
	    
    	// Reads the "directory" string extra, which is shown on the button and saved.
    	String path = data.getExtras().getString("directory");
    	directoryTextField.setText(path);
    	Log.d("CameraActivity", "CHOSEN DIRECTORY is: " + path);
    	SharedPreferences p = getApplicationContext().getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	SharedPreferences.Editor ed = p.edit();
        ed.putString(PREFS_SAVE_DIRECTORY, path);
        ed.commit();
	}

	private void setupExposureRadioButtons() {
		// A stored value outside 0 to 2 leaves every exposure button unchecked.
		int exposureMode = getApplicationContext().getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getInt(SettingsActivity.PREFS_EXPOSURE_MODE, 1);
        RadioButton radioButton = null;
        switch (exposureMode) {
        case 0: radioButton = (RadioButton) findViewById(R.id.exposureRadioButton0); break;
        case 1: radioButton = (RadioButton) findViewById(R.id.exposureRadioButton1); break;
        case 2: radioButton = (RadioButton) findViewById(R.id.exposureRadioButton2); break;
        }
        if (radioButton != null) {
        	radioButton.setChecked(true);
        }
	}
    
	// when exposure radio button is clicked
	public void onExposureRadioButtonClicked(View view) {
	    // Is the button now checked?
	    boolean checked = ((RadioButton) view).isChecked();
	    
	    // Check which radio button was clicked
	    int mode = 0;
	    // An unmatched view id leaves mode at 0.
	    switch(view.getId()) {
	        case R.id.exposureRadioButton0:
	            mode = 0;
	            break;
	        case R.id.exposureRadioButton1:
	            mode = 1;
	            break;
	        case R.id.exposureRadioButton2:
	            mode = 2;
	            break;
	    }
	    
	    // Only the button that became checked writes, so the stored mode follows the current
	    // selection.
	    if (checked) {
	    	SharedPreferences p = getApplicationContext().getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	    	SharedPreferences.Editor ed = p.edit();
	        ed.putInt(PREFS_EXPOSURE_MODE, mode);
	        ed.commit();
	    }
	    
	    Log.d("CameraActivity", "Exposure Radio Button: " + mode);
	}
	

    /**
     * An inner class, so it reaches the activity's application context to open the shared
     * preferences.
     */
    public class CheckBoxSyncer implements View.OnClickListener {

        String prefName;
    	
    	CheckBoxSyncer( CheckBox v, String p, boolean init)
        {
        	prefName = p;
        	v.setChecked(getApplicationContext().getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getBoolean(prefName, init));
        		
        }
        

		@Override
		public void onClick(View arg0) {
			CheckBox as = (CheckBox) arg0;
	    	SharedPreferences.Editor ed = getApplicationContext().getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
	        // The check box has already toggled when the listener runs, so isChecked gives the new
	        // state to store.
	        ed.putBoolean(prefName, as.isChecked());
	        ed.commit();
			
		}

    }
    
}
