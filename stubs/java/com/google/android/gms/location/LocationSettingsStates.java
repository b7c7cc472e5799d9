// Stand-in for Google Play services (not served by any registry here): which location sources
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

    public boolean b() { return gpsUsable; }
    public boolean c() { return gpsPresent; }
    public boolean d() { return networkUsable; }
    public boolean e() { return networkPresent; }
    public boolean f() { return gpsUsable || networkUsable; }
    public boolean g() { return gpsPresent || networkPresent; }
    public boolean h() { return bleUsable; }
    public boolean i() { return blePresent; }
}
