/*
 * Carries the arguments for a page put command: rows serialized as JSON, a name, and optional code
 * and edit token strings.
 */
package app.prirelin.nfc;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class PutPageArgs {
    // Page rows serialized as JSON.
    private String rowsJson = "";
    /**
     * Has no default, so it stays null when omitted, unlike rowsJson and name, which default to
     * empty strings.
     */
    private String code;
    private String editToken;
    private String name = "";

    public String getRowsJson() { return rowsJson; }
    public void setRowsJson(String value) { rowsJson = value; }
    public String getCode() { return code; }
    public void setCode(String value) { code = value; }
    public String getEditToken() { return editToken; }
    public void setEditToken(String value) { editToken = value; }
    public String getName() { return name; }
    public void setName(String value) { name = value; }
}
