// A stand-in for Google Maps' MarkerOptions (a map renderer), written for this project.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    private LatLng _position;
    private BitmapDescriptor _icon;
    private float _anchorU = 0.5f;
    private float _anchorV = 1.0f;
    private String _title;
    private String _snippet;

    public MarkerOptions position(LatLng position) {
        _position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        _icon = icon;
        return this;
    }

    /**
     * The anchor is stored, but unlike Google Maps it has no getter, and Marker never copies it.
     */
    public MarkerOptions anchor(float u, float v) {
        _anchorU = u;
        _anchorV = v;
        return this;
    }

    public MarkerOptions title(String title) {
        _title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        _snippet = snippet;
        return this;
    }

    public LatLng getPosition() {
        return _position;
    }

    public BitmapDescriptor getIcon() {
        return _icon;
    }

    public String getTitle() {
        return _title;
    }

    public String getSnippet() {
        return _snippet;
    }
}
