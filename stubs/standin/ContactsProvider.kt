// Stand-in for the phone's contacts provider (com.android.contacts, part of Android that
// Robolectric leaves empty): contacts with their phone, email, organisation and website rows,
// answering the queries a contact picker's caller makes: a contact by its URI, the data rows of a
// contact (contact_id = ?), and one data row by its URI, with the contact's display name.
package standin

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract

class ContactsProvider : ContentProvider() {
    private class Row(val id: Long, val contactId: Long, val mimeType: String, val value: String)

    private val names = LinkedHashMap<Long, String>()
    private val rows = ArrayList<Row>()
    private var nextId = 1L

    override fun onCreate() = true

    /** Adds a contact with these data rows (mime type, value); answers the contact's and each row's URI. */
    @Synchronized
    fun add(name: String, data: List<Pair<String, String>>): List<Uri> {
        val contact = nextId++
        names[contact] = name
        val uris = mutableListOf(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact))
        for ((mimeType, value) in data) {
            val row = Row(nextId++, contact, mimeType, value)
            rows += row
            uris += ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, row.id)
        }
        return uris
    }

    @Synchronized
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor {
        val columns = projection ?: arrayOf(ContactsContract.Data._ID)
        val cursor = MatrixCursor(columns)
        val id = uri.lastPathSegment?.toLongOrNull()
        fun add(contact: Long, row: Row?) {
            cursor.addRow(columns.map { column ->
                when (column) {
                    ContactsContract.Data._ID -> row?.id ?: contact
                    ContactsContract.Data.CONTACT_ID -> contact
                    ContactsContract.Contacts.DISPLAY_NAME -> names[contact]
                    ContactsContract.Data.MIMETYPE -> row?.mimeType
                    ContactsContract.Data.DATA1 -> row?.value
                    else -> null
                }
            })
        }
        when (uri.pathSegments.firstOrNull()) {
            "contacts" -> if (id != null && names.containsKey(id)) add(id, null)
            "data" -> if (id != null) {
                rows.firstOrNull { it.id == id }?.let { add(it.contactId, it) }
            } else {
                val contact = if (selection?.startsWith(ContactsContract.Data.CONTACT_ID) == true) args?.firstOrNull()?.toLongOrNull() else null
                rows.filter { contact == null || it.contactId == contact }.forEach { add(it.contactId, it) }
            }
        }
        return cursor
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
