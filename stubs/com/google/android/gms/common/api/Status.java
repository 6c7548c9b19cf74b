// Stand-in for Google Play services' Status: V the status code, W its message.
package com.google.android.gms.common.api;

public final class Status {
    public final int V;
    public final String W;

    public Status(int code, String message) {
        V = code;
        W = message;
    }
}
