// Stand-in for Google Play services (the served library needs the Play services app): the location settings
// check, against the platform's providers.
package com.google.android.gms.location;

import android.location.LocationManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import java.util.List;

public class SettingsApi {
    /** Checks the platform's providers: status 0 when one is on, 6 (resolution required) when none is. */
    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
                                                                       LocationSettingsRequest request) {
        LocationManager manager = LocationServices.locationManager(client);
        List<String> all = manager.getAllProviders();
        boolean gpsPresent = all.contains(LocationManager.GPS_PROVIDER);
        boolean networkPresent = all.contains(LocationManager.NETWORK_PROVIDER);
        boolean gpsOn = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkOn = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        Status status = (gpsOn || networkOn) ? new Status(0, "SUCCESS")
                : new Status(6, "RESOLUTION_REQUIRED");
        // BLE is always reported absent and unusable here, while the library reports the device's
        // real BLE state.
        return new PendingResult<>(new LocationSettingsResult(status, new LocationSettingsStates(
                gpsPresent, gpsOn, networkPresent, networkOn, false, false)));
    }
}
