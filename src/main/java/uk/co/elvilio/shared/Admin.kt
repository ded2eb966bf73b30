/*
 * Wraps an authenticated Session as typed admin calls. Each method builds a path and, for writes,
 * a JSON body with buildJsonObject, then hands them to session.call with an HTTP verb. Most
 * methods decode the returned text with elvilioJson into a model type; write calls discard the
 * reply, and the two CSV exports return it as raw text. Every call passes the site field as its
 * last argument except me() and sites(), which pass null. The class keeps no state beyond session
 * and site, so calls are independent and need no particular order.
 */
package uk.co.elvilio.shared

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The site's admin calls. A view over the session, parameterised by site.
 */
class Admin(val session: Session, val site: Int?) {

    /**
     * Bound reference to ElvilioApi.enc, applied to string keys, ids and search text before they
     * go into a path or query; integer ids are interpolated directly.
     */
    private val enc = ElvilioApi::enc

    // ── account + sites ──
    suspend fun me(): Me = elvilioJson.decodeFromString(session.call("GET", "/auth/me", null, null))

    /**
     * Like me(), this passes null rather than site, so the request carries no site argument.
     */
    suspend fun sites(): List<Site> = elvilioJson.decodeFromString(session.call("GET", "/admin/sites", null, null))

    // ── configuration ──
    suspend fun settings(): SiteSettings =
        elvilioJson.decodeFromString(session.call("GET", "/admin/settings", null, site))

    suspend fun tokenTypes(): TokenTypes =
        elvilioJson.decodeFromString(session.call("GET", "/admin/token-types", null, site))

    // ── status: the compiled verdict record ──
    suspend fun statusDoc(): JsonObject =
        elvilioJson.decodeFromString(session.call("GET", "/admin/compile", null, site))

    /** Fetch the verdict and read it into a [Status]. */
    suspend fun status(): Status = Status.of(statusDoc())

    /**
     * Records an action against the alert identified by key; undoResponse removes it using the
     * same key.
     */
    suspend fun respond(key: String, action: String, note: String, days: Int? = null) {
        session.call("POST", "/admin/alerts/response", buildJsonObject {
            put("key", key); put("action", action); put("note", note)
            // The days field is added only when given, so a null leaves the key out of the body
            // rather than sending JSON null.
            if (days != null) put("days", days)
        }, site)
    }

    /**
     * The key becomes a path segment here, so it is passed through enc first, unlike respond,
     * which sends it in the body.
     */
    suspend fun undoResponse(key: String) {
        session.call("DELETE", "/admin/alerts/response/${enc(key)}", null, site)
    }

    // door controls
    suspend fun doors(): List<Door> =
        elvilioJson.decodeFromString(session.call("GET", "/admin/doors", null, site))

    suspend fun openOnce(door: Int, note: String) {
        // The body always carries source "app" alongside the caller's note.
        session.call("POST", "/admin/doors/$door/open", buildJsonObject {
            put("note", note); put("source", "app")
        }, site)
    }

    /** Set (or clear, with mode null) the door's override. */
    suspend fun override(door: Int, mode: String?, until: Long? = null,
                         untilNext: Boolean = false, note: String = "") {
        session.call("POST", "/admin/doors/$door/override", buildJsonObject {
            // Clearing sends an explicit JSON null for mode and drops note, until and until_next
            // entirely.
            if (mode == null) put("mode", JsonNull)
            else { put("mode", mode); put("note", note)
                // untilNext takes precedence: override(3, "open", until = 1000, untilNext = true)
                // sends until_next true and no until; with untilNext false and until null, neither
                // field is sent.
                if (untilNext) put("until_next", true)
                else if (until != null) put("until", until) }
        }, site)
    }

    // lockdown
    suspend fun lockdowns(): List<Lockdown> =
        elvilioJson.decodeFromString(session.call("GET", "/admin/lockdowns", null, site))

    suspend fun lockdown(id: Int): Lockdown =
        elvilioJson.decodeFromString(session.call("GET", "/admin/lockdowns/$id", null, site))

    suspend fun lockdownOptions(): LockdownOptions =
        elvilioJson.decodeFromString(session.call("GET", "/admin/lockdowns/options", null, site))

    /** Start a lockdown; a drill when [drill] is true. A missing [area] is sent as an explicit null. */
    suspend fun startLockdown(area: Int?, note: String, drill: Boolean): Created {
        val body = buildJsonObject {
            if (area == null) put("area", JsonNull) else put("area", area)
            put("note", note)
            put("drill", drill)
        }
        // The reply is decoded into Created, so a response that does not fit that type fails here
        // after the lockdown request has already been sent.
        return elvilioJson.decodeFromString(session.call("POST", "/admin/lockdowns", body, site))
    }

    /** Release a lockdown; a missing `area` is sent as an explicit null. */
    suspend fun releaseLockdown(id: Int, area: Int?, note: String) {
        session.call("POST", "/admin/lockdowns/$id/release", buildJsonObject {
            if (area == null) put("area", JsonNull) else put("area", area)
            put("note", note)
        }, site)
    }

