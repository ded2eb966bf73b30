package uk.co.elvilio.app

import android.content.Intent
import androidx.biometric.PromptStandIn
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performScrollToNode
import androidx.core.content.FileProvider
import androidx.test.platform.app.InstrumentationRegistry
import org.robolectric.Shadows.shadowOf
import uk.co.elvilio.shared.Admin
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import uk.co.elvilio.shared.Account
import uk.co.elvilio.shared.PairLink
import uk.co.elvilio.stub.StandInKeyStore
import uk.co.elvilio.stub.StubServer

/** The app as its tests run it: the stand-in server started and the stand-in key store in place, one organisation
 *  paired through the app's own Pairing (unless [paired] is false), then MainActivity launched by [compose]. */
@RunWith(AndroidJUnit4::class)
abstract class AppTest(private val paired: Boolean = true) {
    lateinit var server: StubServer
    var account: Account? = null
    val graph: Graph get() = ApplicationProvider.getApplicationContext<ElvilioApp>().graph

    private val standIns = object : ExternalResource() {
        override fun before() {
            StandInKeyStore.install()
            server = StubServer().start()
            if (paired) account = runBlocking { graph.pairing.pair(PairLink.parse(server.links[0])!!, "Test phone") }.account
        }
        override fun after() = server.stop()
    }
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val chain: RuleChain = RuleChain.outerRule(standIns).around(compose)

    /** Waits until some node's text contains [text]. */
    fun waitFor(text: String, timeout: Long = 15_000) = compose.waitUntil(timeout) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    fun click(text: String) { waitFor(text); compose.onNodeWithText(text).performClick(); compose.waitForIdle() }

    /** The person at the phone confirms the biometric prompt now showing. */
    fun confirmPrompt() {
        compose.waitUntil(5_000) { PromptStandIn.confirm(compose.activity) }
        compose.waitForIdle()
    }

    /** Passes the app lock that a paired phone starts behind. */
    fun unlock() { click("Unlock"); confirmPrompt() }

    /** The step-up's prompt is answered once it shows, until the stand-in has the step-up approved; a prompt
     *  answered before it is up is already done. */
    fun confirmStepUp() = compose.waitUntil(15_000) {
        PromptStandIn.confirm(compose.activity)
        server.pending.values.any { it.kind == "stepup" && it.state == "approved" }
    }

    /** The organisation's admin calls at its first site, as this phone. */
    val admin get() = Admin(graph.sessions.of(account!!), 1)

    /** MainActivity receives [intent] as singleTask does; the launch intent is put back for ActivityScenario's own
     *  closing. */
    fun deliver(intent: Intent) = compose.runOnIdle {
        val first = compose.activity.intent
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, intent)
        compose.activity.intent = first
    }
}

/** Opens a section from the home screen, after the app lock. */
internal fun AppTest.section(name: String) {
    unlock(); waitFor("Needs attention")
    compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(name))
    click(name)
}

/** Waits until no node's text contains [text]. */
internal fun AppTest.gone(text: String) = compose.waitUntil(10_000) {
    compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()
}

/** Picks [item] from the screen's overflow menu. */
internal fun AppTest.menu(item: String) { compose.onNodeWithContentDescription("More").performClick(); click(item) }

/** The next activity started with [action], passing over others (such as the notification permission's). */
internal fun AppTest.started(action: String): Intent {
    var found: Intent? = null
    compose.waitUntil(15_000) {
        found = generateSequence { shadowOf(compose.activity).nextStartedActivity }.firstOrNull { it.action == action }
        found != null
    }
    return found!!
}

/** FileProvider keeps the roots it has read in a static map, which outlives the folders of an earlier test. */
internal fun forgetExportRoots() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
