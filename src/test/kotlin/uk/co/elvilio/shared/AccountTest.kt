/*
 * Checks that Account.lockS gives the smallest lockS set among the accounts, skipping nulls.
 */
package uk.co.elvilio.shared

import org.junit.Assert.assertEquals
import org.junit.Test

class AccountTest {
    private fun acct(lockS: Int?) = Account("a", "https://srv.example", "p", "ann", lockS = lockS)

    @Test fun lockSIsTheShortestSetTimeoutElseTheDefault() {
        // For example, [120, null, 600] gives 120, while only nulls or no accounts at all give
        // 300.
        assertEquals(listOf(120, 300, 300),
            listOf(listOf(acct(120), acct(null), acct(600)), listOf(acct(null)), emptyList()).map { Account.lockS(it) })
    }
}
