/*
 * Returns the tag's IsoDep technology object, or null when unsupported.
 */
package app.prirelin.nfc

import android.nfc.Tag
import android.nfc.tech.IsoDep

internal object IsoDepGetter : (Tag) -> IsoDep? {
    override fun invoke(tag: Tag): IsoDep? = IsoDep.get(tag)
}
