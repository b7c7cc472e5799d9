// Stand-in for Google Play services (not served by any registry here): the location settings
// check result.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Status;

public class LocationSettingsResult {
    private final Status status;
    private final LocationSettingsStates states;

    public LocationSettingsResult(Status status, LocationSettingsStates states) {
        this.status = status;
        this.states = states;
    }

    public LocationSettingsStates b() {
        return states;
    }

    public Status g() {
        return status;
    }
}
