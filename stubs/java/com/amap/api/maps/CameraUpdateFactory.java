// Stand-in for AMap's CameraUpdateFactory: builds the camera moves AMap.animateCamera carries out.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    /** Looks at the point at the given zoom level. */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(CameraUpdate.Kind.TARGET_ZOOM, latLng, zoom, null, 0);
    }

    /** Looks at the point, keeping the zoom level. */
    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(CameraUpdate.Kind.TARGET, latLng, 0f, null, 0);
    }

    /** Fits the bounds into the map view, leaving padding pixels free on every side. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(CameraUpdate.Kind.BOUNDS, null, 0f, bounds, padding);
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate(CameraUpdate.Kind.ZOOM_BY, null, 1f, null, 0);
    }

    public static CameraUpdate zoomOut() {
        return new CameraUpdate(CameraUpdate.Kind.ZOOM_BY, null, -1f, null, 0);
    }
}
