package uk.co.elvilio.shared

import io.ktor.client.HttpClient

/**
 * Per-platform network access that the shared HTTP client sits on top of.
 *
 *  - client(): a platform Ktor client configured with the CA to trust.
 *  - fetchPinnedCa(): fetches the CA from an origin, checked against a
 *    SHA-256 pin.
 */
interface PlatformNet {
    /**
     * Takes the CA as PEM text, such as the text fetchPinnedCa returns; null keeps the platform's default trust.
     */
    fun client(caPem: String?): HttpClient

    /** Fetches the CA PEM from [origin] and verifies it against [sha256]. */
    suspend fun fetchPinnedCa(origin: String, sha256: String): String
}
