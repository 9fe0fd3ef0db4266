/*
 * Static helpers for images, files and camera frames. They read files and streams into memory,
 * decode JPEGs at a chosen sample size and turn them upright by their EXIF orientation, and draw
 * rotated, scaled or cropped copies into new ARGB_8888 bitmaps. They also copy files and selected
 * EXIF tags, average a preview frame, pick unused file-name prefixes, and save JPEGs for the media
 * scanner. No state is shared: bitmapSampleSize yields a value for inSampleSize, and loadBitmap
 * turns the decoded result upright through ExifOrientationToDegrees and rotate, which delegates to
 * rotateScale.
 */
package com.dorvator.prohdr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;

public class HelperFunctions {
	
	/**
	 * Sizes the array from File.length() and needs one read() to fill it. Returns null if the file
	 * can't be opened or that read comes up short. An empty file gives an empty array.
	 */
	public static byte[] readFile(String fn)
	{
		byte[] b = null;
		
		try {
			//Get the text file
			File file = new File(fn);
			
			//Read in the bytes
			b = new byte[(int) file.length()];
			FileInputStream is = new FileInputStream(file);
			if ( is.read(b) != b.length )
			{
				throw new Exception("Couldn't read the file");
			}
			
			is.close();

		} catch (Exception e) {
			VGol.v("HelperFunctions", e.toString());
			b = null;
		}

		return b;

	}
	
	/**
	 * Looks up inNativeAlloc by name through reflection and makes it accessible before writing
	 * true. Returns false for null options or any caught reflection failure, which is swallowed.
	 */
	public static boolean setInNativeAllocTrue(BitmapFactory.Options options)
	{
		boolean ret = false;
		if ( options != null )
		{
			Class c = options.getClass();
			
			try {
				Field inNativeAlloc = c.getDeclaredField("inNativeAlloc");
				inNativeAlloc.setAccessible(true);
				inNativeAlloc.setBoolean(options, true);
				ret = true;	
			}
			catch ( SecurityException  e ) {}
			catch ( NoSuchFieldException  e ) {}
			catch ( IllegalArgumentException e ) {}
			catch ( IllegalAccessException e ) {}
		}
		
		return ret;
	}
	
	public static void logMessage(String s)
	{
	}
	
	public static void logError(Exception e)
	{
	}
	
	public static Bitmap rotate90(Bitmap input)
	{
		Bitmap result = Bitmap.createBitmap(input.getHeight(), input.getWidth(), Bitmap.Config.ARGB_8888);
		Canvas can = new Canvas(result);
		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		Matrix m = new Matrix();
		m.setRotate(90);
		// Rotating 90 degrees about the origin moves the image into negative x. For a 400x300
		// input the content spans x from -300 to 0, and shifting by the result's width of 300
		// brings it into view.
		m.postTranslate(result.getWidth(), 0);
		can.drawBitmap(input, m, paint);
		return result;
	}
	
	public static Uri getImageUri(File f) {
		Uri uri = Uri.parse(f.getAbsolutePath());
		Uri hacked_uri = Uri.parse("file://" + uri.getPath());
		return hacked_uri;
	}
	
	/**
	 * Reads 4096-byte chunks until end of stream and decodes each in the platform default charset.
	 * The stream is left open for the caller.
	 */
	public static String slurp(InputStream in)
    throws IOException {
	    StringBuffer out = new StringBuffer();
	    byte[] b = new byte[4096];
	    int n;
	    while ((n = in.read(b)) != -1) {
	        out.append(new String(b, 0, n));
	    }
	    return out.toString();
	  }
	
	/**
	 * Only the bounds are decoded. Width and height are swapped for a 90 or 270 degree EXIF
	 * orientation so the limits apply to the image as it will be shown.
	 */
	public static int bitmapSampleSize(File file, int maxW, int maxH) throws IOException
	{
		ExifInterface exif = new ExifInterface( file.getAbsolutePath());
		int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		opts.inSampleSize = 1;
		String f = file.getAbsolutePath();
		BitmapFactory.decodeFile(f, opts);
		
		int trueH = opts.outHeight;
		int trueW = opts.outWidth;
		
		if ( orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270 )
		{
			int temp = trueH;
			trueH = trueW;
			trueW = temp;
		}
		
		final int MAXSAMPLE = 16;
		
		int sampleSize = 1;
		// Doubles while the image still covers the limits, then steps back to the last passing
		// value. For 4000x3000 against 1000x750, the tests pass at 1, 2 and 4 and fail at 8, so
		// the result is 4. An image that passes at 16 gets 16.
		while ( sampleSize <= MAXSAMPLE )
		{
			if ( trueW >= maxW*sampleSize && trueH >= maxH*sampleSize )
			{
				sampleSize *= 2;
			}
			else
			{
				sampleSize /= 2;
				// An image already below the limits fails at 1 and halves to 0, so the floor keeps
				// it at 1.
				if ( sampleSize < 1 ) sampleSize = 1;
				break;
			}
		}
		
		return Math.min(sampleSize, MAXSAMPLE);
	}
	
