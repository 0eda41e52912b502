/*
 * Applies a cross-process color curve as a texture-to-texture step. process reads the input
 * texture's pixels through a temporary framebuffer and draws them through a color matrix on a
 * Canvas. It then uploads the result into the output texture and sets that texture's parameters.
 */
package com.jalvito.filterpacks.imageproc;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.jalvito.image.effects.GLToolbox;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Cross-process look: harder red and green, blue lifted in the shadows and cut in the
 * highlights. Runs on the GL thread: reads the input texture, filters it as a Bitmap and
 * uploads the result to the output texture.
 */
public class CrossProcessFilterCustom {
	// Rows give output R, G, B, A from input R, G, B, A and an offset (0-255).
	private static final float[] CURVE = {
			1.3f, 0, 0, 0, -25,
			0, 1.2f, 0, 0, -15,
			0, 0, 0.8f, 0, 40,
			0, 0, 0, 1, 0 };

	/**
	 * For example, red 200 becomes 1.3 * 200 - 25 = 235, blue 0 becomes 40 and blue 255 becomes
	 * 244; values past 255 clamp.
	 */
	public void process(int inputTexId, int width, int height, int outputTexId) {
		// Read the input texture through a framebuffer. Row 0 read is row 0 of the uploaded bitmap.
		int[] fbo = new int[1];
		GLES20.glGenFramebuffers(1, fbo, 0);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0]);
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
				GLES20.GL_TEXTURE_2D, inputTexId, 0);
		// Four bytes per RGBA pixel, so 640x480 needs 1,228,800 bytes.
		ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
		GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
		// Rebinding 0 before deleting the framebuffer leaves the default target bound for whatever
		// draws next.
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		GLES20.glDeleteFramebuffers(1, fbo, 0);

		// ARGB_8888 keeps its pixels as R, G, B, A bytes, the same order GL returns.
		Bitmap src = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// copyPixelsFromBuffer starts at the buffer's current position, so the position is reset
		// to 0 first.
		pixels.rewind();
		src.copyPixelsFromBuffer(pixels);

		Bitmap dst = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(CURVE)));
		new Canvas(dst).drawBitmap(src, 0, 0, paint);
		// src is no longer needed once it has been drawn into dst.
		src.recycle();

		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, outputTexId);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, dst, 0);
		// Applies filtering and wrapping to outputTexId, since that is the texture bound just
		// above.
		GLToolbox.initTexParams();
		// texImage2D has already copied the pixels into GL, so dst can be freed.
		dst.recycle();
	}
}
