/*
 * Gives each Robolectric test one host phone from the example, built on first use from the
 * subclass's launch intent and configs, with its output lines collected in out. The helpers call a
 * plugin command and read the answer as a resolve or a reject. They also idle the main looper
 * until a condition holds, and pick named events out of the output.
 */
package app.prirelin.nfc

import example.Phone
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A phone from the host example, with its output kept for the tests to read. */
@RunWith(RobolectricTestRunner::class)
abstract class PhoneTest {
    val out = java.util.Collections.synchronizedList(ArrayList<String>())
    open val configs = JSONObject()
    open val launch: android.content.Intent? = null
    /**
     * Lazy so that a subclass's overridden launch and configs, which are set only after this base
     * class is built, are in place when the phone is made.
     */
    val phone by lazy { Phone(launch, configs) { out += it } }

    @After
    fun destroy() = phone.destroy()

    fun call(command: String, args: String = "{}", plugin: String = "nfc") = phone.call(plugin, command, JSONObject(args))

    fun ok(command: String, args: String = "{}", plugin: String = "nfc"): JSONObject {
        val answer = call(command, args, plugin)
        assertTrue(answer, answer.startsWith("< resolve "))
        return JSONObject(answer.removePrefix("< resolve "))
    }

    /**
     * Gives what follows "< reject ", such as "AUTH_FAILED: …". A resolve answer comes back whole,
     * so a test comparing it fails.
     */
    fun fails(command: String, args: String = "{}", plugin: String = "nfc") = call(command, args, plugin).removePrefix("< reject ")

    /** Waits (idling the main looper) until the condition holds, at most five seconds. */
    fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) phone.idle(10)
        assertTrue("timed out", condition())
    }

    fun events(name: String) = synchronized(out) { out.filter { it.startsWith("event $name ") }.map { JSONObject(it.substringAfter("event $name ")) } }
}
