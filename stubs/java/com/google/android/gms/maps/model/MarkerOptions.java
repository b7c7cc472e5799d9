// Stand-in for Google Play services maps (not served by any registry here): marker settings.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    String title, snippet;
    BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    /** Icon. */
    public MarkerOptions d(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    /** Anchor; the stand-in draws nothing, so it is not kept. */
    public MarkerOptions e(float u, float v) {
        return this;
    }

    /** Title. */
    public MarkerOptions f(String title) {
        this.title = title;
        return this;
    }

    /** Snippet. */
    public MarkerOptions g(String snippet) {
        this.snippet = snippet;
        return this;
    }
}
