/*
 * Draws the header item of the home list: the app mark or the tenant logo, the user's name, the
 * current site, and a site picker when there is a choice of sites. The class is a composable
 * function that is called with a LazyItemScope, and it reads everything from the AccountCtx it
 * holds. The picker's open flag lives in a MutableState owned by the caller. The button sets it to
 * true, and both dismissing the menu and choosing a site set it back to false. Choosing a site
 * first hands the id to ui.chooseSite and then closes the menu.
 */
package uk.co.elvilio.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Because it implements the function type itself, an instance can be passed anywhere a composable
 * taking a LazyItemScope is expected.
 */
internal class HomeItemContent(
    private val ctx: AccountCtx,
    private val tokens: Tokens,
    private val pickSite: MutableState<Boolean>,
    private val ui: Ui,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        with(scope) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = Scale.sp4, top = Scale.sp4, end = Scale.sp4),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Scale.sp3),
            ) {
                // Avatar slot. Default mode shows the app's
                // own mark; "instead" mode swaps it for
                // the tenant's logo.
                if (ctx.logo == null || ctx.brand?.logoMode != "instead") {
                    // Both the mark and the logo appear when a logo exists and logoMode is
                    // anything other than "instead", including null. With a null logo only the
                    // mark shows, and with logoMode "instead" only the logo shows.
                    ElvilioMark(40.dp)
                }
                // ContentScale.Fit keeps the logo's aspect ratio inside a 40dp height and at most
                // 120dp of width.
                ctx.logo?.let { logo ->
                    Image(
                        bitmap = logo,
                        contentDescription = null,
                        contentScale = ContentScale.Fit,
                        modifier = Modifier
                            .height(40.dp)
                            .widthIn(max = 120.dp)
                            .clip(RoundedCornerShape(Scale.rSm)),
                    )
                }
                // The weight gives this column all the width left over, so long names are cut with
                // an ellipsis instead of pushing the picker out of the row.
                Column(Modifier.weight(1f)) {
                    // The username is used only when display is exactly empty, so a display name
                    // made only of spaces is still shown.
                    Text(
                        text = ctx.me.display.ifEmpty { ctx.me.username },
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // A null site shows the fixed "No site" text instead of a site name.
                    Text(
                        text = ctx.site?.let { "Working at ${it.name}" } ?: "No site",
                        style = MaterialTheme.typography.bodySmall,
                        color = tokens.muted,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Site picker, only shown when there is
                // more than one site to choose from.
                if (ctx.sites.size > 1) {
                    // The Box wraps the button so the dropdown opens next to it.
                    Box {
                        OutlinedButton(onClick = { pickSite.value = true }) {
                            Text("Site")
                        }
                        DropdownMenu(
                            expanded = pickSite.value,
                            onDismissRequest = { pickSite.value = false },
                        ) {
                            // Choosing a site remembers it on the account and closes the menu in the
                            // same click.
                            ctx.sites.forEach { s ->
                                DropdownMenuItem(
                                    text = {
                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                            // The check is chosen by comparing each site's id with
                                            // ctx.siteId rather than with ctx.site. Unselected
                                            // rows get two spaces so their names stay roughly in
                                            // line with the ticked one.
                                            Text(
                                                text = if (s.id == ctx.siteId) "✓ " else "  ",
                                                Modifier.padding(end = Scale.sp1),
                                            )
                                            Text(s.name)
                                        }
                                    },
                                    onClick = {
                                        ui.chooseSite(ctx, s.id)
                                        pickSite.value = false
                                    },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
