/*
 * Turns the raw codes and values of the org document into plain-English labels and sentences for
 * display. Most members are read-only maps keyed by raw codes, and the functions look codes up in
 * them, falling back to the raw code or to null when a code isn't known. The door functions read a
 * Door's state together with its relay, lockdown and override fields. The time-plan helpers days
 * and hours are also used by rule, which renders a CheckRule as one sentence. alertFallback builds
 * an alert description from its key and from the matching entry found in a JSON document.
 */
package uk.co.elvilio.shared

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Plain-English labels for the codes and values found in the org document.
 */
object Words {
    // -- access results ------------------------------------------------------

    val OUTCOME = mapOf(
        "GRANT" to "Allowed",
        "DENY_UNKNOWN" to "Refused: card not known here",
        "DENY_NOT_YET_VALID" to "Refused: not valid yet",
        "DENY_EXPIRED" to "Refused: expired",
        "DENY_NO_ACCESS" to "Refused: no access here",
        "DENY_SCHEDULE" to "Refused: outside allowed times",
        "DENY_STALE" to "Refused: controller out of date",
        "DENY_CLOCK" to "Refused: controller clock not set",
        "DENY_NO_SNAPSHOT" to "Refused: controller has no rules yet",
        "DENY_LOCKOUT" to "Refused: reader paused",
        "DENY_LOCKDOWN" to "Refused: door locked down",
        "DOOR_UNLOCKED" to "Door unlocked",
        "DOOR_NORMAL" to "Door back to normal",
        "DOOR_LOCKDOWN" to "Door locked down",
        "DOOR_OPENED" to "Opened by an operator",
        "DENY_ERROR" to "Refused: error",
        "GAP" to "Events lost",
        "EXIT_BUTTON" to "Exit button",
        "EXIT_REFUSED" to "Exit button: locked down",
        "DOOR_FORCED" to "Forced open",
        "DOOR_HELD" to "Held open",
        "DOOR_CLOSED" to "Closed",
        "TAMPER" to "Tamper",
        "TAMPER_CLEARED" to "Tamper cleared",
        "FIRE" to "Fire alarm",
        "FIRE_CLEARED" to "Fire alarm cleared",
        "INPUT_ACTIVE" to "Input active",
        "INPUT_NORMAL" to "Input normal",
        "LOCK_FAULT" to "Lock didn't lock",
        "LOCK_STUCK" to "Lock didn't release",
        "LOCK_OK" to "Lock OK",
        "LOCKDOWN_BUTTON" to "Lockdown button",
        "STARTED" to "Controller started",
        "RULES_REFUSED" to "Refused new rules",
        "RULES_DOWNLOAD_FAILED" to "Rules download failed",
        "STORED_RULES_INVALID" to "Stored rules invalid at start",
        "COMMAND_REFUSED" to "Refused a command",
        "NETWORK_RECOVERY" to "Recovering its own network",
        "FIRMWARE" to "Firmware update",
        "CLOCK" to "Clock battery or clock chip",
        "KEYPAD_LOCKED" to "Keypad paused",
        "READER_LOCKED" to "Card reader paused",
    )

    /**
     * OUTCOME says what happened; this says why the card was refused.
     */
    val OUTCOME_WHY = mapOf(
        "DENY_UNKNOWN" to "Their card isn't on this door's controller: no rule gives them this door, or it's been revoked, or the change hasn't reached it yet.",
        "DENY_NO_ACCESS" to "No rule gives them this door.",
        "DENY_NOT_YET_VALID" to "Their card (or they) start later.",
        "DENY_EXPIRED" to "Their card (or they) have ended.",
        "DENY_LOCKDOWN" to "The door is locked down.",
        "DENY_CLOCK" to "The controller doesn't know the time.",
        "DENY_STALE" to "The controller's rules are too old.",
    )

    /** Falls back to the raw code when it isn't known. */
    fun outcome(code: String): String =
        OUTCOME[code] ?: when {
            // Codes prefixed "v2:" lose their first three characters: "v2:ACCESS_OK" reads
            // "Allowed", and any other "v2:X" reads "Refused (v2: X)". Any other unknown code,
            // including an empty one, is returned unchanged.
            code.startsWith("v2:") ->
                code.substring(3).let { st -> if (st == "ACCESS_OK") "Allowed" else "Refused (v2: $st)" }
            else -> code
        }

    /** The same, from a JSON value; anything but a primitive reads as an empty code. */
    fun outcome(result: JsonElement?): String = outcome((result as? JsonPrimitive)?.content ?: "")

    /**
     * A code can be neither a grant nor a denial: "DOOR_FORCED" or "TAMPER" fail both tests.
     * isDeny counts any code starting with "DENY", listed in OUTCOME or not, and every v2 code
     * except ACCESS_OK.
     */
    fun isGrant(code: String) = code == "GRANT" || code == "v2:ACCESS_OK"
    fun isDeny(code: String) = code.startsWith("DENY") || (code.startsWith("v2:") && code != "v2:ACCESS_OK")

