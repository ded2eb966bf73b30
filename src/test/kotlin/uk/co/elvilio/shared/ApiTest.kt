/*
 * Runs ElvilioApi.call against a loopback LocalServer and checks how each answer maps to a result.
 * A non-success status becomes an ApiException holding the status and the JSON body's error, code
 * and signed_out. A request carries its JSON body and bearer token. A refused connection becomes
 * OfflineException wrapping the IOException. Each test closes its server through use.
 */
package uk.co.elvilio.shared

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.assertThrows
import org.junit.Test
import java.net.ServerSocket

class ApiTest {
    /**
     * Makes one GET and returns the ApiException it must throw; the path is arbitrary because each
     * answer set here ignores the request.
     */
    private fun failure(s: LocalServer) = assertThrows(ApiException::class.java) { runBlocking { s.api.call("GET", "/x") } }

    @Test fun nonSuccessBecomesApiExceptionWithTheServersFields() = LocalServer().use { s ->
        s.answer = { 403 to """{"error":"Confirm it's you first.","code":"stepup_required"}""" }
        failure(s).let {
            assertEquals(403, it.status); assertEquals("Confirm it's you first.", it.message)
            assertEquals("stepup_required", it.code); assertFalse(it.signedOut)
        }
        s.answer = { 401 to """{"error":"gone","signed_out":true}""" }
        failure(s).let { assertEquals(401, it.status); assertTrue(it.signedOut); assertNull(it.code) }
        // A body that is not JSON leaves the status line's words as the message.
        s.answer = { 500 to "oops" }
        failure(s).let { assertEquals(500, it.status); assertEquals("Internal Server Error", it.message) }
    }

    @Test fun sendsTheJsonBodyAndTheBearerToken() = LocalServer().use { s ->
        s.answer = { 200 to "done" }
        val body = buildJsonObject { put("name", JsonPrimitive("Front door")) }
        assertEquals("done", runBlocking { s.api.call("PATCH", "/auth/phones/self", body, "tok1") })
        runBlocking { s.api.call("GET", "/auth/me") }
        val (patch, get) = s.seen
        assertEquals(Seen("PATCH", "/auth/phones/self", "Bearer tok1", "application/json", """{"name":"Front door"}"""), patch)
        // A call with no body or token sends no Authorization or Content-Type header and an empty
        // body.
        assertEquals(Seen("GET", "/auth/me", null, null, ""), get)
    }

    @Test fun aRefusedConnectionIsOffline() {
        // Takes a free loopback port and closes the socket at once, so the connect that follows is
        // refused.
        val port = ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }
        val api = ElvilioApi(HttpClient(OkHttp) { expectSuccess = false }, "http://127.0.0.1:$port")
        val e = assertThrows(OfflineException::class.java) { runBlocking { api.call("GET", "/auth/realm") } }
        assertTrue(e.cause is java.io.IOException)
    }
}
