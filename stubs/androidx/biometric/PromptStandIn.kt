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
        val vm = ViewModelProvider(activity)[BiometricViewModel::class.java]
        // The view model hands out a no-op of its own when no prompt has set one.
        val callback = vm.clientCallback.takeIf { it.javaClass.enclosingClass != BiometricViewModel::class.java } ?: return false
        val result = BiometricPrompt.AuthenticationResult(vm.cryptoObject, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)
        val executor = vm.clientExecutor
        vm.resetClientCallback()
        executor.execute { callback.onAuthenticationSucceeded(result) }
        return true
    }

    /** Turns the prompt now showing for [activity] down, as the person cancelling it would. */
    fun refuse(activity: FragmentActivity): Boolean {
        val vm = ViewModelProvider(activity)[BiometricViewModel::class.java]
        val callback = vm.clientCallback ?: return false
        val executor = vm.clientExecutor
        vm.resetClientCallback()
        executor.execute { callback.onAuthenticationError(BiometricPrompt.ERROR_USER_CANCELED, "Cancelled") }
        return true
    }
}
