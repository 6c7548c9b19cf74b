package app.prirelin.nfc;

import P3.e_2;

import app.tauri.annotation.InvokeArg;

/**
 * Invoke arguments for sending a JSON string to an endpoint.
 */
@InvokeArg
public final class NearbySendArgs {
    /**
     * Both fields start as empty strings, so neither is null before its setter runs.
     */
    private String endpointId = "";
    private String json = "";

    public final String getEndpointId() {
        return this.endpointId;
    }

    public final void setEndpointId(String endpointId) {
        e_2.e("<set-?>", endpointId);
        this.endpointId = endpointId;
    }

    public final String getJson() {
        return this.json;
    }

    public final void setJson(String json) {
        e_2.e("<set-?>", json);
        this.json = json;
    }
}
