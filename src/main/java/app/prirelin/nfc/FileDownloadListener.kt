/*
 * Forwards each download count to the plugin as a fileDownloaded event under the key downloads.
 */
package app.prirelin.nfc

import app.tauri.plugin.JSObject

internal class FileDownloadListener(private val plugin: VibeoutNfcPlugin) : (Int) -> Unit {
    override fun invoke(downloads: Int) {
        plugin.trigger("fileDownloaded", JSObject().put("downloads", downloads))
    }
}
