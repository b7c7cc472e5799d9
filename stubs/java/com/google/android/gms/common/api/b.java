// Stand-in for Google Play services (not served by any registry here): the API client builder.
package com.google.android.gms.common.api;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;

public class b {
    private final Context context;
    private final List<d> callbacks = new ArrayList<>();
    private final List<c> failureListeners = new ArrayList<>();

    public b(Context context) {
        this.context = context;
    }

    public b a(d callback) {
        callbacks.add(callback);
        return this;
    }

    /** Adds a listener for failed connections. */
    public b b(c listener) {
        failureListeners.add(listener);
        return this;
    }

    /** Adds an API; the stand-in serves location only. */
    public b c(Object api) {
        return this;
    }

    public a e() {
        return new a(context, callbacks, failureListeners);
    }
}
