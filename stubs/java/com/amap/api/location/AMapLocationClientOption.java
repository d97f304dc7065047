// Stand-in for AMap's location options: whether to locate once and whether a cached fix may be used, kept as set
// (the stand-in client always delivers one fix, read fresh from the device).
package com.amap.api.location;

public class AMapLocationClientOption {
    private boolean onceLocation = false;
    private boolean locationCacheEnable = true;

    public boolean isOnceLocation() {
        return onceLocation;
    }

    public void setOnceLocation(boolean onceLocation) {
        this.onceLocation = onceLocation;
    }

    public boolean isLocationCacheEnable() {
        return locationCacheEnable;
    }

    public void setLocationCacheEnable(boolean locationCacheEnable) {
        this.locationCacheEnable = locationCacheEnable;
    }
}
