/*
 * Tauri invoke argument carrying one handle string, which is empty until set; the setter rejects
 * null through Kotlin's parameter check.
 */
package app.prirelin.nfc;

import kotlin.jvm.internal.Intrinsics;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class HandleArgs {
    private String handle = "";

    public final String getHandle() {
        return this.handle;
    }

    public final void setHandle(String handle) {
        Intrinsics.checkNotNullParameter(handle, "<set-?>");
        this.handle = handle;
    }
}
