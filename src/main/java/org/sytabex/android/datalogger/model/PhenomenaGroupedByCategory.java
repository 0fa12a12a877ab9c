/*
 * Groups Phenomena first by the part of their dimension before the first dot, then by sensor URI
 * through PhenomenaGroupedByURI. Both levels are TreeMaps, so iteration follows sorted key order.
 * The category map is serialized under the JSON key "categories".
 */
package org.sytabex.android.datalogger.model;

import com.google.gson.annotations.SerializedName;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public final class PhenomenaGroupedByCategory {
    @SerializedName("categories")
    private final TreeMap<String, PhenomenaGroupedByURI> map;

    public PhenomenaGroupedByCategory() {
        map = new TreeMap<String, PhenomenaGroupedByURI>();
    }

    public void addAll(Collection<Phenomena> c) {
        for (Phenomena phen : c) {
            add(phen);
        }
    }

    public void add(Phenomena p) {
        // dimension must be non-null, because indexOf is called on it.
        String top = p.getDimension();
        int sep = top.indexOf('.');

        if (sep < 0) {
            // With no dot, the whole dimension becomes the category. For example, "temp" gives
            // "temp", while "weather.temp" gives "weather".
            sep = top.length();
        }

        String cat = top.substring(0, sep);
        PhenomenaGroupedByURI submap = map.get(cat);

        if (submap == null) {
            submap = new PhenomenaGroupedByURI();
            submap.add(p);
            map.put(cat, submap);
        } else {
            submap.add(p);
        }
    }

    /**
     * Returns the live map, so changes made through it alter this grouping.
     */
    public Map<String, PhenomenaGroupedByURI> getMap() {
        return map;
    }
}
