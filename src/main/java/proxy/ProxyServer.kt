/*
 * Serves files from the download folder over plain HTTP on the loopback interface, so a player can
 * stream them by URL. Construction binds a free port and starts a daemon accept thread, which
 * hands each connection to a pooled worker running serve. getProxyUrl turns a file path into a URL
 * on that port, and stop closes the socket and interrupts the workers. serve reads one request and
 * checks that the canonical path lies under a download folder. It then applies an optional single
 * byte range, streams the bytes and closes the connection.
 */
package proxy

import android.net.Uri
import android.text.TextUtils
import android.util.Log
import com.obleza.downloader.utils.ContextProvider
import com.obleza.downloader.utils.DownloadPaths
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.Executors

/**
 * Local playback proxy of the old downloader: serves downloaded files over HTTP on 127.0.0.1, so
 * a player opens http://127.0.0.1:port/<absolute file path>. A playlist that names its segments by
 * absolute path resolves them against the same server. Single byte ranges are honoured. Files
 * outside the download folder are not served.
 */
class ProxyServer {
    private val serverSocket = ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"))
    private val pool = Executors.newCachedThreadPool()

    init {
        val acceptThread = Thread({
            while (!serverSocket.isClosed) {
                try {
                    val socket = serverSocket.accept()
                    pool.execute { serve(socket) }
                } catch (e: Exception) {
                    // After stop closes the socket, accept throws and the loop ends quietly; other
                    // failures are logged and accepting continues.
                    if (!serverSocket.isClosed) Log.e(TAG, "accept failed: ${e.message}")
                }
            }
        }, "ProxyServer")
        acceptThread.isDaemon = true
        acceptThread.start()
    }

    /** The proxy address of a local file, or null for an empty path. */
    fun getProxyUrl(path: String?): String? {
        if (TextUtils.isEmpty(path)) return null
        // Slashes stay literal while other characters are escaped, so /a b.mp4 becomes /a%20b.mp4,
        // and serve decodes it back.
        val encoded = Uri.encode(path, "/")
        val slash = if (encoded.startsWith("/")) "" else "/"
        return "http://127.0.0.1:${serverSocket.localPort}$slash$encoded"
    }

    fun stop() {
        try {
            serverSocket.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        pool.shutdownNow()
    }

    private fun serve(socket: Socket) {
        socket.use { s ->
            try {
                val reader = BufferedReader(InputStreamReader(s.getInputStream()))
                val requestLine = reader.readLine() ?: return
                var range: String? = null
                while (true) {
                    val line = reader.readLine() ?: break
                    if (line.isEmpty()) break
                    if (line.startsWith("Range:", ignoreCase = true)) {
                        range = line.substring("Range:".length).trim()
                    }
                }
                val parts = requestLine.split(" ")
                val out = s.getOutputStream()
                if (parts.size < 2) {
                    writeHead(out, "400 Bad Request", 0, null, null)
                    return
                }
                val rawPath = parts[1].substringBefore('?')
                // Canonicalising resolves dot segments and links before the folder check, so a
                // path that climbs out of the download folder is rejected.
                val file = File(Uri.decode(rawPath)).canonicalFile
                if (!file.isFile || !isDownloadFile(file)) {
                    writeHead(out, "404 Not Found", 0, null, null)
                    return
                }
                val length = file.length()
                var start = 0L
                var end = length - 1
                var status = "200 OK"
                var contentRange: String? = null
                if (range != null && range.startsWith("bytes=")) {
                    val bounds = range.removePrefix("bytes=").substringBefore(',').split("-")
                    // On a 1000-byte file, the suffix range bytes=-200 gives start 800 and end
                    // 999, and bytes=100- gives 100 to 999. An end past the file, as in
                    // bytes=100-5000, is cut to 999. Only the part before the first comma is read.
                    val suffix = if (bounds.getOrNull(0).isNullOrEmpty()) bounds.getOrNull(1)?.toLongOrNull() else null
                    start = if (suffix != null) (length - suffix).coerceAtLeast(0L) else bounds.getOrNull(0)?.toLongOrNull() ?: 0L
                    end = if (suffix != null) length - 1 else bounds.getOrNull(1)?.toLongOrNull()?.coerceAtMost(length - 1) ?: (length - 1)
                    // For example, bytes=1000- on a 1000-byte file, or an end before its start,
                    // answers 416 with the file's length.
                    if (start > end || start >= length) {
                        writeHead(out, "416 Range Not Satisfiable", 0, null, "bytes */$length")
                        return
                    }
                    status = "206 Partial Content"
                    contentRange = "bytes $start-$end/$length"
                }
                val count = end - start + 1
                writeHead(out, status, count, contentType(file.name), contentRange)
                // A HEAD request gets the same headers as a GET but no body.
                if (parts[0].equals("HEAD", ignoreCase = true)) return
                FileInputStream(file).use { input ->
                    input.skip(start)
                    val buffer = ByteArray(8 * 1024)
                    var left = count
                    // Reads at most 8 KB at a time and never more than the range still owes; an
                    // early end of file stops the copy short of Content-Length.
                    while (left > 0) {
                        val read = input.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
                        if (read == -1) break
                        out.write(buffer, 0, read)
                        left -= read
                    }
                }
                out.flush()
            } catch (e: Exception) {
                Log.e(TAG, "serve failed: ${e.message}")
            }
        }
    }

    /** A download lies under the Obleza folder of an external files volume (either storage choice). */
    private fun isDownloadFile(file: File): Boolean =
        ContextProvider.application.getExternalFilesDirs(null).filterNotNull()
            .any { file.path.startsWith(File(it, DownloadPaths.appDirName).canonicalPath + File.separator) }

    private fun writeHead(out: OutputStream, status: String, length: Long, type: String?, contentRange: String?) {
        val head = StringBuilder("HTTP/1.1 $status\r\n")
        head.append("Content-Length: ").append(length).append("\r\n")
        head.append("Accept-Ranges: bytes\r\n")
        if (type != null) head.append("Content-Type: ").append(type).append("\r\n")
        if (contentRange != null) head.append("Content-Range: ").append(contentRange).append("\r\n")
        // Every response closes its connection, so each socket carries one request.
        head.append("Connection: close\r\n\r\n")
        out.write(head.toString().toByteArray())
    }

    private fun contentType(name: String): String {
        val lower = name.lowercase()
        return when {
            lower.endsWith(".m3u8") || lower.endsWith(".m3u") -> "application/vnd.apple.mpegurl"
            lower.endsWith(".ts") -> "video/mp2t"
            lower.endsWith(".mp4") -> "video/mp4"
            lower.endsWith(".jpg") || lower.endsWith(".jpeg") -> "image/jpeg"
            else -> "application/octet-stream"
        }
    }

    companion object {
        private const val TAG = "ProxyServer"
    }
}
