/*
 * Each byte field defaults to an empty array, so an omitted field arrives empty rather than null.
 */
package app.prirelin.nfc;

import app.tauri.annotation.InvokeArg;

/**
 * One NDEF record in the write payload. Bytes are passed as int arrays.
 */
@InvokeArg
public final class RecordArg {
    /**
     * Defaults to 0 when the caller omits it.
     */
    private int format;
    private int[] kind = new int[0];
    private int[] id = new int[0];
    private int[] payload = new int[0];

    public int getFormat() { return format; }
    public void setFormat(int value) { format = value; }
    public int[] getKind() { return kind; }
    public void setKind(int[] value) { kind = value; }
    public int[] getId() { return id; }
    public void setId(int[] value) { id = value; }
    public int[] getPayload() { return payload; }
    public void setPayload(int[] value) { payload = value; }
}
