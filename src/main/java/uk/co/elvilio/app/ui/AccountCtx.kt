/*
 * Bundles one signed-in account's session, identity, site list and optional branding. It tracks
 * the selected site id as Compose state, so screens that read it recompose when it changes. site,
 * admin, can and fmt are all derived from that id on each read, so switching siteId changes the
 * site, the scope and the time zone they use.
 */
package uk.co.elvilio.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import java.time.ZoneId
import uk.co.elvilio.shared.Account
import uk.co.elvilio.shared.Admin
import uk.co.elvilio.shared.Brand
import uk.co.elvilio.shared.Me
import uk.co.elvilio.shared.Session
import uk.co.elvilio.shared.Site

/**
 * The signed-in account: who we are and what we can do, and which site is being looked at.
 */
class AccountCtx(
    val account: Account,
    val session: Session,
    val me: Me,
    val sites: List<Site>,
    site: Int?,
    /** The white-label this instance wears; may be null. */
    val brand: Brand? = null,
    /** Brand artwork as a ready image; may be null. */
    val logo: ImageBitmap? = null,
) {
    /** Changes recompose. */
    var siteId: Int? by mutableStateOf(site)

    /**
     * Null when siteId is null or matches no site in the list.
     */
    val site: Site? get() = sites.firstOrNull { it.id == siteId }
    val admin get() = Admin(session, siteId)

    /** Is this permission held at the effective scope? Drives UI gating. */
    fun can(perms: String): Boolean = me.canAny(perms, siteId)

    // Rebuilt only when the site's time zone changes; an unknown zone falls back to the system one.
    private var made: Pair<String, Fmt>? = null
    val fmt: Fmt
        get() {
            val tz = site?.tz.orEmpty()
            val cached = made
            // The cache key is the raw tz string, so sites sharing a zone reuse one Fmt and only a
            // change of string rebuilds it.
            if (cached != null && cached.first == tz) return cached.second
            val zone = runCatching { ZoneId.of(tz) }.getOrElse { ZoneId.systemDefault() }
            val f = Fmt(zone)
            made = tz to f
            return f
        }
}
