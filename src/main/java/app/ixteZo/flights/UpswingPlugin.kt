/*
 * Connects a Cordova page to the SDK. pluginInitialize gives the plugin's webView to Holder, and
 * execute then dispatches on the action name. "open" builds and starts the SDK on the UI thread
 * with an UpSwingPartnerActivity built from the current Activity. "customerInitiated" turns its
 * two string arguments into a single response that goes to Holder.receiver. Any other action
 * returns false, which Cordova treats as an unsupported action.
 */
package app.ixteZo.flights

import one.upswing.sdk.FailureCustomerInitiationResponse
import one.upswing.sdk.SuccessCustomerInitiationResponse
import one.upswing.sdk.UpswingSdk
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.json.JSONArray

/**
 * The partner's Cordova plugin. Its page calls "open" with the partner code to start the SDK, and
 * answers fetchUpswingICIAndGST() with "customerInitiated" (internal customer id, guest session
 * token); blank values report a failure.
 */
class UpswingPlugin : CordovaPlugin() {

    override fun pluginInitialize() {
        Holder.webView = webView
    }

    override fun execute(action: String, args: JSONArray, callbackContext: CallbackContext): Boolean {
        when (action) {
            "open" -> cordova.activity.runOnUiThread {
                UpswingSdk.Builder(cordova.activity, args.getString(0), UpSwingPartnerActivity(cordova.activity))
                    .build()
                    .initializeSdk()
            }

            "customerInitiated" -> {
                // optString returns an empty string for a missing argument instead of throwing, so
                // a call with one argument takes the failure branch.
                val internalCustomerId = args.optString(0)
                val guestSessionToken = args.optString(1)
                Holder.receiver(
                    if (internalCustomerId.isBlank() || guestSessionToken.isBlank()) {
                        FailureCustomerInitiationResponse()
                    } else {
                        SuccessCustomerInitiationResponse(internalCustomerId, guestSessionToken)
                    }
                )
            }

            else -> return false
        }
        // The page gets a success with no payload, and it does not wait for the SDK to finish.
        callbackContext.success()
        return true
    }
}
