package uk.co.elvilio.app

import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import uk.co.elvilio.app.ui.Screen

@Config(qualifiers = "h891dp") // taller, not wider: a wider window loops a dialog with a text field (robolectric#8460)
class EventsTest : AppTest() {
    private fun open() { section("Events"); waitFor("Front door in"); waitFor("Dev Sharma") }

    /** The first row holding [text], scrolled into view. */
    private fun row(text: String): SemanticsNodeInteraction {
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true))
        return compose.onAllNodesWithText(text, substring = true)[0]
    }

    /** Waits until the first row holding [a] stands above the first holding [b]. */
    private fun above(a: String, b: String) = compose.waitUntil(15_000) {
        val (x, y) = listOf(a, b).map { compose.onAllNodesWithText(it, substring = true).fetchSemanticsNodes().firstOrNull()?.boundsInRoot?.top }
        x != null && y != null && x < y
    }

    @Test fun `the list narrows to a door, and turned round leaves it out`() {
        open()
        click("Any door"); compose.onAllNodesWithText("Workshop").onLast().performClick()
        waitFor("Door is Workshop"); gone("Front door in"); waitFor("Workshop in")
        click("Door is Workshop"); click("Everything but this")
        waitFor("Door is not Workshop"); gone("Workshop in"); waitFor("Front door in")
    }

    @Test fun `a person from a row, turned round, and a card narrow the list`() {
        open(); row("Ben Carter").performTouchInput { longClick() }
        click("Events for this person")
        waitFor("Person is Ben Carter"); gone("Amara Lewis")
        click("Person is Ben Carter"); click("Everyone but them")
        waitFor("Person is not Ben Carter"); gone("Ben Carter ·"); waitFor("Amara Lewis")
        click("Person is not Ben Carter"); click("(Anyone)")
        compose.onNodeWithText("A card…").performScrollTo(); click("A card…")
        compose.onNodeWithText("Card number").performTextInput("WG:10422")
        click("Use")
        waitFor("Card: the one entered"); gone("Amara Lewis"); waitFor("Ben Carter")
    }

    @Test fun `newest first takes in a new event as it happens, oldest first starts at the first`() {
        open()
        server.swipe(2, "WG:10417", "Office in")
        above("Office in", "Dev Sharma")
        click("Newest first"); click("Oldest first")
        above("Workshop controller", "Front door in")
    }

    @Test fun `why opens the access check for a refused card`() {
        open(); row("Eve Novak").performTouchInput { longClick() }
        click("Why?")
        val s = compose.activity.ui.stack.last() as Screen.Check
        assertEquals("p5" to 4, s.person to s.door)
    }

    @Test fun `reveal asks to confirm it's you, then shows the card and is audited`() {
        open()
        compose.onAllNodesWithText("Front door in", substring = true)[0].performClick()
        click("Reveal")
        // The step-up's prompt is answered once it shows; a prompt answered before it is already done.
        confirmStepUp()
        waitFor("WG:10501")
        val audit = runBlocking { admin.audit() }
        assertTrue(audit.any { it.action == "event.reveal" })
    }

    @Test fun `export shares the events as a CSV file, and the page opens in the web UI`() {
        open(); forgetExportRoots()
        menu("Export as CSV")
        val send = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val csv = compose.activity.cacheDir.resolve("exports/events.csv").readText()
        assertTrue(csv, csv.lines().size > 10 && "Front door" in csv)
        menu("Open in web UI")
        val view = started(Intent.ACTION_VIEW)
        assertTrue(view.dataString, view.dataString!!.startsWith(server.origin + "/web?t=") && view.dataString!!.endsWith("#events?site=1"))
    }
}
