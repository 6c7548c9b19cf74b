/*
 * Tauri invoke argument carrying the name to advertise, empty by default; the setter rejects null
 * via Kotlin's parameter check.
 */
package app.prirelin.nfc;

import kotlin.jvm.internal.Intrinsics;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class NearbyAdvertiseArgs {
    private String name = "";

    public final String getName() {
        return this.name;
    }

    public final void setName(String name) {
        Intrinsics.checkNotNullParameter(name, "<set-?>");
        this.name = name;
    }
}
