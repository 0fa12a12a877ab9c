/*
 * Groups Phenomena by the sensor URI built in PhenomenaUtil, then by dimension inside each URI.
 * Both levels are TreeMaps, which keeps the keys sorted.
 */
package org.sytabex.android.datalogger.model;

import com.google.gson.annotations.SerializedName;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public final class PhenomenaGroupedByURI {
    @SerializedName("uri")
    private final TreeMap<String, Map<String, Phenomena>> map;

    public PhenomenaGroupedByURI() {
        map = new TreeMap<String, Map<String, Phenomena>>();
    }

    public void addAll(Collection<Phenomena> c) {
        for (Phenomena p : c) {
            add(p);
        }
    }

    public void add(Phenomena p) {
        // Phenomena from the same station, sensor and rounded position share one URI and so share
        // one inner map.
        String uri = PhenomenaUtil.formatFullSensorURI(p);
        Map<String, Phenomena> submap = map.get(uri);

        if (submap == null) {
            submap = new TreeMap<String, Phenomena>();
            // Within a URI the dimension is the key, so a later Phenomena with the same URI and
            // dimension replaces the earlier one.
            submap.put(p.getDimension(), p);
            map.put(uri, submap);
        } else {
            submap.put(p.getDimension(), p);
        }
    }

    public Map<String, Map<String, Phenomena>> getMap() {
        return map;
    }
}
