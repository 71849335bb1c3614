/*
 * Handles a Firebase token result by reporting a failure to Sentry or saving a successful token
 * under "firebase_token" in the activity's preference store.
 */
package one.upswing.sdk

import one.upswing.sdk.ui.UpswingActivity

class FcmTokenResultHandler(val activity: UpswingActivity) : ((FirebaseTokenResult) -> Unit) {
    override fun invoke(tokenResult: FirebaseTokenResult) = when (tokenResult) {
        is FirebaseTokenResult.FirebaseTokenError -> onFailure(tokenResult.error)
        is FirebaseTokenResult.FirebaseTokenSuccess -> onSuccess(tokenResult.token)
    }

    private fun onFailure(error: Throwable) {
        // This goes through factory directly, not the companion getInstance, so a stopped reporter
        // is not restarted here.
        SentryErrorReporter.factory.getInstance(activity)
            .reportMessage("Fcm token failed: $error")
    }

    private fun onSuccess(token: String) {
        activity.sharedPreferenceStore.saveString("firebase_token", token)
    }
}
