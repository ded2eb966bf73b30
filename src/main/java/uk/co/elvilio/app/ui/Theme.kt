package uk.co.elvilio.app.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Shapes
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import uk.co.elvilio.app.R
import uk.co.elvilio.shared.Brand

/**
 * Also the light accent, and the fallback when no brand colour applies.
 */
private val BRAND = Color(0xFF0F6E56)

// Light cockpit tokens.
private val LIGHT = Tokens(
    Color(0xFFF5F7F6),
    Color(0xFFFFFFFF),
    Color(0xFF1D2A26),
    Color(0xFF5A6763),
    Color(0xFFDBE3E0),
    Color(0xFF9FB0AA),
    BRAND,
    Color(0xFFFFFFFF),
    Color(0xFF0F6E56),
    Color(0xFFB42318),
    Color(0xFF94570A),
    Color(15, 110, 86, 20),
    Color(15, 60, 45, 15),
    Color(15, 60, 45, 9),
    Color(0xFFFFFFFF),
    dark = false,
)

// Dark cockpit tokens.
private val DARK = Tokens(
    Color(0xFF0E1513),
    Color(0xFF16201D),
    Color(0xFFE3EBE8),
    Color(0xFF9AABA5),
    Color(0xFF263530),
    Color(0xFF4A6158),
    Color(0xFF3FAE8C),
    Color(0xFF06120E),
    Color(0xFF5FCF9F),
    Color(0xFFFF8A80),
    Color(0xFFEF9F27),
    Color(63, 174, 140, 31),
    Color(255, 255, 255, 18),
    Color(255, 255, 255, 8),
    Color(0xFF0E1513),
    dark = true,
)

/** The active tokens. Read from anywhere a colour is needed. */
val LocalTokens = staticCompositionLocalOf { LIGHT }

/** One theme's colours, in the order LIGHT and DARK give them. */
data class Tokens(
    val bg: Color,
    val panel: Color,
    val text: Color,
    val muted: Color,
    val line: Color,
    val lineStrong: Color,
    val accent: Color,
    val accentText: Color,
    val ok: Color,
    val bad: Color,
    val warn: Color,
    val tint: Color,
    val chip: Color,
    val sunken: Color,
    val field: Color,
    val dark: Boolean,
    /** The danger fill behind white text, in both themes. */
    val dangerBg: Color = Color(0xFFB42318),
)

/** Spacing, radii and the control height. */
object Scale {
    val sp1 = 4.dp
    val sp2 = 8.dp
    val sp3 = 12.dp
    val sp4 = 16.dp
    val sp5 = 24.dp
    val rSm = 6.dp
    val rMd = 8.dp
    val rLg = 12.dp
    val ctl = 40.dp
}

/** Text styles used outside the Material scale. */
object Type {
    val heading = type(20, 600, 26)
    val body = type(15, 400, 22)
}

/** What a line of text means, and so its colour. */
enum class Tone { OK, BAD, WARN, MUTED }

@Composable
fun toneColor(tone: Tone): Color {
    val t = LocalTokens.current
    return when (tone) {
        Tone.OK -> t.ok
        Tone.BAD -> t.bad
        Tone.WARN -> t.warn
        Tone.MUTED -> t.muted
    }
}

/** Inter — the body/UI face, bundled as a variable font at five weights. */
@OptIn(ExperimentalTextApi::class)
val Inter = FontFamily(
    listOf(400, 500, 600, 650, 700).map { w ->
        Font(R.font.inter_4_1_latin, FontWeight(w),
            variationSettings = FontVariation.Settings(
                FontVariation.weight(w)))
    }
)

/**
 * All three display roles share one style, as do both large and medium headlines.
 */
private val TYPE = Typography(
    displayLarge = type(28, 650, 34, -0.01),
    displayMedium = type(28, 650, 34, -0.01),
    displaySmall = type(28, 650, 34, -0.01),
    headlineLarge = type(24, 650, 30, -0.01),
    headlineMedium = type(24, 650, 30, -0.01),
    headlineSmall = type(20, 600, 26),
    titleLarge = type(20, 600, 26),
    titleMedium = type(16, 600, 22),
    titleSmall = type(14, 600, 20),
    bodyLarge = type(15, 400, 22),
    bodyMedium = type(14, 400, 20),
    bodySmall = type(13, 400, 18),
    labelLarge = type(14, 600, 20),
    labelMedium = type(12, 500, 16),
    labelSmall = type(11, 600, 16, 0.06),
)

