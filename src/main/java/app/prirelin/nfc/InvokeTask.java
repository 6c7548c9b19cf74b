package app.prirelin.nfc;

import app.tauri.plugin.Invoke;

/** Runs one of the plugin's invoke handlers, selected by kind. */
public final class InvokeTask implements Runnable {
    public final int kind;
    public final VibeoutNfcPlugin plugin;
    public final Invoke invoke;

    public InvokeTask(VibeoutNfcPlugin plugin, Invoke invoke, int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.invoke = invoke;
    }

    @Override
    public final void run() {
        // Kinds: 0 HCE start, 1 stop session, 2 clipboard, 3 Wi-Fi scan, 4 start session, 5 list
        // apps. Any other value stops HCE.
        switch (this.kind) {
            case 0: VibeoutNfcPlugin.hceStartTask(this.plugin, this.invoke); break;
            case 1: VibeoutNfcPlugin.stopSessionTask(this.plugin, this.invoke); break;
            case 2: VibeoutNfcPlugin.clipboardTextTask(this.plugin, this.invoke); break;
            case 3: VibeoutNfcPlugin.wifiScanTask(this.plugin, this.invoke); break;
            case 4: VibeoutNfcPlugin.startSessionTask(this.plugin, this.invoke); break;
            case 5: VibeoutNfcPlugin.listAppsTask(this.plugin, this.invoke); break;
            default: VibeoutNfcPlugin.hceStopTask(this.plugin, this.invoke); break;
        }
    }
}
