/*
 * A no-argument function that calls loadFragment on the activity with the stored flag.
 */
package one.upswing.sdk

import one.upswing.sdk.ui.UpswingActivity

class ActivityFlagAction(
    private val activity: UpswingActivity,
    private val flag: Boolean
) : () -> Unit {
    override fun invoke() = activity.loadFragment(flag)
}