/**
 * Letter spacing is in em, so it scales with size. For example, -0.01 em at 28 sp is -0.28 sp, and
 * 0.06 em at 11 sp is about 0.66 sp.
 */
private fun type(size: Int, weight: Int, line: Int, spacing: Double = 0.0) =
    TextStyle(
        fontSize = size.sp,
        fontWeight = FontWeight(weight),
        fontFamily = Inter,
        letterSpacing = spacing.em,
        lineHeight = line.sp,
    )

/**
 * Medium, large and extraLarge share one radius, so cards, sheets and dialogs round alike.
 */
private val SHAPES = Shapes(
    extraSmall = RoundedCornerShape(Scale.rSm),
    small = RoundedCornerShape(Scale.rMd),
    medium = RoundedCornerShape(Scale.rLg),
    large = RoundedCornerShape(Scale.rLg),
    extraLarge = RoundedCornerShape(Scale.rLg),
)

/** Parses a six-digit hex string, with or without `#`, into an opaque Color. */
private fun parse(hex: String?): Color? {
    // Null, blank or wrong-length input gives null, so the caller keeps the theme's own accent.
    // "#0F6E56" trims to "0F6E56", and 0xFF000000 OR 0x0F6E56 gives the opaque colour 0xFF0F6E56.
    val s = hex?.trim()?.removePrefix("#") ?: return null
    if (s.length != 6) return null
    val v = s.toLongOrNull(16) ?: return null
    // The alpha byte is always forced to FF, so a brand colour can never be translucent.
    return Color(0xFF000000L or v)
}

/**
 * Builds the Material scheme for a set of tokens.
 *
 * The translucent tint and chip tokens are pre-composited over the panel so
 * that Material receives opaque colours. `surfaceTint` is transparent so that
 * elevation does not wash surfaces with the accent.
 */
private fun scheme(t: Tokens): ColorScheme {
    // Material expects opaque container colours. Blending the translucent tokens over the panel
    // here gives a solid colour that looks the same when drawn on a panel.
    val tintOnPanel = t.tint.compositeOver(t.panel)
    val chipOnPanel = t.chip.compositeOver(t.panel)
    // The base scheme supplies every role not overridden below. That is why it must match the dark
    // flag.
    val base = if (t.dark) darkColorScheme() else lightColorScheme()
    return base.copy(
        primary = t.accent,
        onPrimary = t.accentText,
        primaryContainer = tintOnPanel,
        onPrimaryContainer = t.text,
        inversePrimary = t.accent,

        secondary = t.accent,
        onSecondary = t.accentText,
        secondaryContainer = tintOnPanel,
        onSecondaryContainer = t.text,

        tertiary = t.warn,
        onTertiary = if (t.dark) t.accentText else Color.White,
        tertiaryContainer = t.warn.copy(alpha = 0.10f).compositeOver(t.panel),
        onTertiaryContainer = t.text,

        background = t.bg,
        onBackground = t.text,

        surface = t.panel,
        onSurface = t.text,
        surfaceVariant = chipOnPanel,
        onSurfaceVariant = t.muted,
        surfaceTint = Color.Transparent,
        inverseSurface = if (t.dark) Color(0xFFE3EBE8) else Color(0xFF1D2A26),
        inverseOnSurface = if (t.dark) Color(0xFF1D2A26) else Color(0xFFF5F7F6),

        error = t.bad,
        onError = if (t.dark) t.accentText else Color.White,
        errorContainer = t.dangerBg,
        onErrorContainer = Color.White,

        outline = t.lineStrong,
        outlineVariant = t.line,
        scrim = Color.Black,

        surfaceBright = t.panel,
        surfaceDim = t.bg,
        surfaceContainer = t.panel,
        surfaceContainerHigh = t.panel,
        surfaceContainerHighest = chipOnPanel,
        surfaceContainerLow = t.panel,
        surfaceContainerLowest = t.panel,
    )
}

