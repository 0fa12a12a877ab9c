// Stand-in for Google Play services (the on-device app the client library talks to), written for this
// project: the result code of a Play services check.
package com.google.android.gms.common;

/**
 * Only SUCCESS here; the library class also defines error codes.
 */
public class ConnectionResult {

    public static final int SUCCESS = 0;
}
