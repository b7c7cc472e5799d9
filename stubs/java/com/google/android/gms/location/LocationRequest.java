// Stand-in for Google Play services (the served library needs the Play services app): a location request.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval = 3600000L;

    /** The stand-in hands on to the platform providers, so the priority is not kept. */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    /** Sets the interval in milliseconds. */
    public LocationRequest setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    /** The platform providers take one interval, so the fastest is not kept. */
    public LocationRequest setFastestInterval(long fastestInterval) {
        return this;
    }
}
