package uk.co.elvilio.app.ui

import android.nfc.NfcAdapter
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import uk.co.elvilio.app.R
import uk.co.elvilio.shared.CheckAnswer
import uk.co.elvilio.shared.Credential
import uk.co.elvilio.shared.Door
import uk.co.elvilio.shared.ElvilioApi
import uk.co.elvilio.shared.Nfc
import uk.co.elvilio.shared.Person
import uk.co.elvilio.shared.PersonHit
import uk.co.elvilio.shared.PhoneRemovedException
import uk.co.elvilio.shared.Rule
import uk.co.elvilio.shared.TokenType
import uk.co.elvilio.shared.TokenTypes
import uk.co.elvilio.shared.Whose
import uk.co.elvilio.shared.Words

private const val FOUND_INTRO =
    "It works again at once, as before: its dates, rules and description are unchanged. Give it back to them."

private const val LOST_INTRO =
    "It's refused at every door at once, but stays theirs, with its dates and description, until it's " +
        "found (Mark found…: it works again) or removed for good (Revoke, on their page in the web UI). " +
        "Each step is in the audit log, and if anyone presents it meanwhile, Needs attention says so."

private const val RETURNED_INTRO =
    "For a card that was handed in, not reported lost, and that you give back to them. Nothing about " +
        "the card changes; giving it back is noted in the audit log."

private const val SYNC_NOTE = "Changes reach the controllers within about 30 seconds."

internal val SOURCE: Map<String, String> =
    mapOf("ldap" to "the LDAP directory", "scim" to "SCIM", "v2" to "the on-site gateway")

/**
 * Find a person by name or ID, show what matches, and pick one. The search reruns when the
 * query or the site changes.
 */
@Composable
fun PersonSearch(
    ui: Ui,
    ctx: AccountCtx,
    label: String = "Name or ID",
    modifier: Modifier = Modifier,
    chosen: String? = null,
    onPick: (PersonHit) -> Unit,
) {
    var query by remember { mutableStateOf("") }
    var hits by remember { mutableStateOf(listOf<PersonHit>()) }
    var searchError by remember { mutableStateOf<String?>(null) }
    // Changing the query or the site restarts this effect and cancels the pending delay, so only a
    // pause of 250 ms after the last keystroke sends a search. A blank query is still sent, as an
    // empty string.
    LaunchedEffect(query, ctx.siteId) {
        // Wait for typing to settle before searching.
        delay(250)
        try {
            hits = ctx.admin.searchPeople(query.trim())
            searchError = null
        } catch (c: CancellationException) {
            // Rethrown so that a newer query or site change cancels this search quietly instead of
            // showing the cancellation as an error. It must come before the Exception catch, which
            // would otherwise swallow it.
            throw c
        } catch (e: Exception) {
            // Earlier hits stay listed under the error until a later search succeeds.
            searchError = ui.words(e)
        }
    }
    Column(modifier.padding(vertical = Scale.sp4)) {
        ListSearch(query, { query = it }, label, Modifier.padding(bottom = Scale.sp3))
        searchError?.let {
            Text(it, Modifier.padding(horizontal = Scale.sp4), color = LocalTokens.current.bad)
        }
        // A blank query with no hits shows nothing rather than "No one matches."
        if (hits.isEmpty() && searchError == null && query.isNotBlank()) {
            EmptyNote("No one matches.")
        }
        hits.forEachIndexed { i, p ->
            val rounded = cardRow(
                Modifier.padding(horizontal = Scale.sp4),
                i == 0,
                i == hits.lastIndex,
                p.id == chosen,
            )
            Box(rounded) {
                HoldRow(
                    onClick = { onPick(p) },
                    copy = { copyLine(p.display, p.id, if (p.active) null else "suspended") },
                    actions = listOfNotNull(
                        if (ctx.can("events:read")) {
                            RowAction("Their events") { ui.go(Screen.Events(ctx.account.id, person = p.id)) }
                        } else {
                            null
                        },
                    ),
                ) {
                    Line(
                        title = p.display?.takeIf { d -> d.isNotEmpty() } ?: p.id,
                        modifier = it,
                        detail = { personLineThird(p) },
                    ) { personLineSecond(p) }
                }
            }
        }
    }
}

/** A hit's line under its name: the ID, when the name stands above it. */
@Composable
private fun personLineSecond(p: PersonHit) {
    if (!p.display.isNullOrEmpty()) Small(p.id)
}

/** A hit's trailing mark: whether they are suspended. */
@Composable
private fun personLineThird(p: PersonHit) {
    if (!p.active) Pill("Suspended", Tone.BAD)
}

/**
 * The people screen: a person search. In the two-pane layout the chosen person's page opens
 * beside the search instead of navigating away.
 */
@Composable
fun PeopleScreen(ui: Ui, ctx: AccountCtx) {
    val two = LocalLayout.current.twoPane
    // The person open in the detail pane, or null when none is chosen.
    // Held here rather than in TwoPanes so the frame's path can reflect it.
    var chosen by rememberSaveable { mutableStateOf<String?>(null) }
    // The detail path is used only in two-pane mode with someone chosen. Otherwise the path is
    // "people", even if a choice saved from two-pane mode survives.
    val path = chosen?.takeIf { two }?.let { "person/" + ElvilioApi.enc(it) } ?: "people"
    ScreenFrame(ui, "People", ctx, path, twoPane = two) { pad ->
        if (!two) {
            // Single pane: picking a hit navigates to the person's own page.
            PersonSearch(ui, ctx, modifier = Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()), onPick = remember(ui, ctx) { { p: PersonHit -> ui.go(Screen.PersonPage(ctx.account.id, p.id)) } })
        } else {
            // Two panes: the search stays on the left and the chosen person's page opens beside it.
            TwoPanes(Modifier.padding(pad),
                list = {
                    PersonSearch(ui, ctx, modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()), chosen = chosen, onPick = remember(ui, ctx, chosen) { { p: PersonHit -> chosen = p.id } })
                },
                detail = {
                    // Keyed on the chosen person so opening someone new never shows the last one's page.
                    chosen?.let { id ->
                        val l = rememberLoad(ui, ctx.account.id, id) { ctx.admin.person(id) }
                        PersonPage(ui, ctx, load = l, modifier = Modifier.fillMaxSize(), showName = true)
                    }
                })
        }
    }
}