    // -- door state ----------------------------------------------------------

    fun doorMode(d: Door): String {
        // With no state yet, a door without a relay has no lock to report. firstCard changes the
        // label only when the mode is "unlocked", and an unknown mode is shown raw.
        val s = d.state ?: return if (d.relay == null) "No lock" else "Not known yet"
        return if (s.mode == "unlocked" && s.firstCard) "Unlocked at first card"
        else MODE[s.mode] ?: s.mode
    }

    /**
     * Returns null when there is no state or the mode has no entry in MODE_INFO, so the caller has
     * nothing to show.
     */
    fun doorModeInfo(d: Door): String? {
        val s = d.state ?: return null
        return if (s.mode == "unlocked" && s.firstCard)
            "Stays locked until someone with a valid card uses it, then held unlocked until the period ends."
        else MODE_INFO[s.mode]
    }

    /**
     * The lockdown test must come before the plain override test, so an override during a lockdown
     * reads "a lockdown" rather than naming the operator. For "toggle", s.by = "X" gives "held by
     * X's card until used again". A plan other than "always" is shown by its own name and may be
     * null. Any other reason gives null.
     */
    fun doorWhy(d: Door): String? {
        val s = d.state ?: return null
        return when {
            d.lockdown != null && s.why == "override" -> "a lockdown"
            s.why == "override" -> "set by ${d.override?.by ?: "an operator"}"
            s.why == "toggle" -> s.by?.let { "held by $it's card until used again" } ?: "held by a card until used again"
            s.why == "plan" -> if (s.plan == "always") "always" else s.plan
            s.why == "unsure" -> "controller unsure of the time"
            else -> null
        }
    }

    /**
     * Keyed by the door state's mode. doorMode falls back to the raw mode when a mode is missing
     * here.
     */
    val MODE = mapOf(
        "normal" to "Normal",
        "unlocked" to "Unlocked",
        "lockdown" to "Locked down",
    )
    /**
     * Shares MODE's keys. doorModeInfo returns null for a mode missing here.
     */
    val MODE_INFO = mapOf(
        "normal" to "Locked: a valid card or PIN opens it briefly.",
        "unlocked" to "Held unlocked: anyone can go through. Cards are still read and logged.",
        "lockdown" to "Locked, and even valid cards are refused.",
    )

    // -- control values ------------------------------------------------------

    val CRED_STATE = mapOf(
        "active" to "works",
        "not_yet" to "not valid yet",
        "expired" to "expired",
        "lost" to "reported lost",
        "revoked" to "revoked",
    )

    /**
     * Labels for how far a lockdown has got at each door.
     */
    val LOCKDOWN_DOOR = mapOf(
        "confirmed" to "locked down",
        "sent" to "sending",
        "not_reached" to "not reached",
    )

    val BATTERY = mapOf(
        "ok" to "OK",
        "low" to "low",
        "critical" to "nearly flat",
        "missing" to "missing",
    )

    // -- navigation ----------------------------------------------------------

    val SECTION = mapOf(
        "overview" to "Server",
        "events" to "Events",
        "doors" to "Doors",
        "controllers" to "Controllers",
        "plans" to "Time plans",
        "rules" to "Access rules",
        "settings" to "Organisation settings",
        "site" to "Site settings",
        "notifications" to "Notifications",
        "operators" to "Operators",
    )

    // -- time plans, read the way the operator meant them --------------------

    private val DAY_SHORT = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")

    /**
     * Reads a seven-character string, Monday first, where 'X' marks a day that is on and any other
     * character an off day. The common patterns are matched first. Otherwise "-XXX---" gives on =
     * [1,2,3], which is consecutive with more than two entries, so it reads "Tue–Thu". "XX-----"
     * has only two days and reads "Mon, Tue", and "X-X----" reads "Mon, Wed".
     */
    fun days(days: String?): String {
        if (days.isNullOrEmpty() || days == "XXXXXXX") return "Every day"
        if (days == "XXXXX--") return "Mon–Fri"
        if (days == "-----XX") return "Sat & Sun"
        val on = days.indices.filter { days[it] == 'X' }
        if (on.isEmpty()) return "No days"
        // Three or more consecutive days collapse to a range.
        if (on.size > 2 && on.zipWithNext().all { it.second == it.first + 1 })
            return "${DAY_SHORT[on.first()]}–${DAY_SHORT[on.last()]}"
        return on.joinToString(", ") { DAY_SHORT[it] }
    }

