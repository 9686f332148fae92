// Stand-in for Google Maps v1 (com.google.android.maps): a plain view with a centre and a zoom
// level, a flat projection, no tiles; it draws its overlays and hands a tap to them.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
    GeoPoint center = new GeoPoint(0, 0);
    int zoom = 1;
    private boolean satellite = false;
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //  The stand-in draws no zoom controls.
    public void setBuiltInZoomControls(boolean on) {
    }

    public MapController getController() {
        return controller;
    }

    public final List<Overlay> getOverlays() {
        return overlays;
    }

    public int getZoomLevel() {
        return zoom;
    }

    public boolean isSatellite() {
        return satellite;
    }

    public void setSatellite(boolean on) {
        satellite = on;
        postInvalidate();
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    //  Microdegrees per pixel at this zoom: 256 pixels span the whole world at zoom 0.
    private double microdegreesPerPixel() {
        return 360e6 / (256.0 * (1 << zoom));
    }

    public int getLatitudeSpan() {
        return (int) Math.round(getHeight() * microdegreesPerPixel());
    }

    public int getLongitudeSpan() {
        return (int) Math.round(getWidth() * microdegreesPerPixel());
    }

    /**
     * Latitude turns into pixels linearly here, unlike the Mercator projection of Google Maps, so
     * points away from the centre's latitude land on other pixels than on a real map.
     */
    public Projection getProjection() {
        final double scale = microdegreesPerPixel();
        final GeoPoint middle = center;
        return new Projection() {
            @Override
            public Point toPixels(GeoPoint in, Point out) {
                if (out == null) out = new Point();
                out.x = getWidth() / 2 + (int) Math.round((in.getLongitudeE6() - middle.getLongitudeE6()) / scale);
                out.y = getHeight() / 2 - (int) Math.round((in.getLatitudeE6() - middle.getLatitudeE6()) / scale);
                return out;
            }

            @Override
            public GeoPoint fromPixels(int x, int y) {
                return new GeoPoint((int) Math.round(middle.getLatitudeE6() - (y - getHeight() / 2) * scale),
                        (int) Math.round(middle.getLongitudeE6() + (x - getWidth() / 2) * scale));
            }
        };
    }

    public void preLoad() {
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(satellite ? Color.rgb(60, 80, 60) : Color.rgb(230, 230, 220));
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) overlay.draw(canvas, this, false);
    }

    /**
     * Only a lifted finger is handled, as a tap; a drag never pans the map here, as it does on a
     * clickable real MapView.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            GeoPoint point = getProjection().fromPixels((int) event.getX(), (int) event.getY());
            for (int i = overlays.size() - 1; i >= 0; i--) {
                if (overlays.get(i).onTap(point, this)) return true;
            }
        }
        return true;
    }
}
