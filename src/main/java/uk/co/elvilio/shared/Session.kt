package uk.co.elvilio.shared

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.io.encoding.Base64

/**
 * An authenticated session. It wraps the API and keeps a short-lived bearer token in memory, minting +
 * refreshing it from the device key on demand.
 */
class Session(val account: Account, val api: ElvilioApi, private val keys: PhoneKeys, private val now: () -> Long = { epochSeconds() }) {
    // The token and expires fields are only touched inside token(), under the lock.
    private var token: String? = null
    private var expires = 0L
    private val lock = Mutex()

    /** A valid bearer for the phone, minting one from the device key if needed (or if [fresh] is set).
     *  Mutex-serialised, so concurrent callers share one mint. */
    suspend fun token(fresh: Boolean = false): String = lock.withLock {
        // A cached token is reused only while more than 30 seconds remain, so one handed out never
        // expires mid-request. With expires = 1000, a call at now = 970 mints a new one. Setting
        // fresh skips the cache.
        token?.takeIf { !fresh && now() < expires - 30 }?.let { return@withLock it }
        val id = ElvilioApi.enc(account.phoneId)
        // On a 401 the mint is retried once, unless the server reports the phone as signed out.
        var expired = false
        while (true) {
            try {
                val ch = elvilioJson.decodeFromString<Challenge>(api.call("POST", "/auth/phones/$id/challenge"))
                val sig = keys.signDevice(account.id, Signing.tokenMessage(ch.challenge))
                val body = buildJsonObject { put("challenge", ch.challenge); put("signature", Base64.encode(sig)) }
                val tok = elvilioJson.decodeFromString<Token>(api.call("POST", "/auth/phones/$id/token", body))
                // Expiry comes from the local clock once the response arrives, with expiresIn
                // counted in seconds.
                token = tok.token; expires = now() + tok.expiresIn
                return@withLock tok.token
            } catch (e: ApiException) {
                if (e.status != 401) throw e
                // A signed-out 401 is final and is never retried.
                if (e.signedOut) throw PhoneRemovedException(account, e.message)
                // The loop runs at most twice: the first 401 sets expired, and the second
                // rethrows.
                if (expired) throw e
                expired = true          // retry the mint once, then surface
            }
        }
        @Suppress("UNREACHABLE_CODE") error("unreachable")
    }

    suspend fun call(method: String, path: String, body: JsonElement? = null, site: Int? = null): String {
        // The path is resolved once, so the retry goes to the same endpoint.
        val p = ElvilioApi.sitePath(path, site)
        try {
            return api.call(method, p, body, token())
        } catch (e: ApiException) {
            if (e.status != 401) throw e
            // A 401 on a cached token gets one retry with a newly minted token. A second 401
            // propagates to the caller.
            return api.call(method, p, body, token(fresh = true))
        }
    }

    suspend inline fun <reified T> get(path: String, site: Int? = null): T = elvilioJson.decodeFromString(call("GET", path, site = site))
    suspend inline fun <reified T> send(method: String, path: String, body: JsonElement? = null, site: Int? = null): T =
        elvilioJson.decodeFromString(call(method, path, body, site))

    suspend fun approvals(): List<Approval> = get("/auth/phones/approvals")

    /** Answer an approval: await [signer] to sign, then relay the human's [answer]. */
    suspend fun answer(a: Approval, answer: Int?, signer: ApprovalSigner) {
        // A signing failure propagates to the caller before anything is sent.
        val sig = signer.sign(account.id, Signing.approvalMessage(a.challenge, answer), if (answer == null) "Refuse: ${a.text}" else a.text)
        // A null answer is sent as an explicit JSON null, so a refusal is never just an omitted
        // field.
        val body = buildJsonObject { put("answer", if (answer == null) JsonNull else JsonPrimitive(answer)); put("signature", Base64.encode(sig)) }
        call("POST", "/auth/phones/approvals/${ElvilioApi.enc(a.id)}", body)
    }

    /** Step-up step 1: start a phone step-up on the server. */
    suspend fun stepUpStart(): StepUpStart = send<StepUpStart>("POST", "/auth/stepup/phone")

    /** Step-up step 2: wait for this phone to approve [approval]; true if approved. */
    suspend fun stepUpWait(approval: String): Boolean =
        send<StepUpWait>("POST", "/auth/stepup/phone/wait", buildJsonObject { put("approval", approval) }).ok

    // A null after leaves out the query string.
    suspend fun inbox(after: String?): List<InboxItem> = get("/auth/phones/inbox" + if (after != null) "?after=${ElvilioApi.enc(after)}" else "")

    /** A web link to this site's dashboard (or [page] of it), issued by the server. */
    suspend fun webLink(page: String): String =
        send<WebLink>("POST", "/auth/phones/weblink", buildJsonObject { put("hash", if (page.isEmpty()) "" else "#$page") }).url

    suspend fun rename(name: String): String = send<PairedPhone>("PATCH", "/auth/phones/self", buildJsonObject { put("name", name) }).name

    /** Remove this very phone (self-revoke). An authorized call, so a fresh token is minted first if needed. */
    suspend fun unpair() { call("DELETE", "/auth/phones/self") }

    /** Set off-app push to [target] (kind + destination). */
    suspend fun setPush(target: PushTarget) {
        call("PUT", "/auth/phones/self/push", buildJsonObject { put("kind", target.kind); put("to", target.to) })
    }

    /** Send a test push to this phone's saved push target. */
    suspend fun testPush() { call("POST", "/auth/phones/self/push/test") }
}