/**
 * The confirm dialog for a [CardAction], with an optional note; confirming dismisses the dialog
 * and runs the action.
 */
@Composable
private fun CardActionDialog(ui: Ui, ctx: AccountCtx, act: CardAction, onDismiss: () -> Unit, onDone: () -> Unit) {
    // Keyed on every captured value, so the callback stays stable across recompositions yet picks
    // up a new act or onDone.
    val send: (String) -> Unit = remember(onDismiss, ui, ctx, act, onDone) { { note ->
        onDismiss()
        ui.act(ctx.session, act.done, onDone = onDone) {
            ctx.admin.markCard(act.credential, act.what, note)
        }
    } }
    // A title like "Report lost?" yields the button label "Report lost". Only the "lost" action is
    // styled as destructive.
    ConfirmDialog(
        title = act.title, message = act.text, confirm = act.title.removeSuffix("?"), onDismiss = onDismiss,
        destructive = act.what == "lost", noteLabel = "Note (optional)", onConfirm = send,
    )
}

/**
 * A single person's page. The title is their display name when non-empty, otherwise their id.
 */
@Composable
fun PersonScreen(ui: Ui, ctx: AccountCtx, id: String) {
    val l = rememberLoad(ui, ctx.account.id, id) { ctx.admin.person(id) }
    val person = l.value
    // Falls back to the id when display is empty, and to "Person" while nothing is loaded.
    val title = person?.display?.takeIf { it.isNotEmpty() } ?: person?.id ?: "Person"
    ScreenFrame(ui, title, ctx, "person/" + ElvilioApi.enc(id), l.refresh) { pad ->
        PersonPage(ui, ctx, load = l, modifier = Modifier.padding(pad))
    }
}

/** One person's page: their details, their cards, where they can go, and the dialogs that act on them. **/
@Composable
private fun PersonPage(
    ui: Ui, ctx: AccountCtx, load: Loader<Person>, modifier: Modifier = Modifier, showName: Boolean = false,
) {
    val pending = remember { mutableStateOf<CardAction?>(null) }
    // True while a suspend or reinstate is being asked; whether they are active says which.
    val asking = remember { mutableStateOf(false) }
    val givingCard = remember { mutableStateOf(false) }
    Loaded(load, modifier) { p ->
        val now = System.currentTimeMillis() / 1000
        // Only people made here, at a site the user may write to, can be suspended from this page.
        val editable = ctx.me.canAt("people:write", p.site) && p.source == "native"
        val cardsOk = ctx.can("credentials:write")
        val tokens = LocalTokens.current
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Scale.sp4),
            verticalArrangement = Arrangement.spacedBy(Scale.sp3),
        ) {
            Panel(Modifier.fillMaxWidth()) {
                // Who they are, and whether they can swipe at all.
                p.DetailsSection(showName, ctx, tokens, now, asking, ui, p.id, editable)
            }
            // Cards that have not been removed.
            val live = p.credentials.filter { !it.removed }
            Panel(Modifier.fillMaxWidth()) {
                // The cards that swipe them in.
                CardsPanel(live, cardsOk, p, givingCard, tokens, ctx, pending)
            }
            // Where the rules let this person go.
            if (ctx.can("rules:read")) WhereTheyCanGo(ui, ctx, p, hasCards = live.isNotEmpty())
        }
        // Suspending refuses every credential they hold, at every reader, until it is put back.
        val suspending = if (asking.value) p.active else null
        // The state is read once into a local, so the whole dialog works from one value.
        suspending?.let { active ->
            val name = p.display?.ifEmpty { null } ?: p.id
            val title = if (active) "Suspend $name?" else "Reinstate $name?"
            val body = if (active) {
                "Every card and PIN of theirs is refused at once, whatever the rules say, until " +
                    "they are reinstated."
            } else "Their cards and PINs work again, as the rules say."
            val confirm = if (active) "Suspend" else "Reinstate"
            // There are no keys because the lambda only clears state.
            val onDismiss: () -> Unit = remember { { asking.value = false } }
            // Keyed on the person, the direction and the loader, so a confirm always acts on the
            // values shown. It clears the question before acting so the dialog closes at once,
            // and it refreshes afterwards so the status line catches up.
            val onConfirm: (String) -> Unit = remember(ui, ctx, active, load, p) {
                { _ -> asking.value = false
                    ui.act(ctx.session, if (active) "Suspended" else "Reinstated", onDone = load.refresh) {
                        suspendUserAction(ctx, p, active)
                    }
                }
            }
            ConfirmDialog(title, body, confirm, onDismiss, onConfirm = onConfirm)
        }
        // Only one card action is asked at a time. Dismissing clears it, and load.refresh reloads
        // the person once it is done.
        pending.value?.let { act ->
            val onDismiss: () -> Unit = remember { { pending.value = null } }
            CardActionDialog(ui, ctx, act, onDismiss, load.refresh)
        }
        // This stays open until dismissed, and load.refresh shows the new card.
        if (givingCard.value) {
            val onDismiss: () -> Unit = remember { { givingCard.value = false } }
            GiveCardDialog(ui, ctx, p, onDismiss, load.refresh)
        }
    }
}

/** Suspends [p], or with [suspend] false reinstates them. */
private suspend fun suspendUserAction(ctx: AccountCtx, p: Person, suspend: Boolean) = ctx.admin.setActive(p.id, !suspend)

