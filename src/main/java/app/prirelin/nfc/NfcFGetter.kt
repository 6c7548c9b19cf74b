/*
 * Returns the tag's NfcF technology object, or null when unsupported.
 */
package app.prirelin.nfc

import android.nfc.Tag
import android.nfc.tech.NfcF

internal object NfcFGetter : (Tag) -> NfcF? {
    override fun invoke(tag: Tag): NfcF? = NfcF.get(tag)
}
