/*
 * Forwards a biometric error message to MainActivity.authFailed as a plain (String) -> Unit.
 */
package com.lanredor.starbull.view

internal class BiometricAuthFailedCallback(private val activity: MainActivity) :
    (String) -> Unit {
    override fun invoke(error: String) {
        activity.authFailed(error)
    }
}
