/*
 * Notification feedback types parsed from their lowercase JSON names. into returns, for each type,
 * the haptic Pattern held in NotificationKt.
 */
package app.tauri.haptics;

import kotlin.NoWhenBranchMatchedException;

import kotlin.enums.EnumEntries;

import com.fasterxml.jackson.annotation.JsonProperty;

import app.tauri.annotation.InvokeArg;
import app.tauri.haptics.patterns.NotificationKt;
import app.tauri.haptics.patterns.Pattern;

import kotlin.enums.EnumEntriesKt;

@InvokeArg
public enum NotificationFeedbackType {
    @JsonProperty("success")
    Success,
    @JsonProperty("warning")
    Warning,
    @JsonProperty("error")
    Error;

    /**
     * Built once from values() and returned by getEntries, in declaration order.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries()
    {
        return $ENTRIES;
    }

    public final Pattern into()
    {
        switch (this) {
            case Success:
                return NotificationKt.success;
            case Warning:
                return NotificationKt.warning;
            case Error:
                return NotificationKt.error;
            // Never reached for the three declared constants.
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
}
