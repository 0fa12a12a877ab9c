// Stand-in for Google Play services (the on-device app the client library talks to), written for this
// project: the plain map draws no zoom or my-location buttons, so these settings change nothing.
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
