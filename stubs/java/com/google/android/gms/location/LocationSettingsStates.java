// Stand-in for Google Play services (the served library needs the Play services app): which location sources
// are present and usable.
package com.google.android.gms.location;

public class LocationSettingsStates {
    private final boolean gpsPresent, gpsUsable, networkPresent, networkUsable, blePresent, bleUsable;

    public LocationSettingsStates(boolean gpsPresent, boolean gpsUsable, boolean networkPresent,
                                  boolean networkUsable, boolean blePresent, boolean bleUsable) {
        this.gpsPresent = gpsPresent;
        this.gpsUsable = gpsUsable;
        this.networkPresent = networkPresent;
        this.networkUsable = networkUsable;
        this.blePresent = blePresent;
        this.bleUsable = bleUsable;
    }

    public boolean isGpsUsable() { return gpsUsable; }
    public boolean isGpsPresent() { return gpsPresent; }
    public boolean isNetworkLocationUsable() { return networkUsable; }
    public boolean isNetworkLocationPresent() { return networkPresent; }
    public boolean isLocationUsable() { return gpsUsable || networkUsable; }
    public boolean isLocationPresent() { return gpsPresent || networkPresent; }
    public boolean isBleUsable() { return bleUsable; }
    public boolean isBlePresent() { return blePresent; }
}
