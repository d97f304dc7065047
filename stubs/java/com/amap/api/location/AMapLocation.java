// Stand-in for AMap's AMapLocation: an Android Location with an error code (0 = success) and the address,
// city and place name found for it.
package com.amap.api.location;

import android.location.Location;

/**
 * Holds only an error code, address, city and place name beyond Location; a copy of another
 * AMapLocation carries these four over.
 */
public class AMapLocation extends Location {
    private int errorCode = 0;
    private String address = "";
    private String city = "";
    private String poiName = "";

    public AMapLocation(Location location) {
        super(location);
        if (location instanceof AMapLocation) {
            AMapLocation other = (AMapLocation) location;
            errorCode = other.errorCode;
            address = other.address;
            city = other.city;
            poiName = other.poiName;
        }
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPoiName() {
        return poiName;
    }

    public void setPoiName(String poiName) {
        this.poiName = poiName;
    }
}
