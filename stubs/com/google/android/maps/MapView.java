// Stand-in for the Google Maps v1 add-on (com.google.android.maps): a plain-background map with Web-Mercator projection, overlays, child views pinned at GeoPoints and drag panning.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

	private static final int BACKGROUND = 0xFFE5E3DF;

	// read and set by MapController
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = MapController.MIN_ZOOM;

	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final Projection projection = new MercatorProjection();
	private final int touchSlop;
	private float downX, downY, lastX, lastY;
	private boolean dragging;

	public MapView(Context context, AttributeSet attrs) {
		// Unlike the Maps add-on, no API key is read and the context need not be a MapActivity.
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return projection;
	}

	public int getZoomLevel() {
		return zoom;
	}

	void mapChanged() {
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// children get their own size, whatever the map's size
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			child.measure(getChildMeasureSpec(unspecified, 0, lp.width), getChildMeasureSpec(unspecified, 0, lp.height));
		}
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point p = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int x = 0, y = 0;
			if (child.getLayoutParams() instanceof LayoutParams) {
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				projection.toPixels(lp.point, p);
				x = p.x;
				y = p.y;
				// Only BOTTOM_CENTER is honoured here; any other alignment puts the child's
				// top-left corner at the point, whereas the Maps add-on applies each alignment.
				if (lp.alignment == LayoutParams.BOTTOM_CENTER) {
					x -= w / 2;
					y -= h;
				}
			}
			child.layout(x, y, x + w, y + h);
		}
	}

	/** Background, then each overlay (shadow pass, then normal pass), then the child views. */
	@Override
	public void dispatchDraw(Canvas canvas) {
		canvas.drawColor(BACKGROUND);
		for (Overlay o : new ArrayList<Overlay>(overlays))
			o.draw(canvas, this, true);
		for (Overlay o : new ArrayList<Overlay>(overlays))
			o.draw(canvas, this, false);
		super.dispatchDraw(canvas);
	}

	/** A drag pans the map; a tap goes to the overlays, topmost first. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		// Unlike the Maps add-on, overlays get no touch events of their own first, and neither a
		// double tap nor a pinch zooms.
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = x;
			downY = lastY = y;
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.hypot(x - downX, y - downY) < touchSlop)
				break;
			dragging = true;
			// the point under the finger stays under it
			controller.setCenter(projection.fromPixels(Math.round(getWidth() / 2 - (x - lastX)),
					Math.round(getHeight() / 2 - (y - lastY))));
			lastX = x;
			lastY = y;
			break;
		case MotionEvent.ACTION_UP:
			if (!dragging) {
				GeoPoint p = projection.fromPixels((int) x, (int) y);
				for (int i = overlays.size() - 1; i >= 0; i--) {
					if (overlays.get(i).onTap(p, this))
						break;
				}
			}
			dragging = false;
			break;
		}
		return true;
	}

	/** Web Mercator: the world is 256 * 2^zoom pixels square, the map centre sits at (width/2, height/2). */
	private class MercatorProjection implements Projection {

		private double worldSize() {
			return 256.0 * (1L << zoom);
		}

		private double worldX(GeoPoint g) {
			return (g.getLongitudeE6() / 1E6 + 180) / 360 * worldSize();
		}

		private double worldY(GeoPoint g) {
			double sin = Math.sin(Math.toRadians(g.getLatitudeE6() / 1E6));
			sin = Math.max(-0.9999, Math.min(0.9999, sin));
			return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize();
		}

		@Override
		public GeoPoint fromPixels(int x, int y) {
			double size = worldSize();
			double wx = worldX(center) + x - getWidth() / 2;
			double wy = worldY(center) + y - getHeight() / 2;
			wy = Math.max(0, Math.min(size, wy));
			double lon = wx / size * 360 - 180;
			lon = ((lon + 180) % 360 + 360) % 360 - 180;
			double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
			return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
		}

		@Override
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null)
				out = new Point();
			out.x = (int) Math.round(worldX(in) - worldX(center)) + getWidth() / 2;
			out.y = (int) Math.round(worldY(in) - worldY(center)) + getHeight() / 2;
			return out;
		}
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {

		/** The child's bottom centre is placed at the point. */
		public static final int BOTTOM_CENTER = 81;

		public GeoPoint point;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}
}
