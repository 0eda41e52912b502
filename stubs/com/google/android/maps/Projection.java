// Stand-in for the Google Maps v1 add-on (com.google.android.maps): converts between screen pixels and GeoPoints.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

	GeoPoint fromPixels(int x, int y);

	/** Fills out (or a new Point when out is null) and returns it. */
	Point toPixels(GeoPoint in, Point out);
}
