/*
 * A clustering-library map item that holds a category, a URI and a fixed position. Its identity is
 * a key built from the category and the URI. equals, hashCode and compareTo all use only that key,
 * so two items with the same category and URI count as equal and sort together even when their
 * positions differ.
 */
package org.sytabex.android.datalogger.ui.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class MarkerItem implements ClusterItem, Comparable<MarkerItem>
{
    private final String uid;
    private final String category;
    private final String uri;
    private final LatLng latlon;

    public MarkerItem(String category, String uri, double latitude, double longitude)
    {
        this.category = category;
        this.uri = uri;
        this.latlon = new LatLng(latitude, longitude);

        // Category "a" with URI "b" gives the key "a:b".
        uid = category + ":" + uri;
    }

    public String getCategory()
    {
        return category;
    }

    public String getUri()
    {
        return uri;
    }

    @Override
    public LatLng getPosition()
    {
        return latlon;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof MarkerItem && equals((MarkerItem)obj);
    }

    public boolean equals(MarkerItem obj)
    {
        return uid.equals(obj.uid);
    }

    @Override
    public int hashCode()
    {
        return uid.hashCode();
    }

    @Override
    public int compareTo(MarkerItem other)
    {
        return this.uid.compareTo(other.uid);
    }
}
