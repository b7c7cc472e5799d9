// Stand-in for Google Play services maps (the served library needs the Play services app): a circle on the map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final List<Circle> owner;
    public final LatLng center;
    public final double radius;
    public final int fillColor;
    public final boolean clickable;

    public Circle(List<Circle> owner, CircleOptions options) {
        this.owner = owner;
        this.center = options.center;
        this.radius = options.radius;
        this.fillColor = options.fillColor;
        this.clickable = options.clickable;
    }

    /** Removes the circle from the map. */
    public void remove() {
        owner.remove(this);
    }
}
