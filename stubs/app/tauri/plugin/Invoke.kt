// Stand-in for the Tauri host's Invoke: one call from the web page, its JSON arguments parsed by
// jackson-databind (as Tauri does), answered once through the host's callback.
package app.tauri.plugin

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper

class Invoke(
    val callbackId: Long,
    private val args: String,
    private val answer: (JSObject?, String?, String?) -> Unit,
) {
    fun <T> parseArgs(type: Class<T>): T = jsonMapper.readValue(args, type)

    fun resolve() = answer(JSObject(), null, null)

    fun resolve(data: JSObject) = answer(data, null, null)

    fun reject(message: String?, code: String? = null) = answer(null, message, code)

    companion object {
        @JvmField
        val jsonMapper: ObjectMapper = ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    }
}
