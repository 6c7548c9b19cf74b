/*
 * Tauri invoke argument describing a file to save: a uri string, a file name and a mime type. All
 * three default to empty strings and their setters reject null through Kotlin's parameter check,
 * so values set through the setters are never null.
 */
package app.prirelin.nfc;

import kotlin.jvm.internal.Intrinsics;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class NearbySaveFileArgs {
    private String uri = "";
    private String name = "";
    private String mime = "";

    public final String getUri() {
        return this.uri;
    }

    public final void setUri(String uri) {
        Intrinsics.checkNotNullParameter(uri, "<set-?>");
        this.uri = uri;
    }

    public final String getName() {
        return this.name;
    }

    public final void setName(String name) {
        Intrinsics.checkNotNullParameter(name, "<set-?>");
        this.name = name;
    }

    public final String getMime() {
        return this.mime;
    }

    public final void setMime(String mime) {
        Intrinsics.checkNotNullParameter(mime, "<set-?>");
        this.mime = mime;
    }
}
