// Stand-in for AMap's Marker: an icon at a position on the map, with a snippet and an attached object.
package com.amap.api.maps.model;

public final class Marker {
    private final OverlayHost host;
    private BitmapDescriptor icon;
    private LatLng position;
    private final float anchorU;
    private final float anchorV;
    private final String snippet;
    private Object object;
    private boolean removed;

    public Marker(MarkerOptions options, OverlayHost host) {
        this.host = host;
        this.icon = options.getIcon();
        this.position = options.getPosition();
        this.anchorU = options.getAnchorU();
        this.anchorV = options.getAnchorV();
        this.snippet = options.getSnippet();
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        changed();
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        changed();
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

    public void setObject(Object object) {
        this.object = object;
    }

    public Object getObject() {
        return object;
    }

    public void remove() {
        if (removed) return;
        removed = true;
        host.overlayRemoved(this);
    }

    private void changed() {
        if (!removed) host.overlayChanged(this);
    }
}
