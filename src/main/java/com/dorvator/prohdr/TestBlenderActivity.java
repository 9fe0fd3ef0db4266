/*
 * Reads gen_0_clip.jpg from the public Pictures directory, passes its bytes to a Blender and
 * decodes it. It then shows the picture three times enlarged on white, masked by an alpha map of a
 * circle and the word Alpha. The seek bar and the reset button both redraw through processImage,
 * which draws only while the checkbox is unchecked.
 */
package com.dorvator.prohdr;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileInputStream;

public class TestBlenderActivity extends Activity implements SeekBar.OnSeekBarChangeListener{
	ImageView iv;
	SeekBar mSeekBar;
	static final String CAMERA_PIC_DIR = "/Pictures/";
	
	Blender blender = new Blender();
	Bitmap full = null;
	
	float dx = 0.0f;
	float dy = 0.0f;
	float theta = 0.0f;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.testblender);
		iv = (ImageView) findViewById(R.id.my_image);

		mSeekBar = (SeekBar) findViewById(R.id.seek);
		mSeekBar.setOnSeekBarChangeListener(this);
		
		Button resetButton = (Button) findViewById (R.id.reset_button);
		resetButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dx = dy = theta = 0.0f;
				mSeekBar.setProgress(0);
				processImage();
			}
		});
		
		File path = Environment.getExternalStoragePublicDirectory (
            Environment.DIRECTORY_PICTURES);
		File file = new File(path, "gen_0_clip.jpg");
		
		// A missing file makes the FileInputStream constructor throw; the catch below logs it and
		// leaves full null.
		int size = (int) file.length();
		byte[] bytes = new byte[size];
		try {
		    FileInputStream buf = new FileInputStream(file);
		    try {
		    	// One read must fill the whole array; a short read throws and skips decoding.
		    	if (buf.read(bytes) != bytes.length)
		    		throw new Exception("Couldn't read the file");
		    } finally {
		    	buf.close();
		    }
		    
		    blender.setJpegImage (0, bytes, 0);
		    full = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		    processImage();
		} catch (Exception e) {
			VGol.v("varun",e.toString());
		}
	}
	
	/**
	 * Paints an opaque circle of radius half the width at the centre, then Alpha in SRC mode at
	 * alpha 0x88, which replaces the pixels under the text rather than blending with them. Ascent
	 * is negative, so a height of 600 with ascent -56 puts the baseline at 328, near the middle.
	 */
	private static void drawIntoBitmap(Bitmap bm) {
		float x = bm.getWidth();
		float y = bm.getHeight();
		
		Canvas c = new Canvas(bm);
		
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setAlpha(0xff);
		
		c.drawCircle(x/2, y/2, x/2, p);
		
		p.setAlpha(0x88);
		
		p.setXfermode (new PorterDuffXfermode(PorterDuff.Mode.SRC));
		
		p.setTextSize(60);
		p.setTextAlign(Paint.Align.CENTER);
		Paint.FontMetrics fm = p.getFontMetrics();
		c.drawText("Alpha", x/2, (y - fm.ascent) / 2, p);
	}
	
	public Bitmap alphaMap(int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		
		drawIntoBitmap(b);
		
		return b;
	}
	
	void processImage() {
		// No picture was read at start: there is nothing to show.
		if (full == null)
			return;
		
		// A 1000x750 source gives a 3000x2250 ARGB_8888 bitmap, about 27 MB, on every redraw.
		final int scale = 3;
		
		Bitmap bm = 
				Bitmap.createBitmap(full.getWidth() * scale, 
						full.getHeight() * scale, 
						Bitmap.Config.ARGB_8888);
		
		Canvas can = new Canvas(bm);
		// Drawing at source coordinates fills the enlarged bitmap.
		can.scale (scale, scale);
		
		Bitmap alpha = alphaMap(full.getWidth(), full.getHeight());
		// While the box is checked nothing is drawn and the previous image stays.
		boolean usePieces = ((CheckBox)findViewById(R.id.switch_button)).isChecked();
				
		if (!usePieces) {

			can.drawColor(Color.WHITE);
			
			can.drawBitmap (full, 0, 0, null);
			
			Paint p = new Paint();
			// DST_IN keeps the white-backed picture only where the alpha map is opaque: outside
			// the circle turns transparent and the text area becomes partly see-through.
			p.setXfermode (new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			can.drawBitmap (alpha, 0, 0, p);
			
			iv.setImageBitmap(bm);
		}
	}

	/**
	 * Each move of the bar stores theta and redraws the whole enlarged image.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		theta = progress;
		processImage();
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
