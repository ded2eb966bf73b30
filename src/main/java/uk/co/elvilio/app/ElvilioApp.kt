package uk.co.elvilio.app

import android.app.Application

class ElvilioApp : Application() {
    lateinit var graph: Graph
        private set

    override fun onCreate() {
        super.onCreate()
        // The graph is assigned first. Reading Context.graph before this throws.
        graph = Graph(this)
        Notifier.createChannel(this)
        InboxWorker.schedule(this)
    }
}
