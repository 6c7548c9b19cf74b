/*
 * Returns the tag's NdefFormatable technology object, or null when the tag lacks it.
 */
package app.prirelin.nfc

import android.nfc.Tag
import android.nfc.tech.NdefFormatable

internal object NdefFormatableGetter : (Tag) -> NdefFormatable? {
    override fun invoke(tag: Tag): NdefFormatable? = NdefFormatable.get(tag)
}