    /**
     * Unlike releaseLockdown, ending takes no area and sends only the note.
     */
    suspend fun endLockdown(id: Int, note: String) {
        session.call("POST", "/admin/lockdowns/$id/end", buildJsonObject { put("note", note) }, site)
    }

    // people & credentials
    suspend fun searchPeople(q: String, limit: Int = 30): List<PersonHit> =
        elvilioJson.decodeFromString(session.call("GET", "/admin/people/search?limit=$limit&q=${enc(q)}", null, site))

    /** Look up people by id; an empty collection returns without a request. */
    suspend fun peopleByIds(ids: Collection<String>): List<PersonHit> =
        if (ids.isEmpty()) emptyList()
        else elvilioJson.decodeFromString(
            session.call("GET", "/admin/people/search?ids=${enc(ids.joinToString(","))}", null, site))

    /**
     * The id is a string and goes through enc because it forms a path segment.
     */
    suspend fun person(id: String): Person =
        elvilioJson.decodeFromString(session.call("GET", "/admin/people/${enc(id)}", null, site))

    suspend fun setActive(id: String, active: Boolean) {
        // PATCH with a single field, so only the active flag is changed in the request.
        session.call("PATCH", "/admin/people/${enc(id)}", buildJsonObject { put("active", active) }, site)
    }

    suspend fun markCard(credential: Int, what: String, note: String) {
        // The numeric credential id and the what segment together select the action; the note is
        // the only body field.
        session.call("POST", "/admin/credentials/id/$credential/$what",
            buildJsonObject { put("note", note) }, site)
    }

    suspend fun addCredential(person: String, type: String, value: String?,
                              description: String, validTo: Long? = null,
                              generate: Boolean = false): AddedCredential {
        val body = buildJsonObject {
            put("person", person); put("type", type)
            // With generate true the value argument is ignored and not sent; otherwise value is
            // always written, and a null value becomes JSON null.
            if (generate) put("generate", true) else put("value", value)
            // A blank description is omitted; otherwise it is trimmed, so " Fob " is sent as "Fob"
            // and "  " is not sent.
            if (description.isNotBlank()) put("description", description.trim())
            if (validTo != null) put("valid_to", validTo)
        }
        // The reply is decoded into AddedCredential, which is how a generated value reaches the
        // caller.
        return elvilioJson.decodeFromString(session.call("POST", "/admin/credentials", body, site))
    }

    // policy — read-only
    suspend fun rules(): List<Rule> =
        elvilioJson.decodeFromString(session.call("GET", "/admin/rules", null, site))

    // check a credential and a person
    suspend fun whose(token: String): Whose =
        elvilioJson.decodeFromString(
            session.call("POST", "/admin/credentials/whose", buildJsonObject { put("token", token) }, site))

    suspend fun check(person: String, door: Int, direction: String, at: Long?): CheckAnswer =
        elvilioJson.decodeFromString(session.call("POST", "/admin/check", buildJsonObject {
            // door, direction and person are always sent; at is optional.
            put("door", door); put("direction", direction); put("person", person)
            // A null at leaves the key out of the body rather than sending JSON null.
            if (at != null) put("at", at)
        }, site))

    // events
    suspend fun events(filter: EventFilter = EventFilter(), limit: Int = 50, before: String? = null,
                       after: String? = null): List<Event> =
        elvilioJson.decodeFromString(session.call("GET", "/admin/events?${filter.query(limit, before, after)}", null, site))

    /** Reveal an event's token. */
    suspend fun revealEvent(id: Long): String =
        elvilioJson.decodeFromString<Revealed>(session.call("POST", "/admin/events/$id/reveal", null, site)).token

    // audit
    suspend fun audit(filter: AuditFilter = AuditFilter(), limit: Int = 50, before: Long? = null, after: Long? = null): List<AuditEntry> =
        elvilioJson.decodeFromString(session.call("GET", "/admin/audit?${filter.query(limit, before, after)}", null, site))

    /** Fetch the audit facets for this site. */
    suspend fun auditFacets(): AuditFacets =
        elvilioJson.decodeFromString(session.call("GET", "/admin/audit/facets", null, site))

    /** Ask the server to verify the audit log. */
    suspend fun auditCheck(): AuditCheck =
        elvilioJson.decodeFromString(session.call("GET", "/admin/audit/verify", null, site))

    // CSV exports, returned as the raw response text.
    suspend fun exportAudit(filter: AuditFilter): String =
        session.call("GET", "/admin/export/audit.csv?${filter.exportQuery()}", null, site)

    /**
     * Uses exportQuery rather than query, so no limit, before or after cursor is sent, and the CSV
     * text is returned without decoding.
     */
    suspend fun exportEvents(filter: EventFilter): String =
        session.call("GET", "/admin/export/events.csv?${filter.exportQuery()}", null, site)

    // controllers (GET /admin/nodes)
    suspend fun controllers(): List<Controller> =
        elvilioJson.decodeFromString(session.call("GET", "/admin/nodes", null, site))
}
