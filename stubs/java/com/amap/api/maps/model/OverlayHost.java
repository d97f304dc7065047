// Part of the AMap stand-in (no counterpart in the real library): how a marker or circle tells the map
// that added it that it changed or was removed.
package com.amap.api.maps.model;

public interface OverlayHost {
    void overlayChanged(Object overlay);

    void overlayRemoved(Object overlay);
}
