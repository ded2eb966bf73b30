package uk.co.elvilio.shared

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Returns the 20-byte HMAC-SHA1 of data under the raw key.
 */
fun hmacSha1(key: ByteArray, data: ByteArray): ByteArray {
    val mac = Mac.getInstance("HmacSHA1")
    mac.init(SecretKeySpec(key, "HmacSHA1"))
    return mac.doFinal(data)
}

/**
 * Integer division truncates: 1999 ms gives 1.
 */
fun epochSeconds(): Long = System.currentTimeMillis() / 1000

/** An ISO-8601 time with its offset ("2026-01-02T12:34:56Z") as epoch seconds, or null if it doesn't parse. */
fun parseIsoSeconds(s: String): Long? = runCatching { java.time.OffsetDateTime.parse(s).toEpochSecond() }.getOrNull()
