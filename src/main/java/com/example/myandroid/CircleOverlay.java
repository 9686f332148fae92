/*
 * Draws a translucent blue disc on a map around a fixed point, with its radius given in metres.
 * The constructor stores the centre and a second point due north of it by the radius as GeoPoints.
 * Each draw projects both points to pixels and uses their vertical distance as the on-screen
 * radius, so the disc scales with zoom.
 */
package com.example.myandroid;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

public final class CircleOverlay extends Overlay {

	private static String TAG = "CircleOverlay";
	private static boolean D = false;

	private Point center = null;
	private GeoPoint centerGeoPoint = null;

	private Point radiusPoint = null;
	private GeoPoint radiusGeoPoint = null;
	
	private Paint paint;
	
	public CircleOverlay(double dLat, double dLon, int iRadius) {
		
		final int iLat = (int) Math.round(dLat * 1E6);
		final int iLon = (int) Math.round(dLon * 1E6);

		if (D) Log.v(TAG, "iLat " + iLat + " iLon " + iLon + " radius " + iRadius);
		
		center = new Point();
		centerGeoPoint = new GeoPoint(iLat, iLon);
		radiusPoint = new Point();
		// Radius in metres converted to microdegrees of latitude
		final double latRadius = iRadius * 1e6 / 6371007.0 * 180.0 / Math.PI;
		// For 1000 m the offset is 1000e6 / 6371007 * 57.296, about 8993 microdegrees, added to
		// the centre latitude.
		radiusGeoPoint = new GeoPoint((int) Math.round(iLat + latRadius), iLon);

		paint = new Paint();
		paint.setColor(Color.BLUE);
		paint.setAlpha(50);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
	}

	@Override
	public final void draw(Canvas canvas, MapView mapView, boolean shadow) {

		if (!shadow) {
			final Projection projection = mapView.getProjection();
			projection.toPixels(centerGeoPoint, center);
			projection.toPixels(radiusGeoPoint, radiusPoint);
			// North is up on the map, so the northern point has a smaller y and the difference is
			// positive.
			final int iRadius = center.y - radiusPoint.y;
			canvas.drawCircle(center.x, center.y, iRadius, paint);
		}
	}

}
