/*
 * Carries an id and a url for an upload command, both defaulting to empty strings.
 */
package app.prirelin.nfc;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class UploadArgs {
    private String id = "";
    private String url = "";

    public String getId() { return id; }
    public void setId(String value) { id = value; }
    public String getUrl() { return url; }
    public void setUrl(String value) { url = value; }
}
