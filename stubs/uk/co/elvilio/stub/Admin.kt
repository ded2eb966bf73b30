// A stand-in for the access-control server (for tests and local runs only): its /admin calls over the seeded
// estate of sites, doors, controllers, people, cards, rules, events and the hash-chained audit log.
package uk.co.elvilio.stub

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import uk.co.elvilio.shared.Alert
import uk.co.elvilio.shared.AlertResponse
import uk.co.elvilio.shared.Area
import uk.co.elvilio.shared.AuditCheck
import uk.co.elvilio.shared.AuditEntry
import uk.co.elvilio.shared.AuditFacets
import uk.co.elvilio.shared.AuditWords
import uk.co.elvilio.shared.AddedCredential
import uk.co.elvilio.shared.CardUse
import uk.co.elvilio.shared.ChainHead
import uk.co.elvilio.shared.CheckAnswer
import uk.co.elvilio.shared.CheckLast
import uk.co.elvilio.shared.CheckLockdown
import uk.co.elvilio.shared.CheckPerson
import uk.co.elvilio.shared.CheckResult
import uk.co.elvilio.shared.CheckRule
import uk.co.elvilio.shared.Controller
import uk.co.elvilio.shared.Created
import uk.co.elvilio.shared.Credential
import uk.co.elvilio.shared.Door
import uk.co.elvilio.shared.DoorCan
import uk.co.elvilio.shared.DoorOverride
import uk.co.elvilio.shared.DoorState
import uk.co.elvilio.shared.Event
import uk.co.elvilio.shared.Lockdown
import uk.co.elvilio.shared.LockdownCounts
import uk.co.elvilio.shared.LockdownDoor
import uk.co.elvilio.shared.LockdownOptions
import uk.co.elvilio.shared.Lost
import uk.co.elvilio.shared.NodeStatus
import uk.co.elvilio.shared.Person
import uk.co.elvilio.shared.PersonHit
import uk.co.elvilio.shared.Revealed
import uk.co.elvilio.shared.Rule
import uk.co.elvilio.shared.Site
import uk.co.elvilio.shared.SiteSettings
import uk.co.elvilio.shared.Whose
import uk.co.elvilio.shared.WhoseCredential
import uk.co.elvilio.shared.WhosePerson
import uk.co.elvilio.shared.Words
import uk.co.elvilio.shared.searchMatch

/** A lockdown of a whole site or of some of its areas. */
class Held(val id: Int, val site: Int, var whole: Boolean, val areas: MutableSet<Int>, val drill: Boolean,
           val note: String, val by: String, val at: Long) {
    var ended: Long? = null
}

/** An event with what the app doesn't see: its site and controller, and the token in full. */
class Ev(val e: Event, val site: Int, val node: String?)

/** The estate the admin calls read and change. */
class Estate(private val s: StubServer) {
    private val seed = s.seed
    private val people get() = s.people
    private val plans = seed.plans.associateBy { it.id }
    private val doors = seed.doors.associateBy { it.id }
    private val nodes = seed.nodes.associateBy { it.id }
    private val overrides = HashMap<Int, DoorOverride>()
    private val lockdowns = ArrayList<Held>()
    private val events = ArrayList<Ev>()
    private val audit = ArrayList<Pair<AuditEntry, Int?>>()
    private val alerts = HashMap<Int, LinkedHashMap<String, Alert>>()
    private val responses = HashMap<Int, HashMap<String, AlertResponse>>()
    /** The rules' version; a controller that isn't online keeps the one it had at the start. */
    private var version = 1L

    init {
        fun ago(o: JsonObject) = (o["ago"] as? JsonPrimitive)?.content?.toLong() ?: 0
        for (o in seed.events.sortedByDescending { ago(it) }) {
            val t = s.startedAt - ago(o)
            val e = s.json.decodeFromJsonElement(Event.serializer(), o)
            val d = doors[e.doorId]
            if (d != null && e.result == null && e.token != null) swipeAt(d, e.token!!, e.reader, t)
            else record(d, nodes[d?.node ?: (o["node"] as? JsonPrimitive)?.content], e.type, e.code, t,
                reader = e.reader, by = e.by, note = e.note, why = e.why)
        }
    }

    private fun need(me: Phone, perm: String) {
        if (perm.split('|').none { it in me.user.permissions }) throw ApiError(403, "You aren't allowed to do this ($perm).", "forbidden")
    }

    private fun has(me: Phone, perm: String) = perm in me.user.permissions

