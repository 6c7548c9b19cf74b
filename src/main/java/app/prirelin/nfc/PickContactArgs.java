package app.prirelin.nfc;

import app.tauri.annotation.InvokeArg;

/** Kind of pick; defaults to "contact". */
@InvokeArg
public final class PickContactArgs {
    private String kind = "contact";

    /**
     * Returns what was set; setting null replaces the default.
     */
    public String getKind() { return kind; }
    public void setKind(String value) { kind = value; }
}
