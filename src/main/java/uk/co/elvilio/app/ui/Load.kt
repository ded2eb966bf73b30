package uk.co.elvilio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** Where a retrieval stands, and therefore what a screen has to show. */
sealed interface Load<out T> {
    /**
     * Neither value nor failure yet, so Loader.value gives null here.
     */
    data object Loading : Load<Nothing>

    /** The retrieval succeeded, with its value. */
    data class Ready<T>(val value: T) : Load<T>

    /** The retrieval failed for this reason. */
    data class Failed(val message: String) : Load<Nothing>
}

/** A spinner while [load] runs, its failure with a retry, else [content] with the value. */
@Composable
fun <T> Loaded(load: Loader<T>, modifier: Modifier = Modifier, content: @Composable (T) -> Unit) {
    when (val s = load.state) {
        is Load.Ready -> Box(modifier) { content(s.value) }
        else -> LoadPending(s, modifier, load.refresh)
    }
}

/** A spinner while [state] is loading, or its failure with [retry]; nothing once it is ready. */
@Composable
fun LoadPending(state: Load<*>, modifier: Modifier, retry: () -> Unit) {
    when (state) {
        is Load.Loading -> Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(Modifier.size(24.dp), color = LocalTokens.current.muted, strokeWidth = 2.dp, trackColor = Color.Transparent)
        }
        is Load.Failed -> Column(
            modifier.fillMaxSize().padding(Scale.sp5),
            verticalArrangement = Arrangement.spacedBy(Scale.sp3, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(state.message, color = LocalTokens.current.bad, textAlign = TextAlign.Center)
            OutlinedButton(onClick = retry) { retryLabel() }
        }
        is Load.Ready -> {}
    }
}