    fun route(c: Call, me: Phone): Any? {
        if (me.account) throw ApiError(403, "An account phone has no organisation to run.", "forbidden")
        val on = c::on
        on("GET /admin/sites")?.let { return s.j(seed.sites.map { Site(it.id, it.name, it.tz, it.retired) }) }
        val site = c.q["site"]?.let { v -> seed.sites.firstOrNull { it.id.toString() == v } ?: throw ApiError(404, "No such site.") }
            ?: seed.sites.first { !it.retired }
        fun door(id: String) = doors[id.toIntOrNull()]?.takeIf { it.site == site.id } ?: throw ApiError(404, "No such door here.")
        on("GET /admin/settings")?.let { return s.j(SiteSettings(site.nfcMap)) }
        on("GET /admin/token-types")?.let { return s.j(seed.tokenTypes) }
        on("GET /admin/compile")?.let { need(me, "nodes:read"); return status(site) }
        on("POST /admin/alerts/response")?.let { respond(c, me, site); return null }
        on("DELETE /admin/alerts/response/*")?.let {
            val a = alertsAt(site).firstOrNull { a -> a.key == it[0] } ?: throw ApiError(404, "No such notice.")
            ALERT_PERMS[a.section]?.let { p -> need(me, p) }
            responses[site.id]?.remove(it[0]) ?: throw ApiError(404, "Nobody has answered this notice.")
            audit(c, me, "alert.undo", site.id, it[0], a.text); return null
        }
        on("GET /admin/doors")?.let { need(me, "doors:read"); return s.j(siteDoors(site).map { door(it, me) }) }
        on("POST /admin/doors/*/open")?.let { open(c, me, door(it[0])); return null }
        on("POST /admin/doors/*/override")?.let { override(c, me, door(it[0])); return null }
        on("GET /admin/lockdowns")?.let { need(me, "doors:read"); return s.j(listOfNotNull(current(site)).map { view(it) }) }
        on("GET /admin/lockdowns/options")?.let { need(me, "doors:lockdown"); return options(site) }
        on("GET /admin/lockdowns/*")?.let { need(me, "doors:read"); return s.j(view(held(it[0], site))) }
        on("POST /admin/lockdowns")?.let { return start(c, me, site) }
        on("POST /admin/lockdowns/*/release")?.let { release(c, me, held(it[0], site)); return null }
        on("POST /admin/lockdowns/*/end")?.let {
            need(me, "doors:lockdown")
            val h = held(it[0], site)
            if (h.ended != null) throw ApiError(409, "This lockdown has ended already.")
            changing(site, me) { h.ended = now() }
            audit(c, me, "lockdown.end", site.id, "lockdown:${h.id}", scope(h), note(c)); return null
        }
        on("GET /admin/people/search")?.let {
            need(me, "people:read")
            val ids = c.q["ids"]?.split(',')?.filter { id -> id.isNotEmpty() }
            val hits = ids?.mapNotNull { id -> people[id] }
                ?: people.values.filter { p -> searchMatch(c.q["q"] ?: "", p.id, p.display, p.email) }.take(c.q["limit"]?.toIntOrNull() ?: 30)
            return s.j(hits.map { p -> PersonHit(p.id, p.display, p.active) })
        }
        on("GET /admin/people/*")?.let { need(me, "people:read"); return s.j(shown(person(it[0]))) }
        on("PATCH /admin/people/*")?.let {
            need(me, "people:write")
            val p = person(it[0])
            val active = (c.body["active"] as? JsonPrimitive)?.booleanOrNull ?: throw ApiError(400, "Say whether they're active.")
            people[p.id] = p.copy(active = active); version++
            audit(c, me, if (active) "person.activate" else "person.suspend", null, "person:${p.id}", p.display); return null
        }
        on("POST /admin/credentials")?.let { return add(c, me) }
        on("POST /admin/credentials/whose")?.let { need(me, "people:read"); return whose(c.str("token")?.trim() ?: throw ApiError(400, "A card is needed.")) }
        on("POST /admin/credentials/id/*/*")?.let { mark(c, me, it[0], it[1]); return null }
        on("GET /admin/rules")?.let {
            need(me, "rules:read")
            return s.j(seed.rules.filter { r -> r.doors.any { d -> doors[d]?.site == site.id } }
                .map { r -> r.copy(doorNames = r.doors.mapNotNull { d -> doors[d]?.name }, planName = plans[r.plan]?.name) })
        }
        on("POST /admin/check")?.let {
            need(me, "simulate:run")
            val p = person(c.str("person") ?: "")
            val d = door(c.str("door") ?: "")
            val a = check(p, d, if (c.str("direction") == "out") "out" else "in", c.long("at") ?: now())
            audit(c, me, "simulate", site.id, "person:${p.id}", p.display, buildJsonObject {
                put("door", d.name); put("at", a.at); put("direction", a.direction); put("granted", a.granted)
            })
            return s.j(a)
        }
        on("GET /admin/events")?.let { need(me, "events:read"); return s.j(events(site, c.q, true).map { shown(it.e) }) }
        on("POST /admin/events/*/reveal")?.let {
            need(me, "credentials:reveal"); s.needStepUp(me)
            val e = events.firstOrNull { e -> e.site == site.id && e.e.id.toString() == it[0] }?.e ?: throw ApiError(404, "No such event.")
            audit(c, me, "event.reveal", site.id, "event:${e.id}", e.doorText)
            return s.j(Revealed(e.token ?: throw ApiError(404, "This event has no card.")))
        }
        on("GET /admin/audit")?.let { need(me, "audit:read"); return s.j(audits(site, c.q, true)) }
        on("GET /admin/audit/facets")?.let {
            need(me, "audit:read")
            val rows = audits(site, emptyMap(), false)
            val known = AuditWords.WHAT.map { it.first }
            return s.j(AuditFacets(rows.map { it.account }.filter { it.isNotEmpty() }.distinct().sorted(),
                rows.map { it.action }.distinct().filter { it !in known }.sorted().map { listOf(it, it) }))
        }
        on("GET /admin/audit/verify")?.let { need(me, "audit:read"); return s.j(verify()) }
        on("GET /admin/export/audit.csv")?.let {
            need(me, "audit:read")
            return csv(listOf(listOf("id", "at", "account", "action", "what", "target", "about", "detail", "address", "seq", "chain")) +
                audits(site, c.q, false).map { listOf(it.id, it.at, it.account, it.action, it.what, it.target, it.targetLabel, it.detail, it.address, it.seq, it.chain) })
        }
        on("GET /admin/export/events.csv")?.let {
            need(me, "events:read")
            return csv(listOf(listOf("time", "door", "reader", "person", "card", "result", "text")) +
                events(site, c.q, false).map { shown(it.e) }.map { listOf(it.time, it.doorText, it.reader, it.person, it.token, it.code, Words.outcome(it.code)) })
        }
        on("GET /admin/nodes")?.let {
            need(me, "nodes:read")
            return s.j(seed.nodes.filter { it.site == site.id }.map {
                Controller(it.id, it.name, it.kind, lastSeen(it), it.battery, snapVersion = version, installedVersion = installed(it))
            })
        }
        throw ApiError(404, "No such call: ${c.method} /${c.segs.joinToString("/")}")
    }

