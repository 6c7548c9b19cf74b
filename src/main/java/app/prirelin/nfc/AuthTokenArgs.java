package app.prirelin.nfc;

import P3.e_2;

import app.tauri.annotation.InvokeArg;

/**
 * token defaults to "" rather than null.
 */
@InvokeArg
public final class AuthTokenArgs {
    private String token = "";

    public final String getToken()
    {
        return this.token;
    }

    public final void setToken(String str)
    {
        e_2.e("<set-?>", str);
        this.token = str;
    }
}
