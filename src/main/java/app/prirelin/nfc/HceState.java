/*
 * Process-wide holder for the emulated message and a read callback, plus persistence of the
 * message to private shared preferences. persist writes an enabled flag with Base64 bytes, and
 * restore reads them back only while memory is empty, so a message set in this process takes
 * precedence over the stored one.
 */
package app.prirelin.nfc;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

public final class HceState {
    private static final String PREFS = "hce_state";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_BYTES = "bytes";
    /**
     * volatile so a write from one thread is visible to readers on another without locking.
     */
    private static volatile byte[] message = null;
    private static volatile kotlin.jvm.functions.Function0 onRead = null;
    public static final HceState INSTANCE = new HceState();

    private HceState() {}

    public final byte[] getMessage() {
        return message;
    }

    public final void setMessage(byte[] message) {
        HceState.message = message;
    }

    public final kotlin.jvm.functions.Function0 getOnRead() {
        return onRead;
    }

    public final void setOnRead(kotlin.jvm.functions.Function0 onRead) {
        HceState.onRead = onRead;
    }

    /** Stores the message bytes in shared preferences so they survive a process restart. */
    public final void persist(Context context, byte[] bytes) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences.Editor editor = context
            .getSharedPreferences("hce_state", Context.MODE_PRIVATE)
            .edit();
        // A null message clears the flag and removes the stored bytes, so a later restore finds
        // nothing to load.
        if (bytes == null) {
            editor.putBoolean("enabled", false).remove("bytes");
        } else {
            editor.putBoolean("enabled", true)
                .putString("bytes", Base64.encodeToString(bytes, Base64.NO_WRAP));
        }
        // apply writes to disk asynchronously, but readers in this process see the new values at
        // once.
        editor.apply();
    }

    /** Loads the persisted bytes into memory when no message is set yet. */
    public final void restore(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // An in-memory message wins, so restore never replaces bytes already set.
        if (message != null) return;
        try {
            SharedPreferences prefs = context.getSharedPreferences("hce_state", Context.MODE_PRIVATE);
            if (!prefs.getBoolean("enabled", false)) return;
            String encoded = prefs.getString("bytes", null);
            if (encoded != null) {
                // Malformed Base64 throws IllegalArgumentException, which the catch absorbs,
                // leaving message null.
                message = Base64.decode(encoded, Base64.NO_WRAP);
            }
        } catch (Exception e) {
            // Unreadable stored state is ignored.
        }
    }
}
