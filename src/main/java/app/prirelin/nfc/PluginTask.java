package app.prirelin.nfc;

/** Runs one of the plugin's own tasks, selected by kind. */
public final class PluginTask implements Runnable {
    public final int kind;
    public final VibeoutNfcPlugin plugin;

    public PluginTask(VibeoutNfcPlugin plugin, int kind) {
        this.kind = kind;
        this.plugin = plugin;
    }

    @Override
    public final void run() {
        // Kind 0 runs the watchdog and 1 opens NFC settings. Any other value enables the reader
        // through the state receiver.
        switch (this.kind) {
            case 0: VibeoutNfcPlugin.watchdogTask(this.plugin); break;
            case 1: VibeoutNfcPlugin.openNfcSettingsTask(this.plugin); break;
            default: VibeoutNfcPlugin$stateReceiver$1.enableReaderOnUiThread(this.plugin); break;
        }
    }
}
