// Stand-in for a document provider of the phone (the files a user picks with the system picker):
// each added file is a document with its display name, size, type and contents, answering the
// queries, the type and the reads that a picked document's caller makes.
package standin

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.net.URLConnection

class DocumentsProvider : ContentProvider() {
    private val files = LinkedHashMap<String, File>()

    override fun onCreate() = true

    /** Adds a file as a pickable document; answers its URI. */
    @Synchronized
    fun add(file: File): Uri {
        val id = (files.size + 1).toString()
        files[id] = file
        return Uri.parse("content://$AUTHORITY/document/$id")
    }

    private fun file(uri: Uri) = synchronized(this) { files[uri.lastPathSegment] }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor? {
        val file = file(uri) ?: return null
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(columns).apply {
            addRow(columns.map { if (it == OpenableColumns.DISPLAY_NAME) file.name else if (it == OpenableColumns.SIZE) file.length() else null })
        }
    }

    override fun getType(uri: Uri): String? = file(uri)?.let { URLConnection.guessContentTypeFromName(it.name) ?: "application/octet-stream" }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? =
        file(uri)?.let { ParcelFileDescriptor.open(it, ParcelFileDescriptor.MODE_READ_ONLY) }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        const val AUTHORITY = "standin.documents"
    }
}
