package uk.co.elvilio.shared

import kotlinx.serialization.json.JsonPrimitive

/** Which events exist, and how each one reads to an operator. */
object EventWords {
    /** The ways to narrow the view to a kind of event. */
    val KINDS = listOf(
        "granted" to "Allowed",
        "denied" to "Refused, for any reason",
        "door" to "Any door event (locks, exit buttons, inputs)",
        "system" to "Any controller start or problem",
    )

    /** The single results, each with the label it is read under. */
    val EXACT = Words.OUTCOME.keys
        .filter { it.startsWith("DENY_") }
        .plus(listOf(
            "EXIT_BUTTON", "EXIT_REFUSED", "DOOR_FORCED", "DOOR_HELD", "DOOR_CLOSED",
            "TAMPER", "TAMPER_CLEARED", "FIRE", "FIRE_CLEARED",
            "INPUT_ACTIVE", "INPUT_NORMAL", "LOCK_FAULT", "LOCK_STUCK", "LOCK_OK",
            "LOCKDOWN_BUTTON", "STARTED", "RULES_REFUSED", "RULES_DOWNLOAD_FAILED",
            "STORED_RULES_INVALID", "COMMAND_REFUSED", "NETWORK_RECOVERY", "FIRMWARE", "CLOCK",
        ))
        .map { it to (Words.OUTCOME[it] ?: it) }

    /** The headline an event's result is read under: a kind of event, or a single result. */
    fun resultLabel(v: String): String = (KINDS + EXACT).firstOrNull { it.first == v }?.second ?: v

    /** Whole minutes are read back as minutes; everything else in seconds. Never "0 min". */
    fun duration(s: Int): String = when {
        // 120 reads "2 min", but 90 reads "90 s". Zero reads "0 s" because only 60 and above can
        // become minutes.
        s >= 60 && s % 60 == 0 -> "${s / 60} min"
        else -> "$s s"
    }

    /** An event rendered as it reads to an operator. */
    fun text(e: Event): String = when (e.type) {
        2 -> e.resultText?.takeIf { it.isNotEmpty() } ?: Words.outcome("GAP")
        5 -> {
            // A JSON null ref also has the content "null", so it adds nothing rather than reading
            // as a version. A ref of 7 adds " (v7)".
            val v = (e.ref as? JsonPrimitive)?.content?.takeIf { it != "null" }?.let { " (v$it)" }.orEmpty()
            when (e.code) {
                "RULES_REFUSED" -> "Refused new rules$v"
                "STORED_RULES_INVALID" -> "Its stored rules$v were invalid at start: refusing every card until new ones arrive"
                "RULES_DOWNLOAD_FAILED" -> "Rules download failed$v"
                else -> e.resultText?.takeIf { it.isNotEmpty() } ?: Words.outcome(e.code)
            }
        }
        // With a code other than KEYPAD_LOCKED, lockS 120 and level 3, this reads "Card reader
        // paused 2 min (3 in a row)". A level below 2 adds nothing.
        6 -> "${if (e.code == "KEYPAD_LOCKED") "Keypad" else "Card reader"} paused" +
            (e.lockS?.let { " ${duration(it)}" }.orEmpty()) +
            if ((e.level ?: 0) >= 2) " (${e.level} in a row)" else ""
        else -> e.resultText?.takeIf { it.isNotEmpty() } ?: Words.outcome(e.code)
    }

    /** What an event carries that the line itself does not say. Null when it has nothing more. */
    fun extra(e: Event, time: (Long) -> String): String? {
        // Only type 3 events carry anything beyond the line itself.
        if (e.type != 3) return null
        val why = mapOf(
            "override" to "by an operator", "toggle" to "held by a card until used again",
            "button" to "by a lockdown button", "plan" to "by its time plan",
            "unsure" to "controller unsure of the time",
        )[e.why]
        val first = when (e.firstCard) { "waiting" -> "waiting for the first card"; "latched" -> "first card used"; else -> null }
        // On a toggle the card is what held it, so it is not also read as switching it back.
        val away = if (e.card != null && e.why != "toggle") "a card switched it back" else null
        val until = if (e.why == "toggle") e.until?.let { "or until ${time(it)}" } else null
        // The "web" source is left unsaid, and so are empty sources and notes.
        val person = if (e.code == "DOOR_OPENED" && !e.by.isNullOrEmpty()) "by ${e.by}" +
            (e.source?.takeIf { it.isNotEmpty() && it != "web" }?.let { " via $it" }.orEmpty()) +
            (e.note?.takeIf { it.isNotEmpty() }?.let { ": $it" }.orEmpty()) else null
        // The parts always keep this order. When none apply the result is null, never an empty
        // string.
        return listOfNotNull(
            if (e.started) "controller started" else null,
            if (e.fire) "held open by a fire alarm input" else null,
            why, away, until, first, person,
        ).joinToString(", ").ifEmpty { null }
    }

    /** How an event reads at a glance, so colour means the same thing everywhere: green the door
     *  did something asked, amber it stopped trying, red something is failing or attacking it. */
    enum class Tone { OK, BAD, WARN, PLAIN }

    fun tone(e: Event): Tone {
        val o = e.code
        return when (e.type) {
            5 -> when (o) {
                "NETWORK_RECOVERY", "STARTED" -> if (o == "STARTED" && e.unexpected != true) Tone.PLAIN else Tone.BAD
                "CLOCK" -> if ((e.reason ?: "").contains("battery OK")) Tone.PLAIN else Tone.BAD
                "FIRMWARE" -> if (e.reason?.contains(Regex("rolled back|refused")) == true) Tone.BAD else Tone.PLAIN
                else -> Tone.BAD
            }
            6 -> if ((e.level ?: 0) >= 2) Tone.BAD else Tone.WARN
            else -> when {
                // Grants are checked first, so a code that would also pass the deny test still
                // reads OK.
                Words.isGrant(o) -> Tone.OK
                Words.isDeny(o) || o in setOf("DOOR_FORCED", "TAMPER", "FIRE", "LOCK_FAULT", "LOCKDOWN_BUTTON") -> Tone.BAD
                o in setOf("DOOR_HELD", "EXIT_REFUSED", "INPUT_ACTIVE", "LOCK_STUCK") -> Tone.WARN
                else -> Tone.PLAIN
            }
        }
    }

    /** Whether "why?" means anything for this event: a refused card of a known person at a known door. */
    fun whyable(e: Event): Boolean = e.type == 1 && e.code.startsWith("DENY") && e.person != null && e.doorId != null
}
