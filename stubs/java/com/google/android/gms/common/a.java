// Stand-in for Google Play services (not served by any registry here): the services availability
// check. This stand-in always answers that services are available.
package com.google.android.gms.common;

import android.content.Context;

public class a {
    private static final a INSTANCE = new a();

    public static a a() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** The open source licence texts; this stand-in carries none. */
    public String p(Context context) {
        return "Google Play services stand-in: no licence texts are included in this build.";
    }
}
