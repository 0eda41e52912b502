/*
 * GLSurfaceView with three public fields that a renderer writes. Until it does, gl is null and
 * width and height are 0.
 */
package com.jalvito.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import javax.microedition.khronos.opengles.GL10;

/**
 * GLSurfaceView that carries the GL context and surface size, set by its renderer
 * (ImageEffects.onSurfaceChanged) on the GL thread.
 */
public class GLSurfaceViewOwn extends GLSurfaceView {

	public GL10 gl;
	public int width;
	public int height;

	public GLSurfaceViewOwn(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
