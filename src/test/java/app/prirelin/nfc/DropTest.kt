/*
 * Drives the app's commands on a simulated phone and checks their answers for app listing,
 * location, Wi-Fi scans, picking contacts and files, serving and uploading a picked file, storing
 * pages, resolving redirects and keeping a sign-in token. ok returns the resolved JSON and fails
 * returns the rejection text. call returns the raw line, such as "< pending", for commands that
 * wait on phone.result.
 */
package app.prirelin.nfc

import android.location.LocationManager
import android.util.Base64
import example.LocalServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import standin.DropServer
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

class DropTest : PhoneTest() {
    private val server by lazy { LocalServer() }

    @After
    fun stopServer() = server.stop()

    /**
     * Parses the newest line starting with "< " after stripping "< resolve ", so it is only
     * meaningful right after a resolve.
     */
    private fun lastAnswer() = JSONObject(out.last { it.startsWith("< ") }.removePrefix("< resolve "))

    /** Picks a file through the document picker; answers its id. */
    private fun pick(content: ByteArray, name: String = "note.txt"): String {
        // resolveSibling writes a file with exactly the given name beside the temp file, so the
        // picker reports that name.
        val file = File.createTempFile("pick", "").resolveSibling(name).apply { writeBytes(content) }
        val uri = phone.file(file.path)
        assertEquals("< pending", call("pickFile"))
        // -1 is Activity.RESULT_OK, which completes the pending pickFile with the registered uri.
        phone.result(-1, uri.toString())
        return lastAnswer().getString("id")
    }

    private fun get(url: String): Pair<HttpURLConnection, String> {
        // Returns the connection as well so headers can be read. A closed port throws, which tests
        // detect with runCatching.
        val connection = URL(url).openConnection() as HttpURLConnection
        return connection to connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    }

    @Test
    fun listAppsGivesLauncherAppsOnceSortedWithIcons() {
        phone.app(JSONObject("""{"package": "com.example.maps", "label": "Maps"}"""))
        phone.app(JSONObject("""{"package": "com.example.maps", "label": "Maps"}"""))
        phone.app(JSONObject("""{"package": "com.example.alarm", "label": "Alarm"}"""))
        val apps = ok("listApps").getJSONArray("apps")
        assertEquals(listOf("com.example.alarm", "com.example.maps"), List(apps.length()) { apps.getJSONObject(it).getString("package") })
        val png = Base64.decode(apps.getJSONObject(0).getString("icon").removePrefix("data:image/png;base64,"), Base64.DEFAULT)
        // In a PNG, bytes 16 to 23 hold the big-endian width and height from the header chunk, so
        // the icon is 48 by 48. The duplicate maps entry appears only once.
        assertEquals(listOf(0, 0, 0, 48, 0, 0, 0, 48), png.copyOfRange(16, 24).map { it.toInt() })
    }

