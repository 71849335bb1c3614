/*
 * Translucent entry activity that shows a non-cancelable "Validating" bottom sheet, then turns an
 * incoming intent into a DeepLinkLaunchAction task run in lifecycleScope. The link comes either
 * from the SDK's own extra or from the intent's data URI. Both onCreate and onNewIntent send the
 * intent through the same handling path.
 */
package one.upswing.sdk

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.launch

class UpswingDeepLinkHandlerActivity() : AppCompatActivity() {
  lateinit var bottomSheetDialog: BottomSheetDialog
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setTheme(R.style.Theme_AppCompat_Translucent)

    Log.d(logTag, "onCreate: ")

    bottomSheetDialog = BottomSheetDialog(this)
    bottomSheetDialog.apply {
      setContentView(R.layout.upswing_progress_layout)
      findViewById<TextView>(R.id.status_tv)!!.setText("Validating")
      setDismissWithAnimation(true)
      setCancelable(false)
      show()
    }
    // The sheet is shown before the intent is handled, so the progress UI is already visible while
    // the launched task runs.
    handleIntent(intent)
  }

  override fun onNewIntent(intent: Intent?) {
    super.onNewIntent(intent)
    Log.d(logTag, "onNewIntent: ")
    // When the activity is reused, the new intent is handled again, but the bottom sheet built in
    // onCreate is neither recreated nor shown a second time.
    handleIntent(intent)
  }

  private fun handleIntent(intent: Intent?) {
    // This branch serves links passed by initializeSdkViaDeepLink, which sets ACTION_VIEW and puts
    // the URI string in this extra.
    if (intent?.hasExtra("start_upswing_deeplink_acivity") == true) {
      val action = intent.action
      val uri = intent?.getStringExtra("start_upswing_deeplink_acivity") ?: ""
      Log.d(logTag, "START_UPSWING_DEEPLINK_ACTIVITY: $uri")
      launchAction(action, Uri.parse(uri))
      return
    }

    // Extract the data from the Intent
    val action = intent?.action
    val data = intent?.data
    Log.d(logTag, "launchedByDeeplink: $data")
    launchAction(action, data)
  }

  private fun launchAction(action: String?, deeplinkData: Uri?) {
    // For example, a link with only action=x gives action x and redirect pciInput.
    if (action == Intent.ACTION_VIEW && deeplinkData != null) {
      val action = deeplinkData.getQueryParameter("action") ?: "webview"
      val redirect = deeplinkData.getQueryParameter("redirect") ?: "pciInput"
      Log.d(logTag, "action with params: $action")

      lifecycleScope.launch { DeepLinkLaunchAction(this@UpswingDeepLinkHandlerActivity, action, redirect).task() }
      return
    }

    Log.d(logTag, "action: $action")
    // Any non-VIEW intent, or a VIEW intent with no URI, falls back to the default webview /
    // pciInput pair.
    lifecycleScope.launch {
      DeepLinkLaunchAction(this@UpswingDeepLinkHandlerActivity, "webview", "pciInput").task()
    }
  }

  private val logTag = "UpswingDeepLinkHandlerActivity"
}
