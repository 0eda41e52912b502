/*
 * Builds the photo filters for the camera screens from Android color matrices. Each filter
 * composes a ColorMatrix, often with the contrast helper concatenated after the base matrix. It
 * then hands the matrix to applyColorMatrix, which draws the source through a
 * ColorMatrixColorFilter onto a fresh bitmap of the same size. changeToLomo then paints a vignette
 * onto that copy.
 */
package com.jalvito.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;

/**
 * Photo filters for the camera screens. Every method returns a new bitmap and leaves the input
 * untouched, since callers go on using (and later recycle) the input.
 */
public class CameraUtils {

	/**
	 * Scaled copy; height comes before width. A same-size request still gives a new bitmap.
	 */
	public static Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
		Bitmap result = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
		Matrix matrix = new Matrix();
		// The x and y factors are separate, so a request with another aspect ratio stretches the
		// image: 400x300 to 200x200 scales x by 0.5 and y by 0.667.
		matrix.postScale((float) newWidth / bm.getWidth(), (float) newHeight / bm.getHeight());
		Canvas canvas = new Canvas(result);
		// The filter flag samples bilinearly, which smooths the result when scaling down.
		canvas.drawBitmap(bm, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
		return result;
	}

	/** Stronger colours and darkened corners. */
	public static Bitmap changeToLomo(Bitmap bm, Context context) {
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(1.6f);
		cm.postConcat(contrast(1.2f));
		// postConcat applies the contrast after the saturation, so contrast acts on the already
		// strengthened colors.
		Bitmap result = applyColorMatrix(bm, cm);

		int w = result.getWidth();
		int h = result.getHeight();
		// Half the diagonal reaches the corners: a 300x400 image gives a radius of 250, so the
		// darkening ends exactly at the corners.
		float radius = (float) Math.sqrt(w * w + h * h) / 2f;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Transparent for the inner 55% of the radius, then fading to mostly black at the edge;
		// CLAMP keeps that edge color beyond the radius.
		paint.setShader(new RadialGradient(w / 2f, h / 2f, radius,
				new int[] { 0x00000000, 0x00000000, 0xB0000000 },
				new float[] { 0f, 0.55f, 1f }, Shader.TileMode.CLAMP));
		new Canvas(result).drawRect(0, 0, w, h, paint);
		return result;
	}

	/** High-contrast black and white. */
	public static Bitmap stark(Bitmap bm, Context context) {
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0f);
		// Saturation 0 makes the image grey first, then contrast 2 pushes the greys apart: 128
		// stays 128, 192 becomes 256 and clamps to 255, and 64 becomes 0.
		cm.postConcat(contrast(2f));
		return applyColorMatrix(bm, cm);
	}

	/** Sepia tone with lowered contrast. */
	public static Bitmap vintage(Bitmap bm, Context context) {
		ColorMatrix cm = new ColorMatrix(new float[] {
				0.393f, 0.769f, 0.189f, 0, 0,
				0.349f, 0.686f, 0.168f, 0, 0,
				0.272f, 0.534f, 0.131f, 0, 0,
				0, 0, 0, 1, 0 });
		// Contrast 0.8 pulls values towards mid grey: 0 becomes 25.6 and 255 becomes 229.6.
		cm.postConcat(contrast(0.8f));
		return applyColorMatrix(bm, cm);
	}

	/** Mostly desaturated and faded towards grey. */
	public static Bitmap worn(Bitmap bm, Context context) {
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0.3f);
		// Scales each channel to 75% and adds 45, so black becomes 45 and white becomes 236.25, a
		// faded range.
		cm.postConcat(new ColorMatrix(new float[] {
				0.75f, 0, 0, 0, 45,
				0, 0.75f, 0, 0, 45,
				0, 0, 0.75f, 0, 45,
				0, 0, 0, 1, 0 }));
		return applyColorMatrix(bm, cm);
	}

	/** Rotates the hue by the given degrees. */
	public static Bitmap tintImage(Bitmap bm, int degree) {
		double rad = Math.toRadians(degree);
		float cos = (float) Math.cos(rad);
		float sin = (float) Math.sin(rad);
		float lr = 0.213f, lg = 0.715f, lb = 0.072f;
		// At 0 degrees cos is 1 and sin is 0, so the first row reduces to 1, 0, 0 and the whole
		// matrix is identity; other angles mix the channels.
		ColorMatrix cm = new ColorMatrix(new float[] {
				lr + cos * (1 - lr) - sin * lr, lg - cos * lg - sin * lg, lb - cos * lb + sin * (1 - lb), 0, 0,
				lr - cos * lr + sin * 0.143f, lg + cos * (1 - lg) + sin * 0.140f, lb - cos * lb - sin * 0.283f, 0, 0,
				lr - cos * lr - sin * (1 - lr), lg - cos * lg + sin * lg, lb + cos * (1 - lb) + sin * lb, 0, 0,
				0, 0, 0, 1, 0 });
		return applyColorMatrix(bm, cm);
	}

	/**
	 * Multiplies one channel by (1 + percent): type 1 red, 2 green, 3 blue.
	 */
	public static Bitmap boost(Bitmap bm, int type, float percent) {
		float f = 1 + percent;
		ColorMatrix cm = new ColorMatrix();
		// Any other type leaves the identity matrix, so the result is an unchanged copy; type 1
		// with percent 0.2 multiplies red by 1.2, so 200 becomes 240.
		if (type == 1)
			cm.setScale(f, 1, 1, 1);
		else if (type == 2)
			cm.setScale(1, f, 1, 1);
		else if (type == 3)
			cm.setScale(1, 1, f, 1);
		return applyColorMatrix(bm, cm);
	}

	/** Warmer (more red and yellow) and brighter. */
	public static Bitmap sunnyside(Context context, Bitmap bm) {
		// For example, red 100 becomes 140, green 100 becomes 125 and blue 100 becomes 85.
		ColorMatrix cm = new ColorMatrix(new float[] {
				1.2f, 0, 0, 0, 20,
				0, 1.1f, 0, 0, 15,
				0, 0, 0.85f, 0, 0,
				0, 0, 0, 1, 0 });
		return applyColorMatrix(bm, cm);
	}

	/** Contrast around mid grey: c > 1 raises, c < 1 lowers. */
	private static ColorMatrix contrast(float c) {
		// The offset is chosen so that 128 maps to itself: c * 128 + (1 - c) * 128 = 128.
		float t = (1 - c) * 128f;
		return new ColorMatrix(new float[] {
				c, 0, 0, 0, t,
				0, c, 0, 0, t,
				0, 0, c, 0, t,
				0, 0, 0, 1, 0 });
	}

	private static Bitmap applyColorMatrix(Bitmap bm, ColorMatrix cm) {
		// Always a new ARGB_8888 bitmap, whatever the input's config, so the caller's bitmap is
		// never drawn on.
		Bitmap result = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(cm));
		new Canvas(result).drawBitmap(bm, 0, 0, paint);
		return result;
	}
}
