package uk.co.elvilio.app

import android.util.Log
import org.unifiedpush.android.connector.FailedReason
import org.unifiedpush.android.connector.PushService
import org.unifiedpush.android.connector.data.PushEndpoint
import org.unifiedpush.android.connector.data.PushMessage

/**
 * UnifiedPush entry point: reports the endpoint to [Push], or its loss, and treats any message as a wake.
 */
class ElvilioUnifiedPush : PushService() {

    /**
     * Only the endpoint URL is passed on.
     */
    override fun onNewEndpoint(endpoint: PushEndpoint, instance: String) =
        Push.gotUnifiedPush(applicationContext, endpoint.url)

    /** Any message is only a wake; its content is not read. */
    override fun onMessage(message: PushMessage, instance: String) = Push.woken(applicationContext)

    /**
     * Failure and unregistration both report null, so Push sees either one as having no
     * UnifiedPush endpoint.
     */
    override fun onRegistrationFailed(reason: FailedReason, instance: String) {
        Log.i("elvilio.push", "UnifiedPush registration failed: $reason")
        Push.gotUnifiedPush(applicationContext, null)
    }

    override fun onUnregistered(instance: String) = Push.gotUnifiedPush(applicationContext, null)
}
