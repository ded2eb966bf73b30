/*
 * Checks how AuditFilter builds its query. A Not flag prefixes the value with an escaped "!", and
 * values are trimmed and percent-escaped. A blank address or q is left out. before keeps until,
 * while after replaces it, and exportQuery drops the limit and is empty when nothing is set.
 */
package uk.co.elvilio.shared

import org.junit.Assert.assertEquals
import org.junit.Test

class AuditFilterTest {
    private val f = AuditFilter(account = "ann b", accountNot = true, action = "door.open", actionNot = true,
        address = " a@b.example ", q = " x&y ", until = 99)

    @Test fun queryCarriesEachFilterNegatedAndEscaped() {
        assertEquals("limit=20&account=%21ann%20b&address=a%40b.example&action=%21door.open&q=x%26y&until=99", f.query(20))
        assertEquals("limit=20&account=ann&action=door.open", AuditFilter(account = "ann", action = "door.open", address = " ", q = " ").query(20))
    }

    @Test fun afterCursorReplacesUntilAndExportDropsTheLimit() {
        assertEquals("limit=5&until=99&before=7", AuditFilter(until = 99).query(5, before = 7))
        assertEquals("limit=5&after=7", AuditFilter(until = 99).query(5, after = 7))
        assertEquals("account=%21ann%20b&address=a%40b.example&action=%21door.open&q=x%26y&until=99", f.exportQuery())
        assertEquals("", AuditFilter().exportQuery())
    }
}
