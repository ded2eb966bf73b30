package uk.co.elvilio.app

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalConfiguration
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import uk.co.elvilio.app.ui.AppRoot
import uk.co.elvilio.app.ui.ApprovalGate
import uk.co.elvilio.app.ui.Layout
import uk.co.elvilio.app.ui.LocalLayout
import uk.co.elvilio.app.ui.LockedScreen
import uk.co.elvilio.app.ui.Ui
import uk.co.elvilio.shared.Account
import uk.co.elvilio.shared.PairLink

/**
 * The app's one activity: it holds the [Ui] and the [Locker], shows the screens behind the app lock, and hands on
 * what an intent carries (a pairing link, or the item a notification, shortcut or widget points at).
 */
class MainActivity : FragmentActivity() {
    lateinit var ui: Ui
        private set
    val locker by lazy { Locker(this, graph.keys) }

    /** Locked until the person confirms it's them; locks again after the accounts' lock time in the background. */
    private var locked by mutableStateOf(false)
    private var leftAt = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        ui = Ui(this, graph, lifecycleScope)
        locked = mustLock()
        handle(intent)
        if (Build.VERSION.SDK_INT >= 33 && !Notifier.allowed(this))
            registerForActivityResult(ActivityResultContracts.RequestPermission()) {}.launch(Manifest.permission.POST_NOTIFICATIONS)
        setContent {
            val width = LocalConfiguration.current.screenWidthDp
            CompositionLocalProvider(LocalLayout provides Layout(rail = width >= 600, twoPane = width >= 840)) {
                val approvals = ui.pendingOpen?.takeIf { it.kind == "approvals" }
                when {
                    !locked -> {
                        BackHandler(ui.stack.size > 1) { ui.back() }
                        AppRoot(ui)
                    }
                    approvals != null -> ApprovalGate(ui, approvals.account, ::unlock)
                    else -> LockedScreen(::unlock)
                }
            }
        }
    }

    private fun mustLock() = graph.store.list().isNotEmpty() && locker.canLock()

    private fun unlock() {
        lifecycleScope.launch {
            if (locker.unlock("Unlock elvilio", "Confirm it's you")) { locked = false; OpenGate.sure(this@MainActivity) }
        }
    }

    override fun onStop() {
        super.onStop()
        leftAt = SystemClock.elapsedRealtime()
    }

    override fun onStart() {
        super.onStart()
        val away = (SystemClock.elapsedRealtime() - leftAt) / 1000
        if (leftAt != 0L && away >= Account.lockS(graph.store.list())) locked = mustLock()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handle(intent)
    }

    /** A pairing link goes to the pair screen; the extras of a notification, shortcut or widget to the item. */
    private fun handle(intent: Intent?) {
        intent ?: return
        intent.data?.toString()?.takeIf { it.startsWith("elvilio://pair", ignoreCase = true) }?.let {
            PairLink.parse(it)?.let { link -> ui.pendingPair = link } ?: ui.say("That pairing link isn't valid.")
            return
        }
        val account = intent.getStringExtra(OpenExtras.ACCOUNT) ?: return
        ui.pendingOpen = Ui.Open(
            account,
            intent.getStringExtra(OpenExtras.KIND) ?: "home",
            intent.getStringExtra(OpenExtras.ID).orEmpty(),
            intent.getStringExtra(OpenExtras.SITE),
        )
    }
}
