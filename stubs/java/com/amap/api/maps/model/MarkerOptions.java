// Stand-in for AMap's MarkerOptions: the settings a new marker is added with.
package com.amap.api.maps.model;

public final class MarkerOptions {
    private BitmapDescriptor icon;
    private LatLng position;
    /** Kept only: the plain map draws no info windows. */
    private boolean infoWindowEnable = true;
    private float anchorU = 0.5f;
    private float anchorV = 1.0f;
    private String snippet;

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions infoWindowEnable(boolean enable) {
        this.infoWindowEnable = enable;
        return this;
    }

    /** Which point of the icon sits on the position, as fractions of its width and height. */
    public MarkerOptions anchor(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public String getSnippet() {
        return snippet;
    }
}
