// Part of the AMap search stand-in (no counterpart in the real library): the place table that replaces AMap's
// servers, read from places.json next to this class, with nearest-place and keyword look-ups.
package com.amap.api.services;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PlaceTable {
    public static final class Place {
        public final String name;
        public final String address;
        public final String city;
        public final double latitude;
        public final double longitude;

        Place(String name, String address, String city, double latitude, double longitude) {
            this.name = name;
            this.address = address;
            this.city = city;
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    private static List<Place> places;

    private PlaceTable() {
    }

    public static synchronized List<Place> all() {
        if (places == null) places = Collections.unmodifiableList(load());
        return places;
    }

    /** The place closest to the point, if it lies within maxMetres. */
    public static Place nearest(double latitude, double longitude, float maxMetres) {
        Place best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Place place : all()) {
            double distance = distanceMetres(latitude, longitude, place.latitude, place.longitude);
            if (distance < bestDistance) {
                best = place;
                bestDistance = distance;
            }
        }
        // If the table is empty, bestDistance stays at Double.MAX_VALUE, so this returns null even
        // when maxMetres is very large.
        return bestDistance <= maxMetres ? best : null;
    }

    /**
     * Places whose name or address contains the keyword, or whose name the keyword contains (so a full
     * formatted address finds its place), in table order; restricted to the city when one is given.
     */
    public static List<Place> search(String keyword, String city) {
        List<Place> found = new ArrayList<>();
        String key = keyword == null ? "" : keyword.trim();
        if (key.isEmpty()) return found;
        for (Place place : all()) {
            if (city != null && !city.isEmpty() && !place.city.startsWith(city)) continue;
            if (place.name.contains(key) || place.address.contains(key) || key.contains(place.name)) {
                found.add(place);
            }
        }
        return found;
    }

    public static double distanceMetres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // This is the haversine distance on a sphere with a 6,371 km radius. The min(1, …) step
        // keeps rounding error from pushing asin's argument above 1, which would make the result
        // NaN.
        return 2 * 6371000.0 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private static List<Place> load() {
        try (InputStream in = PlaceTable.class.getResourceAsStream("/com/amap/api/services/places.json")) {
            if (in == null) throw new IllegalStateException("places.json is not on the class path");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) bytes.write(buffer, 0, read);
            JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            List<Place> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                list.add(new Place(item.getString("name"), item.getString("address"), item.getString("city"),
                        item.getDouble("lat"), item.getDouble("lng")));
            }
            return list;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read places.json", e);
        }
    }
}
