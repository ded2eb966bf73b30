// A stand-in for the access-control server that the app pairs with (for tests and local runs only): small and in
// memory, over HTTPS on a loopback port with a CA of its own, loaded from stubs/seed.json. This file holds the
// server, its TLS, pairing, phones, tokens, approvals, step-up and inbox, and the control calls that stand for what
// other users of a real server would cause. The admin calls are in Admin.kt.
package uk.co.elvilio.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.asn1.x509.KeyUsage
import org.bouncycastle.x509.X509V3CertificateGenerator
import uk.co.elvilio.shared.Approval
import uk.co.elvilio.shared.Challenge
import uk.co.elvilio.shared.InboxItem
import uk.co.elvilio.shared.InboxOpen
import uk.co.elvilio.shared.Me
import uk.co.elvilio.shared.PairRequest
import uk.co.elvilio.shared.PairResult
import uk.co.elvilio.shared.PairedLogin
import uk.co.elvilio.shared.PairedOrg
import uk.co.elvilio.shared.PairedPhone
import uk.co.elvilio.shared.PairedTotp
import uk.co.elvilio.shared.RealmApp
import uk.co.elvilio.shared.Signing
import uk.co.elvilio.shared.StepUpStart
import uk.co.elvilio.shared.StepUpWait
import uk.co.elvilio.shared.Token
import uk.co.elvilio.shared.WebLink
import uk.co.elvilio.shared.elvilioJson
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.X509Certificate
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.Date
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.security.auth.x500.X500Principal

