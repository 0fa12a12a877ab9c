// Stand-in for Google Play services (the on-device app the client library talks to), written for this
// project.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap map);
}
