/*
 * Impact styles parsed from invoke arguments, each bound to its lowercase JSON name. into maps
 * each style to the matching haptic Pattern held in ImpactKt.
 */
package app.tauri.haptics;

import kotlin.NoWhenBranchMatchedException;

import kotlin.enums.EnumEntries;

import com.fasterxml.jackson.annotation.JsonProperty;

import app.tauri.annotation.InvokeArg;
import app.tauri.haptics.patterns.ImpactKt;
import app.tauri.haptics.patterns.Pattern;

import kotlin.enums.EnumEntriesKt;

@InvokeArg
public enum ImpactFeedbackStyle {
    @JsonProperty("light")
    Light,
    @JsonProperty("medium")
    Medium,
    @JsonProperty("heavy")
    Heavy,
    @JsonProperty("soft")
    Soft,
    @JsonProperty("rigid")
    Rigid;

    /**
     * Built once from values(); getEntries returns the constants in declaration order.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries()
    {
        return $ENTRIES;
    }

    public final Pattern into()
    {
        switch (this) {
            case Light:
                return ImpactKt.light;
            case Medium:
                return ImpactKt.medium;
            case Heavy:
                return ImpactKt.heavy;
            case Soft:
                return ImpactKt.soft;
            case Rigid:
                return ImpactKt.rigid;
            // Unreachable for the five declared constants; it exists only to make the switch
            // exhaustive.
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
}
