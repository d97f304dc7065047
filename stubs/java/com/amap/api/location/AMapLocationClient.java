// Stand-in for AMap's location client (a location device): startLocation() delivers one fix on the main thread,
// the device's last known location (GPS, else network) from Android's LocationManager, with address, city
// and place name of the nearest place in the stand-in place table. No known location: nothing is delivered.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.PlaceTable;

public class AMapLocationClient {
    /** A fix farther than this from every place in the table gets no address. */
    private static final float ADDRESS_RADIUS_METRES = 2000f;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void startLocation() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AMapLocation fix = locate();
                if (fix != null && listener != null) listener.onLocationChanged(fix);
            }
        });
    }

    private AMapLocation locate() {
        Location last = lastKnown(LocationManager.GPS_PROVIDER);
        if (last == null) last = lastKnown(LocationManager.NETWORK_PROVIDER);
        if (last == null) return null;
        AMapLocation fix = new AMapLocation(last);
        PlaceTable.Place place = PlaceTable.nearest(last.getLatitude(), last.getLongitude(), ADDRESS_RADIUS_METRES);
        if (place != null) {
            fix.setAddress(place.city + place.address);
            fix.setCity(place.city);
            fix.setPoiName(place.name);
        }
        return fix;
    }

    private Location lastKnown(String provider) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return null;
        try {
            return manager.getLastKnownLocation(provider);
        } catch (SecurityException | IllegalArgumentException e) {
            return null; // no location permission, or no such provider
        }
    }
}
