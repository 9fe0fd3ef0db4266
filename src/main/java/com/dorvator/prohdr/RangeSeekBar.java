package com.dorvator.prohdr;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import java.util.Vector;

/**
 * Horizontal bar with two thumbs that pick a sub-range. Positions are kept as step indices
 * (internal progress) from 0 to getMax(); the value of step i is mMinValue + i * mIncrement. For
 * example, a range of 0..100 with increment 5 gives getMax() 20 and 21 markers. The min thumb can
 * only sit below the step of mMinCrossOver, and the max thumb only above the step of
 * mMaxCrossOver. Both thumb drawables must come from the layout attributes, because setup and
 * sizing dereference both thumbs.
 */
public class RangeSeekBar extends ProgressBar {
    /* CONSTANTS */
    private static final float TOLERANCE = 0.001f;
    
    /* VALUES */
    private int mMinValue = 0;
    private int mMaxValue = 100;
    
    /* VALUES: Cross-over point of play */
    private int mMinCrossOver = 100;
    private int mMaxCrossOver = 0;
    
    /* VALUES: Control the incrementation */
    private int mIncrement = 1;
    
    /* VALUES: Widths and Heights */
    private int mWidth = 0;
    private int mHeight = 0;
    
    /* VALUES: whether control is enabled or not; */
    private boolean mEnabled = true;
    
    /* OBJECT: one marker shape per slider increment */
    private Vector<ShapeDrawable> mIncrementDrawables;
    
    /* OBJECT: so you know if the user has his/her finger on the slider(s); */
    private Thumb mMinThumb;
    private Thumb mMaxThumb;
    /**
     * Set while a drag is in progress; null when no thumb follows the finger.
     */
    private Thumb mSelectedThumb;
    
    /* OBJECT: internal class that allows this class to callback to certain methods */
    private OnRangeSeekBarChangeListener mListener;
    
    /**
     * Callback listener interface to notify about thumb changes (I.e. progress
     * changes).
     */
    public interface OnRangeSeekBarChangeListener {
        public void OnMinProgressChanged(RangeSeekBar seekBar,
                int newValue, boolean fromUser);
        
        public void OnMaxProgressChanged(RangeSeekBar seekBar,
                int newValue, boolean fromUser);
    }
    
    public RangeSeekBar(Context context, AttributeSet attrs) {
        // call parent
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        
        // automatically setup
        setupCustomAttributes(context, attrs);
    }
    
    public RangeSeekBar(Context context, AttributeSet attrs, int defStyle) {
        // call parent
        super(context, attrs, defStyle);
        
        // automatically setup
        setupCustomAttributes(context, attrs);
    }
    
    /**
     * Sets listener to the seek bar.
     * 
     * @param listener the callback that informs program if progress changed.
     */
    public void setOnRangeSeekBarChangeListener(
            OnRangeSeekBarChangeListener listener) {
        mListener = listener;
    }
    
    /**
     * Sets range for this seek bar.
     * 
     * @param min the minimum value this seekbar can possess.
     * @param max  the maximum value this seekbar can posses.
     */
    public void setRange(int min, int max) {
        // manually set values
        if (min <= max) {
            // Reached only when min <= max; a reversed pair leaves range, max and markers
            // unchanged.
            mMinValue = min;
            mMaxValue = max;
            // Cross-over points and thumbs are kept inside the new range.
            mMinCrossOver = Math.max(min, Math.min(max, mMinCrossOver));
            mMaxCrossOver = Math.max(min, Math.min(max, mMaxCrossOver));
            
            // update internal state
            updateInternalState();
            mMinThumb.setSliderInternalProgress(Math.min(mMinThumb.mInternalProgress, getMax()));
            mMaxThumb.setSliderInternalProgress(Math.min(mMaxThumb.mInternalProgress, getMax()));
        }
    }
    
    public int getMinValue() { return mMinValue; }
    
    public int getMaxValue() { return mMaxValue; }
    
    /**
     * Returns the value (not the step index) cached when the thumb last moved.
     */
    public int getMinProgress() { return mMinThumb.mProgress; }
    
    public int getMaxProgress() { return mMaxThumb.mProgress; }
    