    // ── controllers and doors ──

    private fun lastSeen(n: SeedNode) = if (n.online) now() - 5 else s.startedAt - n.ago
    private fun online(n: SeedNode?) = n != null && now() - lastSeen(n) < 120
    private fun installed(n: SeedNode) = if (n.online) version else 1L
    private fun siteDoors(site: SeedSite) = seed.doors.filter { it.site == site.id }
    private fun site(id: Int) = seed.sites.first { it.id == id }

    private fun held(d: SeedDoor, t: Long = now()): Held? = lockdowns.firstOrNull { h ->
        h.site == d.site && h.at <= t && h.ended.let { it == null || it > t } && d.relay != null &&
            (h.whole || h.areas.any { a -> seed.areas.first { it.id == a }.doors.contains(d.id) })
    }

    private fun override(d: SeedDoor, t: Long) = overrides[d.id]?.takeIf { o -> (o.at ?: 0) <= t && o.until.let { it == null || t < it } }
    private fun planOpen(d: SeedDoor, t: Long) = plans[d.plan]?.let { within(it.days, it.from, it.to, t, site(d.site).zone) } == true

    /** What holds the door at [t]: a lockdown, else an operator's override, else its time plan (and, with [until],
     *  when the plan next changes). */
    fun state(d: SeedDoor, t: Long, until: Boolean = true): DoorState {
        held(d, t)?.let { return DoorState("lockdown", "override", by = it.by) }
        override(d, t)?.let { return DoorState(it.mode, "override", until = it.until, by = it.by) }
        val plan = plans[d.plan] ?: return DoorState("normal")
        return DoorState(if (planOpen(d, t)) "unlocked" else "normal", "plan", plan.name, if (until) nextChange(t) { planOpen(d, it) } else null)
    }