    /**
     * A missing side defaults to "00:00" or "23:59". The times are compared as strings, which
     * orders zero-padded HH:MM correctly: from "22:00" to "06:00" gives "22:00 – 06:00 next day".
     */
    fun hours(from: String?, to: String?): String {
        if (from.isNullOrEmpty() && to.isNullOrEmpty()) return "All day"
        val f = from?.ifEmpty { "00:00" } ?: "00:00"
        val t = to?.ifEmpty { "23:59" } ?: "23:59"
        // Over midnight reads backwards unless it says so.
        return "$f – $t" + if (t < f) " next day" else ""
    }

    /** Which way through the door a person must be going. */
    fun direction(d: String?): String? = when (d) {
        "entry" -> "entry only"
        "exit" -> "exit only"
        else -> null
    }

    /** One access rule, as a sentence. */
    fun rule(r: CheckRule): String {
        // The group name comes from the rule itself. Without a group, the rule applies to the
        // person it belongs to.
        val who = if (r.group != null) "the ${r.group} group" else "them"
        // Appended straight after who, so an entry-only rule reads "lets them in".
        val way = when (r.direction) {
            "entry" -> " in"
            "exit" -> " out"
            else -> ""
        }
        // A named plan wins over any days or times. With no times, the days alone decide between
        // "at any time" and "<days>, all day". Otherwise missing times default as in hours, but an
        // overnight span gets no "next day" here.
        val schedule = when {
            r.plan != null -> "during ${r.plan}"
            r.timeFrom.isNullOrEmpty() && r.timeTo.isNullOrEmpty() ->
                if (r.days.isNullOrEmpty()) "at any time" else "${days(r.days)}, all day"
            else -> listOfNotNull(
                r.days?.takeIf { it.isNotEmpty() }?.let { days(it) },
                "${r.timeFrom ?: "00:00"} to ${r.timeTo ?: "23:59"}",
            ).joinToString(", ")
        }
        // Either bound may be absent: both give "from A until B", and one alone gives just that
        // half.
        val dates = listOfNotNull(
            r.firstDay?.let { "from $it" },
            r.lastDay?.let { "until $it" },
        ).joinToString(" ")
        // For example, name "Staff", group "Office", direction "entry" and plan "Weekdays" give
        // "“Staff” lets the Office group in, during Weekdays."
        return "“${r.name}” lets $who$way, $schedule${if (dates.isEmpty()) "" else " ($dates)"}."
    }

    // -- alerts --------------------------------------------------------------

    /**
     * A plain description of an alert, from its key and whatever the document
     * says about it: what is broken, and on whom.
     */
    fun alertFallback(key: String, doc: JsonObject?): String? {
        // The category is the text before the first colon, so "offline:abc" reads "Controller not
        // heard from". A key with no colon is matched whole, and an unknown category falls back to
        // the full key.
        val what = when (key.substringBefore(':')) {
            "offline" -> "Controller not heard from"
            "doorin" -> "Door forced or held open"
            "lockmon" -> "Lock fault"
            "input" -> "Input active"
            "attack" -> "Reader under attack"
            "lostcard" -> "A card reported lost was presented"
            "rules" -> "Controller problem"
            "notify" -> "Notifications failing"
            "signin" -> "Sign-ins slowed down or under attack"
            "oos" -> "Out of service"
            "fwold" -> "Older firmware on purpose"
            "override" -> "Door set by an operator"
            "holiday" -> "Holiday calendar"
            "alarm" -> "Controller alarm"
            "nodeerr" -> "Controller error"
            "compile" -> "Rules can't be compiled"
            "ldap" -> "Directory sync failing"
            "clock" -> "Server clock"
            "stale" -> "Rules haven't been compiled lately"
            "pins" -> "PINs in use don't meet the PIN rules"
            "overnight" -> "Directory rules with overnight hours are held for review"
            "ldapwarn" -> "Directory records need attention"
            "leftout" -> "Records were left out of the rules"
            else -> key
        }
        // The last entry in any array whose "key" matches wins.
        val about = doc?.values?.mapNotNull { v ->
            (v as? JsonArray)?.mapNotNull { e ->
                (e as? JsonObject)?.takeIf { (it["key"] as? JsonPrimitive)?.content == key }
            }?.lastOrNull()
        }?.lastOrNull()
        // Only string primitives count: a number or boolean under these names is ignored, as if
        // the field were absent.
        fun field(name: String) = (about?.get(name) as? JsonPrimitive)?.takeIf { it.isString }?.content
        // The name is taken from the first of "name", "node_name" and "account" that is present.
        val name = field("name") ?: field("node_name") ?: field("account")
        val detail = field("text") ?: field("error")
        // With what "Lock fault", name "Front" and text "stuck", this gives "Lock fault: Front.
        // stuck". With no matching entry in the document, only what is returned.
        return listOfNotNull(name?.let { "$what: $it" } ?: what, detail).joinToString(". ")
    }
}
