/*
 * Checks Me.can, which decides a permission for a site id (null for none), and canAny, which holds
 * when any of its bar-separated names passes can.
 */
package uk.co.elvilio.shared

import org.junit.Assert.assertEquals
import org.junit.Test

class MeTest {
    private val me = Me(
        permissions = listOf("doors:open", "audit:read"),
        sitePermissions = mapOf("*" to listOf("events:read", "people:write"), "3" to listOf("locks:set", "rules:read", "people:read")),
        tenantWide = listOf("audit:read", "doors:open", "locks:set"),
        tenantOnly = listOf("people:write", "rules:read"),
    )

    /**
     * Worked cases from the fixture: people:read is listed only for site 3, so site 4 and null
     * fail. rules:read fails at 3 because it is tenant-only. locks:set fails at 3 because it is
     * tenant-wide and missing from the flat list. With only a flat list, the site is ignored.
     */
    @Test fun canFollowsTheSitePermissions() {
        val flat = Me(permissions = listOf("doors:open"))
        assertEquals(listOf(true, false), listOf(flat.can("doors:open", 7), flat.can("rules:read", null)))
        // "*" grants everywhere, tenant-only beats a site grant, tenant-wide follows the flat list, else the site decides.
        assertEquals(
            listOf(true, true, true, false, true, false, true, false, false),
            listOf(me.can("events:read", null), me.can("people:write", 9), me.can("doors:open", null),
                me.can("rules:read", 3), me.can("audit:read", 9), me.can("locks:set", 3),
                me.can("people:read", 3), me.can("people:read", 4), me.can("people:read", null)),
        )
    }

    @Test fun canAnyHoldsWhenOneOfTheBarSeparatedPermissionsHolds() {
        assertEquals(listOf(true, true, false),
            listOf(me.canAny("rules:read|doors:open", 9), me.canAny("nope|events:read", null), me.canAny("rules:read|nope", 3)))
    }
}
