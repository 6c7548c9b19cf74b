package app.prirelin.nfc

import android.content.Context
import android.net.Uri
import java.io.OutputStream
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * A small HTTP server on a free port for one picked file: pagePath answers a landing page,
 * filePath streams the file, anything else is 404. Each finished download calls onDownload with
 * the count so far.
 */
class FileServer(
    private val context: Context,
    private val uri: Uri,
    private val name: String,
    private val size: Long,
    private val mime: String,
    private val onDownload: (Int) -> Unit,
) {
    private val socket = ServerSocket(0)
    private val downloads = AtomicInteger(0)
    val port: Int = socket.localPort
    val pagePath = "/"
    val filePath = "/file"

    init {
        thread(isDaemon = true, name = "file-server") {
            while (!socket.isClosed) {
                val client = try { socket.accept() } catch (error: Exception) { break }
                // an accept already under way when stop() closed the socket may still return one
                if (socket.isClosed) {
                    client.close()
                    break
                }
                thread(isDaemon = true) { client.use { answer(it) } }
            }
        }
    }

    private fun answer(client: Socket) {
        val reader = client.getInputStream().bufferedReader(Charsets.ISO_8859_1)
        val request = Http.INSTANCE.requestLine(reader.readLine())
        while (reader.readLine()?.isNotEmpty() == true) {
            // headers are not needed
        }
        val out = client.getOutputStream()
        when {
            request?.first == "GET" && request.second == pagePath -> {
                val page = Http.INSTANCE.landingPage(name, size, filePath).toByteArray(Charsets.UTF_8)
                head(out, 200, "OK", "text/html; charset=utf-8", page.size.toLong(), null)
                out.write(page)
            }
            request?.first == "GET" && request.second == filePath -> {
                val input = context.contentResolver.openInputStream(uri)
                if (input == null) {
                    head(out, 404, "Not Found", "text/plain", 0, null)
                    return
                }
                head(out, 200, "OK", mime, size, Http.INSTANCE.contentDisposition(name))
                input.use { it.copyTo(out) }
                out.flush()
                onDownload(downloads.incrementAndGet())
            }
            else -> head(out, 404, "Not Found", "text/plain", 0, null)
        }
        out.flush()
    }

    private fun head(out: OutputStream, status: Int, reason: String, type: String, length: Long, disposition: String?) {
        val lines = StringBuilder("HTTP/1.1 $status $reason\r\nContent-Type: $type\r\nConnection: close\r\n")
        // A size of -1 is unknown: the body then ends when the connection closes.
        if (length >= 0) lines.append("Content-Length: $length\r\n")
        if (disposition != null) lines.append("Content-Disposition: $disposition\r\n")
        out.write(lines.append("\r\n").toString().toByteArray(Charsets.ISO_8859_1))
    }

    fun stop() {
        socket.close()
    }

    companion object {
        /** This machine's IPv4 addresses, each with its interface, ranked for sharing. */
        fun localAddresses(): List<LocalAddress> {
            val candidates = NetworkInterface.getNetworkInterfaces().toList().flatMap { iface ->
                iface.inetAddresses.toList().filterIsInstance<Inet4Address>().map { iface.name to it.hostAddress!! }
            }
            return LocalAddresses.INSTANCE.rank(candidates)
        }
    }
}
