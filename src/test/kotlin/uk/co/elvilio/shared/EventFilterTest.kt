/*
 * Checks EventFilter's query: Not flags prefix an escaped "!", values are trimmed and
 * percent-escaped, result "granted" goes as outcome, and asc adds order=asc.
 */
package uk.co.elvilio.shared

import org.junit.Assert.assertEquals
import org.junit.Test

class EventFilterTest {
    private val f = EventFilter(node = "n/1", nodeNot = true, door = 5, doorNot = true, reader = "in 1", person = "Ann B",
        personNot = true, result = "granted", q = "  a&b ", card = "C 1", asc = true, since = 10, until = 20)

    @Test fun queryCarriesEachFilterNegatedAndEscaped() {
        assertEquals("limit=50&node=%21n%2F1&door=%215&reader=in%201&person=%21Ann%20B&outcome=granted&q=a%26b&card=C%201&order=asc&since=10&until=20",
            f.query(50))
        // A single result goes as result; a reader without a door, a blank q and an empty card go nowhere.
        assertEquals("limit=5&person=Ann&result=DENY_EXPIRED",
            EventFilter(reader = "in", person = "Ann", result = "DENY_EXPIRED", q = "  ", card = "").query(5))
    }

    @Test fun pagingCursorsReplaceUntilAndExportLeavesOutCardAndPaging() {
        // before keeps until alongside it; after replaces until but keeps since, and the colon in
        // the cursor is escaped as %3A.
        assertEquals("limit=1&until=20&before=x%3Ay", EventFilter(until = 20).query(1, before = "x:y"))
        assertEquals("limit=1&since=10&after=x%3Ay", EventFilter(since = 10, until = 20).query(1, after = "x:y"))
        // The export carries every filter but card, and no limit or cursor.
        assertEquals("node=%21n%2F1&door=%215&reader=in%201&person=%21Ann%20B&outcome=granted&q=a%26b&since=10&until=20", f.exportQuery())
        assertEquals("", EventFilter().exportQuery())
    }
}
