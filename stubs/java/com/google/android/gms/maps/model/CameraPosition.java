// Stand-in for Google Play services maps (not served by any registry here): the camera position.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    /** The zoom level. */
    public final float d_2;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.d_2 = zoom;
    }
}
