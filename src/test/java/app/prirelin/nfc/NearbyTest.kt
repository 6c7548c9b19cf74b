/*
 * Runs two simulated phones against each other through the nearby commands: phone a advertises and
 * b discovers. Tests drive discovery, connection requests, messages, files and disconnects,
 * waiting with until for events on both sides. Lines from b carry the "b: " prefix in the shared
 * out list, which is how eventsOf tells the phones apart.
 */
package app.prirelin.nfc

import example.Phone
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class NearbyTest : PhoneTest() {
    private val b by lazy { Phone(null, JSONObject()) { out += "b: $it" } }

    @After
    fun destroyB() = b.destroy()

    /**
     * Asserts that the raw line starts with "< resolve" and returns it. The line doubles as the
     * failure message.
     */
    private fun okB(command: String, args: String = "{}") = b.call("nfc", command, JSONObject(args)).also { assertTrue(it, it.startsWith("< resolve")) }

    private fun eventsOf(prefix: String, name: String) =
        synchronized(out) { out.filter { it.startsWith("${prefix}event $name ") }.map { JSONObject(it.substringAfter("event $name ")) } }

    /** a advertises, b finds it; answers a's endpoint id as b sees it. */
    private fun found(): String {
        ok("nearbyAdvertise", """{"name": "Alice"}""")
        okB("nearbyDiscover")
        until { eventsOf("b: ", "nearbyEndpointFound").isNotEmpty() }
        // Exactly one endpoint must be found, and it carries the advertised name.
        return eventsOf("b: ", "nearbyEndpointFound").single().also { assertEquals("Alice", it.getString("name")) }.getString("endpointId")
    }

    /** b asks a, both accept; answers (a's id as b sees it, b's id as a sees it). */
    private fun connected(): Pair<String, String> {
        val alice = found()
        okB("nearbyRequestConnection", """{"endpointId": "$alice", "name": "Bob"}""")
        until { events("nearbyConnectionRequested").isNotEmpty() }
        // a learns b's endpoint id only from the request event.
        val bob = events("nearbyConnectionRequested").single().getString("endpointId")
        ok("nearbyAccept", """{"endpointId": "$bob"}""")
        okB("nearbyAccept", """{"endpointId": "$alice"}""")
        // Each side accepts, then the wait lasts until both phones report connected.
        until { events("nearbyConnected").isNotEmpty() && eventsOf("b: ", "nearbyConnected").isNotEmpty() }
        return alice to bob
    }

    @Test
    fun discoveryFindsAdvertisersOfTheServiceUntilTheyStop() {
        val alice = found()
        ok("nearbyStopAdvertise")
        // Stopping advertising makes b lose the same endpoint id it found.
        until { eventsOf("b: ", "nearbyEndpointLost").isNotEmpty() }
        assertEquals(alice, eventsOf("b: ", "nearbyEndpointLost").single().getString("endpointId"))
        okB("nearbyStopDiscover")
        ok("nearbyAdvertise", """{"name": "Alice"}""")
        phone.idle(50)
        // With discovery stopped, advertising again brings no new find within phone.idle(50).
        assertEquals(1, eventsOf("b: ", "nearbyEndpointFound").size)
    }

    @Test
    fun bothPhonesSeeTheRequestWithTheSameDigitsAndConnect() {
        connected()
        val asked = events("nearbyConnectionRequested").single()
        val asking = eventsOf("b: ", "nearbyConnectionRequested").single()
        assertEquals(listOf("Bob", "Alice"), listOf(asked.getString("name"), asking.getString("name")))
        // Both sides get the same four-character authDigits.
        assertEquals(asked.getString("authDigits"), asking.getString("authDigits"))
        assertEquals(4, asked.getString("authDigits").length)
    }

    @Test
    fun aRejectedOrUnknownRequestIsReported() {
        val alice = found()
        okB("nearbyRequestConnection", """{"endpointId": "$alice", "name": "Bob"}""")
        until { events("nearbyConnectionRequested").isNotEmpty() }
        // a rejects using the id from its request event, and both phones then report
        // nearbyRejected.
        ok("nearbyReject", """{"endpointId": "${events("nearbyConnectionRequested").single().getString("endpointId")}"}""")
        until { events("nearbyRejected").isNotEmpty() && eventsOf("b: ", "nearbyRejected").isNotEmpty() }
        okB("nearbyRequestConnection", """{"endpointId": "NOPE", "name": "Bob"}""")
        until { eventsOf("b: ", "nearbyFailed").isNotEmpty() }
        // An unknown endpoint fails with the status code and its name.
        assertEquals("8011: STATUS_ENDPOINT_UNKNOWN", eventsOf("b: ", "nearbyFailed").single().getString("reason"))
    }

    @Test
    fun messagesAndFilesPassBetweenThePhonesUntilDisconnected() {
        val (alice, bob) = connected()
        ok("nearbySend", """{"endpointId": "$bob", "json": "{\"hi\": 1}"}""")
        until { eventsOf("b: ", "nearbyPayload").isNotEmpty() }
        // b sees the message under a's id as b knows it, and the json string passes through
        // unchanged.
        assertEquals("""{"endpointId":"$alice","json":"{\"hi\": 1}"}""", eventsOf("b: ", "nearbyPayload").single().toString())
        // Files are sent by picked id, and an id never picked is refused.
        assertEquals("IO: Pick the file again.", fails("nearbySendFile", """{"endpointId": "$bob", "id": "f99"}"""))
        val file = File.createTempFile("send", ".txt").apply { writeText("file body") }
        assertEquals("< pending", call("pickFile"))
        phone.result(-1, phone.file(file.path).toString())
        val id = JSONObject(out.last().removePrefix("< resolve ")).getString("id")
        // Sending answers at once with a payloadId, and its progress and completion come as events
        // on both phones.
        val payloadId = ok("nearbySendFile", """{"endpointId": "$bob", "id": "$id"}""").getString("payloadId")
        until { events("nearbyFileSent").isNotEmpty() && eventsOf("b: ", "nearbyFileReceived").isNotEmpty() }
        // The payloadId from the answer matches the sent event and the last progress event.
        assertEquals(payloadId, events("nearbyFileSent").single().getString("payloadId"))
        assertEquals(payloadId, events("nearbyFileProgress").last().getString("payloadId"))
        val received = eventsOf("b: ", "nearbyFileReceived").single().getString("uri")
        // An empty mime saves the file as application/octet-stream.
        val saved = JSONObject(okB("nearbySaveFile", """{"uri": "$received", "name": "copy.txt", "mime": ""}""").removePrefix("< resolve ")).getString("uri")
        assertEquals("file body", b.read(saved))
        assertEquals("application/octet-stream", phone.activity.contentResolver.getType(android.net.Uri.parse(saved)))
        // Disconnecting from b's side reaches both phones.
        okB("nearbyDisconnect", """{"endpointId": "$alice"}""")
        until { events("nearbyDisconnected").isNotEmpty() && eventsOf("b: ", "nearbyDisconnected").isNotEmpty() }
    }

    @Test
    fun withBluetoothDeniedNearbyIsRefused() {
        phone.permission("bluetooth", false)
        // With Bluetooth denied, both advertising and discovery are refused.
        assertEquals("PERMISSION_DENIED: Bluetooth permission was not given.", fails("nearbyAdvertise", """{"name": "Alice"}"""))
        assertEquals("PERMISSION_DENIED: Bluetooth permission was not given.", fails("nearbyDiscover"))
    }
}
