/*
 * Holds one id argument for a serve command, empty by default.
 */
package app.prirelin.nfc;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class ServeArgs {
    private String id = "";

    public String getId() { return id; }
    public void setId(String value) { id = value; }
}
