// Stand-in for Google Play services (the on-device app the client library talks to), written for this
// project: the scope of the tokens InstanceID issues for GCM.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";
}
