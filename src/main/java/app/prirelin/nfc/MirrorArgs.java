/*
 * Tauri invoke argument for a mirror command: a handle, page and byte position, uid and counter
 * flags that default to true, and an optional pwd array. Only the handle setter rejects null.
 */
package app.prirelin.nfc;

import kotlin.jvm.internal.Intrinsics;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class MirrorArgs {
    private String handle = "";
    private int page;
    private int byteIndex;
    private boolean uid = true;
    private boolean counter = true;
    /**
     * Stays null unless supplied; no null check guards its setter.
     */
    private int[] pwd;

    public final String getHandle() {
        return this.handle;
    }

    public final void setHandle(String handle) {
        Intrinsics.checkNotNullParameter(handle, "<set-?>");
        this.handle = handle;
    }

    public final int getPage() {
        return this.page;
    }

    public final void setPage(int page) {
        this.page = page;
    }

    /**
     * Exposed as getByte/setByte over the byteIndex field.
     */
    public final int getByte() {
        return this.byteIndex;
    }

    public final void setByte(int byteIndex) {
        this.byteIndex = byteIndex;
    }

    public final boolean getUid() {
        return this.uid;
    }

    public final void setUid(boolean uid) {
        this.uid = uid;
    }

    public final boolean getCounter() {
        return this.counter;
    }

    public final void setCounter(boolean counter) {
        this.counter = counter;
    }

    public final int[] getPwd() {
        return this.pwd;
    }

    public final void setPwd(int[] pwd) {
        this.pwd = pwd;
    }
}
