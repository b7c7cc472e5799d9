// Stand-in for Google Play services (not served by any registry here): the location services.
// Fused location hands on to the platform LocationManager, which does the work.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.m;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class c {
    /** The location API token handed to the client builder. */
    public static final Object c = "LocationServices.API";
    public static final Fused d = new Fused();
    public static final Settings f = new Settings();

    static LocationManager locationManager(com.google.android.gms.common.api.a client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest last-known location of the platform's enabled providers, or null. */
    public static Location newestLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    public static class Fused {
        private final Map<a, LocationListener> listeners = new HashMap<>();

        /** The newest last-known location of the platform's providers, or null. */
        public Location a(com.google.android.gms.common.api.a client) {
            return newestLocation(client.getContext());
        }

        /**
         * Requests GPS and network updates at the request's interval for the callback, handed on as
         * the fused provider's; a new request for the same callback replaces the old one, and
         * disconnecting the client ends it.
         */
        public void b(com.google.android.gms.common.api.a client, LocationRequest request, a callback) {
            LocationManager manager = locationManager(client);
            LocationListener old = listeners.remove(callback);
            if (old != null) manager.removeUpdates(old);
            LocationListener listener = fix -> {
                Location fused = new Location(fix); // the fused provider names its fixes "fused"
                fused.setProvider("fused");
                callback.a(fused);
            };
            listeners.put(callback, listener);
            client.onDisconnect(() -> manager.removeUpdates(listener));
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0f,
                    listener, Looper.getMainLooper());
            manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, request.interval, 0f,
                    listener, Looper.getMainLooper());
        }
    }

    public static class Settings {
        /** Checks the platform's providers: status 0 when one is on, 6 (resolution required) when none is. */
        public m a(com.google.android.gms.common.api.a client, List<LocationRequest> requests) {
            LocationManager manager = locationManager(client);
            List<String> all = manager.getAllProviders();
            boolean gpsPresent = all.contains(LocationManager.GPS_PROVIDER);
            boolean networkPresent = all.contains(LocationManager.NETWORK_PROVIDER);
            boolean gpsOn = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean networkOn = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            Status status = (gpsOn || networkOn) ? new Status(0, "SUCCESS")
                    : new Status(6, "RESOLUTION_REQUIRED");
            return new m(new LocationSettingsResult(status, new LocationSettingsStates(
                    gpsPresent, gpsOn, networkPresent, networkOn, false, false)));
        }
    }
}
