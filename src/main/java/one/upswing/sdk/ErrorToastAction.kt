/*
 * A one-argument function that passes an error string to logMessage with the application context.
 */
package one.upswing.sdk

import one.upswing.sdk.ui.UpswingActivity

class ErrorToastAction(private val activity: UpswingActivity) : (String) -> Unit {
    override fun invoke(error: String) = logMessage(activity.applicationContext, error)
}
