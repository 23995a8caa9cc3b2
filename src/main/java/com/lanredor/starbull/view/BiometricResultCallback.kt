/*
 * Passes a successful biometric AuthenticationResult to MainActivity.encryptAndStorePassword, so
 * the activity can be handed over as a plain function value.
 */
package com.lanredor.starbull.view

import androidx.biometric.BiometricPrompt

internal class BiometricResultCallback(private val activity: MainActivity) :
    (BiometricPrompt.AuthenticationResult) -> Unit {
    override fun invoke(result: BiometricPrompt.AuthenticationResult) {
        activity.encryptAndStorePassword(
            result
        )
    }
}
