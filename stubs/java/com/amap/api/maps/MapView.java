// Stand-in for AMap's 3D map view (whose renderer is native): a plain view with a solid background that
// draws the map's circles and lays out each marker's icon as a tappable child ImageView at the point its
// position projects to for the camera target and zoom. Dragging pans the camera.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Draws no map tiles, only a solid background, the map's circles and one tappable ImageView per
 * marker at its projected point, unlike AMap's natively rendered view. The camera state lives in
 * AMap. MapView places the markers again whenever the camera moves or the view is laid out, and
 * turns one-finger drags into panBy calls.
 */
public class MapView extends FrameLayout {
    private static final String STATE_LAT = "com.amap.api.maps.MapView.lat";
    private static final String STATE_LNG = "com.amap.api.maps.MapView.lng";
    private static final String STATE_ZOOM = "com.amap.api.maps.MapView.zoom";

    private static Context appContext;

    private final AMap map;
    private final Map<Marker, ImageView> markerViews = new IdentityHashMap<>();
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int touchSlop;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean panning;
    private Bitmap defaultIcon;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (appContext == null) appContext = context.getApplicationContext();
        map = new AMap(this);
        setBackgroundColor(0xFFEEEBE3);
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setStyle(Paint.Style.STROKE);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** The application context of the first MapView created (used to decode resource icons). */
    public static Context appContext() {
        return appContext;
    }

    public AMap getMap() {
        return map;
    }

    /** Restores the camera saved by onSaveInstanceState. */
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ZOOM)) {
            map.target = new LatLng(savedInstanceState.getDouble(STATE_LAT),
                    savedInstanceState.getDouble(STATE_LNG));
            map.zoom = savedInstanceState.getFloat(STATE_ZOOM);
            overlaysMoved();
        }
    }

    /** Nothing to resume: the plain map has no renderer. */
    public void onResume() {
    }

    /** Nothing to pause: the plain map has no renderer. */
    public void onPause() {
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putDouble(STATE_LAT, map.target.latitude);
        outState.putDouble(STATE_LNG, map.target.longitude);
        outState.putFloat(STATE_ZOOM, map.zoom);
    }

    /** Drops every overlay and listener. */
    public void onDestroy() {
        map.destroy();
    }

    // ---- markers ----

    void markerAdded(final Marker marker) {
        ImageView icon = new ImageView(getContext());
        icon.setTag(marker);
        icon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                map.markerClicked(marker);
            }
        });
        markerViews.put(marker, icon);
        addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        markerChanged(marker);
    }

    void markerChanged(Marker marker) {
        ImageView icon = markerViews.get(marker);
        if (icon == null) return;
        icon.setImageBitmap(marker.getIcon() != null ? marker.getIcon().getBitmap() : defaultIcon());
        place(marker, icon);
    }

    void markerRemoved(Marker marker) {
        ImageView icon = markerViews.remove(marker);
        if (icon != null) removeView(icon);
    }

    /** The camera moved: every marker and circle is put at its new place. */
    void overlaysMoved() {
        for (Map.Entry<Marker, ImageView> entry : markerViews.entrySet()) {
            place(entry.getKey(), entry.getValue());
        }
        invalidate();
    }

    private void place(Marker marker, ImageView icon) {
        float[] point = map.toScreen(marker.getPosition());
        if (point == null) {
            icon.setVisibility(INVISIBLE);
            return;
        }
        icon.setVisibility(VISIBLE);
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        icon.measure(unspecified, unspecified);
        int width = icon.getMeasuredWidth();
        int height = icon.getMeasuredHeight();
        int left = Math.round(point[0] - marker.getAnchorU() * width);
        int top = Math.round(point[1] - marker.getAnchorV() * height);
        icon.layout(left, top, left + width, top + height);
    }

    private Bitmap defaultIcon() {
        if (defaultIcon == null) {
            defaultIcon = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.RED);
            new Canvas(defaultIcon).drawCircle(12, 12, 10, paint);
        }
        return defaultIcon;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        for (Map.Entry<Marker, ImageView> entry : markerViews.entrySet()) {
            place(entry.getKey(), entry.getValue());
        }
    }

    // ---- circles ----

    @Override
    protected void dispatchDraw(Canvas canvas) {
        for (Circle circle : map.circles) {
            float[] point = map.toScreen(circle.getCenter());
            if (point == null) continue;
            float radius = (float) (circle.getRadius() / map.metresPerPixel(circle.getCenter().latitude));
            fillPaint.setColor(circle.getFillColor());
            canvas.drawCircle(point[0], point[1], radius, fillPaint);
            if (circle.getStrokeWidth() > 0) {
                strokePaint.setColor(circle.getStrokeColor());
                strokePaint.setStrokeWidth(circle.getStrokeWidth());
                canvas.drawCircle(point[0], point[1], radius, strokePaint);
            }
        }
        super.dispatchDraw(canvas);
    }

    // ---- touch: every event goes to the map-touch listener; a drag pans the map ----

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        map.touched(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                panning = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                return beyondSlop(event);
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a one-finger drag moves the camera: there is no pinch or double-tap zoom and no
        // fling, unlike AMap's view.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                panning = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!panning && beyondSlop(event)) panning = true;
                if (panning) {
                    map.panBy(event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (panning) {
                    panning = false;
                    map.panFinished();
                }
                return true;
            default:
                return true;
        }
    }

    private boolean beyondSlop(MotionEvent event) {
        return Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop;
    }
}
