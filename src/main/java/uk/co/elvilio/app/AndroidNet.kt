package uk.co.elvilio.app

import android.util.Base64
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import okhttp3.OkHttpClient
import okhttp3.Request
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uk.co.elvilio.shared.PlatformNet

/**
 * Platform networking on the OkHttp engine: the plain client, optionally trusting one extra CA, and the pinned fetch
 * of a server's own CA.
 *
 * The fetch cannot verify the server yet, so it accepts any certificate and any hostname; the CA it gets back is only
 * accepted if its SHA-256 matches the hash the pairing code carried.
 */
class AndroidNet : PlatformNet {

    /**
     * expectSuccess is off, so non-2xx replies come back as responses rather than exceptions, and
     * redirects are returned, not followed. With a null caPem, OkHttp's default trust is kept.
     */
    override fun client(caPem: String?): HttpClient = HttpClient(OkHttp) {
        expectSuccess = false
        engine {
            config {
                connectTimeout(10, TimeUnit.SECONDS)
                readTimeout(40, TimeUnit.SECONDS)
                followRedirects(false)
                if (caPem != null) {
                    // The extra CA is added beside the system store, not in place of it.
                    val trust = SystemPlusOne(parse(caPem))
                    val ctx = SSLContext.getInstance("TLS").apply { init(null, arrayOf<TrustManager>(trust), null) }
                    sslSocketFactory(ctx.socketFactory, trust)
                }
            }
        }
    }

    override suspend fun fetchPinnedCa(origin: String, sha256: String): String = withContext(Dispatchers.IO) {
        // This call can't verify the server yet; the digest check below against the pairing code's hash is what
        // makes the answer trustworthy.
        val anyone = Unverified()
        val ctx = SSLContext.getInstance("TLS").apply { init(null, arrayOf<TrustManager>(anyone), null) }
        val http = OkHttpClient.Builder()
            .sslSocketFactory(ctx.socketFactory, anyone)
            .hostnameVerifier { _, _ -> true }
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .followRedirects(false)
            .build()
        // Any non-2xx status refuses pairing. A success with no body yields an empty string, which
        // then fails to parse below.
        val pem = http.newCall(Request.Builder().url("$origin/auth/app-ca").build())
            .execute()
            .use { if (it.isSuccessful) it.body?.string().orEmpty()
                   else throw SecurityException("The pairing code names a certificate authority, but the server didn't give one. Not paired.") }
        // Any parse failure, an empty body included, becomes the same SecurityException. Only the
        // first certificate in the body is read, and that one alone is hashed and returned.
        val ca = try {
            parse(pem)
        } catch (e: Exception) {
            throw SecurityException("The server's certificate authority couldn't be read. Not paired.")
        }
        // The hash covers the DER bytes, not the PEM text, so line breaks in the server's PEM
        // don't change it. SHA-256 gives 32 bytes, or 64 lowercase hex characters, so the expected
        // hash is lowercased to match.
        val got = MessageDigest.getInstance("SHA-256").digest(ca.encoded)
            .joinToString("") { "%02x".format(it) }
        // Constant-time compare of the hex digests.
        if (!MessageDigest.isEqual(got.toByteArray(), sha256.lowercase().toByteArray())) {
            throw SecurityException(
                "The server's certificate authority isn't the one the pairing code names. Not paired: show a new code and try again, on a network you trust.",
            )
        }
        // Return the CA as PEM, for the pinned client to trust.
        "-----BEGIN CERTIFICATE-----\n" +
            Base64.encodeToString(ca.encoded, Base64.DEFAULT) +
            "-----END CERTIFICATE-----\n"
    }

    /**
     * generateCertificate reads one certificate from the stream and accepts PEM or DER.
     */
    private fun parse(pem: String): X509Certificate =
        CertificateFactory.getInstance("X.509")
            .generateCertificate(pem.toByteArray().inputStream()) as X509Certificate

    /** The device store plus one root: a system CA is trusted, so is the server's own, and nothing else. */
    private inner class SystemPlusOne(ca: X509Certificate) : X509TrustManager {
        /**
         * A null store makes the factory use the device's default CA store.
         */
        private val system = trustManager(null)
        private val own = trustManager(KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null)
            setCertificateEntry("elvilio-app-ca", ca)
        })

        /**
         * The system store is tried first. Only a CertificateException from it falls through to
         * the server's own CA.
         */
        override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) =
            try { system.checkServerTrusted(chain, authType) }
            catch (e: CertificateException) { own.checkServerTrusted(chain, authType) }

        override fun getAcceptedIssuers(): Array<X509Certificate> =
            system.acceptedIssuers + own.acceptedIssuers

        /**
         * This manager only serves the client side of TLS, so any client check is refused.
         */
        override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {
            throw CertificateException("no client certificates")
        }
    }

    private fun trustManager(store: KeyStore?): X509TrustManager =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(store) }.trustManagers.filterIsInstance<X509TrustManager>().first()

    /** Accepts any server certificate; used only for the CA fetch, whose result is checked against the pinned hash. */
    private class Unverified : X509TrustManager {
        override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {}
        override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {
            throw CertificateException("no client certificates")
        }
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }
}
