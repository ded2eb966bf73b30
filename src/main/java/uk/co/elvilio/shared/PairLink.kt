package uk.co.elvilio.shared

import java.util.Locale

/**
 * The `elvilio://pair?…` deep link. Parsing is strict; ANY malformation
 * fails closed (null) — nothing is guessed.
 *
 * Rules enforced:
 *  - `s` and `c` required; `c` length 1–200
 *  - `ca`, when present and non-empty, is exactly 64 hex characters
 *    (case-insensitive, kept lowercase)
 *  - `a` and `ac` must appear together; both (or neither) are allowed
 *  - an origin is `https://` followed by a non-empty host part without path,
 *    query, fragment, userinfo or whitespace — on BOTH `s` and `a`
 */
data class PairLink(
    val origin: String,
    val code: String,
    /** Optional, validated 64-character lowercase hex value. */
    val ca: String?,
    val accountOrigin: String? = null,
    val accountCode: String? = null,
) {
    companion object {
        fun parse(text: String): PairLink? {
            val t = text.trim()
            val prefix = "elvilio://pair?"
            if (!t.startsWith(prefix, ignoreCase = true)) return null
            var rest = t.substring(prefix.length)
            // Any fragment is ignored.
            rest = rest.substringBefore('#')

            val params = HashMap<String, String>()
            for (pair in rest.split('&')) {
                // Empty segments from "&&" or a trailing '&' are skipped.
                if (pair.isEmpty()) continue
                val eq = pair.indexOf('=')
                // Keys are not percent-decoded and must match exactly. A key without '=' gets an
                // empty value, so a bare "c" fails codeOk.
                val key = if (eq >= 0) pair.substring(0, eq) else pair
                val raw = if (eq >= 0) pair.substring(eq + 1) else ""
                val value = percentDecode(raw) ?: return null
                if (params.containsKey(key)) return null // duplicate ⇒ invalid
                params[key] = value
            }

            val s = params["s"] ?: return null
            val origin = origin(s) ?: return null
            val c = params["c"] ?: return null
            if (!codeOk(c)) return null

            // An empty `ca` counts as absent. Lowercasing first lets uppercase hex pass the check.
            val ca = params["ca"]?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() }
            if (ca != null) {
                if (ca.length != 64 || ca.any { it !in "0123456789abcdef" }) return null
            }
            val a = params["a"]
            val ac = params["ac"]
            if ((a == null) != (ac == null)) return null
            // The `return null` inside `let` returns from `parse` itself, so an invalid `a`
            // rejects the whole link.
            val accountOrigin = a?.let { origin(it) ?: return null }
            if (ac != null && !codeOk(ac)) return null

            return PairLink(origin, c, ca, accountOrigin, ac)
        }

        private fun codeOk(c: String): Boolean =
            c.isNotEmpty() && c.length <= 200

        /** `https://host` — no path/query/fragment/userinfo. */
        private fun origin(given: String): String? {
            val o = given.trimEnd('/')
            if (!o.startsWith("https://", ignoreCase = true)) return null
            val remainder = o.substring("https://".length)
            if (remainder.isEmpty()) return null
            if (remainder.any { it == '/' || it == '?' || it == '#' || it == '@' || it.isWhitespace() }) return null
            return "https://" + remainder.lowercase(Locale.ROOT)
        }

        /** Decodes a query value: `+` → space, `%XX` → byte, invalid escapes → null. */
        internal fun percentDecode(s: String): String? {
            val out = ArrayList<Byte>(s.length)
            var i = 0
            while (i < s.length) {
                when (val c = s[i]) {
                    '+' -> { out += ' '.code.toByte(); i++ }
                    '%' -> {
                        // An escape needs two characters after '%'; a trailing "%4" yields null.
                        if (i + 3 > s.length) return null
                        val hex = s.substring(i + 1, i + 3)
                        val byte = hex.toIntOrNull(16) ?: return null
                        out += byte.toByte()
                        i += 3
                    }
                    else -> { out += c.toString().encodeToByteArray().toList(); i++ }
                }
            }
            return out.toByteArray().decodeToString()
        }

    }
}
