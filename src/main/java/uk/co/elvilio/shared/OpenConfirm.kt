package uk.co.elvilio.shared

// The three confirmation modes. A locked phone always asks for the phone's lock,
// whatever the mode.
object OpenConfirm {
    const val UNLOCKED = "unlocked" // unlocked is enough
    const val APP = "app"           // not again while the app is unlocked
    const val EACH = "each"         // ask every time — the default

    /** Ordered least → most strict. */
    val ORDER = listOf(UNLOCKED, APP, EACH)

    /** Guards a raw value; anything unknown becomes `each`. */
    fun valid(mode: String?): String = if (mode in ORDER) mode!! else EACH

    /** The stricter of two modes. */
    fun stricter(org: String?, phone: String?): String {
        val a = valid(org)
        // A null phone mode returns the org's already-validated mode without comparing.
        val b = valid(phone ?: return a)
        // A higher index is stricter; on a tie the org's mode is kept.
        return if (ORDER.indexOf(a) >= ORDER.indexOf(b)) a else b
    }

    /**
     * Must the phone's lock be confirmed before opening?
     *
     * A phone that is locked now asks in every mode.
     *
     * [sureAgoS] is seconds since the lock was last confirmed; null when never.
     * `app` skips asking only while that age is within [0, [lockS]); a null or
     * negative age asks.
     */
    fun ask(mode: String, deviceLocked: Boolean, sureAgoS: Long?, lockS: Int): Boolean =
        when {
            // Checked before the mode, so a locked phone asks even under `unlocked`.
            deviceLocked -> true
            mode == UNLOCKED -> false
            // With lockS 300, an age of 299 skips asking and 300 asks; a lockS of zero or less
            // always asks.
            mode == APP ->
                sureAgoS == null || sureAgoS < 0 || sureAgoS >= lockS
            else -> true
        }

    /** The options sheet's words. */
    fun words(mode: String): String = when (mode) {
        UNLOCKED -> "An unlocked phone is enough"
        APP -> "Not again while the app is unlocked"
        else -> "Ask for the phone's lock each time"
    }
}
