// Stand-in for Google Play services (the served library needs the Play services app): a location callback.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
