package uk.co.elvilio.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import uk.co.elvilio.shared.AuditFacets
import uk.co.elvilio.shared.AuditFilter

/** Filter bar of the audit screen: who, what, until-when and from-where pills. */
@Composable fun RowScope.AuditFilterBarContent(ctx: AccountCtx, context: Context, filter: MutableState<AuditFilter>, pickWho: MutableState<Boolean>, facets: Loader<AuditFacets>, set: (AuditFilter) -> Unit, what: List<Pair<String, String>>, pickWhat: MutableState<Boolean>, pickAddress: MutableState<Boolean>) {
    Box(contentAlignment = Alignment.TopStart) {
        // An empty account means no who-filter. The pill is highlighted only while an account is
        // set, and accountNot changes the wording to "is not".
        FilterPill(if (filter.value.account.isEmpty()) "Anyone" else "Who " + (if (filter.value.accountNot) "is not" else "is") + " " + filter.value.account, filter.value.account.isNotEmpty()) { pickWho.value = true }
        // The menu is open only while pickWho is true, and dismissing it just clears that flag
        // without changing the filter.
        DropdownMenu(pickWho.value, { pickWho.value = false }) {
            WhoMenu(facets, filter, set, pickWho)
        }
    }
    Box(contentAlignment = Alignment.TopStart) {
        // The label comes from the matching (code, label) pair in what. An action code that is not
        // in the list is shown as-is.
        FilterPill(if (filter.value.action.isEmpty()) "Anything" else "What " + (if (filter.value.actionNot) "is not" else "is") + ": " + (what.firstOrNull { it.first == filter.value.action }?.second ?: filter.value.action), filter.value.action.isNotEmpty()) { pickWhat.value = true }
        DropdownMenu(pickWhat.value, { pickWhat.value = false }) {
            auditFilterMenuContent(what, filter, set, pickWhat)(this)
        }
    }
    // Jump pill: picking a date-time shows entries up to it, clearing drops the limit.
    JumpPill(filter.value.until?.minus(60), false, ctx.fmt, { pickDateTime(context, ctx.fmt.zoneId, System.currentTimeMillis() / 1000, true) { t -> set(filter.value.copy(until = t + 60)) } }, { set(filter.value.copy(until = null)) })
    // Address filter pill: a tap clears the address when one is set, otherwise opens the address picker.
    FilterPill(if (filter.value.address.isEmpty()) "From anywhere" else "From ${filter.value.address}  ✕", filter.value.address.isNotEmpty()) {
        if (filter.value.address.isNotEmpty()) set(filter.value.copy(address = "")) else pickAddress.value = true
    }
}
