// The start: runs a file of steps (one JSON object a line, -Dsteps=...) against the plugins on a
// phone under Robolectric, printing each answer, event and channel message.
package example

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        // Without -Dsteps, the path is resolved against the working directory.
        val path = System.getProperty("steps") ?: "example/steps.jsonl"
        // "$name" in a step stands for that field of an earlier answer or event, or of a JSON object
        // text in one (putPage's body), or the server step's URL
        val vars = HashMap<String, String>()
        // Every field is stored as text under its bare key, so a later answer or event with the
        // same key overwrites an earlier one. A value whose text starts with "{" and parses as
        // JSON is walked the same way, so its inner fields become variables too.
        fun remember(o: JSONObject) {
            o.keys().forEach { key ->
                val text = o.get(key).toString().also { vars[key] = it }
                if (text.startsWith("{")) runCatching { JSONObject(text) }.onSuccess(::remember)
            }
        }
        // Blank lines are dropped. Each step is parsed lazily, so its "$name" placeholders are
        // filled only when the loop reaches it, with values remembered from steps already run. An
        // unknown name keeps its "$name" text.
        val steps = File(path).readLines().filter { it.isNotBlank() }.map { line ->
            lazy { JSONObject(Regex("\\$(\\w+)").replace(line) { vars[it.groupValues[1]] ?: it.value }) }
        }
        // A line is remembered only if it is a resolve answer or an event, optionally after a
        // phone prefix. For example, "b: < resolve {\"id\":3}" sets vars["id"] to "3".
        val out: (String) -> Unit = { line ->
            synchronized(System.out) { println(line) }
            Regex("^(\\w+: )?(< resolve |event \\w+ )(\\{.*)").find(line)?.let { match ->
                remember(JSONObject(match.groupValues[3]))
            }
        }
        // This step is evaluated before any line is printed, so none of its placeholders can be
        // filled. It counts as setup only if it holds launch or config.
        val first = steps.firstOrNull()?.value?.takeIf { it.has("launch") || it.has("config") }
        val launch = first?.optJSONObject("launch")?.let { Phone.intent(it) }
        val configs = first?.optJSONObject("config") ?: JSONObject()
        var server: LocalServer? = null
        val phones = HashMap<String, Phone>()
        // Phone "a" gets the launch intent and prints unprefixed. Every other phone is made on
        // first use without one and prefixes its lines with its name.
        phones["a"] = Phone(launch, configs, out)
        for (line in steps) {
            val step = line.value
            // The lazy value hands back the same object, so the identity check skips exactly the
            // setup step.
            if (step === first) continue
            val name = step.optString("phone", "a")
            val phone = phones.getOrPut(name) { Phone(null, configs) { out("$name: $it") } }
            when {
                // An async call waits only 100 ms, so it usually answers "< pending", and its
                // answer is printed when it arrives.
                step.has("call") -> phone.print(phone.call(step.optString("plugin", "nfc"), step.getString("call"), step.optJSONObject("args") ?: JSONObject(), if (step.optBoolean("async")) 100 else 30000))
                step.has("intent") -> phone.newIntent(Phone.intent(step.getJSONObject("intent")))
                // The code defaults to -1, Activity.RESULT_OK. An empty or missing uri answers
                // with no data intent.
                step.has("result") -> step.getJSONObject("result").let { phone.result(it.optInt("code", -1), it.optString("uri").ifEmpty { null }) }
                step.has("deny") -> phone.permission(step.getString("deny"), false)
                step.has("grant") -> phone.permission(step.getString("grant"), true)
                step.has("tag") -> phone.tag(step)
                step.has("tagAway") -> phone.chip?.takeAway()
                step.has("apdu") -> phone.print(phone.apdu(step.getString("apdu")))
                step.has("deactivate") -> phone.deactivate(step.optString("deactivate") == "anew")
                step.has("hceApp") -> step.getJSONObject("hceApp").let { app ->
                    phone.hceApp(app.getString("package"), app.getString("label"), app.getJSONArray("aids").let { a -> List(a.length()) { a.getString(it) } })
                }
                step.has("antenna") -> phone.antenna(step.getJSONObject("antenna"))
                step.has("walletRole") -> phone.walletRole(step.getString("walletRole"))
                step.has("wallet") -> step.getJSONObject("wallet").let { phone.wallet(it.getInt("width"), it.getInt("height"), it.optBoolean("tap")) }
                step.has("contact") -> phone.contact(step.getJSONObject("contact"))
                step.has("file") -> phone.file(step.getString("file"))
                step.has("app") -> phone.app(step.getJSONObject("app"))
                step.has("wifi") -> phone.wifi(step.getJSONArray("wifi"), step.optString("connected").ifEmpty { null }, step.optBoolean("enabled", true))
                step.has("location") -> phone.location(step.getJSONObject("location"))
                // At most one server is started. A repeated server step prints the same URL and
                // stores it again as "server".
                step.has("server") -> out("server " + (server ?: LocalServer().also { server = it }).url.also { vars["server"] = it })
                step.has("fetch") -> out(fetch(step.getString("fetch")))
                step.has("read") -> phone.print("read " + phone.read(step.getString("read")).take(120))
                step.has("camera") -> phone.camera(step.getString("camera"))
                step.has("nfc") -> phone.nfc(step.getBoolean("nfc"))
                step.has("clipboard") -> phone.clipboard(step.getString("clipboard"))
                step.has("wait") -> phone.idle(step.getLong("wait"))
                else -> out("unknown step $step")
            }
            // After every step, the main looper is idled, then new activity starts and vibrations
            // are printed, so each step's side effects follow its own output.
            phone.idle(0)
            phone.started()
            phone.vibrated()
        }
        phones.values.forEach { it.destroy() }
        server?.stop()
    }

    /** GETs a URL the way a browser on the network would: status, type, length, disposition and the body's start. */
    private fun fetch(url: String): String = try {
        // HttpURLConnection follows redirects by default, so a /hop/N URL reports the final
        // answer.
        val connection = URL(url).openConnection() as HttpURLConnection
        // For a status of 400 or above, inputStream throws, so the catch prints the error text
        // instead of the status.
        val body = connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        "fetch ${connection.responseCode} ${connection.contentType} ${connection.contentLengthLong} ${connection.getHeaderField("Content-Disposition")} ${body.take(120)}"
    } catch (error: Exception) {
        "fetch failed: $error"
    }
}
