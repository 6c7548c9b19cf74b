package app.prirelin.nfc

/** Memory layout and features of an identified tag chip. */
data class Chip(
    val name: String,
    val vendor: String,        // "NXP", or the vendor byte as hex for compatible chips
    val totalPages: Int,
    val userBytes: Int,
    /** First configuration page, or null where the chip has none. */
    val cfg0Page: Int?,
    val hasSignature: Boolean,
    val hasCounter: Boolean,
) {
    /**
     * These pages follow cfg0 in order and are all null when cfg0Page is null, e.g. cfg0 16 gives
     * 17, 18, 19.
     */
    val cfg1Page: Int? get() = cfg0Page?.plus(1)
    val pwdPage: Int? get() = cfg0Page?.plus(2)
    val packPage: Int? get() = cfg0Page?.plus(3)
    /**
     * Pages are numbered from 0, so 20 pages gives a last page of 19.
     */
    val lastPage: Int get() = totalPages - 1
}
