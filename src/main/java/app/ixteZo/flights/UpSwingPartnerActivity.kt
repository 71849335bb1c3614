/*
 * Answers the SDK's customer-initiation request on the UI thread by storing its callback in
 * Holder, then calling a page function through the Cordova web view, which must already be set in
 * Holder.
 */
package app.ixteZo.flights

import android.app.Activity
import one.upswing.sdk.CustomerInitiationResponse
import one.upswing.sdk.IUpswingInitiateCustomer

class UpSwingPartnerActivity(private val cordovaActivity: Activity) : IUpswingInitiateCustomer {
  override fun initiateCustomer(responseCallback: (CustomerInitiationResponse) -> Unit) {
    cordovaActivity.runOnUiThread {
      val jsCode = "window && window.fetchUpswingICIAndGST && window.fetchUpswingICIAndGST();"
      Holder.receiver = responseCallback
      Holder.webView.engine.evaluateJavascript(jsCode) {}
    }
  }
}
