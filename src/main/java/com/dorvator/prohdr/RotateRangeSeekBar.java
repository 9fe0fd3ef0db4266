/*
 * Lets a RangeSeekBar be shown turned by 0, 90, 180 or 270 degrees. Touch coordinates are mapped
 * back into the unrotated frame before the superclass handles them. Measure and size callbacks
 * swap width and height when the turn is 90 or 270 degrees. onDraw translates and rotates the
 * canvas so the superclass draws as if nothing were turned. Every one of these reads mOrientation,
 * so changing it has to go through updateOrientation, which triggers a new layout and a redraw.
 */
package com.dorvator.prohdr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * semi-hack for rotated range seek bar
 *
 */
public class RotateRangeSeekBar extends RangeSeekBar {


    /**
     * Rotation in degrees. Touch and draw handle only 0, 90, 180 and 270 and leave any other value
     * unmapped, while measure and size swap sides whenever the value is not a multiple of 180.
     */
    public int mOrientation = 0;

    public RotateRangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        
    }

    public RotateRangeSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
     
    }


    /**
     * requestLayout is needed because onMeasure and onSizeChanged swap sides depending on this
     * value; invalidate repaints with the new canvas rotation.
     */
    public void updateOrientation(int orientation) {
        mOrientation = orientation;
        requestLayout();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(!isEnabled()) return false;

        float x, y;
        x = event.getX();
        y = event.getY();

        switch(mOrientation) {
            case 0:
                break;
            case 90:
                // Swaps the axes, so a touch at (10, 200) becomes (200, 10) and the distance down
                // the view becomes the position along the bar.
                event.setLocation(y, x);
                break;
            case 180:
                // Mirrors only x; for a width of 300, x = 40 becomes 260.
                x = this.getWidth() - x;
                event.setLocation(x, y);
                break;
            case 270:
                // Measures from the bottom and then swaps: with height 400, a touch at (10, 100)
                // becomes (300, 10).
                y = this.getHeight() - y;
                event.setLocation(y, x);
                break;
            default:
                break;
        }

        return super.onTouchEvent(event);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mOrientation % 180 == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // The bar runs along the height, so the height spec gives its length.
            super.onMeasure(heightMeasureSpec, widthMeasureSpec);
            // After measuring with swapped specs, the shorter side becomes the width and the
            // longer side the height, so the view stands upright.
            setMeasuredDimension(
                    Math.min(getMeasuredHeight(), getMeasuredWidth()),
                    Math.max(getMeasuredHeight(), getMeasuredWidth()));
        }
    }
    
    /**
     * Maps a measure spec's mode to a readable name and returns an empty string for any other
     * mode.
     */
    private String getModeString(int modeMeasureSpec) {
        String ret = "";
        switch (View.MeasureSpec.getMode(modeMeasureSpec))
        {  
        case View.MeasureSpec.UNSPECIFIED:
            ret = "UNSPECIFIED";
            break;
        case View.MeasureSpec.AT_MOST:
            ret = "AT MOST";
            
            break;
        case View.MeasureSpec.EXACTLY:
            ret = "EXACTLY";
            break;
        }
        return ret;
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // rotated by 90 or 270: width and height are swapped
        if (mOrientation % 180 == 0 ) {
            super.onSizeChanged(w, h, oldw, oldh);
        } else {
            super.onSizeChanged(h, w, oldh, oldw);
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
    	
    	
        switch(mOrientation) {
            case 90:
                // Moves the origin to the top-right corner; the clockwise 90-degree rotate below
                // then makes the superclass's x axis run down the view.
                canvas.translate(this.getWidth(), 0);
                break;
            case 180:
                // Origin moves to the bottom-right corner, so a 180-degree rotate keeps the
                // drawing inside the view.
                canvas.translate(this.getWidth(), this.getHeight());
                break;
            case 270:
                // Origin moves to the bottom-left corner, so after a 270-degree rotate the x axis
                // runs up the view.
                canvas.translate(0, this.getHeight());
                break;
            default:
                break;
        }

        canvas.rotate(mOrientation);
        
        super.onDraw(canvas);
        
    }

    /**
     * Logs the rectangle in top, bottom, left, right order.
     */
    static public void printBounds(String prefix, Rect r) {
    	Log.d("CameraActivity", prefix + " bounds:(" +  r.top + ", " + r.bottom + ": " + r.left +", " + r.right + ")");
    }
}
