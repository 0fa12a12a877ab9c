// Stand-in for Google Play services (the on-device app the client library talks to), written for this
// project: one random instance id per process, and a token per sender made from it.
package com.google.android.gms.iid;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private static final InstanceID INSTANCE = new InstanceID();

    private final String id = UUID.randomUUID().toString();

    private InstanceID() {
    }

    public static InstanceID getInstance(Context context) {
        return INSTANCE;
    }

    /** The same sender always gets the same token, different senders different ones. */
    public String getToken(String authorizedEntity, String scope) throws IOException {
        // Ignores scope, unlike the library, whose tokens depend on it.
        return id + ":" + UUID.nameUUIDFromBytes((id + "/" + authorizedEntity).getBytes("UTF-8"));
    }
}
