/*
 * A stand-in for the person at the phone's biometric prompt, a device that Robolectric lacks: it answers the prompt
 * that androidx.biometric has shown for an activity, as a confirmed fingerprint (or a refusal) would. It lives in the
 * library's package to reach the prompt's pending callback; the app's Locker is not changed. Used by the tests and
 * the start, never by the app.
 */
package androidx.biometric

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider

object PromptStandIn {
    /** Confirms the prompt now showing for [activity]; false when none is waiting. */
    fun confirm(activity: FragmentActivity): Boolean {
        val vm = waiting(activity) ?: return false
        val result = BiometricPrompt.AuthenticationResult(vm.cryptoObject, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)
        return send(vm) { it.onAuthenticationSucceeded(result) }
    }

    /** Turns the prompt now showing for [activity] down, as the person cancelling it would; false when none is waiting. */
    fun refuse(activity: FragmentActivity): Boolean {
        val vm = waiting(activity) ?: return false
        return send(vm) { it.onAuthenticationError(BiometricPrompt.ERROR_USER_CANCELED, "Cancelled") }
    }

    /** The prompt's view model while a prompt waits for [activity]: the view model hands out a no-op of its own
     *  when no prompt has set a callback. */
    private fun waiting(activity: FragmentActivity): BiometricViewModel? =
        ViewModelProvider(activity)[BiometricViewModel::class.java]
            .takeIf { it.clientCallback.javaClass.enclosingClass != BiometricViewModel::class.java }

    /** Hands the waiting callback [reply] on the prompt's executor, once. */
    private fun send(vm: BiometricViewModel, reply: (BiometricPrompt.AuthenticationCallback) -> Unit): Boolean {
        val callback = vm.clientCallback
        val executor = vm.clientExecutor
        vm.resetClientCallback()
        executor.execute { reply(callback) }
        return true
    }
}
