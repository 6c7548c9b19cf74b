package app.prirelin.nfc;

import app.tauri.annotation.InvokeArg;

/** Arguments for probing a held tag at a given rate. */
@InvokeArg
public final class ProbeArgs {
    private String handle = "";
    /**
     * Defaults to 25 Hz, a 40 ms period between probes.
     */
    private int hz = 25;

    public String getHandle() { return handle; }
    public void setHandle(String value) { handle = value; }
    public int getHz() { return hz; }
    public void setHz(int value) { hz = value; }
}
