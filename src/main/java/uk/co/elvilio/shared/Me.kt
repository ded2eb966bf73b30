/*
 * Holds a user's profile and permission lists, decoded with kotlinx.serialization, and answers
 * permission questions against the flat, per-site and tenant lists. Every field has a default, so
 * absent JSON keys still decode.
 */
package uk.co.elvilio.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Me(
    val username: String = "",
    val display: String = "",
    val source: String = "",
    val permissions: List<String> = emptyList(),
    @SerialName("site_permissions") val sitePermissions: Map<String, List<String>>? = null,
    @SerialName("tenant_wide_permissions") val tenantWide: List<String> = emptyList(),
    @SerialName("tenant_only_permissions") val tenantOnly: List<String> = emptyList(),
    @SerialName("server_version") val serverVersion: String = "",
) {
    /** Without site permissions the flat list decides; otherwise "*" grants everywhere. */
    fun can(perm: String, site: Int?): Boolean {
        val sp = sitePermissions ?: return permissions.contains(perm)
        if (sp["*"].orEmpty().contains(perm)) return true
        // A tenant-only permission is refused here even when the flat list holds it; only a "*"
        // grant above lets it through.
        if (perm in tenantOnly) return false
        if (perm in tenantWide) return permissions.contains(perm)
        // Site lists are keyed by the site number as text, so site 12 reads sp["12"]; a null site
        // never matches.
        if (site != null && perm in sp[site.toString()].orEmpty()) return true
        return false
    }

    /**
     * "a|b" passes if can passes for either a or b.
     */
    fun canAny(perms: String, site: Int?): Boolean =
        perms.split('|').any { can(it, site) }

    fun canAt(perm: String, site: Int?): Boolean {
        val sp = sitePermissions ?: emptyMap()
        if (perm in sp["*"].orEmpty()) return true
        if (site != null && perm in sp[site.toString()].orEmpty()) return true
        return false
    }
}
