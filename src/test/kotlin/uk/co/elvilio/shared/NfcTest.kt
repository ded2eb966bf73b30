/*
 * Checks Nfc.number on a colon-separated UID: a null or blank format acts as first4, -rev reverses
 * the byte order, and the hex comes out uppercase.
 */
package uk.co.elvilio.shared

import org.junit.Assert.assertEquals
import org.junit.Test

class NfcTest {
    @Test fun numberTakesTheFirstOrLastBytesAndReversesOnRev() {
        val uid = "04:a1:B2:c3:d4:e5:f6"
        assertEquals(
            listOf("04A1B2C3", "04A1B2C3", "04A1B2C3", "B2A104", "C3D4E5F6", "F6E5D4", "04A1B2C3D4E5F6", "F6E5D4C3B2A104"),
            listOf(null, "", "first4", "first3-rev", "last4", "last3-rev", "all", "all-rev").map { Nfc.number(uid, it) },
        )
    }
}
