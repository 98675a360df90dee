// A stand-in for Google Maps' SupportMapFragment (a map renderer), written for this project.
// Its view is a plain neutral background, no tiles. The options travel in the arguments, so the
// fragment survives recreation; getMap() answers once the view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class SupportMapFragment extends Fragment {

    private static final String ARG_OPTIONS = "MapOptions";
    private static final int BACKGROUND_COLOR = 0xFFE8E8E0;

    private GoogleMap _map;

    public static SupportMapFragment newInstance(GoogleMapOptions options) {
        SupportMapFragment fragment = new SupportMapFragment();
        Bundle args = new Bundle(1);
        args.putParcelable(ARG_OPTIONS, options);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(getActivity());
        view.setBackgroundColor(BACKGROUND_COLOR);
        if (_map == null) {
            Bundle args = getArguments();
            GoogleMapOptions options = args != null ? (GoogleMapOptions) args.getParcelable(ARG_OPTIONS) : null;
            CameraPosition camera = (options != null && options._camera != null) ? options._camera : CameraPosition.fromLatLngZoom(new LatLng(0d, 0d), 2f);
            _map = new GoogleMap(getActivity(), camera);
        } else {
            _map.startLocationUpdates();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (_map != null) {
            _map.stopLocationUpdates();
        }
    }

    public GoogleMap getMap() {
        return getView() != null ? _map : null;
    }
}