    public int getProgressRange() { return getMaxProgress() - getMinProgress(); }
    
    @Override
    public void setEnabled(boolean enable) {
        super.setEnabled(enable);
        mEnabled = enable;
    }
    
    public void saveState(SharedPreferences.Editor editor, String tag) {
        // Step indices are stored, not values, so restoring after a change of range or increment
        // gives different values for the same steps.
        editor.putInt(tag + "minInternalProgress", mMinThumb.mInternalProgress);
        editor.putInt(tag + "maxInternalProgress", mMaxThumb.mInternalProgress);
    }
    
    public void restoreState(SharedPreferences preferences, String tag) {
        // When a key is missing, the current step is kept as the default.
        int minInternalProgress = preferences.getInt(tag + "minInternalProgress",
                mMinThumb.mInternalProgress);
        int maxInternalProgress = preferences.getInt(tag + "maxInternalProgress",
                mMaxThumb.mInternalProgress);
        
        // Listeners are told with fromUser false, the same as any programmatic change.
        updateMinThumb(minInternalProgress, false);
        updateMaxThumb(maxInternalProgress, false);
        invalidate();
    }    
    
    @Override
    public void setProgressDrawable(Drawable d) {
        Drawable currDrawable = getProgressDrawable();
        if(currDrawable != null) {
            // The replacement takes over the old bounds, because thumb and marker placement read
            // the progress drawable's bounds.
            d.setBounds(currDrawable.copyBounds());
        }
        super.setProgressDrawable(d);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        // start from the measured dimensions
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        
        // make the measured height bigger
        height *= 2;
        
        // set values
        setMeasuredDimension(width, height);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        
        // update values
        mWidth = w;
        // Marker and thumb bounds are derived from these sizes, so both are rebuilt on every size
        // change.
        mHeight = h;
        
        // update bounds for increment
        updateIncrementDrawables(mIncrementDrawables);
        
        // update bounds for thumbs
        mMinThumb.updateBounds();
        mMaxThumb.updateBounds();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // Constant switch: false draws only the two cross-over markers, and true draws a marker at
        // every step.
        final boolean ALL_INCREMENTS = false;
        
        // draw seek point increments
        if(ALL_INCREMENTS) {
            for (int i = 0; i < mIncrementDrawables.size(); i++){
                mIncrementDrawables.get(i).draw(canvas);
            }
        }
        // draw end points
        else {
            // paint increments only on end-points
            int maxLoc = transformProgressToInternalProgress(mMaxCrossOver);  
            int minLoc = transformProgressToInternalProgress(mMinCrossOver);
            // Both cross-over steps index the marker vector, so they must fall within 0..getMax().
            mIncrementDrawables.get(minLoc).draw(canvas);
            mIncrementDrawables.get(maxLoc).draw(canvas);
        }
        
        // draw thumbs
        if (mMinThumb != null){ mMinThumb.draw(canvas); }
        if (mMaxThumb != null){ mMaxThumb.draw(canvas); }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // default return
        boolean returnValue = true;
        
        // if this control is hidden or disabled; don't touch anything!
        if (getVisibility() == View.GONE || !mEnabled){
            // Returning false lets the event go on to other views.
            returnValue = false;
        }
        else {
            switch (event.getAction()) {
                // decide which way to move thumb
                case MotionEvent.ACTION_DOWN:
                    // the user is trying to drag the seek bar
                    setPressed(true);
                    findHandle(event);
                    break;

                // move whichever thumb is closest
                case MotionEvent.ACTION_MOVE:
                    // we need to find which thumb user is trying to move
                    if (mSelectedThumb == null){
                        // A move that starts without a selected thumb gets another chance to pick
                        // one.
                        findHandle(event);
                    }

                    // move the thumb in question
                    dragHandle(event);
                    invalidate();
                    break;

                // user decided to let go
                case MotionEvent.ACTION_UP:
                    setPressed(false);
                    releaseHandle(event);
                    invalidate();
                    break;

                // gesture was cancelled
                case MotionEvent.ACTION_CANCEL:
                    setPressed(false);
                    invalidate();
                    break;

            }
        }
        
        // return settings
        return returnValue;
    }
    