/** The lost, found and returned actions for one of a person's cards; [editable] is false for a card managed elsewhere. */
@Composable
internal fun CardActions(c: Credential, editable: Boolean, action: MutableState<CardAction?>) {
    if (c.lost != null) {
        OutlinedButton({ action.value = CardAction(c.id, "found", "Found it?", FOUND_INTRO, "Found: it works again") }, enabled = editable) {
            Text("Mark it found")
        }
    } else {
        OutlinedButton({ action.value = CardAction(c.id, "lost", "Mark it lost?", LOST_INTRO, "Lost: refused at every door") }, enabled = editable) {
            Text("Mark it lost")
        }
        OutlinedButton({ action.value = CardAction(c.id, "returned", "Mark it returned?", RETURNED_INTRO, "Noted") }) {
            Text("Mark it returned")
        }
    }
}

// The People screens' "Where they can go" section, which lists the rules and doors that apply to
// one person.

// ---- People ----

// ----------------------------------------------------------------------------

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun WhereTheyCanGo(ui: Ui, ctx: AccountCtx, p: Person, hasCards: Boolean) {
    val t = LocalTokens.current
    val load = rememberLoad(ui, ctx.account.id, ctx.siteId, p.id, "rules") {
        // A rule names either a person or a group, so keep the ones that reach them: named directly,
        // or through a group they are in.
        val mine = ctx.admin.rules().filter { it.person == p.id || (it.group != null && it.group in p.groups) }
        // All the doors, so each rule card can show its doors' names rather than their numbers.
        mine to ctx.admin.doors().associateBy { it.id }
    }
    // Whole seconds, the unit validFrom and validTo are compared in below.
    val now = System.currentTimeMillis() / 1_000

    Panel(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(Scale.sp4), verticalArrangement = Arrangement.spacedBy(Scale.sp2)) {
            CardTitle("Where they can go")
            Small("The access rules that apply to them, through their groups or directly." +
                if (ctx.can("simulate:run")) " To test one door at one time, use Check access." else "")
            // Until the load finishes, the column shows only this line and nothing below runs.
            val (rules, doors) = load.value ?: return@Column Small("Loading…")
            // Says why a listed rule opens nothing for them right now, so the list reads as who can get
            // in rather than who would, were they active and within their dates and carrying a card.
            val whyNotOpen = when {
                // The first matching case wins, so suspension is reported before expired or future
                // dates, and dates before a missing card.
                !p.active -> "They are suspended, so none of these rules lets them in."
                // The end is exclusive only past it: with validTo = 1000 and now = 1000 they still
                // count as within their dates.
                p.validTo != null && p.validTo < now -> "Their access has ended, so none of these rules lets them in."
                p.validFrom != null && p.validFrom > now -> "None of these rules lets them in before their first day (${ctx.fmt.day(p.validFrom)})."
                !hasCards -> "They have no card or PIN yet, so none of these rules lets them in."
                else -> null
            }

            // With no rules, the reason from whyNotOpen is never shown, since there is nothing it
            // would apply to.
            if (rules.isEmpty()) Text("No access rule applies to them: no door will open for them.")
            else {
                if (whyNotOpen != null) Text(whyNotOpen, color = t.warn)
                rules.forEachIndexed { i, r ->
                    if (i > 0) HorizontalDivider(color = t.line)
                    // Tapping opens the rule on the web.
                    Column(Modifier.fillMaxWidth().clickable { ui.openInBrowser(ctx, "rules?rule=${r.id}") }
                            .padding(vertical = Scale.sp2), verticalArrangement = Arrangement.spacedBy(Scale.sp1)) {
                        Text(r.name, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyLarge)
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            r.doors.forEachIndexed { j, d -> Pill(doors[d]?.name ?: r.doorNames.getOrNull(j) ?: "$d", Tone.OK) }
                        }
                        // trimEnd drops the trailing space left when the plan has no name.
                        Text(if (r.plan != null) "From the time plan ${r.planName ?: ""}".trimEnd()
                        else "${Words.days(r.days)} · ${Words.hours(r.timeFrom, r.timeTo)}", style = MaterialTheme.typography.bodyMedium)
                        Small(if (r.group != null) "Through the group ${r.group}" else "A rule for them only")
                    }
                }
                // A door still wired to nothing opens for no one, whatever the rules say.
                if (rules.any { r -> r.doors.any { doors[it]?.readers?.isEmpty() == true } })
                    // A door missing from the map, or whose readers are null, does not trigger
                    // this note; only an empty readers list does.
                    Small("A door not wired to a controller yet opens for no one.")
            }
        }
    }
}

/**
 * NFC card scan. While [map] is non-null, each tap reads the card UID and hands it to [onRead]
 * as `(uid, number)`, where `number` is resolved from the UID through [map]. A tag without a
 * UID calls [onNoSerial] instead. With no [map] the reader is not enabled.
 */
@Composable
fun NfcCards(ui: Ui, map: String?, onNoSerial: () -> Unit = {}, onRead: (uid: String, number: String?) -> Unit) {
    val activity = ui.activity
    val adapter = remember { NfcAdapter.getDefaultAdapter(activity) }
    // The reader callback is registered once per adapter and map, so it reads the latest lambdas
    // through these states instead of re-enabling reader mode on every recomposition.
    val onReadLatest = androidx.compose.runtime.rememberUpdatedState(onRead); val onNoSerialLatest = androidx.compose.runtime.rememberUpdatedState(onNoSerial)
    // Keyed on map, so a changed map re-registers the reader, and a null map leaves it disabled.
    DisposableEffect(adapter, map) {
        if (adapter != null && map != null) {
            adapter.enableReaderMode(activity, { tag ->
                // A tag without a serial gives an empty UID; report it as a no-serial miss
                // instead of a read.
                val uid = Nfc.hex(tag.id ?: ByteArray(0))
                // The reader callback does not run on the UI thread, so the callbacks are posted
                // to it.
                activity.runOnUiThread {
                    if (uid.isEmpty()) onNoSerialLatest.value() else onReadLatest.value(uid, Nfc.number(uid, map))
                }
            }, NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or NfcAdapter.FLAG_READER_NFC_F or
                NfcAdapter.FLAG_READER_NFC_V or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null)
        }
        // Disable reader mode on dispose so taps are no longer captured.
        onDispose { adapter?.disableReaderMode(activity) }
    }
}

