package uk.co.elvilio.app.ui

import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.io.IOException
import java.nio.channels.UnresolvedAddressException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import uk.co.elvilio.app.Graph
import uk.co.elvilio.app.MainActivity
import uk.co.elvilio.app.NotConfirmedException
import uk.co.elvilio.app.Shortcuts
import uk.co.elvilio.app.widget.WidgetSpec
import uk.co.elvilio.shared.Account
import uk.co.elvilio.shared.ApiException
import uk.co.elvilio.shared.OfflineException
import uk.co.elvilio.shared.PairLink
import uk.co.elvilio.shared.PhoneRemovedException
import uk.co.elvilio.shared.Session
import uk.co.elvilio.shared.elvilioJson

/** Navigation and shared UI state for the activity's screens. */
class Ui(val activity: MainActivity, val graph: Graph, val scope: CoroutineScope) {

    val stack = mutableStateListOf<Screen>(Screen.Accounts)
    val snackbar = SnackbarHostState()
    val contexts = mutableStateMapOf<String, AccountCtx>()
    var notice by mutableStateOf<String?>(null)

    /** A pair link waiting to be handled. */
    var pendingPair by mutableStateOf<PairLink?>(null)

    /** An item waiting to be opened. */
    data class Open(val account: String, val kind: String, val id: String, val site: String?)
    var pendingOpen by mutableStateOf<Open?>(null)
    var widgetAsk by mutableStateOf<WidgetSpec?>(null)
    val wantSite = HashMap<String, String>()

    /**
     * With exactly one organisation, its home opens above the account list, so going back still
     * reaches the list.
     */
    init { Account.orgs(graph.store.list()).singleOrNull()?.let { stack.add(Screen.Home(it.id)) } }

    fun go(s: Screen) { stack.add(s) }

    /**
     * The root screen is never popped; false tells the caller nothing was removed.
     */
    fun back(): Boolean = (stack.size > 1).also { if (it) stack.removeAt(stack.size - 1) }

    fun home(vararg then: Screen) { stack.clear(); stack.add(Screen.Accounts); stack.addAll(then) }

    fun say(message: String) {
        // Dismisses the current message so the new one shows at once instead of waiting in the
        // queue.
        scope.launch { snackbar.currentSnackbarData?.dismiss(); snackbar.showSnackbar(message) }
    }

    /** Plain words for whatever failed. Unexpected failures are logged. */
    fun words(e: Throwable): String {
        // Expected statuses die quietly; surprises are recorded
        if (e !is ApiException && e !is NotConfirmedException) Log.w("elvilio", "failed", e)
        return wordsOf(e)
    }

    private fun wordsOf(e: Throwable): String = when {
        e is ApiException || e is PhoneRemovedException || e is NotConfirmedException ->
            e.message ?: "Refused"
        e is OfflineException || e is IOException || e is UnresolvedAddressException ->
            "Can't reach the server just now. Check the phone's connection and try again."
        e is SerializationException ->
            "The server's answer wasn't understood. This app may need updating."
        else -> e.message ?: e.toString()
    }

    /** A revoked phone clears the account and goes home with the notice. */
    fun removed(e: PhoneRemovedException) {
        forget(e.account.id)
        notice = e.message; home()
    }

    /** Drops an account this phone no longer holds: its session, its loaded context and the launcher shortcuts. */
    fun forget(id: String) {
        graph.sessions.forget(id); contexts.remove(id)
        Shortcuts.clear(activity)
    }

    /** Drive one screen operation behind its busy flag. A revoked phone goes home with the
     * notice; a failure becomes [onError] (defaulting to a snackbar). [onDone] holds the
     * success-only trailing work, never reached on a removed phone or a failure. A
     * "stepup_required" refusal on a [session] runs a step-up and, if that succeeds, re-runs
     * the block once; otherwise the refusal stands. */
    fun act(
        session: Session? = null,
        done: String? = null,
        busy: ((Boolean) -> Unit)? = null,
        onError: ((String) -> Unit)? = null,
        onDone: () -> Unit = {},
        block: suspend () -> Unit,
    ) {
        scope.launch {
            busy?.invoke(true)
            try {
                try {
                    block()
                } catch (e: ApiException) {
                    // Step-up required: prove again and re-run once.
                    if (e.code == "stepup_required" && session != null && stepUp(session)) block()
                    else throw e
                }
                // Reached only after the block, or its single re-run, succeeds.
                done?.let(::say); onDone()
            } catch (e: CancellationException) {
                throw e
            } catch (e: PhoneRemovedException) {
                removed(e)
            } catch (e: Exception) {
                onError?.invoke(words(e)) ?: say(words(e))
            } finally {
                // Runs on success, failure and cancellation alike, so the busy flag is always
                // cleared.
                busy?.invoke(false)
            }
        }
    }

    /** Run a step-up: start it, answer its approval, then wait for the outcome. False means the
     * caller's original refusal stands. */
    private suspend fun stepUp(session: Session): Boolean {
        val start = session.stepUpStart()
        // The approval is answered from the approver's session when there is one, else from this one.
        val onPhone = approverOf(session.account)?.let { graph.sessions.of(it) } ?: session
        // Looked up once now, then up to five more times at 400 ms apart, so about 2 s at most
        // before giving up.
        var approval = onPhone.approvals().firstOrNull { it.id == start.approval }
        // The approval may not be listed yet: look again a few times.
        repeat(5) {
            if (approval == null) { delay(400); approval = onPhone.approvals().firstOrNull { it.id == start.approval } }
        }
        val match = approval ?: return false
        onPhone.answer(match, start.number, activity.locker)
        // Wait on the outcome, up to five checks.
        repeat(5) { if (session.stepUpWait(start.approval)) return true }
        return false
    }

    /** The account this one decides from, when it is linked to another; null otherwise. */
    fun approverOf(account: Account): Account? =
        account.accountOf?.let(graph.store::get)

    /** Open a web route in the browser through the account's session; a relative link gets the
     * account's origin. The chosen site is added when the account has more than one. */
    fun openInBrowser(ctx: AccountCtx, hash: String) = act(block = {
        val h = ctx.siteId?.takeIf { ctx.sites.size > 1 }
            ?.let { "$hash${if ("?" in hash) "&" else "?"}site=$it" } ?: hash
        val url = ctx.session.webLink(h).let { if (it.startsWith("/")) ctx.account.origin + it else it }
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    })

    /** Home pages are per-site: picking one is remembered on the account. */
    fun chooseSite(ctx: AccountCtx, site: Int) {
        // Set in memory even when the account is no longer stored, in which case nothing is saved.
        ctx.siteId = site
        graph.store.get(ctx.account.id)?.let {
            graph.store.save(it.copy(site = site))
        }
    }

    /** A site given as id or name, resolved against the loaded sites: numeric id first, then
     * name match. */
    fun siteOf(ctx: AccountCtx, site: String?): Int? {
        // Null, unparseable, or non-primitive input (an object or array) resolves to null.
        val el = site?.let { runCatching { elvilioJson.parseToJsonElement(it) }.getOrNull() } as? JsonPrimitive ?: return null
        // An id wins over a name, so "3" picks site 3 when it exists and otherwise tries a site
        // named "3".
        el.intOrNull?.let { n -> if (ctx.sites.any { it.id == n }) return n }
        return ctx.sites.firstOrNull { it.name == el.content }?.id
    }
}
