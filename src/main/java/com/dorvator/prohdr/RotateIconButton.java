package com.dorvator.prohdr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.ImageButton;

/**
 * Image button that animates its drawables to a new orientation in degrees. A turn of more than
 * half a circle is replaced by a fixed quarter turn the other way, so orientations are expected in
 * 90-degree steps. For example, 0 to 270 animates 0 to -90, and 270 to 0 animates 270 to 360.
 */
public class RotateIconButton extends ImageButton {
    /* VALUES: the animation that will be performed on the button -- if any */
    private RotateAnimation mRotation;
    
    /* VALUES: specifies if the background should be rotate or not. */
    private boolean mRotateBackground = false;
    
    /* VALUES: the background while it turns; the view has none meanwhile, so the framework
       does not draw it unturned beneath the icon */
    private Drawable mTurningBackground;
    
    /* VALUES: the orientation of the button */
    private int mOrientation = 0;
    
    public RotateIconButton(Context context) {
        super(context);
    }
    
    public RotateIconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public RotateIconButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * Update the orientation of this button.
     * 
     * @param orientation the new angle of this button.
     * @param duration how long it takes for this button to make this rotation.
     */
    public void updateOrientation(int orientation, int duration) {
        // only act on method if it's a new orientation
        if(orientation != mOrientation) {
            // determine the difference between previous and current orientations
            int next = orientation - mOrientation;
        
            // account for boundary condition 270 to 0 degrees...
            if(next > 180) {
                // take the short way round
                next = -90;
            }
            // if boundary conditions are flipped and not being projected correctly
            else if(next < -180) {
                // take the short way round
                next = 90;
            }

            // generate animation by sending
            mRotation = generateRotation(mOrientation, next, duration);
            
            // start a placeholder animation of the same duration
            Animation filler = generateRotation(0, 0, duration);
            // mRotation is never started on the view. Instead, this zero-angle animation keeps the
            // view redrawing for the duration, and onDraw samples mRotation on each frame.
            // Sampling starts the rotation's clock at its first frame.
            startAnimation(filler);
        
            // set current orientation
            mOrientation = orientation;
        }
    }
    
    /**
     * Allows the background to be rotated with the special icon
     */
    public void enableBackgroundRotation() {
        if (!mRotateBackground) {
            mTurningBackground = super.getBackground();
            setBackgroundDrawable(null);
        }
        mRotateBackground = true;
    }
    
    /**
     * Disables background rotation
     */
    public void disableBackgroundRotation() {
        if (mRotateBackground)
            setBackgroundDrawable(mTurningBackground);
        mRotateBackground = false;
    }
    
    /**
     * Draws the button rotated by the current rotation animation, if any.
     */
    @Override
    public void onDraw(Canvas canvas) {
        // get icon and background drawables
        Drawable backgroundImage = mRotateBackground ? mTurningBackground : super.getBackground();
        if (mRotateBackground) backgroundImage.setBounds(0, 0, getWidth(), getHeight());
        // A background and an image drawable must both be set; they are drawn directly here
        // instead of through super.onDraw.
        Drawable iconImage = super.getDrawable();
        
        // setup the correct position for the icon
        Rect iconBound = setupBounds();
        
        /* DRAW BACKGROUND OR PREPARE TO DRAW IT */
        // verify if we're not rotating the background
        if(!mRotateBackground) { backgroundImage.draw(canvas); }
        
        /* DRAW CANVAS */
        int saveCount = canvas.save();
        
        // transform canvas for animation
        Animation anim = mRotation;
        Transformation transformation = new Transformation();
        // RotateAnimation built from angles alone pivots on the origin, so the matrix is shifted
        // to put the icon's centre at the origin and back again. This makes the icon rotate about
        // its own centre.
        if (anim != null) {
            // get center point
            int anchorX = iconBound.centerX();
            int anchorY = iconBound.centerY();
            
            // get animation transformation
            anim.getTransformation(AnimationUtils.currentAnimationTimeMillis(), transformation);
            
            // get matrix specific
            Matrix animationMatrix = new Matrix(transformation.getMatrix());
            
            // move to origin
            animationMatrix.preTranslate(-anchorX, -anchorY);
            
            // move back from origin
            animationMatrix.postTranslate(anchorX, anchorY);
            
            // pass the canvas the matrix
            canvas.concat(animationMatrix);
        }
        
        // rotate background if need be
        if(mRotateBackground) {
            // Drawn after the transform is applied so it turns together with the icon; otherwise
            // it was drawn earlier, unrotated, by this method as by the framework.
            backgroundImage.draw(canvas);
        }
        
        // draw icon image
        iconImage.draw(canvas); 
        
        // transform canvas back
        canvas.restoreToCount(saveCount);
    }
    
