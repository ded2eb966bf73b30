package uk.co.elvilio.shared

import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import java.net.InetSocketAddress

/** A request as the local server saw it. */
data class Seen(val method: String, val path: String, val auth: String?, val type: String?, val body: String)

/** An HTTP server on loopback that records each request and answers it with [answer]'s (status, body). */
class LocalServer(var answer: (Seen) -> Pair<Int, String> = { 200 to "{}" }) : AutoCloseable {
    val seen = mutableListOf<Seen>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val s = Seen(ex.requestMethod, ex.requestURI.toString(), ex.requestHeaders.getFirst("Authorization"),
                ex.requestHeaders.getFirst("Content-Type"), ex.requestBody.readBytes().decodeToString())
            val (status, body) = synchronized(seen) { seen += s; answer(s) }
            val bytes = body.encodeToByteArray()
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    /** A client with the app's settings (AndroidNet.client) against this server. */
    val api = ElvilioApi(HttpClient(OkHttp) { expectSuccess = false }, "http://127.0.0.1:${server.address.port}")

    override fun close() = server.stop(0)
}
