package uk.co.elvilio.shared

/**
 * Per-platform phone key management: creates and deletes an account's DEVICE
 * and APPROVAL keys, and signs with the device key.
 */
interface PhoneKeys {
    /**
     * Creates both keys for the account and returns only their public halves.
     */
    fun generate(account: String): PublicKeys
    /**
     * Removes both of the account's keys.
     */
    fun delete(account: String)

    /**
     * Sign [data] with the account's device key. Suspends so a platform may
     * do its signing asynchronously.
     */
    suspend fun signDevice(account: String, data: ByteArray): ByteArray
}
