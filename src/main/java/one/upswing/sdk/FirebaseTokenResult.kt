/*
 * Carries a Firebase messaging token fetch outcome: the token or its error.
 */
package one.upswing.sdk

sealed class FirebaseTokenResult {
    data class FirebaseTokenSuccess(val token: String) : FirebaseTokenResult()
    data class FirebaseTokenError(val error: Throwable) : FirebaseTokenResult()
}
