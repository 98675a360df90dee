// A stand-in for Google Maps' UiSettings (a map renderer), written for this project.
// The flags are only stored; the stand-in map shows no controls.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean _myLocationButtonEnabled = true;
    private boolean _zoomControlsEnabled = true;
    private boolean _rotateGesturesEnabled = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        _myLocationButtonEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        _zoomControlsEnabled = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        _rotateGesturesEnabled = enabled;
    }
}
