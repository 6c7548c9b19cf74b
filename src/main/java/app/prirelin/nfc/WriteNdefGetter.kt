/*
 * Returns the tag's Ndef technology object, or null when the tag lacks NDEF.
 */
package app.prirelin.nfc

import android.nfc.Tag
import android.nfc.tech.Ndef

internal object WriteNdefGetter : (Tag) -> Ndef? {
    override fun invoke(tag: Tag): Ndef? = Ndef.get(tag)
}
