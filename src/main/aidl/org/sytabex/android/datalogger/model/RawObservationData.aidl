package org.sytabex.android.datalogger.model;

parcelable RawObservationData;
