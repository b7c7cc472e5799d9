// Stand-in for Google Play services (not served by any registry here): connection callbacks.
package com.google.android.gms.common.api;

import android.os.Bundle;

public interface d {
    /** Called once the client is connected. */
    void bn(Bundle connectionHint);

    /** Called when the connection is suspended. */
    void bp(int cause);
}
