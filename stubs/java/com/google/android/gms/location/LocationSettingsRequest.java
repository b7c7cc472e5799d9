// Stand-in for Google Play services (the served library needs the Play services app): the location
// settings request. The stand-in's check looks at the platform's providers only, so it keeps no
// requests.
package com.google.android.gms.location;

public class LocationSettingsRequest {
    public static class Builder {
        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
