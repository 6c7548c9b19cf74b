/*
 * Tauri invoke argument naming a single endpoint id, which starts as an empty string;
 * setEndpointId throws on null through Kotlin's parameter check.
 */
package app.prirelin.nfc;

import kotlin.jvm.internal.Intrinsics;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class NearbyEndpointArgs {
    private String endpointId = "";

    public final String getEndpointId() {
        return this.endpointId;
    }

    public final void setEndpointId(String endpointId) {
        Intrinsics.checkNotNullParameter(endpointId, "<set-?>");
        this.endpointId = endpointId;
    }
}
