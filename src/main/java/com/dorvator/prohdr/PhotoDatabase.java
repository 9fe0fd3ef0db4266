/*
 * Resolves the folders that photo files live in and hands out unused hdr_NNNNN names. open must
 * run before the file getters or create, because it sets externalDir, internalDir, hdrDir and
 * originalsDir from the "directory" preference and the storage state, then creates the last two if
 * they are missing. create runs getMax over the originals, HDR and sliders folders until one name
 * is free in all three. Photo parses names of the form hdr_id_type.
 */
package com.dorvator.prohdr;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhotoDatabase 
{
    Context mContext;
    public static final String TAG = "PHOTODB";
    
    public File externalDir;
    public File internalDir;
    public File hdrDir;
    public File originalsDir;
    private String mSuffixFilepath;
    
    public PhotoDatabase(Context context)
    {
    	mContext = context;
    	if(mContext == null)
    		VGol.e(TAG, "mContext is NULL here!");
    }
	
	private void setupDir(File dir)
	{
		if(!dir.exists())
				dir.mkdirs();
	}
	
    public PhotoDatabase open() throws FileNotFoundException
    {
		boolean externalStorageWriteable = false;
		String state = Environment.getExternalStorageState();
		
		// Only MEDIA_MOUNTED counts as writable; read-only media and every other state send hdrDir
		// and originalsDir to the app's internal files folder.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    // We can read and write the media
		    externalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		    // We can only read the media
		    externalStorageWriteable = false;
		} else {
		    // Something else is wrong. It may be one of many other states, but all we need
		    //  to know is we can neither read nor write
		    externalStorageWriteable = false;
		}
		VGol.v(TAG, "external storage is writeable = " + externalStorageWriteable);
		    
    	/* Read settings */
    	SharedPreferences settings = mContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
    			  
    	// The setting names a folder under public external storage. externalDir uses it whatever
    	// the storage state, while hdrDir and originalsDir below switch to internal storage when
    	// it is not writable.
    	mSuffixFilepath = settings.getString("directory", Environment.DIRECTORY_PICTURES);
    	
    	/* Set externalDir */
    	externalDir = Environment.getExternalStoragePublicDirectory(mSuffixFilepath);
    	
    	if(mContext == null)
    		VGol.e(TAG, "mContext is null");
    	/* Set internalDir */
    	internalDir = mContext.getFilesDir();
    	
    	/* Set hdrDir and setup */
    	if(externalStorageWriteable)
    	{
    		hdrDir = new File(Environment.getExternalStoragePublicDirectory(mSuffixFilepath), "HDR");
    		originalsDir = new File(Environment.getExternalStoragePublicDirectory(mSuffixFilepath), "Originals");
    	}
    	else
    	{
    		VGol.e(TAG, "Using internal: " + mContext.getFilesDir());
    		hdrDir = new File(mContext.getFilesDir(), "HDR");
    		originalsDir = new File(mContext.getFilesDir(), "Originals");
    	}
    	
    	VGol.e(TAG, "hdrDir: " + hdrDir.getAbsolutePath());	
    	
    	// Both folders must exist before create lists them, since File.list returns null for a
    	// missing folder.
    	setupDir(hdrDir);
    	setupDir(originalsDir);
    	
    	return this;
    }
    
    
	
    public static class Photo
    {
        public String prefix;
        public String path;
        public int id;
        public String type;
        public int variation;
        
        /**
         * Splits on underscores and dots. "hdr_00012_3.jpg" gives id 12, prefix "hdr_00012", type
         * "3" and variation 3, while "hdr_00012_blend.jpg" gives variation -1. A first part other
         * than hdr (any case), a non-numeric id or fewer than three parts throws.
         */
        Photo(File hdrFile) throws Exception
        {
        	path = hdrFile.getParent();
        	
        	String[] parts = hdrFile.getName().split("[_\\.]");
        	
        	if(!parts[0].equalsIgnoreCase("hdr"))
        		throw new Exception("Not proper file");
        	
        	id = Integer.parseInt(parts[1]);
        	
        	prefix = parts[0] + "_" + parts[1];
        	
        	type = parts[2];
        	
        	try
        	{
        		variation = Integer.parseInt(type);
        	}
        	catch(NumberFormatException e)
        	{
        		variation = -1;
        	}
        }
    }
    
    interface PhotoListener
    {
        void changed();
    }
    
    
    /**
     * Each getter needs open to have set originalsDir; prefix "hdr_00012" gives
     * Originals/hdr_00012_dark.jpg.
     */
    public File getDarkFile(String prefix)
    {
    	return new File(originalsDir, prefix.concat("_dark").concat(".jpg"));
    }
    
    public File getLightFile(String prefix)
    {
    	return new File(originalsDir, prefix.concat("_light").concat(".jpg"));
    }
    
    public File getNormalFile(String prefix)
    {
    	return new File(originalsDir, prefix.concat("_normal").concat(".jpg"));
    }
    
    public File getBlendFile(String prefix)
    {
    	return new File(originalsDir, prefix.concat("_blend").concat(".jpg"));
    }
    
    public void close()
    {
     
    }
    
    /**
     * Matches by prefix, not equality, so hdr_00003 counts as taken by hdr_00003_dark.jpg; an
     * empty array gives false.
     */
    public static boolean listContains(String [] files, String prefix)
    {
    	boolean contains = false;
    	
    	for(String s: files)
    	{
    		if(s.startsWith(prefix))
    		{
    			contains = true;
    			break;
    		}
    	}
    	
    	return contains;
    }
    
    public static String getMaxFile(File dir, String fmtString, int startIndex)
    {
    	int max_id = getMax(dir, fmtString, startIndex);
    	
    	return String.format(fmtString, max_id);
    }

    
    // Returns the first index from startIndex on whose formatted name no file in dir starts with
    public static int getMax(File dir, String fmtString, int startIndex)
    {
        // With n entries, n+1 candidates are tried from startIndex. Example: entries
        // hdr_00000_dark.jpg and hdr_00001_dark.jpg with start 0 give max_id 3; indexes 0 and 1
        // are taken, so 2 is returned.
        int max_id;

    	String[] files = dir.list();
    	
    	// File.list returns null when dir is not a listable folder, and startIndex then comes back
    	// unchanged.
    	if(files !=null)
    		max_id = dir.list().length + 1;
    	else
    	{
    		VGol.e("hdrdev", "newPrefix: unexpected");
    		return startIndex;
    	}
    	
    	for(int i = startIndex; i < max_id + startIndex; i++)
    	{
    		String filename = String.format(fmtString, i);
    		
   			if(!listContains(files, filename))
   			{
	    		Log.d("CameraActivity", "GetMax from (" + dir.getAbsolutePath() + ") = " + i);
		        return i;
   			}
    	}
    	
    	VGol.e(TAG, "getMax fail?");
    	return -1;
    }

    public String create()
    {
	    int current_start = 0;
	    boolean done = false;
	    String filename = "";
	    String fmtString = "hdr_%05d";
	    
	    do
	    {
		    // Each search starts at the previous result, so the index only grows. A later folder
		    // can move it onto a name an earlier folder holds, hence the recheck of all three
		    // below.
		    current_start = getMax(originalsDir, fmtString, current_start);
		    current_start = getMax(hdrDir, fmtString, current_start);
		    File slidersDir = mContext.getDir("sliders", Context.MODE_PRIVATE);
		    current_start = getMax(slidersDir, fmtString, current_start);
		    
		    filename = String.format(fmtString, current_start);
		    
		    boolean origFileExists = originalsDir.list() != null && listContains(originalsDir.list(), filename);
		    boolean hdrFileExists = hdrDir.list() != null && listContains(hdrDir.list(), filename);
		    boolean sliderExists = slidersDir.list() != null && listContains(slidersDir.list(), filename);
		    
	    	// continue jumps to the while test and repeats the searches from the taken index.
	    	// Example: originals hold 0 and 2 and HDR holds 1, so the passes give 1, 2, 2; 2 is
	    	// taken, and the next round yields 3.
	    	if(origFileExists || hdrFileExists || sliderExists)
	    		continue;
	    	
	    	done = true;
	    }
	    while(!done);
	    
	    Log.d("CameraActivity", "PhotoDB Create: " + filename);

	    return filename;
    }
    
    private String generatePrefixFromTimestamp()
    {
    	String prefix = "hdr_";
    	
        // Format timestamp
        Date date = new Date();
        // hh is the 12-hour clock field, so the prefix is hdr_ followed by day, month, year, hour,
        // minutes and seconds, with no AM/PM marker.
        SimpleDateFormat s = new SimpleDateFormat("ddMMyyyyhhmmss");
        
        prefix += s.format(date); 

        return prefix;
    }
}
