/*
 * Plays a card reader against the app's card emulation. hceStart registers the AID, makes the
 * service preferred, keeps the screen on and leaves reader mode, and hceStop undoes each of these.
 * phone.apdu sends one command as hex and returns "apdu " plus the reply hex, whose last four
 * digits are the status word.
 */
package app.prirelin.nfc

import android.content.ComponentName
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.cardemulation.CardEmulation
import android.view.WindowManager
import example.Phone
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCardEmulation

class HceTest : PhoneTest() {
    private val text = """{"records": [{"format": 1, "kind": [84], "payload": [2, 101, 110, 104, 105]}]}"""
    /**
     * The nine bytes hceStart reports for text, as a reader gets them back.
     */
    private val message = "D101055402656E6869"
    private val selectApp = "00A4040007D2760000850101"
    private val component get() = ComponentName(phone.activity, HceService::class.java)
    private val cards get() = CardEmulation.getInstance(NfcAdapter.getDefaultAdapter(phone.activity))
    /**
     * The infix and binds tighter than !=, so the flag is masked before the comparison.
     */
    private val keepScreenOn get() = phone.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

    /** A reader selects the NDEF application and file and reads the message the way a reader does. */
    private fun readBack(): String {
        assertEquals("apdu 9000", phone.apdu(selectApp))
        assertEquals("apdu 9000", phone.apdu("00A4000C02E104"))
        // The first four hex digits of the reply are parsed as the message length.
        val length = phone.apdu("00B0000002").removePrefix("apdu ").take(4).toInt(16)
        // The length goes back as two hex digits in the next read, and dropLast(4) strips the
        // status word. For text the length is 9, so this read ends in 09.
        return phone.apdu("00B00002" + "%02X".format(length)).removePrefix("apdu ").dropLast(4)
    }

    @Test
    fun hceStartGivesTheMessageOutToAReader() {
        ok("startSession")
        assertEquals(9, ok("hceStart", text).getInt("bytes"))
        assertEquals(listOf("D2760000850101"), cards.getAidsForService(component, CardEmulation.CATEGORY_OTHER))
        assertEquals(component, ShadowCardEmulation.getPreferredService())
        assertFalse(shadowOf(NfcAdapter.getDefaultAdapter(phone.activity)).isInReaderMode)
        assertTrue(keepScreenOn && ok("status").getBoolean("givingOut"))
        phone.apdu(selectApp)
        phone.apdu("00A4000C02E103")
        // A reader first reads the E103 file; its bytes and trailing 9000 are pinned exactly.
        assertEquals("apdu 000F2000FF00FF0406E104080000FF9000", phone.apdu("00B000000F"))
        assertEquals(message, readBack())
        phone.apdu("00B0000009")
        phone.idle(0)
        // The extra read after a complete readBack raises no second hceRead, but a fresh readBack
        // does.
        assertEquals(1, events("hceRead").size)
        readBack()
        phone.idle(0)
        assertEquals(2, events("hceRead").size)
    }

    @Test
    fun apduRulesRefuseWhatTheTagCannotAnswer() {
        // Before hceStart, even selecting the application is refused.
        assertEquals("apdu 6A82", phone.apdu(selectApp))
        ok("hceStart", text)
        // Selecting the file without first selecting the application is refused.
        assertEquals("apdu 6A82", phone.apdu("00A4000C02E104"))
        readBack()
        // After a good readBack, each of these commands is still refused, each with its own
        // status.
        assertEquals("apdu 6B00", phone.apdu("00B0010000"))
        assertEquals("apdu 6982", phone.apdu("00D6000001FF"))
        assertEquals("apdu 6D00", phone.apdu("00CA0000"))
        assertEquals("apdu 6D00", phone.apdu("00B0"))
        // Once deactivated, the read that starts readBack gets another refusal.
        phone.deactivate(false)
        assertEquals("apdu 6985", phone.apdu("00B0000002"))
    }

    @Test
    fun hceSetSwapsTheMessageOnlyWhileGivingOut() {
        // hceSet fails unless a message is already being given out. The new message is then read
        // back without another hceStart.
        assertEquals("IO: Not giving out anything. Start first.", fails("hceSet", text))
        ok("hceStart", text)
        ok("hceSet", """{"records": [{"format": 1, "kind": [85], "payload": [4, 97]}]}""")
        assertEquals("D10102550461", readBack())
    }

