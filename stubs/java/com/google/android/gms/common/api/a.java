// Stand-in for Google Play services (not served by any registry here): the API client.
package com.google.android.gms.common.api;

import android.content.Context;
import com.google.android.gms.common.ConnectionResult;
import java.util.ArrayList;
import java.util.List;

public class a {
    private final Context context;
    private final List<d> callbacks;
    private final List<c> failureListeners;
    private final List<Runnable> disconnectActions = new ArrayList<>();
    private boolean connected = false;

    a(Context context, List<d> callbacks, List<c> failureListeners) {
        this.context = context;
        this.callbacks = new ArrayList<>(callbacks);
        this.failureListeners = new ArrayList<>(failureListeners);
    }

    public Context getContext() {
        return context;
    }

    /** Connects, then tells every registered callback; fails while services are unavailable. */
    public void e() {
        int status = com.google.android.gms.common.a.a().isGooglePlayServicesAvailable(context);
        if (status != ConnectionResult.SUCCESS) {
            f();
            for (c listener : failureListeners) {
                listener.bo(new ConnectionResult(status));
            }
            return;
        }
        connected = true;
        for (d callback : callbacks) {
            callback.bn(null);
        }
    }

    /** Disconnects; the client's location requests end with it. */
    public void f() {
        connected = false;
        for (Runnable action : disconnectActions) {
            action.run();
        }
        disconnectActions.clear();
    }

    public void onDisconnect(Runnable action) {
        disconnectActions.add(action);
    }

    /** Whether the client is connected. */
    public boolean g() {
        return connected;
    }
}
