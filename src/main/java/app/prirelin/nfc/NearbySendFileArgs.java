package app.prirelin.nfc;

import P3.e_2;

import app.tauri.annotation.InvokeArg;

/**
 * Invoke arguments for sending the file with the given id to an endpoint.
 */
@InvokeArg
public final class NearbySendFileArgs {
    /**
     * Both fields start as empty strings, so neither is null before its setter runs.
     */
    private String endpointId = "";
    private String id = "";

    public final String getEndpointId() {
        return this.endpointId;
    }

    public final void setEndpointId(String endpointId) {
        e_2.e("<set-?>", endpointId);
        this.endpointId = endpointId;
    }

    public final String getId() {
        return this.id;
    }

    public final void setId(String id) {
        e_2.e("<set-?>", id);
        this.id = id;
    }
}
