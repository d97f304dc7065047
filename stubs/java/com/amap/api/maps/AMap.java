// Stand-in for AMap's map controller: keeps the markers, circles and camera (target, zoom) of a plain MapView,
// projects points web-map style (256-pixel world at zoom 0, Mercator), and calls the map's listeners.
package com.amap.api.maps;

import android.content.Context;
import android.location.Location;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.OverlayHost;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the camera as a target and zoom only, with no bearing or tilt, and draws nothing itself:
 * MapView reads the markers, circles and toScreen to draw them, while AMap calls the listeners.
 * Camera moves take effect at once rather than animating as in AMap, and each move calls
 * MapView.overlaysMoved so the markers are placed again.
 */
public class AMap implements OverlayHost {
    public interface OnMarkerClickListener {
        /** Returns true when the click was handled. */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    static final float MIN_ZOOM = 3f;
    static final float MAX_ZOOM = 20f;
    private static final double WORLD_SIZE = 256.0;
    private static final double EARTH_CIRCUMFERENCE = 2 * Math.PI * 6378137.0;
    private static final double MAX_LATITUDE = 85.05112878;

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    final List<Marker> markers = new ArrayList<>();
    final List<Circle> circles = new ArrayList<>();
    LatLng target = new LatLng(39.90923, 116.397428);
    float zoom = 10f;
    /** The view point the camera target is drawn at; -1 means the middle of the view. */
    private int centerX = -1;
    private int centerY = -1;

    private OnMarkerClickListener markerClickListener;
    private OnCameraChangeListener cameraChangeListener;
    private OnMapTouchListener mapTouchListener;
    private OnMyLocationChangeListener myLocationChangeListener;
    /**
     * Stored and never read: this stub draws no my-location dot for any style, unlike AMap.
     */
    private MyLocationStyle myLocationStyle;
    private boolean myLocationEnabled;

    AMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    /** Moves the camera at once, redraws, then reports the move as changing and finished. */
    public void animateCamera(CameraUpdate update) {
        LatLng newTarget = target;
        float newZoom = zoom;
        switch (update.kind) {
            case TARGET:
                newTarget = update.target;
                break;
            case TARGET_ZOOM:
                newTarget = update.target;
                newZoom = update.zoom;
                break;
            case ZOOM_BY:
                newZoom = zoom + update.zoom;
                break;
            case BOUNDS:
                if (update.bounds == null || update.bounds.southwest == null) return;
                LatLng sw = update.bounds.southwest;
                LatLng ne = update.bounds.northeast;
                double west = worldX(sw.longitude);
                double east = worldX(ne.longitude);
                double north = worldY(ne.latitude);
                double south = worldY(sw.latitude);
                newTarget = new LatLng(latitudeAt((north + south) / 2), longitudeAt((west + east) / 2));
                int[] size = viewSize();
                double width = fitSpace(size[0], update.padding);
                double height = fitSpace(size[1], update.padding);
                double zoomX = east > west ? log2(width / (east - west)) : MAX_ZOOM;
                double zoomY = south > north ? log2(height / (south - north)) : MAX_ZOOM;
                newZoom = (float) Math.min(zoomX, zoomY);
                break;
        }
        if (newTarget == null || !isFinite(newTarget)) return;
        target = newTarget;
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, newZoom));
        view.overlaysMoved();
        CameraPosition position = getCameraPosition();
        if (cameraChangeListener != null) cameraChangeListener.onCameraChange(position);
        if (cameraChangeListener != null) cameraChangeListener.onCameraChangeFinish(position);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.markerClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        this.cameraChangeListener = listener;
    }

    public void setOnMapTouchListener(OnMapTouchListener listener) {
        this.mapTouchListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        this.myLocationChangeListener = listener;
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        this.myLocationStyle = style;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /**
     * Enabling asks for one fix (the device's last known location) and hands it to the my-location
     * listener on the main thread, if the layer is still enabled then.
     */
    public void setMyLocationEnabled(boolean enabled) {
        this.myLocationEnabled = enabled;
        if (!enabled) return;
        // Only the listener sees the fix: no location dot or accuracy circle is drawn, unlike
        // AMap.
        Context context = view.getContext().getApplicationContext();
        AMapLocationClient client = new AMapLocationClient(context);
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setOnceLocation(true);
        client.setLocationOption(option);
        client.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation location) {
                if (myLocationEnabled && myLocationChangeListener != null && location != null) {
                    myLocationChangeListener.onMyLocationChange(location);
                }
            }
        });
        client.startLocation();
    }

    /** Sets the view point (in pixels) where the camera target is drawn. */
    public void setPointToCenter(int x, int y) {
        this.centerX = x;
        this.centerY = y;
        view.overlaysMoved();
    }

    /** Metres per screen pixel at the camera target for the current zoom. */
    public float getScalePerPixel() {
        return (float) metresPerPixel(target.latitude);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, this);
        markers.add(marker);
        view.markerAdded(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, this);
        circles.add(circle);
        view.invalidate();
        return circle;
    }

    /** Removes every marker and circle. */
    public void clear() {
        for (Marker marker : new ArrayList<>(markers)) marker.remove();
        for (Circle circle : new ArrayList<>(circles)) circle.remove();
    }

    @Override
    public void overlayChanged(Object overlay) {
        if (overlay instanceof Marker) view.markerChanged((Marker) overlay);
        else view.invalidate();
    }

    @Override
    public void overlayRemoved(Object overlay) {
        if (overlay instanceof Marker) {
            markers.remove(overlay);
            view.markerRemoved((Marker) overlay);
        } else {
            circles.remove(overlay);
            view.invalidate();
        }
    }

    // ---- used by MapView ----

    void touched(MotionEvent event) {
        if (mapTouchListener != null) mapTouchListener.onTouch(event);
    }

    void markerClicked(Marker marker) {
        if (markerClickListener != null) markerClickListener.onMarkerClick(marker);
    }

    /** Drags the map by a distance in pixels: the camera moves the other way. */
    void panBy(float dx, float dy) {
        double scale = Math.pow(2, zoom);
        LatLng moved = new LatLng(latitudeAt(worldY(target.latitude) - dy / scale),
                longitudeAt(worldX(target.longitude) - dx / scale));
        if (!isFinite(moved)) return;
        target = moved;
        view.overlaysMoved();
        if (cameraChangeListener != null) cameraChangeListener.onCameraChange(getCameraPosition());
    }

    void panFinished() {
        if (cameraChangeListener != null) cameraChangeListener.onCameraChangeFinish(getCameraPosition());
    }

    /** The view point of a position, or null when it cannot be drawn. */
    float[] toScreen(LatLng point) {
        if (point == null || !isFinite(point) || !isFinite(target)) return null;
        double scale = Math.pow(2, zoom);
        int[] size = viewSize();
        float cx = centerX >= 0 ? centerX : size[0] / 2f;
        float cy = centerY >= 0 ? centerY : size[1] / 2f;
        double x = cx + (worldX(point.longitude) - worldX(target.longitude)) * scale;
        double y = cy + (worldY(point.latitude) - worldY(target.latitude)) * scale;
        return new float[] {(float) x, (float) y};
    }

    double metresPerPixel(double latitude) {
        double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
        return Math.cos(Math.toRadians(lat)) * EARTH_CIRCUMFERENCE / (WORLD_SIZE * Math.pow(2, zoom));
    }

    void destroy() {
        myLocationEnabled = false;
        markerClickListener = null;
        cameraChangeListener = null;
        mapTouchListener = null;
        myLocationChangeListener = null;
        clear();
    }

    // ---- projection (zoom 0 world of 256 x 256 pixels) ----

    private int[] viewSize() {
        int width = view.getWidth();
        int height = view.getHeight();
        if (width <= 0 || height <= 0) {
            // Not laid out yet: assume the map fills the screen.
            DisplayMetrics metrics = view.getResources().getDisplayMetrics();
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        }
        return new int[] {width, height};
    }

    private static double fitSpace(int size, int padding) {
        int space = size - 2 * padding;
        return space > 0 ? space : Math.max(1, size);
    }

    private static boolean isFinite(LatLng point) {
        return !Double.isNaN(point.latitude) && !Double.isInfinite(point.latitude)
                && Math.abs(point.latitude) <= 90
                && !Double.isNaN(point.longitude) && !Double.isInfinite(point.longitude)
                && Math.abs(point.longitude) <= 360;
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    private static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0 * WORLD_SIZE;
    }

    private static double worldY(double latitude) {
        double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * WORLD_SIZE;
    }

    private static double longitudeAt(double x) {
        return x / WORLD_SIZE * 360.0 - 180.0;
    }

    private static double latitudeAt(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / WORLD_SIZE))));
    }
}
