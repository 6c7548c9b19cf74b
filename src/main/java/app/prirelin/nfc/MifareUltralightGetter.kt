/*
 * Returns the tag's MifareUltralight technology object, or null when the tag lacks it.
 */
package app.prirelin.nfc

import android.nfc.Tag
import android.nfc.tech.MifareUltralight

internal object MifareUltralightGetter : (Tag) -> MifareUltralight? {
    override fun invoke(tag: Tag): MifareUltralight? = MifareUltralight.get(tag)
}
