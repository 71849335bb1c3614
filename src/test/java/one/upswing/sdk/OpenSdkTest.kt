/*
 * Checks the main launch path end to end: the Builder's options go through initializeSdk into the
 * intent for UpswingActivity, which applies the status bar colour and loads WebViewFragment. The
 * fragment's WebView gets the input page with the partner code, a JsEntryPoint registered as
 * AndroidBridge, and three start events in a fixed order.
 */
package one.upswing.sdk

import android.app.Activity
import android.graphics.Color
import android.os.Looper
import one.upswing.sdk.partner.UpswingTheme
import one.upswing.sdk.ui.UpswingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.keystore.InMemoryAndroidKeyStore

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class OpenSdkTest {
    @Before
    fun setUp() {
        // Installed before the SDK is opened, so any key store use during launch finds a provider
        // under Robolectric.
        InMemoryAndroidKeyStore.install()
        RecordingWebView.scripts.clear()
    }

    @Test
    fun builderOpensThePageWithTheBridgeAndTheStartEvents() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        UpswingSdk.Builder(host, "PARTNER7", TestHost.noCustomer).setStatusBarColor(Color.RED).setDeviceLockedEnabled(false).setUIMode(UpswingTheme.DARK)
            .build().initializeSdk()

        val started = shadowOf(host).nextStartedActivity
        assertEquals(UpswingActivity::class.java.name, started.component!!.className)
        val activity = Robolectric.buildActivity(UpswingActivity::class.java, started).setup().get()
        // Idling the main looper runs the posted work; the start events and the loaded URL are
        // checked only after it.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(Color.RED, activity.window.statusBarColor)
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.container) as WebViewFragment
        val webView = shadowOf(fragment.webView)
        assertEquals("https://webapp.example/pciInput?partnerCode=PARTNER7", webView.lastLoadedUrl)
        assertTrue(webView.getJavascriptInterface("AndroidBridge") is JsEntryPoint)
        assertEquals(
            listOf("PERSISTENT_STORAGE_FILE_LOADED", "CUSTOMER_INITIALIZER_SET", "FRAGMENT_RESUMED"),
            RecordingWebView.events()
        )
    }
}
