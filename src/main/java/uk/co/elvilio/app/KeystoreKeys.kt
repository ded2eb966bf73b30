package uk.co.elvilio.app

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import kotlin.io.encoding.Base64
import uk.co.elvilio.shared.PhoneKeys
import uk.co.elvilio.shared.PublicKeys

/**
 * The phone's keys in the Android key store: per account an EC P-256 DEVICE key that signs token challenges, and an
 * APPROVAL key that signs only once the person confirms it's them (strong biometric, or the screen lock on API 30+).
 * Public halves go out as base64 of their X.509 encoding.
 */
class KeystoreKeys(@Suppress("unused") private val context: Context) : PhoneKeys {
    private fun store() = KeyStore.getInstance(STORE).apply { load(null) }

    override fun generate(account: String): PublicKeys {
        val device = pair(account + DEVICE) { it }
        val approval = try {
            pair(account + APPROVAL) {
                it.setUserAuthenticationRequired(true).apply {
                    if (Build.VERSION.SDK_INT >= 30) setUserAuthenticationParameters(
                        0, KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL)
                }
            }
        } catch (e: Exception) {
            // The key store refuses a user-authenticated key while no screen lock is set.
            delete(account)
            throw NoScreenLockException(e)
        }
        return PublicKeys(Base64.encode(device.public.encoded), Base64.encode(approval.public.encoded))
    }

    private fun pair(alias: String, extra: (KeyGenParameterSpec.Builder) -> KeyGenParameterSpec.Builder): KeyPair =
        KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, STORE).run {
            initialize(extra(KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)).build())
            generateKeyPair()
        }

    override fun delete(account: String) {
        val ks = store()
        ks.deleteEntry(account + DEVICE); ks.deleteEntry(account + APPROVAL)
    }

    override suspend fun signDevice(account: String, data: ByteArray): ByteArray =
        Signature.getInstance(ALGORITHM).run { initSign(key(account + DEVICE)); update(data); sign() }

    /** A signature ready to sign with the approval key; usable once the person has confirmed it's them.
     *  Throws KeyPermanentlyInvalidatedException when the phone's lock changed since pairing. */
    fun approvalSignature(account: String): Signature =
        Signature.getInstance(ALGORITHM).apply { initSign(key(account + APPROVAL)) }

    private fun key(alias: String) = store().getKey(alias, null) as PrivateKey

    private companion object {
        const val STORE = "AndroidKeyStore"
        const val ALGORITHM = "SHA256withECDSA"
        const val DEVICE = ".device"
        const val APPROVAL = ".approval"
    }
}
