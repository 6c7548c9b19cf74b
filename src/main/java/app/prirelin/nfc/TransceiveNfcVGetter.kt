/*
 * Returns the tag's NfcV technology object, or null when unsupported.
 */
package app.prirelin.nfc

import android.nfc.Tag
import android.nfc.tech.NfcV

internal object TransceiveNfcVGetter : (Tag) -> NfcV? {
    override fun invoke(tag: Tag): NfcV? = NfcV.get(tag)
}
