// Stand-in for Google Play services (not served by any registry here): the location settings
// request builder; the built request is the list of location requests it was given.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public class h {
    private final List<LocationRequest> requests = new ArrayList<>();

    public h a(LocationRequest request) {
        requests.add(request);
        return this;
    }

    public List<LocationRequest> b() {
        return new ArrayList<>(requests);
    }
}