    @Test
    fun hceStopEndsGivingOutAndBringsReadingBack() {
        ok("startSession")
        ok("hceStart", text)
        ok("hceStop")
        // After hceStop, the selection is refused, and the registration, preferred service and
        // screen flag are all gone.
        assertEquals("apdu 6A82", phone.apdu(selectApp))
        assertTrue(cards.getAidsForService(component, CardEmulation.CATEGORY_OTHER).isNullOrEmpty())
        assertNull(ShadowCardEmulation.getPreferredService())
        assertFalse(keepScreenOn)
        assertTrue(shadowOf(NfcAdapter.getDefaultAdapter(phone.activity)).isInReaderMode)
    }

    @Test
    fun theMessageGivenOutSurvivesARestartUntilStopped() {
        ok("hceStart", text)
        // The activity is destroyed, yet the message is still served.
        phone.destroy()
        phone.deactivate(true)
        assertEquals(message, readBack())
        // A second Phone stands for the restarted app and still reports givingOut. Its hceStop
        // ends serving for the reader.
        val again = Phone(null, JSONObject()) { out += it }
        assertTrue(again.call("nfc", "status", JSONObject()).contains("\"givingOut\":true"))
        again.call("nfc", "hceStop", JSONObject())
        again.destroy()
        phone.deactivate(true)
        assertEquals("apdu 6A82", phone.apdu(selectApp))
    }

    @Test
    fun withoutTheHceFeatureHceStartIsUnsupported() {
        // Without the host card emulation feature, hceStart fails as UNSUPPORTED.
        shadowOf(phone.activity.packageManager).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, false)
        assertTrue(fails("hceStart", text).startsWith("UNSUPPORTED"))
    }

    @Test
    fun hceConflictsListsOtherAppsClaimingTheNdefAid() {
        // The AID is given in lower case here and still counts as a conflict. The app with another
        // AID is not listed.
        phone.hceApp("com.other.pay", "Other Pay", listOf("d2760000850101"))
        phone.hceApp("com.other.transit", "Transit", listOf("A000000004"))
        val apps = ok("hceConflicts").getJSONArray("apps")
        assertEquals(1, apps.length())
        assertEquals("com.other.pay", apps.getJSONObject(0).getString("packageName"))
        assertEquals("Other Pay", apps.getJSONObject(0).getString("label"))
    }

    @Test
    fun antennaInfoMapsTheAdapterOrIsNull() {
        // Without antenna data, info is JSON null. The second number of each antenna pair becomes
        // yMm.
        assertTrue(ok("antennaInfo").isNull("info"))
        phone.antenna(JSONObject("""{"width": 70, "height": 150, "foldable": true, "antennas": [[30, 40]]}"""))
        val info = ok("antennaInfo").getJSONObject("info")
        assertEquals(listOf(70, 150), listOf(info.getInt("deviceWidthMm"), info.getInt("deviceHeightMm")))
        assertTrue(info.getBoolean("foldable"))
        assertEquals(40, info.getJSONArray("antennas").getJSONObject(0).getInt("yMm"))
    }

    @Test
    fun theWalletRoleIsRequestedThroughTheRoleDialog() {
        // Without the role available, the request is UNSUPPORTED.
        assertTrue(fails("requestWalletRole").startsWith("UNSUPPORTED"))
        phone.walletRole("available")
        assertEquals("""{"available":true,"held":false}""", ok("walletRoleStatus").toString())
        assertEquals("< pending", call("requestWalletRole"))
        phone.result(-1, null)
        assertEquals("< resolve {\"held\":true}", out.last())
        phone.walletRole("held")
        // Once the role is held, the request answers at once instead of pending.
        assertTrue(ok("requestWalletRole").getBoolean("held"))
    }

    @Test
    fun walletServiceAnswersOneCardThatOpensQuickGive() {
        phone.wallet(900, 500, tap = true)
        // The wallet gets one card of the requested size, and a tap leaves a quick give pending.
        assertTrue(out.contains("wallet card vibeout-default 900x500 Vibeout NFC"))
        assertTrue(ok("takeQuickGive").getBoolean("pending"))
        phone.wallet(Int.MAX_VALUE, 2, tap = false)
        // An unusable size produces a wallet error line.
        assertTrue(out.last(), out.last().startsWith("wallet error "))
    }
}
