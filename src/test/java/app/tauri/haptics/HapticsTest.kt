/*
 * Plays haptics commands and compares the vibrator shadow's last pattern with the plugin's pattern
 * timings. An unknown style is rejected with a message naming it.
 */
package app.tauri.haptics

import android.os.Vibrator
import app.prirelin.nfc.PhoneTest
import app.tauri.haptics.patterns.error
import app.tauri.haptics.patterns.heavy
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class HapticsTest : PhoneTest() {
    /**
     * The pattern of the last vibration the Robolectric shadow saw.
     */
    private val played get() = shadowOf(phone.activity.getSystemService(Vibrator::class.java)).pattern

    @Test
    fun feedbackPlaysTheStylesAndTypesPatterns() {
        ok("impactFeedback", """{"style": "heavy"}""", "haptics")
        assertArrayEquals(heavy.timings, played)
        ok("notificationFeedback", """{"type": "error"}""", "haptics")
        assertArrayEquals(error.timings, played)
        assertTrue(fails("impactFeedback", """{"style": "loud"}""", "haptics").contains("loud"))
    }
}
