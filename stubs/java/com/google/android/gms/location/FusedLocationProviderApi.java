// Stand-in for Google Play services (the served library needs the Play services app): fused location, handed on
// to the platform LocationManager.
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import com.google.android.gms.common.api.GoogleApiClient;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

    /** The newest last-known location of the platform's providers, or null. */
    public Location getLastLocation(GoogleApiClient client) {
        // Gives the platform's last-known fixes rather than the library's own fused last location.
        return LocationServices.newestLocation(client.getContext());
    }

    /**
     * Requests GPS and network updates at the request's interval for the callback, handed on as
     * the fused provider's; a new request for the same callback replaces the old one, and
     * disconnecting the client ends it.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener callback) {
        LocationManager manager = LocationServices.locationManager(client);
        android.location.LocationListener old = listeners.remove(callback);
        if (old != null) manager.removeUpdates(old);
        // Each GPS or network fix passes through unchanged except for its provider name, with none
        // of the library's fusing of the two.
        android.location.LocationListener listener = fix -> {
            Location fused = new Location(fix); // the fused provider names its fixes "fused"
            fused.setProvider("fused");
            callback.onLocationChanged(fused);
        };
        listeners.put(callback, listener);
        client.onDisconnect(() -> manager.removeUpdates(listener));
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0f,
                listener, Looper.getMainLooper());
        manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, request.interval, 0f,
                listener, Looper.getMainLooper());
    }
}
