package app.tauri.haptics;

import E3.c_2;

import I3.a_2;

import a1.I_2;

import app.tauri.annotation.InvokeArg;
import app.tauri.haptics.patterns.NotificationKt;
import app.tauri.haptics.patterns.Pattern;

import i2.R2_2;

/**
 * Notification kinds passed from JS, each tied to one fixed vibration pattern.
 */
@InvokeArg
public enum NotificationFeedbackType {
    @I_2("success")
    Success,
    @I_2("warning")
    Warning,
    @I_2("error")
    Error;

    private static final a_2 $ENTRIES = R2_2.a(values());

    public static a_2 getEntries()
    {
        return $ENTRIES;
    }

    /**
     * A new constant needs its own case here. Without one, the default branch throws.
     */
    public final Pattern into()
    {
        switch (this) {
            case Success:
                return NotificationKt.success;
            case Warning:
                return NotificationKt.warning;
            case Error:
                return NotificationKt.error;
            default:
                throw new c_2();
        }
    }
}
