/*
 * Tests the app's work outside its own screens. This covers inbox notifications from WakeWorker,
 * push targets, home-screen widgets and their setup, the Quick Settings tile, launcher shortcuts
 * and the open gate. Robolectric shadows take the place of system services: the AppWidgetManager
 * shadow hosts and renders widgets, the NotificationManager shadow lists posted notifications, and
 * the application shadow records started activities. @Before swaps WorkManager for a test instance
 * with a synchronous executor. Lock prompts are confirmed or refused through PromptStandIn on the
 * activity showing them.
 */
package uk.co.elvilio.app

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.service.quicksettings.TileService
import android.view.View
import android.widget.TextView
import androidx.biometric.PromptStandIn
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.compose.ui.test.onAllNodesWithText
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.unifiedpush.android.connector.data.PushEndpoint
import uk.co.elvilio.app.widget.DoorTile
import uk.co.elvilio.app.widget.DoorWidget
import uk.co.elvilio.app.widget.Kinds
import uk.co.elvilio.app.widget.SiteWidget
import uk.co.elvilio.app.widget.TILE
import uk.co.elvilio.app.widget.WidgetActionActivity
import uk.co.elvilio.app.widget.WidgetSetupActivity
import uk.co.elvilio.app.widget.WidgetSpec
import uk.co.elvilio.app.widget.WidgetStore
import uk.co.elvilio.app.widget.Widgets
import uk.co.elvilio.shared.InboxOpen
import uk.co.elvilio.shared.OpenConfirm

