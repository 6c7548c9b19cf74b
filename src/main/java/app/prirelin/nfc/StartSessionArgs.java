/*
 * Carries one session option whose presence-check period defaults to 250 milliseconds when the
 * caller omits it.
 */
package app.prirelin.nfc;

import app.tauri.annotation.InvokeArg;

/** presenceCheckMs: presence-check period in milliseconds. */
@InvokeArg
public final class StartSessionArgs {
    private int presenceCheckMs = 250;

    public int getPresenceCheckMs() { return presenceCheckMs; }
    public void setPresenceCheckMs(int value) { presenceCheckMs = value; }
}
