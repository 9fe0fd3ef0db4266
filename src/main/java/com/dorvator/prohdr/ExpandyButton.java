/*
 * Draws a header label followed by a row of choices on a translucent rounded strip, and animates
 * between a closed form showing only the selected choice and an open form showing every choice. A
 * tap on the closed strip opens it, and a tap on a choice while open selects it through setChosen,
 * which lets the optional listener veto the choice. The open fraction t is advanced by dt once per
 * onDraw via updateState, which keeps posting redraws until t reaches 0 or 1. Measuring, drawing
 * and touch handling all work along the strip's length, swapping or mirroring axes for 90, 180 and
 * 270 degree rotations.
 */
package com.dorvator.prohdr;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

public class ExpandyButton extends Button {
	private static final String TAG = "ExpandyButton";
	
	/**
	 * When true, only ACTION_UP selects a choice and a successful selection closes the strip; when
	 * false, every touch event on an open strip can select, so dragging across choices changes the
	 * selection.
	 */
	public boolean closeOnSelect = true;
	public boolean closeOnHeader = true;
	public String header = "Default";
	/**
	 * Replaced by a clone in initalize; chosen must stay a valid index into it, as setChosen and
	 * restoreState check against its length.
	 */
	public String[] choices = new String[] { "Auto", "Off", "On", "Torch" };
	private int chosen = 0;
	/**
	 * Open fraction: 0 is closed, 1 is fully open; values between occur only while dt is non-zero.
	 */
	private float t = 0;
	/**
	 * Per-frame change of t: 0.2 while opening, -0.2 while closing and 0 at rest, so a transition
	 * takes about five drawn frames.
	 */
	private float dt = 0;

	/** Text size requested by the caller; reapplied on rotation */
	private int mTargetTextSize = 24;

	private int mRotation = 0; // rotation amount, in degrees
	
	public ExpandyButton(Context context) {
		super(context);
		initLabelView();
	}

