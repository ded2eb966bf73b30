package uk.co.elvilio.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier

/** How much room the window offers. */
data class Layout(
    /** Room for a navigation rail in place of the bottom bar. */
    val rail: Boolean = false,
    /** Room for list and detail side by side. */
    val twoPane: Boolean = false,
)

/** The window's room, set by the activity. */
val LocalLayout = staticCompositionLocalOf { Layout() }

/** A list with the chosen item's detail beside it. */
@Composable
fun TwoPanes(modifier: Modifier = Modifier, list: @Composable () -> Unit, detail: @Composable () -> Unit) {
    Row(modifier.fillMaxSize()) {
        Box(Modifier.weight(2f).fillMaxHeight()) { list() }
        VerticalDivider(color = LocalTokens.current.line)
        Box(Modifier.weight(3f).fillMaxHeight()) { detail() }
    }
}
