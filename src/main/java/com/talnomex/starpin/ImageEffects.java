/*
 * Lets the user preview filters on a photo and pass the filtered copy on. The photo path comes
 * from the "URL" extra and is decoded once in onCreate. A GLSurfaceView then renders the photo on
 * the GL thread: the first frame creates the effect context and uploads the photo to texture 0,
 * and each later frame with an effect selected builds that effect and renders it into texture 1.
 * Each rendered frame is also mirrored into an ImageView on the UI thread. Taps, swipes and menu
 * items only change mCurrentEffect and request a render. Next saves the last frame as a JPEG
 * beside the source file and pushes the share screen onto the parent tab group.
 */
package com.talnomex.starpin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.Toast;

import com.jalvito.effect.Effect;
import com.jalvito.effect.EffectContext;
import com.jalvito.effect.EffectFactory;
import com.jalvito.image.effects.GLToolbox;
import com.jalvito.image.effects.TextureRenderer;
import com.jalvito.util.OnSwipeTouchListener;
import com.jalvito.view.GLSurfaceViewOwn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.IntBuffer;
import java.util.Calendar;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

@SuppressLint("NewApi")
public class ImageEffects extends Activity implements GLSurfaceView.Renderer {
	private int mImageWidth;
	private int mImageHeight;
	/**
	 * Index 0 holds the source photo and index 1 receives the effect output.
	 */
	private int[] mTextures = new int[2];
	private EffectContext mEffectContext;
	private Effect mEffect;
	private TextureRenderer mTexRenderer = new TextureRenderer();
	/**
	 * Cleared on every resume and pause so the next onDrawFrame rebuilds the effect context and
	 * textures, since the GL context may be lost while paused.
	 */
	private boolean mInitialized = false;
	private Context con;
	private ImageView effectView;
	private HorizontalScrollView scrollEffect;

	/**
	 * A view id from effectIds or the options menu; R.id.normal means no effect.
	 */
	int mCurrentEffect;
	Bitmap bitmap;

	String fileUrl;
	GL10 gl;

	int width;
	int height;

	/**
	 * The order here is the swipe order, and each index times a button's width is the scroll
	 * offset used to bring that button into view.
	 */
	int[] effectIds = { R.id.normal, R.id.e02, R.id.e17,
			R.id.aqua, R.id.crossprocess_skiba,
			R.id.purple_green, R.id.six,
			R.id.yellow_red, R.id.lomo, R.id.crossprocces,
			R.id.brightness, R.id.sepia, R.id.grayscale, R.id.saturation,
			R.id.vintage };

	private GLSurfaceViewOwn mEffectView;

	/**
	 * Only marks the new button; clearing the old border is left to the caller, as onClickEffect
	 * does.
	 */
	public void setCurrentEffect(int effect) {
		mCurrentEffect = effect;

		findViewById(mCurrentEffect).setBackgroundResource(R.drawable.border);
	}