    private void setupCustomAttributes(Context context, AttributeSet attrs) {
        // get TypedArray
        TypedArray attributes = context.obtainStyledAttributes(attrs,
                R.styleable.RangeSeekBar);
        
        // go through each attribute and set it
        int a;
        for (int i = 0; i < attributes.getIndexCount(); i++){
            a = attributes.getIndex(i);
            
            switch (a){
                case R.styleable.RangeSeekBar_minThumbDrawable:
                    // min thumb image along with its offset
                    Drawable leftThumb = attributes.getDrawable(a);
                    mMinThumb = new Thumb(leftThumb, true);
                    // The offset defaults to half the thumb's intrinsic width.
                    mMinThumb.mThumbOffset = attributes.getDimensionPixelOffset(
                            R.styleable.RangeSeekBar_minThumbOffset, mMinThumb.mThumbOffset);
                    break;
                    
                case R.styleable.RangeSeekBar_maxThumbDrawable:
                    // max thumb image along with its offset
                    Drawable rightThumb = attributes.getDrawable(a);
                    mMaxThumb = new Thumb(rightThumb, false);
                    mMaxThumb.mThumbOffset = attributes.getDimensionPixelOffset(
                            R.styleable.RangeSeekBar_maxThumbOffset, mMaxThumb.mThumbOffset);
                    break;
                    
                case R.styleable.RangeSeekBar_minValue:
                    // minimum value
                    mMinValue = attributes.getInteger(a, mMinValue);
                    break;
                    
                case R.styleable.RangeSeekBar_maxValue:
                    // maximum value
                    mMaxValue = attributes.getInteger(a, mMaxValue);
                    break;
                    
                case R.styleable.RangeSeekBar_increment:
                    // step size between values
                    mIncrement = attributes.getInteger(a, 1);
                    break;
            }
        }
        
        // read cross-over points, defaulting to the ends of the range
        mMinCrossOver = attributes.getInteger(R.styleable.RangeSeekBar_minThumbCrossOver, mMaxValue);
        // Read after the loop so the defaults use the final range. With the defaults, the min
        // thumb spans steps 0..getMax()-1 and the max thumb spans 1..getMax().
        mMaxCrossOver = attributes.getInteger(R.styleable.RangeSeekBar_maxThumbCrossOver, mMinValue);
        
        // recycle attributes
        attributes.recycle();
        
        // update internal state
        updateInternalState();
        // The thumbs start at both ends and the primary and secondary progress mirror them. No
        // listener is told of this initial placement.
        mMinThumb.setSliderInternalProgress(0);
        setProgress(0);
        mMaxThumb.setSliderInternalProgress(getMax()); 
        setSecondaryProgress(getMax());
    }
    
    /**
     * Finds closest handle.
     * 
     * @param event
     */
    private void findHandle(MotionEvent event) {
        // define relevant values
        int x = (int) event.getX();
        int y = (int) event.getY();
        
        // check to see if the x,y point is within right or left
        boolean rightSel = mMaxThumb.withinRange(x, y);
        boolean leftSel = mMinThumb.withinRange(x, y);
        
        /* DECIDE SLIDER AND QUIT IF NO SLIDER IS RELEVANT */
        // an overlap occurs if right is selected and left is as well...
        if (rightSel && leftSel){
            // When the hit zones overlap, the right half picks the min thumb and the left half
            // picks the max thumb, so the chosen thumb has more room to move away.
            mSelectedThumb = (x >= mWidth / 2) ? mMinThumb : mMaxThumb;
        }
        // at this point there is no overlap...
        else if (rightSel){
            mSelectedThumb = mMaxThumb;
        }
        // at this point there is no overlap...
        else if (leftSel) {
            mSelectedThumb = mMinThumb;
        }
        // at this point there is no overlap, and no need to test further relevance
        else{
            // A touch outside both hit zones selects a thumb only if it lands in that thumb's
            // allowed region. Between the two cross-over steps nothing is selected.
            int xLocation = transformViewPositionToInternalProgress(x);
            int minLocation = transformProgressToInternalProgress(mMinCrossOver);
            int maxLocation = transformProgressToInternalProgress(mMaxCrossOver);
            
            // only set slider to left if within range...
            if (xLocation < minLocation){
                mSelectedThumb = mMinThumb;
            }
            // only set slider to right if within range...
            else if (xLocation > maxLocation){
                mSelectedThumb = mMaxThumb;
            }
            else {
                mSelectedThumb = null;
            }
        }
    }  
    
