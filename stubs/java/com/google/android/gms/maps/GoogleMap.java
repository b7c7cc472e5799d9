// Stand-in for Google Play services maps (the served library needs the Play services app): the map is a renderer,
// so this keeps the markers, circles, map type, camera and my-location state that the app sets,
// and delivers circle and my-location button taps to the app's listeners.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnCircleClickListener {
        void onCircleClick(Circle circle);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    private final Context context;
    /**
     * These public lists exist only in this stub, so they can be inspected; the library's map
     * exposes no such fields.
     */
    public final List<Marker> markers = new ArrayList<>();
    public final List<Circle> circles = new ArrayList<>();
    private int mapType = MAP_TYPE_NORMAL;
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2.0f;
    private boolean myLocationEnabled = false;
    private OnCircleClickListener circleClickListener;
    private OnMyLocationButtonClickListener myLocationButtonListener;

    GoogleMap(Context context) {
        this.context = context;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(circles, options);
        circles.add(circle);
        return circle;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    public int getMapType() {
        return mapType;
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    public void moveCamera(CameraUpdate update) {
        target = update.target;
        if (update.zoom != null) {
            zoom = update.zoom;
        }
    }

    /**
     * Only the flag is set, with no permission check, while the library throws SecurityException
     * when no location permission has been granted.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** The newest last-known location while the my-location layer is on, else null. */
    public Location getMyLocation() {
        if (!myLocationEnabled) {
            return null;
        }
        return com.google.android.gms.location.LocationServices.newestLocation(context);
    }

    public void setOnCircleClickListener(OnCircleClickListener listener) {
        circleClickListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonListener = listener;
    }

    /** A user's tap on a clickable circle. */
    public void tapCircle(Circle circle) {
        if (circle.clickable && circleClickListener != null) {
            circleClickListener.onCircleClick(circle);
        }
    }

    /** A user's tap on the my-location button, shown only while my-location is on. */
    public boolean tapMyLocationButton() {
        return myLocationEnabled && myLocationButtonListener != null
                && myLocationButtonListener.onMyLocationButtonClick();
    }
}
