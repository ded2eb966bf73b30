package uk.co.elvilio.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File

/**
 * The list-screen toolkit: the row pieces that repeat on every list, and the copy
 * conventions.
 *
 * The mechanics are one surface per concern: [copyText]/[copyLine] own the clipboard,
 * [HoldRow] is the universal long-press menu, and [FilterBar] scrolls horizontally so
 * filter pills never wrap to two lines.
 */

/** Filter textfield for lists: just that, a textfield — chips sit under it via [FilterBar]. */
@Composable
fun ListSearch(value: String, onChange: (String) -> Unit, label: String, modifier: Modifier = Modifier) {
    OutlinedTextField(value, onChange, singleLine = true,
        placeholder = { Text(" ", maxLines = 1) },
        modifier = modifier.fillMaxWidth().padding(start = Scale.sp4, end = Scale.sp4, top = Scale.sp3),
        label = { Text(label) },
        trailingIcon = if (value.isNotEmpty()) {
            { IconButton({ onChange("") }) { Icon(Icons.Default.Clear, "Clear") } } } else null)
}

/**
 * The app's filter row: horizontally scrollable so several filters never wrap to a
 * second line. At narrowing ≥ 2 a leading "Clear all ✕" pill joins the row; callers
 * emit their [FilterPill]s and pickers inside [content].
 */
@Composable
fun FilterBar(
    narrowing: Int,
    onClearAll: () -> Unit,
    content: @Composable RowScope.() -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
            .padding(start = Scale.sp4, end = Scale.sp4, top = Scale.sp1),
        horizontalArrangement = Arrangement.spacedBy(Scale.sp2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // "Clear all" appears only when two or more filters narrow the list. A single filter is
        // cleared through its own pill. It comes before content() so it stays the leftmost item.
        if (narrowing >= 2) FilterPill("Clear all  ✕", false, onClearAll)
        content()
    }
}

/** The shared count line with optional [extra] items on the trailing edge. */
@Composable
fun ListCount(text: String, extra: @Composable RowScope.() -> Unit = {}) {
    Row(Modifier.fillMaxWidth().padding(start = Scale.sp4 + Scale.sp1, top = Scale.sp2,
        end = Scale.sp4, bottom = Scale.sp1), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Scale.sp3)) {
        // The weight pushes the extra items to the trailing edge.
        Small(text, modifier = Modifier.weight(1f))
        extra()
    }
}

/** Renders an active note — the tone-coloured inline note card with a dismiss ✕ and,
 *  when the note has copy text, a selectable copy line with its own "Copy" button. */
@Composable
fun ListNote(note: ListNoteText?, onHide: () -> Unit) {
    // A null note renders nothing, so callers can pass their note state straight through.
    note ?: return
    val ctx = LocalContext.current
    Panel(Modifier.fillMaxWidth().padding(start = Scale.sp4, end = Scale.sp4, top = Scale.sp2)) {
        Row(Modifier.padding(start = Scale.sp4, top = Scale.sp2, bottom = Scale.sp2),
            verticalAlignment = Alignment.Top) {
            // The weighted column keeps the dismiss button pinned to the trailing edge, whatever
            // the length of the text.
            Column(Modifier.weight(1f).padding(top = Scale.sp1), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(note.title, color = toneColor(note.tone))
                if (note.text.isNotEmpty()) Small(note.text)
                // The copy button sits inside the weighted column, directly after its own text.
                note.copy?.let { c ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The weight lets long copy text take the remaining width and wrap,
                        // keeping the Copy button visible at the end.
                        SelectionContainer(Modifier.weight(1f)) { Text(c) }
                        TextButton({ copyText(ctx, c) }) { Text("Copy") }
                    }
                }
            }
            IconButton(onHide) { Icon(Icons.Default.Close, "Dismiss") }
        }
    }
}

/** The universal row long-press menu: hold opens a menu that copies [copy], followed by
 *  one item per entry in [actions]. Without [onClick], a tap opens the menu too. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun HoldRow(onClick: (() -> Unit)?, copy: () -> String,
            actions: List<RowAction> = emptyList(), content: @Composable (Modifier) -> Unit) {
    // The open state belongs to this row alone, so each row's menu opens independently.
    var open by remember { mutableStateOf(false) }
    val ctx = LocalContext.current
    val haptics = LocalHapticFeedback.current
    Box {
        // When onClick is null, a tap and a long press both open the same menu; only the long
        // press adds haptic feedback.
        content(Modifier.combinedClickable(
            onClick = onClick ?: { open = true },
            onLongClick = { haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                open = true },
            onLongClickLabel = "Copy or more"))
        DropdownMenu(open, { open = false }) {
            // The menu closes before copying, and copy() runs only at click time, so the copied
            // text is whatever the row holds at that moment.
            DropdownMenuItem(text = { Text("Copy") }, onClick = { open = false; copyText(ctx, copy()) })
            actions.forEach { a ->
                DropdownMenuItem(text = { Text(a.label) }, onClick = { open = false; a.run() })
            }
        }
    }
}

/** Clipboard write with the toast convention: API 33+ shows the system "copied" confirm,
 *  older API shows a brief "Copied". */
