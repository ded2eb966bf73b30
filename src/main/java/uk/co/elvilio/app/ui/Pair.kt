package uk.co.elvilio.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory
import java.util.concurrent.CancellationException
import uk.co.elvilio.app.Push
import uk.co.elvilio.shared.PairLink

/** Pairs this phone from [given] (a deep link), a scanned code or a pasted link; once paired, the
 *  organisation's home opens. */
@Composable
fun PairScreen(ui: Ui, given: PairLink?) {
    val link = remember(given) { mutableStateOf(given) }
    val pairing = remember(given) { mutableStateOf<PairLink?>(null) }
    val name = remember { mutableStateOf("") }
    val error = remember(given) { mutableStateOf<String?>(null) }
    val camera = remember { mutableStateOf(false) }
    val pasted = remember { mutableStateOf("") }
    val askCamera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { camera.value = it }
    LaunchedEffect(pairing.value) {
        val l = pairing.value ?: return@LaunchedEffect
        try {
            val paired = ui.graph.pairing.pair(l, name.value)
            Push.sync(ui.activity.applicationContext, false)
            paired.accountProblem?.let { ui.notice = "The organisation is paired, but your elvilio account isn't: $it" }
            ui.home(Screen.Home(paired.account.id))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Back to the scan view, where the error shows.
            error.value = ui.words(e); pairing.value = null; link.value = null
        }
    }
    ScreenFrame(ui, "Pair this phone") { pad ->
        Column(Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState())) {
            PairScreenContent(askCamera, link, pairing, name, error, camera, pasted)
        }
    }
}

/** The camera's view with QR decoding, running while the screen is resumed; each code read goes to
 *  [onScan]. */
@Composable
fun QrScanner(onScan: (String) -> Unit) {
    val scan by rememberUpdatedState(onScan)
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val view = remember {
        DecoratedBarcodeView(context).apply {
            barcodeView.decoderFactory = DefaultDecoderFactory(listOf(BarcodeFormat.QR_CODE))
            setStatusText("")
            decodeContinuous { result -> result.text?.let { scan(it) } }
        }
    }
    DisposableEffect(owner, view) {
        val watch = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) view.resume()
            else if (event == Lifecycle.Event.ON_PAUSE) view.pause()
        }
        owner.lifecycle.addObserver(watch)
        onDispose { owner.lifecycle.removeObserver(watch); view.pause() }
    }
    AndroidView({ view }, Modifier.fillMaxSize())
}
