/*
 * Writes a Phenomena object to the debug log, one entry per value, covering its identifiers,
 * acquisition time, position, dimension, quantity and units. Latitude, longitude and altitude are
 * joined into one comma-separated entry. The method only reads the object and keeps no state of
 * its own.
 */
package org.sytabex.android.datalogger.util;

import java.text.DecimalFormat;

import org.sytabex.android.datalogger.model.Phenomena;
import org.sytabex.android.util.logging.Logger;

public class DebugUtil
{
    private static final Logger logger = Logger.getLogger(DebugUtil.class);

    public static void dump(Phenomena phenomena)
    {
        // Coordinates are padded or rounded to six decimals, so 52.5 is logged as 52.500000.
        DecimalFormat locationFormatter = new DecimalFormat("###0.000000");
        DecimalFormat valueFormatter = new DecimalFormat("###0.00");

        logger.d("phenomena.id=" + phenomena.getId());
        logger.d("phenomena.acquisitionTime=" + phenomena.getAcquisitionTime());
        logger.d("phenomena.sensorId=" + phenomena.getSensorId());
        logger.d("phenomena.stationId=" + phenomena.getStationId());
        logger.d("phenomena.latlonalt=" + locationFormatter.format(phenomena.getLatitude()) + "," +
                locationFormatter.format(phenomena.getLongitude()) + "," +
                locationFormatter.format(phenomena.getAltitude()));
        logger.d("phenomena.dimension=" + phenomena.getDimension());

        logger.d("phenomena.quantity=" + phenomena.getQuantity());
        logger.d("phenomena.units=" + phenomena.getUnits());
    }
}
