/*
 * Returns the tag's NfcB technology object, or null when unsupported.
 */
package app.prirelin.nfc

import android.nfc.Tag
import android.nfc.tech.NfcB

internal object NfcBGetter : (Tag) -> NfcB? {
    override fun invoke(tag: Tag): NfcB? = NfcB.get(tag)
}
