package uk.co.elvilio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
private fun LazyItemScope.PagedListFooter(paged: Paged, onward: String, noun: String, ui: Ui) {
    Row(
        Modifier.fillMaxWidth()
            .padding(horizontal = Scale.sp4 + Scale.sp1, vertical = Scale.sp3),
        horizontalArrangement = Arrangement.spacedBy(Scale.sp3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Order matters: busy is tested before more, so while a page is fetching the button is
        // hidden and cannot start a second load.
        when {
            // A page is being fetched: show a spinner and what is loading.
            paged.busy -> {
                // The transparent track leaves only the moving arc visible.
                CircularProgressIndicator(
                    Modifier.size(18.dp),
                    strokeWidth = 2.dp,
                    color = LocalTokens.current.muted,
                    trackColor = Color.Transparent,
                )
                Small("Fetching $onward $noun…")
            }

            // More to come: the next page loads on a button press.
            paged.more -> {
                // Keyed on ui and paged, so the click lambda survives recomposition and is rebuilt
                // only when either changes; the fetch runs in ui.scope.
                val pull = remember(ui, paged) { { ui.scope.launchIn { loadNextPage(paged, ui) } } }
                OutlinedButton(onClick = pull) {
                    OnwardLabel(onward)
                }
            }

            // Last page reached: say how many there are.
            else -> Small("That is all of them: ${paged.rows.size} $noun.")
        }
    }
}
