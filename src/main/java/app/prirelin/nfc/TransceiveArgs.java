/*
 * Holds a raw exchange request: the session handle, a technology name defaulting to NfcA, the
 * bytes as ints, and a timeout defaulting to 500 milliseconds.
 */
package app.prirelin.nfc;

import app.tauri.annotation.InvokeArg;

/** Raw bytes to send to a tag over the given technology. */
@InvokeArg
public final class TransceiveArgs {
    private String handle = "";
    private String tech = "NfcA";
    /**
     * Each int holds one byte; the array is empty by default.
     */
    private int[] bytes = new int[0];
    private int timeoutMs = 500;

    public String getHandle() { return handle; }
    public void setHandle(String value) { handle = value; }
    public String getTech() { return tech; }
    public void setTech(String value) { tech = value; }
    public int[] getBytes() { return bytes; }
    public void setBytes(int[] value) { bytes = value; }
    public int getTimeoutMs() { return timeoutMs; }
    public void setTimeoutMs(int value) { timeoutMs = value; }
}
