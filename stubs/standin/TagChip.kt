// Stand-in for an NFC tag (a device; a real tag only meets a real phone): an NTAG213/215/216 or
// MIFARE Ultralight EV1 (MF0UL11) chip that keeps its pages and answers the phone's NFC service
// (android.nfc.INfcTag) from them, or an ISO 15693 tag answering GET SYSTEM INFO. present() gives
// the android.nfc.Tag the phone discovers; after takeAway() every connect, transceive and
// presence check fails. The NFC counter counts the first read after each presentation (the
// platform's NDEF check) while NFC_CNT_EN is on; a reconnect or a new presentation ends PWD_AUTH.
package standin

import android.nfc.FormatException
import android.nfc.INfcTag
import android.nfc.NdefMessage
import android.nfc.Tag
import android.nfc.TransceiveResult
import android.nfc.tech.MifareUltralight
import android.nfc.tech.Ndef
import android.nfc.tech.NfcA
import android.nfc.tech.NfcV
import android.nfc.tech.TagTechnology
import android.os.Bundle
import android.os.IBinder
import java.security.MessageDigest

class TagChip(
    val kind: String,
    private val uid: ByteArray,
    private val version: ByteArray,
    private val totalPages: Int,
    private val userPages: Int,
    private val ccSize: Int,
    blank: Boolean,
) : INfcTag {
    private val pages = Array(totalPages) { ByteArray(4) }
    private val cfg0 = totalPages - 4
    private val iso15693 = kind == "ISO15693"
    private var counter = 0

    @Volatile private var away = false
    @Volatile private var authed = false

    init {
        if (!iso15693) {
            pages[0] = byteArrayOf(uid[0], uid[1], uid[2], (0x88 xor uid[0].u() xor uid[1].u() xor uid[2].u()).toByte())
            pages[1] = uid.copyOfRange(3, 7)
            pages[2][0] = (uid[3].u() xor uid[4].u() xor uid[5].u() xor uid[6].u()).toByte()
            pages[2][1] = 0x48
            if (!blank) format()
            pages[cfg0] = byteArrayOf(0x04, 0, 0, 0xFF.toByte())
            pages[cfg0 + 2] = byteArrayOf(-1, -1, -1, -1)
        }
    }

    private fun Byte.u() = toInt() and 0xFF

    private fun format() {
        pages[3] = byteArrayOf(0xE1.toByte(), 0x10, ccSize.toByte(), 0)
        pages[4] = byteArrayOf(0x03, 0, 0xFE.toByte(), 0)
    }

    /** A password already set: PWD, PACK, AUTH0 4, and PROT when reads are protected too. */
    fun protect(pwd: ByteArray, pack: ByteArray, reads: Boolean) {
        pages[cfg0 + 2] = pwd.copyOf()
        pages[cfg0 + 3] = byteArrayOf(pack[0], pack[1], 0, 0)
        pages[cfg0][3] = 4
        if (reads) pages[cfg0 + 1][0] = (pages[cfg0 + 1][0].u() or 0x80).toByte()
    }

    fun page(index: Int): ByteArray = pages[index].copyOf()

    /** Holds the chip to the phone: powered up, not authenticated, the platform's NDEF read done. */
    fun present(): Tag {
        away = false
        authed = false
        if (!iso15693 && access() and 0x10 != 0) counter++
        val techs = ArrayList<Int>()
        val extras = ArrayList<Bundle>()
        if (iso15693) {
            techs += TagTechnology.NFC_V
            extras += Bundle().apply { putByte(NfcV.EXTRA_RESP_FLAGS, 0); putByte(NfcV.EXTRA_DSFID, 0x11) }
        } else {
            techs += TagTechnology.NFC_A
            extras += Bundle().apply { putShort(NfcA.EXTRA_SAK, 0); putByteArray(NfcA.EXTRA_ATQA, byteArrayOf(0x44, 0)) }
            techs += TagTechnology.MIFARE_ULTRALIGHT
            extras += Bundle().apply { putBoolean(MifareUltralight.EXTRA_IS_UL_C, false) }
            if (isNdef(0)) {
                techs += TagTechnology.NDEF
                extras += Bundle().apply {
                    putParcelable(Ndef.EXTRA_NDEF_MSG, ndefRead(0))
                    putInt(Ndef.EXTRA_NDEF_MAXLENGTH, maxNdef())
                    putInt(Ndef.EXTRA_NDEF_CARDSTATE, if (ndefIsWritable(0)) Ndef.NDEF_MODE_READ_WRITE else Ndef.NDEF_MODE_READ_ONLY)
                    putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2)
                }
            } else {
                techs += TagTechnology.NDEF_FORMATABLE
                extras += Bundle()
            }
        }
        return Tag(uid, techs.toIntArray(), extras.toTypedArray(), 1, 1L, this)
    }

    fun takeAway() {
        away = true
    }

    private fun access() = pages[cfg0 + 1][0].u()

    private fun auth0() = pages[cfg0][3].u()

    private fun readRefused(page: Int) = access() and 0x80 != 0 && page >= auth0() && !authed

    private fun readable(page: Int): ByteArray =
        if (page >= cfg0 + 2 || readRefused(page)) ByteArray(4) else pages[page]

    /**
     * Only the static lock bits in page 2 are checked, so pages from 16 on never lock; real
     * NTAG21x chips also keep dynamic lock bytes for those pages.
     */
    private fun locked(page: Int): Boolean {
        val bits = pages[2][2].u() or (pages[2][3].u() shl 8)
        return page in 3..15 && bits and (1 shl page) != 0
    }

    private fun maxNdef(): Int {
        val area = pages[3][2].u() * 8
        return if (area - 3 < 255) area - 3 else area - 5
    }

    private fun user(): ByteArray = ByteArray(userPages * 4) { readable(4 + it / 4)[it % 4] }

    private val nak = TransceiveResult(TransceiveResult.RESULT_FAILURE, null)

    private fun ok(bytes: ByteArray) = TransceiveResult(TransceiveResult.RESULT_SUCCESS, bytes)

    @Synchronized
    override fun transceive(handle: Int, data: ByteArray, raw: Boolean): TransceiveResult {
        if (away) return TransceiveResult(TransceiveResult.RESULT_TAGLOST, null)
        if (iso15693) return systemInfo(data)
        val last = totalPages - 1
        val arg = { i: Int -> if (data.size > i) data[i].u() else -1 }
        return when (data[0].u()) {
            0x60 -> ok(version)
            0x30 -> if (arg(1) !in 0..last || readRefused(arg(1))) nak
            else ok(ByteArray(16) { readable((arg(1) + it / 4) % totalPages)[it % 4] })
            0x3A -> if (arg(1) !in 0..last || arg(2) !in arg(1)..last || (arg(1)..arg(2)).any { readRefused(it) }) nak
            else ok(ByteArray((arg(2) - arg(1) + 1) * 4) { readable(arg(1) + it / 4)[it % 4] })
            0xA2 -> write(arg(1), data)
            // Failed attempts are not counted: the AUTHLIM bits of ACCESS are ignored, while a
            // real chip disables PWD_AUTH once that limit is reached.
            0x1B -> if (data.size == 5 && data.copyOfRange(1, 5).contentEquals(pages[cfg0 + 2])) {
                authed = true
                ok(pages[cfg0 + 3].copyOf(2))
            } else nak
            // The NFC_CNT_PWD_PROT bit of ACCESS is ignored, so the counter reads without PWD_AUTH
            // where a real NTAG21x would require it.
            0x39 -> if (arg(1) == 2 && access() and 0x10 != 0) ok(byteArrayOf(counter.toByte(), (counter shr 8).toByte(), (counter shr 16).toByte())) else nak
            // Answers 32 bytes as READ_SIG does, but they are a SHA-256 of the UID and not an ECC
            // signature, so a signature check on them fails.
            0x3C -> ok(MessageDigest.getInstance("SHA-256").digest(uid))
            else -> nak
        }
    }

    private fun write(page: Int, data: ByteArray): TransceiveResult {
        // The CFGLCK bit of ACCESS is ignored, so configuration pages stay writable after it is
        // set, unlike on a real chip.
        if (data.size != 6 || page !in 2 until totalPages || (page >= auth0() && !authed) || locked(page)) return nak
        val bytes = data.copyOfRange(2, 6)
        when (page) {
            2 -> { pages[2][2] = (pages[2][2].u() or bytes[2].u()).toByte(); pages[2][3] = (pages[2][3].u() or bytes[3].u()).toByte() }
            3 -> pages[3] = ByteArray(4) { (pages[3][it].u() or bytes[it].u()).toByte() }
            else -> pages[page] = bytes
        }
        return ok(byteArrayOf(0x0A))
    }

    private fun systemInfo(data: ByteArray): TransceiveResult {
        // Every command but GET SYSTEM INFO, block reads included, gets the error answer 01 01
        // (not supported), whereas ISO 15693 tags commonly answer READ SINGLE BLOCK (0x20).
        if (data.size < 2 || data[1].u() != 0x2B) return ok(byteArrayOf(0x01, 0x01))
        return ok(byteArrayOf(0x00, 0x0F) + uid.reversedArray() + byteArrayOf(0x11, 0x00, (totalPages - 1).toByte(), 0x03, 0x01))
    }

    override fun connect(handle: Int, technology: Int): Int = if (away) -5 else 0

    override fun reconnect(handle: Int): Int {
        authed = false
        return if (away) -5 else 0
    }

    override fun getTechList(handle: Int): IntArray = IntArray(0)

    override fun isPresent(handle: Int): Boolean = !away

    override fun isNdef(handle: Int): Boolean = !iso15693 && pages[3][0].u() == 0xE1

    @Synchronized
    override fun ndefRead(handle: Int): NdefMessage? {
        if (away || readRefused(4)) return null
        val memory = user()
        var i = 0
        while (i < memory.size && memory[i].u() != 0x03) {
            if (memory[i].u() == 0xFE) return null
            i += if (memory[i].u() == 0) 1 else 2 + memory[i + 1].u()
        }
        if (i + 1 >= memory.size) return null
        val long = memory[i + 1].u() == 0xFF
        val length = if (long) (memory[i + 2].u() shl 8) or memory[i + 3].u() else memory[i + 1].u()
        val start = i + if (long) 4 else 2
        if (length == 0 || start + length > memory.size) return null
        return try { NdefMessage(memory.copyOfRange(start, start + length)) } catch (error: FormatException) { null }
    }

    @Synchronized
    override fun ndefWrite(handle: Int, message: NdefMessage): Int {
        val bytes = message.toByteArray()
        val header = if (bytes.size < 255) byteArrayOf(0x03, bytes.size.toByte()) else byteArrayOf(0x03, -1, (bytes.size shr 8).toByte(), bytes.size.toByte())
        val tlv = header + bytes + byteArrayOf(0xFE.toByte())
        val last = 4 + (tlv.size - 1) / 4
        if (away || !ndefIsWritable(0) || tlv.size > pages[3][2].u() * 8 || (last >= auth0() && !authed)) return -1
        for (page in 4..last) pages[page] = ByteArray(4) { tlv.getOrElse((page - 4) * 4 + it) { 0 } }
        return 0
    }

    /**
     * Succeeds even after takeAway() and when AUTH0 protects pages 2 and 3, where a removed or
     * password-protected real chip would refuse these writes.
     */
    override fun ndefMakeReadOnly(handle: Int): Int {
        pages[2][2] = -1
        pages[2][3] = -1
        pages[3][3] = 0x0F
        return 0
    }

    override fun ndefIsWritable(handle: Int): Boolean = pages[2][2].u() == 0 && pages[2][3].u() == 0 && pages[3][3].u() == 0

    @Synchronized
    override fun formatNdef(handle: Int, key: ByteArray?): Int {
        if (away || isNdef(0)) return -1
        format()
        return 0
    }

    override fun rediscover(handle: Int): Tag? = null

    override fun setTimeout(technology: Int, timeout: Int): Int = 0

    override fun getTimeout(technology: Int): Int = 500

    override fun resetTimeouts() {}

    override fun canMakeReadOnly(ndefType: Int): Boolean = ndefType == Ndef.TYPE_2

    override fun getMaxTransceiveLength(technology: Int): Int = 253

    override fun getExtendedLengthApdusSupported(): Boolean = false

    override fun isTagUpToDate(cookie: Long): Boolean = true

    override fun asBinder(): IBinder? = null

    companion object {
        fun hex(text: String) = ByteArray(text.length / 2) { text.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

        /** A chip by name (NTAG213, NTAG215, NTAG216, MF0UL11, ISO15693), with an optional UID or GET_VERSION answer in hex. */
        fun of(kind: String, uid: String? = null, version: String? = null, blank: Boolean = false): TagChip {
            // GET_VERSION, pages in all, user pages, and the data area in 8-byte units for the CC
            val (code, layout) = when (kind) {
                "NTAG213" -> "0004040201000F03" to intArrayOf(45, 36, 0x12)
                "NTAG215" -> "0004040201001103" to intArrayOf(135, 126, 0x3E)
                "NTAG216" -> "0004040201001303" to intArrayOf(231, 222, 0x6D)
                "MF0UL11" -> "0004030101000B03" to intArrayOf(20, 12, 0x06)
                "ISO15693" -> "" to intArrayOf(64, 0, 0)
                else -> throw IllegalArgumentException("Unknown chip $kind")
            }
            val id = hex(uid ?: if (kind == "ISO15693") "E004015012345678" else "04A1B2C3D4E580")
            return TagChip(kind, id, hex(version ?: code), layout[0], layout[1], layout[2], blank)
        }
    }
}