@Composable
fun ElvilioTheme(
    brand: Brand? = null,
    content: @Composable () -> Unit,
) {
    val dark = isSystemInDarkTheme()
    // Keyed on the two brand strings rather than the Brand object, so a new Brand with the same
    // colours reuses the cached tokens.
    val tokens = remember(dark, brand?.accent, brand?.accentDark) {
        val base = if (dark) DARK else LIGHT
        // A brand colour replaces the accent and the tint derived from it.
        val own = parse(if (dark) brand?.accentDark else brand?.accent)
        if (own == null) {
            base
        } else {
            base.copy(
                accent = own,
                tint = own.copy(alpha = if (dark) 0.12f else 0.08f),
            )
        }
    }
    CompositionLocalProvider(LocalTokens provides tokens) {
        // Rebuilt only when the tokens instance changes. The remember above keeps that instance
        // stable across recompositions.
        val scheme = remember(tokens) { scheme(tokens) }
        MaterialTheme(
            colorScheme = scheme,
            typography = TYPE,
            shapes = SHAPES,
            content = { content() },
        )
    }
}

/** Content padding shared by the filled, outlined and tonal buttons. */
private val CTL_PAD = PaddingValues(horizontal = 14.dp, vertical = 0.dp)

/** Control corner radius. */
private val CTL_SHAPE: Shape = RoundedCornerShape(Scale.rMd)

/** Console button: control height, shape and padding; default colours unless overridden. */
@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ButtonColors? = null,
    content: @Composable RowScope.() -> Unit,
) {
    // The caller's modifier comes first. Scale.ctl stays a minimum only, so callers can still make
    // the button taller. CTL_PAD has zero vertical padding, so the minimum height alone sets the
    // usual height.
    androidx.compose.material3.Button(
        onClick = onClick,
        modifier = modifier.defaultMinSize(minHeight = Scale.ctl),
        enabled = enabled,
        shape = CTL_SHAPE,
        colors = colors ?: ButtonDefaults.buttonColors(),
        contentPadding = CTL_PAD,
        content = content,
    )
}

/** Danger colours: danger fill, white label. */
@Composable
fun dangerColors(): ButtonColors {
    val tokens = LocalTokens.current
    // Only the enabled colours change. Disabled colours stay at Material's defaults.
    return ButtonDefaults.buttonColors(
        containerColor = tokens.dangerBg,
        contentColor = Color.White,
    )
}

/** Secondary action — transparent fill with a control edge. */
@Composable
fun OutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    val t = LocalTokens.current
    // The edge fades from lineStrong to line while disabled. The label uses the text colour
    // instead of Material's primary.
    androidx.compose.material3.OutlinedButton(
        onClick = onClick,
        modifier = modifier.defaultMinSize(minHeight = Scale.ctl),
        enabled = enabled,
        shape = CTL_SHAPE,
        colors = ButtonDefaults.outlinedButtonColors(contentColor = t.text),
        border = BorderStroke(1.dp, if (enabled) t.lineStrong else t.line),
        contentPadding = CTL_PAD,
        content = content,
    )
}

/** Tinted action — tint fill, faded accent edge. */
@Composable
fun FilledTonalButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    val t = LocalTokens.current
    // The same composite as the scheme's primaryContainer, so tonal buttons match tinted
    // containers.
    androidx.compose.material3.FilledTonalButton(
        onClick = onClick,
        modifier = modifier.defaultMinSize(minHeight = Scale.ctl),
        enabled = enabled,
        shape = CTL_SHAPE,
        colors = ButtonDefaults.filledTonalButtonColors(
            containerColor = t.tint.compositeOver(t.panel),
            contentColor = t.text,
        ),
        border = BorderStroke(1.dp, t.accent.copy(alpha = 0.35f)),
        contentPadding = CTL_PAD,
        content = content,
    )
}

/** Text button — accent label, no fill. */
@Composable
fun TextButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    // Colours stay at the scheme defaults, so the label takes the accent through primary.
    // Horizontal padding is 12 dp here, against 14 dp in CTL_PAD.
    androidx.compose.material3.TextButton(
        onClick = onClick,
        modifier = modifier.defaultMinSize(minHeight = Scale.ctl),
        enabled = enabled,
        shape = CTL_SHAPE,
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
        content = content,
    )
}

