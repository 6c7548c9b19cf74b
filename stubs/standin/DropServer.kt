// Stand-in for the drop API server behind api.drop.example (a server of the maker's that can't be
// had): a small HTTPS server on this machine that keeps pages. PUT /page with {name, rows,
// editToken?} stores a new page under a fresh code and answers {code, editToken}; PUT /page/<code>
// replaces that page when the edit token matches (403 when not, 404 for an unknown code). The JVM
// reaches it as api.drop.example through jdk.net.hosts.file and trusts its certificate (made at
// build time, -Ddrop.keystore) through javax.net.ssl.trustStore.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object DropServer {
    /** Each page by its code: the page as stored, and its edit token. */
    val pages = ConcurrentHashMap<String, Pair<JSONObject, String>>()
    private var server: HttpsServer? = null

    @Synchronized
    fun start(port: Int = 443) {
        if (server != null) return
        val keys = KeyStore.getInstance("PKCS12")
        File(System.getProperty("drop.keystore", "target/drop.p12")).inputStream().use { keys.load(it, "changeit".toCharArray()) }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "changeit".toCharArray()) }
        val tls = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("localhost", port), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/page") { exchange -> exchange.use { answer(it) } }
            start()
        }
    }

    private fun answer(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val code = exchange.requestURI.path.removePrefix("/page").removePrefix("/")
        val (status, reply) = when {
            exchange.requestMethod != "PUT" -> 405 to "Only PUT is answered."
            code.isEmpty() -> {
                val page = JSONObject(body)
                val token = page.optString("editToken").ifEmpty { UUID.randomUUID().toString() }
                val fresh = UUID.randomUUID().toString().take(8)
                pages[fresh] = page to token
                200 to JSONObject().put("code", fresh).put("editToken", token).toString()
            }
            else -> {
                val page = JSONObject(body)
                val stored = pages[code]
                when {
                    stored == null -> 404 to "No page $code."
                    stored.second != page.optString("editToken") -> 403 to "Wrong edit token for page $code."
                    else -> {
                        pages[code] = page to stored.second
                        200 to JSONObject().put("code", code).put("editToken", stored.second).toString()
                    }
                }
            }
        }
        val bytes = reply.toByteArray(Charsets.UTF_8)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
