// Stand-in for Google Maps v1 (com.google.android.maps): moves and zooms its MapView.
package com.google.android.maps;

public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public int setZoom(int zoomLevel) {
        mapView.zoom = Math.max(1, Math.min(21, zoomLevel));
        mapView.postInvalidate();
        return mapView.zoom;
    }

    /**
     * This jumps at once; Maps v1 pans.
     */
    public void animateTo(GeoPoint point) {
        if (point == null) return;
        mapView.center = point;
        mapView.postInvalidate();
    }
}
