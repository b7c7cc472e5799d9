// Stand-in for Google Play services (not served by any registry here): a result callback.
package com.google.android.gms.common.api;

public interface u {
    void a(Object result);
}