    private fun door(d: SeedDoor, me: Phone): Door {
        val n = nodes[d.node]
        val lock = d.relay != null && n != null
        return Door(d.id, d.name, d.description, node = d.node, nodeName = n?.name, relay = d.relay,
            nodeStatus = n?.let { NodeStatus(lastSeen(it)) }, readers = d.readers, override = override(d, now()),
            state = if (d.relay == null) null else state(d, now()),
            can = DoorCan(lock && has(me, "doors:operate"), lock && has(me, "doors:open"), has(me, "simulate:run")), lockdown = held(d)?.id)
    }

    /** Runs [change], then records an event for each door of [site] whose state it changed. */
    private fun changing(site: SeedSite, me: Phone, note: String? = null, change: () -> Unit) {
        val before = siteDoors(site).associate { it.id to state(it, now(), false).mode }
        change()
        for (d in siteDoors(site).filter { it.relay != null }) {
            val st = state(d, now())
            if (st.mode != before[d.id]) record(d, nodes[d.node], 3, "DOOR_" + MODE_RESULT.getValue(st.mode), now(),
                by = me.user.display, note = note, why = st.why, until = st.until)
        }
    }

    private fun needLock(d: SeedDoor): SeedNode =
        nodes[d.node]?.takeIf { d.relay != null } ?: throw ApiError(409, "${d.name} has no lock to work.", "no_lock")

    private fun open(c: Call, me: Phone, d: SeedDoor) {
        need(me, "doors:open")
        val n = needLock(d)
        if (!online(n)) throw ApiError(409, "${n.name} isn't online, so ${d.name} can't be opened now.", "offline")
        if (state(d, now(), false).mode == "lockdown") throw ApiError(409, "${d.name} is locked down.", "locked_down")
        record(d, n, 3, "DOOR_OPENED", now(), by = me.user.display, note = c.str("note"), source = c.str("source"))
        audit(c, me, "door.open", d.site, "door:${d.id}", d.name, note(c))
    }

    private fun override(c: Call, me: Phone, d: SeedDoor) {
        need(me, "doors:operate")
        needLock(d)
        val mode = c.str("mode")
        val until = when {
            mode == null -> null
            c.body["until_next"] == JsonPrimitive(true) -> nextChange(now()) { planOpen(d, it) }
            else -> c.long("until")?.also { if (it <= now()) throw ApiError(400, "That time has passed.") }
        }
        if (mode != null && mode !in MODE_RESULT) throw ApiError(400, "No such mode: $mode.")
        changing(site(d.site), me, c.str("note")) {
            if (mode == null) overrides.remove(d.id) ?: throw ApiError(409, "${d.name} has no override to clear.")
            else overrides[d.id] = DoorOverride(mode, until, me.user.display, now(), c.str("note") ?: "")
        }
        audit(c, me, if (mode == null) "door.override.clear" else "door.override", d.site, "door:${d.id}", d.name,
            buildJsonObject { mode?.let { put("mode", it) }; until?.let { put("until", it) }; c.str("note")?.let { put("note", it) } })
    }

    // ── lockdowns ──

    private fun current(site: SeedSite) = lockdowns.firstOrNull { it.site == site.id && it.ended == null }
    private fun held(id: String, site: SeedSite) = lockdowns.firstOrNull { it.id.toString() == id && it.site == site.id } ?: throw ApiError(404, "No such lockdown.")
    private fun areaOf(id: Int, site: SeedSite) = seed.areas.firstOrNull { it.id == id && it.site == site.id } ?: throw ApiError(404, "No such area here.")
    private fun scope(h: Held) = if (h.whole) site(h.site).name else h.areas.joinToString { a -> seed.areas.first { it.id == a }.name }
    private fun area(a: SeedArea, held: Boolean) = Area(a.id, a.name, a.doors.size, held)

    private fun view(h: Held): Lockdown {
        val ds = siteDoors(site(h.site)).filter { d -> d.relay != null && (h.whole || h.areas.any { areaOf(it, site(h.site)).doors.contains(d.id) }) }
            .map { LockdownDoor(it.id, it.name, nodes[it.node]?.name, if (h.ended != null) "" else if (online(nodes[it.node])) "confirmed" else "not_reached") }
        return Lockdown(h.id, h.whole, h.areas.map { area(seed.areas.first { a -> a.id == it }, true) }, scope(h), h.drill, h.note, h.by,
            h.at, h.ended, ds, LockdownCounts(ds.count { it.status == "confirmed" }, 0, ds.count { it.status == "not_reached" }))
    }

    private fun options(site: SeedSite): JsonElement {
        val h = current(site)
        return s.j(LockdownOptions(site.lockdown, true, siteDoors(site).count { it.relay != null },
            seed.areas.filter { it.site == site.id }.map { area(it, h != null && (h.whole || it.id in h.areas)) }, site.exitsOpen))
    }

