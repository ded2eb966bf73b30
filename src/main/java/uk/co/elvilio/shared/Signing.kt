package uk.co.elvilio.shared

import kotlin.io.encoding.Base64

/** Builds the byte messages the phone signs: a token challenge and a staged approval. */
object Signing {
    fun tokenMessage(challenge: String): ByteArray = Base64.decode(challenge)

    /** The approval message is the base64-decoded `challenge` followed by the decimal `answer`,
     * or nothing when there is no answer. */
    fun approvalMessage(
        challenge: String,
        answer: Int?,
    ): ByteArray = Base64.decode(challenge) + (answer?.toString() ?: "").encodeToByteArray()
}
