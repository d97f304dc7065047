// Stand-in for AMap's CameraUpdate: one camera move, made by CameraUpdateFactory and carried out by AMap.animateCamera.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdate {
    enum Kind { TARGET, TARGET_ZOOM, BOUNDS, ZOOM_BY }

    final Kind kind;
    final LatLng target;
    final float zoom;
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(Kind kind, LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.kind = kind;
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }
}
