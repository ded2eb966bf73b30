package uk.co.elvilio.app.widget

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import uk.co.elvilio.app.Locker
import uk.co.elvilio.app.MainActivity
import uk.co.elvilio.app.OpenGate
import uk.co.elvilio.app.graph
import uk.co.elvilio.shared.Account
import uk.co.elvilio.shared.Admin

/**
 * Opens the door a widget points at, once the lock has been passed, and then
 * refreshes the widgets and closes.
 */
class WidgetActionActivity : LockedFirst() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Check the widget still maps to something before anything runs against it.
        val spec = WidgetStore(this).spec(intent.getIntExtra(EXTRA_ID, 0))
        if (spec == null || spec.door == null || graph.store.get(spec.account) == null) {
            // No door or no account behind this widget: open the app instead.
            startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            finish()
        }
    }

    override fun afterLock() {
        // onCreate may already have finished this activity and sent the user to the app.
        if (isFinishing) return
        val spec = WidgetStore(this).spec(intent.getIntExtra(EXTRA_ID, 0)) ?: return
        val account = graph.store.get(spec.account) ?: return
        val door = spec.door ?: return
        lifecycleScope.launch {
            try {
                // When the gate asks for it, the phone's lock must confirm the open first.
                if (OpenGate.ask(this@WidgetActionActivity, account)) {
                    val locker = Locker(this@WidgetActionActivity, graph.keys)
                    if (!locker.unlock("Open ${spec.name} once?", "Use your phone's lock")) {
                        /* Not confirmed, so nothing is opened. */
                        return@launch
                    }
                    OpenGate.sure(this@WidgetActionActivity)
                }
                val admin = Admin(graph.sessions.of(account), spec.site)
                admin.openOnce(door, "")
                say("Opened ${spec.name}")
            } catch (x: CancellationException) {
                // Cancellation must be rethrown, or the generic catch below would swallow it and
                // show an error toast for an open that was only cancelled.
                throw x
            } catch (x: Exception) {
                say(widgetWords(x))
            } finally {
                /* Redraw the widgets after the attempt, whatever its outcome. */
                Widgets.refreshSoon(this@WidgetActionActivity)
                // Finishing here closes the activity after success, failure and cancellation
                // alike.
                finish()
            }
        }
    }

    /**
     * Uses the application context because the toast is shown while the activity is finishing.
     */
    private fun say(text: String) = Toast.makeText(applicationContext, text, Toast.LENGTH_LONG).show()

    companion object {
        private const val EXTRA_ID = "elvilio.widget"

        fun intent(context: Context, id: Int): PendingIntent {
            val intent = Intent(context, WidgetActionActivity::class.java)
                .putExtra(EXTRA_ID, id)
                .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
            // The request code is offset by the widget id, so widget 7 gets 10_007 and each widget
            // keeps its own PendingIntent. UPDATE_CURRENT replaces the extra of an existing one.
            return PendingIntent.getActivity(
                context, 10_000 + id, intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        }
    }
}
