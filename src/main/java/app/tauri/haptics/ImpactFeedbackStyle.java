package app.tauri.haptics;

import E3.c_2;

import I3.a_2;

import a1.I_2;

import app.tauri.annotation.InvokeArg;
import app.tauri.haptics.patterns.ImpactKt;
import app.tauri.haptics.patterns.Pattern;

import i2.R2_2;

/**
 * Impact styles passed from JS, each tied to one fixed vibration pattern.
 */
@InvokeArg
public enum ImpactFeedbackStyle {
    @I_2("light")
    Light,
    @I_2("medium")
    Medium,
    @I_2("heavy")
    Heavy,
    @I_2("soft")
    Soft,
    @I_2("rigid")
    Rigid;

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
            default:
                throw new c_2();
        }
    }
}
