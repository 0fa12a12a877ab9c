// Stand-in for Google Play services (the on-device app the client library talks to), written for this
// project: a marker shown on the plain map as a small clickable view; GoogleMap places and removes it.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;

/**
 * Keeps only id, title, position and icon; Google Maps markers also have a snippet, anchor,
 * visibility and dragging.
 */
public abstract class Marker {

    private final String id;
    private final String title;
    private LatLng position;

    /** The marker's view: its icon, or a small red dot when it has none. */
    protected final ImageView view;

    protected Marker(Context context, String id, MarkerOptions options) {
        this.id = id;
        this.title = options.title;
        this.position = options.position;
        view = new ImageView(context);
        if (options.icon == null) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(Color.RED);
            dot.setSize(32, 32);
            view.setImageDrawable(dot);
        }
        else if (options.icon.bitmap != null) {
            view.setImageBitmap(options.icon.bitmap);
        }
        else {
            view.setImageResource(options.icon.resourceId);
        }
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        onPositionChanged();
    }

    public abstract void remove();

    public abstract void showInfoWindow();

    public abstract void hideInfoWindow();

    /** Moves the view to the new position. */
    protected abstract void onPositionChanged();

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Marker && id.equals(((Marker) obj).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
