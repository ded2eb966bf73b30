package uk.co.elvilio.shared

/**
 * What a phone tells the elvilio server to push to, chosen per account from the
 * app's push mode ([AUTO], [GOOGLE], [UNIFIEDPUSH] or [OFF]).
 *
 *  - fcm         — a Firebase Cloud Messaging token;
 *  - unifiedpush — a UnifiedPush endpoint.
 */
data class PushTarget(val kind: String, val to: String = "") {
    /** Stable identity for change-detection, so a rotating token re-registers. */
    val key: String
        get() = if (kind != "none") "$kind $to" else "none"

    companion object {
        /** Nothing to push to. */
        val NONE = PushTarget("none")

        const val AUTO = "auto"   // google if present, else unifiedpush
        const val GOOGLE = "google"
        const val UNIFIEDPUSH = "unifiedpush"
        const val OFF = "off"     // register nothing

        /**
         * The rule for choosing what one account's phone registers as:
         * "auto" = google if present, else unifiedpush; an explicit mode holds
         * if its end has a token; otherwise [NONE].
         * [server] = the carriers the server offers (null = unifiedpush only).
         */
        fun choose(
            mode: String,
            server: List<String>?,
            fcm: String?,
            unifiedPush: String?,
        ): PushTarget {
            // A null carrier list counts as offering unifiedpush only, never fcm.
            val offered = server ?: listOf(UNIFIEDPUSH)
            // A token counts only if the server offers its carrier; otherwise this stays null.
            val google =
                fcm?.takeIf { "fcm" in offered }?.let { PushTarget("fcm", it) }
            val up =
                unifiedPush?.takeIf { UNIFIEDPUSH in offered }
                    ?.let { PushTarget(UNIFIEDPUSH, it) }
            // Explicit modes never fall back: google with fcm not offered gives NONE, not
            // unifiedpush. Any unrecognised mode acts like AUTO.
            return when (mode) {
                // Null here falls through to NONE.
                OFF -> null
                GOOGLE -> google
                UNIFIEDPUSH -> up
                else -> google ?: up
            } ?: NONE
        }

        /** Whether a UnifiedPush distributor is needed: always in unifiedpush
         *  mode, and in auto mode when some server can't be reached over fcm. */
        fun needsUnifiedPush(mode: String, servers: List<List<String>?>, fcm: String?): Boolean =
            when (mode) {
                UNIFIEDPUSH -> true
                // A server needs unifiedpush unless an fcm token exists and it lists fcm; a null
                // list never offers fcm.
                AUTO -> servers.any { server -> !(fcm != null && "fcm" in (server ?: emptyList())) }
                else -> false
            }
    }
}