    /** Starts a lockdown, or widens the current one to [area] (or the whole site). Needs a recent step-up. */
    private fun start(c: Call, me: Phone, site: SeedSite): JsonElement {
        need(me, "doors:lockdown")
        if (!site.lockdown) throw ApiError(409, "Lockdowns are turned off at ${site.name}.", "disabled")
        s.needStepUp(me)
        val area = c.int("area")?.let { areaOf(it, site) }
        var h = current(site)
        val widen = h != null
        changing(site, me, c.str("note")) {
            if (h == null) h = Held(lockdowns.maxOfOrNull { it.id }?.plus(1) ?: 1, site.id, area == null, listOfNotNull(area?.id).toMutableSet(),
                c.body["drill"] == JsonPrimitive(true), c.str("note") ?: "", me.user.display, now()).also { lockdowns += it }
            else if (area == null) h!!.whole = true else h!!.areas += area.id
        }
        audit(c, me, if (widen) "lockdown.widen" else "lockdown.start", site.id, "lockdown:${h!!.id}", area?.name ?: site.name, note(c))
        return s.j(Created(h!!.id))
    }

    /** Releases one area, or with no area steps a whole-site lockdown down to its areas; ends it when nothing is left. */
    private fun release(c: Call, me: Phone, h: Held) {
        need(me, "doors:lockdown")
        val site = site(h.site)
        if (h.ended != null) throw ApiError(409, "This lockdown has ended already.")
        val area = c.int("area")?.let { areaOf(it, site) }
        changing(site, me, c.str("note")) {
            when {
                area == null && !h.whole -> throw ApiError(400, "Say which area to release.")
                area == null -> h.whole = false
                h.whole -> throw ApiError(409, "The whole site is locked down: step down to its areas first.")
                !h.areas.remove(area.id) -> throw ApiError(409, "${area.name} isn't locked down.")
            }
            if (!h.whole && h.areas.isEmpty()) h.ended = now()
        }
        audit(c, me, "lockdown.release", site.id, "lockdown:${h.id}", area?.name ?: site.name, note(c))
    }

    // ── people, cards and access ──

    private fun person(id: String) = people[id] ?: throw ApiError(404, "No such person.")
    private fun secret(type: String) = seed.tokenTypes.types.any { it.code == type && it.secret }
    private fun shown(p: Person) = p.copy(credentials = p.credentials.map { it.copy(token = if (secret(it.type)) mask(it.token, true) else it.token) })
    private fun shown(e: Event) = e.copy(token = e.token?.let { mask(it, secret(it.substringBefore(':', ""))) })

    private fun find(token: String): Pair<Person?, Credential?> {
        for (p in people.values) p.credentials.firstOrNull { !it.removed && it.token.equals(token, true) }?.let { return p to it }
        return null to null
    }

    private fun credState(p: Person, c: Credential) = when {
        c.removed -> "revoked"
        c.lost != null -> "lost"
        listOfNotNull(c.validFrom, p.validFrom).any { it > now() } -> "not_yet"
        listOfNotNull(c.validTo, p.validTo).any { it < now() } -> "expired"
        else -> "active"
    }

    private fun credential(id: String): Pair<Person, Credential> {
        for (p in people.values) p.credentials.firstOrNull { it.id.toString() == id }?.let { return p to it }
        throw ApiError(404, "No such card.")
    }

    private fun setCredential(p: Person, c: Credential) {
        people[p.id] = p.copy(credentials = p.credentials.map { if (it.id == c.id) c else it })
        version++
    }

    private fun add(c: Call, me: Phone): JsonElement {
        need(me, "credentials:write")
        val p = person(c.str("person") ?: "")
        val type = seed.tokenTypes.types.firstOrNull { it.code == c.str("type") } ?: throw ApiError(400, "No such kind of card: ${c.str("type")}.")
        val generate = c.body["generate"] == JsonPrimitive(true)
        if (generate && !type.secret) throw ApiError(400, "Only a ${seed.tokenTypes.types.filter { it.secret }.joinToString(" or ") { it.label }} can be made up.")
        val value = if (generate) generateSequence { (100000 + s.rnd.nextInt(900000)).toString() }.first { find("${type.code}:$it").second == null }
            else c.str("value")?.trim()?.takeIf { it.isNotEmpty() } ?: throw ApiError(400, "The card's number is needed.")
        val token = "${type.code}:$value"
        find(token).first?.let { throw ApiError(409, "That ${type.label} is already ${it.display ?: it.id}'s.", "taken") }
        val cred = Credential(people.values.flatMap { it.credentials }.maxOfOrNull { it.id }?.plus(1) ?: 1, type.code, token,
            c.str("description") ?: "", validTo = c.long("valid_to"))
        people[p.id] = p.copy(credentials = p.credentials + cred); version++
        audit(c, me, "credential.add", null, "person:${p.id}", p.display, buildJsonObject { put("card", mask(token, type.secret)) })
        return s.j(AddedCredential(if (type.secret) mask(token, true) else token, if (!p.active) "${p.display ?: p.id} is suspended, so it opens nothing yet." else null,
            if (generate) value else null))
    }

