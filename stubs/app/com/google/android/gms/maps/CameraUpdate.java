// A stand-in for Google Maps' CameraUpdate (a map renderer), written for this project.
// A null target keeps the map's current target.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng _target;
    final float _zoom;

    CameraUpdate(LatLng target, float zoom) {
        _target = target;
        _zoom = zoom;
    }
}
