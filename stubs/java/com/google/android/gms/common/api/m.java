// Stand-in for Google Play services (not served by any registry here): a pending result.
package com.google.android.gms.common.api;

public class m {
    private final Object result;

    public m(Object result) {
        this.result = result;
    }

    /** Delivers the result to the callback. */
    public void a(u callback) {
        callback.a(result);
    }
}
