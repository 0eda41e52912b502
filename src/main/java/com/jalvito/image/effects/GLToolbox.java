/*
 * Collects GL helpers shared by the effect code: texture parameter setup, shader compiling and
 * program linking. createProgram builds both shaders with loadShader, attaches and links them.
 * Like loadShader, it turns any failure into a RuntimeException that carries the GL info log.
 */
package com.jalvito.image.effects;

import android.opengl.GLES20;

/**
 * Small GL helpers. All of them must run on the GL thread.
 */
public class GLToolbox {

	/** Linear filtering and clamp-to-edge for the texture bound to GL_TEXTURE_2D. */
	public static void initTexParams() {
		// Linear filtering without mipmaps keeps a texture that has only level 0 complete;
		// clamp-to-edge is what GLES 2.0 requires for sides that are not powers of two.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
	}

	public static int loadShader(int shaderType, String source) {
		int shader = GLES20.glCreateShader(shaderType);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] compiled = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
		if (compiled[0] == 0) {
			String info = GLES20.glGetShaderInfoLog(shader);
			// The shader is deleted before throwing, so a failed compile leaves no shader object
			// behind.
			GLES20.glDeleteShader(shader);
			throw new RuntimeException("Could not compile shader " + shaderType + ": " + info);
		}
		return shader;
	}

	public static int createProgram(String vertexSource, String fragmentSource) {
		int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
		int pixelShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
		int program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, vertexShader);
		checkGlError("glAttachShader");
		GLES20.glAttachShader(program, pixelShader);
		checkGlError("glAttachShader");
		GLES20.glLinkProgram(program);
		int[] linkStatus = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
		if (linkStatus[0] != GLES20.GL_TRUE) {
			String info = GLES20.glGetProgramInfoLog(program);
			// The program is deleted before throwing, so a failed link leaves no program object
			// behind.
			GLES20.glDeleteProgram(program);
			throw new RuntimeException("Could not link program: " + info);
		}
		return program;
	}

	public static void checkGlError(String op) {
		// glGetError returns one pending error flag per call, so only the first pending error is
		// reported.
		int error = GLES20.glGetError();
		if (error != GLES20.GL_NO_ERROR)
			throw new RuntimeException(op + ": glError " + error);
	}
}
