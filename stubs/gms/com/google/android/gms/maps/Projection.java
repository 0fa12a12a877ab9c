// Stand-in for Google Play services (the on-device app the client library talks to), written for this
// project: web-mercator with 256 px tiles scaled by 2^zoom, the camera target in the view's centre.
// A projection is a snapshot of the camera and view size, so it may be read on any thread.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    static final double TILE_SIZE = 256;
    private static final double MAX_LATITUDE = 85.05112878;

    private final int width;
    private final int height;
    private final double scale;
    private final double centreX;
    private final double centreY;

    Projection(CameraPosition camera, int width, int height) {
        this.width = width;
        this.height = height;
        this.scale = Math.pow(2, camera.zoom);
        this.centreX = worldX(camera.target.longitude);
        this.centreY = worldY(camera.target.latitude);
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(width / 2.0 + (worldX(location.longitude) - centreX) * scale),
                (int) Math.round(height / 2.0 + (worldY(location.latitude) - centreY) * scale));
    }

    public LatLng fromScreenLocation(Point point) {
        return fromWorld(centreX + (point.x - width / 2.0) / scale, centreY + (point.y - height / 2.0) / scale);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng southwest = fromScreenLocation(new Point(0, height));
        LatLng northeast = fromScreenLocation(new Point(width, 0));
        if (width >= TILE_SIZE * scale) {
            // The view is wider than the world: every longitude shows (180 itself wraps to -180).
            southwest = new LatLng(southwest.latitude, -180);
            northeast = new LatLng(northeast.latitude, 179.999999);
        }
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    /** World pixels at zoom 0, 0 at 180 degrees west. */
    static double worldX(double longitude) {
        return (longitude + 180) / 360 * TILE_SIZE;
    }

    /** World pixels at zoom 0, 0 at the top of the mercator square. */
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * TILE_SIZE;
    }

    static LatLng fromWorld(double x, double y) {
        double latitude = Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y / TILE_SIZE) * 2 * Math.PI)) - Math.PI / 2);
        return new LatLng(latitude, x / TILE_SIZE * 360 - 180);
    }
}