    /**
     * Moves the selected thumb to the step under the finger. A position that breaks the ordering
     * or cross-over limits is ignored and the thumb stays put.
     */
    private void dragHandle(MotionEvent event) {
        // if there is no selected thumb -- quit!
        if (mSelectedThumb != null){
            // grab x point and convert it to internal progress
            int x = (int) event.getX();
            int progress = transformViewPositionToInternalProgress(x);
            
            // update appropriate slider positions
            if (mSelectedThumb == mMaxThumb){
                // get the maxCrossoverPoint
                int maxCrossoverPoint = transformProgressToInternalProgress(mMaxCrossOver);
                // Strict comparisons: dragging never lets the max thumb reach the min thumb's step
                // or the max cross-over step.
                if (progress > mMinThumb.mInternalProgress && progress > maxCrossoverPoint){
                    updateMaxThumb(progress, true);
                }
            }
            else {
                int minCrossoverPoint = transformProgressToInternalProgress(mMinCrossOver);
                // This is the mirror rule: the min thumb stays strictly below the max thumb and
                // the min cross-over step.
                if (progress < mMaxThumb.mInternalProgress && progress < minCrossoverPoint){
                    updateMinThumb(progress, true);
                }
            }
        }
    }
    
    /**
     * The max thumb's step is mirrored in the secondary progress and the min thumb's in the
     * primary progress.
     */
    private void updateMaxThumb(int progress, boolean isUserDown) {
        // update the right thumb location
        mMaxThumb.setSliderInternalProgress(progress);
        
        // update special progress seek bar area
        setSecondaryProgress(progress);
        
        // notify right listener
        if (mListener != null){
            // The listener receives the value, not the step index.
            mListener.OnMaxProgressChanged(this, getMaxProgress(), isUserDown);
        }
    }
    
    private void updateMinThumb(int progress, boolean isUserDown) {
        // update the left thumb location
        mMinThumb.setSliderInternalProgress(progress);
        
        // update special progress seek bar
        setProgress(progress);
        
        // notify left listener
        if (mListener != null){
            mListener.OnMinProgressChanged(this, getMinProgress(), isUserDown);
        }
    }  
    
    private void releaseHandle(MotionEvent event) {
        if (mSelectedThumb != null){
            mSelectedThumb = null;
        }
    }  
    
    /**
     * Truncates toward zero, so a value between steps maps to the lower step. For example, min 10
     * and increment 5 map value 23 to (23-10)/5 = 2.6, which becomes 2. Anything below min maps to
     * 0.
     */
    private int transformProgressToInternalProgress(int progress) {
        // define value
        int returnValue;
        
        // deal with values that are smaller than the minimum
        if (progress < mMinValue){
            returnValue = 0;
        }
        else{
            returnValue = (int) ((float)(progress - mMinValue) / mIncrement);
        }
        
        // return internal position
        return returnValue;
    }
    
    /**
     * Saturates at mMaxValue, for a range whose width is not a multiple of the increment. For
     * example, 0..10 with increment 3 maps step 4 to 12, which is capped to 10.
     */
    private int transformInternalProgressToProgress(int x) {
        // get number of steps away
        int progress = mMinValue + (mIncrement * x);
        
        // saturate values
        if (progress > mMaxValue){
            progress = mMaxValue;
        }
        
        // return value
        return progress;
    }
    
    private int transformViewPositionToInternalProgress(int x) {
        // defines scale
        float scale = getScale(x);
        
        // return value
        int progress = (int) (getMax() * scale);
        // Truncates, so a step counts as reached only once the finger passes it. For example,
        // width 220, padding 10 on each side, x 110 and getMax() 20 give scale 0.5 and step 10.
        return progress;
    }
    
