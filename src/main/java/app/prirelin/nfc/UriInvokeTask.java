package app.prirelin.nfc;

import android.net.Uri;

import app.tauri.plugin.Invoke;

/** Runs one of the plugin's URI handlers for an invoke, selected by kind. */
public final class UriInvokeTask implements Runnable {
    public final int kind;
    public final VibeoutNfcPlugin plugin;
    public final Uri uri;
    public final Invoke invoke;

    public UriInvokeTask(VibeoutNfcPlugin plugin, Uri uri, Invoke invoke, int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.uri = uri;
        this.invoke = invoke;
    }

    @Override
    public final void run() {
        // Kind 0 handles a picked file, 1 a picked contact and 2 serves a file. Any other value
        // handles picked data. Every handler gets the same uri and invoke.
        switch (this.kind) {
            case 0: { Uri uri2 = this.uri; Invoke it = this.invoke; VibeoutNfcPlugin.onPickFileTask(this.plugin, uri2, it); break; }
            case 1: { Uri uri3 = this.uri; Invoke it2 = this.invoke; VibeoutNfcPlugin.onPickContactTask(this.plugin, uri3, it2); break; }
            case 2: { Uri uri4 = this.uri; Invoke it3 = this.invoke; VibeoutNfcPlugin.serveFileTask(this.plugin, uri4, it3); break; }
            default: { Uri uri5 = this.uri; Invoke it4 = this.invoke; VibeoutNfcPlugin.onPickDataTask(this.plugin, uri5, it4); break; }
        }
    }
}