/** Notifications, push, widgets, their setup and open, the tile and the launcher shortcuts. */
class WidgetsTest : AppTest() {
    private val app get() = ApplicationProvider.getApplicationContext<ElvilioApp>()
    /**
     * A getter, so each use fetches the shadow of the current AppWidgetManager.
     */
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))
    /**
     * Holds what was scheduled as unique work "inbox" before the test WorkManager replaces the
     * real one.
     */
    private lateinit var inbox: List<WorkInfo>

    @Before fun work() {
        // Must run before initializeTestWorkManager; afterwards the new instance would not know
        // the app's own scheduling.
        inbox = WorkManager.getInstance(app).getWorkInfosForUniqueWork("inbox").get()
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Each provider in Kinds.CLASSES is registered as installed, so widgets can be pinned and
        // placed for every kind.
        Kinds.CLASSES.forEach { widgets.addInstalledProvider(info(it)) }
    }

    private fun info(c: Class<*>) = AppWidgetProviderInfo().apply { provider = ComponentName(app, c) }

    /** A widget the host has just placed, before its setup. */
    private fun place(c: Class<out AppWidgetProvider>) =
        widgets.createWidget(c, R.layout.widget_small).also { widgets.putWidgetInfo(it, info(c)); Widgets.paint(app, it) }

    /**
     * Calls WakeWorker.doWork directly and blocks until it returns, bypassing WorkManager's
     * scheduling and constraints.
     */
    private fun wake() = runBlocking { TestListenableWorkerBuilder<WakeWorker>(app).build().doWork() }

    /** Runs the unique work [name] as WorkManager would once online, and waits for its end. */
    private fun run(name: String) {
        val wm = WorkManager.getInstance(app)
        // last() takes the most recent work enqueued under [name] and throws if there is none.
        val id = wm.getWorkInfosForUniqueWork(name).get().last().id
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
        // Waits until the state is neither ENQUEUED nor RUNNING, so a failed run also ends the
        // wait.
        compose.waitUntil(15_000) { wm.getWorkInfoById(id).get()!!.state != WorkInfo.State.ENQUEUED && wm.getWorkInfoById(id).get()!!.state != WorkInfo.State.RUNNING }
    }

    private fun posted(): List<Notification> = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private fun text(id: Int, view: Int) = widgets.getViewFor(id).findViewById<TextView>(view)!!
    private fun shown(id: Int, view: Int) = widgets.getViewFor(id).findViewById<View>(view)!!.visibility == View.VISIBLE
    private fun tap(id: Int, view: Int): Intent = shadowOf(widgets.getViewFor(id).findViewById<View>(view)!!).onClickListener
        .let { it.onClick(widgets.getViewFor(id).findViewById(view)); shadowOf(app).nextStartedActivity }

    private fun confirm(activity: FragmentActivity) {
        // Idles the main looper on each poll so the lock prompt can come up before it is
        // confirmed.
        compose.waitUntil(5_000) { ShadowLooper.idleMainLooper(); PromptStandIn.confirm(activity) }
        compose.waitForIdle()
    }

    @Test fun newsIsPostedAfterASilentFirstPollAndItsTapOpensTheItem() {
        // WakeWorker must be the only tag on the inbox work.
        assertEquals(listOf(WakeWorker::class.java.name), inbox.flatMap { it.tags })
        server.message("Old news", "Already there")
        wake()
        // The first poll only learns what already exists, so old news posts nothing.
        assertTrue(posted().isEmpty())
        server.message("Door held open", "The yard gate is held open", site = 1, open = InboxOpen("door", id = "5"))
        server.signIn()
        wake()
        // partition splits by channel: the alerts channel must hold only the news, and the rest
        // only the approval. single demands exactly one of each.
        val (news, approval) = posted().partition { it.channelId == "alerts" }.let { it.first.single() to it.second.single() }
        assertEquals("Door held open", news.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Sign in as Sam Okafor", approval.extras.getString(Notification.EXTRA_TITLE))
        unlock()
        // The news notification's content intent, taken from its shadow, is delivered to the
        // running activity and opens door 5's operate dialog.
        deliver(shadowOf(news.contentIntent).savedIntent)
        waitFor("Operate Yard gate")
        click("Cancel")
    }

    @Test fun pushTargetsReachTheServerAndAPushChecksForNews() {
        val phone = server.phoneList().single()
        Robolectric.buildService(ElvilioUnifiedPush::class.java).get().onNewEndpoint(PushEndpoint("https://up.example/1", null, false), "")
        compose.waitUntil(10_000) { phone.push == ("unifiedpush" to "https://up.example/1") }
        val fcm = Robolectric.buildService(ElvilioFirebase::class.java).get()
        fcm.onNewToken("token-1")
        // A new FCM token replaces the UnifiedPush target on the server.
        compose.waitUntil(10_000) { phone.push == ("fcm" to "token-1") }
        fcm.onMessageReceived(RemoteMessage(Bundle()))
        // The first push runs wake with nothing new. After a message is added, the second push
        // must post just that message.
        run("wake")
        server.message("Lockdown started", "Harbour Works is locked down")
        fcm.onMessageReceived(RemoteMessage(Bundle()))
        run("wake")
        assertEquals("Lockdown started", posted().single().extras.getString(Notification.EXTRA_TITLE))
    }

    @Test fun widgetsPinnedFromTheAppShowTheirSiteAndDoorAndOpenTheAppThere() {
        widgets.setRequestPinAppWidgetSupported(true)
        // An alert at site 1 makes the site widget show Attention with its badge.
        server.alert(1, "test.one", "bad", text = "Reception controller is on fire")
        assertTrue(Widgets.pin(app, WidgetSpec("site", account!!.id, 1, name = "Harbour Works"), small = true))
        ShadowLooper.idleMainLooper()
        assertTrue(Widgets.pin(app, WidgetSpec("door", account!!.id, 1, 1, "Front door")))
        ShadowLooper.idleMainLooper()
        // The ids are destructured in ascending order, and widgets-now is run to paint both before
        // they are read.
        val (site, door) = Widgets.placed(app).sorted().also { run("widgets-now") }
        assertEquals("Harbour Works", text(site, R.id.w_title).text)
        assertEquals("Attention", text(site, R.id.w_state).text)
        assertTrue(shown(site, R.id.w_badge))
        assertEquals("Front door", text(door, R.id.w_title).text)
        assertTrue(shown(door, R.id.w_open))
        // Tapping the site widget starts the app with the home kind extra.
        assertEquals("home", tap(site, R.id.w_root).getStringExtra(OpenExtras.KIND))
        unlock()
        deliver(tap(door, R.id.w_root))
        waitFor("Operate Front door")
        click("Cancel")
    }

    @Test fun setupChoosesTheSiteAndADoorThatMayBeOpened() {
        val id = place(DoorWidget::class.java)
        assertEquals("Not set up", text(id, R.id.w_state).text)
        // Setup is launched from the unset widget's tap intent, and the lock is confirmed on it
        // first.
        val setup = ActivityScenario.launchActivityForResult<WidgetSetupActivity>(tap(id, R.id.w_root))
        setup.onActivity { confirm(it) }
        click("Harbour Works")
        waitFor("Which door?")
        // Fire exit must be left out of the door list.
        assertTrue(compose.onAllNodesWithText("Fire exit").fetchSemanticsNodes().isEmpty())
        click("Office")
        assertEquals(Activity.RESULT_OK, setup.result.resultCode)
        // The stored spec is a door at site 1, door 2, named Office, and the widget repaints with
        // that name.
        assertEquals(WidgetSpec("door", account!!.id, 1, 2, "Office"), WidgetStore(app).spec(id))
        assertEquals("Office", text(id, R.id.w_title).text)
    }

    @Test fun openOnceFromAWidgetAsksForTheLockThenOpensTheDoor() {
        val id = place(DoorWidget::class.java)
        WidgetStore(app).save(id, WidgetSpec("door", account!!.id, 1, 1, "Front door"))
        // WidgetActionActivity.intent returns a PendingIntent; its shadow's savedIntent is the
        // Intent inside, launched directly.
        ActivityScenario.launch<WidgetActionActivity>(shadowOf(WidgetActionActivity.intent(app, id)).savedIntent)
            .onActivity { confirm(it) }
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Opened Front door", ShadowToast.getTextOfLatestToast())
        val audit = runBlocking { admin.audit() }
        // The server's audit must record door 1 being opened.
        assertEquals("door:1", audit.first { it.action == "door.open" }.target)
    }

    @Test fun theTileSetsUpADoorThenOpensIt() {
        val tile = Robolectric.buildService(DoorTile::class.java).create().get()
        // What Quick Settings hands the tile: here it starts what the tile asks for.
        TileService::class.java.getDeclaredField("mService").apply { isAccessible = true }.set(tile,
            java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Class.forName("android.service.quicksettings.IQSService"))) { _, m, a ->
                if (m.name == "startActivity") (a[1] as PendingIntent).send(); null })
        // mService is set by reflection to a proxy that sends the PendingIntent passed to
        // startActivity and returns null for every call. With no door set yet, the first click
        // therefore starts setup in tile mode.
        tile.onClick()
        val setup = shadowOf(app).nextStartedActivity
        assertTrue(setup.getBooleanExtra(WidgetSetupActivity.EXTRA_TILE, false))
        ActivityScenario.launch<WidgetSetupActivity>(setup).onActivity { confirm(it) }
        click("Harbour Works"); click("Front door")
        // onStartListening makes the tile read its stored door and show its label.
        tile.onStartListening()
        assertEquals("Front door", tile.qsTile.label)
        tile.onClick()
        val open = shadowOf(app).nextStartedActivity
        assertEquals(WidgetActionActivity::class.java.name, open.component!!.className)
        // The tile's spec is stored under the TILE key, not a widget id.
        assertEquals(WidgetSpec("door", account!!.id, 1, 1, "Front door"), WidgetStore(app).spec(TILE))
    }

    @Test fun launcherShortcutsOpenTheirScreens() {
        unlock()
        waitFor("Working at")
        val shortcuts = ShortcutManagerCompat.getDynamicShortcuts(app).associateBy { it.id }
        // Sam's shortcuts must be exactly these four.
        assertEquals(setOf("doors", "events", "whose", "check"), shortcuts.keys)
        deliver(shortcuts.getValue("check").intent)
        waitFor("Check access")
    }

    @Test fun aFailedRefreshKeepsTheLastCardAndSaysSo() {
        val site = place(SiteWidget::class.java)
        val gone = place(DoorWidget::class.java)
        WidgetStore(app).save(site, WidgetSpec("site", account!!.id, 1, name = "Harbour Works"))
        // Door 99 is not on the server, so refresh must mark that widget Not here any more.
        WidgetStore(app).save(gone, WidgetSpec("door", account!!.id, 1, 99, "Back door"))
        runBlocking { Widgets.refresh(app) }
        assertEquals("Not here any more", text(gone, R.id.w_state).text)
        val state = text(site, R.id.w_state).text.toString()
        server.stop()
        runBlocking { Widgets.refresh(app) }
        // With the server stopped, refresh keeps the last state text and only notes the failure in
        // the sub line.
        assertEquals(state, text(site, R.id.w_state).text.toString())
        assertTrue(text(site, R.id.w_sub).text.startsWith("Couldn't refresh at "))
    }

    @Test fun openingAsksUnderTheStricterModeUnlessConfirmedWhileUnlocked() {
        val a = account!!.copy(openConfirm = OpenConfirm.APP)
        assertTrue(OpenGate.ask(app, a))
        OpenGate.sure(app)
        // Once sure is called, APP mode no longer asks.
        assertFalse(OpenGate.ask(app, a))
        OpenGate.setPhoneChoice(app, OpenConfirm.EACH)
        // The phone's choice EACH is stricter than APP, so it asks again.
        assertTrue(OpenGate.ask(app, a))
        OpenGate.setPhoneChoice(app, null)
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceLocked(true)
        // With the phone's choice cleared and the device locked, UNLOCKED mode must ask.
        assertTrue(OpenGate.ask(app, a.copy(openConfirm = OpenConfirm.UNLOCKED)))
    }

    @Test fun openOnceOpensNothingWhenTheLockIsRefusedAndSaysWhyTheServerRefused() {
        val front = place(DoorWidget::class.java)
        val yard = place(DoorWidget::class.java)
        WidgetStore(app).save(front, WidgetSpec("door", account!!.id, 1, 1, "Front door"))
        WidgetStore(app).save(yard, WidgetSpec("door", account!!.id, 1, 5, "Yard gate"))
        ActivityScenario.launch<WidgetActionActivity>(shadowOf(WidgetActionActivity.intent(app, front)).savedIntent).onActivity { a ->
            compose.waitUntil(5_000) { ShadowLooper.idleMainLooper(); PromptStandIn.refuse(a) }
            ShadowLooper.idleMainLooper()
            // Refusing the lock finishes the activity; the audit check at the end proves no door
            // was opened.
            assertTrue(a.isFinishing)
        }
        ActivityScenario.launch<WidgetActionActivity>(shadowOf(WidgetActionActivity.intent(app, yard)).savedIntent)
            .onActivity { confirm(it) }
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); ShadowToast.getTextOfLatestToast() != null }
        // The server refuses the open because the yard controller is offline, and the toast passes
        // its reason on.
        assertEquals("Yard controller isn't online, so Yard gate can't be opened now.", ShadowToast.getTextOfLatestToast())
        assertTrue(runBlocking { admin.audit() }.none { it.action == "door.open" })
    }
}
