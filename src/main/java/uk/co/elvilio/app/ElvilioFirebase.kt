package uk.co.elvilio.app

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Firebase Cloud Messaging entry point: hands new tokens to [Push] and treats any message as a wake.
 */
class ElvilioFirebase : FirebaseMessagingService() {

    /**
     * This is called on first registration and whenever the token changes. Each token is passed to
     * Push.
     */
    override fun onNewToken(token: String) = Push.gotFcm(applicationContext, token)

    /** Any message is only a wake; its content is not read. */
    override fun onMessageReceived(message: RemoteMessage) = Push.woken(applicationContext)
}
