/*
 * Carries a write request: the session handle, the records, a verify flag that defaults to true,
 * and an optional password. Records default to an empty array.
 */
package app.prirelin.nfc;

import app.tauri.annotation.InvokeArg;

/** Records to write to a tag. */
@InvokeArg
public final class WriteArgs {
    private String handle = "";
    private RecordArg[] records = new RecordArg[0];
    private boolean verify = true;
    // Optional tag password; null when none is given.
    private int[] pwd;

    public String getHandle() { return handle; }
    public void setHandle(String value) { handle = value; }
    public RecordArg[] getRecords() { return records; }
    public void setRecords(RecordArg[] value) { records = value; }
    public boolean getVerify() { return verify; }
    public void setVerify(boolean value) { verify = value; }
    /**
     * Returns null when no password was given.
     */
    public int[] getPwd() { return pwd; }
    public void setPwd(int[] value) { pwd = value; }
}