    @Test
    fun currentLocationAnswersAFixOrSaysWhy() {
        phone.location(JSONObject("""{"provider": "gps", "lat": 52.5, "lng": 13.4, "accuracy": 8}"""))
        assertEquals("""{"lat":52.5,"lng":13.4,"accuracy":8}""", ok("currentLocation").toString())
        phone.permission("location", false)
        assertEquals("PERMISSION_DENIED: Location permission was not given.", fails("currentLocation"))
        phone.permission("location", true)
        for (provider in listOf(LocationManager.FUSED_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            // All three providers are disabled before LOCATION_OFF is expected.
            phone.location(JSONObject().put("provider", provider).put("enabled", false))
        }
        assertEquals("LOCATION_OFF: Location is turned off on this phone.", fails("currentLocation"))
    }

    @Test
    fun withoutAFreshFixTheNewestLastKnownOneAnswers() {
        // The fix is 120 seconds old and still answers.
        phone.location(JSONObject("""{"provider": "gps", "lat": 1.5, "lng": 2.5, "ageS": 120}"""))
        assertEquals(1.5, ok("currentLocation").getDouble("lat"), 0.0)
    }

    @Test
    fun wifiScanKeepsEachNetworkAtItsStrongest() {
        phone.wifi(JSONArray("""[{"ssid": "Home", "level": -70, "capabilities": "[WPA2-PSK-CCMP]"}, {"ssid": "Home", "level": -50, "capabilities": "[WPA2-PSK-CCMP]"},
            {"ssid": "Office", "level": -60, "capabilities": "[WPA2-EAP-CCMP]"}, {"ssid": "New", "level": -65, "capabilities": "[RSN-SAE-CCMP]"},
            {"ssid": "Old", "level": -90, "capabilities": "[WEP]"}, {"ssid": "Cafe", "level": -80, "capabilities": "[ESS]"}, {"ssid": "", "level": -10}]"""), "Home", true)
        val scan = ok("wifiScan")
        val networks = scan.getJSONArray("networks").let { a -> List(a.length()) { a.getJSONObject(it) } }
        // Home's two readings merge into one at -50. The order runs by signal strength from -50
        // down to -90, and the entry with an empty ssid is left out.
        assertEquals(listOf("Home", "Office", "New", "Cafe", "Old"), networks.map { it.getString("ssid") })
        // Security comes from the capabilities text: PSK gives wpa2, EAP enterprise, SAE wpa3,
        // plain ESS open and WEP wep.
        assertEquals(listOf("wpa2", "enterprise", "wpa3", "open", "wep"), networks.map { it.getString("security") })
        // Levels come back on a 0 to 4 scale, not as the raw dBm values.
        assertTrue(networks.all { it.getInt("level") in 0..4 })
        assertEquals("Home", scan.getString("current"))
        phone.wifi(JSONArray(), "<unknown ssid>", true)
        // The "<unknown ssid>" placeholder counts as no current network.
        assertTrue(ok("wifiScan").isNull("current"))
        phone.permission("nearbyWifi", false)
        assertTrue(fails("wifiScan").startsWith("PERMISSION_DENIED"))
        phone.permission("nearbyWifi", true)
        phone.wifi(JSONArray(), null, false)
        assertEquals("WIFI_OFF: Wi-Fi is off.", fails("wifiScan"))
    }

    @Test
    fun pickContactReadsTheWholeContactOrOneRow() {
        phone.contact(JSONObject("""{"name": "Ada", "phones": ["1", "2"], "emails": ["a@x"], "org": "Engines", "url": "https://ada.example"}"""))
        assertEquals("< pending", call("pickContact"))
        // A contacts uri picks the whole contact. org.json writes the slashes in the url as \/.
        phone.result(-1, "content://com.android.contacts/contacts/1")
        assertEquals("""{"name":"Ada","phones":["1","2"],"emails":["a@x"],"org":"Engines","url":"https:\/\/ada.example"}""", lastAnswer().toString())
        call("pickContact", """{"kind": "email"}""")
        phone.result(-1, "content://com.android.contacts/data/4")
        // A data-row uri picked with kind email answers only that email, with an empty phones
        // list.
        assertEquals("""{"name":"Ada","emails":["a@x"],"phones":[]}""", lastAnswer().toString())
        call("pickContact", """{"kind": "phone"}""")
        // Result code 0 is Activity.RESULT_CANCELED and rejects the pick as CANCELLED.
        phone.result(0, null)
        assertEquals("< reject CANCELLED: Nothing picked.", out.last())
        phone.permission("contacts", false)
        assertEquals("PERMISSION_DENIED: Contacts permission was not given.", fails("pickContact"))
    }

    @Test
    fun pickFileAnswersANewIdWithNameSizeAndType() {
        pick("hello".toByteArray())
        // Ids count up from f1. The size is the byte count of "hello", and the mime type follows
        // the .txt name.
        assertEquals("""{"id":"f1","name":"note.txt","size":5,"mime":"text\/plain"}""", lastAnswer().toString())
        call("pickFile")
        phone.result(0, null)
        assertEquals("< reject CANCELLED: No file picked.", out.last())
    }

    @Test
    fun serveFileServesThePageAndTheFileUntilStopped() {
        val id = pick("hello world".toByteArray(), "report \"1\".txt")
        val first = ok("serveFile", """{"id": "$id"}""")
        val served = ok("serveFile", """{"id": "$id"}""")
        // the system may hand the freed port to the second server; a port of its own must be closed
        if (first.getInt("port") != served.getInt("port")) assertTrue(runCatching { get(first.getString("loopback")) }.isFailure)
        // The loopback url ends in /file, and the same server answers its root with an HTML page.
        val (page, html) = get(served.getString("loopback").removeSuffix("/file") + "/")
        assertEquals("text/html; charset=utf-8", page.contentType)
        // The quotes in the name are HTML-escaped on the page, and the 11-byte size shows as 11 B.
        assertTrue(html.contains("report &quot;1&quot;.txt") && html.contains("11 B"))
        val (file, body) = get(served.getString("loopback"))
        assertEquals("hello world", body)
        // The plain filename swaps each quote for an underscore. filename* keeps the exact name,
        // percent-encoded in UTF-8.
        assertEquals("attachment; filename=\"report _1_.txt\"; filename*=UTF-8''report%20%221%22.txt", file.getHeaderField("Content-Disposition"))
        get(served.getString("loopback"))
        until { events("fileDownloaded").size == 2 }
        // Two downloads are reported with running counts 1 and 2, compared as a set so their order
        // is not checked. Any other path, such as /filex, gets 404.
        assertEquals(setOf(1, 2), events("fileDownloaded").map { it.getInt("downloads") }.toSet())
        assertEquals(404, (URL(served.getString("loopback") + "x").openConnection() as HttpURLConnection).responseCode)
        ok("stopServing")
        assertTrue(runCatching { get(served.getString("loopback")) }.isFailure)
        // An id that was never picked cannot be served.
        assertEquals("IO: Pick the file again.", fails("serveFile", """{"id": "f99"}"""))
    }

    @Test
    fun localAddressesAreRankedForSharing() {
        val ranked = LocalAddresses.INSTANCE.rank(listOf("eth1" to "10.1.2.3", "wlan1" to "192.168.43.1", "wlan0" to "192.168.1.5",
            "rndis0" to "192.168.42.129", "lo" to "127.0.0.1", "rmnet0" to "10.0.0.9", "eth0" to "8.8.8.8", "ap0" to "172.16.0.1"))
        // lo, rmnet0 and rndis0 are left out even though rmnet0 and rndis0 hold private addresses.
        // eth0 is left out with its public address.
        assertEquals(listOf("wlan0", "ap0", "wlan1", "eth1"), ranked.map { it.iface })
        // wlan1 and ap0 both get the hotspot label, and eth1 gets the generic label naming the
        // interface.
        assertEquals(listOf("Same Wi-Fi", "This phone's hotspot", "This phone's hotspot", "Local network (eth1)"), ranked.map { it.label })
        // 172.32 lies outside the 172.16 to 172.31 private block. Three octets, or an octet of
        // 256, are not accepted.
        assertFalse(LocalAddresses.INSTANCE.isPrivateV4("172.32.0.1") || LocalAddresses.INSTANCE.isPrivateV4("10.0.0") || LocalAddresses.INSTANCE.isPrivateV4("10.0.0.256"))
        // The request line is trimmed, the method is uppercased and the query is dropped. A path
        // without a leading slash gives null.
        assertEquals("GET" to "/file", Http.INSTANCE.requestLine(" get /file?x=1 HTTP/1.1\r\n"))
        assertNull(Http.INSTANCE.requestLine("GET file HTTP/1.1"))
    }

    @Test
    fun uploadFilePutsTheFileWithProgress() {
        val id = pick(ByteArray(600 * 1024) { 7 }, "big.bin")
        val body = ok("uploadFile", """{"id": "$id", "url": "${server.url}/upload"}""").getString("body")
        // The test server echoes what it got: 600 KiB is 614400 bytes, the picked name and type
        // are sent, and no auth value is sent.
        assertEquals("got 614400 bytes name=big.bin type=application/octet-stream auth=null", body)
        // Progress comes in 262144-byte steps, with a last event at the full 614400.
        assertEquals(listOf(262144L, 524288L, 614400L), events("uploadProgress").map { it.getLong("sent") })
        // A refusing status is reported with its code and the server's body.
        assertEquals("IO: The server said no (507): no room left", fails("uploadFile", """{"id": "$id", "url": "${server.url}/full"}"""))
        assertEquals("IO: Pick the file again.", fails("uploadFile", """{"id": "f99", "url": "${server.url}/upload"}"""))
    }

    @Test
    fun putPageStoresAndChangesAPageOnTheDropServer() {
        // rowsJson travels as a string. The reply body carries the new page's code and edit token,
        // which are needed to change the page later.
        val created = JSONObject(ok("putPage", """{"name": "Party", "rowsJson": "[{\"dish\": \"soup\"}]"}""").getString("body"))
        val code = created.getString("code")
        assertEquals("soup", DropServer.pages.getValue(code).first.getJSONArray("rows").getJSONObject(0).getString("dish"))
        ok("putPage", """{"code": "$code", "editToken": "${created.getString("editToken")}", "name": "Party 2", "rowsJson": "[]"}""")
        assertEquals("Party 2", DropServer.pages.getValue(code).first.getString("name"))
        // A wrong token is refused with 403, and the page code appears in the message.
        assertEquals("IO: The server said no (403): Wrong edit token for page $code.", fails("putPage", """{"code": "$code", "editToken": "x", "rowsJson": "[]"}"""))
    }

    @Test
    fun resolveUrlFollowsRedirectsToTheEnd() {
        assertEquals("${server.url}/hop/0", ok("resolveUrl", """{"url": "${server.url}/hop/3"}""").getString("url"))
        // hop/7 ends at hop/1 rather than hop/0, so redirects are followed only up to a bound.
        assertEquals("${server.url}/hop/1", ok("resolveUrl", """{"url": "${server.url}/hop/7"}""").getString("url"))
        assertTrue(fails("resolveUrl", """{"url": "http://nowhere.invalid/"}""").startsWith("IO: Could not open the link: "))
    }

    @Test
    fun theSignInTokenIsKeptEncrypted() {
        assertFalse(ok("authLoadToken").has("token"))
        ok("authSaveToken", """{"token": "secret-session"}""")
        val stored = phone.activity.getSharedPreferences("identity_session", 0).all
        // Something must be stored, yet no key is named token and no key or value contains the
        // plain word secret.
        assertFalse(stored.isEmpty() || stored.any { (key, value) -> "$key$value".contains("secret") || key == "token" })
        assertEquals("secret-session", ok("authLoadToken").getString("token"))
        ok("authClearToken")
        assertFalse(ok("authLoadToken").has("token"))
    }
}
