/*
 * Starts biometric authentication with a fixed title and cancel button, and results arrive through
 * the prompt's own callback.
 */
package calvidex.it.ersalute.utils

import androidx.biometric.BiometricPrompt

fun showBiometricPrompt(callback: BiometricPrompt) {
    val promptInfo = BiometricPrompt.PromptInfo.Builder()
        .setTitle("Autenticazione")
        .setNegativeButtonText("Annulla")
        .build()
    callback.authenticate(promptInfo)
}
