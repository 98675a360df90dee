package com.quavaren.standin;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Host stand-in for the device's geocoder backend: a reverse lookup names the place around the
 * point, taken from the nearest address in the API stand-in's data (stubs/data/dispensaries.json).
 */
@Implements(Geocoder.class)
public class GeocoderShadow {

    @Implementation
    protected static boolean isPresent() {
        // Always true here, while Android reports whether a backend is present.
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        Map<String, Object> nearest = null;
        float nearestDistance = Float.MAX_VALUE;
        float[] distance = new float[1];
        for (Map<String, Object> place : ApiServer.records("dispensaries.json", ApiServer.DISPENSARIES)) {
            String placeLatitude = (String) place.get("location_lat"), placeLongitude = (String) place.get("location_long");
            if (placeLatitude == null || placeLatitude.isEmpty() || placeLongitude == null || placeLongitude.isEmpty()) {
                continue;
            }
            Location.distanceBetween(latitude, longitude, Double.parseDouble(placeLatitude),
                    Double.parseDouble(placeLongitude), distance);
            if (distance[0] < nearestDistance) {
                nearest = place;
                nearestDistance = distance[0];
            }
        }
        List<Address> results = new ArrayList<>(1);
        if (nearest != null && maxResults > 0) {
            Address address = new Address(Locale.US);
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            address.setAddressLine(0, (String) nearest.get("address"));
            address.setAddressLine(1, nearest.get("city") + ", " + nearest.get("state") + " " + nearest.get("zip"));
            address.setLocality((String) nearest.get("city"));
            address.setAdminArea((String) nearest.get("state"));
            results.add(address);
        }
        return results;
    }
}