/**
 * Loads the per-site card setup: the NFC UID->number map (falling back to "first4") and the
 * token-type catalogue.
 */
@Composable
fun rememberCardSetup(ui: Ui, ctx: AccountCtx): Loader<Pair<String, TokenTypes>> {
    // Keyed on account and site, so switching either reloads the setup.
    return rememberLoad(ui, ctx.account.id, ctx.siteId, "cards") {
        // The settings are only fetched with `rules:read`, and a failed fetch is not fatal:
        // the map then falls back to the first-4-bytes default.
        val map = if (ctx.can("rules:read")) {
            runCatching { ctx.admin.settings().nfcMap }.getOrNull()
        } else null
        (map ?: "first4") to ctx.admin.tokenTypes()
    }
}

/** The card type + number fields.

 * With `nfc`, tells whether and how the phone can read the card. */
@Composable
fun CardFields(
    setup: Pair<String, TokenTypes>?,
    types: List<TokenType>,
    entry: CardEntry,
    nfc: Boolean = true,
    numberLabel: String = "Card number",
    enabled: Boolean = true,
) {
    val context = LocalContext.current
    // Looked up once per composition; null means the device has no NFC hardware.
    val adapter = remember { NfcAdapter.getDefaultAdapter(context) }
    var typeOpen by remember { mutableStateOf(false) }
    // Falls back to the site's default type when the entry's type isn't one of `types`.
    LaunchedEffect(setup, types) {
        // Without `setup`, an unknown or null type is left as it is.
        val tt = setup?.second ?: return@LaunchedEffect
        if (entry.type == null || types.none { it.code == entry.type }) {
            // Prefers the site default if it is listed, then the first listed type; with an empty
            // `types` it still sets the site default, even though no listed type matches it.
            entry.type = (types.firstOrNull { it.code == tt.default }?.code ?: types.firstOrNull()?.code
                ?: tt.default)
        }
    }
    val tokens = LocalTokens.current
    if (nfc) {
        when {
            adapter == null -> Text("This device has no NFC: type the card's number.")
            !adapter.isEnabled -> Text(
                "NFC is off: turn it on in the phone's settings, or type the card's number.",
                color = tokens.warn,
            )
            else -> {
                Text("Hold the card flat against the back of the phone, or type its number.")
                // Uses the raw site key when `Nfc.MAPS` has no entry for it, and "…" when there is
                // no setup.
                val label = Nfc.MAPS[setup?.first] ?: setup?.first ?: "…"
                Small("A phone reads the card's serial number; it's turned into the number this site's " +
                    "readers send ($label: Site settings → Phone NFC).")
            }
        }
    }
    entry.read?.let { Small("Read the card (serial $it)") }
    // With a single type there is no menu; the effect above picks that type.
    if (types.size > 1) {
        Box {
            OutlinedButton({ typeOpen = true }, Modifier.fillMaxWidth()) {
                Text(types.find { it.code == entry.type }?.let { "${it.label} (${it.code})" } ?: "Type")
            }
            DropdownMenu(typeOpen, { typeOpen = false }) {
                types.forEach { tt ->
                    DropdownMenuItem({ Text("${tt.label} (${tt.code})") }, {
                        typeOpen = false; entry.type = tt.code
                    })
                }
            }
        }
    }
    // Null when the type isn't listed, so no example or hint is shown.
    val kind = types.find { it.code == entry.type }
    val example = kind?.example?.takeIf { it.isNotEmpty() }
    // When disabled, the field shows empty text but `entry.number` keeps its value. Typed input is
    // capped at 128 characters.
    OutlinedTextField(
        if (enabled) entry.number else "",
        { entry.number = it.take(128); entry.read = null },   // typed = not the read card
        Modifier.fillMaxWidth(),
        label = { Text(numberLabel) },
        singleLine = true,
        enabled = enabled,
        placeholder = if (!enabled) ({ Text("Different card type: re-read this card") }) else null,
        supportingText = if (enabled && (example != null || !kind?.hint.isNullOrEmpty())) {
            {
                Text(listOfNotNull(
                    example?.let { "e.g. $it" },
                    kind?.hint?.takeIf { it.isNotEmpty() },
                ).joinToString(". "))
            }
        } else null,
    )
}

