package uk.co.elvilio.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import uk.co.elvilio.shared.PhoneRemovedException

/**
 * Runs [load] while the caller is composed, again whenever [keys] change, and every [every] ms
 * when given; [Loader.refresh] runs it again at once and speaks its failure.
 */
@Composable
fun <T> rememberLoad(ui: Ui, vararg keys: Any?, every: Long? = null, load: suspend () -> T): Loader<T> {
    val current = rememberUpdatedState(load)
    val state = remember(*keys) { mutableStateOf<Load<T>>(Load.Loading) }
    val asked = remember(*keys) { mutableStateOf(false) }
    val runs = remember(*keys) { mutableIntStateOf(0) }
    LaunchedEffect(*keys, runs.intValue) { loadLoop(ui, every, current, state, asked) }
    return Loader(state.value, remember(*keys) { { asked.value = true; runs.intValue++ } })
}

/**
 * The load + poll loop behind [rememberLoad]: a session revoked mid-fetch is
 * handed to [Ui.removed], and any other failure becomes Failed until the
 * first successful load; after that it is only reported when the user asked
 * for the load.
 */
internal suspend fun <T> loadLoop(
    ui: Ui,
    everyMs: Long?,
    current: State<suspend () -> T>,
    state: MutableState<Load<T>>,
    asked: MutableState<Boolean>,
) {
    while (true) {
        try {
            state.value = Load.Ready(current.value())
        } catch (e: CancellationException) {
            // This must come before the Exception branch, or cancellation would be swallowed and
            // the loop would keep fetching.
            throw e // scope left, screen gone
        } catch (e: PhoneRemovedException) {
            // The state is left unchanged here; a polling loop still retries after the delay.
            ui.removed(e)
        } catch (e: Exception) {
            // Before the first successful load the failure replaces the
            // screen; afterwards the loaded content stays and the error is
            // only spoken when the user asked for this load.
            if (state.value !is Load.Ready) state.value = Load.Failed(ui.words(e))
            else if (asked.value) ui.say(ui.words(e))
        }
        // Cleared after every attempt, so only the load the user asked for reports errors and
        // later polls stay silent.
        asked.value = false
        if (everyMs == null) break
        delay(everyMs)
    }
    if (everyMs == null) awaitCancellation() // a one-shot load stays suspended until the scope is cancelled
}
