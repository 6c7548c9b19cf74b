/*
 * Tauri invoke argument holding an array of RecordArg entries, starting as an empty array rather
 * than null; setRecords throws on a null array through Kotlin's parameter check.
 */
package app.prirelin.nfc;

import kotlin.jvm.internal.Intrinsics;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class HceArgs {
    private RecordArg[] records = new RecordArg[0];

    public final RecordArg[] getRecords() {
        return this.records;
    }

    public final void setRecords(RecordArg[] records) {
        Intrinsics.checkNotNullParameter(records, "<set-?>");
        this.records = records;
    }
}
