/*
 * Drives the Compose home screen against the local test server. Each test signs in or unlocks,
 * clicks and types through the helpers below, then checks the screen or what the server or stored
 * account recorded. Each helper ends with waitForIdle, so recomposition and server round trips
 * finish before the next step. Several checks read server state rather than the screen, which
 * proves an action reached it: approval state, the phone list, and alert responses through
 * admin.status.
 */
package uk.co.elvilio.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.pm.ShortcutManagerCompat
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import uk.co.elvilio.app.ui.Screen
import uk.co.elvilio.shared.AlertResponse
import uk.co.elvilio.shared.InboxOpen
import uk.co.elvilio.shared.PairLink

/** Home, its site choice, menu and shortcuts; approvals, step-up, inbox and needs attention, against the stand-in. */
class HomeTest : AppTest() {
    /**
     * Replaces, rather than appends to, the text of the node matching [into]. The default matcher
     * suits a screen with one editable field, since onNode fails when several match. Dialogs with
     * two fields therefore pass a narrower matcher that adds the field's label text.
     */
    private fun type(text: String, into: SemanticsMatcher = hasSetTextAction()) {
        compose.onNode(into).performTextReplacement(text)
        compose.waitForIdle()
    }

    /** Clicks the last node showing [text]: a dialog's button over the screen's own. */
    private fun clickLast(text: String) { waitFor(text); compose.onAllNodesWithText(text).onLast().performClick(); compose.waitForIdle() }

