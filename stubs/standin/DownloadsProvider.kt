// Stand-in for the phone's media provider (authority "media", part of Android that Robolectric
// leaves empty), as far as the shared Downloads collection goes: an insert makes a download with
// its display name and type, whose contents are written and read through openFile.
package standin

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File

class DownloadsProvider : ContentProvider() {
    private class Download(val name: String, val mime: String, val file: File)

    private val downloads = LinkedHashMap<Long, Download>()

    override fun onCreate() = true

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = downloads.size + 1L
        val name = values?.getAsString(MediaStore.Downloads.DISPLAY_NAME) ?: "download"
        val dir = File(context!!.cacheDir, "downloads").apply { mkdirs() }
        downloads[id] = Download(name, values?.getAsString(MediaStore.Downloads.MIME_TYPE) ?: "application/octet-stream", File(dir, "$id-${File(name).name}"))
        return ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id)
    }

    private fun download(uri: Uri) = synchronized(this) { downloads[ContentUris.parseId(uri)] }

    /**
     * Selection and sort order are ignored and only an item URI is answered; on a collection URI
     * ContentUris.parseId throws, whereas MediaStore lists the collection.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor? {
        val download = download(uri) ?: return null
        val columns = projection ?: arrayOf(MediaStore.Downloads.DISPLAY_NAME, MediaStore.Downloads.MIME_TYPE, MediaStore.Downloads.SIZE)
        return MatrixCursor(columns).apply {
            addRow(columns.map {
                when (it) {
                    MediaStore.Downloads.DISPLAY_NAME -> download.name
                    MediaStore.Downloads.MIME_TYPE -> download.mime
                    MediaStore.Downloads.SIZE -> download.file.length()
                    else -> null
                }
            })
        }
    }

    override fun getType(uri: Uri): String? = download(uri)?.mime

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? =
        download(uri)?.let { ParcelFileDescriptor.open(it.file, ParcelFileDescriptor.parseMode(mode) or ParcelFileDescriptor.MODE_CREATE) }

    /**
     * Delete and update change nothing and answer 0, whereas MediaStore removes or changes the
     * row.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