    /**
     * The offset is taken off both ends of the padded track so a thumb centred at step 0 or
     * getMax() stays fully inside. For example, width 200, padding 0, offset 10 and step 5 of 10
     * give 10 + 0.5 * 180 = 100.
     */
    private int transformInternalProgressToViewPosition(int progress, int offset) {
        // get the current width of the view
        int width = mWidth;
        
        // returns how much space is left for positioning the finger at a offset
        // at the left and right
        int padleft = getPaddingLeft();
        int padright = getPaddingRight();
        // getMax() is used as a divisor, so a range narrower than one increment (getMax() 0)
        // yields a NaN fraction.
        int spaceRemaining = width - (padleft + padright + 2 * offset);
        
        // fraction of the full range covered by the progress
        float percent = (float)progress / getMax();
        
        // return value
        return padleft + offset + (int)(percent * (float)spaceRemaining);   
    }
    
    private float getScale(int x) {
        int width = mWidth;
        int padLeft = getPaddingLeft();
        int padRight = getPaddingRight();
        int spaceRemaining = width - (padLeft + padRight);
        
        // return value
        float valueToReturn;
        
        // if the location X value is less than the padding then return 0
        if (x < padLeft){
            // Clamps touches in the padding or beyond to the ends, so the result is always 0..1.
            valueToReturn = 0;
        }
        // if the location greater than width minus the right padding
        else if (x > width - padRight){
            valueToReturn = 1;
        }
        else{
            valueToReturn = (x - padLeft) / (float) spaceRemaining;
        }
        
        // return value
        return valueToReturn;
    }
    
    private Vector<ShapeDrawable> createIncrementDrawables() {
        Vector<ShapeDrawable> incrementDrawables = new Vector<ShapeDrawable>();
        // One marker per step, including both ends.
        int incrementLocations = getMax() + 1;
        int rightPosition = transformProgressToInternalProgress(mMaxCrossOver);
        int leftPosition = transformProgressToInternalProgress(mMinCrossOver);
        
        for (int i = 0; i < incrementLocations; i++){
            ShapeDrawable seekPoint;
            
            // draw box or draw an oval
            if (i == rightPosition || i == leftPosition){
                // Cross-over steps get a rectangle and all other steps an oval; the shape class
                // later decides how each is sized.
                seekPoint = new ShapeDrawable(new RectShape());
            }
            else {
                seekPoint = new ShapeDrawable(new OvalShape());
            }
            
            // paint the item
            Paint paint = seekPoint.getPaint();
            paint.setColor(Color.WHITE);
            
            // add to vector
            incrementDrawables.add(seekPoint);
        }
        
        // update drawables bounds
        updateIncrementDrawables(incrementDrawables);
        
        // return value
        return incrementDrawables;
    }
    
    private void updateIncrementDrawables(Vector<ShapeDrawable> incrementDrawables) {
        // define offset
        int offset = (int) ((mMinThumb.mThumbOffset / 2.0f) + (mMaxThumb.mThumbOffset / 2.0f));
        // The offset is the average of the two thumbs' offsets, so markers line up between the two
        // thumbs' travel ranges.
        int padding = getPaddingLeft() + getPaddingRight();
        int width = mWidth - (padding + 2 * offset);
        // Each marker is a third of its share of the track. For example, 210 px and 21 markers
        // give 3 px squares.
        int dim = (int) (width / (3.0f * incrementDrawables.size()));
        
        // setup variables for positions
        int x, y;
        
        for (int i = 0; i < incrementDrawables.size(); i++){
            ShapeDrawable seekPoint = incrementDrawables.get(i);
            
            if (seekPoint.getShape().getClass().equals(OvalShape.class)){
                int centerX = transformInternalProgressToViewPosition(i, offset);
                x = centerX - dim / 2;
                y = mHeight / 2 - dim / 2;
                seekPoint.setBounds(x, y, x + dim, y + dim);
            }
            else if (seekPoint.getShape().getClass().equals(RectShape.class)){
                int centerX = transformInternalProgressToViewPosition(i, offset);
                x = centerX - dim / 2;
                
                // the use of progressDrawable here is to that the point is consistent with
                // the background seek view
                // Rectangles are a third as tall as the progress drawable, so a progress drawable
                // must already be set.
                int progressHeight = getProgressDrawable().getBounds().height();
                int height = progressHeight / 3;
                y = mHeight / 2 - height / 2;
                seekPoint.setBounds(x, y, x + dim, y + height);
            }
        }
    }
    
