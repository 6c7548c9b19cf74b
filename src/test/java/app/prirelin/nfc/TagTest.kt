package app.prirelin.nfc

import android.nfc.NfcAdapter
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import standin.TagChip

class TagTest : PhoneTest() {
    private val text = """{"format": 1, "kind": [84], "payload": [2, 101, 110, 104, 105]}"""

    @Before
    fun session() {
        ok("startSession")
    }

    /** Holds a chip to the phone and answers its handle once tagDiscovered arrived. */
    private fun hold(step: String = """{"tag": "NTAG215"}"""): String {
        // Counted before presenting, so the wait also works when earlier tags were already
        // discovered.
        val seen = events("tagDiscovered").size
        phone.tag(JSONObject(step))
        until { events("tagDiscovered").size > seen }
        return events("tagDiscovered").last().getString("handle")
    }

    /**
     * more must start with a comma: h("a", ", \"hz\": 50") gives {"handle": "a", "hz": 50}.
     */
    private fun h(handle: String, more: String = "") = """{"handle": "$handle"$more}"""

    @Test
    fun readerEventsFollowTheTags() {
        val first = hold()
        val info = events("tagDiscovered").single()
        assertEquals(listOf("NfcA", "MifareUltralight", "Ndef"), info.getJSONArray("techs").let { a -> List(a.length()) { a.getString(it) } })
        assertEquals(0x44, info.getJSONArray("atqa").getInt(0))
        assertEquals("org.nfcforum.ndef.type2", info.getJSONObject("ndef").getString("type"))
        assertEquals(491, info.getJSONObject("ndef").getInt("maxSize"))
        val second = hold("""{"tag": "NTAG213"}""")
        // Holding a second chip loses the first. Exactly one tagLost comes, for the first handle,
        // and it is sent before the last tagDiscovered.
        assertEquals(listOf("event tagLost {\"handle\":\"$first\"}"), out.filter { it.startsWith("event tagLost") })
        assertTrue(out.indexOfFirst { it.startsWith("event tagLost") } < out.indexOfLast { it.startsWith("event tagDiscovered") })
        phone.chip!!.takeAway()
        until { events("tagLost").size == 2 }
        assertEquals("TAG_LOST: The tag moved away.", fails("getInfo", h(second)))
    }

    @Test
    fun getInfoNamesTheChipFromItsVersion() {
        val info = ok("getInfo", h(hold()))
        assertEquals("NTAG215", info.getString("chip"))
        assertEquals(504, info.getInt("storageBytes"))
        assertEquals(255, info.getInt("auth0"))
        assertFalse(info.getBoolean("passwordOn") || info.getBoolean("protectReads") || info.getBoolean("counterEnabled"))
        assertTrue(info.getBoolean("hasSignature") && info.getBoolean("hasCounter") && info.getBoolean("passwordCapable"))
        assertEquals(253, info.getInt("maxTransceiveLength"))
        assertTrue(info.getJSONObject("ndef").getBoolean("canMakeReadOnly"))
        // The vendor is taken from the second version byte, 0x53 here. Such a chip is only called
        // compatible and has no signature.
        val other = ok("getInfo", h(hold("""{"tag": "NTAG213", "version": "0053040201000F03"}""")))
        assertEquals("NTAG213-compatible", other.getString("chip"))
        assertEquals("0x53", other.getString("vendor"))
        assertFalse(other.getBoolean("hasSignature"))
        val unknown = ok("getInfo", h(hold("""{"tag": "NTAG213", "version": "0004090201000F03"}""")))
        assertEquals("Unknown (00 04 09 02 01 00 0F 03)", unknown.getString("chip"))
        val vicinity = ok("getInfo", h(hold("""{"tag": "ISO15693"}""")))
        // The ISO 15693 chip reports 64 blocks of 4 bytes, so 64 × 4 = 256 storage bytes.
        assertEquals(listOf(256, 64, 4), listOf("storageBytes", "blocks", "blockSize").map { vicinity.getInt(it) })
    }

