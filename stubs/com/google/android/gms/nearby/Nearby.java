// Stand-in for Google Play services' Nearby entry point: hands out a connections client of the
// in-process medium (n2.g).
package com.google.android.gms.nearby;

import android.content.Context;
import n2.g;

public final class Nearby {
    private Nearby() {}

    public static g getConnectionsClient(Context context) {
        return new g(context);
    }
}