    /**
     * Must run whenever range or increment change, because it resets getMax() and rebuilds the
     * markers for the new step count.
     */
    private void updateInternalState(){
        // get the range of the seekbar
        int range = (mMaxValue - mMinValue) / mIncrement;
        setMax(range);
        
        // update put the internal representation
        mIncrementDrawables = createIncrementDrawables();
    }
    
    /**
     * One draggable handle. It caches both its step index and its value, and it recomputes
     * drawable bounds lazily at draw time once it has moved.
     */
    private class Thumb { 
        /* OBJECT REFERENCE */
        private Drawable mDrawable;
        
        /* VALUES: describe the progress of the thumb */
        private int mProgress;
        private int mInternalProgress;
        
        /* VALUES: the amount the view needs to be offset; */
        private int mThumbOffset;
        
        /* VALUES: where the text should be if it is shown */
        private boolean mTextAbove;
        
        /* VALUES: The flag that make this drawable dirty and needing update */
        private boolean mInvalidated = true;
        
        public Thumb(Drawable drawable, boolean textAbove) {
            mDrawable = drawable;
            mTextAbove = textAbove;
            // A null drawable fails here, so the null checks elsewhere in this class never see
            // null from this constructor.
            mThumbOffset = mDrawable.getIntrinsicWidth() / 2;
        }
        
        public void draw(Canvas canvas) {
            // update bounds
            if (mInvalidated){
                // Deferred until draw because the setter may run before the view has a size.
                updateBounds();
            }
            
            // draw drawable
            mDrawable.draw(canvas);
        }
        
        public boolean withinRange(int x, int y) {
            // default value
            boolean withRange = false;
            
            // test within if drawable is not null, if it is -- it's in a null point
            // scenario
            if (mDrawable != null){
                Rect theBox = mDrawable.copyBounds();
                // The hit zone is twice the thumb's width. For example, a 40 px thumb is hit from
                // 20 px left of its left edge to 20 px right of its right edge. The y coordinate
                // is not tested.
                int MINIMUM_MARGIN = theBox.width() / 2; // extra margin of half the width on each side
                
                // add minimum threshold
                theBox.left -= MINIMUM_MARGIN;
                theBox.right += MINIMUM_MARGIN;
                
                // verify that x is within the range
                if (theBox.left <= x && x <= theBox.right){
                    withRange = true;
                }
            }
            
            // return position
            return withRange;
        }
        
        /**
         * Only marks the bounds dirty. The caller must invalidate() for the move to show.
         */
        public void setSliderInternalProgress(int value) {
            // set internal progress
            mInternalProgress = value;
            
            // set real progress
            mProgress = transformInternalProgressToProgress(mInternalProgress);
            
            // update drawable bounds
            mInvalidated = true;
        }
        
        private void updateBounds() {
            // only update if drawable is not null
            if (mDrawable != null){
                Rect boundsSnapshot = new Rect(mDrawable.getBounds());
                // Thumbs are centred vertically on the progress drawable, not on the view.
                int progressCenterY = getProgressDrawable().getBounds().centerY();
                int halfHeight = mDrawable.getIntrinsicHeight() / 2;
                int halfWidth = mDrawable.getIntrinsicWidth() / 2;
                int widthOdd = mDrawable.getIntrinsicWidth() % 2;
                int trueCenterX = transformInternalProgressToViewPosition(mInternalProgress, mThumbOffset);
                
                // set the top value of drawable
                boundsSnapshot.top = progressCenterY - halfHeight;
                boundsSnapshot.bottom = progressCenterY + halfHeight;
                boundsSnapshot.left = trueCenterX - halfWidth;
                // The leftover pixel of an odd width goes to the right edge. For example, width 41
                // gives halfWidth 20 and left..right of c-20..c+21.
                boundsSnapshot.right = trueCenterX + halfWidth + widthOdd;
                
                /* SET BOUNDS AND INVALIDATE FLAG */
                mDrawable.setBounds(boundsSnapshot);
                mInvalidated = false;
            }
        }
    }
}
