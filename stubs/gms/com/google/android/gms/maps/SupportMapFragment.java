// Stand-in for Google Play services (the on-device app the client library talks to), written for this
// project: the fragment shows the plain map's view and hands out its GoogleMap once that view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<OnMapReadyCallback>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (map == null) {
            map = new GoogleMap(inflater.getContext());
            // Callbacks that came before the view get the map once the view has been handed over.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    for (OnMapReadyCallback callback : pendingCallbacks) {
                        callback.onMapReady(map);
                    }
                    pendingCallbacks.clear();
                }
            });
        }
        View view = map.getView();
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        return view;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (map != null) {
            callback.onMapReady(map);
        }
        else {
            pendingCallbacks.add(callback);
        }
    }
}
