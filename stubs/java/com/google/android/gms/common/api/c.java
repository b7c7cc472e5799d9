// Stand-in for Google Play services (not served by any registry here): connection failure listener.
package com.google.android.gms.common.api;

import com.google.android.gms.common.ConnectionResult;

public interface c {
    void bo(ConnectionResult connectionResult);
}
