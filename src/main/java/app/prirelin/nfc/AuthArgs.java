/*
 * Invoke arguments holding a handle string and a password as an int array; both default to empty
 * values and the setters reject null.
 */
package app.prirelin.nfc;

import kotlin.jvm.internal.Intrinsics;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class AuthArgs {
    private String handle = "";
    private int[] pwd;

    public AuthArgs()
    {
        this.pwd = new int[0];
    }

    public final String getHandle()
    {
        return this.handle;
    }

    public final int[] getPwd()
    {
        return this.pwd;
    }

    public final void setHandle(String str)
    {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.handle = str;
    }

    public final void setPwd(int[] values)
    {
        Intrinsics.checkNotNullParameter(values, "<set-?>");
        this.pwd = values;
    }
}
