/*
 * A stand-in for the phone's Android key store, a device that Robolectric lacks. It is a plain in-memory JCA provider
 * named "AndroidKeyStore" that makes the keys KeystoreKeys and KeystoreBox ask for (EC signing keys, AES keys) and
 * keeps them by alias. It does not ask for the person's confirmation: Locker's prompt stands in front of it as on a
 * phone. Registered by the start and by tests, never by the app.
 */
package uk.co.elvilio.stub

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

object StandInKeyStore {
    internal val keys = Collections.synchronizedMap(LinkedHashMap<String, Key>())

    /** Puts the provider in place (once) and empties it. */
    fun install() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(TheProvider())
        keys.clear()
    }

    private class TheProvider : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for the Android key store") {
        init {
            put("KeyStore.AndroidKeyStore", Store::class.java.name)
            put("KeyPairGenerator.EC", Pairs::class.java.name)
            put("KeyGenerator.AES", Secrets::class.java.name)
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        /**
         * Gives no certificate chain, unlike the Android key store, which gives a self-signed
         * certificate for a generated EC key pair.
         */
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * The date is the time of the call, whereas the Android key store gives the time the entry
         * was made.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (alias in keys) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class Pairs : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun generateKeyPair(): KeyPair {
            val s = spec ?: throw IllegalStateException("not initialised")
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(s.algorithmParameterSpec) }.generateKeyPair()
            keys[s.keystoreAlias] = pair.private
            return pair
        }
    }

    class Secrets : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException()
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: throw IllegalStateException("not initialised")
            // The size is always 256 bits, whatever the spec asks, and the key's bytes can be
            // read. The Android key store honours the spec's size and gives no encoded bytes for
            // its keys.
            val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
            keys[s.keystoreAlias] = key
            return key
        }
    }
}