/** The console text input: field fill, accent focus edge, muted label and icons. */
@Composable
fun OutlinedTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: (@Composable () -> Unit)? = null,
    leadingIcon: (@Composable () -> Unit)? = null,
    supportingText: (@Composable () -> Unit)? = null,
    singleLine: Boolean = false,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    enabled: Boolean = true,
    placeholder: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
) {
    val t = LocalTokens.current
    // The input text uses bodyLarge, which is 15 sp on a 22 sp line.
    androidx.compose.material3.OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enabled,
        singleLine = singleLine,
        maxLines = maxLines,
        label = label,
        placeholder = placeholder,
        supportingText = supportingText,
        leadingIcon = leadingIcon,
        trailingIcon = trailingIcon,
        shape = CTL_SHAPE,
        textStyle = MaterialTheme.typography.bodyLarge,
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = t.field,
            unfocusedContainerColor = t.field,
            focusedBorderColor = t.accent,
            unfocusedBorderColor = t.lineStrong,
            focusedLabelColor = t.accent,
            unfocusedLabelColor = t.muted,
            cursorColor = t.accent,
            focusedSupportingTextColor = t.muted,
            unfocusedSupportingTextColor = t.muted,
            focusedLeadingIconColor = t.muted,
            unfocusedLeadingIconColor = t.muted,
        ),
    )
}

/**
 * The console card/panel: one radius, one skin, one hairline.
 *
 * @param color Overrides the fill. Null means the panel colour.
 * @param border Overrides the edge. Null means a hairline, or no visible edge
 *   when [color] is set.
 */
@Composable
fun Panel(
    modifier: Modifier = Modifier,
    color: Color? = null,
    border: BorderStroke? = null,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val t = LocalTokens.current
    val shape = RoundedCornerShape(Scale.rLg)
    val fill = color ?: t.panel
    // An explicit border always wins, even when a fill colour is given.
    val edge = border ?: BorderStroke(1.dp, if (color == null) t.line else Color.Transparent)
    // White text on the danger fill, the normal text colour otherwise.
    val reading = if (color == t.dangerBg) Color.White else t.text
    // Material's clickable Surface overload cannot take a null onClick, so each case needs its own
    // call.
    if (onClick != null) {
        Surface(
            onClick = onClick,
            modifier = modifier,
            shape = shape,
            color = fill,
            contentColor = reading,
            border = edge,
        ) {
            Column(content = content)
        }
    } else {
        Surface(
            modifier = modifier,
            shape = shape,
            color = fill,
            contentColor = reading,
            border = edge,
        ) {
            Column(content = content)
        }
    }
}

/** Menu popup: panel fill, one-pixel line, control radius, no tonal elevation. */
@Composable
fun DropdownMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    val t = LocalTokens.current
    // A zero tonal elevation keeps the menu at exactly the panel colour.
    androidx.compose.material3.DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismissRequest,
        shape = RoundedCornerShape(Scale.rMd),
        containerColor = t.panel,
        tonalElevation = 0.dp,
        border = BorderStroke(1.dp, t.line),
        content = content,
    )
}

/** Dialog on the panel skin: large radius, text colour, no tonal elevation. */
@Composable
fun AlertDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    dismissButton: @Composable (() -> Unit)? = null,
    title: @Composable (() -> Unit)? = null,
    text: @Composable (() -> Unit)? = null,
) {
    val t = LocalTokens.current
    androidx.compose.material3.AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = confirmButton,
        modifier = modifier,
        dismissButton = dismissButton,
        title = title,
        text = text,
        shape = RoundedCornerShape(Scale.rLg),
        containerColor = t.panel,
        titleContentColor = t.text,
        textContentColor = t.text,
        tonalElevation = 0.dp,
    )
}

/** The main call to action: a filled button with its label, optionally as wide as its column. */
@Composable
fun Primary(label: String, onClick: () -> Unit, fullWidth: Boolean = false) {
    Button(onClick, if (fullWidth) Modifier.fillMaxWidth() else Modifier) { Text(label) }
}

