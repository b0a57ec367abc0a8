/*
 * Stand-in for the app's update server, which cannot be reached from here. A small HTTP server on
 * this machine's loopback address that serves the release info kept under a folder:
 * GET /releases/<package name>/latest answers the file <root>/<package name>/latest.json
 * (a JSON object with version, notes and url), or 404 when that package has no release.
 * Updates asks the address stored in AppPrefs.updateServer (this machine by default).
 * Tests start it with UpdateServer(root).start() on a free port and store its address.
 */
package updateserver

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class UpdateServer(private val root: File) {
    private var server: HttpServer? = null

    /** The address to store in AppPrefs.updateServer, e.g. http://127.0.0.1:8765 */
    val address: String
        get() = "http://${InetAddress.getLoopbackAddress().hostAddress}:${server!!.address.port}"

    fun start(): UpdateServer {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        s.createContext("/releases/") { ex ->
            // Only /releases/<package>/latest; a package name has no '/' nor "..".
            val parts = ex.requestURI.path.removePrefix("/releases/").split('/')
            val file = if (ex.requestMethod == "GET" && parts.size == 2 && parts[1] == "latest" &&
                parts[0].matches(Regex("[A-Za-z0-9._]+")) && !parts[0].contains("..")
            ) File(root, "${parts[0]}/latest.json") else null
            val body = file?.takeIf { it.isFile }?.readBytes()
            if (body == null) {
                ex.sendResponseHeaders(404, -1)
            } else {
                ex.responseHeaders.add("Content-Type", "application/json")
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            ex.close()
        }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }
}
