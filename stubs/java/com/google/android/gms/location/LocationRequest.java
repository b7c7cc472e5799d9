// Stand-in for Google Play services (not served by any registry here): a location request.
package com.google.android.gms.location;

public class LocationRequest {
    long interval = 3600000L;
    long fastestInterval = 600000L;
    int priority = 102;

    /** Sets the priority (100 is high accuracy). */
    public LocationRequest a(int priority) {
        this.priority = priority;
        return this;
    }

    /** Sets the interval in milliseconds. */
    public LocationRequest b(long interval) {
        this.interval = interval;
        return this;
    }

    /** Sets the fastest interval in milliseconds. */
    public LocationRequest c(long fastestInterval) {
        this.fastestInterval = fastestInterval;
        return this;
    }
}
