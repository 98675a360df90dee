package com.quavaren.standin;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Host stand-in for the device's geocoder backend: it answers a reverse lookup with the place
 * that Device set for the area, the way a geocoder names the town around a point.
 */
@Implements(Geocoder.class)
public class GeocoderShadow {

    private static String[] __addressLines;
    private static String __locality, __adminArea;

    static void setPlace(String locality, String adminArea, String... addressLines) {
        __locality = locality;
        __adminArea = adminArea;
        __addressLines = addressLines;
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> results = new ArrayList<>(1);
        if (__addressLines != null && maxResults > 0) {
            Address address = new Address(Locale.US);
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            for (int i = 0; i < __addressLines.length; i++) {
                address.setAddressLine(i, __addressLines[i]);
            }
            address.setLocality(__locality);
            address.setAdminArea(__adminArea);
            results.add(address);
        }
        return results;
    }
}