	/**
	 * Reads y+h rows starting at row 0 into b, and keeps the first h of them in bt.
	 */
	public static Bitmap savePixels(int x, int y, int w, int h, GL10 gl) {
		int b[] = new int[w * (y + h)];
		int bt[] = new int[w * h];
		IntBuffer ib = IntBuffer.wrap(b);
		ib.position(0);
		gl.glReadPixels(x, 0, w, y + h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);

		for (int i = 0, k = 0; i < h; i++, k++) {
			// remember, that OpenGL bitmap is incompatible with Android
			// bitmap
			// and so, some
			// correction need.
			for (int j = 0; j < w; j++) {
				// Swaps bits 16-23 with bits 0-7 and keeps alpha and green, so 0xFF112233 gives pb
				// 0x11 and pr 0x330000, and becomes 0xFF332211.
				int pix = b[i * w + j];
				int pb = (pix >> 16) & 0xff;
				int pr = (pix << 16) & 0x00ff0000;
				int pix1 = (pix & 0xff00ff00) | pr | pb;
				// Row k goes to row h-k-1, which flips the image, since GL rows start at the
				// bottom.
				bt[(h - k - 1) * w + j] = pix1;
			}
		}

		return Bitmap.createBitmap(bt, w, h, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Uses the surface size saved by onSurfaceChanged, so it only works once the surface exists.
	 */
	public Bitmap savePixels(GL10 gl) {
		int b[] = new int[width * height];
		IntBuffer ib = IntBuffer.wrap(b);
		ib.position(0);
		gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE,
				ib);
		Bitmap glbitmap = Bitmap.createBitmap(b, width, height,
				Bitmap.Config.ARGB_4444);
		b = null;
		// Create a paint object that swaps the red and blue channels
		Paint swapPaint = new Paint();
		// The first row makes output red from input blue, the third makes output blue from input
		// red, and green and alpha pass unchanged.
		ColorMatrix cm = new ColorMatrix(new float[] { 0, 0, 1, 0, 0, 0, 1, 0, 0,
				0,
				1, 0, 0, 0, 0, 0, 0, 0, 1, 0 });
		swapPaint.setColorFilter(new ColorMatrixColorFilter(cm));

		// Create a bitmap the size of the scene view.
		Bitmap bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);

		// Create a canvas to draw into the new bitmap.
		Canvas canvas = new Canvas(bitmap);

		// Draw the scene bitmap into the new bitmap with the paint applied.
		canvas.drawBitmap(glbitmap, 0, 0, swapPaint);

		glbitmap = null;

		// flip vertically, the GL pixels are read upside down
		Matrix flip = new Matrix();
		// createBitmap with this matrix also moves the result back into view, so the flipped image
		// starts at the origin.
		flip.preScale(1.0f, -1.0f);
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), flip, true);

		return bitmap;
	}

	public void initHeader(final Activity activity) {
		backBtn = (Button) activity.findViewById(R.id.button_reject);
		nextBtn = (Button) activity.findViewById(R.id.button_next);

		nextBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saves what was last rendered, so the file holds the effect as it was previewed.
				Bitmap toSave = mTexRenderer.lastFrame;
				// Replaces the file's extension, whatever its case or type, so "/a/b.jpg" and
				// "/a/b.PNG" become "/a/b_filter.jpg"; the source is never written over.
				String outputfileUrl = fileUrl.replaceFirst("(\\.\\w+)?$", "_filter.jpg");

				FileOutputStream fos = null;
				try {
					Calendar cal = Calendar.getInstance();
					long timeInMillis = cal.getTimeInMillis();
					fos = new FileOutputStream(new File(outputfileUrl));

					toSave.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
					// Not written, or not in full: the share screen would get no picture.
					Toast.makeText(ImageEffects.this, R.string.error_save_photo,
							Toast.LENGTH_LONG).show();
					return;
				}

				// The cast assumes this activity runs inside a TabActivityGroup, and the pushed
				// screen gets the new file's path, not the source's.
				Intent i = new Intent(ImageEffects.this, PlacesListActivity.class);
				i.putExtra("URL", outputfileUrl);

				((TabActivityGroup) ((Activity) con).getParent()).push("Share",
						i);
			}
		});

		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				finish();
			}
		});
	}

	private Button backBtn;
	private Button nextBtn;

	@Override
	public void onResume() {
		super.onResume();

		// Reset before the GL view resumes, so the first frame after resuming finds it false.
		mInitialized = false;

		mEffectView.onResume();

	}

	public void onPause() {
		super.onPause();

		mInitialized = false;

		mEffectView.onPause();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.effects);

		con = this;

		fileUrl = getIntent().getStringExtra("URL");

		// The decoded bitmap is kept for loadTextures, which uploads it on the GL thread later.
		bitmap = BitmapFactory.decodeFile(fileUrl);
		mImageWidth = bitmap.getWidth();
		mImageHeight = bitmap.getHeight();

		scrollEffect = (HorizontalScrollView) findViewById(R.id.scrollEffects);

		effectView = (ImageView) findViewById(R.id.effectsviewTest);
		effectView.setOnTouchListener(new OnSwipeTouchListener() {
			@Override
			public void onSwipeTop() {
			}

			@Override
			public void onSwipeRight() {
				swipeEffect(false);
			}

			@Override
			public void onSwipeLeft() {
				swipeEffect(true);
			}

			@Override
			public void onSwipeBottom() {
			}

		});

		mEffectView = (GLSurfaceViewOwn) findViewById(R.id.effectsview);
		// Sizes the GL view to the photo's pixel size, so one texel maps to one view pixel.
		mEffectView.setLayoutParams(new FrameLayout.LayoutParams(bitmap
				.getWidth(), bitmap.getHeight()));

		// Must come before setRenderer, which fixes the context version for the view.
		mEffectView.setEGLContextClientVersion(2);
		mEffectView.setRenderer(this);
		// Frames are drawn only on requestRender or when the surface changes, so each effect
		// change must request a render.
		mEffectView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

		mCurrentEffect = R.id.normal;

		findViewById(mCurrentEffect).setBackgroundResource(R.drawable.border);

		initHeader(this);
	}

	/**
	 * Runs on the GL thread. Texture 1 gets its name here, but its pixels are written later by the
	 * effect.
	 */
	private void loadTextures() {
		// Generate textures
		GLES20.glGenTextures(2, mTextures, 0);

		// Load input bitmap
		mTexRenderer.updateTextureSize(mImageWidth, mImageHeight);

		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[0]);

		// Uploads the photo into texture 0, which is bound on the line above.
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

		// Set texture parameters
		GLToolbox.initTexParams();
	}

	/**
	 * Releases the previous effect before making a new one. onDrawFrame calls this on every frame
	 * that has an effect selected, so the effect is rebuilt, and any overlay bitmap decoded again,
	 * on every draw.
	 */
	private void initEffect() {
		EffectFactory effectFactory = mEffectContext.getFactory();
		if (mEffect != null) {
			mEffect.release();
		}

		/**
		 * Initialize the correct effect based on the selected menu/action item
		 */

		switch (mCurrentEffect) {
		// The seven overlay cases share one effect class and differ only in the drawable they pass
		// as "bitmap".
		case R.id.e02: {
			mEffect = effectFactory.createEffect("com.jalvito.effect.effects.BitmapOverlayEffect");

			Bitmap overlayBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.e02);

			mEffect.setParameter("bitmap", overlayBitmap);
			break;
		}

		case R.id.e17: {
			mEffect = effectFactory.createEffect("com.jalvito.effect.effects.BitmapOverlayEffect");

			Bitmap overlayBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.e17);

			mEffect.setParameter("bitmap", overlayBitmap);
			break;
		}
		
		case R.id.aqua: {
			mEffect = effectFactory.createEffect("com.jalvito.effect.effects.BitmapOverlayEffect");

			Bitmap overlayBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.aqua);

			mEffect.setParameter("bitmap", overlayBitmap);
			break;
		}
		
		case R.id.crossprocess_skiba: {
			mEffect = effectFactory.createEffect("com.jalvito.effect.effects.BitmapOverlayEffect");

			Bitmap overlayBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.crossprocess);

			mEffect.setParameter("bitmap", overlayBitmap);
			break;
		}
		
		case R.id.purple_green: {
			mEffect = effectFactory.createEffect("com.jalvito.effect.effects.BitmapOverlayEffect");

			Bitmap overlayBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.purple_green);

			mEffect.setParameter("bitmap", overlayBitmap);
			break;
		}
		
		case R.id.six: {
			mEffect = effectFactory.createEffect("com.jalvito.effect.effects.BitmapOverlayEffect");

			Bitmap overlayBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.six);

			mEffect.setParameter("bitmap", overlayBitmap);
			break;
		}
		
		case R.id.yellow_red: {
			mEffect = effectFactory.createEffect("com.jalvito.effect.effects.BitmapOverlayEffect");

			Bitmap overlayBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.yellow_red);

			mEffect.setParameter("bitmap", overlayBitmap);
			break;
		}
		
		case R.id.lomo: {
			mEffect = effectFactory.createEffect("com.jalvito.effect.effects.LomoishEffect");
			break;
		}

		case R.id.crossprocces: {
			mEffect = effectFactory.createEffect("com.jalvito.effect.effects.CrossProcessEffect");

			break;
		}

		case R.id.brightness: {
			mEffect = effectFactory.createEffect("com.jalvito.effect.effects.BlackWhiteEffect");
			// Applied under the brightness button with black 0.1 and white 0.7.
			mEffect.setParameter("black", .1f);
			mEffect.setParameter("white", .7f);
			break;
		}

		case R.id.vintage: {
			mEffect = effectFactory.createEffect("com.jalvito.effect.effects.VignetteEffect");
			mEffect.setParameter("scale", .5f);
			break;
		}

		case R.id.sepia: {
			mEffect = effectFactory.createEffect("com.jalvito.effect.effects.SepiaEffect");
			break;
		}

		case R.id.grayscale: {
			mEffect = effectFactory.createEffect("com.jalvito.effect.effects.GrayscaleEffect");
			break;
		}

		case R.id.saturation: {
			mEffect = effectFactory.createEffect("com.jalvito.effect.effects.SaturateEffect");
			mEffect.setParameter("scale", .5f);
			break;
		}

		}

	}

	private void applyEffect() {
		// Reads texture 0 at the photo's size and writes the result into texture 1.
		mEffect.apply(mTextures[0], mImageWidth, mImageHeight, mTextures[1]);
	}

	private void renderResult() {
		// Without an effect, texture 1 holds no output, so the source texture is drawn instead.
		if (mCurrentEffect != R.id.normal) {
			mTexRenderer.renderTexture(mTextures[1]);
		} else {
			mTexRenderer.renderTexture(mTextures[0]);
		}

		if (mTexRenderer.lastFrame != null)
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					effectView.setImageBitmap(mTexRenderer.lastFrame);

				}
			});
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		if (mTexRenderer != null) {
			// Gives the renderer the surface size it draws into.
			mTexRenderer.updateViewSize(width, height);

			// Saved for savePixels and shared with the view, which reads the same size and
			// context.
			this.gl = gl;

			mEffectView.gl = gl;

			mEffectView.width = width;
			mEffectView.height = height;

			this.width = width;
			this.height = height;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		setCurrentEffect(item.getItemId());
		mEffectView.requestRender();
		return true;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		if (!mInitialized) {
			// Only need to do this once
			mEffectContext = EffectContext.createWithCurrentGlContext();
			mTexRenderer.init();
			loadTextures();
			mInitialized = true;
		}

		if (mCurrentEffect != R.id.normal) {
			// if an effect is chosen initialize it and apply it to the texture
			initEffect();
			applyEffect();
		}

		renderResult();

	}

	/**
	 * Moves one step through effectIds. A left swipe goes to the next effect and a right swipe to
	 * the previous one. Nothing happens at either end, or when the current id is not in the array.
	 */
	public void swipeEffect(boolean next) {
		for (int i = 0; i < effectIds.length; i++) {
			if (effectIds[i] == mCurrentEffect) {
				if (next) {
					if (i != effectIds.length - 1) {
						View sender = findViewById(effectIds[i + 1]);
						// At index 3 with next set, this moves to effectIds[4] and scrolls to 4
						// times that button's width.
						scrollEffect.smoothScrollTo(
								sender.getWidth() * (i + 1), 0);
						onClickEffect(sender);
						return;
					}
				} else if (next == false) {
					if (i != 0) {
						View sender = findViewById(effectIds[i - 1]);
						scrollEffect.smoothScrollTo(
								sender.getWidth() * (i - 1), 0);
						onClickEffect(sender);
						return;
					}
				}
			}
		}
	}

	public void onClickEffect(View sender) {
		// Runs first, so a sender without an id (View.NO_ID is -1) removes the current highlight
		// but leaves the effect unchanged.
		findViewById(mCurrentEffect).setBackgroundDrawable(null);

		if (sender.getId() > 0) {
			setCurrentEffect(sender.getId());

			mEffectView.requestRender();
		}
	}
}
