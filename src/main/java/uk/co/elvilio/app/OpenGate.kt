package uk.co.elvilio.app

import android.app.KeyguardManager
import android.content.Context
import android.os.SystemClock
import uk.co.elvilio.shared.Account
import uk.co.elvilio.shared.OpenConfirm
import kotlin.math.abs

/**
 * The shared "Confirm opening?" decision: resolves the stricter of the account's
 * and this phone's confirmation mode and decides whether to ask.
 */
object OpenGate {
    private fun prefs(context: Context) = context.getSharedPreferences("open_gate", Context.MODE_PRIVATE)

    /** This handset's own confirmation mode, or null if unset. */
    fun phoneChoice(context: Context): String? =
        prefs(context).getString("choice", null)

    /** Stores this handset's own confirmation mode (phone-local). */
    fun setPhoneChoice(context: Context, mode: String?) =
        prefs(context).edit().putString("choice", mode).apply()

    fun mode(context: Context, account: Account): String =
        OpenConfirm.stricter(account.openConfirm, phoneChoice(context))

    /**
     * Marks the moment the user last confirmed. Stored as [SystemClock.elapsedRealtime],
     * which is unaffected by wall-clock changes, together with a boot stamp from
     * [bootTime] so that a reboot invalidates it.
     */
    fun sure(context: Context) {
        // Both values are written in one edit so they are applied together.
        prefs(context).edit().putLong("sure_at", SystemClock.elapsedRealtime())
            .putLong("boot", bootTime()).apply()
    }

    /** Approximate wall-clock time of boot; it changes after a reboot. */
    private fun bootTime(): Long = System.currentTimeMillis() - SystemClock.elapsedRealtime()

    /** Seconds since the last confirmation, or null if none was recorded in this boot. */
    private fun sureAgoS(context: Context): Long? {
        val p = prefs(context)
        val at = p.getLong("sure_at", 0L)
        // The boot stamp is derived from the wall clock, so it shifts whenever the clock is
        // changed; a difference up to 60 s is tolerated as drift, while anything larger is treated
        // like a reboot and drops the confirmation. A stored 0 means nothing was recorded.
        if (at == 0L || abs(p.getLong("boot", 0L) - bootTime()) > 60_000L) return null
        // Truncates to whole seconds: 59,999 ms since confirming reads as 59.
        return (SystemClock.elapsedRealtime() - at) / 1000
    }

    /**
     * Should this open ask "Confirm opening?" first? Decided from the effective mode,
     * whether the device is locked, the time since the last confirmation and the
     * accounts' lock setting.
     */
    fun ask(context: Context, account: Account): Boolean {
        val locked = context.getSystemService(KeyguardManager::class.java)!!.isDeviceLocked
        return OpenConfirm.ask(
            mode(context, account), locked, sureAgoS(context),
            Account.lockS(context.graph.store.list()),
        )
    }
}