/** One request: its method, path segments, query and JSON body, and the phone its bearer token names. */
class Call(val ex: HttpExchange, val method: String, val segs: List<String>, val q: Map<String, String>, val body: JsonObject) {
    fun str(k: String): String? = (body[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull
    fun int(k: String): Int? = (body[k] as? JsonPrimitive)?.intOrNull
    fun long(k: String): Long? = (body[k] as? JsonPrimitive)?.longOrNull

    /** The path's `*` segments when this call is [spec] ("METHOD /path", a `*` for any one segment), else null. */
    fun on(spec: String): List<String>? {
        val (m, p) = spec.split(' ')
        val ps = p.trim('/').split('/')
        if (m != method || ps.size != segs.size) return null
        val args = ArrayList<String>()
        for (i in ps.indices) if (ps[i] == "*") args += segs[i] else if (ps[i] != segs[i]) return null
        return args
    }
}

/** A paired phone: an org phone, or an account phone ([account]) that may approve for org phones linked to it. */
class Phone(
    val id: Long, val user: SeedUser, val account: Boolean, var name: String, val deviceKey: PublicKey, val approvalKey: PublicKey,
) {
    /** The account phone that answers this org phone's approvals. */
    var approver: Long? = null
    var removed = false
    var push: Pair<String, String>? = null
    var stepUpAt = 0L
    var challenge: String? = null
    var challengeAt = 0L
}

/** A request waiting for a phone: a browser's sign-in for [user], or a step-up of [phone]. */
class Pending(
    val id: Long, val kind: String, val user: String, val phone: Long?, val number: Int?,
    val text: String, val browser: String, val where: String, val at: Long, val challenge: String,
) {
    /** "pending", "approved" or "refused". */
    var state = "pending"
}

/** A push the server sent (a test push). */
data class Push(val phone: Long, val kind: String, val to: String, val text: String)

class StubServer(
    val seedFile: String = System.getProperty("stub.seed") ?: System.getenv("STUB_SEED") ?: "stubs/seed.json",
) {
    internal val json = Json(elvilioJson) { encodeDefaults = true }
    internal val seed: Seed = json.decodeFromString(File(seedFile).readText())
    internal val lock = java.lang.Object()
    internal val rnd = SecureRandom()
    internal val startedAt = now()

    // ── TLS: one self-signed CA, used directly as the server's certificate ──
    private val caKey = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
    val caCert: X509Certificate = X509V3CertificateGenerator().run {
        val name = X500Principal("CN=Stand-in access-control server CA")
        setSerialNumber(BigInteger(64, rnd)); setIssuerDN(name); setSubjectDN(name)
        setNotBefore(Date(System.currentTimeMillis() - 3_600_000)); setNotAfter(Date(System.currentTimeMillis() + 90L * 86_400_000))
        setPublicKey(caKey.public); setSignatureAlgorithm("SHA256withECDSA")
        addExtension(Extension.basicConstraints, true, BasicConstraints(true))
        addExtension(Extension.keyUsage, true, KeyUsage(KeyUsage.keyCertSign or KeyUsage.digitalSignature))
        addExtension(Extension.subjectAlternativeName, false, GeneralNames(arrayOf(
            GeneralName(GeneralName.dNSName, "localhost"), GeneralName(GeneralName.iPAddress, "127.0.0.1"))))
        generate(caKey.private)
    }
    val caPem: String = "-----BEGIN CERTIFICATE-----\n" +
        Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(caCert.encoded) + "\n-----END CERTIFICATE-----\n"
    /** The pin a pairing link carries: the SHA-256 of the CA's DER, in lowercase hex. */
    val caSha256: String = sha256Hex(caCert.encoded)

    private var http: HttpsServer? = null
    private var pool: ExecutorService? = null
    val port: Int get() = http!!.address.port
    val origin: String get() = "https://localhost:$port"
    /** The links made at start: one pairing the org, one pairing the account half too. */
    var links: List<String> = emptyList()
        private set

    // ── state ──
    internal var realm = seed.realm
    internal val people = LinkedHashMap(seed.people.associateBy { it.id })
    internal val phones = LinkedHashMap<Long, Phone>()
    private val codes = HashMap<String, Pair<SeedUser, Boolean>>()
    private val tokens = HashMap<String, Pair<Long, Long>>()
    private val webLinks = HashMap<String, Pair<Long, String>>()
    internal val pending = LinkedHashMap<Long, Pending>()
    private val inbox = ArrayList<Pair<String, InboxItem>>()
    val pushes: MutableList<Push> = java.util.Collections.synchronizedList(ArrayList())
    private var lastId = 1000L
    internal fun nextId() = ++lastId
    internal val estate = Estate(this)

    fun start(): StubServer {
        val ks = KeyStore.getInstance("PKCS12").apply { load(null); setKeyEntry("ca", caKey.private, CharArray(0), arrayOf(caCert)) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, CharArray(0)) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        val s = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        s.httpsConfigurator = HttpsConfigurator(ssl)
        s.createContext("/") { handle(it) }
        pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        s.executor = pool
        s.start()
        http = s
        links = listOf(pairLink(), pairLink(withAccount = true))
        return this
    }

    fun stop() {
        http?.stop(0); pool?.shutdownNow(); http = null
    }

    private fun handle(ex: HttpExchange) {
        val (status, out) = try {
            val uri = ex.requestURI
            fun dec(s: String) = URLDecoder.decode(s, "UTF-8")
            val q = (uri.rawQuery ?: "").split('&').filter { it.isNotEmpty() }
                .associate { dec(it.substringBefore('=')) to dec(it.substringAfter('=', "")) }
            val text = ex.requestBody.readBytes().decodeToString()
            val body = if (text.isBlank()) JsonObject(emptyMap()) else
                runCatching { json.parseToJsonElement(text).jsonObject }.getOrElse { throw ApiError(400, "The body isn't a JSON object.") }
            val c = Call(ex, ex.requestMethod, uri.rawPath.trim('/').split('/').map { dec(it) }, q, body)
            200 to synchronized(lock) { route(c) }
        } catch (e: ApiError) {
            e.status to buildJsonObject {
                put("error", e.message); e.code?.let { put("code", it) }; put("signed_out", e.signedOut)
            }
        } catch (e: Exception) {
            500 to buildJsonObject { put("error", e.toString()); put("signed_out", false) }
        }
        val (type, bytes) = when (out) {
            is ByteArray -> "image/png" to out
            is String -> (if (out.startsWith("-----")) "application/x-pem-file" else "text/csv; charset=utf-8") to out.toByteArray()
            is JsonElement -> "application/json" to out.toString().toByteArray()
            else -> "application/json" to "{\"ok\":true}".toByteArray()
        }
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    internal inline fun <reified T> j(v: T): JsonElement = json.encodeToJsonElement(v)

    private fun route(c: Call): Any? {
        val on = c::on
        on("GET /auth/app-ca")?.let { return caPem }
        on("GET /auth/realm")?.let { return j(realm) }
        if (c.segs.size == 2 && c.segs[0] == "auth" && c.segs[1].startsWith("logo") && c.method == "GET") return logo()
        on("POST /auth/phones/pair")?.let { return pair(c) }
        on("POST /auth/phones/*/challenge")?.let { return challenge(it[0]) }
        on("POST /auth/phones/*/token")?.let { return token(c, it[0]) }
        on("GET /web")?.let { return webPage(c) }
        on("POST /control/pair-link")?.let { return buildJsonObject { put("link", pairLink(c.str("username"), c.body["account"] == JsonPrimitive(true))) } }
        on("POST /control/approval")?.let {
            val p = signIn(c.str("username"), c.str("browser") ?: "Firefox on Linux", c.str("where") ?: "127.0.0.1")
            return buildJsonObject { put("id", p.id.toString()); put("number", p.number) }
        }
        on("GET /control/approval/*")?.let { return buildJsonObject { put("state", approvalState(it[0])) } }
        on("POST /control/inbox")?.let {
            val o = c.body["open"] as? JsonObject
            return buildJsonObject {
                put("id", message(c.str("subject") ?: "", c.str("body") ?: "", c.str("username"), c.int("site"),
                    o?.let { json.decodeFromJsonElement(InboxOpen.serializer(), it) }))
            }
        }
        on("POST /control/alert")?.let {
            alert(c.int("site") ?: seed.sites.first().id, c.str("key") ?: throw ApiError(400, "A key is needed."),
                c.str("severity") ?: "warn", c.str("section") ?: "overview", c.str("action"), c.str("text")); return null
        }
        on("POST /control/min-version")?.let { minVersion(c.str("version")); return null }
        on("POST /control/remove-phone")?.let { removePhone(c.long("phone") ?: throw ApiError(400, "A phone is needed.")); return null }
        on("POST /control/swipe")?.let { return j(swipe(c.int("door") ?: throw ApiError(400, "A door is needed."), c.str("token") ?: "", c.str("reader"))) }
        on("POST /control/audit-tamper")?.let { tamperAudit(c.long("id") ?: 1); return null }

        // Everything below needs a bearer token.
        val me = bearer(c)
        on("POST /auth/phones/link")?.let { return link(c, me) }
        on("GET /auth/me")?.let { return j(me(me)) }
        on("GET /auth/phones/approvals")?.let { return j(pending.values.filter { visible(it, me) }.map { approval(it) }) }
        on("POST /auth/phones/approvals/*")?.let { answer(c, me, it[0]); return null }
        // Waiting releases the lock (lock.wait), so the phone's answer can come in meanwhile.
        on("POST /auth/stepup/phone/wait")?.let { return stepUpWait(c) }
        on("POST /auth/stepup/phone")?.let {
            val p = ask("stepup", me.user.username, me.id, "Confirm it's you on ${me.name}", "", "")
            return j(StepUpStart(p.id.toString(), p.number))
        }
        on("GET /auth/phones/inbox")?.let {
            val after = c.q["after"]?.toLongOrNull() ?: 0
            return j(inbox.filter { it.first == me.user.username && it.second.id.toLong() > after }.take(100).map { it.second })
        }
        on("POST /auth/phones/weblink")?.let {
            val t = code(24); webLinks[t] = me.id to (c.str("hash") ?: "")
            return j(WebLink("/web?t=$t" + (c.str("hash") ?: "")))
        }
        on("PATCH /auth/phones/self")?.let {
            val n = c.str("name")?.trim()?.take(100)?.takeIf { it.isNotEmpty() } ?: throw ApiError(400, "A name is needed.")
            me.name = n; estate.audit(c, me, "phone.rename", null, "phone:${me.id}", n)
            return j(PairedPhone(me.id.toString(), n))
        }
        on("DELETE /auth/phones/self")?.let { removePhone(me.id); estate.audit(c, me, "phone.remove", null, "phone:${me.id}", me.name); return null }
        on("PUT /auth/phones/self/push")?.let {
            val kind = c.str("kind") ?: ""
            if (kind == "none") me.push = null
            else if (kind in (realm.app?.push ?: listOf("unifiedpush")) && !c.str("to").isNullOrEmpty()) me.push = kind to c.str("to")!!
            else throw ApiError(400, "This server doesn't push through \"$kind\".")
            return null
        }
        on("POST /auth/phones/self/push/test")?.let {
            val (kind, to) = me.push ?: throw ApiError(409, "This phone has no push set up.", "no_push")
            pushes += Push(me.id, kind, to, "Test notification"); return null
        }
        if (c.segs.firstOrNull() == "admin") return estate.route(c, me)
        throw ApiError(404, "No such call: ${c.method} /${c.segs.joinToString("/")}")
    }

    // ── pairing ──

    internal fun code(n: Int = 10): String = (1..n).map { "abcdefghjkmnpqrstuvwxyz23456789"[rnd.nextInt(31)] }.joinToString("")

    /** A new pairing link for [username] (the seed's first user by default), each code good for one pairing;
     *  with [withAccount] it carries an account code too, for the account half at this same server. */
    fun pairLink(username: String? = null, withAccount: Boolean = false): String = synchronized(lock) {
        val u = user(username)
        val c = code().also { codes[it] = u to false }
        "elvilio://pair?s=$origin&c=$c&ca=$caSha256" +
            if (withAccount) "&a=$origin&ac=" + code().also { codes[it] = u to true } else ""
    }

    private fun user(name: String?) = seed.users.firstOrNull { name == null || it.username == name } ?: throw ApiError(404, "No such user: $name")

    private fun key(b64: String): PublicKey = try {
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(b64)))
    } catch (e: Exception) {
        throw ApiError(400, "A key isn't an EC public key.")
    }

    internal fun verify(key: PublicKey, msg: ByteArray, sigB64: String?): Boolean = try {
        Signature.getInstance("SHA256withECDSA").run { initVerify(key); update(msg); verify(Base64.getDecoder().decode(sigB64)) }
    } catch (e: Exception) {
        false
    }

    private fun pair(c: Call): JsonElement {
        val r = runCatching { json.decodeFromJsonElement(PairRequest.serializer(), c.body) }.getOrElse { throw ApiError(400, "The pairing request is incomplete.") }
        val (u, account) = codes[r.code] ?: throw ApiError(403, "This pairing code isn't known, or was used already. Show a new one.", "bad_code")
        val p = Phone(nextId(), u, account, r.name.ifBlank { r.model }.take(100), key(r.deviceKey), key(r.approvalKey))
        val with = r.withPhone?.let { orgPhone(it, u) }
        codes.remove(r.code)
        phones[p.id] = p
        with?.approver = p.id
        estate.audit(c, p, "phone.pair", null, "phone:${p.id}", p.name, buildJsonObject { put("model", r.model); put("app_version", r.appVersion) })
        return j(PairResult(PairedPhone(p.id.toString(), p.name), PairedLogin(u.username, u.display),
            PairedOrg(if (account) "" else realm.name ?: ""), PairedTotp((1..32).map { "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"[rnd.nextInt(32)] }.joinToString(""))))
    }

    private fun orgPhone(id: Long, u: SeedUser): Phone =
        phones[id]?.takeIf { !it.removed && !it.account && it.user == u } ?: throw ApiError(404, "The phone to link isn't one of this user's.")

    /** An account phone takes on an org phone of the same user with an account code. */
    private fun link(c: Call, me: Phone): Any? {
        val (u, account) = codes[c.str("code")] ?: throw ApiError(403, "This pairing code isn't known, or was used already.", "bad_code")
        if (!account || !me.account || u != me.user) throw ApiError(409, "This phone is for another account.", "other_account")
        val org = orgPhone(c.long("with_phone") ?: throw ApiError(400, "A phone to link is needed."), u)
        codes.remove(c.str("code"))
        org.approver = me.id
        estate.audit(c, me, "phone.link", null, "phone:${org.id}", org.name)
        return null
    }

    // ── tokens ──

    private fun known(id: String): Phone =
        phones[id.toLongOrNull()]?.takeIf { !it.removed } ?: throw ApiError(401, "This phone was removed.", "phone_removed", signedOut = true)

    /** 32 random bytes in base64: a challenge to sign. */
    private fun nonce() = Base64.getEncoder().encodeToString(ByteArray(32).also { rnd.nextBytes(it) })

    private fun challenge(id: String): JsonElement {
        val p = known(id)
        p.challenge = nonce(); p.challengeAt = now()
        return j(Challenge(p.challenge!!, 60))
    }

    private fun token(c: Call, id: String): JsonElement {
        val p = known(id)
        val ch = c.str("challenge")
        val fresh = ch != null && ch == p.challenge && now() - p.challengeAt < 60
        p.challenge = null
        if (!fresh || !verify(p.deviceKey, Signing.tokenMessage(ch!!), c.str("signature")))
            throw ApiError(401, "The phone's signature didn't check out.", "bad_signature")
        val t = code(32)
        tokens[t] = p.id to now() + seed.tokenS
        return j(Token(t, seed.tokenS))
    }

    private fun bearer(c: Call): Phone {
        val t = c.ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val (id, exp) = tokens[t] ?: throw ApiError(401, "Not signed in.", "no_token")
        val p = phones[id]!!
        if (p.removed) throw ApiError(401, "This phone was removed.", "phone_removed", signedOut = true)
        if (now() >= exp) throw ApiError(401, "The sign-in has expired.", "token_expired")
        return p
    }

    private fun me(p: Phone): Me {
        val perms = if (p.account) emptyList() else p.user.permissions
        return Me(p.user.username, p.user.display, if (p.account) "account" else "org", perms,
            mapOf("*" to perms), serverVersion = seed.serverVersion)
    }

    private fun webPage(c: Call): String {
        val (id, hash) = webLinks.remove(c.q["t"]) ?: throw ApiError(403, "This link was used already.")
        return "Signed in as ${phones[id]!!.user.display}: ${hash.ifEmpty { "#" }}\n"
    }

    // ── approvals and step-up ──

    private fun ask(kind: String, user: String, phone: Long?, text: String, browser: String, where: String): Pending {
        val p = Pending(nextId(), kind, user, phone, 10 + rnd.nextInt(90), text, browser, where, now(),
            nonce())
        pending[p.id] = p
        return p
    }

    private fun targets(a: Pending): List<Phone> =
        phones.values.filter { !it.removed && !it.account && if (a.phone != null) it.id == a.phone else it.user.username == a.user }

    /** Whether [me] is one of [a]'s phones, or approves for one. */
    private fun answers(a: Pending, me: Phone) = targets(a).any { it.id == me.id || it.approver == me.id }

    private fun visible(a: Pending, me: Phone) = a.state == "pending" && now() < a.at + 120 && answers(a, me)

    private fun approval(a: Pending) = Approval(a.id.toString(), a.kind, a.text, a.browser, a.where, a.at, a.at + 120, a.challenge)

    private fun answer(c: Call, me: Phone, id: String) {
        val a = pending[id.toLongOrNull()]?.takeIf { answers(it, me) }
            ?: throw ApiError(404, "No such request.")
        if (a.state != "pending") throw ApiError(409, "This request was answered already.", "answered")
        if (now() >= a.at + 120) throw ApiError(410, "This request has expired.", "expired")
        val ans = (c.body["answer"] as? JsonPrimitive)?.intOrNull
        if (!verify(me.approvalKey, Signing.approvalMessage(a.challenge, ans), c.str("signature")))
            throw ApiError(403, "The phone's signature didn't check out.", "bad_signature")
        a.state = if (ans != null && ans == a.number) "approved" else "refused"
        if (a.kind == "stepup" && a.state == "approved") phones[a.phone]?.stepUpAt = now()
        if (a.kind == "signin") estate.audit(c, me, if (a.state == "approved") "login" else "login.refused", null, "user:${a.user}", a.browser)
        lock.notifyAll()
        if (ans != null && ans != a.number) throw ApiError(400, "That isn't the number shown, so the request was refused.", "wrong_number")
    }

    /** Waits up to 5 s for a step-up to be answered, without holding the server. */
    private fun stepUpWait(c: Call): JsonElement = synchronized(lock) {
        val me = bearer(c)
        val a = pending[c.str("approval")?.toLongOrNull()]?.takeIf { it.kind == "stepup" && it.phone == me.id }
            ?: throw ApiError(404, "No such step-up.")
        val end = System.currentTimeMillis() + 5000
        while (a.state == "pending" && System.currentTimeMillis() < end) lock.wait(200)
        j(StepUpWait(a.state == "approved"))
    }

    /** Refuses with `stepup_required` unless [me] stepped up in the last five minutes. */
    internal fun needStepUp(me: Phone) {
        if (now() - me.stepUpAt > 300) throw ApiError(403, "Confirm it's you first.", "stepup_required")
    }

    // ── control: what other users of a real server would cause ──

    /** A browser signing in as [username]: an approval waiting for that user's phones. Its number is what the
     *  browser shows, for the phone to type. */
    fun signIn(username: String? = null, browser: String = "Firefox on Linux", where: String = "127.0.0.1"): Pending = synchronized(lock) {
        val u = user(username)
        ask("signin", u.username, null, "Sign in as ${u.display}", browser, where).also { println("Sign-in ${it.id}: the browser shows ${it.number}") }
    }

    /** "pending", "approved" or "refused". */
    fun approvalState(id: String): String = synchronized(lock) { pending[id.toLongOrNull()]?.state ?: throw ApiError(404, "No such request.") }

    /** A message to [username]'s phones (the seed's first user by default); returns its id. */
    fun message(subject: String, body: String, username: String? = null, site: Int? = null, open: InboxOpen? = null): String = synchronized(lock) {
        val u = user(username)
        val item = InboxItem(nextId().toString(), now(), subject, body, site?.let { JsonPrimitive(it) }, open)
        inbox += u.username to item
        item.id
    }

    /** Sets (or, with null, drops) the app's minimum version. */
    fun minVersion(version: String?) = synchronized(lock) { realm = realm.copy(app = (realm.app ?: RealmApp()).copy(minVersion = version)) }

    /** An operator removing a phone on the web: its next call is refused as signed out. */
    fun removePhone(id: Long) = synchronized(lock) {
        val p = phones[id] ?: throw ApiError(404, "No such phone.")
        p.removed = true
        phones.values.filter { it.approver == id }.forEach { it.approver = null }
    }

    /** A control alert at [site], shown among the derived ones until replaced under the same [key]. */
    fun alert(site: Int, key: String, severity: String = "warn", section: String = "overview", action: String? = "ack", text: String? = null) =
        synchronized(lock) { estate.alert(site, key, severity, section, action, text) }

    /** A card (or PIN) presented at [door]: answered from the rules and recorded as an event. */
    fun swipe(door: Int, token: String, reader: String? = null) = synchronized(lock) { estate.swipe(door, token, reader) }

    /** Changes audit entry [id] behind the chain's back, as someone with the database could. */
    fun tamperAudit(id: Long) = synchronized(lock) { estate.tamper(id) }

    /** The phones paired so far. */
    fun phoneList(): List<Phone> = synchronized(lock) { phones.values.toList() }

    private fun logo(): ByteArray {
        val accent = runCatching { Color.decode(realm.brand?.accent) }.getOrDefault(Color(0x1F6FB2))
        val img = BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().run { color = accent; fillRect(0, 0, 96, 96); color = Color.WHITE; fillOval(24, 24, 48, 48); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }
}

/** Runs the stand-in alone and prints its links. */
fun main() {
    val s = StubServer().start()
    println("Stand-in access-control server at ${s.origin} (seed ${s.seedFile})")
    println("Pair the org:\n  ${s.links[0]}")
    println("Pair the org and the account:\n  ${s.links[1]}")
    println("New links: POST ${s.origin}/control/pair-link; sign-in approvals: POST ${s.origin}/control/approval")
    Thread.currentThread().join()
}
