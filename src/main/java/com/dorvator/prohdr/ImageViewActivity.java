/*
 * Shows one image file, whose path comes from the launching Intent's data URI, full screen. It
 * decodes the file, downsampled by 4 when its longer side exceeds 1000 pixels. A matrix then turns
 * it upright per its EXIF orientation, fits it to the display and centres it. Any exception while
 * loading finishes the activity.
 */
package com.dorvator.prohdr;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

public class ImageViewActivity extends Activity {
	
	private WebView mWebView;
	private WebSettings mWebSettings; 
	private ImageView mImageView;
	public final static String IMAGE_TITLE = "com.dorvator.prohdr.image_title";
	public final static String IMAGE_URL = "com.dorvator.prohdr.image_url";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
      requestWindowFeature(Window.FEATURE_NO_TITLE);    
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
      setContentView(R.layout.imageview);
    	setTitle(getIntent().getStringExtra(IMAGE_TITLE));
    	mImageView = (ImageView)findViewById(R.id.imageview);
      
      try {	
	      BitmapFactory.Options opts = new BitmapFactory.Options();
	      opts.inJustDecodeBounds = true;
	      // This first pass decodes only the bounds, which pick the sample size for the
	      // pixel-decoding pass.
	      BitmapFactory.decodeFile(getIntent().getData().getPath(), opts);
	      opts.inJustDecodeBounds = false;
	      if ( Math.max(opts.outWidth, opts.outHeight) > 1000 )
	      	opts.inSampleSize = 4;
	      else
	      	opts.inSampleSize = 1;
	      VGol.v("morgan", String.format("sample size: %d", opts.inSampleSize));
				Bitmap b = BitmapFactory.decodeFile(getIntent().getData().getPath(), opts);
	      VGol.v("morgan", String.format("Bitmap size: %d x %d", b.getWidth(), b.getHeight()));
	      mImageView.setImageBitmap(b);
	      
	      ExifInterface exif = new ExifInterface( getIntent().getData().getPath());
	      int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
	      int deg = HelperFunctions.ExifOrientationToDegrees(orientation);
	      
	      mImageView.setScaleType(ImageView.ScaleType.MATRIX);
	      float w = (deg % 180 != 0 ? b.getHeight() : b.getWidth());
	      float h = (deg % 180 != 0 ? b.getWidth() : b.getHeight());
	      Display display = getWindowManager().getDefaultDisplay(); 
	      int width = display.getWidth();
	      int height = display.getHeight();
	      VGol.v("morgan", String.format("%d x %d", width, height));
	      // The smaller ratio fits the whole rotated image. For 1000x750 turned 90 degrees on a
	      // 480x800 display, w is 750 and h 1000, the factor is 0.64, and the 480x640 result sits
	      // 80 pixels from the top.
	      float factor = Math.min(width/w, height/h);
	      Matrix m = HelperFunctions.rotateScale(deg, b.getWidth(), b.getHeight(), factor);
	      w *= factor;
	      h *= factor;
	      m.postTranslate((width-w)/2, (height-h)/2);
        mImageView.setImageMatrix(m);
      	
      } catch ( Exception e ) {
      	// A null bitmap, missing file or unreadable EXIF ends the activity instead of leaving an
      	// empty view.
      	finish();
      }

	    VGol.v("morgan", getIntent().getDataString());
	    VGol.v("morgan", "path:" + getIntent().getData().getPath());
    }  

}
