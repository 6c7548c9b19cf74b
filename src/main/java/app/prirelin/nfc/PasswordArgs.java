/*
 * Holds the arguments for setting a tag password, filled through the Tauri invoke-argument binding
 * by its setters. Byte values travel as int arrays. pwd and pack default to empty arrays,
 * authLimit to 0 and auth0 to 4.
 */
package app.prirelin.nfc;

import app.tauri.annotation.InvokeArg;

/**
 * Arguments for configuring a tag's password and protection.
 */
@InvokeArg
public final class PasswordArgs {
    private int[] pwd = new int[0];
    private int[] pack = new int[0];
    private boolean protectReads;
    private int authLimit;
    /**
     * Empty unless the caller sets it.
     */
    private String handle = "";
    // AUTH0 page index.
    private int auth0 = 4;
    // Password the tag already has, if any.
    private int[] currentPwd;

    public int[] getPwd() { return pwd; }
    public void setPwd(int[] value) { pwd = value; }
    public int[] getPack() { return pack; }
    public void setPack(int[] value) { pack = value; }
    public boolean getProtectReads() { return protectReads; }
    public void setProtectReads(boolean value) { protectReads = value; }
    public int getAuthLimit() { return authLimit; }
    public void setAuthLimit(int value) { authLimit = value; }
    public int getAuth0() { return auth0; }
    public void setAuth0(int value) { auth0 = value; }
    /**
     * Stays null unless set, so callers must check it before reading its bytes.
     */
    public int[] getCurrentPwd() { return currentPwd; }
    public void setCurrentPwd(int[] value) { currentPwd = value; }
    public String getHandle() { return handle; }
    public void setHandle(String value) { handle = value; }
}