    @Test
    fun transceiveSendsTheRequestAndAnswersTheChip() {
        // 48, 3 is the Type 2 READ command (0x30) for page 3, so the answer starts with that page:
        // E1 10 3E 00.
        val res = ok("transceive", h(hold(), """, "bytes": [48, 3]""")).getJSONArray("res")
        assertEquals(listOf(0xE1, 0x10, 0x3E, 0), List(4) { res.getInt(it) })
        assertTrue(fails("transceive", h(hold(), """, "tech": "Felica"""")).startsWith("UNSUPPORTED"))
        // 2, 43 is an ISO 15693 request with flag 0x02 and command 0x2B (Get System Information),
        // sent through NfcV.
        val system = ok("transceive", h(hold("""{"tag": "ISO15693"}"""), """, "tech": "NfcV", "bytes": [2, 43]""")).getJSONArray("res")
        assertEquals(15, system.length())
    }

    @Test
    fun writeNdefWritesVerifiesAndRefusesWhatDoesNotFit() {
        val handle = hold()
        assertTrue(ok("writeNdef", h(handle, """, "records": [$text]""")).getBoolean("verified"))
        val records = ok("getInfo", h(handle)).getJSONObject("ndef").getJSONArray("records")
        assertEquals(5, records.getJSONObject(0).getJSONArray("payload").length())
        val big = """{"format": 2, "kind": [97], "payload": [${List(600) { 65 }.joinToString()}]}"""
        // 600 payload bytes exceed the 491-byte NDEF limit that this chip reports, so the write is
        // refused and the earlier record stays.
        assertTrue(fails("writeNdef", h(handle, """, "records": [$big]""")).startsWith("TOO_LARGE"))
        assertEquals(1, ok("getInfo", h(handle)).getJSONObject("ndef").getJSONArray("records").length())
        assertEquals("IO: Nothing to write.", fails("writeNdef", h(handle)))
        ok("erase", h(handle))
        assertEquals(0, ok("getInfo", h(handle)).getJSONObject("ndef").getJSONArray("records").getJSONObject(0).getInt("tnf"))
    }

    @Test
    fun aBlankChipIsFormattedWithTheMessage() {
        val written = ok("writeNdef", h(hold("""{"tag": "NTAG213", "blank": true}"""), """, "records": [$text]"""))
        assertTrue(written.getBoolean("formatted"))
        // Formatting wrote the capability container to page 3, starting with the NDEF magic byte
        // 0xE1. The message TLV, 0x03, begins page 4.
        assertEquals(0xE1, phone.chip!!.page(3)[0].toInt() and 0xFF)
        assertEquals(0x03, phone.chip!!.page(4)[0].toInt())
    }

    @Test
    fun aProtectedTagIsWrittenAfterPwdAuth() {
        val handle = hold("""{"tag": "NTAG213", "pwd": "01020304", "pack": "AABB", "protect": true}""")
        assertTrue(fails("writeNdef", h(handle, """, "records": [$text], "pwd": [9, 9, 9, 9]""")).startsWith("AUTH_FAILED"))
        assertTrue(ok("writeNdef", h(handle, """, "records": [$text], "pwd": [1, 2, 3, 4]""")).getBoolean("verified"))
        // Page 4 holds TLV 0x03 with length 9, then record header 0xD1 and type length 1. The 9 is
        // 3 header bytes (header, type length, payload length) plus 1 type byte plus 5 payload
        // bytes.
        assertEquals(listOf(3, 9, 0xD1, 1), phone.chip!!.page(4).map { it.toInt() and 0xFF })
    }

    @Test
    fun authenticateAnswersThePackAndRefusesOtherPasswords() {
        val handle = hold("""{"tag": "NTAG213", "pwd": "01020304", "pack": "AABB"}""")
        val pack = ok("authenticate", h(handle, """, "pwd": [1, 2, 3, 4]""")).getJSONArray("pack")
        assertEquals(listOf(0xAA, 0xBB), List(2) { pack.getInt(it) })
        assertEquals("AUTH_FAILED: Wrong password for this tag.", fails("authenticate", h(handle, """, "pwd": [1, 2, 3, 5]""")))
        assertEquals("AUTH_FAILED: The password must be 4 bytes.", fails("authenticate", h(handle, """, "pwd": [1, 2, 3]""")))
    }

    @Test
    fun readSignatureAndReadMemory() {
        val handle = hold("""{"tag": "NTAG213", "pwd": "01020304", "protect": true}""")
        val signature = ok("readSignature", h(handle))
        assertEquals(32, signature.getJSONArray("signature").length())
        assertEquals(7, signature.getJSONArray("uid").length())
        val pages = ok("readMemory", h(handle)).getJSONArray("pages")
        assertEquals(45, pages.length())
        assertEquals(0xE1, pages.getJSONArray(3).getInt(0))
        // Read without the password, pages from 4 on come back null, while page 3 still shows the
        // capability container. An NTAG213 has 45 pages.
        assertTrue((4 until 45).all { pages.isNull(it) })
    }

    @Test
    fun passwordMirrorAndCounterLandInTheConfigPages() {
        val handle = hold("""{"tag": "NTAG213"}""")
        assertEquals(JSONObject("""{"disabled": true}""").toString(), ok("readCounter", h(handle)).toString())
        assertTrue(fails("setPassword", h(handle, """, "pwd": [1, 2, 3], "pack": [1, 2]""")).startsWith("IO: A password is 4 bytes"))
        ok("setPassword", h(handle, """, "pwd": [1, 2, 3, 4], "pack": [5, 6], "protectReads": true, "authLimit": 3, "auth0": 16"""))
        val chip = phone.chip!!
        assertEquals(listOf(1, 2, 3, 4), chip.page(43).map { it.toInt() })
        assertEquals(listOf(5, 6), chip.page(44).take(2).map { it.toInt() })
        // The password goes to page 43 and the PACK to page 44. The access byte in page 42 is 0x80
        // for protected reads plus an auth limit of 3, giving 0x83. AUTH0 is byte 3 of page 41.
        assertEquals(0x83, chip.page(42)[0].toInt() and 0xFF)
        assertEquals(16, chip.page(41)[3].toInt())
        val info = ok("getInfo", h(handle))
        assertTrue(info.getBoolean("passwordOn") && info.getBoolean("protectReads"))
        assertTrue(fails("setPassword", h(handle, """, "pwd": [1, 2, 3, 4], "pack": [5, 6]""")).startsWith("WRITE_FAILED"))
        ok("removePassword", h(handle, """, "pwd": [1, 2, 3, 4]"""))
        // removePassword sets AUTH0 back to 0xFF, so no page is protected, while the password
        // bytes stay in page 43.
        assertEquals(0xFF, chip.page(41)[3].toInt() and 0xFF)
        assertEquals(listOf(1, 2, 3, 4), chip.page(43).map { it.toInt() })
        ok("setMirror", h(handle, """, "page": 10, "byte": 2"""))
        // 0xE4 is 0xC0 (mirror UID and counter), plus mirror byte 2 in bits 5 and 4 (0x20), plus
        // 0x04 for strong modulation. Byte 2 of page 41 holds mirror page 10.
        assertEquals(listOf(0xE4, 10), listOf(chip.page(41)[0].toInt() and 0xFF, chip.page(41)[2].toInt()))
        assertFalse(ok("getInfo", h(handle)).getBoolean("passwordOn"))
        val before = ok("readCounter", h(handle)).getInt("count")
        // Presenting the same chip again counts as one more read, so the counter under the new
        // handle is one higher.
        shadowOf(NfcAdapter.getDefaultAdapter(phone.activity)).dispatchTagDiscovered(chip.present())
        until { events("tagDiscovered").size == 2 }
        assertEquals(before + 1, ok("readCounter", h(events("tagDiscovered").last().getString("handle"))).getInt("count"))
    }

    @Test
    fun probeLinkSamplesUntilTheTagIsGone() {
        val handle = hold()
        ok("probeLink", h(handle, """, "hz": 50"""))
        // At 50 Hz a sample comes about every 20 ms.
        until { events("linkSample").size >= 3 }
        assertTrue(events("linkSample").all { it.getBoolean("ok") })
        phone.chip!!.takeAway()
        until { events("tagLost").isNotEmpty() }
        // By the time tagLost arrives, at least ten samples have failed.
        assertTrue(events("linkSample").count { !it.getBoolean("ok") } >= 10)
        ok("stopProbe")
        val count = events("linkSample").size
        phone.idle(200)
        assertEquals(count, events("linkSample").size)
    }
}
