package uk.co.elvilio.app

import android.content.Context
import android.util.Log
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.unifiedpush.android.connector.UnifiedPush
import uk.co.elvilio.shared.PushTarget

/**
 * Off-app push: the mode chosen on this phone, the FCM token and UnifiedPush endpoint it holds, and telling each
 * account's server where to push (only when that changed). A push only wakes the app ([woken]).
 */
object Push {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val syncing = Mutex()

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("elvilio.push", Context.MODE_PRIVATE)

    fun mode(ctx: Context): String = prefs(ctx).getString("mode", null) ?: PushTarget.AUTO

    fun setMode(ctx: Context, mode: String) {
        prefs(ctx).edit().putString("mode", mode).apply()
        scope.launch { sync(ctx.applicationContext, false) }
    }

    /** Google's push is offered only in builds that include it. */
    fun googleBuilt(ctx: Context): Boolean = BuildConfig.FIREBASE

    fun gotFcm(ctx: Context, token: String) {
        prefs(ctx).edit().putString("fcm", token).apply()
        scope.launch { sync(ctx.applicationContext, false) }
    }

    fun gotUnifiedPush(ctx: Context, endpoint: String?) {
        prefs(ctx).edit().putString("up", endpoint).apply()
        scope.launch { sync(ctx.applicationContext, false) }
    }

    /** A push arrived: check for news now, as expedited work. */
    fun woken(ctx: Context) {
        WorkManager.getInstance(ctx).enqueueUniqueWork("wake", ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<WakeWorker>().setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST).build())
    }

    /** What an account with the server's carriers [push] registers as on this phone. */
    fun target(ctx: Context, push: List<String>?): PushTarget =
        PushTarget.choose(mode(ctx), push, prefs(ctx).getString("fcm", null), prefs(ctx).getString("up", null))

    fun words(target: PushTarget, distributor: String?): String = when (target.kind) {
        "fcm" -> "Google push"
        PushTarget.UNIFIEDPUSH -> "Through " + (distributor?.let(::distributorName) ?: "UnifiedPush")
        else -> "Checked every 15 minutes"
    }

    fun distributors(ctx: Context): List<String> = UnifiedPush.getDistributors(ctx)

    /** A short name for the distributor app: the last part of its package name. */
    fun distributorName(pkg: String): String =
        pkg.substringAfterLast(".")

    /** Tell each account's server where to push when that changed (or always when [force]), and keep the
     *  UnifiedPush registration and the FCM token in step with the mode. */
    suspend fun sync(ctx: Context, force: Boolean) = syncing.withLock {
        val graph = ctx.graph
        val mode = mode(ctx)
        val fcm = prefs(ctx).getString("fcm", null)
        val accounts = graph.store.list()
        for (a in accounts) {
            val target = target(ctx, a.push)
            if (target.key == a.pushSent && !force) continue
            try {
                graph.sessions.of(a).setPush(target)
                graph.store.get(a.id)?.let { graph.store.save(it.copy(pushSent = target.key)) }
            } catch (e: Exception) {
                Log.i("elvilio.push", "push target not sent for ${a.id}: $e")
            }
        }
        if (PushTarget.needsUnifiedPush(mode, accounts.map { it.push }, fcm)) {
            UnifiedPush.tryUseCurrentOrDefaultDistributor(ctx) { ok -> if (ok) UnifiedPush.register(ctx) }
        } else if (UnifiedPush.getAckDistributor(ctx) != null) {
            UnifiedPush.unregister(ctx)
        }
        if (googleBuilt(ctx) && fcm == null) FirebaseMessaging.getInstance().token.addOnSuccessListener { gotFcm(ctx, it) }
    }
}
