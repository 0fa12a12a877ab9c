// Stand-in for Google Play services (the on-device app the client library talks to), written for this
// project: where the map's camera looks (the point in the view's centre) and its zoom.
package com.google.android.gms.maps.model;

/**
 * Only target and zoom, unlike Google Maps, which also keeps tilt and bearing.
 */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
