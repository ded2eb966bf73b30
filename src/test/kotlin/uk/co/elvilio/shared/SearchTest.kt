/*
 * Checks searchMatch: every whitespace-separated word must occur in some field, ignoring case,
 * where * spans any run and ? exactly one character; a blank query matches.
 */
package uk.co.elvilio.shared

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class SearchTest {
    @Test fun everyWordMatchesSomeFieldIgnoringCaseWithGlobs() {
        val hit = { q: String -> searchMatch(q, "Ann Smith", null, "Front DOOR (a.b)") }
        assertEquals(
            listOf(true, true, true, false, true, true, false, true, false),
            listOf("  ", "smith  door", "ANN front", "ann back", "sm*h", "sm?th", "s?th", "(a.b)", "a?b*x").map(hit),
        )
        // The dot is taken literally.
        assertFalse(searchMatch("a.b", "axb"))
    }
}
