/*
 * Turns a shared secret and a time in seconds into a one-time code: base32 decodes a typed secret
 * into key bytes, and code hashes the time-step counter with hmacSha1, then truncates the result
 * to a decimal string.
 */
package uk.co.elvilio.shared

/**
 * RFC 6238 time-based one-time passwords, using HMAC-SHA1 with a 30-second period by
 * default.
 */
object Totp {

    fun code(secret: ByteArray, time: Long, digits: Int = 6, period: Int = 30): String {
        var counter = time / period

        // Counter goes big-endian into 8 bytes, lowest byte last.
        val msg = ByteArray(8)
        for (i in 7 downTo 0) {
            msg[i] = (counter and 0xFF).toByte()
            counter = counter shr 8
        }

        val mac = hmacSha1(secret, msg)
        // Low 4 bits of the last MAC byte give an offset 0–15, so off+3 stays inside a 20-byte
        // SHA-1 MAC.
        val off = mac[mac.size - 1].toInt() and 0xF
        // Top bit is masked so the 31-bit value stays non-negative before the modulo.
        val bin =
            (mac[off].toInt() and 0x7F shl 24) or
            (mac[off + 1].toInt() and 0xFF shl 16) or
            (mac[off + 2].toInt() and 0xFF shl 8) or
            (mac[off + 3].toInt() and 0xFF)

        var mod = 1
        repeat(digits) { mod *= 10 }
        return (bin % mod).toString().padStart(digits, '0')
    }

    /**
     * E.g. time 95, period 30: 95 % 30 = 5, so 25 left.
     */
    fun secondsLeft(time: Long, period: Int = 30): Int = (period - (time % period)).toInt()

    /** RFC 4648 base32; spaces, dashes and padding are skipped. */
    fun base32(text: String): ByteArray {
        val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
        var buffer = 0
        var bits = 0
        val out = ArrayList<Byte>()
        for (raw in text.uppercase()) {
            when (raw) {
                ' ', '-', '=' -> continue
            }
            val v = alphabet.indexOf(raw)
            require(v >= 0) { "not a base32 secret" }
            buffer = (buffer shl 5) or v
            bits += 5
            // A byte is emitted once 8 bits are buffered; fewer than 8 bits left at the end are
            // dropped.
            if (bits >= 8) {
                bits -= 8
                out.add(((buffer shr bits) and 0xFF).toByte())
            }
        }
        return out.toByteArray()
    }
}
