// Stand-in for the Tauri host's Logger, with the one call the plugins make.
package app.tauri

import android.util.Log

object Logger {
    fun a(tag: String, message: String) {
        Log.e(tag, message)
    }
}
