// Stand-in for Google Play services maps (the served library needs the Play services app).
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    /** A marker image from a drawable resource. */
    public static BitmapDescriptor fromResource(int resourceId) {
        // This works before any map exists, while the library throws until the maps system has
        // been initialized.
        return new BitmapDescriptor(resourceId);
    }
}