fun copyText(context: Context, text: String, label: String = "elvilio") {
    val cm = context.getSystemService(ClipboardManager::class.java)
    cm?.setPrimaryClip(ClipData.newPlainText(label, text))
    // API 33 and later show their own clipboard confirmation, so the toast only appears below
    // TIRAMISU; showing it on newer API would confirm the copy twice.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) Toast.makeText(context, "Copied", Toast.LENGTH_SHORT).show()
}

/** Joins the non-blank parts into one copy line: `copyLine(stamp, message)` → "t1 · t2". */
fun copyLine(vararg parts: String?): String = parts.filter { !it.isNullOrBlank() }.joinToString(" · ")

/**
 * Time jump-to-moment pill: tap calls [onPick]; once set, shows "From <time> on" (asc) /
 * "Up to <time>" (desc) + ✕, and a tap calls [onClear]. [at] is formatted with [fmt].
 */
@Composable
fun JumpPill(at: Long?, asc: Boolean, fmt: Fmt, onPick: () -> Unit, onClear: () -> Unit) {
    // A non-null at switches the pill to its selected state, and a tap then clears instead of
    // picking. With asc = true the pill reads "From … on"; otherwise it reads "Up to …".
    FilterPill(if (at != null) if (asc) "From ${fmt.short(at)} on  ✕" else "Up to ${fmt.short(at)}  ✕" else "Jump to a time…",
        at != null, { if (at != null) onClear() else onPick() })
}

/**
 * A list row: [icon], the [title] with [title2] beside it, [content] under them and [detail] at the
 * trailing edge. [onRow] makes the whole row a tap target.
 */
@Composable
fun Line(
    title: String,
    modifier: Modifier = Modifier,
    title2: (@Composable () -> Unit)? = null,
    icon: Int? = null,
    onRow: (() -> Unit)? = null,
    detail: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit = {},
) {
    Row(
        (if (onRow != null) modifier.clickable(onClick = onRow) else modifier).fillMaxWidth()
            .padding(horizontal = Scale.sp4, vertical = Scale.sp3),
        horizontalArrangement = Arrangement.spacedBy(Scale.sp3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon?.let { WebIcon(it, tint = LocalTokens.current.muted) }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(Scale.sp2), verticalAlignment = Alignment.CenterVertically) {
                Text(title, Modifier.weight(1f, fill = false), style = MaterialTheme.typography.titleSmall)
                title2?.invoke()
            }
            content()
        }
        detail?.invoke()
    }
}

/** The rows of [items] as one card, each a joined slice of it; [selected] rows are tinted. */
fun <T> LazyListScope.cardItems(
    items: List<T>,
    key: (T) -> Any,
    selected: (T) -> Boolean = { false },
    content: @Composable (T) -> Unit,
) = itemsIndexed(items, key = { _, it -> key(it) }) { i, it ->
    Box(cardRow(Modifier.padding(horizontal = Scale.sp4), i == 0, i == items.lastIndex, selected(it))) { content(it) }
}

/** One slice of a card of rows: rounded above when [first], below when [last]. */
@Composable
fun cardRow(modifier: Modifier, first: Boolean, last: Boolean, selected: Boolean): Modifier {
    val t = LocalTokens.current
    val top = if (first) Scale.rLg else 0.dp
    val bottom = if (last) Scale.rLg else 0.dp
    val shape = RoundedCornerShape(top, top, bottom, bottom)
    return modifier.fillMaxWidth().clip(shape)
        .background(if (selected) t.tint.compositeOver(t.panel) else t.panel).border(1.dp, t.line, shape)
}

/** What an empty list says instead. */
@Composable
fun EmptyNote(text: String) {
    Text(text, Modifier.fillMaxWidth().padding(Scale.sp4), color = LocalTokens.current.muted, textAlign = TextAlign.Center)
}

/** A check that found nothing wrong. */
@Composable
fun AllClear(text: String) = Small(text, Tone.OK)

/** Shares [csv] as the file [name].csv through the app's exports provider. */
fun shareCsv(ui: Ui, name: String, csv: String) {
    val file = File(ui.activity.cacheDir, "exports").apply { mkdirs() }.resolve("$name.csv").apply { writeText(csv) }
    val uri = FileProvider.getUriForFile(ui.activity, "uk.co.elvilio.app.exports", file)
    val send = Intent(Intent.ACTION_SEND).setType("text/csv").putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    ui.activity.startActivity(Intent.createChooser(send, "$name.csv"))
}