    private fun mark(c: Call, me: Phone, id: String, what: String) {
        need(me, "credentials:write")
        val (p, cr) = credential(id)
        if (cr.source != "native" && what != "returned") throw ApiError(409, "This card is managed elsewhere.", "not_native")
        when (what) {
            "lost" -> if (cr.lost != null || cr.removed) throw ApiError(409, "This card is lost or revoked already.")
                else setCredential(p, cr.copy(lost = Lost(now(), me.user.display, c.str("note") ?: "")))
            "found" -> if (cr.lost == null) throw ApiError(409, "This card isn't reported lost.") else setCredential(p, cr.copy(lost = null))
            "returned" -> Unit
            else -> throw ApiError(400, "No such action: $what.")
        }
        audit(c, me, "credential.$what", null, "credential:${cr.id}", "${p.display ?: p.id}: ${mask(cr.token, secret(cr.type))}", note(c))
    }

    private fun whose(token: String): JsonElement {
        val (p, cr) = find(token)
        return s.j(Whose(cr?.token ?: token, token.substringBefore(':', ""),
            cr?.let { WhoseCredential(it.id, credState(p!!, it), it.source, it.description, it.lost, it.validTo) },
            p?.let { WhosePerson(it.id, it.display, it.active, it.groups, it.responder) },
            events.filter { it.e.token.equals(token, true) }.takeLast(10).reversed().map { CardUse(it.e.time, it.e.doorText, it.e.reader, it.e.result) }))
    }

    private fun ways(p: Person, d: SeedDoor) = seed.rules.filter { d.id in it.doors && (it.person == p.id || it.group in p.groups) }
    private fun way(r: Rule, dir: String) = r.direction == "both" || r.direction == (if (dir == "out") "exit" else "entry")
    private fun allows(r: Rule, t: Long, d: SeedDoor): Boolean {
        val pl = plans[r.plan]
        return if (pl != null) within(pl.days, pl.from, pl.to, t, site(d.site).zone) else within(r.days, r.timeFrom, r.timeTo, t, site(d.site).zone)
    }

    /** How a controller answers [cr] of [p] at [d] going [dir] at [t]. */
    fun outcome(p: Person?, cr: Credential?, d: SeedDoor, dir: String, t: Long): String {
        if (p == null || cr == null || cr.removed || cr.lost != null || !p.active) return "DENY_UNKNOWN"
        if (listOfNotNull(cr.validFrom, p.validFrom).any { it > t }) return "DENY_NOT_YET_VALID"
        if (listOfNotNull(cr.validTo, p.validTo).any { it < t }) return "DENY_EXPIRED"
        if (state(d, t, false).mode == "lockdown" && !p.responder) return "DENY_LOCKDOWN"
        val rs = ways(p, d).filter { way(it, dir) }
        if (rs.isEmpty()) return "DENY_NO_ACCESS"
        return if (rs.any { allows(it, t, d) }) "GRANT" else "DENY_SCHEDULE"
    }

    private fun check(p: Person, d: SeedDoor, dir: String, t: Long): CheckAnswer {
        val creds = p.credentials.filter { !it.removed }
        fun results(at: Long) = creds.map { cr ->
            CheckResult(cr.description.ifEmpty { mask(cr.token, secret(cr.type)) }, outcome(p, cr, d, dir, at), listOfNotNull(cr.lost?.let { "reported lost" }))
        }
        val rs = results(t)
        val granted = rs.any { it.outcome == "GRANT" }
        val n = nodes[d.node]
        return CheckAnswer(d.name, dir, t, CheckPerson(p.id, p.display, p.active, p.responder), granted, rs, rs.map { it.outcome }.distinct().size <= 1,
            listOfNotNull(if (d.relay == null) "this door has no lock" else null),
            ways(p, d).map { CheckRule(it.id, it.name, it.group, it.days, it.timeFrom, it.timeTo, plans[it.plan]?.name, it.direction) },
            if (!granted && rs.any { it.outcome == "DENY_SCHEDULE" }) nextChange(t) { x -> results(x).any { it.outcome == "GRANT" } } else null,
            state(d, t), held(d, t)?.let { CheckLockdown(scope(it), it.drill) },
            events.lastOrNull { it.e.type == 1 && it.e.person == p.id && it.e.doorId == d.id }?.e?.let { CheckLast(it.time, it.result, it.reader) },
            n != null && installed(n) < version, n?.name)
    }

