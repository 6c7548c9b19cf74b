// Stand-in for the Tauri host's JSObject and JSArray: org.json types whose put chains.
package app.tauri.plugin

import org.json.JSONArray
import org.json.JSONObject

class JSObject : JSONObject {
    /**
     * Only the empty constructor; Tauri's JSObject also takes a JSON string.
     */
    constructor() : super()

    override fun put(key: String, value: Boolean): JSObject = apply { super.put(key, value) }
    override fun put(key: String, value: Int): JSObject = apply { super.put(key, value) }
    override fun put(key: String, value: Long): JSObject = apply { super.put(key, value) }
    override fun put(key: String, value: Double): JSObject = apply { super.put(key, value) }
    override fun put(key: String, value: Any?): JSObject = apply { super.put(key, value) }
}

class JSArray : JSONArray {
    constructor() : super()
    constructor(items: Collection<*>) : super(items)
}
