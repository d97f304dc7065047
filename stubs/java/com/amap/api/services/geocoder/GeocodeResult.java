// Stand-in for AMap search's GeocodeResult (address to point). The app never geocodes, so this is only the type
// its listeners name.
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
