// Stand-in for Google Play services (not served by any registry here): a location callback.
package com.google.android.gms.location;

import android.location.Location;

public interface a {
    void a(Location location);
}