	/**
	 * When the orientation isn't normal, the decoded bitmap is replaced by an upright copy and
	 * recycled, so the caller gets one bitmap; null means decoding failed. Flip values map to 0
	 * degrees and still produce an unrotated copy.
	 */
	public static Bitmap loadBitmap(File f, BitmapFactory.Options opts) throws IOException
	{
		ExifInterface exif = new ExifInterface( f.getAbsolutePath());
		int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		
		Bitmap result = BitmapFactory.decodeFile( f.getAbsolutePath(), opts);
		if ( result != null && orientation != ExifInterface.ORIENTATION_NORMAL )
		{
			int angle = ExifOrientationToDegrees(orientation);
	        Bitmap temp = rotate(result, angle);
	        result.recycle();
	        result = temp;
		}
		
		return result;
	}
	
	public static Bitmap shrink(Bitmap orig, int maxW, int maxH, Bitmap.Config config)
	{
		// One factor for both axes keeps the aspect ratio and may exceed 1. For 4000x3000 into
		// 1000x1000 the factors are 0.25 and 0.333, and 0.25 gives 1000x750; sizes are truncated.
		float factor = Math.min((float) maxW/orig.getWidth(), (float) maxH/orig.getHeight());
		
		int newW = (int) (orig.getWidth()*factor);
		int newH = (int) (orig.getHeight()*factor);
		
		Bitmap res = Bitmap.createBitmap(newW, newH, config);
		Canvas c = new Canvas(res);
		Paint p = new Paint();
		p.setFilterBitmap(true);
		c.drawBitmap(orig, null, new Rect(0,0,newW,newH), p);
		
		return res;
	}
	
	/**
	 * Transfers source.size() bytes from position 0. An existing destination is truncated by
	 * FileOutputStream. Both channels close in finally even if the transfer throws.
	 */
	public static void copyFile(File sourceFile, File destFile) throws IOException
	{
		if ( !destFile.exists() ) destFile.createNewFile();

	    FileChannel source = null;
	    FileChannel destination = null;

	    try {
	    	source = (new FileInputStream(sourceFile)).getChannel();
	    	destination = (new FileOutputStream(destFile)).getChannel();
	        destination.transferFrom(source, 0, source.size());
	    }
	    finally {
	        if(source != null) {
	        	source.close();
	        }
	        if(destination != null) {
	        	destination.close();
	        }
	    }
	}
	
	/**
	 * Copies fourteen fixed tags, skipping those the source lacks. Changes stay in memory until
	 * the caller calls saveAttributes on dest.
	 */
	public static void copyExif(ExifInterface orig, ExifInterface dest)
	{
		String[] tags = { ExifInterface.TAG_DATETIME, ExifInterface.TAG_FLASH, ExifInterface.TAG_FOCAL_LENGTH, 
				ExifInterface.TAG_GPS_DATESTAMP, ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
				ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF, ExifInterface.TAG_GPS_PROCESSING_METHOD, 
				ExifInterface.TAG_GPS_TIMESTAMP, ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL, ExifInterface.TAG_ORIENTATION, 
				ExifInterface.TAG_WHITE_BALANCE};
		
		for (String s : tags)
		{
			String v = orig.getAttribute(s);
			if ( v != null )
			{
				dest.setAttribute(s,  v);
			}
		}
	}
	
    public static Bitmap rotate(Bitmap input, int angleDegrees)
	{
		int w = input.getWidth();
		if ( angleDegrees % 180 != 0 ) {
		    w = input.getHeight();
		}
		return rotateScale(input, angleDegrees, w, 
			(angleDegrees % 180 != 0 ? input.getWidth() : input.getHeight()));
	}
	
	/**
	 * w and h are the output's sides. The shift returns the rotated image to the positive
	 * quadrant: 180 degrees on 400x300 lands in -400..0 by -300..0 and moves by (400, 300). Other
	 * angles get the bare rotation.
	 */
	public static Matrix rotate(int angleDegrees, int inw, int inh)
	{
		float w = angleDegrees % 180 != 0 ? inh : inw;
		float h = angleDegrees % 180 != 0 ? inw : inh;
		
	    Matrix m = new Matrix();
		m.setRotate(angleDegrees);
		switch ( angleDegrees )
		{
		case 90: 
			m.postTranslate(w, 0);
			break;
		case 180:
			m.postTranslate(w, h);
			break;
		case 270: 
		case -90: 
			m.postTranslate(0, h);
			break;
		}
		
		return m;
	}
	
	public static Matrix rotateScale(int angleDegrees, int inw, int inh, float factor)
	{
		Matrix m = rotate(angleDegrees, inw, inh);
		// Scaling after the shift multiplies output coordinates, so the image spans w*factor by
		// h*factor from the origin.
		m.postScale(factor, factor);
		return m;
	}
	
