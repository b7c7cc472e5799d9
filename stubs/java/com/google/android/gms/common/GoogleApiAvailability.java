// Stand-in for Google Play services (the served library needs the Play services app): the services availability
// check. It answers that services are available unless a test's own call says otherwise.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();
    private static boolean available = true;

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** For tests only: whether services are available from now on. */
    public static void setAvailable(boolean isAvailable) {
        available = isAvailable;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        // This stub gives a fixed answer set by setAvailable, while the library checks the
        // installed services app.
        return available ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }

    /** The open source licence texts; this stand-in carries none. */
    public String getOpenSourceSoftwareLicenseInfo(Context context) {
        return "Google Play services stand-in: no licence texts are included in this build.";
    }
}
