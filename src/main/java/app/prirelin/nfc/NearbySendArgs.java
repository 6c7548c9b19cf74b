/*
 * Tauri invoke argument pairing an endpoint id with a JSON payload kept as an unparsed string.
 * Both default to empty, and each setter throws on null through Kotlin's parameter check.
 */
package app.prirelin.nfc;

import kotlin.jvm.internal.Intrinsics;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class NearbySendArgs {
    private String endpointId = "";
    private String json = "";

    public final String getEndpointId() {
        return this.endpointId;
    }

    public final void setEndpointId(String endpointId) {
        Intrinsics.checkNotNullParameter(endpointId, "<set-?>");
        this.endpointId = endpointId;
    }

    public final String getJson() {
        return this.json;
    }

    public final void setJson(String json) {
        Intrinsics.checkNotNullParameter(json, "<set-?>");
        this.json = json;
    }
}