	/**
	 * cropParams holds the left, top, width and height of the source region. That region is
	 * stretched to newW by newH, then the canvas matrix, built from the whole input's size,
	 * transforms it.
	 */
	public static Bitmap rotateScaleCrop(Bitmap input, int angleDegrees, int newW, int newH, int[] cropParams)
	{
		Bitmap result = Bitmap.createBitmap(newW, newH, Bitmap.Config.ARGB_8888);
		Canvas can = new Canvas(result);
		can.setMatrix(rotate(angleDegrees, input.getWidth(), input.getHeight()));
		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		
		Rect srcRect = new Rect();
		Rect dstRect = new Rect();
		srcRect.set(cropParams[0], cropParams[1], cropParams[0]+cropParams[2], cropParams[1]+cropParams[3]);
		dstRect.set(0, 0, newW, newH);
		
		can.drawBitmap(input, srcRect, dstRect, paint);
		
		return result;
		
	}
	
	/**
	 * Draws the input through the same rotate-and-shift as the Matrix-returning rotate, then
	 * stretches each axis so the rotated image fills newW by newH.
	 */
	public static Bitmap rotateScale(Bitmap input, int angleDegrees, int newW, int newH)
	{
	    float w = (angleDegrees % 180 != 0 ? input.getHeight() : input.getWidth());
		float h = (angleDegrees % 180 != 0 ? input.getWidth() : input.getHeight());
		Bitmap result = Bitmap.createBitmap(newW, newH, Bitmap.Config.ARGB_8888);
		Canvas can = new Canvas(result);
		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		Matrix m = new Matrix();
		m.setRotate(angleDegrees);
		switch ( angleDegrees )
		{
		case 90: 
			m.postTranslate(w, 0);
			break;
		case 180:
			m.postTranslate(w, h);
			break;
		case 270: 
		case -90: 
			m.postTranslate(0, h);
			break;
		}
		// The canvas scale is applied after m. A 400x300 input at 90 degrees into 150x200 has w
		// 300 and h 400, so both axes scale by 0.5.
		can.scale(newW/w, newH/h);
		can.drawBitmap(input, m, paint);
		return result;
	}
	
	public static int ExifOrientationToDegrees(int tag)
	{
		int rotationAngle = 0;
		switch (tag)
		{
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
			rotationAngle = 0;
			break;
		}
		
		return rotationAngle;
	}

	/**
	 * Samples every tenth byte of the first width*height bytes, the luma plane in the default NV21
	 * preview format. A 640x480 preview gives 30720 samples; signed bytes are mapped to 0–255 and
	 * the mean is truncated.
	 */
	public static int average(byte[] data, Camera camera)
	{
		Camera.Size s = camera.getParameters().getPreviewSize();
		int n = s.width*s.height;
		int sum = 0;
		int num = 0;
	    for ( int i = 0; i < n; i+=10 )
	    {
	    	int x = data[i];
	    	if ( x < 0 ) x += 256;
	    	sum += x;
	    	num++;
	    }
	    
	    sum /= num;
	    
	    return sum;
	}
	
	public static boolean listContains(String[] files, String prefix)
	{
		boolean res = false;
		for ( int j = 0; j < files.length; j++ )
		{
			if ( files[j].startsWith(prefix) )
			{
				res = true; 
				break;
			}
		}
		return res;
	}
	
	/**
	 * Returns the first pre_NNNNN that no entry starts with. Each entry can start with at most one
	 * of these equal-length candidates, so trying 0 through the entry count finds a free one.
	 * Entries pre_00000.jpg and pre_00001.jpg give pre_00002.
	 */
	public static String newPrefix(File dir, String pre)
	{
		if (!dir.exists()) dir.mkdirs();
		String fmtString = "%s_%05d";
		String prefix;
		String[] files = dir.list();
		if ( files != null )
		{
			int max_number = dir.list().length + 1;
			prefix = null;
			for ( int i = 0; i < max_number; i++ )
			{
				prefix = String.format(fmtString, pre, i);
				if ( !listContains(files, prefix) )
				{
					break;
				}
			}
		}
		else
		{
			// list() is null when dir isn't a readable directory; the name falls back to number 0.
			VGol.e("morgan", "newPrefix: unexpected");
			prefix = String.format(fmtString, pre, 0);
		}
		return prefix;
	}
	
    /**
     * Scans every entry of path's parent directory, not path alone, with no MIME types or
     * callback.
     */
    public static void scanFolder(Context context, File path)
    {
            File[] files = path.getParentFile().listFiles();
            String[] names = new String[files.length];
            for (int i = 0; i < files.length; i++ ) names[i] = files[i].toString();
            MediaScannerConnection.scanFile(context, names, null, null);
    }
    
    /**
     * The stream closes even if the write fails. Returns the file's path, or null when the data is
     * null or an IOException occurs.
     */
    public static String saveJpeg(Context context, byte[] jpegdata, File file)
    {
        String s = null;
        if ( jpegdata != null )
        {
	        try {
	            file.getParentFile().mkdirs();
	            OutputStream os = new FileOutputStream(file);
	            try {
	            	os.write(jpegdata);
	            } finally {
	            	os.close();
	            }
	
	            String[] names = new String[1];
	            names[0] = file.toString();
	            MediaScannerConnection.scanFile(context, names, null, null);
	            
	            s = file.getPath();
	        } catch (IOException e) {
	            VGol.e("ExternalStorage", "Error writing " + file, e);
	        }
        }
        
        return s;
    }

}
