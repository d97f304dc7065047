// Stand-in for AMap's geocoding service (its servers cannot be had): getFromLocationAsyn answers on the main
// thread with the nearest place of the stand-in place table within the query radius, formatted as
// city + address + name, or with a null result and a non-success code when no place is that close.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.PlaceTable;
import com.amap.api.services.core.LatLonPoint;

public class GeocodeSearch {
    /** Coordinates in AMap's own system. */
    public static final String AMAP = "autonavi";

    /** Result code of a successful search. */
    static final int CODE_SUCCESS = 1000;
    /** Result code when nothing was found. */
    static final int CODE_NOT_FOUND = 1901;

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationAsyn(final RegeocodeQuery query) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                RegeocodeResult result = null;
                LatLonPoint point = query.getPoint();
                if (point != null) {
                    PlaceTable.Place place =
                            PlaceTable.nearest(point.getLatitude(), point.getLongitude(), query.getRadius());
                    if (place != null) {
                        result = new RegeocodeResult(new RegeocodeAddress(place.city + place.address + place.name));
                    }
                }
                // The listener is read now, so one cleared meanwhile hears nothing.
                if (listener != null) {
                    listener.onRegeocodeSearched(result, result != null ? CODE_SUCCESS : CODE_NOT_FOUND);
                }
            }
        });
    }
}
