/*
 * Process-wide slots for the Cordova web view and the pending customer-initiation callback.
 */
package app.ixteZo.flights

import one.upswing.sdk.CustomerInitiationResponse
import org.apache.cordova.CordovaWebView

object Holder {
  lateinit var webView: CordovaWebView
  lateinit var receiver: (CustomerInitiationResponse) -> Unit

}
