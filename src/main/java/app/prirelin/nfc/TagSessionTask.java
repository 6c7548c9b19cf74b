package app.prirelin.nfc;

/** Runs one of the plugin's tag-session tasks, selected by kind. */
public final class TagSessionTask implements Runnable {
    public final int kind;
    public final VibeoutNfcPlugin plugin;
    public final TagSession session;

    public TagSessionTask(VibeoutNfcPlugin plugin, TagSession session, int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.session = session;
    }

    @Override
    public final void run() {
        // Kind 0 runs the link probe and 1 the watchdog check. Any other value runs the probe
        // sample, so a wrong kind runs the wrong task silently.
        switch (this.kind) {
            case 0: VibeoutNfcPlugin.probeLinkTask(this.plugin, this.session); break;
            case 1: VibeoutNfcPlugin.watchdogCheckTask(this.plugin, this.session); break;
            default: VibeoutNfcPlugin.probeLinkSampleTask(this.plugin, this.session); break;
        }
    }
}
