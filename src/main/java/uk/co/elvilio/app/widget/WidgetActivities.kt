/*
 * Shared pieces for screens started from a widget: failures become user-facing messages, a base
 * activity holds work back until the keyguard is gone, and setup choices render as tappable rows.
 * Subclasses put their work in afterLock. It runs straight away when the device is unlocked, or
 * only after a successful keyguard dismissal. A cancelled or failed dismissal finishes the
 * activity instead.
 */
package uk.co.elvilio.app.widget

import android.app.KeyguardManager
import android.os.Bundle
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.fragment.app.FragmentActivity
import uk.co.elvilio.app.ui.LocalTokens
import uk.co.elvilio.app.ui.Scale
import uk.co.elvilio.shared.ApiException
import uk.co.elvilio.shared.PhoneRemovedException

/** Turns a failure into words to show the user. */

fun widgetWords(e: Throwable): String = when (e) {
    is ApiException -> if (e.code == "stepup_required") "It asks you to confirm it's you: open it in the app." else e.message
    is PhoneRemovedException -> e.message ?: "This phone isn't paired any more"
    else -> "Can't reach the server just now. Check the phone's connection and try again."
}

/** An activity started from a widget or the tile: it runs [afterLock] once the keyguard is passed, or ends. */
abstract class LockedFirst : FragmentActivity() {
    abstract fun afterLock()

    /**
     * This runs after onCreate, so a subclass can call finish there first; afterLock must then
     * check isFinishing, as WidgetActionActivity does.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        val keyguard = getSystemService(KeyguardManager::class.java)!!
        if (!keyguard.isKeyguardLocked) return afterLock()
        keyguard.requestDismissKeyguard(this, object : KeyguardManager.KeyguardDismissCallback() {
            override fun onDismissSucceeded() = afterLock()
            override fun onDismissCancelled() = finish()
            override fun onDismissError() = finish()
        })
    }
}

/** The setup's choices: one clickable row each, [pick] given the row's key. */
@Composable
fun ColumnScope.chooserRows(rows: List<Pair<Int, String>>, pick: (Int) -> Unit) {
    // A divider goes before every row except the first, so three rows get two dividers.
    rows.forEachIndexed { i, (key, label) ->
        if (i > 0) HorizontalDivider(color = LocalTokens.current.line)
        Text(label, color = LocalTokens.current.text,
            modifier = Modifier.fillMaxWidth().clickable { pick(key) }.padding(Scale.sp4))
    }
}
