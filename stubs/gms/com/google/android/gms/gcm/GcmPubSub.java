// Stand-in for Google Play services (the on-device app the client library talks to), written for this
// project: topic subscriptions are checked and recorded in the process.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class GcmPubSub {

    private static final GcmPubSub INSTANCE = new GcmPubSub();
    private static final Pattern TOPIC = Pattern.compile("/topics/[a-zA-Z0-9\\-_.~%]{1,900}");
    private static final Set<String> subscriptions = new LinkedHashSet<String>();

    private GcmPubSub() {
    }

    public static GcmPubSub getInstance(Context context) {
        return INSTANCE;
    }

    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        if (topic == null || !TOPIC.matcher(topic).matches()) {
            throw new IllegalArgumentException("Invalid topic name: " + topic);
        }
        if (registrationToken == null || registrationToken.isEmpty()) {
            throw new IOException("Invalid registration token");
        }
        synchronized (subscriptions) {
            // No network call, unlike the library, whose subscribe blocks on a server request.
            subscriptions.add(registrationToken + " " + topic);
        }
    }

    /** The subscriptions made so far in this process, each as "token topic". */
    public static List<String> getSubscriptions() {
        synchronized (subscriptions) {
            return new ArrayList<String>(subscriptions);
        }
    }
}