	public ExpandyButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLabelView();
	}
	
	public String getChoice() { return choices[chosen]; }
	public int getChosenId() { return chosen; }
	
	/**
	 * Keys are formed by appending to prefix, so several buttons can share one preferences file
	 * when given distinct prefixes; the editor is not committed here.
	 */
	public void saveState(SharedPreferences.Editor editor, String prefix) {
		editor.putInt(prefix.concat("chosen"),  chosen);
		editor.putFloat(prefix.concat("t"),  t);
		editor.putInt(prefix.concat("visible"),  getVisibility());
	}
	
	public void restoreState(SharedPreferences pref, String prefix) {
		// The listener is not consulted when restoring, and an index that no longer fits choices
		// falls back to 0.
		chosen = pref.getInt(prefix.concat("chosen"), chosen);
		if (chosen < 0 || chosen >= choices.length) chosen = 0;
		// A state saved mid-animation settles at the nearer end, as no animation runs on.
		t = Math.round(pref.getFloat(prefix.concat("t"), t));
		invalidate();
	}
	
	/**
	 * For 90 and 270 degrees the strip runs vertically, so its length is measured against the
	 * height spec and its thickness against the width spec.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mRotation == 0 || mRotation == 180) 
			setMeasuredDimension(measureWidth(widthMeasureSpec),
					measureHeight(heightMeasureSpec));
		else
			setMeasuredDimension(measureHeight(widthMeasureSpec),
				measureWidth(heightMeasureSpec));
	}
	
	/**
	 * Set the rotation of the text in this view.<br>
	 * Note: This method resets the text size to the last requested size
	 * and requests a new layout.<br>
	 * 
	 * @param rotation
	 *            The angle of which the text is to be rotated. Should be
	 *            0, 90, 180 or 270 degrees for optimal results.<br>
	 */

	public void setRotation(int rotation) {
		// Any shrink applied in measureWidth is undone here, because mTargetTextSize keeps the
		// size last set through setTextSize.
		mRotation = rotation;
		setTextSize(mTargetTextSize);
		requestLayout();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Each translation moves the origin to the corner where the rotated strip begins, so
		// drawing in unrotated coordinates stays inside the view's bounds.
		if (mRotation == 90) canvas.translate(getWidth(), 0);
		if (mRotation == 270) canvas.translate(0, getHeight());
		if (mRotation == 180) canvas.translate(getWidth(), getHeight());
		
		canvas.rotate(mRotation);
		
		RectF drawRect = new RectF();
		// The length follows the animation; the thickness depends on mAscent, which only
		// measureHeight sets, so a measure pass must come before drawing.
		drawRect.set(0, 0, getAnimatedWidth(), getTextThickness());
		canvas.drawRoundRect(drawRect, 15, 15, mFillPaint);
		canvas.drawRoundRect(drawRect, 14, 14, mStrokePaint);
		
		// The header is drawn light grey and unbolded; each choice then sets its own colour and
		// weight in drawInterpolatedItem.
		mTextPaint.setColor(0xffcccccc);
		mTextPaint.setFakeBoldText(false);
		canvas.drawText(header, getPaddingLeft(), getPaddingTop() - mAscent, mTextPaint);
		for (int i = 0; i < choices.length; ++i)
			drawInterpolatedItem(canvas, i, false, false);
		
		updateState();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// x is the touch position along the strip's length; for 180 and 270 degrees it is mirrored
		// to count from the strip's start, e.g. width 300 at 180 degrees turns a touch at 40 into
		// 260.
		float x;
		if (mRotation == 0 || mRotation == 180)
			x = event.getX();
		else
			x = event.getY();
		if (mRotation == 270) x = getHeight() - x;
		if (mRotation == 180) x = getWidth() - x;
				
		if (event.getAction() == MotionEvent.ACTION_UP || !closeOnSelect) {
			// No touch starts a new change until t settles at 0 or 1.
			if (dt != 0) return true; // we are still animating!
			// Any finger-up on a closed strip opens it, wherever it lands.
			if (t == 0) {
				if (event.getAction() == MotionEvent.ACTION_UP) expand();
				return true;
			}
				
			if (t == 1) {
				if (event.getAction() == MotionEvent.ACTION_UP && closeOnHeader && x >= 0 && x < getHeaderWidth()) {
					contract();
					return true;
				}
				for (int i = 0; i < choices.length; ++i) {
					// Each choice is hit-tested against its open slot; the strict bounds mean a
					// touch exactly on a slot's left edge selects nothing, and a vetoed selection
					// leaves the strip open.
					float delta = x - getOpenLeft(i);
					if (delta > 0 && delta < getChosenWidth(i)) {
						if (setChosen(i)) {
							if (closeOnSelect)
								contract();
						}
						break;
					}
				}			
			}
		}
		return true;
	}
	
	/**
	 * Clones choices so later changes to the caller's array do not reach the button; setChosen
	 * throws if chosen is outside the new array, and the listener may veto it.
	 */
	public void initalize(String header, String[] choices, int chosen) {
		this.header = header;
		this.choices = choices.clone();
		setChosen(chosen);
		this.requestLayout();
	}
	
	/**
	 * Called from both constructors, so the paints exist before any measure or draw; the padding
	 * of 8 on each side enters every width and the thickness.
	 */
	private final void initLabelView() {
		setBackgroundColor(0); // no background!
		mTextPaint = new Paint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextSize(mTargetTextSize);
		mTextPaint.setColor(0xFFFFFFFF);
		mTextPaint.setTextAlign(Paint.Align.LEFT);
		mTextPaint.setTypeface(Typeface.create((Typeface) null, Typeface.ITALIC));

		setPadding(8, 8, 8, 8);
		
		mStrokePaint = new Paint();
		mStrokePaint.setStrokeWidth(4);
		mStrokePaint.setStrokeMiter(4);
		mStrokePaint.setStrokeJoin(Paint.Join.BEVEL);
		mStrokePaint.setStrokeCap(Paint.Cap.BUTT);
		
		mStrokePaint.setAntiAlias(true);
		mStrokePaint.setStyle(Paint.Style.STROKE);
		mStrokePaint.setColor(Color.argb(0xFF, 0xFF, 0xFF, 0xFF));
		
		mFillPaint = new Paint();
		mFillPaint.setAntiAlias(true);
		mFillPaint.setStyle(Paint.Style.FILL);
		mFillPaint.setColor(Color.argb(0xC8, 0x05, 0x05, 0x05));
		
		// Applies the initial index; no listener is set yet, so it cannot be vetoed.
		setChosen(chosen);
	}
	
	/** Attempt to change the chosen item and return true for success. May fail due to listener! */
	public boolean setChosen(int i) {
		if (i < 0 || i >= choices.length)
			throw new IndexOutOfBoundsException();
		// Chosen before the listener runs, so what it calls sees the new choice; a refusal restores
		// the old one.
		int old = chosen;
		chosen = i;
		if (listener != null && !listener.onChoose(i, choices[i]))
			chosen = old;
		invalidate();
		return chosen == i;
	}
	
	/**
	 * Set the label text size
	 * 
	 * @param size
	 *            The text size, in pixels.
	 */

	public void setTextSize(int size) {
		// The new layout may shrink the paint again to fit, while mTargetTextSize keeps the value
		// given.
		mTextPaint.setTextSize(size);
		mTargetTextSize = size;
		this.requestLayout();
		this.invalidate();
	}

	/**
	 * Sets the label text color, including the alpha value.
	 * 
	 * @param color
	 *            The ARGB value for the text.
	 */
	@Override
	public void setTextColor(int color) {
		mTextPaint.setColor(color);
		invalidate();
	}
	// ///////////////////////////////////////////////////////////////////////////////////////////
	// PRIVATE METHODS
	// ///////////////////////////////////////////////////////////////////////////////////////////
	private Paint mTextPaint;
	private Paint mStrokePaint;
	private Paint mFillPaint;
	/**
	 * Font ascent as a negative pixel count, set in measureHeight; text baselines are drawn at
	 * getPaddingTop() - mAscent.
	 */
	private int mAscent;

	/**
	 * Outside EXACTLY, the width is the fully open strip plus 10 px. Under AT_MOST the paint's
	 * text size drops by 1 px until the open strip fits, and if the size would reach 0 the
	 * oversize width is returned.
	 */
	private int measureWidth(int measureSpec) {
		int result = 0;
		int widthMode = MeasureSpec.getMode(measureSpec);
		int widthSize = MeasureSpec.getSize(measureSpec);
		if (widthMode == MeasureSpec.EXACTLY) {
			result = widthSize;
		} else {
			result = (int) getOpenedWidth() + 10;
			if (widthMode == MeasureSpec.AT_MOST) {
				while (result > widthSize) {
					float newSize = mTextPaint.getTextSize() - 1;
					if (newSize <= 0) {
						return result;
					}
					mTextPaint.setTextSize(newSize);
					result = (int) getOpenedWidth() + 10;
				}
			}
		}
		return result;
	}

	private int measureHeight(int measureSpec) {
		int result = 0;
		int heightMode = MeasureSpec.getMode(measureSpec);
		int heightSize = MeasureSpec.getSize(measureSpec);
		// Read on every measure, even with an EXACTLY height, because drawing and getTextThickness
		// depend on it.
		mAscent = (int) mTextPaint.ascent();
		if (heightMode == MeasureSpec.EXACTLY) {
			result = heightSize;
		} else {
			result = getTextThickness();
			if (heightMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, heightSize);
			}
		}
		return result;
	}

	/**
	 * Steps t by dt and clamps at the ends, stopping the animation there; e.g. t 0.8 with dt 0.2
	 * reaches 1 and dt becomes 0. postInvalidate asks for the next frame, including one after the
	 * clamp.
	 */
	private void updateState() {
		if (dt != 0) {
			t += dt;
			if (t >= 1) {
				t = 1;
				dt = 0;
			} else if (t <= 0) {
				t = 0;
				dt = 0;
			}
			postInvalidate();
		}		
	}
	
	private float getChosenWidth(int i) {
		// Text width is truncated to whole pixels before the padding is added, e.g. 33.7 px of
		// text gives 33 + 8 + 8 = 49.
		return getPaddingLeft() + (int)mTextPaint.measureText(choices[i]) + getPaddingRight();
	}
	
	private float getHeaderWidth() {
		return getPaddingLeft() + (int) mTextPaint.measureText(header) + getPaddingRight();
	}
	
	private float getOpenedWidth() {
		int total = (int) getHeaderWidth();
		for (int i = 0; i < choices.length; ++i)
			total += getChosenWidth(i);
		return total;
	}

	private float getClosedWidth() {
		return getHeaderWidth() + getChosenWidth(chosen);
	}
	
	// returns the animated, overall width
	private float getAnimatedWidth() {
		// Linear blend of the two widths: header 100 and choices 50, 60, 70 with the second chosen
		// give closed 160 and open 280, so t 0.4 yields 0.4*280 + 0.6*160 = 208.
		return (t * getOpenedWidth() + (1-t)*getClosedWidth());
	}
	
	// returns the starting location of this selection if open
	private float getOpenLeft(int item) {
		// With the numbers above, choice 2 starts at 100 + 50 + 60 = 210.
		float res = getHeaderWidth();
		for (int j = 0; j < item; ++j)
			res += getChosenWidth(j);
		return res;
	}
	
	private void drawInterpolatedItem(Canvas canvas, int i, boolean leftBar, boolean rightBar) {
		float w = getOpenLeft(i);
		
		// The chosen item slides from just after the header at t 0 to its open slot at t 1, so
		// choice 2 at t 0.5 sits at 100 + 0.5*(210 - 100) = 155. Other items also shrink
		// horizontally by t and are skipped while t is at most 0.01; restore undoes the per-item
		// transform.
		canvas.save();
		if (i == chosen) {
			mTextPaint.setFakeBoldText(true);
			mTextPaint.setColor(0xffffffff);			
			canvas.translate(getHeaderWidth() + t*(w-getHeaderWidth()), 0);
			canvas.drawText(choices[i], getPaddingLeft(), getPaddingTop() - mAscent, mTextPaint);
		} else {
			mTextPaint.setFakeBoldText(false);
			mTextPaint.setColor(0xff888888);
			if (t > 0.01) {
				canvas.translate(getHeaderWidth() + t * (w-getHeaderWidth()), 0);
				canvas.scale(t, 1);				
				canvas.drawText(choices[i], getPaddingLeft(), getPaddingTop() - mAscent, mTextPaint);
			}
		}
		canvas.restore();
	}
	
	// returns the widget thickness
	private int getTextThickness() {
		// Ascent plus descent, truncated, plus top and bottom padding.
		return (int)(-mAscent + mTextPaint.descent()) + getPaddingTop() + getPaddingBottom();
	}

	public void expand() {
		// Starts opening only from fully closed; mid-animation or when open it just redraws, and
		// contract mirrors this from fully open.
		if (t == 0) dt = 0.2f;
		invalidate();
	}
	
	public void contract() {
		if (t == 1) dt = -0.2f;
		invalidate();
	}
	
	public interface ChoiceListener {
		/** Return true to accept the user's choice and false to reject it. */
		public boolean onChoose(int id, String name);
	};
	
	/**
	 * Asked by setChosen before a choice sticks; while null, every choice is accepted.
	 */
	public ChoiceListener listener;
}
