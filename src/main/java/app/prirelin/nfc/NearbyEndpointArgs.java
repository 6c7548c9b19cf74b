package app.prirelin.nfc;

import P3.e_2;

import app.tauri.annotation.InvokeArg;

/**
 * Invoke arguments identifying one nearby endpoint.
 */
@InvokeArg
public final class NearbyEndpointArgs {
    /**
     * Starts as an empty string, so the field is not null before the setter runs.
     */
    private String endpointId = "";

    public final String getEndpointId() {
        return this.endpointId;
    }

    public final void setEndpointId(String endpointId) {
        e_2.e("<set-?>", endpointId);
        this.endpointId = endpointId;
    }
}
