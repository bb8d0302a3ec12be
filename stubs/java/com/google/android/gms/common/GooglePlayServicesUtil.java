/*
 * Stand-in for Google Play services' availability check: Play services are reported present.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * No error is ever reported here, so none can be resolved by the user.
     */
    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }
}