    // ── events ──

    private fun record(d: SeedDoor?, n: SeedNode?, type: Int, result: String, t: Long, person: String? = null, token: String? = null,
                       reader: String? = null, by: String? = null, note: String? = null, why: String? = null, source: String? = null,
                       until: Long? = null, description: String? = null, lost: Boolean = false): Event {
        val id = events.size + 1L
        val e = Event(id.toString(), type, t, nodeName = n?.name ?: "", door = d?.let { JsonPrimitive(it.name) }, reader = reader, doorId = d?.id,
            result = JsonPrimitive(result), person = person, token = token, tokenDescription = description, tokenLost = if (lost) JsonPrimitive(true) else null,
            by = by, note = note?.takeIf { it.isNotEmpty() }, why = why, id = id, source = source, until = until)
        events += Ev(e, d?.site ?: n?.site ?: seed.sites.first().id, n?.id)
        return e
    }

    private fun swipeAt(d: SeedDoor, token: String, reader: String?, t: Long): Event {
        val (p, cr) = find(token)
        val r = d.readers.firstOrNull { reader == null || it.name == reader }
        return record(d, nodes[d.node], 1, outcome(p, cr, d, if (r?.role == "out") "out" else "in", t), t, p?.id, token, r?.name,
            description = cr?.description, lost = cr?.lost != null)
    }

    fun swipe(door: Int, token: String, reader: String?): Event =
        shown(swipeAt(doors[door] ?: throw ApiError(404, "No such door."), token, reader, now()))

    private fun kind(e: Event, k: String) = when (k) {
        "granted" -> Words.isGrant(e.code)
        "denied" -> Words.isDeny(e.code)
        "door" -> e.type == 3 || e.type == 4
        "system" -> e.type == 2 || e.type == 5 || e.type == 6
        else -> true
    }

    /** Filter [k] of [q]: (negated, value), a leading "!" negating it; null when unset. */
    private fun neg(q: Map<String, String>, k: String) =
        q[k]?.takeIf { it.isNotEmpty() }?.let { if (it.startsWith("!")) true to it.drop(1) else false to it }

    private fun events(site: SeedSite, q: Map<String, String>, paged: Boolean): List<Ev> {
        val node = neg(q, "node"); val door = neg(q, "door"); val person = neg(q, "person")
        val asc = q["order"] == "asc"
        var l = events.filter { ev ->
            val e = ev.e
            ev.site == site.id && (node == null || (ev.node == node.second) != node.first) &&
                (door == null || (e.doorId?.toString() == door.second) != door.first) &&
                (q["reader"].isNullOrEmpty() || e.reader == q["reader"]) &&
                (person == null || (e.person == person.second) != person.first) &&
                (q["outcome"].isNullOrEmpty() || kind(e, q["outcome"]!!)) && (q["result"].isNullOrEmpty() || e.code == q["result"]) &&
                (q["card"].isNullOrEmpty() || e.token.equals(q["card"], true)) &&
                searchMatch(q["q"] ?: "", e.doorText, e.reader, e.person, people[e.person]?.display, e.nodeName, Words.outcome(e.code), e.by, e.note) &&
                (q["since"]?.toLongOrNull()?.let { e.time >= it } ?: true) && (q["until"]?.toLongOrNull()?.let { e.time <= it } ?: true)
        }
        if (!asc) l = l.reversed()
        if (!paged) return l
        // "before" pages on down the list from a row, "after" comes back up towards its head.
        fun further(a: Long, b: Long) = if (asc) a > b else a < b
        q["before"]?.toLongOrNull()?.let { b -> l = l.filter { further(it.e.id!!, b) } }
        q["after"]?.toLongOrNull()?.let { a -> l = l.filter { further(a, it.e.id!!) } }
        return l.take(q["limit"]?.toIntOrNull() ?: 50)
    }

    // ── notices ──

    private fun alertsAt(site: SeedSite): List<Alert> = buildList {
        seed.nodes.filter { it.site == site.id && !online(it) }.forEach { add(Alert("offline:${it.id}", "controllers", "bad", "ack", "Controller not heard from: ${it.name}")) }
        siteDoors(site).filter { override(it, now()) != null }.forEach { add(Alert("override:${it.id}", "doors", "warn", "waive", "Door set by an operator: ${it.name}")) }
        addAll(alerts[site.id]?.values.orEmpty())
    }.map { a -> a.copy(response = responses[site.id]?.get(a.key)?.takeIf { r -> r.expires.let { it == null || it > now() } }) }