/** Secondary text: muted, or in the colour of its [tone]. */
@Composable
fun Small(text: String, tone: Tone? = null, modifier: Modifier = Modifier) {
    Text(text, modifier, color = tone?.let { toneColor(it) } ?: LocalTokens.current.muted,
        style = MaterialTheme.typography.bodySmall)
}

/** One of the web UI's line icons, in the content colour unless [tint] says otherwise. */
@Composable
fun WebIcon(res: Int, modifier: Modifier = Modifier, tint: Color = LocalContentColor.current, size: Dp = 20.dp) {
    Icon(painterResource(res), null, modifier.size(size), tint = tint)
}

/** The "opens more" mark at the end of a row. */
@Composable
fun Chevron() = WebIcon(R.drawable.ic_web_chevron, tint = LocalTokens.current.muted, size = 16.dp)

/** A count in a filled lozenge: danger when [bad], accent otherwise. */
@Composable
fun CountBadge(n: Int, bad: Boolean) {
    val t = LocalTokens.current
    Text("$n", Modifier.background(if (bad) t.dangerBg else t.accent, RoundedCornerShape(50))
        .padding(horizontal = Scale.sp2, vertical = 2.dp),
        color = if (bad) Color.White else t.accentText, style = MaterialTheme.typography.labelMedium)
}

/** A short state in its tone's colour on a faint wash of it. */
@Composable
fun Pill(text: String, tone: Tone, modifier: Modifier = Modifier) {
    val c = toneColor(tone)
    Text(text, modifier.background(c.copy(alpha = 0.12f), RoundedCornerShape(50))
        .padding(horizontal = Scale.sp2, vertical = 2.dp), color = c, style = MaterialTheme.typography.labelMedium)
}

/** A small outlined label, such as a controller's generation. */
@Composable
fun Tag(text: String) {
    val t = LocalTokens.current
    Text(text, Modifier.border(1.dp, t.lineStrong, RoundedCornerShape(Scale.rSm))
        .padding(horizontal = Scale.sp1 + 2.dp), color = t.muted, style = MaterialTheme.typography.labelSmall)
}

/** The heading of a card or panel. */
@Composable
fun CardTitle(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier, style = MaterialTheme.typography.titleMedium)
}

/** The heading of a section of a screen. */
@Composable
fun SectionTitle(text: String) {
    Text(text, color = LocalTokens.current.muted, style = MaterialTheme.typography.titleSmall)
}

/**
 * Asks before an action: [message], an optional note (required when [noteRequired]) and [extra]
 * fields; [onConfirm] gets the note, or "" without one.
 */
@Composable
fun ConfirmDialog(
    title: String,
    message: String,
    confirm: String,
    onDismiss: () -> Unit,
    destructive: Boolean = false,
    noteLabel: String? = null,
    noteRequired: Boolean = false,
    extra: @Composable () -> Unit = {},
    onConfirm: (note: String) -> Unit,
) {
    var note by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(Scale.sp3)) {
                Text(message)
                if (noteLabel != null) OutlinedTextField(note, { note = it }, Modifier.fillMaxWidth(),
                    label = { Text(noteLabel) })
                extra()
            }
        },
        confirmButton = {
            Button({ onConfirm(note) }, enabled = !noteRequired || note.isNotBlank(),
                colors = if (destructive) dangerColors() else null) { Text(confirm) }
        },
        dismissButton = { TextButton(onDismiss) { Text("Cancel") } },
    )
}

@Composable
fun NoteLabel() = Text("Note (optional)")

@Composable
fun StartLabel() = Text("Lock down…")

@Composable
fun retryLabel() = Text("Try again")

/** The button that fetches the next page, e.g. "Load older". */
@Composable
fun OnwardLabel(onward: String) = Text("Load $onward")

@Composable
fun DropdownItemLabel(text: String) = Text(text, maxLines = 1, overflow = TextOverflow.Ellipsis)

/** The menu mark of the elvilio-account row. */
fun accountMenuIcon(tokens: Tokens): @Composable () -> Unit =
    { Icon(painterResource(R.drawable.ic_web_dots), "More", tint = tokens.muted) }

/** Brand artwork from its bytes; null when they are no image. */
fun decodeLogo(bytes: ByteArray): ImageBitmap? =
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
