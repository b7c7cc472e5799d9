// Stand-in for Google Play services (the served library needs the Play services app): the API client.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        /** Called once the client is connected. */
        void onConnected(Bundle connectionHint);

        /** Called when the connection is suspended. */
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult connectionResult);
    }

    public static class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failureListeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failureListeners.add(listener);
            return this;
        }

        /** Adds an API; the stand-in serves location only. */
        public Builder addApi(Object api) {
            // This stub ignores the argument, while the library records each API that is added.
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, callbacks, failureListeners);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failureListeners;
    private final List<Runnable> disconnectActions = new ArrayList<>();
    private boolean connected = false;

    GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks,
                    List<OnConnectionFailedListener> failureListeners) {
        this.context = context;
        this.callbacks = new ArrayList<>(callbacks);
        this.failureListeners = new ArrayList<>(failureListeners);
    }

    public Context getContext() {
        return context;
    }

    /** Connects, then tells every registered callback; fails while services are unavailable. */
    public void connect() {
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        // Failure listeners run inside connect here, while the library reports failures
        // asynchronously.
        if (status != ConnectionResult.SUCCESS) {
            disconnect();
            for (OnConnectionFailedListener listener : failureListeners) {
                listener.onConnectionFailed(new ConnectionResult(status));
            }
            return;
        }
        // onConnected runs synchronously inside connect in this stub; in the library, connect
        // returns at once and the callbacks come later.
        connected = true;
        for (ConnectionCallbacks callback : callbacks) {
            callback.onConnected(null);
        }
    }

    /** Disconnects; the client's location requests end with it. */
    public void disconnect() {
        connected = false;
        for (Runnable action : disconnectActions) {
            action.run();
        }
        disconnectActions.clear();
    }

    public void onDisconnect(Runnable action) {
        disconnectActions.add(action);
    }

    public boolean isConnected() {
        return connected;
    }
}
