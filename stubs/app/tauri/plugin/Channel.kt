// Stand-in for the Tauri host's Channel: the web page hands one over as "__CHANNEL__:<id>",
// and what the plugin sends on it goes to the host's sink.
package app.tauri.plugin

import com.fasterxml.jackson.annotation.JsonCreator

class Channel(val id: Long) {
    fun send(data: JSObject) {
        sink(id, data)
    }

    companion object {
        @JvmStatic
        var sink: (Long, JSObject) -> Unit = { _, _ -> }

        @JvmStatic
        @JsonCreator
        fun fromJson(value: String): Channel = Channel(value.substringAfter("__CHANNEL__:").toLong())
    }
}
