package uk.co.elvilio.app

import androidx.biometric.PromptStandIn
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
}
