// A stand-in for Google Maps' GoogleMapOptions (a map renderer), written for this project.
// Parcelable so it can travel in a fragment's arguments; only the camera is kept.
package com.google.android.gms.maps;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class GoogleMapOptions implements Parcelable {

    CameraPosition _camera;

    public GoogleMapOptions camera(CameraPosition camera) {
        _camera = camera;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the camera's target and zoom go into the parcel, where the real class also parcels
        // tilt, bearing and its other map settings.
        dest.writeInt(_camera != null ? 1 : 0);
        if (_camera != null) {
            dest.writeDouble(_camera.target.latitude);
            dest.writeDouble(_camera.target.longitude);
            dest.writeFloat(_camera.zoom);
        }
    }

    public static final Parcelable.Creator<GoogleMapOptions> CREATOR = new Parcelable.Creator<GoogleMapOptions>() {
        @Override
        public GoogleMapOptions createFromParcel(Parcel source) {
            GoogleMapOptions options = new GoogleMapOptions();
            if (source.readInt() != 0) {
                LatLng target = new LatLng(source.readDouble(), source.readDouble());
                options._camera = CameraPosition.fromLatLngZoom(target, source.readFloat());
            }
            return options;
        }

        @Override
        public GoogleMapOptions[] newArray(int size) {
            return new GoogleMapOptions[size];
        }
    };
}
