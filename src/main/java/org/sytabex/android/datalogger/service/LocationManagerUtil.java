/*
 * Picks an enabled location provider, preferring fine over coarse accuracy and, within each
 * accuracy, low power over no power requirement. It returns the first non-null result of
 * getBestProvider in that order, or null when none is enabled.
 */
package org.sytabex.android.datalogger.service;

import android.content.Context;
import android.location.Criteria;
import android.location.LocationManager;

import org.sytabex.android.util.AppManager;

public final class LocationManagerUtil {

    public static String getAvailableLocationProvider() {
        final LocationManager locationManager =
                (LocationManager) AppManager.getContext().getSystemService(
                        Context.LOCATION_SERVICE);
        final Criteria criteria = new Criteria();
        final int[] accuracyPrefs = {
                Criteria.ACCURACY_FINE,
                Criteria.ACCURACY_COARSE
        };
        // The one Criteria object is reused. Both fields are set before each query, so the earlier
        // settings do not leak into later ones.
        for (int cAccuracyPref : accuracyPrefs) {
            criteria.setAccuracy(cAccuracyPref);
            criteria.setPowerRequirement(Criteria.POWER_LOW);
            String provider = locationManager.getBestProvider(criteria, true);
            if (provider != null) {
                return provider;
            }

            criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
            provider = locationManager.getBestProvider(criteria, true);
            if (provider != null) {
                return provider;
            }
        }
        return null;
    }
}
