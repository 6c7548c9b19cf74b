package app.prirelin.nfc

/**
 * Chip detection. A GetVersion response (at least 8 bytes; vendor, product type,
 * subtype and storage size) is mapped to a [Chip].
 */
object ChipTable {

    private const val TYPE_ULTRALIGHT = 3
    private const val TYPE_NTAG = 4
    private const val NXP = 4

    /** Maps product type, subtype and storage size to a known NXP layout, or null. */
    private fun nxpLayout(proto: Int, sub: Int, size: Int): Chip? {
        when (proto) {
            // Ultralight is matched on storage size only; other sizes give null.
            TYPE_ULTRALIGHT -> return when (size) {
                // In each entry cfg0Page is totalPages - 4, so the configuration pages are the
                // last four, e.g. 20 pages puts them at 16 to 19.
                0x0B -> Chip("MIFARE Ultralight EV1 (MF0UL11)", "NXP", 20, 48, cfg0Page = 16, hasSignature = true, hasCounter = false)
                0x0E -> Chip("MIFARE Ultralight EV1 (MF0UL21)", "NXP", 41, 128, cfg0Page = 37, hasSignature = true, hasCounter = false)
                else -> null
            }
            TYPE_NTAG -> return when {
                // Subtype checks must come before the plain size checks: size 0x13 alone would
                // match NTAG216 and 0x0F NTAG213.
                sub == 0x05 && size == 0x13 -> Chip("NTAG I2C 1k", "NXP", 231, 888, cfg0Page = null, hasSignature = true, hasCounter = false)
                sub == 0x05 && size == 0x15 -> Chip("NTAG I2C 2k", "NXP", 485, 1904, cfg0Page = null, hasSignature = true, hasCounter = false)
                sub == 0x04 && size == 0x0F -> Chip("NTAG213 TT", "NXP", 45, 144, cfg0Page = 41, hasSignature = true, hasCounter = true)
                size == 0x0B -> Chip("NTAG210", "NXP", 20, 48, cfg0Page = 16, hasSignature = true, hasCounter = false)
                size == 0x0E -> Chip("NTAG212", "NXP", 41, 128, cfg0Page = 37, hasSignature = true, hasCounter = false)
                size == 0x0F -> Chip("NTAG213", "NXP", 45, 144, cfg0Page = 41, hasSignature = true, hasCounter = true)
                size == 0x11 -> Chip("NTAG215", "NXP", 135, 504, cfg0Page = 131, hasSignature = true, hasCounter = true)
                size == 0x13 -> Chip("NTAG216", "NXP", 231, 888, cfg0Page = 227, hasSignature = true, hasCounter = true)
                else -> null
            }
        }
        // Product types other than Ultralight and NTAG give null.
        return null
    }

    /** @param v GetVersion response bytes; needs ≥ 8 to identify the product. */
    fun fromVersion(v: ByteArray): Chip? {
        // Short responses give null rather than throwing.
        if (v.size < 8) return null
        val vendor = v[1].u()
        val proto = v[2].u()
        val sub = v[3].u()
        val size = v[6].u()
        val nxp = nxpLayout(proto, sub, size) ?: return null
        return when (vendor) {
            NXP -> nxp
            // Another vendor's chip with a known layout: keep the layout, without signature.
            else -> nxp.copy(
                name = "${nxp.name}-compatible",
                vendor = String.format("0x%02X", vendor),
                hasSignature = false,
            )
        }
    }

    /** Raw GetVersion hex for a chip we have no table entry for. */
    fun unknownName(v: ByteArray): String = "Unknown (${v.joinToString(" ") { String.format("%02X", it.u()) }})"
}

/** The unsigned value of a byte, as [Ntag21xKt.u] gives it. */
internal fun Byte.u(): Int = Ntag21xKt.u(this)
