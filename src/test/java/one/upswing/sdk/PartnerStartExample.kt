/*
 * Runnable example of the partner start: the Cordova page calls open with the code from the
 * partnerCode system property, the started intent opens the SDK, and the loaded URL and every
 * published event type are printed.
 */
package one.upswing.sdk

import android.app.Activity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The README's start: Robolectric is the Android host, and this plays the partner's Cordova page,
 * which asks its plugin to open the SDK; then it shows what the SDK's page received.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class PartnerStartExample {
    @Test
    fun start() {
        TestHost.reset()
        val cordova = TestHost.cordovaWebView()
        TestHost.pageCalls(cordova, "open", "[\"${System.getProperty("partnerCode")}\"]")
        val fragment = TestHost.openSdk(shadowOf(cordova.context as Activity).nextStartedActivity)
        println("Page loaded: " + shadowOf(fragment.webView).lastLoadedUrl)
        RecordingWebView.events().forEach { println("Event: $it") }
    }
}
