package org.sytabex.android.datalogger.service;

parcelable ServiceStatus;
