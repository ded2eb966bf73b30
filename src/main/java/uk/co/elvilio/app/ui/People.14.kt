package uk.co.elvilio.app.ui

import androidx.compose.runtime.Composable
import uk.co.elvilio.shared.CheckAnswer
import uk.co.elvilio.shared.Person
import androidx.compose.ui.Modifier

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
private fun personPageRestart(ui: Ui, ctx: AccountCtx, load: Loader<Person>, modifier: Modifier, name: Boolean): Unit =
    PersonPage(ui, ctx, load, modifier, name)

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
