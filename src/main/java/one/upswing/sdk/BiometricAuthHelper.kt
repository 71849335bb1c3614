/*
 * Verifies the user with a strong-biometric prompt where possible, falling back to the device
 * lock-screen confirmation. authenticate stores the caller's success and error lambdas in fields,
 * and the BiometricPrompt callback or the activity-result launcher calls them later. Both the
 * prompt and the launcher are built during construction, so the helper must be created while the
 * activity is being set up, and the activity must be a FragmentActivity or the casts throw.
 */
package one.upswing.sdk

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.os.Build
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

class BiometricAuthHelper(private val activity: Activity) {

    private var onSuccessCallback: () -> Unit = DefaultSuccessCallback
    private var onErrorCallback: (String) -> Unit = DefaultErrorCallback
    /**
     * Built once at construction; its callback reads onSuccessCallback and onErrorCallback at call
     * time, so it always reports to the lambdas from the latest authenticate call.
     */
    private val biometricPrompt: BiometricPrompt = createBiometricPrompt()

    /**
     * Activity result launchers must be registered before the activity reaches STARTED, which is
     * why this is done in the constructor rather than in authenticate.
     */
    private val authLauncher = (activity as FragmentActivity).registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        onActivityResult(result)
    }

    object DefaultSuccessCallback : () -> Unit {
        override fun invoke() {
        }
    }

    object DefaultErrorCallback : (String) -> Unit {
        override fun invoke(errorMsg: String) {
        }
    }

    /**
     * A cancelled or failed credential confirmation reports "Cancelled" and closes the host
     * activity.
     */
    private fun onActivityResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            onSuccessCallback()
        } else {
            onErrorCallback("Cancelled")
            activity.finish()
        }
    }

    fun authenticate(onSuccess: () -> Unit, onError: (String) -> Unit) {
        onErrorCallback = onError
        onSuccessCallback = onSuccess
        var hardwareAvailable = false
        // Allowing BIOMETRIC_STRONG together with DEVICE_CREDENTIAL in one prompt is supported
        // only from Android 11 (R), so older devices go straight to the keyguard path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val biometricManager = BiometricManager.from(activity)
            // Any status not listed, such as a required security update, leaves hardwareAvailable
            // false and falls through to the keyguard path.
            when (biometricManager.canAuthenticate(BIOMETRIC_STRONG)) {
                BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> {
                    hardwareAvailable = false
                }

                BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> {
                    hardwareAvailable = false
                }

                BiometricManager.BIOMETRIC_SUCCESS -> {
                    hardwareAvailable = true
                }

                BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {
                    hardwareAvailable = false
                }
            }
            if (hardwareAvailable) {
                val promptInfo = BiometricPrompt.PromptInfo.Builder()
                    .setTitle("Authentication")
                    .setSubtitle("Please provide the required information")
                    .setAllowedAuthenticators(BIOMETRIC_STRONG or DEVICE_CREDENTIAL)
                    .build()
                biometricPrompt.authenticate(promptInfo)
                return
            }
        }

        // Fall back to the device lock screen credential when strong biometrics are not usable
        val keyguardManager = activity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        if (keyguardManager.isDeviceSecure) {
            val intent = keyguardManager.createConfirmDeviceCredentialIntent(
                "Authentication",
                "Please provide the required information"
            )
            authLauncher.launch(intent)
            return
        }
        // With no secure lock screen set there is nothing to verify against, so the call succeeds
        // at once without any prompt.
        onSuccess()
        return
    }

    private fun createBiometricPrompt(): BiometricPrompt {
        val executor = ContextCompat.getMainExecutor(activity)

        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
                logMessage(activity, "Authentication error: $errString")
                onErrorCallback(errString.toString())
                // Errors, including the user dismissing the prompt, close the host activity after
                // the error is reported.
                activity.finish()
            }

            // A rejected attempt, such as an unrecognised fingerprint, reports an error but leaves
            // the prompt open for another try.
            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
                logMessage(activity, "Authentication failed")
                onErrorCallback("Authentication failed")
            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                logMessage(activity, "Authentication succeeded!")
                onSuccessCallback()
            }
        }

        return BiometricPrompt(activity as FragmentActivity, executor, callback)
    }

}
