// Stand-in for Google Play services maps (not served by any registry here): circle settings.
package com.google.android.gms.maps.model;

public final class CircleOptions {
    LatLng center;
    double radius;
    int fillColor;
    boolean clickable;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    /** Radius in metres. */
    public CircleOptions c(double radius) {
        this.radius = radius;
        return this;
    }

    /** Stroke colour; the stand-in draws nothing, so it is not kept. */
    public CircleOptions d(int color) {
        return this;
    }

    /** Fill colour. */
    public CircleOptions e(int color) {
        this.fillColor = color;
        return this;
    }

    /** Whether a tap on the circle reaches the circle-tap listener. */
    public CircleOptions f(boolean clickable) {
        this.clickable = clickable;
        return this;
    }
}
