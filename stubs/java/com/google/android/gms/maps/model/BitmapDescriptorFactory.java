// Stand-in for Google Play services maps (not served by any registry here).
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    /** A marker image from a drawable resource. */
    public static BitmapDescriptor c(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
