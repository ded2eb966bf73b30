package uk.co.elvilio.app

import android.content.Intent
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = "h891dp") // taller, not wider: a wider window loops a dialog with a text field (robolectric#8460)
class AuditTest : AppTest() {
    private fun open() {
        runBlocking { admin.openOnce(1, "Delivery") }
        section("Audit log"); waitFor("door.open"); waitFor("phone.pair")
    }

    @Test fun `the log narrows by a search and by what was done, turned round, and up to an entry's time`() {
        open()
        val search = compose.onNodeWithText("Who, what it was about, details or address")
        search.performTextInput("Delivery")
        gone("phone.pair"); waitFor("door.open")
        search.performTextClearance()
        waitFor("phone.pair")
        click("Anything"); compose.onAllNodesWithText("door.open").onLast().performClick()
        waitFor("What is: door.open"); gone("phone.pair")
        click("What is: door.open"); click("Everything but this")
        waitFor("What is not: door.open"); waitFor("phone.pair"); gone("Front door")
        compose.onNodeWithText("phone.pair").performTouchInput { longClick() }
        click("Jump to this time")
        waitFor("Up to "); waitFor("phone.pair")
    }

    @Test fun `an entry shows its place in the hash chain, and a check finds the chain whole, then changed`() {
        open()
        click("phone.pair")
        waitFor("IN THE HASH CHAIN"); waitFor("Entry 1")
        click("Close")
        menu("Check the log")
        waitFor("Unchanged: 2 entries checked")
        server.tamperAudit(1)
        menu("Check the log")
        waitFor("The audit log has been changed"); waitFor("At entry 1 of the chain")
    }

    @Test fun `the entries are shared as a CSV file`() {
        open(); forgetExportRoots()
        menu("Export as CSV")
        waitFor("Export these entries?"); click("Export")
        val send = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val csv = compose.activity.cacheDir.resolve("exports/audit.csv").readText()
        assertTrue(csv, "phone.pair" in csv && "door.open" in csv)
    }
}
