// A stand-in for the access-control server (for tests and local runs only): the shape of its seed file
// (stubs/seed.json) and the small helpers its answers share.
package uk.co.elvilio.stub

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import uk.co.elvilio.shared.Battery
import uk.co.elvilio.shared.Person
import uk.co.elvilio.shared.Reader
import uk.co.elvilio.shared.Realm
import uk.co.elvilio.shared.Rule
import uk.co.elvilio.shared.TokenTypes
import java.security.MessageDigest
import java.time.DayOfWeek
import java.time.Instant
import java.time.ZoneId

@Serializable
class SeedUser(val username: String, val display: String = "", val permissions: List<String> = emptyList())

@Serializable
class SeedSite(
    val id: Int, val name: String, val tz: String = "UTC", val retired: Boolean = false,
    @SerialName("nfc_map") val nfcMap: String? = null,
    /** Whether lockdowns may be started here. */
    val lockdown: Boolean = true,
    @SerialName("exits_open") val exitsOpen: Boolean = false,
) {
    val zone: ZoneId get() = runCatching { ZoneId.of(tz) }.getOrDefault(ZoneId.of("UTC"))
}

/** A time plan: [days] one character a day from Monday, 'X' for on; [from] and [to] "HH:MM". */
@Serializable
class Plan(val id: Int, val name: String, val days: String? = null, val from: String? = null, val to: String? = null)

/** A controller; [online] ones keep reporting, the others were last heard [ago] seconds before the start. */
@Serializable
class SeedNode(
    val id: String, val site: Int, val name: String, val kind: String = "", val battery: Battery? = null,
    val online: Boolean = true, val ago: Long = 0,
)

/** A door; [plan] is the time plan that holds it unlocked. */
@Serializable
class SeedDoor(
    val id: Int, val site: Int, val name: String, val description: String? = null, val node: String? = null,
    val relay: Int? = null, val readers: List<Reader> = emptyList(), val plan: Int? = null,
)

@Serializable
class SeedArea(val id: Int, val site: Int, val name: String, val doors: List<Int>)

/** The whole seed file. Events are objects of the app's Event shape with `ago` (seconds before the start)
 *  for the time; a card event without a `result` gets it from the rules. */
@Serializable
class Seed(
    @SerialName("server_version") val serverVersion: String = "",
    val realm: Realm = Realm(),
    /** Lifetime of a bearer token, seconds. */
    @SerialName("token_s") val tokenS: Long = 600,
    val users: List<SeedUser>,
    val sites: List<SeedSite>,
    val plans: List<Plan> = emptyList(),
    val nodes: List<SeedNode> = emptyList(),
    val doors: List<SeedDoor> = emptyList(),
    val areas: List<SeedArea> = emptyList(),
    @SerialName("token_types") val tokenTypes: TokenTypes = TokenTypes(),
    val people: List<Person> = emptyList(),
    val rules: List<Rule> = emptyList(),
    val events: List<JsonObject> = emptyList(),
)

/** A refusal, sent as `{"error", "code", "signed_out"}` with [status]. */
class ApiError(val status: Int, msg: String, val code: String? = null, val signedOut: Boolean = false) : Exception(msg)

fun now(): Long = System.currentTimeMillis() / 1000

/** Whether [t] falls in the window: on one of [days] (null or empty: every day), from [from] up to [to]
 *  ("HH:MM"; "23:59" runs to midnight; a [to] before [from] runs past midnight into the next day). */
fun within(days: String?, from: String?, to: String?, t: Long, z: ZoneId): Boolean {
    val at = Instant.ofEpochSecond(t).atZone(z)
    val m = at.hour * 60 + at.minute
    fun on(d: DayOfWeek) = days.isNullOrEmpty() || days.getOrNull(d.value - 1) == 'X'
    fun minutes(s: String?, none: Int) = s?.takeIf { it.isNotEmpty() }?.split(':')?.let { it[0].toInt() * 60 + it[1].toInt() } ?: none
    val f = minutes(from, 0)
    val u = minutes(to, 1440).let { if (it == 1439) 1440 else it }
    return if (f <= u) on(at.dayOfWeek) && m >= f && m < u
    else (on(at.dayOfWeek) && m >= f) || (on(at.dayOfWeek.minus(1)) && m < u)
}

/** The first five-minute step after [t], up to eight days on, where [test] answers otherwise than at [t]. */
fun nextChange(t: Long, test: (Long) -> Boolean): Long? {
    val was = test(t)
    var s = t - t % 300 + 300
    while (s < t + 8 * 86400) {
        if (test(s) != was) return s
        s += 300
    }
    return null
}

/** A token as shown to those who may not read it: its type, then the value hidden but its last two
 *  characters (all of it for a secret type). */
fun mask(token: String, secret: Boolean): String {
    val type = token.substringBefore(':', "")
    val v = token.substringAfter(':')
    val shown = if (secret) "" else v.takeLast(2)
    return (if (type.isEmpty()) "" else "$type:") + "•".repeat(v.length - shown.length) + shown
}

fun csv(rows: List<List<Any?>>): String = rows.joinToString("") { r ->
    r.joinToString(",") { v ->
        val s = v?.toString() ?: ""
        if (s.any { it in ",\"\r\n" }) "\"" + s.replace("\"", "\"\"") + "\"" else s
    } + "\r\n"
}

/** The SHA-256 of [bytes] in lowercase hex. */
fun sha256Hex(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
