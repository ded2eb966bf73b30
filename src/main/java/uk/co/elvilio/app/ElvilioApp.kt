/*
 * Builds the process-wide Graph once at startup, then creates the notification channel and
 * schedules the inbox worker.
 */
package uk.co.elvilio.app

import android.app.Application
import androidx.work.Configuration

class ElvilioApp : Application(), Configuration.Provider {
    lateinit var graph: Graph
        private set

    /** WorkManager starts on first use, with its defaults. */
    override val workManagerConfiguration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // Must run before anything reads Context.graph, since reading the lateinit field earlier
        // throws.
        graph = Graph(this)
        Notifier.createChannel(this)
        InboxWorker.schedule(this)
    }
}
