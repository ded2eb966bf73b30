/*
 * Turns an NFC card UID into hex text and derives a card number from it by selecting and ordering
 * byte pairs as a named scheme says. MAPS pairs each scheme key with a readable description.
 */
package uk.co.elvilio.shared

object Nfc {
    val MAPS: Map<String, String> = mapOf(
        "all" to "every byte, as read",
        "all-rev" to "every byte, reversed",
        "first4" to "the first 4 bytes, as read",
        "first4-rev" to "the first 4 bytes, reversed",
        "first3" to "the first 3 bytes (26-bit), as read",
        "first3-rev" to "the first 3 bytes (26-bit), reversed",
        "last4" to "the last 4 bytes, as read",
        "last4-rev" to "the last 4 bytes, reversed",
        "last3" to "the last 3 bytes, as read",
        "last3-rev" to "the last 3 bytes, reversed",
    )

    /**
     * Masking with 0xFF stops negative bytes from printing as sign-extended hex.
     */
    fun hex(uid: ByteArray): String =
        uid.joinToString("") { "%02X".format(it.toInt() and 0xFF) }

    /** Picks and orders the UID's bytes as [map] (a key of [MAPS]) says, then joins them. */
    fun number(uidHex: String, map: String?): String {
        // Only hex pairs are matched, so separators such as colons are skipped.
        var b = Regex("[0-9A-Fa-f]{2}").findAll(uidHex).map { it.value.uppercase() }.toList()
        val parts = (map?.ifEmpty { "first4" } ?: "first4").split('-')
        // A prefix matching no branch, such as "all", keeps every byte.
        when (parts[0]) {
            "first3" -> b = b.take(3)
            "first4" -> b = b.take(4)
            "last3" -> b = b.takeLast(3)
            "last4" -> b = b.takeLast(4)
        }
        // Any non-empty suffix reverses the bytes, so UID 04A1B2C3D4 with "last3-rev" gives
        // D4C3B2.
        if (parts.size > 1 && parts[1].isNotEmpty()) b = b.reversed()
        return b.joinToString("")
    }
}