    private fun status(site: SeedSite): JsonObject = buildJsonObject {
        put("alerts", s.j(alertsAt(site)))
        put("alert_perms", s.j(ALERT_PERMS))
        put("ack_hours", 24); put("review_days", 90); put("rules_version", version)
    }

    private fun respond(c: Call, me: Phone, site: SeedSite) {
        val a = alertsAt(site).firstOrNull { it.key == c.str("key") } ?: throw ApiError(404, "No such notice.")
        ALERT_PERMS[a.section]?.let { need(me, it) }
        val action = c.str("action")?.takeIf { it in setOf("ack", "waive", "dismiss") } ?: throw ApiError(400, "No such answer: ${c.str("action")}.")
        responses.getOrPut(site.id) { HashMap() }[a.key] =
            AlertResponse(action, me.user.display, now(), c.str("note") ?: "", c.long("days")?.let { now() + it * 86400 })
        audit(c, me, "alert.$action", site.id, a.key, a.text, note(c))
    }

    fun alert(site: Int, key: String, severity: String, section: String, action: String?, text: String?) {
        alerts.getOrPut(site) { LinkedHashMap() }[key] = Alert(key, section, severity, action, text)
    }

    // ── audit ──

    private fun note(c: Call) = c.str("note")?.takeIf { it.isNotEmpty() }?.let { buildJsonObject { put("note", it) } }

    private fun hash(prev: String, e: AuditEntry) =
        sha256Hex("$prev\n${e.seq}\n${s.json.encodeToString(AuditEntry.serializer(), e.copy(seq = null, chain = null))}".toByteArray())

    fun audit(c: Call?, who: Phone?, action: String, site: Int?, target: String?, label: String?, detail: JsonObject? = null) {
        val e = AuditEntry(audit.size + 1L, now(), who?.user?.username ?: "", action, null, target, label, detail,
            c?.ex?.remoteAddress?.address?.hostAddress, seq = audit.size + 1L)
        audit += e.copy(chain = hash(audit.lastOrNull()?.first?.chain ?: "", e)) to site
    }

    fun tamper(id: Long) {
        val i = audit.indexOfFirst { it.first.id == id }.takeIf { it >= 0 } ?: throw ApiError(404, "No such entry.")
        audit[i] = audit[i].first.copy(account = audit[i].first.account + "x") to audit[i].second
    }

    /** Walks the chain from its start, each entry's hash taken over the one before. */
    private fun verify(): AuditCheck {
        var prev = ""
        for ((i, row) in audit.withIndex()) {
            val e = row.first
            if (e.seq != i + 1L || e.chain != hash(prev, e)) return AuditCheck(false, audit.size.toLong(), brokenAt = i + 1L,
                why = "the entry doesn't match its hash")
            prev = e.chain!!
        }
        return AuditCheck(true, audit.size.toLong(), audit.lastOrNull()?.first?.let { ChainHead(it.seq!!, it.chain!!) })
    }

    private fun audits(site: SeedSite, q: Map<String, String>, paged: Boolean): List<AuditEntry> {
        val account = neg(q, "account"); val action = neg(q, "action")
        var l = audit.filter { (e, at) ->
            (at == null || at == site.id) && (account == null || (e.account == account.second) != account.first) &&
                (action == null || (if (action.second.endsWith(".")) e.action.startsWith(action.second) else e.action == action.second) != action.first) &&
                (q["address"].isNullOrEmpty() || e.address == q["address"]) &&
                searchMatch(q["q"] ?: "", e.account, e.action, e.what, e.target, e.targetLabel, e.detail?.toString(), e.address) &&
                (q["until"]?.toLongOrNull()?.let { (e.at ?: 0) <= it } ?: true)
        }.map { it.first }.reversed()
        if (!paged) return l
        q["before"]?.toLongOrNull()?.let { b -> l = l.filter { it.id < b } }
        q["after"]?.toLongOrNull()?.let { a -> l = l.filter { it.id > a } }
        return l.take(q["limit"]?.toIntOrNull() ?: 50)
    }

    companion object {
        val MODE_RESULT = mapOf("unlocked" to "UNLOCKED", "lockdown" to "LOCKDOWN", "normal" to "NORMAL")
        val ALERT_PERMS = mapOf("controllers" to "nodes:write", "doors" to "doors:operate", "cards" to "credentials:write")
    }
}

