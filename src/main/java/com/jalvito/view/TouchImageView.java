/*
 * One Matrix holds the image transform. fitImage resets it to the centred fit, a pinch posts a
 * scale about the fingers' focus, and a one-finger drag posts a translation; fixTranslation clamps
 * after each change and setImageMatrix then applies it. saveScale is the zoom on top of the fit,
 * so 1 means unzoomed, and drags move the image only above 1.
 */
package com.jalvito.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView with pinch zoom (1x to MAX_SCALE over the fitted image) and dragging while zoomed.
 * The image is fitted to the view, centred, whenever it or the view size changes.
 */
public class TouchImageView extends ImageView {

	/** Told when the image goes from unzoomed to zoomed and back (a pager locks paging then). */
	public interface OnViewPagerEnableListener {
		void onChange(boolean isZoomed);
	}

	private static final float MAX_SCALE = 3f;

	private Matrix matrix;
	private ScaleGestureDetector scaleDetector;
	private OnViewPagerEnableListener zoomedListener;
	/**
	 * Zoom relative to the fitted image, kept within 1..MAX_SCALE by onScale and reset to 1 by
	 * fitImage.
	 */
	private float saveScale = 1f;
	private boolean zoomed = false;
	/**
	 * Last position of the dragging finger, the base for each move's delta.
	 */
	private float lastX, lastY;

	public TouchImageView(Context context) {
		super(context);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		matrix = new Matrix();
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		// The MATRIX scale type is needed for setImageMatrix to take effect.
		setScaleType(ScaleType.MATRIX);
		// The view has no size yet during construction, so this only sets the identity matrix and
		// the unzoomed state.
		fitImage();
	}

	public void setZoomedListener(OnViewPagerEnableListener listener) {
		this.zoomedListener = listener;
	}

	/** Back to the fitted, unzoomed image. */
	public void scaleToDefault() {
		fitImage();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// called from the ImageView constructor before init
		if (matrix != null)
			fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A new view size refits the image and drops any zoom.
		fitImage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees every event first, so isInProgress below already reflects this event.
		scaleDetector.onTouchEvent(event);

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// the finger left on the screen goes on dragging from where it is
			int remaining = event.getActionIndex() == 0 ? 1 : 0;
			lastX = event.getX(remaining);
			lastY = event.getY(remaining);
			break;
		case MotionEvent.ACTION_MOVE:
			// Skipped during a pinch and with several fingers down, so a pinch does not also pan.
			if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
				float x = event.getX();
				float y = event.getY();
				if (saveScale > 1f) {
					matrix.postTranslate(x - lastX, y - lastY);
					fixTranslation();
					setImageMatrix(matrix);
				}
				// Updated even when unzoomed, so a drag that goes on after a zoom starts from the
				// finger's real position and does not jump.
				lastX = x;
				lastY = y;
			}
			break;
		}
		// Every event is consumed, so the whole gesture comes here unless a parent intercepts it.
		return true;
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// The factor is clamped so the total stays in 1..MAX_SCALE: at saveScale 2.5 a factor
			// of 1.6 would give 4, so it becomes 3/2.5 = 1.2; at 1.5 a factor of 0.5 would give
			// 0.75, so it becomes 1/1.5, about 0.67.
			float factor = detector.getScaleFactor();
			float newScale = saveScale * factor;
			if (newScale > MAX_SCALE) {
				factor = MAX_SCALE / saveScale;
				newScale = MAX_SCALE;
			} else if (newScale < 1f) {
				factor = 1f / saveScale;
				newScale = 1f;
			}
			saveScale = newScale;
			// Scaling about the focus point keeps the spot between the fingers still on screen.
			matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
			fixTranslation();
			setImageMatrix(matrix);
			// Crossing 1 in either direction reaches the listener through setZoomed.
			setZoomed(saveScale > 1f);
			return true;
		}
	}

	/** Fits the drawable inside the view, centred, at zoom 1. */
	private void fitImage() {
		matrix.reset();
		saveScale = 1f;
		Drawable d = getDrawable();
		int vw = getWidth();
		int vh = getHeight();
		// A zero-size view, or a drawable without intrinsic size (such as a colour, which reports
		// -1), leaves the identity matrix.
		if (d != null && vw > 0 && vh > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			RectF dst = new RectF(0, 0, vw, vh);
			// CENTER scales both axes by the same amount so the whole image fits, then centres it.
			// A 2000x1000 image in a 1000x1000 view gets scale 0.5, giving 1000x500 with its top
			// at 250.
			matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
		}
		setImageMatrix(matrix);
		// A fit is always unzoomed, so a listener that locked paging is told to unlock.
		setZoomed(false);
	}

	/** Keeps the image over the view: centred along an axis where it is smaller, edges clamped where larger. */
	private void fixTranslation() {
		Drawable d = getDrawable();
		if (d == null)
			return;
		RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		matrix.mapRect(r);
		float dx = 0, dy = 0;
		int vw = getWidth();
		int vh = getHeight();
		// In a 1000-wide view, a 600-wide image at left 100 moves by (1000-600)/2-100 = 100 and is
		// centred. A 1500-wide image at left 50 moves by -50. One spanning -600..900 moves by 100,
		// so its right edge reaches 1000.
		if (r.width() <= vw)
			dx = (vw - r.width()) / 2f - r.left;
		else if (r.left > 0)
			dx = -r.left;
		else if (r.right < vw)
			dx = vw - r.right;
		if (r.height() <= vh)
			dy = (vh - r.height()) / 2f - r.top;
		else if (r.top > 0)
			dy = -r.top;
		else if (r.bottom < vh)
			dy = vh - r.bottom;
		// Posted after the scale or drag that caused it, so the image is clamped before it is
		// drawn.
		matrix.postTranslate(dx, dy);
	}

	private void setZoomed(boolean isZoomed) {
		// Only a change is reported, so the listener gets one call per transition rather than one
		// per scale step.
		if (isZoomed != zoomed) {
			zoomed = isZoomed;
			// ImagePinchActivity sets no listener
			if (zoomedListener != null)
				zoomedListener.onChange(isZoomed);
		}
	}
}
