// Stand-in for AMap's MyLocationStyle: the chosen display mode of the "my location" layer, kept as given.
package com.amap.api.maps.model;

public class MyLocationStyle {
    private int myLocationType;

    public MyLocationStyle myLocationType(int type) {
        this.myLocationType = type;
        return this;
    }
}
