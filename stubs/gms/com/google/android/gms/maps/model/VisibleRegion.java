// Stand-in for Google Play services (the on-device app the client library talks to), written for this
// project: the part of the map the view shows.
package com.google.android.gms.maps.model;

public final class VisibleRegion {

    /**
     * Only the bounds, unlike Google Maps, which also gives the four corner points.
     */
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
