package uk.co.elvilio.app.ui

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uk.co.elvilio.shared.PhoneRemovedException
import uk.co.elvilio.shared.Whose

// Looks up who a number belongs to. A number without a "type:" prefix gets
// the configured type (or "WG") put in front of it before the lookup.
private fun whoseLook(
    setup: Loader<Pair<String, String>>, ui: Ui,
    last: MutableState<String>, error: MutableState<String?>, busy: MutableState<Boolean>,
    ctx: AccountCtx, answer: MutableState<Whose>, token: MutableState<String>,
    number: String,
) {
    val prefix = setup.value?.second ?: "WG"
    last.value = number
    error.value = null
    // Any colon counts as a type prefix, so "12345" with prefix "WG" becomes "WG:12345", but "x:1"
    // is sent unchanged.
    val q = if (':' in number) number else "$prefix:$number"
    ui.scope.launchLook(ui, { busy.value = it }, { error.value = it }) {
        answer.value = ctx.admin.whose(q)
        // Set only after whose returns, so a failed lookup leaves answer and token at their
        // previous values.
        token.value = q
    }
}

// Runs a lookup in this scope, reporting busy and error states and handing
// removal of the phone to the ui. Cancellation is passed on untouched.
fun CoroutineScope.launchLook(
    ui: Ui,
    busy: (Boolean) -> Unit,
    error: (String?) -> Unit,
    block: suspend () -> Unit,
) {
    launch {
        busy(true)
        // The error is cleared only when the block finishes without throwing.
        try { block(); error(null) }
        catch (c: CancellationException) { throw c }
        catch (e: PhoneRemovedException) { ui.removed(e) }
        catch (e: Exception) { error(ui.words(e)) }
        finally { busy(false) }
    }
}
