// Stand-in for Google Play services (the served library needs the Play services app): a location request.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval = 3600000L;
    long fastestInterval = 600000L;
    int priority = 102;

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    /** Sets the interval in milliseconds. */
    public LocationRequest setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    /** Sets the fastest interval in milliseconds. */
    public LocationRequest setFastestInterval(long fastestInterval) {
        this.fastestInterval = fastestInterval;
        return this;
    }
}
