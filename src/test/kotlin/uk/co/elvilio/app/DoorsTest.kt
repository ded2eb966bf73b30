package uk.co.elvilio.app

import android.appwidget.AppWidgetManager
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import uk.co.elvilio.app.ui.Screen
import uk.co.elvilio.app.ui.Ui
import uk.co.elvilio.app.widget.TILE
import uk.co.elvilio.app.widget.WidgetSpec
import uk.co.elvilio.app.widget.WidgetStore

/** Doors, Operate, Lockdown, Controllers and putting a door on the home screen or Quick Settings. */
// Tall enough for every door's row; the width stays Robolectric's 320dp, past which a dialog holding a text field
// never settles under Robolectric.
@Config(qualifiers = "h1400dp")
class DoorsTest : AppTest() {
    /** Past the app lock, then lands where a notification of [kind] about [id] points. */
    private fun land(kind: String, id: String = "") {
        unlock()
        compose.runOnIdle { compose.activity.ui.pendingOpen = Ui.Open(account!!.id, kind, id, null) }
    }

    @Test fun listsDoorsWithTheirStateAndFocusesTheLinkedOne() {
        land("door", "3")
        waitFor("Operate Workshop")
        click("Cancel")
        // An offline controller, a door with no lock, and the filter's count.
        compose.onNodeWithText("Controller Yard controller offline: not confirmed").assertExists()
        compose.onNodeWithText("Not wired yet").assertExists()
        compose.onNodeWithText("Filter doors").performTextInput("yard")
        waitFor("1 of 6 doors")
    }

    @Test fun opensADoorOnceThenLocksItDownForAnHour() {
        land("door", "2")
        click("Open")
        waitFor("Office: open sent")
        assertEquals("DOOR_OPENED", runBlocking { admin.events(limit = 1) }.single().code)
        compose.onNodeWithText("Office").performClick()
        click("Lock down: refuse every card")
        click("1 hour from now")
        compose.onNodeWithText("Note (optional)").performTextInput("Leak")
        click("Apply")
        waitFor("Done")
        val o = runBlocking { admin.doors() }.first { it.id == 2 }.override!!
        assertEquals("lockdown" to "Leak", o.mode to o.note)
        assertTrue(o.until!! - System.currentTimeMillis() / 1000 in 3500..3600)
    }

    @Test fun startsALockdownAfterAStepUpAndEndsIt() {
        land("lockdown-start")
        click("Lock down now")
        confirmPrompt()
        waitFor("Locked down: Harbour Works")
        assertEquals(true, runBlocking { admin.lockdowns() }.single().whole)
        click("End the lockdown")
        click("End it")
        waitFor("No lockdown at Harbour Works")
        assertTrue(runBlocking { admin.lockdowns() }.isEmpty())
    }

    @Test fun controllersShowOnlineBatteryAndFilter() {
        unlock()
        compose.runOnIdle { compose.activity.ui.go(Screen.Controllers(account!!.id)) }
        waitFor("2 of 3 online")
        compose.onNodeWithText("Battery low (2710 mV)").assertExists()
        compose.onNodeWithText("Last seen 1 h ago").assertExists()
        compose.onNodeWithText("Filter controllers").performTextInput("yard")
        compose.waitUntil { compose.onAllNodesWithText("Reception controller").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun putsADoorOnTheHomeScreenAtTheChosenSize() {
        shadowOf(AppWidgetManager.getInstance(compose.activity)).setRequestPinAppWidgetSupported(true)
        land("door", "1")
        click("Put on Home screen")
        click("Small")
        assertEquals(WidgetSpec("door", account!!.id, 1, 1, "Front door"), WidgetStore(compose.activity).takePending("door"))
    }

    @Test fun putsADoorOnQuickSettings() {
        land("door", "1")
        click("Put on Quick Settings")
        assertEquals(WidgetSpec("door", account!!.id, 1, 1, "Front door"), WidgetStore(compose.activity).spec(TILE))
    }

    // The rules and error paths under those jobs.

    @Test fun untilTheNextChangeFollowsThePlanAndBackToItsScheduleEndsTheOverride() {
        val next = runBlocking { admin.doors() }.first { it.id == 1 }.state!!.until
        land("door", "1")
        click("Unlock: hold it unlocked")
        click("Its next scheduled change")
        click("Apply")
        waitFor("Set by Sam Okafor")
        assertEquals(next, runBlocking { admin.doors() }.first { it.id == 1 }.override!!.until)
        compose.onNodeWithText("Front door").performClick()
        click("Back to its schedule (end the override)")
        click("Apply")
        compose.waitUntil(15_000) { runBlocking { admin.doors() }.first { it.id == 1 }.override == null }
    }

    @Test fun aDoorWhoseControllerIsOfflineIsNotOpenedAndTheServerSaysWhy() {
        land("door", "5")
        click("Open")
        waitFor("Yard controller isn't online, so Yard gate can't be opened now.")
    }

    @Test fun anAreaLockdownWidensToAnotherAreaThenReleasesTheFirst() {
        land("lockdown")
        click("Offices (2 doors)")
        click("Lock down…")
        click("Lock down now")
        confirmPrompt()
        waitFor("Locked down: Offices")
        click("Lock down Workshop too")
        click("Lock them down")
        waitFor("Release Workshop")
        click("Release Offices")
        click("Release it")
        waitFor("Locked down: Workshop")
        assertEquals(listOf("Workshop"), runBlocking { admin.lockdowns() }.single().areas.map { it.name })
    }

    @Test fun theLockdownButtonIsPinnedSmallAtOnceOrTheAppSaysHowToAddIt() {
        land("lockdown")
        waitFor("No lockdown at Harbour Works")
        menu("Add to home screen")
        waitFor("This home screen can't be asked")
        shadowOf(AppWidgetManager.getInstance(compose.activity)).setRequestPinAppWidgetSupported(true)
        menu("Add to home screen")
        assertEquals(WidgetSpec("lockdown", account!!.id, 1, name = "Harbour Works"), WidgetStore(compose.activity).takePending("lockdown"))
    }
}
