/*
 * Robolectric tests that build the control views on their own, with a plain Activity as context
 * and a hand-made attribute set for the range bars. Helpers give a view an exact size, draw it
 * into a bitmap and send it touches at mid-height through dispatchTouchEvent. Drawing is how the
 * tests make a view run its draw pass, including the animated ones after the main looper's clock
 * has been moved on.
 */
package com.dorvator.prohdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.LinearLayout;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The turning bar button and the range bars, each on its own. */
@RunWith(RobolectricTestRunner.class)
public class CameraControlsTest {
	Activity a;

	@Before
	public void context() {
		// setup() runs create, start and resume, so the activity is a usable context with
		// resources and a looper.
		a = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** A range bar's attributes: exposure indexes -4..4 and its two thumbs. */
	static AttributeSet bar() {
		return Robolectric.buildAttributeSet()
				.addAttribute(R.attr.minThumbDrawable, "@drawable/ic_menu_show")
				.addAttribute(R.attr.maxThumbDrawable, "@drawable/ic_menu_hide")
				.addAttribute(R.attr.minValue, "-4")
				.addAttribute(R.attr.maxValue, "4").build();
	}

	/**
	 * EXACTLY specs force a w x h size; layout at the origin then sets getWidth and getHeight,
	 * which drawn and touch both read.
	 */
	static void layout(View v, int w, int h) {
		v.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
	}

	static Bitmap drawn(View v) {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	static void touch(View v, int action, float x) {
		long t = SystemClock.uptimeMillis();
		// Meta state 0 and y at half the height, so the touch lands on the bar's track whatever x
		// is.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, v.getHeight() / 2f, 0));
	}

	@Test
	public void hdrGroupForwardsTheBarsThumbsAndTheBarNarrows() {
		HdrGroup g = new HdrGroup(a, bar());
		// 99 lies outside -4..4, so the equality check below fails if the listener is never
		// called.
		final int[] max = { 99 };
		g.setOnHdrGroupChangeListener(new HdrGroup.OnHdrGroupChangeListener() {
			public void onHdrStateChanged(HdrGroup hdrgroup, HdrGroup.HdrMode mode) {
			}

			public void onMinExposureChanged(HdrGroup hdrgroup, int exposureIndex, boolean fromUser) {
			}

			public void onMaxExposureChanged(HdrGroup hdrgroup, int exposureIndex, boolean fromUser) {
				max[0] = exposureIndex;
			}
		});
		RangeSeekBar r = g.mManualBar;
		// 500 x 80 inside a 600 x 100 group, so the bar has a known width to drag across.
		r.setLayoutParams(new LinearLayout.LayoutParams(500, 80));
		layout(g, 600, 100);
		// The max thumb starts at 4, the right end, so the press goes just inside the right edge;
		// moving to three quarters of the width is about 2 on -4..4, ignoring the thumbs' inset,
		// hence only "< 4" is asserted.
		touch(r, MotionEvent.ACTION_DOWN, r.getWidth() - 2);
		touch(r, MotionEvent.ACTION_MOVE, r.getWidth() * 3 / 4);
		touch(r, MotionEvent.ACTION_UP, r.getWidth() * 3 / 4);
		assertTrue("moved to " + r.getMaxProgress(), r.getMaxProgress() < 4);
		assertEquals(r.getMaxProgress(), max[0]);

		// Whatever value under 4 the drag left, narrowing to -2..2 and drawing once must leave the
		// max thumb at 2.
		r.setRange(-2, 2);
		drawn(r);
		assertEquals(2, r.getMaxProgress());
	}

	@Test
	public void anUprightBarIsAsLongAsItsSlot() {
		RotateRangeSeekBar r = new RotateRangeSeekBar(a, bar());
		// At 90 degrees the bar stands upright, so its length runs along the 400 px height of the
		// 60 x 400 slot.
		r.updateOrientation(90);
		r.measure(MeasureSpec.makeMeasureSpec(60, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
		assertEquals(400, r.getMeasuredHeight());
	}

	@Test
	public void aTurningBackgroundIsDrawnOnlyTurned() {
		RotateIconButton b = new RotateIconButton(a);
		b.setBackgroundDrawable(new ColorDrawable(Color.RED));
		ShapeDrawable icon = new ShapeDrawable();
		icon.setIntrinsicWidth(20);
		icon.setIntrinsicHeight(20);
		b.setImageDrawable(icon);
		layout(b, 100, 100);
		// The turn starts only after background rotation is enabled.
		b.enableBackgroundRotation();
		b.updateOrientation(90, 1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the animation clock moves on
		// One frame after 100 ms and another 500 ms later; the second frame is the one the corner
		// checks read.
		drawn(b);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		Bitmap half = drawn(b);
		// halfway through the quarter turn the square leaves its corners bare, and covers its middle
		assertEquals(0, half.getPixel(2, 2));
		assertEquals(Color.RED, half.getPixel(50, 5));
	}
}
