/*
 * Declares checks for a WiFi connection and for clearance to send.
 */
package org.sytabex.android.datalogger.service;

interface SettingsHelper {

    public boolean isWiFiConnected();

    public boolean isClearToSend();
}
