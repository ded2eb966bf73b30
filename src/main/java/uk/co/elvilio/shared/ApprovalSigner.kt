package uk.co.elvilio.shared

/**
 * Signing abstraction: signs `data` for the given account and returns the signature bytes.
 */
interface ApprovalSigner {
    /**
     * Suspending, so callable only from a coroutine or another suspend function.
     */
    suspend fun sign(account: String, data: ByteArray, reason: String): ByteArray
}
