// A stand-in for Google Maps' BitmapDescriptor (a map renderer), written for this project.
// It only keeps the drawable resource id of a pin; nothing is drawn.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int _resourceId;

    BitmapDescriptor(int resourceId) {
        _resourceId = resourceId;
    }

    /** For tests: the drawable a marker shows. */
    public int getResourceId() {
        return _resourceId;
    }
}
