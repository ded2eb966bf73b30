package uk.co.elvilio.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.biometric.PromptStandIn
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import uk.co.elvilio.stub.StandInKeyStore
import uk.co.elvilio.stub.StubServer

/**
 * The start (README): the stand-in server, then ElvilioApp and MainActivity under Robolectric as the Android host.
 * `-Dlink=org|account|<a pairing link>` hands a pairing link to MainActivity as the `elvilio://pair` intent. It
 * prints the text the screen shows and writes target/screen.png. Not a test: surefire runs it only when named.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
class Start {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        StandInKeyStore.install()
        val server = StubServer().start()
        server.links.forEach { println("Pairing link: $it") }
        val link = System.getProperty("link")?.let { mapOf("org" to server.links[0], "account" to server.links[1])[it] ?: it }
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        link?.let { intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(it)) }
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            settle()
            // A paired phone opens behind the app lock: the person at the phone confirms it's them.
            scenario.onActivity { PromptStandIn.confirm(it) }
            settle()
            println("The screen shows:")
            compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { println(texts(it).joinToString("\n") { "  $it" }) }
            scenario.onActivity {
                val view = it.window.decorView
                val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(picture))
                File("target/screen.png").outputStream().use { out -> picture.compress(Bitmap.CompressFormat.PNG, 100, out) }
            }
            println("Screen written to target/screen.png")
        }
        server.stop()
    }

    /** Lets the app's calls to the server come back and the screen settle. */
    private fun settle() = repeat(40) { compose.waitForIdle(); Thread.sleep(100) }

    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            node.config.getOrNull(SemanticsProperties.EditableText)?.text) + node.children.flatMap(::texts)
}
