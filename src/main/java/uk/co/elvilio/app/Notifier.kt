package uk.co.elvilio.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import uk.co.elvilio.shared.Account
import uk.co.elvilio.shared.InboxItem
import java.util.concurrent.CancellationException

/**
 * Polls each linked account's inbox of new messages and posts the ones it has never seen,
 * and its approvals queue of outstanding sign-ins and confirmations.
 *
 * The first poll for an account is silent: it records what is already there rather than
 * announcing it. Otherwise every existing item would arrive at once on first launch, which is
 * exactly the noise a notification should not be.
 */
object Notifier {
    private const val CHANNEL = "alerts"
    /**
     * Also sent as the KIND extra of an approval, so MainActivity can tell it apart from inbox
     * kinds.
     */
    private const val APPROVALS = "approvals"

    /**
     * Once a channel exists, calling this again updates its name and description but never its
     * importance, which only the user can change.
     */
    fun createChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)!!
        // High, not default: the point of the channel is to interrupt, so it must make a
        // sound and reach the heads-up zone. A default-importance channel lands in silence.
        val channel = NotificationChannel(
            CHANNEL,
            "Alerts",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Notifications your organisation sends to this phone"
        }
        manager.createNotificationChannel(channel)

        // A sign-in is only good while it waits, so it may interrupt whatever the phone is doing.
        val approvals = NotificationChannel(
            APPROVALS,
            "Sign-ins to approve",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "A sign-in or confirmation waiting for this phone"
        }
        manager.createNotificationChannel(approvals)
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33; earlier versions grant posting
     * at install.
     */
    fun allowed(context: Context): Boolean =
        Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Post whatever sign-ins and confirmations are waiting. These repeat until they are dealt
     * with, so each is remembered by id and shown once; otherwise a request that sits for a
     * while is announced on every poll.
     */
    suspend fun pollApprovals(context: Context) {
        if (!allowed(context)) return
        val graph = context.graph
        val seen = context.getSharedPreferences("approvals_shown", Context.MODE_PRIVATE)
        for (account in graph.store.list()) {
            val approvals = try {
                graph.sessions.of(account).approvals()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // That organisation being unreachable is not worth surfacing.
                continue
            }
            for (approval in approvals) {
                val key = "${account.id}.${approval.id}"
                if (seen.contains(key)) continue
                // Recorded before posting, so a post lost to a revoked permission is not retried.
                // The timestamp drives the daily pruning below.
                seen.edit().putLong(key, System.currentTimeMillis()).apply()
                val intent = Intent(context, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    putExtra(OpenExtras.ACCOUNT, account.id)
                    putExtra(OpenExtras.KIND, APPROVALS)
                }
                // Also the PendingIntent request code: intents that differ only in extras count as
                // equal, so a shared code would let FLAG_UPDATE_CURRENT overwrite another
                // approval's extras.
                val notificationId = key.hashCode()
                // Dismiss it when it expires, or after two minutes when the expiry is
                // unknown or already past, rather than leaving the shade asking about it.
                val timeout = approval.expiresAt?.let { expires ->
                    val remaining = expires * 1000 - System.currentTimeMillis()
                    // expiresAt is in seconds. For example, an expiry 45 seconds ahead gives a
                    // 45_000 ms timeout.
                    if (remaining > 0) remaining else 120_000L
                } ?: 120_000L
                val notification = NotificationCompat.Builder(context, APPROVALS)
                    .setSmallIcon(R.drawable.ic_notify)
                    .setContentTitle(
                        approval.text.ifEmpty {
                            // Any kind other than "stepup" is titled as a sign-in.
                            if (approval.kind == "stepup") "Confirm it's you" else "Approve a sign-in"
                        },
                    )
                    // Where it is from; with nothing to show, say what to do rather than
                    // leaving an empty line.
                    .setContentText(
                        listOf(approval.browser, approval.where).filter { it.isNotEmpty() }
                            .joinToString(" · ").ifEmpty { "Tap to choose the number the browser shows" },
                    )
                    .setSubText(account.title)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setTimeoutAfter(timeout)
                    .setAutoCancel(true)
                    .setContentIntent(
                        PendingIntent.getActivity(
                            context,
                            notificationId,
                            intent,
                            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                        ),
                    )
                    .build()
                try {
                    NotificationManagerCompat.from(context).notify(notificationId, notification)
                } catch (e: SecurityException) {
                    // Revoked between the check and the post.
                }
            }
        }
        // Forget anything older than a day, otherwise the set grows for as long as the app exists.
        val cutoff = System.currentTimeMillis() - 86_400_000L
        // 86_400_000 ms is 24 hours. A value that is not a Long counts as 0, so it is always
        // pruned.
        val stale = seen.all.filter { (it.value as? Long ?: 0) < cutoff }.keys
        if (stale.isNotEmpty()) seen.edit().apply { stale.forEach { remove(it) } }.apply()
    }

    /**
     * Fetch every account now and post anything new. Returns whether all of them were reachable.
     */
    suspend fun poll(context: Context): Boolean {
        val graph = context.graph
        var reachedAll = true
        for (account in graph.store.list()) {
            try {
                // Walk until a page comes back short, up to 20 more pages, so items past the
                // first page are not stranded with no badge and no notification across polls.
                var page = 0
                var batch = graph.sessions.newInbox(account.id)
                // Read once before the walk, so every page of a first poll stays silent, not just
                // the first.
                val silent = !graph.store.primed(account.id)
                while (true) {
                    // A silent walk still fetches every page, so existing items are taken up now
                    // instead of being announced next time.
                    if (!silent) {
                        for (item in batch) post(context, account, item)
                    }
                    // A page of fewer than 100 is the last one. page reaches 21 after the 21st
                    // fetch, which caps a poll at 21 pages.
                    if (batch.size < 100 || ++page > 20) break
                    batch = graph.sessions.newInbox(account.id)
                }
                // Set only when the walk finishes without throwing; a first poll that fails stays
                // silent on the next try.
                graph.store.setPrimed(account.id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // One unreachable account does not stop the others from being polled.
                reachedAll = false
            }
        }
        return reachedAll
    }

    /** Posted with an id derived from the item, so posting the same item again replaces it. */
    fun post(context: Context, account: Account, item: InboxItem) {
        // poll does not check this, so without permission items are consumed and dropped, not held
        // back.
        if (!allowed(context)) return
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(OpenExtras.ACCOUNT, account.id)
            putExtra(OpenExtras.KIND, item.open?.kind ?: "inbox")
            // Prefers key, then id, and sends an empty string when the item has neither.
            putExtra(OpenExtras.ID, item.open?.key ?: item.open?.id ?: "")
            putExtra(OpenExtras.SITE, item.site?.toString())
        }

        // Used as both the notification id and the PendingIntent request code, for the same reason
        // as in pollApprovals.
        val notificationId = (account.id + item.id).hashCode()
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notify)
            // A message with no subject has nothing to title itself by, so it needs the org,
            // or the notification reads as blank.
            .setContentTitle(item.subject.ifEmpty { account.orgName })
            .setContentText(item.body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(item.body))
            .setSubText(account.orgName)
            .setWhen((item.at ?: (System.currentTimeMillis() / 1000)) * 1000)
            .setAutoCancel(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    context,
                    notificationId,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            .build()

        try {
            NotificationManagerCompat.from(context).notify(notificationId, notification)
        } catch (e: SecurityException) {
            // Permission was revoked between the check and the post.
        }
    }
}