    /** Presses the button [text] of a list row, wherever it is scrolled to. */
    private fun press(text: String) {
        waitFor(text)
        // Sends the OnClick semantics action instead of performClick, which injects a touch at the
        // node's position. The action reaches a row scrolled out of view, where a touch would
        // miss. onFirst takes the first match in tree order when several rows show the same
        // button.
        compose.onAllNodesWithText(text).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    /** Scrolls the screen's list to the row titled [text] and opens it. */
    private fun open(text: String) {
        // Retries for up to 15 seconds because the row may not exist yet while data loads.
        // performScrollToNode throws when no child matches, runCatching turns that into false, and
        // waitUntil polls again. The first success leaves the row in view for the click below.
        compose.waitUntil(15_000) { runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText(text)) }.isSuccess }
        compose.onAllNodesWithText(text).onFirst().performClick()
        compose.waitForIdle()
    }

    /**
     * first throws NoSuchElementException when the server has no alert with [key]. A null result
     * instead means the alert exists but carries no response, as after Clear below.
     */
    private fun response(key: String): AlertResponse? =
        runBlocking { admin.status().alerts.first { it.key == key }.response }

    /**
     * The pending sign-in is raised before unlock, so home must list it, and clicking it opens its
     * approval for the signed-in person.
     */
    @Test fun homeShowsTheOrganisationWhatNeedsAttentionAndTheApprovals() {
        server.signIn()
        unlock()
        waitFor("Working at Harbour Works")
        // The yard controller is offline: two of three controllers are online.
        waitFor("2 / 3")
        click("A sign-in is waiting for you")
        waitFor("Sign in as Sam Okafor")
    }

    /**
     * Choosing North Depot must both reload home with that site's controller count and store site
     * number 2 on the saved account.
     */
    @Test fun choosingASiteIsRememberedAndReloadsHome() {
        unlock()
        click("Site")
        click("North Depot")
        waitFor("Working at North Depot")
        waitFor("1 / 1")
        assertEquals(2, graph.store.get(account!!.id)!!.site)
    }

    /**
     * Renaming must reach both the server's only phone record and the locally saved account, so
     * both are asserted.
     */
    @Test fun renamingThisPhoneReachesTheServer() {
        unlock()
        waitFor("Working at")
        menu("Rename this phone")
        type("Desk phone")
        click("Rename")
        waitFor("Renamed")
        assertEquals("Desk phone", server.phoneList().single().name)
        assertEquals("Desk phone", graph.store.get(account!!.id)!!.phoneName)
    }

    @Test fun shortcutsAndTheDirectoryFollowWhatTheOperatorMay() {
        unlock()
        // Jo may open doors and read events, nothing more.
        val jo = runBlocking { graph.pairing.pair(PairLink.parse(server.pairLink("jo"))!!, "Jo's phone") }.account
        // Switches the UI to Jo's home on the main thread, where UI state changes must run.
        compose.runOnUiThread { compose.activity.ui.home(Screen.Home(jo.id)) }
        waitFor("Working at Harbour Works")
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Events"))
        assertTrue(compose.onAllNodesWithText("Controllers online").fetchSemanticsNodes().isEmpty())
        assertTrue(compose.onAllNodesWithText("People").fetchSemanticsNodes().isEmpty())
        // Jo's dynamic shortcuts must be exactly doors then events, in that order, matching the
        // two things Jo may do.
        assertEquals(listOf("doors", "events"), ShortcutManagerCompat.getDynamicShortcuts(compose.activity).map { it.id })
    }

    @Test fun approvingASignInSignsTheTypedNumber() {
        val signIn = server.signIn()
        unlock()
        click("A sign-in is waiting for you")
        waitFor("Firefox on Linux")
        // %02d pads to two digits, so a number 7 is typed as 07, the length the Confirm button
        // needs before it is enabled.
        type("%02d".format(signIn.number!!))
        press("Confirm")
        confirmPrompt()
        waitFor("Nothing is waiting for this phone.")
        // The state is read back from the server, not the screen, so the approval must have been
        // sent.
        assertEquals("approved", server.approvalState(signIn.id.toString()))
    }

    @Test fun aRefusedOrMistypedSignInIsRefused() {
        val refused = server.signIn()
        unlock()
        click("A sign-in is waiting for you")
        waitFor("Firefox on Linux")
        // The number must be two digits before it can be sent.
        type("7")
        compose.onNode(hasText("Confirm")).assertIsNotEnabled()
        press("Refuse")
        confirmPrompt()
        waitFor("Nothing is waiting for this phone.")
        assertEquals("refused", server.approvalState(refused.id.toString()))
        // A second sign-in is raised while the approval screen is still open; it appears there
        // without navigating.
        val mistyped = server.signIn()
        waitFor("Firefox on Linux")
        // Gives a number in 1..99 that always differs from the real one: 42 becomes 43, and 99
        // wraps to 1. The server must then record the sign-in as refused.
        type("%02d".format(mistyped.number!! % 99 + 1))
        press("Confirm")
        confirmPrompt()
        waitFor("That isn't the number shown")
        assertEquals("refused", server.approvalState(mistyped.id.toString()))
    }

    @Test fun aLockdownAskedForStepUpStartsOnceThePhoneConfirms() {
        unlock()
        open("Lockdown")
        open("Lock down…")
        // clickLast picks the dialog's Lock down now button rather than any same-labelled node
        // beneath it.
        clickLast("Lock down now")
        // The stand-in asks for a step-up: this phone approves itself once its prompt shows, and the start runs again.
        confirmStepUp()
        waitFor("Locked down")
        // Going back runs on the main thread; the previous screen then names who started the
        // lockdown.
        compose.runOnUiThread { compose.activity.ui.back() }
        waitFor("by Sam Okafor")
    }

    @Test fun anInboxItemOpensAtItsSite() {
        // The message belongs to site 2 and opens door 7. Opening it must show that door and
        // switch the saved site to 2.
        server.message("Held open", "For ten minutes", site = 2, open = InboxOpen("door", id = "7"))
        unlock()
        open("Notifications")
        click("Held open")
        waitFor("Depot door")
        assertEquals(2, graph.store.get(account!!.id)!!.site)
    }

    @Test fun anAlertIsAcknowledgedThenTakenBack() {
        unlock()
        open("Needs attention")
        waitFor("Controller not heard from: Yard controller")
        press("Acknowledge")
        // The row's Acknowledge opens a dialog whose own Acknowledge button is the last node with
        // that text.
        clickLast("Acknowledge")
        waitFor("Acknowledged 1")
        assertEquals("ack", response("offline:n3")?.action)
        press("Clear")
        // Clear is done once the Acknowledged count has left the screen. After that the alert must
        // have no response left on the server.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Acknowledged 1").fetchSemanticsNodes().isEmpty() }
        assertEquals(null, response("offline:n3"))
    }

    @Test fun notWarningNeedsAReasonAndKeepsTheDays() {
        server.alert(1, "notify:mail", section = "notifications", action = "waive", text = "Mail is failing")
        unlock()
        open("Needs attention")
        press("Don't warn about this")
        // The dialog's button, the last node with that label, stays disabled until a reason is
        // typed.
        compose.onAllNodesWithText("Don't warn about this").onLast().assertIsNotEnabled()
        type("Known outage", hasSetTextAction() and hasText("Why"))
        type("2", hasSetTextAction() and hasText("Days (default 90)"))
        clickLast("Don't warn about this")
        waitFor("Not warned about 1")
        val r = response("notify:mail")!!
        assertEquals("waive" to "Known outage", r.action to r.note)
        // Two days is 2 × 86,400 = 172,800 seconds between the response's at and expires stamps;
        // the delta of 5 allows a few seconds' slack.
        assertEquals(2 * 86_400.0, (r.expires!! - r.at!!).toDouble(), 5.0)
    }
}
