// Stand-in for Google Play services maps (the served library needs the Play services app): circle settings.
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
    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    /** Stroke colour; the stand-in draws nothing, so it is not kept. */
    public CircleOptions strokeColor(int color) {
        return this;
    }

    public CircleOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }

    /** Whether a tap on the circle reaches the circle-tap listener. */
    public CircleOptions clickable(boolean clickable) {
        this.clickable = clickable;
        return this;
    }
}
