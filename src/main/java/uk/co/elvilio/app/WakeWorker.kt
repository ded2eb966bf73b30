/*
 * Runs as a WorkManager job that checks for news. doWork polls notifications, then approvals, then
 * asks for a widget refresh, and it reports success whenever those calls return. getForegroundInfo
 * supplies the minimum-priority notification shown if the job runs as foreground work, and it
 * creates the notification's channel first.
 */
package uk.co.elvilio.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import uk.co.elvilio.app.widget.Widgets

/**
 * Background check for news: polls the notifications and the approvals, then refreshes the widgets.
 */
class WakeWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    /**
     * Success is returned whatever the polls found, so WorkManager does not retry a completed run;
     * an exception thrown by a poll instead ends the run as a failure.
     */
    override suspend fun doWork(): Result {
        Notifier.poll(applicationContext)
        Notifier.pollApprovals(applicationContext)
        Widgets.refreshSoon(applicationContext)
        return Result.success()
    }

    override suspend fun getForegroundInfo(): ForegroundInfo {
        // Creating a channel whose id already exists is a no-op, so this is safe every time.
        val manager = applicationContext.getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                "Checking for news",
                NotificationManager.IMPORTANCE_MIN,
            ),
        )
        val note = NotificationCompat.Builder(applicationContext, CHANNEL)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle("Checking for notifications")
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .build()
        // The fixed id 7001 makes every run reuse the same notification rather than adding
        // another.
        return ForegroundInfo(7001, note)
    }

    private companion object {
        const val CHANNEL = "checking"
    }
}
