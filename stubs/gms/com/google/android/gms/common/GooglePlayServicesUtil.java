// Stand-in for Google Play services (the on-device app the client library talks to), written for this
// project: the stand-in is the Play services app, so it always answers available.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS in this stub, unlike the library, which checks the installed app.
        return ConnectionResult.SUCCESS;
    }

    /** The stand-in never reports an error, so there is none a user could mend. */
    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services error " + errorCode)
                .create();
    }
}
