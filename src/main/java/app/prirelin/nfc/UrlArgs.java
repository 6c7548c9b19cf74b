/*
 * Carries a single url argument that is empty when omitted.
 */
package app.prirelin.nfc;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class UrlArgs {
    private String url = "";

    public String getUrl() { return url; }
    public void setUrl(String value) { url = value; }
}
