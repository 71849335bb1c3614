package one.upswing.sdk

import android.content.Intent

import kotlinx.coroutines.delay

import one.upswing.sdk.ui.UpswingActivity

class DeepLinkLaunchAction(
    private val activity: UpswingDeepLinkHandlerActivity,
    private val action: String,
    private val webRoute: String
) {
    suspend fun task() = activity.run {
        // Waits one second before launching while the bottom sheet is still showing.
        delay(1_000)
        Intent(this, UpswingActivity::class.java).apply {
            // These extra keys must match the keys UpswingActivity reads. Inside apply, a bare
            // "action" would be the Intent's own action.
            putExtra("start_upswing_act_via_deep_link", true)
            putExtra("deep_link_action", this@DeepLinkLaunchAction.action)
            putExtra("deep_link_web_route", webRoute)
        }.also(::startActivity)
        // The dialog is dismissed before finish so it isn't left attached to a finished activity.
        bottomSheetDialog.dismiss()
        finish()
    }
}
