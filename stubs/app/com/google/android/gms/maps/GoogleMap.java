// A stand-in for Google Maps' GoogleMap (a map renderer), written for this project.
// It keeps the camera and the markers and draws nothing. Camera updates apply at once; with
// my-location on, the device's GPS fixes from LocationManager reach the my-location listener,
// starting with the last known fix, if any, when the layer starts.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private final Context _context;
    private final UiSettings _uiSettings = new UiSettings();
    private final List<Marker> _markers = new ArrayList<Marker>();
    private CameraPosition _camera;

    private OnMyLocationChangeListener _onMyLocationChangeListener;
    private OnInfoWindowClickListener _onInfoWindowClickListener;
    private OnCameraChangeListener _onCameraChangeListener;

    private boolean _myLocationEnabled;
    private boolean _listening;

    private final LocationListener _locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (_onMyLocationChangeListener != null) {
                _onMyLocationChangeListener.onMyLocationChange(location);
            }
        }
    };

    GoogleMap(Context context, CameraPosition camera) {
        _context = context;
        _camera = camera;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        _markers.add(marker);
        return marker;
    }

    /** For tests: the markers now on the map. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<Marker>(_markers));
    }

    public void clear() {
        _markers.clear();
    }

    public void animateCamera(CameraUpdate update) {
        // Unlike Google Maps, which moves the camera through an animation and reports the change
        // when it ends, this sets the final position at once and calls the camera listener before
        // returning.
        _camera = CameraPosition.fromLatLngZoom(update._target != null ? update._target : _camera.target, update._zoom);
        if (_onCameraChangeListener != null) {
            _onCameraChangeListener.onCameraChange(_camera);
        }
    }

    public CameraPosition getCameraPosition() {
        return _camera;
    }

    public UiSettings getUiSettings() {
        return _uiSettings;
    }

    /**
     * Google Maps throws SecurityException here without a location permission; this stub checks
     * none itself and leaves that to LocationManager.
     */
    public void setMyLocationEnabled(boolean enabled) {
        _myLocationEnabled = enabled;
        if (enabled) {
            startLocationUpdates();
        } else {
            stopLocationUpdates();
        }
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        _onCameraChangeListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        _onInfoWindowClickListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        _onMyLocationChangeListener = listener;
    }

    /** Called by SupportMapFragment when its view is made again. */
    void startLocationUpdates() {
        if (_myLocationEnabled && !_listening) {
            getLocationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, _locationListener, Looper.getMainLooper());
            _listening = true;
            final Location last = getLocationManager().getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (_listening) {
                            _locationListener.onLocationChanged(last);
                        }
                    }
                });
            }
        }
    }

    /** Called by SupportMapFragment when its view is destroyed; my-location stays enabled. */
    void stopLocationUpdates() {
        if (_listening) {
            getLocationManager().removeUpdates(_locationListener);
            _listening = false;
        }
    }

    private LocationManager getLocationManager() {
        return (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
    }
}
