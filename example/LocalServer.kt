// A local HTTP server the example and the tests run for uploads and links: PUT /upload answers
// what it received (size, X-File-Name, Content-Type, Authorization); PUT /full answers 507;
// GET /hop/N redirects with a relative Location to hop N-1 until /hop/0, which answers 200.
package example

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

class LocalServer {
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
    val url = "http://localhost:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            exchange.use {
                val path = it.requestURI.path
                val headers = it.requestHeaders
                val received = it.requestBody.readBytes().size
                val (status, body) = when {
                    path == "/upload" -> 200 to "got $received bytes name=${headers.getFirst("X-File-Name")} type=${headers.getFirst("Content-Type")} auth=${headers.getFirst("Authorization")}"
                    path == "/full" -> 507 to "  no room left  "
                    path.startsWith("/hop/") && path != "/hop/0" -> {
                        it.responseHeaders.add("Location", (path.removePrefix("/hop/").toInt() - 1).toString())
                        302 to ""
                    }
                    else -> 200 to "arrived at $path"
                }
                val bytes = body.toByteArray()
                it.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                it.responseBody.write(bytes)
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