// Dialog that gives a person a card or a PIN: a card is looked up first, a PIN is
// added directly, and a generated PIN is shown once afterwards.
@Composable
private fun GiveCardDialog(
    ui: Ui,
    ctx: AccountCtx,
    person: Person,
    onDismiss: () -> Unit,
    onDone: () -> Unit,
) {
    val context = LocalContext.current
    // An empty display name falls back to the id, the same as a missing one.
    val who = person.display?.ifEmpty { null } ?: person.id

    val setupState = rememberCardSetup(ui, ctx)
    val setup = setupState.value
    // Empty until the card setup has loaded, so no type can match before then.
    val types = setup?.second?.types.orEmpty()

    val e = remember { CardEntry() }
    // With no type chosen, or before setup has loaded, kind is null and the entry is treated as a
    // card.
    val kind = types.firstOrNull { it.code == e.type }
    val isPin = kind?.secret == true
    val genPin = remember { mutableStateOf(false) }
    val desc = remember { mutableStateOf("") }
    val lastDay = remember { mutableStateOf<Long?>(null) } // the last site-day it works
    val checked = remember { mutableStateOf<Pair<String, Whose>?>(null) }
    val err = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val newPin = remember { mutableStateOf<String?>(null) }

    // The lookup answer, only if it is for the current token; its holder only while
    // the credential is known and not revoked.
    val whose = checked.value?.takeIf { it.first == e.token }?.second
    // A revoked or missing credential leaves the holder null, so such a card counts as nobody's
    // and the add button is offered.
    val holder = whose?.person?.takeIf {
        whose.credential != null && whose.credential.state != "revoked"
    }

    // Handed to the card reader only for a card, and only while no new PIN is shown.
    val nfcMap = setup?.first?.takeIf { !isPin && newPin.value == null }

    // A card read without a serial number.
    val onNoSerial = remember {
        {
            err.value = "That card gave no serial number"
        }
    }
    // Keyed on ui and ctx so the callback is rebuilt when they change; the entry is remembered for
    // the dialog's life and needs no key.
    val onCard = remember(ui, ctx) {
        { uid: String, n: String? ->
            e.read = uid
            // A card read fills in the number and starts the lookup at once, without pressing the
            // check button.
            e.number = n ?: ""
            doCheck(e, ui, err, busy, ctx, checked)
        }
    }
    NfcCards(ui, nfcMap, onNoSerial, onCard)

    // While a new PIN is shown, nfcMap is null, so no map is handed to the card reader.
    if (newPin.value != null) {
        // A new PIN is shown once; the dialog only closes through its button.
        AlertDialog(
            onDismissRequest = {},
            title = { Text("PIN for $who", style = MaterialTheme.typography.titleLarge) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(Scale.sp3)) {
                    Text(
                        "Give it to the person now. It is not shown again: it is kept " +
                            "only as a keyed hash."
                    )
                    Text(
                        newPin.value!!,
                        style = MaterialTheme.typography.headlineMedium,
                        fontFamily = FontFamily.Monospace,
                    )
                }
            },
            confirmButton = {
                Button(onClick = { newPin.value = null; onDismiss(); onDone() }) {
                    Text(pinConfirmLabel)
                }
            },
        )
        // Only the PIN dialog is composed while a new PIN is shown.
        return
    }

    val tokens = LocalTokens.current
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Add a card or PIN for $who", style = MaterialTheme.typography.titleLarge) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(Scale.sp3),
            ) {
                // The reader is on only for cards, and the number field is locked while a PIN is
                // generated.
                CardFields(
                    setup, types, e,
                    !isPin, if (isPin) "PIN" else "Card number",
                    !isPin || !genPin.value,
                )
                if (isPin) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = genPin.value, onCheckedChange = { genPin.value = it })
                        Text("Generate a PIN", Modifier.clickable { genPin.value = !genPin.value })
                    }
                    Small("A generated PIN is random, unique and shown once, so you can pass it on.")
                }
                // An optional description, at most 60 characters.
                OutlinedTextField(
                    value = desc.value,
                    onValueChange = { desc.value = it.take(60) },
                    modifier = Modifier.fillMaxWidth(),
                    label = fieldLabel,
                    supportingText = fieldSupporting,
                    singleLine = true,
                )
                Column(verticalArrangement = Arrangement.spacedBy(Scale.sp1)) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(Scale.sp2),
                    ) {
                        // Picks the last day, in the site's time zone.
                        OutlinedButton(
                            onClick = {
                                pickDayEnd(context, ctx.fmt.zoneId, lastDay.value, true) {
                                    lastDay.value = it
                                }
                            },
                        ) { Text(siteDayLabel(lastDay.value, ctx)) }
                        if (lastDay.value != null) {
                            TextButton(
                                onClick = { lastDay.value = null },
                            ) { Text(clearDayLabel) }
                        }
                    }
                    Small("Site time (${ctx.fmt.zoneId.id}). It works until the end of its last day.")
                }
                if (busy.value) {
                    // For a card with no answer yet the wait is a lookup; once answered, or for a
                    // PIN, it is the add.
                    Small(if (whose == null && !isPin) "Looking it up…" else "Adding…")
                }
                err.value?.let { Text(it, color = tokens.bad) }

                // The lookup answer for a card.
                if (!isPin) {
                    // The same-person check comes first; otherwise a card already held by this
                    // person would be reported as someone else's.
                    when {
                        // Not looked up yet.
                        whose == null -> Unit
                        // Held by this person already.
                        holder?.id == person.id -> Text(
                            "$who already has this card (${whose.card}).",
                            color = tokens.bad,
                        )
                        // Held by someone else.
                        holder != null -> Text(
                            "This card (${whose.card}) is ${holder.display?.ifEmpty { null } ?: holder.id}'s " +
                                "(${Words.CRED_STATE[whose.credential?.state] ?: whose.credential?.state}). " +
                                "Take it off them first, in the web UI.",
                            color = tokens.bad,
                        )
                        // Nobody's card: say what adding it gives.
                        else -> {
                            AllClear("Not anyone's card here.")
                            // A description of only spaces counts as none in the summary.
                            val dstr = desc.value.trim().ifEmpty { null }
                            val until = lastDay.value
                            // The day shown is the one holding the value just below the stored
                            // end, so an end on a day boundary names the day it closes, not the
                            // next one.
                            val tail = if (until != null) ", until the end of " +
                                ctx.fmt.day(until - 1) else ""
                            Text(
                                "Gives $who the card ${whose.card}" +
                                    (dstr?.let { ", “$it”" } ?: "") + tail + ". It works " +
                                    "at once, as the rules for them say.",
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            if (isPin) {
                // A PIN is added with no lookup: it needs a typed value unless one is generated.
                Button(
                    onClick = {
                        doAdd(ui, ctx, err, busy, person, e, isPin, onDismiss, onDone, desc, lastDay, genPin, newPin)
                    },
                    enabled = !busy.value && (genPin.value || e.number.isNotBlank()),
                ) { Text(addSecretLabel) }
            } else if (whose != null && holder == null) {
                // Looked up and nobody's card: add it.
                Button(
                    onClick = {
                        doAdd(ui, ctx, err, busy, person, e, isPin, onDismiss, onDone, desc, lastDay, genPin, newPin)
                    },
                    enabled = !busy.value,
                ) { Text(addLabel) }
            } else {
                // Otherwise look the card up.
                Button(
                    onClick = { doCheck(e, ui, err, busy, ctx, checked) },
                    enabled = !busy.value && e.number.isNotBlank() && e.type != null,
                ) { Text(checkLabel) }
            }
        },
        dismissButton = {
            OutlinedButton(onClick = onDismiss) { Text(cancelLabel) }
        },
    )
}

// The labels of the card dialog.
private const val pinConfirmLabel = "Done"
private const val clearDayLabel = "No last day"
private const val addSecretLabel = "Add PIN"
private const val addLabel = "Add card"
private const val checkLabel = "Look it up"
private const val cancelLabel = "Cancel"
private val fieldLabel: @Composable () -> Unit = { Text("Description (optional)") }
private val fieldSupporting: @Composable () -> Unit = { Text("Up to 60 characters, e.g. “Blue fob”") }

/** The last-day button's label: the day it works until, or an offer to set one. */
private fun siteDayLabel(lastDay: Long?, ctx: AccountCtx): String =
    lastDay?.let { "Until the end of ${ctx.fmt.day(it - 1)}" } ?: "Set a last day…"

/** Looks up whose the entered card is; the answer is kept with the token it was checked for. */
private fun doCheck(
    e: CardEntry, ui: Ui, err: MutableState<String?>, busy: MutableState<Boolean>, ctx: AccountCtx,
    checked: MutableState<Pair<String, Whose>?>,
) {
    // Without a token there is nothing to look up, so Check does nothing.
    val tok = e.token ?: return
    err.value = null
    // Busy is on during the look, which disables every button and field bound to it.
    ui.scope.launchLook(ui, { busy.value = it }, { err.value = it }) {
        // The result is stored with the token it was checked for, so it can later be matched
        // against the current token.
        checked.value = tok to ctx.admin.whose(tok)
    }
}

/** Adds the entered card or PIN to [person]; a generated PIN is handed to [newPin] to be shown once. */
private fun doAdd(
    ui: Ui, ctx: AccountCtx, err: MutableState<String?>, busy: MutableState<Boolean>, person: Person, e: CardEntry,
    isPin: Boolean, onDismiss: () -> Unit, onDone: () -> Unit, desc: MutableState<String>,
    lastDay: MutableState<Long?>, genPin: MutableState<Boolean>, newPin: MutableState<String?>,
) {
    err.value = null
    // The old error is cleared first so a retry does not keep showing the previous failure.
    ui.act(ctx.session, busy = { busy.value = it }, onError = { err.value = it }) {
        // generate counts only for a secret reader. The result carries a PIN when one was generated;
        // otherwise the token, with any warning.
        val added = ctx.admin.addCredential(person.id, e.type ?: "WG", e.number.trim(), desc.value,
            lastDay.value, isPin && genPin.value)
        if (added.pin != null) {
            // The PIN is shown once, in its own dialog.
            newPin.value = added.pin
        } else {
            // A warning replaces the usual note on how soon the change reaches the
            // controllers.
            val note = added.warning?.let { " Warning: $it" } ?: " $SYNC_NOTE"
            ui.say("Added ${added.token}.$note")
            // The dialog closes before the caller refreshes.
            onDismiss()
            onDone()
        }
    }
}

// --- Whose card is this? -------------------------------------------------------

@OptIn(ExperimentalLayoutApi::class)
@Composable fun WhoseScreen(ui: Ui, ctx: AccountCtx) {
    val activity = ui.activity
    val adapter = remember { NfcAdapter.getDefaultAdapter(activity) }
    val setup = rememberLoad(ui, ctx.account.id, ctx.siteId) {
        // The NFC map is read only with the rules:read permission, and a failed read counts as
        // missing. Either way it falls back to "first4", and the token type falls back to "WG".
        val map = if (ctx.can("rules:read")) runCatching { ctx.admin.settings().nfcMap }.getOrNull()
        else null
        (map ?: "first4") to runCatching { ctx.admin.tokenTypes().default }.getOrDefault("WG")
    }

    val typed = remember { mutableStateOf("") }
    val read = remember { mutableStateOf<String?>(null) }
    val answer = remember { mutableStateOf<Whose?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val last = remember { mutableStateOf("") }
    val token = remember { mutableStateOf("") }
    val action = remember { mutableStateOf<CardAction?>(null) }

    val a = ctx.account.id

    // A scanned card is looked up straight away and shown in the same panel as a typed number.
    NfcCards(
        ui, setup.value?.first,
        onNoSerial = { error.value = "That card gave no serial number" },
        onRead = { uid, number ->
            read.value = uid
            number?.let { whoseLook(setup, ui, last, error, busy, ctx, answer, token, it) }
        },
    )

    ScreenFrame(ui, "Whose card is this?", ctx) { pad ->
        Column(
            Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(Scale.sp4),
            verticalArrangement = Arrangement.spacedBy(Scale.sp3),
        ) {
            Panel(Modifier.fillMaxWidth(), content = WhoseScreenPanelContent(adapter, setup, read, ui, ctx, typed, busy, last, error, answer, token))

            val whose = answer.value
            // Results stay hidden while a lookup is running, so a half-updated panel is never
            // shown.
            if (whose != null && !busy.value) {
                Panel(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(Scale.sp4), verticalArrangement = Arrangement.spacedBy(Scale.sp2)) {
                        val c = whose.credential
                        val pe = whose.person
                        if (c == null || pe == null) {
                            CardTitle("Not anyone's card here")
                            Small("No one here holds the card ${whose.card}.")
                        } else {
                            CardTitle(pe.display?.ifEmpty { null } ?: pe.id)
                            FlowRow(horizontalArrangement = Arrangement.spacedBy(Scale.sp2), verticalArrangement = Arrangement.spacedBy(Scale.sp1)) {
                                Chips(whose, c, pe)
                            }
                            c.lost?.let { lost -> Small(listOfNotNull("Reported lost ${ctx.fmt.short(lost.at)}", lost.by?.let { "by $it" }, lost.note.ifEmpty { null }).joinToString(" · ")) }
                            c.validTo?.let { Small("Until ${ctx.fmt.day(it)}") }
                            FlowRow(horizontalArrangement = Arrangement.spacedBy(Scale.sp2), verticalArrangement = Arrangement.spacedBy(Scale.sp2)) {
                                WhoseCardActions(ui, a, pe, ctx, c, action)
                            }
                        }
                        // The card's last uses, newest first, wherever it was presented.
                        if (whose.uses.isNotEmpty()) {
                            SectionTitle("Last used")
                            whose.uses.forEach { u ->
                                Small(listOfNotNull(ctx.fmt.short(u.time), u.door ?: u.reader, Words.outcome(u.result)).joinToString(" · "))
                            }
                        }
                    }
                }
            }
        }
    }

    // The dialog shows while an action is set. When it's done, the last lookup runs again to show
    // the change.
    action.value?.let { act ->
        CardActionDialog(ui, ctx, act, onDismiss = { action.value = null },
            onDone = { if (last.value.isNotEmpty()) whoseLook(setup, ui, last, error, busy, ctx, answer, token, last.value) })
    }
}

// Looks up who a number belongs to. A number without a "type:" prefix gets
// the configured type (or "WG") put in front of it before the lookup.
internal fun whoseLook(
    setup: Loader<Pair<String, String>>, ui: Ui,
    last: MutableState<String>, error: MutableState<String?>, busy: MutableState<Boolean>,
    ctx: AccountCtx, answer: MutableState<Whose?>, token: MutableState<String>,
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

// ===== check =====
// Screen that checks whether a person may pass a door, optionally at a given time.
@Composable
fun CheckScreen(ui: Ui, ctx: AccountCtx, given: Screen.Check) {
    val context = LocalContext.current
    // Only doors that have readers and allow access checks
    val doors = rememberLoad(ui, ctx.account.id, ctx.siteId) { ctx.admin.doors().filter { it.readers.isNotEmpty() && it.can?.check != false } }
    val person = remember { mutableStateOf<String?>(given.person) }
    // Starts as the ID and is replaced by the display name once a search hit is picked.
    val personName = remember { mutableStateOf<String?>(given.person) }
    val door = remember { mutableStateOf<Door?>(null) }
    val direction = remember { mutableStateOf("in") }
    val at = remember { mutableStateOf<Long?>(given.at) }
    val pickDoor = remember { mutableStateOf(false) }
    val answer = remember { mutableStateOf<CheckAnswer?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }

    // Preselect the given door (or the only one) and run the check at once when person and door were given
    LaunchedEffect(doors.value) {
        val list = doors.value ?: return@LaunchedEffect
        // Keep a door the user already picked when the list reloads. Otherwise take the given
        // door, or the only door if there is exactly one; with several doors and no match, none is
        // chosen.
        if (door.value == null) door.value = list.firstOrNull { it.id == given.door } ?: list.singleOrNull()
        // The answer check makes the automatic run happen once, so a reload of the list does not
        // repeat it. The chosen door may be the single door rather than the given one.
        if (given.person != null && given.door != null && door.value != null && answer.value == null) {
            runCheck(ui, person, door, busy, error, answer, ctx, direction, at)
        }
    }

    ScreenFrame(ui, "Check access", ctx, "check") { p ->
        Column(Modifier.padding(p).fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(Scale.sp2)) {
            if (person.value == null) {
                SectionTitle("Can they get in?")
                // An empty or missing display name falls back to the ID.
                PersonSearch(ui, ctx, "Who: name or ID") { hit -> person.value = hit.id; personName.value = hit.display?.takeIf { it.isNotEmpty() } ?: hit.id }
            } else {
                Column(Modifier.padding(Scale.sp4), verticalArrangement = Arrangement.spacedBy(Scale.sp3)) {
                    Panel(Modifier.fillMaxWidth()) {
                        CheckScreenPanel(ui, ctx, personName, person, answer, direction, pickDoor, door, doors, context, at, busy, error)()
                    }

                    // The last argument is true when no time is set, meaning the check was for
                    // now.
                    answer.value?.let { r -> CheckResult(ui, ctx, r, personName.value ?: person.value ?: "", at.value == null) }
                }
            }
        }
    }
}

// Asks the admin service for the chosen person and door; an error clears the last answer.
internal fun runCheck(
    ui: Ui, person: MutableState<String?>, door: MutableState<Door?>, busy: MutableState<Boolean>,
    error: MutableState<String?>, answer: MutableState<CheckAnswer?>, ctx: AccountCtx,
    direction: MutableState<String>, at: MutableState<Long?>,
) {
    // Nothing is sent until both a person and a door are chosen; otherwise run returns without
    // a call.
    val p = person.value ?: return
    val d = door.value ?: return
    ui.scope.launchLook(ui, { busy.value = it }, {
        error.value = it
        if (it != null) answer.value = null
    }) {
        answer.value = ctx.admin.check(p, d.id, direction.value, at.value)
    }
}

// Draws the result panel for one access check: who asked, whether it was
// granted, and the rules, notes, lockdown and door state that explain the outcome.
@Composable
private fun CheckResult(ui: Ui, ctx: AccountCtx, r: CheckAnswer, who: String, now: Boolean) {
    // An empty display name falls back to the id, then to the text that was looked up.
    val name = r.person?.display?.takeIf { it.isNotEmpty() } ?: r.person?.id ?: who
    // Any direction other than "out" reads as going in.
    val way = if (r.direction == "out") "go out at" else "go in at"
    // Prefer the first granting credential so its notes explain a "Yes". With no grant, the first
    // result stands in. This is null only when there are no results.
    val main = r.results.firstOrNull { it.outcome == "GRANT" } ?: r.results.firstOrNull()
    // Keep rules that apply both ways or match the direction being checked.
    val rules = r.rules.filter { it.direction == "both" || ((it.direction == "entry") == (r.direction == "in")) }
    Panel(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(Scale.sp4), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            WebIcon(if (r.granted) R.drawable.ic_web_check else R.drawable.ic_web_cross, tint = toneColor(if (r.granted) Tone.OK else Tone.BAD), size = 24.dp)
            Text(
                "${if (r.granted) "Yes" else "No"}: $name ${if (r.granted) "can" else "can't"} $way ${r.door} ${if (now) "now" else "on ${ctx.fmt.short(r.at)}"}.",
                style = MaterialTheme.typography.titleMedium,
                color = toneColor(if (r.granted) Tone.OK else Tone.BAD),
            )
            when {
                r.results.isEmpty() -> Text("$name has no card or PIN.")
                !r.granted -> {
                    val code = main?.outcome.orEmpty()
                    // Schedule denials list the matching rules, since the rules say when access is
                    // allowed. With no matching rules, or for any other code, the fixed
                    // explanation is shown, or else the outcome's wording.
                    if (code == "DENY_SCHEDULE" && rules.isNotEmpty()) rules.forEach { Text(Words.rule(it)) }
                    else Text(Words.OUTCOME_WHY[code] ?: Words.outcome(code))
                    // Only an explicit false counts as suspended. A missing person or an unknown
                    // state shows nothing.
                    if (r.person?.active == false) Text("$name is suspended.", color = toneColor(Tone.WARN))
                }
                else -> rules.forEach { Text(Words.rule(it)) }
            }
            main?.notes?.forEach { Small(it.replaceFirstChar { c -> c.uppercase() } + ".") }
            r.notes.forEach { Small("$it.") }
            r.next?.let { Text("Next time they can: ${ctx.fmt.short(it)}") }
            // An active lockdown overrides the door mode. The unlocked or locked-down door text
            // shows only when there is no lockdown.
            r.lockdown?.let { ld -> Text("${if (ld.drill) "A lockdown drill" else "A lockdown"} (${ld.scope}) holds this door: every card is refused${if (r.person?.responder == true) ", except responders' like theirs." else " except responders'."}", color = toneColor(Tone.WARN)) }
                ?: run {
                    if (r.doorMode?.mode == "unlocked") Text(
                        if (r.doorMode?.firstCard == true) "At that time the door is held unlocked once someone with a valid card has used it: from then, anyone can go through."
                        else "At that time the door is held unlocked: anyone can go through."
                    )
                    else if (r.doorMode?.mode == "lockdown") Text("The door is locked down at this time: every card is refused.", color = toneColor(Tone.WARN))
                }
            if (r.behind) Text("Its controller (${r.controller ?: "?"}) doesn't have the latest rules yet.", color = toneColor(Tone.WARN))
            // The per-credential breakdown appears only when there are two or more credentials and
            // their answers differ.
            if (r.results.size > 1) {
                if (r.same) Small("All ${r.results.size} of their cards and PINs answer the same.")
                else r.results.forEach { Small("${it.credential}: ${Words.outcome(it.outcome)}") }
            }
            r.last?.let { Small("Last here: ${ctx.fmt.short(it.time)}${it.reader?.let { rd -> " ($rd)" }.orEmpty()}, ${Words.outcome(it.result)}") }
        }
    }
}

// Small restart helpers that re-run the screen and dialog functions with their saved arguments.
@Composable
private fun cardFieldsRestart(
    setup: Pair<String, TokenTypes>?,
    types: List<TokenType>,
    entry: CardEntry,
    nfc: Boolean,
    numberLabel: String,
    enabled: Boolean,
): Unit = CardFields(setup, types, entry, nfc, numberLabel, enabled)

/**
 * These helpers pass every argument on unchanged and in the same order, with no defaults, so each
 * signature must be kept in step with the function it calls.
 */
@Composable
private fun checkResultRestart(ui: Ui, ctx: AccountCtx, answer: CheckAnswer, who: String, now: Boolean): Unit =
    CheckResult(ui, ctx, answer, who, now)

@Composable
private fun checkScreenRestart(ui: Ui, ctx: AccountCtx, given: Screen.Check): Unit = CheckScreen(ui, ctx, given)

/**
 * Makes exactly the same call as giveCardDialogRestart below, so any change to GiveCardDialog's
 * parameters has to be made in both.
 */
@Composable
private fun giveCardDialogNested(ui: Ui, ctx: AccountCtx, person: Person, onDismiss: () -> Unit, onDone: () -> Unit): Unit =
    GiveCardDialog(ui, ctx, person, onDismiss, onDone)

@Composable
private fun giveCardDialogRestart(ui: Ui, ctx: AccountCtx, person: Person, onDismiss: () -> Unit, onDone: () -> Unit): Unit =
    GiveCardDialog(ui, ctx, person, onDismiss, onDone)

/**
 * A null map is passed on as it is, without being replaced.
 */
@Composable
private fun nfcCardsRestart(ui: Ui, map: String?, onNoSerial: () -> Unit, onRead: (String, String?) -> Unit): Unit =
    NfcCards(ui, map, onNoSerial, onRead)
@Composable
private fun personPageRestart(ui: Ui, ctx: AccountCtx, load: Loader<Person>, modifier: Modifier, showName: Boolean): Unit =
    PersonPage(ui, ctx, load, modifier, showName)

@Composable
private fun personScreenRestart(ui: Ui, ctx: AccountCtx, id: String): Unit = PersonScreen(ui, ctx, id)

@Composable
private fun whereTheyCanGoRestart(ui: Ui, ctx: AccountCtx, p: Person, hasCards: Boolean): Unit =
    WhereTheyCanGo(ui, ctx, p, hasCards)

@Composable
private fun peopleScreenRestart(ui: Ui, ctx: AccountCtx): Unit = PeopleScreen(ui, ctx)

/**
 * Here the label comes before the modifier, matching PersonSearch's own order.
 */
@Composable
private fun personSearchRestart(
    ui: Ui,
    ctx: AccountCtx,
    label: String,
    modifier: Modifier,
    chosen: String?,
    onPick: (PersonHit) -> Unit,
): Unit = PersonSearch(ui, ctx, label, modifier, chosen, onPick)

@Composable
private fun whoseScreenRestart(ui: Ui, ctx: AccountCtx): Unit = WhoseScreen(ui, ctx)

@Composable
private fun cardActionDialogRestart(ui: Ui, ctx: AccountCtx, act: CardAction, onDismiss: () -> Unit, onDone: () -> Unit): Unit =
    CardActionDialog(ui, ctx, act, onDismiss, onDone)
