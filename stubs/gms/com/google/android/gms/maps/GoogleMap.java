// Stand-in for Google Play services (the on-device app the client library talks to), written for this
// project: the map is a plain FrameLayout; each marker is a small clickable view placed by the projection.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the map with a plain FrameLayout: each added marker becomes an ImageView child
 * whose click goes to onMarkerClick, and every camera move or view size change re-places all
 * markers through a fresh Projection of the current camera and view size. At most one info window
 * exists at a time; it is tied to one marker and kept above the marker icons.
 */
public final class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    /**
     * This map has no setter for this listener and its markers can't be dragged, unlike Google
     * Maps, whose draggable markers report drags through it.
     */
    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;
    // The view size assumed until the view has been laid out.
    private static final int DEFAULT_WIDTH = 1080;
    private static final int DEFAULT_HEIGHT = 1920;

    private final FrameLayout mapView;
    private final UiSettings uiSettings = new UiSettings();
    private final List<MapMarker> markers = new ArrayList<MapMarker>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private MapMarker infoWindowMarker;
    private View infoWindow;
    private int nextMarkerId;

    GoogleMap(Context context) {
        mapView = new FrameLayout(context);
        // Only this flat colour is drawn here, with no map tiles, unlike Google Maps.
        mapView.setBackgroundColor(Color.rgb(0xE5, 0xE3, 0xDF));
        mapView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                    placeMarkers();
                }
            }
        });
    }

    View getView() {
        return mapView;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public Projection getProjection() {
        return new Projection(cameraPosition, width(), height());
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.apply(width(), height()));
    }

    /** The plain map does not animate: the camera moves at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public Marker addMarker(MarkerOptions options) {
        final MapMarker marker = new MapMarker(options);
        marker.iconView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onMarkerClick(marker);
            }
        });
        markers.add(marker);
        mapView.addView(marker.iconView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        if (infoWindow != null) {
            infoWindow.bringToFront();
        }
        place(marker, getProjection());
        return marker;
    }

    /** Removes every marker and the info window. */
    public void clear() {
        for (MapMarker marker : new ArrayList<MapMarker>(markers)) {
            marker.remove();
        }
    }

    private int width() {
        return mapView.getWidth() > 0 ? mapView.getWidth() : DEFAULT_WIDTH;
    }

    private int height() {
        return mapView.getHeight() > 0 ? mapView.getHeight() : DEFAULT_HEIGHT;
    }

    private void setCamera(CameraPosition position) {
        cameraPosition = new CameraPosition(position.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom)));
        placeMarkers();
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(cameraPosition);
        }
    }

    private void placeMarkers() {
        Projection projection = getProjection();
        for (MapMarker marker : markers) {
            place(marker, projection);
        }
    }

    /** Puts the icon's bottom centre on the marker's position, and its info window above the icon. */
    private void place(MapMarker marker, Projection projection) {
        Point point = projection.toScreenLocation(marker.getPosition());
        Drawable icon = marker.iconView().getDrawable();
        marker.iconView().setX(point.x - icon.getIntrinsicWidth() / 2f);
        marker.iconView().setY(point.y - icon.getIntrinsicHeight());
        if (marker == infoWindowMarker) {
            int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            infoWindow.measure(unspecified, unspecified);
            infoWindow.setX(point.x - infoWindow.getMeasuredWidth() / 2f);
            infoWindow.setY(point.y - icon.getIntrinsicHeight() - infoWindow.getMeasuredHeight());
        }
    }

    /**
     * The marker click listener comes first; when it does not consume the click, the info window
     * opens and the camera centres on the marker.
     */
    private void onMarkerClick(MapMarker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
            return;
        }
        marker.showInfoWindow();
        setCamera(new CameraPosition(marker.getPosition(), cameraPosition.zoom));
    }

    /**
     * The adapter's whole window, else its contents in a plain white frame, else the marker's title in
     * that frame; without any of them no window opens.
     */
    private void showInfoWindow(final MapMarker marker) {
        if (infoWindowMarker != null) {
            infoWindowMarker.hideInfoWindow();
        }
        View window = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
        if (window == null) {
            View contents = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoContents(marker);
            if (contents == null && marker.getTitle() != null) {
                TextView title = new TextView(mapView.getContext());
                title.setText(marker.getTitle());
                contents = title;
            }
            if (contents == null) {
                return;
            }
            FrameLayout frame = new FrameLayout(mapView.getContext());
            frame.setBackgroundColor(Color.WHITE);
            frame.setPadding(16, 16, 16, 16);
            frame.addView(contents, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            window = frame;
        }
        window.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (infoWindowClickListener != null) {
                    infoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        infoWindow = window;
        infoWindowMarker = marker;
        // The window is added here as a live view, so later changes to it show. Google Maps
        // instead draws the info window as an image of the view, so such changes do not show
        // there.
        mapView.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        place(marker, getProjection());
    }

    /** A marker on this map; its view is tagged with the marker. */
    private final class MapMarker extends Marker {

        MapMarker(MarkerOptions options) {
            super(mapView.getContext(), "m" + nextMarkerId++, options);
            view.setTag(this);
        }

        ImageView iconView() {
            return view;
        }

        @Override
        public void remove() {
            hideInfoWindow();
            markers.remove(this);
            mapView.removeView(view);
        }

        @Override
        public void showInfoWindow() {
            GoogleMap.this.showInfoWindow(this);
        }

        @Override
        public void hideInfoWindow() {
            if (infoWindowMarker == this) {
                mapView.removeView(infoWindow);
                infoWindow = null;
                infoWindowMarker = null;
            }
        }

        @Override
        protected void onPositionChanged() {
            if (markers.contains(this)) {
                place(this, getProjection());
            }
        }
    }
}
