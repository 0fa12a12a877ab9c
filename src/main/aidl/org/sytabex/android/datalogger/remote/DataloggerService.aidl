// Remote API of the logging service (DataloggerServiceImpl), for other apps.
package org.sytabex.android.datalogger.remote;

import org.sytabex.android.datalogger.model.RawObservationData;
import org.sytabex.android.datalogger.service.ServiceStatus;

interface DataloggerService {
    void put(in RawObservationData rawData);
    void putHasExternalData(in RawObservationData rawData, String dataPath);
    ServiceStatus getServiceStatus();
}
