/*
 * Checks the nfc plugin's session commands against Robolectric's NFC adapter shadow. Status
 * follows the adapter and the host card emulation feature, and startSession turns reader mode on
 * with a clamped presence check delay. A session asked for while NFC is off comes back once NFC
 * turns on. Shared text and quick-give intents are each handed out once.
 */
package app.prirelin.nfc

import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SessionTest : PhoneTest() {
    private val adapter get() = shadowOf(NfcAdapter.getDefaultAdapter(phone.activity))

    @Test
    fun statusFollowsThePhone() {
        val on = ok("status")
        assertTrue(on.getBoolean("present") && on.getBoolean("enabled") && on.getBoolean("hce"))
        assertEquals(35, on.getInt("apiLevel"))
        assertFalse(on.getBoolean("session") || on.getBoolean("givingOut"))
        adapter.setEnabled(false)
        shadowOf(phone.activity.packageManager).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, false)
        val off = ok("status")
        assertFalse(off.getBoolean("enabled") || off.getBoolean("hce"))
    }

    @Test
    fun openNfcSettingsStartsTheScreen() {
        ok("openNfcSettings")
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(phone.activity).nextStartedActivity.action)
    }

    @Test
    fun sessionTurnsReaderModeOnWithTheClampedDelayAndOff() {
        assertTrue(ok("startSession", """{"presenceCheckMs": 10}""").getBoolean("active"))
        assertTrue(adapter.isInReaderMode)
        // The presence check delay is held within 50 to 5000 ms: 10 becomes 50 here, and 10000
        // becomes 5000 below.
        assertEquals(50, adapter.readerModeExtras.getInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY))
        ok("startSession", """{"presenceCheckMs": 10000}""")
        assertEquals(5000, adapter.readerModeExtras.getInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY))
        assertTrue(ok("status").getBoolean("session"))
        ok("stopSession")
        assertFalse(adapter.isInReaderMode)
    }

    @Test
    fun nfcComingOnBringsTheWantedSessionBack() {
        phone.nfc(false)
        // With NFC off the session is not active, but it is still wanted. After NFC comes on and
        // the looper runs, stateChanged has reported false then true, and reader mode is on.
        assertFalse(ok("startSession").getBoolean("active"))
        phone.nfc(true)
        phone.idle(0)
        assertEquals(listOf(false, true), events("stateChanged").map { it.getBoolean("enabled") })
        assertTrue(adapter.isInReaderMode)
    }

    @Test
    fun sharedTextAndQuickGiveAreHandedOutOnce() {
        phone.newIntent(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi"))
        // A send with an image type is not taken as shared text, so only one shared event comes.
        phone.newIntent(Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_TEXT, "not text"))
        assertEquals("hi", events("shared").single().getString("text"))
        assertEquals("hi", ok("takeShared").getString("text"))
        // takeShared hands the text out once, and the next call gives null.
        assertTrue(ok("takeShared").isNull("text"))
        phone.newIntent(Intent(WalletService.ACTION_QUICK_GIVE))
        assertTrue(ok("takeQuickGive").getBoolean("pending"))
        assertFalse(ok("takeQuickGive").getBoolean("pending"))
    }

    @Test
    fun clipboardTextIsTheFirstItemOrNull() {
        assertTrue(ok("clipboardText").isNull("text"))
        phone.clipboard("copied")
        assertEquals("copied", ok("clipboardText").getString("text"))
    }
}

class LaunchShareTest : PhoneTest() {
    /**
     * The lazy phone reads this, so the app starts with the share already in hand.
     */
    override val launch = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "at launch")

    @Test
    fun aShareThatLaunchedTheAppIsKept() {
        assertEquals("at launch", ok("takeShared").getString("text"))
    }
}
