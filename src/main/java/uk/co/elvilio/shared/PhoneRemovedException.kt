package uk.co.elvilio.shared

/**
 * [why] is a reason for the removal: null means no reason was given,
 * [ORG_REMOVED] that the whole organisation is gone, and a reason starting
 * with "not used for" is shown in the message; any other reason is left out.
 */
class PhoneRemovedException(
    val account: Account,
    why: String? = null,
) : Exception(
    if (why == ORG_REMOVED) {
        "${account.title} has been removed, with everything in it: it's no longer in this app."
    } else {
        // elvilio accounts are named by username, any other account by its title.
        val subject = if (account.elvilioAccount) "your elvilio account (${account.username})"
        else account.title
        val suffix = why?.let { reason ->
            // Keep "not used for …" reasons, without their ": pair it again" tail.
            val human = reason.takeIf { it.startsWith("not used for") }
            // Example: "not used for 90 days: pair it again" becomes " (not used for 90 days)".
            human?.let { " (${it.substringBefore(": pair it again")})" } ?: ""
        } ?: ""
        "This phone is no longer paired with $subject$suffix. " +
            "Pair it again from Your profile → Phones in the web UI."
    },
) {
    companion object {
        /**
         * Compared by equality with the reason, so only this exact string gives the organisation
         * message.
         */
        const val ORG_REMOVED = "this organisation has been removed"
    }
}
