package uk.co.elvilio.app

import android.os.Build
import android.security.keystore.KeyPermanentlyInvalidatedException
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import java.security.Signature
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import uk.co.elvilio.shared.ApprovalSigner

/**
 * Biometric / device-credential confirmation for the phone.
 *
 * One class does both jobs, because they are the same act: confirming it is you with the
 * phone unlocked.
 *
 *  - [unlock] confirms it's you before the app opens, and lets it open when no lock is set.
 *  - [sign] confirms an approval and signs it through the confirmed Keystore signature.
 *
 * On API 30 and above the approval prompt offers strong biometrics *and* the screen lock.
 * Below that only strong biometrics are honoured.
 *
 * [canLock] tells whether there is a biometric or a screen lock to prompt against.
 */
class Locker(
    private val activity: FragmentActivity,
    private val keys: KeystoreKeys,
) : ApprovalSigner {

    /** True when a biometric or a device credential exists to prompt against. */
    fun canLock(): Boolean =
        BiometricManager.from(activity).canAuthenticate(AUTHENTICATORS) ==
            BiometricManager.BIOMETRIC_SUCCESS

    /** Opens the app: confirm it's you, or there is no quick unlock set. */
    suspend fun unlock(title: String, subtitle: String): Boolean {
        if (!canLock()) return true  // Nothing is set, so there is nothing to confirm against.
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setAllowedAuthenticators(AUTHENTICATORS)
            .build()

        return try {
            prompt(info, cryptoObject = null)
            true
        } catch (e: NotConfirmedException) {
            false
        }
    }

    /**
     * Confirms an approval and returns the signature. Throws [NotConfirmedException] when
     * the approval is not confirmed (cancelled, too many tries, ...).
     */
    override suspend fun sign(account: String, data: ByteArray, reason: String): ByteArray {
        val signature = try {
            keys.approvalSignature(account)
        } catch (e: KeyPermanentlyInvalidatedException) {
            // The approval key was invalidated, so there is nothing to confirm against.
            throw NotConfirmedException(
                "This phone's lock changed since it was paired, so its approval key no " +
                    "longer works. Pair the phone again."
            )
        }
        val builder = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Confirm it's you")
            // What is being approved.
            .setSubtitle(reason.take(120))

        // From API 30 the screen lock is offered beside strong biometrics; below that only
        // strong biometrics are allowed, and the prompt needs its own cancel button.
        if (Build.VERSION.SDK_INT >= 30) {
            builder.setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_STRONG or
                    BiometricManager.Authenticators.DEVICE_CREDENTIAL,
            )
        } else {
            builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            builder.setNegativeButtonText("Cancel")
        }

        // The prompt confirms the signature; the confirmed one is used when it comes back.
        val authenticated = prompt(builder.build(), BiometricPrompt.CryptoObject(signature))

        val proven = authenticated?.signature ?: signature
        val sig = withContext(Dispatchers.IO) {
            proven.update(data)
            proven.sign()
        }
        onSigned?.invoke()
        return sig
    }

    /** Called once an approval has been confirmed and signed. */
    var onSigned: (() -> Unit)? = null

    /** Shows the prompt and suspends until it resolves. */
    private suspend fun prompt(
        info: BiometricPrompt.PromptInfo,
        cryptoObject: BiometricPrompt.CryptoObject?,
    ): BiometricPrompt.CryptoObject? = withContext(Dispatchers.Main) {
        suspendCancellableCoroutine { cont ->
            val callback = object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    if (cont.isActive) cont.resume(result.cryptoObject)
                }

                override fun onAuthenticationError(code: Int, message: CharSequence) {
                    if (cont.isActive) cont.resumeWithException(NotConfirmedException(message.toString()))
                }
            }
            val prompt = BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), callback)
            if (cryptoObject != null) prompt.authenticate(info, cryptoObject)
            else prompt.authenticate(info)

            // Leaving the screen must not leave the sensor waiting on us.
            cont.invokeOnCancellation { prompt.cancelAuthentication() }
        }
    }

    private companion object {
        const val AUTHENTICATORS =
            BiometricManager.Authenticators.BIOMETRIC_WEAK or
                BiometricManager.Authenticators.DEVICE_CREDENTIAL
    }
}
