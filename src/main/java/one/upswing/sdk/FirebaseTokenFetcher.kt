package one.upswing.sdk

import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging

object FirebaseTokenFetcher {

    /**
     * Fetches the Firebase messaging token and reports the result to [listener].
     * An exception thrown while starting the request is reported as an error as well.
     * **/
    fun fetchFirebaseToken(listener: (FirebaseTokenResult) -> Unit) {
        // A synchronous exception reaches the listener immediately. Otherwise the listener runs
        // later, once the task completes.
        try {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { onTokenTaskComplete(listener, it) }
        } catch (e: Exception) {
            listener(FirebaseTokenResult.FirebaseTokenError(e))
        }
    }

    private fun onTokenTaskComplete(listener: (FirebaseTokenResult) -> Unit, task: Task<String>) {
        if (task.isSuccessful) {
            val token = task.result.orEmpty()
            listener(FirebaseTokenResult.FirebaseTokenSuccess(token))
        } else {
            // A failed task's exception is passed on as the error.
            listener(FirebaseTokenResult.FirebaseTokenError(task.exception!!))
        }
    }
}