    /**
     * This will make sure the icon is inside the background play location.
     *
     * @return the new bounds of the icon, centered in the background
     */
    private Rect setupBounds() {
        // get icon and background
        Drawable backgroundImage = mRotateBackground ? mTurningBackground : super.getBackground();
        // Centres the icon inside the background's padded area without changing the icon's size.
        // For example, an inner centre of (50,50) and a 20x30 icon give left 40 and top 35.
        Drawable iconImage = super.getDrawable();
        
        // get inner rectangular shape for background
        Rect backgroundBounds = getInnerBounds(backgroundImage);
        
        // get icon's boundary to do some calculations for positioning
        Rect iconBounds = iconImage.getBounds();
        
        // setup rect for bounds
        Rect b = new Rect();
        
        /* SETUP POSITION SO ICON IS INSIDE BOUNDARIES */
        // top
        b.top = (int)(backgroundBounds.centerY() - (iconBounds.height() / 2.0f));
        
        // left
        b.left = (int)(backgroundBounds.centerX() - (iconBounds.width() / 2.0f));
        
        // bottom
        b.bottom = b.top + iconBounds.height();
        
        // right
        b.right = b.left + iconBounds.width();
        
        /* UPDATE BOUNDS */
        iconImage.setBounds(b);
        
        // return bounds
        return b;
    }
    
    /**
     * Get the inner rectangular space of a drawable, if no padding is detected
     * then it just returns the bounds of the drawable.
     * 
     * @param drawable the drawable to get the inner bounds from
     * @return the bounds with padding considered (if it's there)
     */
    private Rect getInnerBounds(Drawable drawable){
        // get the original boundaries of drawable and set up inner bounding rect
        Rect paddingRect = new Rect();
        Rect innerBounds = new Rect();
        Rect bounds = drawable.getBounds();
        
        // getPadding returns false when the drawable has no padding, so the full bounds are used.
        if(!(drawable.getPadding(paddingRect))) {
            // no padding exists
            innerBounds.top = bounds.top;
            innerBounds.bottom = bounds.bottom;
            innerBounds.right = bounds.right;
            innerBounds.left = bounds.left;
        }
        else {
            /* SETUP POSITION SO ICON FITS INSIDE BOUNDARIES */
            // top
            innerBounds.top = bounds.top + paddingRect.top;
            
            // bottom
            innerBounds.bottom = bounds.bottom - paddingRect.bottom;
            
            // left
            innerBounds.left = bounds.left + paddingRect.left;
            
            // right
            innerBounds.right = bounds.right - paddingRect.right;
        }
        
        // return the inner bounds with proper padding if it exists
        return innerBounds;
    }
    
    /**
     * Angles are in degrees, from current to current + next, eased at both ends.
     */
    private RotateAnimation generateRotation(int current, int next, int duration) {
        // return value
        RotateAnimation animation = new RotateAnimation(current, current + next);
        
        // ease in and out
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        
        // set how long it runs
        animation.setDuration(duration);
        
        // return value
        return animation;
    }
}
