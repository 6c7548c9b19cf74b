/*
 * Invoke arguments holding a single token string, empty by default; the setter rejects null.
 */
package app.prirelin.nfc;

import kotlin.jvm.internal.Intrinsics;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class AuthTokenArgs {
    private String token = "";

    public final String getToken()
    {
        return this.token;
    }

    public final void setToken(String str)
    {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.token = str;
    }
}
