/*
 * Exercises the people screens against the local test server. Each test jumps straight to a Screen
 * with open, drives the UI, then checks the text shown or the people records held in
 * server.people. The helpers differ in how they find a control: type matches an editable field by
 * its label, tap scrolls a clickable node into view first, and confirm only matches nodes inside a
 * dialog.
 */
package uk.co.elvilio.app

import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import uk.co.elvilio.app.ui.Screen

/** The people jobs against the stand-in server: search, a person's page, their cards, whose card, check access. */
class PeopleTest : AppTest() {
    /**
     * A getter, so it reads the current account on each use and throws if none is set.
     */
    private val a get() = account!!.id

    /** Past the app lock, straight to [s] as the home screen's entries open it. */
    private fun open(s: Screen) {
        unlock()
        // Navigation runs on the main thread once the lock is passed, skipping the home screen's
        // own entries.
        compose.runOnUiThread { compose.activity.ui.go(s) }
        compose.waitForIdle()
    }

    private fun type(field: String, text: String) {
        waitFor(field)
        // performTextInput appends to whatever the field already holds rather than replacing it.
        compose.onNode(hasSetTextAction() and hasText(field)).performTextInput(text)
    }

    /** Clicks the control labelled [text], scrolled into view first where it sits in a scrolling page. */
    private fun tap(text: String) {
        waitFor(text)
        // performScrollTo throws for a node outside any scrolling container; runCatching ignores
        // that, and the click goes ahead either way.
        compose.onNode(hasText(text) and hasClickAction()).apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
    }

    /** Clicks [text] in the dialog showing. */
    private fun confirm(text: String) {
        waitFor(text)
        compose.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()
        compose.waitForIdle()
    }

    /**
     * The !! throws for an unknown [person], and first throws when they hold no credential with
     * [id].
     */
    private fun card(person: String, id: Int) = server.people[person]!!.credentials.first { it.id == id }

    @Test fun searchFindsAPersonAndTheirEvents() {
        open(Screen.People(a))
        type("Name or ID", "Amara")
        waitFor("Amara Lewis")
        // The long press on the result is what brings up Their events, clicked next.
        compose.onNode(hasText("Amara Lewis")).performTouchInput { longClick() }
        click("Their events")
        // The top of the navigation stack must be the events screen filtered to p1, the id Amara
        // Lewis has on the server.
        assertEquals(Screen.Events(a, person = "p1"), compose.activity.ui.stack.last())
    }

    @Test fun suspendingFromTheirPageRefusesThemEverywhere() {
        open(Screen.PersonPage(a, "p2"))
        waitFor("Workshop team")
        click("Suspend…")
        confirm("Suspend")
        waitFor("Suspended: every card and PIN is refused")
        // Suspension must reach the server's record as active = false, not just change the page.
        assertFalse(server.people["p2"]!!.active)
        waitFor("They are suspended, so none of these rules lets them in.")
    }

    @Test fun givingATypedCardAddsItToThem() {
        open(Screen.PersonPage(a, "p2"))
        click("Give card or PIN")
        type("Card number", "55555")
        click("Look it up")
        waitFor("Not anyone's card here.")
        click("Add card")
        waitFor("Cards and PINs (2)")
        // The typed number 55555 is stored on the server with the WG: prefix as its token.
        assertTrue(server.people["p2"]!!.credentials.any { it.token == "WG:55555" })
    }

    @Test fun giveCardRefusesSomeoneElsesCardAndShowsAGeneratedPinOnce() {
        open(Screen.PersonPage(a, "p2"))
        click("Give card or PIN")
        type("Card number", "10417")
        click("Look it up")
        waitFor("is Amara Lewis's (works). Take it off them first")
        // When the card belongs to someone else, the Add card button must not be offered at all.
        assertTrue(compose.onAllNodes(hasText("Add card")).fetchSemanticsNodes().isEmpty())
        click("Card (WG)")
        click("PIN (PIN)")
        click("Generate a PIN")
        click("Add PIN")
        waitFor("It is not shown again")
        // The generated PIN is read back from the server's only PIN credential with its PIN:
        // prefix removed. It must then be found on screen before Done.
        val pin = server.people["p2"]!!.credentials.single { it.type == "PIN" }.token.removePrefix("PIN:")
        waitFor(pin)
        click("Done")
        waitFor("Cards and PINs (2)")
    }

    @Test fun aLostCardIsMarkedFoundFromTheirPage() {
        open(Screen.PersonPage(a, "p3"))
        tap("Mark it found")
        confirm("Found it")
        waitFor("Found: it works again")
        // Marking card 5 of p3 found must clear its lost value to null on the server.
        assertNull(card("p3", 5).lost)
    }

    @Test fun whereTheyCanGoNamesTheDoorsAndOpensTheRuleOnTheWeb() {
        open(Screen.PersonPage(a, "p2"))
        waitFor("Workshop team")
        waitFor("Store room")
        tap("Workshop team")
        // Tapping the rule opens an ACTION_VIEW intent whose URL selects rule 2.
        assertTrue(started(Intent.ACTION_VIEW).dataString!!.contains("rules?rule=2"))
    }

    @Test fun whoseCardAnswersWithTheHolderAndMarksItLost() {
        open(Screen.Whose(a))
        type("The number on the card", "10417")
        click("Look up")
        waitFor("Amara Lewis")
        waitFor("This card (Blue card, WG:10417)")
        tap("Mark it lost")
        confirm("Mark it lost")
        waitFor("reported lost")
        // Marking lost must set the lost value on card 1 of p1, the holder found by the lookup.
        assertNotNull(card("p1", 1).lost)
    }

    @Test fun whoseCardOfNoOne() {
        open(Screen.Whose(a))
        type("The number on the card", "424242")
        click("Look up")
        waitFor("Not anyone's card here")
    }

    @Test fun checkAccessForAPickedPersonDoorAndDirection() {
        open(Screen.Check(a))
        type("Who: name or ID", "Amara")
        click("Amara Lewis")
        click("choose a door…")
        click("Front door")
        click("Going out")
        tap("Check access")
        waitFor("Yes: Amara Lewis can go out at Front door now.")
    }

    @Test fun checkAccessGivenFromAnEventRunsAtOnceAndSaysWhyNot() {
        // at is epoch seconds one hour back: milliseconds divided by 1000, minus 3600. With
        // person, door and time preset, the check runs without any input.
        open(Screen.Check(a, person = "p5", door = 1, at = System.currentTimeMillis() / 1000 - 3600))
        waitFor("No: Eve Novak can't go in at Front door on")
        waitFor("Eve Novak is suspended.")
    }
}
