// Stand-in for Google Play services (the served library needs the Play services app): the location settings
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

    public LocationSettingsStates getLocationSettingsStates() {
        return states;
    }

    public Status getStatus() {
        return status;
    }
}
