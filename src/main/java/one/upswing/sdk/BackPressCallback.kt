/*
 * Handles the device back button for WebViewFragment: when the user is outside the web app it
 * loads the cancel-redirect page, otherwise it publishes DEVICE_BACK_BUTTON_PRESSED with an empty
 * payload to the page.
 */
package one.upswing.sdk

import androidx.activity.OnBackPressedCallback

class BackPressCallback(private val fragment: WebViewFragment) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        if (fragment.isOutsideWebApp()) {
            logMessage(fragment.requireContext(), "${fragment.TAG} user is returning from external app")
            fragment.loadPage("cancel-redirect")
        } else {
            logMessage(fragment.requireContext(), "${fragment.TAG} user pressed the back button")
            fragment.publishEventHandler
                .getEventPublisher()
                .onResult(
                    JsEventType.DEVICE_BACK_BUTTON_PRESSED,
                    "{}",
                )
        }
    }
}
