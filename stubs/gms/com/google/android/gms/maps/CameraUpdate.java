// Stand-in for Google Play services (the on-device app the client library talks to), written for this
// project: a camera move, a target and zoom, or a box to fit into the view with padding.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom) {
        this(target, zoom, null, 0);
    }

    CameraUpdate(LatLngBounds bounds, int padding) {
        this(null, 0, bounds, padding);
    }

    private CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The camera this update gives on a view of the given size. */
    CameraPosition apply(int width, int height) {
        if (bounds == null) {
            return new CameraPosition(target, zoom);
        }
        if (width <= 2 * padding || height <= 2 * padding) {
            throw new IllegalStateException("View size is too small after padding is applied.");
        }
        double west = Projection.worldX(bounds.southwest.longitude);
        double east = Projection.worldX(bounds.northeast.longitude);
        if (east < west) {
            east += Projection.TILE_SIZE;
        }
        double north = Projection.worldY(bounds.northeast.latitude);
        double south = Projection.worldY(bounds.southwest.latitude);
        // The largest zoom at which the box, in world pixels at zoom 0, fits inside the padding.
        double scale = Math.min((width - 2 * padding) / (east - west), (height - 2 * padding) / (south - north));
        return new CameraPosition(Projection.fromWorld((west + east) / 2, (north + south) / 2),
                (float) (Math.log(scale) / Math.log(2)));
    }
}
