// Stand-in for AMap's Circle: a circle of a radius in metres around a point, drawn by the map.
package com.amap.api.maps.model;

public final class Circle {
    private final OverlayHost host;
    private final LatLng center;
    private double radius;
    private final float strokeWidth;
    private int strokeColor;
    private int fillColor;
    private boolean removed;

    public Circle(CircleOptions options, OverlayHost host) {
        this.host = host;
        this.center = options.getCenter();
        this.radius = options.getRadius();
        this.strokeWidth = options.getStrokeWidth();
        this.strokeColor = options.getStrokeColor();
        this.fillColor = options.getFillColor();
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
        changed();
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        changed();
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
        changed();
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
