/*
 * Shows a texture on the GL surface with its aspect ratio kept and copies each drawn frame into
 * lastFrame. init must run first on the GL thread to build the program and look up its handles.
 * updateTextureSize and updateViewSize each store a size and rebuild the position quad once both
 * sizes are known. renderTexture then draws to the default framebuffer with the current quad and
 * reads the viewport back.
 */
package com.jalvito.image.effects;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.talnomex.starpin.ImageEffects;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws a texture over the view, aspect-fit, and keeps the drawn frame in lastFrame. Created on any
 * thread; every other method runs on the GL thread.
 */
public class TextureRenderer {
	/**
	 * Passes positions straight through and hands each vertex's texture coordinate on to the
	 * fragment shader.
	 */
	private static final String VERTEX_SHADER =
			"attribute vec4 a_position;\n" +
			"attribute vec2 a_texcoord;\n" +
			"varying vec2 v_texcoord;\n" +
			"void main() {\n" +
			"  gl_Position = a_position;\n" +
			"  v_texcoord = a_texcoord;\n" +
			"}\n";

	/**
	 * Samples the bound texture without changing its colors.
	 */
	private static final String FRAGMENT_SHADER =
			"precision mediump float;\n" +
			"uniform sampler2D tex_sampler;\n" +
			"varying vec2 v_texcoord;\n" +
			"void main() {\n" +
			"  gl_FragColor = texture2D(tex_sampler, v_texcoord);\n" +
			"}\n";

	// Triangle strip bottom-left, bottom-right, top-left, top-right. Texture row 0 is the
	// bitmap's top row, so t = 0 goes to the top.
	private static final float[] TEX_VERTICES = { 0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f };

	/** Last rendered frame, upright. */
	public Bitmap lastFrame;

	private int mProgram;
	private int mTexSamplerHandle;
	private int mTexCoordHandle;
	private int mPosCoordHandle;

	private FloatBuffer mTexVertices = floatBuffer(TEX_VERTICES);
	/**
	 * Starts as the full view, from -1 to 1 on both axes, until computeOutputVertices has all four
	 * sizes.
	 */
	private FloatBuffer mPosVertices = floatBuffer(new float[] { -1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f });

	private int mViewWidth;
	private int mViewHeight;
	private int mTexWidth;
	private int mTexHeight;

	public void init() {
		// Throws if compiling or linking fails, which leaves the handles unset.
		mProgram = GLToolbox.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
		mTexSamplerHandle = GLES20.glGetUniformLocation(mProgram, "tex_sampler");
		mTexCoordHandle = GLES20.glGetAttribLocation(mProgram, "a_texcoord");
		mPosCoordHandle = GLES20.glGetAttribLocation(mProgram, "a_position");
	}

	public void updateTextureSize(int texWidth, int texHeight) {
		mTexWidth = texWidth;
		mTexHeight = texHeight;
		computeOutputVertices();
	}

	public void updateViewSize(int viewWidth, int viewHeight) {
		mViewWidth = viewWidth;
		mViewHeight = viewHeight;
		computeOutputVertices();
	}

	public void renderTexture(int texId) {
		// Binding framebuffer 0 sends the draw to the window surface even when an effect has left
		// its own framebuffer bound.
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		GLES20.glUseProgram(mProgram);
		GLToolbox.checkGlError("glUseProgram");

		GLES20.glViewport(0, 0, mViewWidth, mViewHeight);
		GLES20.glDisable(GLES20.GL_BLEND);

		// These are client-side arrays read at draw time, so the buffers must stay direct and
		// positioned at 0.
		GLES20.glVertexAttribPointer(mTexCoordHandle, 2, GLES20.GL_FLOAT, false, 0, mTexVertices);
		GLES20.glEnableVertexAttribArray(mTexCoordHandle);
		GLES20.glVertexAttribPointer(mPosCoordHandle, 2, GLES20.GL_FLOAT, false, 0, mPosVertices);
		GLES20.glEnableVertexAttribArray(mPosCoordHandle);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId);
		// Sampler unit 0 matches the texture unit activated above.
		GLES20.glUniform1i(mTexSamplerHandle, 0);

		// Clearing to opaque black fills the bars left outside the fitted quad.
		GLES20.glClearColor(0f, 0f, 0f, 1f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

		// Read the frame back; savePixels flips the bottom-up GL rows.
		GL10 gl = (GL10) ((EGL10) EGLContext.getEGL()).eglGetCurrentContext().getGL();
		// Replaced on every call, so it holds only the newest frame.
		lastFrame = ImageEffects.savePixels(0, 0, mViewWidth, mViewHeight, gl);
	}

	/** Scales the quad so the texture keeps its aspect ratio inside the view. */
	private void computeOutputVertices() {
		// Skipped until the texture and view sizes are all non-zero, which also avoids dividing by
		// zero.
		if (mTexWidth == 0 || mTexHeight == 0 || mViewWidth == 0 || mViewHeight == 0)
			return;
		// Example: a 1080x1920 view with a 1000x1000 texture gives 0.5625, so y becomes 0.5625 and
		// the quad spans the full width and 56% of the height; a 1920x1080 view gives 1.78, so x
		// becomes 0.5625.
		float relativeAspect = ((float) mViewWidth / mViewHeight) / ((float) mTexWidth / mTexHeight);
		float x = 1f, y = 1f;
		if (relativeAspect > 1f)
			x = 1f / relativeAspect;
		else
			y = relativeAspect;
		mPosVertices = floatBuffer(new float[] { -x, -y, x, -y, -x, y, x, y });
	}

	private static FloatBuffer floatBuffer(float[] values) {
		FloatBuffer fb = ByteBuffer.allocateDirect(values.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		// The position is reset to 0 after put, since GL reads from the buffer's current position.
		fb.put(values).position(0);
		return fb;
	}
}
