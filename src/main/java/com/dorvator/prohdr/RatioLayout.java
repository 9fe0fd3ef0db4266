package com.dorvator.prohdr;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout that forces a width:height ratio on its measured size. Only the ratio of the two
 * integers matters, so 4:3 and 8:6 behave the same.
 */
public class RatioLayout extends FrameLayout {
    /* VALUES: Define the aspect ratio */
    private int mWidth = 1;
    private int mHeight = 1;
    
    /* VALUES: The width to height ratio */
    private float mRatio = (float) mWidth / mHeight;
    
    /* VALUES: the parameter to prioritize, either it's height or width */
    private boolean mHeightPriority = true;
    
	public RatioLayout(Context context) {
		super(context);
	}
	
	public RatioLayout(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    setupCustomAttributes(context, attrs);
	}
	
	public RatioLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupCustomAttributes(context, attrs);
    }
	
	/**
	 * Takes effect at the next measure pass; nothing here requests a layout.
	 */
	public void setRatio(int width, int height) {
	    mWidth = width;
	    mHeight = height;
	    mRatio = (float) mWidth / mHeight;
	}
	
	public float getRatio() { return mRatio; }
	
	public void prioritizeWidth() { mHeightPriority = false; }
	
	public void prioritizeHeight() { mHeightPriority = true; }
	
	/**
	 * The prioritised dimension is kept and the other is derived from it. For example, 4:3 with
	 * height 300 gives width 400. resolveSize still lets an EXACTLY or AT_MOST constraint from the
	 * parent win.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // call parent measure
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        // start from the measured dimensions
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        
        // derive the other dimension from the ratio
        if(mHeightPriority) {
            // height has priority
            width = (int)(height * mRatio);
        }
        else {
            // width has priority
            height = (int)(width / mRatio);
        }

        // set values
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
	}
	
    private void setupCustomAttributes(Context context, AttributeSet attrs) {
        // get TypedArray
        TypedArray attributes = context.obtainStyledAttributes(attrs,
                R.styleable.RatioLayout);
        
        // grab relevant information: width, height, height priority
        // Missing attributes keep the field defaults of 1, 1 and true.
        mWidth = attributes.getInteger(R.styleable.RatioLayout_widthRatio, mWidth);
        mHeight = attributes.getInteger(R.styleable.RatioLayout_heightRatio, mHeight);
        mHeightPriority = attributes.getBoolean(R.styleable.RatioLayout_heightPriority, mHeightPriority);
       
        // recycle attributes
        attributes.recycle();
        
        // setup ratio
        mRatio = (float) mWidth / mHeight;
    }
}
