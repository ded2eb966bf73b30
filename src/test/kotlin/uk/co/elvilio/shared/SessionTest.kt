/*
 * Runs Session against a LocalServer that answers the challenge and token paths, with keys that
 * sign with a fixed answer and a clock the tests set. The tests cover minting (challenge, device
 * signature, token) and reuse of a token until 30 s before expiry. They also cover one mint retry
 * after a plain 401, PhoneRemovedException on a signed-out 401, and call's single retry with a
 * fresh token.
 */
package uk.co.elvilio.shared

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class SessionTest {
    private val account = Account("acc1", "https://srv.example", "phone 1", "ann", orgName = "Acme")
    private val signed = mutableListOf<Pair<String, List<Byte>>>()
    /**
     * generate and delete throw; signDevice logs the account and bytes in signed and returns 9,9,
     * which goes out in base64 as CQk=.
     */
    private val keys = object : PhoneKeys {
        override fun generate(account: String) = throw UnsupportedOperationException()
        override fun delete(account: String) = throw UnsupportedOperationException()
        override suspend fun signDevice(account: String, data: ByteArray): ByteArray {
            signed += account to data.toList(); return byteArrayOf(9, 9)
        }
    }
    private var clock = 0L
    private var minted = 0

    /** Answers the mint with token t1, t2, … valid 1000 s; [other] answers everything else. */
    private fun server(challenge: () -> Pair<Int, String> = { 200 to """{"challenge":"AQID"}""" },
                       other: (Seen) -> Pair<Int, String> = { 200 to "{}" }) = LocalServer { r ->
        when {
            r.path.endsWith("/challenge") -> challenge()
            r.path.endsWith("/token") -> 200 to """{"token":"t${++minted}","expires_in":1000}"""
            else -> other(r)
        }
    }

    private fun mints(s: LocalServer) = s.seen.count { it.path.endsWith("/challenge") }

    @Test fun tokenIsMintedFromTheDeviceKeyAndReusedWhileMoreThan30sRemain() = server().use { s ->
        val session = Session(account, s.api, keys) { clock }
        assertEquals("t1", runBlocking { session.token() })
        // "phone 1" from the account goes into the path percent-encoded as phone%201, and the
        // challenge AQID decodes to the signed bytes 1,2,3.
        assertEquals("/auth/phones/phone%201/challenge", s.seen[0].path)
        assertEquals(listOf("acc1" to listOf<Byte>(1, 2, 3)), signed)
        assertEquals("/auth/phones/phone%201/token" to """{"challenge":"AQID","signature":"CQk="}""", s.seen[1].path to s.seen[1].body)
        // Minted at 0 for 1000 s: at 969, 31 s remain and t1 is reused; at 970, 30 remain, which
        // is not more than 30, so t2 is minted.
        clock = 969
        assertEquals("t1", runBlocking { session.token() })
        clock = 970
        assertEquals("t2", runBlocking { session.token() })
        assertEquals("t3", runBlocking { session.token(fresh = true) })
    }

    @Test fun mintIsRetriedOnceAfterA401() {
        // The first challenge gets a plain 401 and the second succeeds, so the token comes from
        // the second mint.
        var refusals = 1
        server({ if (refusals-- > 0) 401 to """{"error":"stale"}""" else 200 to """{"challenge":"AQID"}""" }).use { s ->
            assertEquals("t1", runBlocking { Session(account, s.api, keys).token() })
            assertEquals(2, mints(s))
        }
        // A 401 every time stops after the second mint and throws that 401; a 503 below is not
        // retried.
        server({ 401 to """{"error":"stale"}""" }).use { s ->
            assertEquals(401, assertThrows(ApiException::class.java) { runBlocking { Session(account, s.api, keys).token() } }.status)
            assertEquals(2, mints(s))
        }
        server({ 503 to """{"error":"busy"}""" }).use { s ->
            assertEquals(503, assertThrows(ApiException::class.java) { runBlocking { Session(account, s.api, keys).token() } }.status)
            assertEquals(1, mints(s))
        }
    }

    @Test fun aSignedOut401OnTheMintIsPhoneRemoved() = server({ 401 to """{"error":"not used for 90 days: pair it again","signed_out":true}""" }).use { s ->
        val e = assertThrows(PhoneRemovedException::class.java) { runBlocking { Session(account, s.api, keys).token() } }
        assertSame(account, e.account)
        // The message names the orgName and, in parentheses, the server's error text before its
        // colon; the mint is not retried.
        assertTrue(e.message!!, e.message!!.startsWith("This phone is no longer paired with Acme (not used for 90 days)."))
        assertEquals(1, mints(s))
    }

    @Test fun callRetriesOnceOn401WithAFreshToken() {
        // The server refuses t1 on /admin, so call mints t2 and repeats the request once; site = 3
        // is sent as ?site=3 both times.
        server(other = { r -> if (r.auth == "Bearer t1") 401 to "{}" else 200 to "ok" }).use { s ->
            assertEquals("ok", runBlocking { Session(account, s.api, keys).call("GET", "/admin/doors", site = 3) })
            val calls = s.seen.filter { it.path.startsWith("/admin") }
            assertEquals(listOf("/admin/doors?site=3" to "Bearer t1", "/admin/doors?site=3" to "Bearer t2"), calls.map { it.path to it.auth })
        }
        server(other = { 401 to "{}" }).use { s ->
            assertThrows(ApiException::class.java) { runBlocking { Session(account, s.api, keys).call("GET", "/admin/doors") } }
            assertEquals(2, s.seen.count { it.path == "/admin/doors" })
        }
    }
}
