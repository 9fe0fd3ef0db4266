/*
 * Lays out an image button and a range seek bar side by side, centred, and relays the bar's
 * minimum and maximum progress changes to an OnHdrGroupChangeListener as exposure indexes. Both
 * children are built from the attributes passed to the two-argument constructor, and the group
 * registers itself as the bar's listener. Progress and exposure index are converted by two helpers
 * that return their argument unchanged, so the values passed on equal the bar's progress.
 */
package com.dorvator.prohdr;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class HdrGroup extends LinearLayout implements RangeSeekBar.OnRangeSeekBarChangeListener {

	private OnHdrGroupChangeListener mListener;
	
	
	ImageButton mHdrButton;
	RangeSeekBar mManualBar;
	
	/**
	 * Default range -4 to 4 with step 1, replaced by setupWithCameraValues.
	 */
	private int mMinExposureIndex = -4;
	private int mMaxExposureIndex = 4;
	private float mExposureStep = 1;
	private float mExposureScale = 1;
	
	private int mOrientation = 0;
	
	enum HdrMode {
		HDR_AUTO,
		HDR_MANUAL,
		HDR_OFF
	}
	
	
	public HdrGroup(Context context) {
		super(context);
	}
	
	public HdrGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initializeButton(attrs);
		initializeRangeSeekBar(attrs);
		
		addView(mHdrButton);
		addView(mManualBar);
		
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setGravity(Gravity.CENTER);
	}
	
	
	/**
	 * Stores the camera's exposure index range and step and resets the scale to 1; the seek bar
	 * itself is not changed here.
	 */
	public void setupWithCameraValues(int min, int max, float step) {
		mMinExposureIndex = min;
		mMaxExposureIndex = max;
		mExposureStep = step;
		mExposureScale = 1;
	}

	public int getMaxExposureIndex() {
		return mMaxExposureIndex;
	}
	public int getMinExposureIndex() {
		return mMinExposureIndex;
	}
	
	public int getCurrentHighExposureIndex() {
		return 0;
	}
	
	public int getCurrentLowExposureIndex() {
		return 0;
	}
	
	public HdrMode getCurrentHdrState() {
		return HdrMode.HDR_AUTO;
	}
	
	
	public void updateOrientation(int orientation) {
		mOrientation = orientation;
		this.requestLayout();
	}
	
	
	@Override
	 protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
	
	  @Override
	    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    }
	
	private void initializeButton(AttributeSet attrs) {
		// The child is built from the group's own AttributeSet.
		mHdrButton = new ImageButton(this.getContext(), attrs);
	}
	
	private void initializeRangeSeekBar(AttributeSet attrs) {
		mManualBar = new RangeSeekBar(this.getContext(), attrs);
		mManualBar.setOnRangeSeekBarChangeListener(this);
	}

	public void setOnHdrGroupChangeListener(OnHdrGroupChangeListener listener) {
		mListener = listener;
	}

	
	
	private int convertExposureIndexToProgress(int exposureIndex) {
		return exposureIndex;
	}
	
	private int convertProgressToExposureIndex(int progress) {
		return progress;
	}

	// event handlers
	
	@Override
	public void OnMaxProgressChanged(RangeSeekBar seekBar, int progress, boolean fromUser) {
		// Changes arriving before a listener is set are dropped; fromUser is passed on as
		// received.
		int exposureIndex = convertProgressToExposureIndex(progress);
		if (mListener != null)
			mListener.onMaxExposureChanged(this, exposureIndex, fromUser);
	}

	@Override
	public void OnMinProgressChanged(RangeSeekBar seekBar, int progress, boolean fromUser) {
		int exposureIndex = convertProgressToExposureIndex(progress);
		if (mListener != null)
			mListener.onMinExposureChanged(this, exposureIndex, fromUser);
	}
	
	public interface OnHdrGroupChangeListener {
		public void onHdrStateChanged(HdrGroup hdrgroup, HdrMode mode);
		public void onMinExposureChanged(HdrGroup hdrgroup, int exposureIndex, boolean fromUser);
		public void onMaxExposureChanged(HdrGroup hdrgroup, int exposureIndex, boolean fromUser);
	}

	
}
