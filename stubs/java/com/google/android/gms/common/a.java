// Stand-in for Google Play services (not served by any registry here): the services availability
// check. It answers that services are available unless a test's own call says otherwise.
package com.google.android.gms.common;

import android.content.Context;

public class a {
    private static final a INSTANCE = new a();
    private static boolean available = true;

    public static a a() {
        return INSTANCE;
    }

    /** For tests only: whether services are available from now on. */
    public static void setAvailable(boolean isAvailable) {
        available = isAvailable;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return available ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }

    /** The open source licence texts; this stand-in carries none. */
    public String p(Context context) {
        return "Google Play services stand-in: no licence texts are included in this build.";
    }
}
