/*
 * Checks Totp.code against the RFC 6238 SHA-1 test vectors at 8 digits, where the 6-digit default
 * gives the last six. It also checks secondsLeft and base32 decoding.
 */
package uk.co.elvilio.shared

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class TotpTest {
    private val secret = "12345678901234567890".encodeToByteArray()

    @Test fun codesMatchRfc6238Sha1Vectors() {
        val times = listOf(59L, 1111111109L, 1111111111L, 1234567890L, 2000000000L, 20000000000L)
        assertEquals(listOf("94287082", "07081804", "14050471", "89005924", "69279037", "65353130"),
            times.map { Totp.code(secret, it, digits = 8) })
        assertEquals("287082", Totp.code(secret, 59))
        // Counts to the next multiple of 30, so a boundary such as 0 or 60 gives a full 30.
        assertEquals(listOf(30, 1, 30), listOf(60L, 59L, 0L).map { Totp.secondsLeft(it) })
    }

    @Test fun base32DecodesSkippingSpacesDashesAndPadding() {
        assertArrayEquals(secret, Totp.base32("gezd-gnbv gy3t qojq gezd gnbv gy3t qojq"))
        assertArrayEquals("f".encodeToByteArray(), Totp.base32("MY======"))
        // 1 is outside the base32 alphabet, so decoding throws.
        assertThrows(IllegalArgumentException::class.java) { Totp.base32("MZXW1") }
    }
}
