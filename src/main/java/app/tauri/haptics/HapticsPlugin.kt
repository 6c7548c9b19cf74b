/*
 * Each command parses its style or type and converts it with into() to a Pattern. It plays that
 * pattern once as a waveform, then resolves without waiting for the vibration to end.
 */
package app.tauri.haptics

import android.app.Activity
import android.os.VibrationEffect
import android.os.Vibrator
import app.tauri.annotation.Command
import app.tauri.annotation.InvokeArg
import app.tauri.annotation.TauriPlugin
import app.tauri.haptics.patterns.Pattern
import app.tauri.plugin.Invoke
import app.tauri.plugin.Plugin

@InvokeArg
class ImpactFeedbackArgs {
    var style = ImpactFeedbackStyle.Medium
}

@InvokeArg
class NotificationFeedbackArgs {
    var type = NotificationFeedbackType.Success
}

/** Plays the impact and notification patterns on the phone's vibrator. */
@TauriPlugin
class HapticsPlugin(private val activity: Activity) : Plugin(activity) {
    @Command
    fun impactFeedback(invoke: Invoke) {
        vibrate(invoke.parseArgs(ImpactFeedbackArgs::class.java).style.into())
        invoke.resolve()
    }

    @Command
    fun notificationFeedback(invoke: Invoke) {
        vibrate(invoke.parseArgs(NotificationFeedbackArgs::class.java).type.into())
        invoke.resolve()
    }

    private fun vibrate(pattern: Pattern) {
        // A repeat index of -1 plays the waveform once. With no Vibrator service nothing plays,
        // and the command still resolves.
        activity.getSystemService(Vibrator::class.java)?.vibrate(VibrationEffect.createWaveform(pattern.timings, pattern.amplitudes, -1))
    }
}
