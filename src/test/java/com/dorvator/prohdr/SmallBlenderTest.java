package com.dorvator.prohdr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.function.IntBinaryOperator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmallBlenderTest {

	private final SmallBlender blender = new SmallBlender();

	private static final float[] NEUTRAL = { 0, 0, 0, 0, 0, 0, 255 };

	/** A mutable w x h grey picture whose level at (x, y) is f(x, y). */
	private static Bitmap grey(int w, int h, IntBinaryOperator f) {
		int[] px = new int[w * h];
		for (int i = 0; i < px.length; i++) {
			int v = Math.max(0, Math.min(255, f.applyAsInt(i % w, i / w)));
			px[i] = 0xff000000 | v * 0x010101;
		}
		return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
	}

	private static int[] pixels(Bitmap b) {
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return px;
	}

	private static int ch(int px, int shift) {
		return (px >> shift) & 255;
	}

	private static int[] slid(Bitmap in, int index, float value) {
		float[] p = NEUTRAL.clone();
		p[index] = value;
		Bitmap out = Bitmap.createBitmap(in.getWidth(), in.getHeight(), Bitmap.Config.ARGB_8888);
		new SmallBlender().sliderBitmaps(in, out, p);
		return pixels(out);
	}

	@Test
	public void neutralSlidersKeepPixelsAndEachSliderMovesTonesItsWay() {
		// a colour, a dark grey and a light grey
		int[] src = { 0xffa07850, 0xff3c3c3c, 0xffc8c8c8 };
		Bitmap in = Bitmap.createBitmap(src, 3, 1, Bitmap.Config.ARGB_8888);
		assertArrayEquals(src, slid(in, 0, 0));
		int[] px = slid(in, 0, 2);
		for (int s = 0; s < 24; s += 8)
			assertTrue("brightness", ch(px[0], s) > ch(src[0], s));
		px = slid(in, 1, 2);
		assertTrue("contrast", ch(px[1], 0) < 0x3c && ch(px[2], 0) > 0xc8);
		px = slid(in, 2, 2);
		assertTrue("saturation", ch(px[0], 16) - ch(px[0], 0) > 0xa0 - 0x50);
		px = slid(in, 3, 2);
		assertTrue("warmth", ch(px[0], 16) > 0xa0 && ch(px[0], 0) < 0x50);
		px = slid(in, 4, 2);
		assertTrue("tint", ch(px[0], 8) > 0x78 && ch(px[0], 16) < 0xa0 && ch(px[0], 0) < 0x50);
		px = slid(in, 5, 40);
		assertTrue("black level", ch(px[1], 0) < 0x3c / 2);
		px = slid(in, 6, 200);
		assertEquals("white level", 255, ch(px[2], 0));
		// in place, even on an immutable bitmap as decodeFile gives, is what an output gets
		Bitmap bm = Bitmap.createBitmap(src, 3, 1, Bitmap.Config.ARGB_8888);
		float[] p = { 1, -1, 1, -1, 1, 20, 230 };
		blender.sliderBitmapInPlace(bm, p);
		Bitmap out = Bitmap.createBitmap(3, 1, Bitmap.Config.ARGB_8888);
		blender.sliderBitmaps(in, out, p);
		assertArrayEquals(pixels(out), pixels(bm));
	}

	@Test
	public void autoSlidersWidenTheLevelsOfADullPictureAndBrightenItsDarkMean() {
		// tones only from 100 to 150, crowded at the dark end
		Bitmap dull = grey(64, 64, (x, y) -> 100 + (int) (50 * Math.pow(x / 63.0, 3)));
		float[] p = { 3, 3, 3, 3, 3, 0, 255 };
		blender.autoSliders(dull, p);
		assertTrue("black " + p[5], p[5] >= 99 && p[5] <= 105);
		assertTrue("white " + p[6], p[6] >= 145 && p[6] <= 150);
		assertTrue("brightness " + p[0], p[0] > 0);
		assertArrayEquals(new float[] { 0, 0, 0, 0 }, new float[] { p[1], p[2], p[3], p[4] }, 0);
		Bitmap out = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		blender.sliderBitmaps(dull, out, p);
		int min = 255, max = 0, sum = 0, before = 0;
		for (int px : pixels(out)) {
			min = Math.min(min, px & 255);
			max = Math.max(max, px & 255);
			sum += px & 255;
		}
		for (int px : pixels(dull))
			before += ((px & 255) - 100) * 255 / 50;
		assertTrue(min + ".." + max, min <= 5 && max >= 250);
		assertTrue("mean toward middle grey", Math.abs(sum / 4096 - 128) < Math.abs(before / 4096 - 128));
	}

	/** Random blocks of 6 pixels, the same wherever they are sampled. */
	private static int block(double x, double y) {
		int h = (int) Math.floor(x / 6) * 73856093 ^ (int) Math.floor(y / 6) * 19349663;
		h *= 0x5bd1e995;
		return (h ^ h >>> 15) & 255;
	}

	@Test
	public void alignBitmapsFindsAKnownShiftAndTurnOfADarkerCopy() {
		double sx = 9, sy = -6, th = 0.03, c = Math.cos(th), s = Math.sin(th);
		Bitmap a = grey(240, 180, (x, y) -> block(x + .5, y + .5));
		// b's pixel p shows what a has at R(-th) p - shift, at half the exposure
		Bitmap b = grey(240, 180, (x, y) -> block(c * (x + .5) + s * (y + .5) - sx,
				-s * (x + .5) + c * (y + .5) - sy) / 2);
		float[] out = new float[5];
		blender.alignBitmaps(a, b, out);
		assertEquals(sx, out[0], 1.5);
		assertEquals(sy, out[1], 1.5);
		assertEquals(th, out[2], 0.008);
		assertEquals(Math.sin(out[2]), out[3], 1e-4);
		assertEquals(Math.cos(out[2]), out[4], 1e-4);
		// no motion between equal frames
		blender.alignBitmaps(a, a, out);
		assertArrayEquals(new float[] { 0, 0, 0, 0, 1 }, out, 1e-4f);
	}

	@Test
	public void computeCropShrinksTheFrameByTheShift() {
		int[] rect = { 100, 80, 0, 0 };
		blender.computeCrop(new float[] { 0, 0, 0, 0, 1 }, rect);
		assertArrayEquals(new int[] { 0, 0, 100, 80 }, rect);
		rect = new int[] { 100, 80, 0, 0 };
		blender.computeCrop(new float[] { 10, -6, 0, 0, 1 }, rect);
		assertArrayEquals(new int[] { 0, 6, 90, 74 }, rect);
		// a turn about the top left corner cuts the left and bottom sides its tilted edges cross
		rect = new int[] { 100, 80, 0, 0 };
		blender.computeCrop(new float[] { 0, 0, 0.02f, (float) Math.sin(0.02), (float) Math.cos(0.02) }, rect);
		assertArrayEquals(new int[] { 2, 0, 97, 77 }, rect);
	}

	@Test
	public void maskMakesABlownOutPatchTransparentAndKeepsADarkOneOpaque() {
		// bright frame: blown out on the left, dark on the right; mask built as SmallHDRTask does
		Bitmap light = grey(64, 64, (x, y) -> x < 32 ? 255 : 40);
		Bitmap mask = Bitmap.createBitmap(16, 16, Bitmap.Config.ALPHA_8);
		blender.blurQuarterGrayBitmaps(light, mask);
		assertEquals(255, mask.getPixel(2, 8) >>> 24);
		assertEquals(40, mask.getPixel(13, 8) >>> 24);
		Bitmap maskcopy = Bitmap.createBitmap(64, 64, Bitmap.Config.ALPHA_8);
		Canvas canvas = new Canvas(maskcopy);
		canvas.scale(4, 4);
		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		canvas.drawBitmap(mask, 0, 0, paint);
		blender.putMaskIntoBitmap(maskcopy, light);
		assertEquals(0, light.getPixel(8, 32) >>> 24);
		assertEquals(0xff282828, light.getPixel(56, 32));
	}

	@Test
	public void computeBestAdjustmentsPicksTheNormalFrameWhereTheDarkOneAddsNothing() {
		// normal: tones 30..200, nothing clipped; dark: half of it; bright: twice it, clipped
		Bitmap normal = grey(60, 40, (x, y) -> 30 + x * 170 / 59);
		Bitmap dark = grey(60, 40, (x, y) -> (30 + x * 170 / 59) / 2);
		Bitmap bright = grey(60, 40, (x, y) -> (30 + x * 170 / 59) * 2);
		int[] indices = new int[2];
		float[] darkParams = NEUTRAL.clone(), brightParams = { 0, 1, 0, 0, 0, 0, 255 };
		blender.computeBestAdjustments(dark, normal, bright, indices, darkParams, brightParams);
		assertArrayEquals(new int[] { 1, 1 }, indices);
		assertArrayEquals(new float[] { 0, 1, 0, 0, 0, 0, 255 }, brightParams, 0);
		// the normal frame, corrected, comes near the bright one where both are well exposed,
		// and its highlights stay apart below white
		Bitmap fixed = normal.copy(Bitmap.Config.ARGB_8888, true);
		blender.sliderBitmapInPlace(fixed, darkParams);
		int[] src = pixels(normal), got = pixels(fixed), want = pixels(bright);
		int before = 0, after = 0;
		for (int x = 0; x < 60; x++)
			if ((want[x] & 255) < 240) {
				before += Math.abs((want[x] & 255) - (src[x] & 255));
				after += Math.abs((want[x] & 255) - (got[x] & 255));
			}
		assertTrue(before + " -> " + after, after < before / 2);
		assertTrue((got[50] & 255) + " < " + (got[59] & 255), (got[50] & 255) < (got[59] & 255) && (got[59] & 255) < 250);

		// a normal frame clipped where the dark one is not, and crushed where the bright one is not
		Bitmap clipped = grey(60, 40, (x, y) -> x < 10 ? 0 : x >= 50 ? 255 : 30 + x * 170 / 59);
		blender.computeBestAdjustments(dark, clipped, bright, indices, NEUTRAL.clone(), brightParams);
		assertArrayEquals(new int[] { 0, 0 }, indices);
	}
}
