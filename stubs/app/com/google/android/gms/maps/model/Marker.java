// A stand-in for Google Maps' Marker (a map renderer), written for this project.
// Equality is identity, so a marker can key a HashMap.
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng _position;
    private final BitmapDescriptor _icon;
    private final String _title;
    private final String _snippet;

    /** Made by GoogleMap.addMarker, which lives in another package. */
    public Marker(MarkerOptions options) {
        _position = options.getPosition();
        _icon = options.getIcon();
        _title = options.getTitle();
        _snippet = options.getSnippet();
    }

    public LatLng getPosition() {
        return _position;
    }

    public String getTitle() {
        return _title;
    }

    public String getSnippet() {
        return _snippet;
    }

    /** For tests: the pin this marker shows. */
    public BitmapDescriptor getIcon() {
        return _icon;
    }
}
