package org.sytabex.android.datalogger.model;

import java.text.DecimalFormat;

/**
 * Builds text identifiers for a Phenomena from its station, sensor and position. The phenomena
 * form adds the dimension as a final path segment.
 */
public final class PhenomenaUtil {
    public static String formatFullSensorURI(Phenomena p) {
        return _formatFullSensorURI(p).toString();
    }

    public static String formatFullPhenomenaURI(Phenomena p) {
        StringBuilder sb = _formatFullSensorURI(p);
        sb.append("/").append(p.getDimension());
        return sb.toString();
    }

    private static StringBuilder _formatFullSensorURI(Phenomena p) {
        // Latitude and longitude use six decimals and altitude uses two. For example, station
        // "st", sensor "s", latitude 12.5, longitude -3 and altitude 100 give
        // "st/s/12.500000,-3.000000,100.00".
        DecimalFormat llFormat = new DecimalFormat("###0.000000");
        DecimalFormat alFormat = new DecimalFormat("###0.00");
        // A null station id would make this constructor throw.
        StringBuilder sb = new StringBuilder(p.getStationId());

        sb.append("/").append(p.getSensorId());
        sb.append("/").append(llFormat.format(p.getLatitude()));
        sb.append(",").append(llFormat.format(p.getLongitude()));
        sb.append(",").append(alFormat.format(p.getAltitude()));
        return sb;
    }
}
