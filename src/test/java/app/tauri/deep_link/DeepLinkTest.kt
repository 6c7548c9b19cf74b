/*
 * Checks the deep-link plugin against three configured rules. The link that launched the app is
 * current, and later matching view intents replace it and go to the channel given to
 * setEventHandler. matchesConfig compares scheme, host and each kind of path rule.
 */
package app.tauri.deep_link

import android.content.Intent
import android.net.Uri
import app.prirelin.nfc.PhoneTest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DeepLinkTest : PhoneTest() {
    override val configs = JSONObject(
        """{"deep-link": {"mobile": [
            {"host": "example.com", "pathPrefix": ["/open"]},
            {"host": "a.example", "scheme": ["app"], "path": ["/x"], "pathPattern": ["/g.*"], "pathSuffix": [".pdf"]},
            {"host": "any.example"}]}}""",
    )
    override val launch: Intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/open/1"))
    private val plugin get() = phone.plugins.getValue("deep-link") as DeepLinkPlugin

    private fun view(url: String) = phone.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    @Test
    fun aMatchingLinkIsKeptAndSentToTheChannel() {
        assertEquals("https://example.com/open/1", ok("getCurrent", plugin = "deep-link").getString("url"))
        ok("setEventHandler", """{"handler": "__CHANNEL__:3"}""", "deep-link")
        view("https://example.com/open/2")
        // /elsewhere is outside the /open prefix, so it is neither sent nor kept as current.
        view("https://example.com/elsewhere")
        assertEquals(listOf("channel 3 {\"url\":\"https:\\/\\/example.com\\/open\\/2\"}"), out.filter { it.startsWith("channel") })
        assertEquals("https://example.com/open/2", ok("getCurrent", plugin = "deep-link").getString("url"))
    }

    @Test
    fun rulesMatchSchemeHostAndEachPathKind() {
        // The scheme matches ignoring case: APP matches app.
        assertTrue(plugin.matchesConfig("APP://a.example/x"))
        assertTrue(plugin.matchesConfig("app://a.example/go"))
        assertTrue(plugin.matchesConfig("app://a.example/doc.pdf"))
        // A rule with only a host accepts http and an arbitrary path.
        assertTrue(plugin.matchesConfig("http://any.example/whatever"))
        // https is not in a.example's scheme list.
        assertFalse(plugin.matchesConfig("https://a.example/x"))
        // /y fits none of the path, pattern or suffix rules.
        assertFalse(plugin.matchesConfig("app://a.example/y"))
        assertFalse(plugin.matchesConfig("https://other.example/open"))
        assertFalse(plugin.matchesConfig("no scheme"))
    }
}
