// Stand-in for Google Play services (the served library needs the Play services app): a result callback.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
