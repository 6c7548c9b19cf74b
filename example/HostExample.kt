// The start: runs a file of steps (one JSON object a line, -Dsteps=...) against the plugins on a
// phone under Robolectric, printing each answer, event and channel message.
package example

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        val path = System.getProperty("steps") ?: "example/steps.jsonl"
        val steps = File(path).readLines().filter { it.isNotBlank() }.map { JSONObject(it) }
        val out: (String) -> Unit = { line -> synchronized(System.out) { println(line) } }
        val first = steps.firstOrNull()?.takeIf { it.has("launch") || it.has("config") }
        val launch = first?.optJSONObject("launch")?.let { Phone.intent(it) }
        val configs = first?.optJSONObject("config") ?: JSONObject()
        val phones = HashMap<String, Phone>()
        phones["a"] = Phone("a", launch, configs, out)
        for (step in steps) {
            if (step === first) continue
            val name = step.optString("phone", "a")
            val phone = phones.getOrPut(name) { Phone(name, null, configs) { out("$name: $it") } }
            when {
                step.has("call") -> out(phone.call(step.optString("plugin", "nfc"), step.getString("call"), step.optJSONObject("args") ?: JSONObject()))
                step.has("intent") -> phone.newIntent(Phone.intent(step.getJSONObject("intent")))
                step.has("result") -> step.getJSONObject("result").let { phone.result(it.optInt("code", -1), it.optString("uri").ifEmpty { null }) }
                step.has("deny") -> phone.permission(step.getString("deny"), false)
                step.has("grant") -> phone.permission(step.getString("grant"), true)
                step.has("tag") -> phone.tag(step)
                step.has("tagAway") -> phone.chip?.takeAway()
                step.has("apdu") -> out(phone.apdu(step.getString("apdu")))
                step.has("deactivate") -> phone.deactivate(step.optString("deactivate") == "anew")
                step.has("hceApp") -> step.getJSONObject("hceApp").let { app ->
                    phone.hceApp(app.getString("package"), app.getString("label"), app.getJSONArray("aids").let { a -> List(a.length()) { a.getString(it) } })
                }
                step.has("antenna") -> phone.antenna(step.getJSONObject("antenna"))
                step.has("walletRole") -> phone.walletRole(step.getString("walletRole"))
                step.has("wallet") -> step.getJSONObject("wallet").let { phone.wallet(it.getInt("width"), it.getInt("height"), it.optBoolean("tap")) }
                step.has("nfc") -> phone.nfc(step.getBoolean("nfc"))
                step.has("clipboard") -> phone.clipboard(step.getString("clipboard"))
                step.has("wait") -> phone.idle(step.getLong("wait"))
                else -> out("unknown step $step")
            }
            phone.idle(0)
            phone.started()
        }
        phones.values.forEach { it.destroy() }
    }
}
