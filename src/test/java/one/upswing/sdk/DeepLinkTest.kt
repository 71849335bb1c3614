/*
 * Tests the deep-link entry: a link reaches UpswingDeepLinkHandlerActivity, which shows a status
 * sheet, waits a second, finishes and starts UpswingActivity with the link's action and redirect
 * route as extras. That started intent is then opened and the page URL checked. handle must run
 * before any started intent is read, since it is what lets the delayed step happen.
 */
package one.upswing.sdk

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import java.time.Duration
import one.upswing.sdk.ui.UpswingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class DeepLinkTest {
    @Before
    fun setUp() = TestHost.reset()

    /** Runs the handler for this intent and returns what it started once the sheet's second passed. */
    private fun handle(intent: Intent): Intent {
        val handler = Robolectric.buildActivity(UpswingDeepLinkHandlerActivity::class.java, intent).setup().get()
        val sheet = ShadowDialog.getLatestDialog()
        assertEquals("Validating", sheet.findViewById<TextView>(R.id.status_tv).text.toString())
        // Advancing the main looper by one second lets the handler's delayed step run; without it
        // the sheet stays open and nothing has been started yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(!sheet.isShowing && handler.isFinishing)
        return shadowOf(handler).nextStartedActivity
    }

    @Test
    fun deepLinkOpensTheSdkOnItsRedirectRoute() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        UpswingSdk.Builder(host, "PARTNER7", TestHost.noCustomer).build()
            .initializeSdkViaDeepLink(Uri.parse("partner://upswing?action=webview&redirect=offers/fd"))

        // initializeSdkViaDeepLink starts the handler from the host activity, and that intent is
        // fed straight into handle.
        val started = handle(shadowOf(host).nextStartedActivity)
        assertEquals(UpswingActivity::class.java.name, started.component!!.className)
        assertTrue(started.getBooleanExtra("start_upswing_act_via_deep_link", false))
        assertEquals("webview", started.getStringExtra("deep_link_action"))
        assertEquals("offers/fd", started.getStringExtra("deep_link_web_route"))
        assertEquals("https://webapp.example/offers/fd", shadowOf(TestHost.openSdk(started).webView).lastLoadedUrl)
    }

    @Test
    fun aLinkWithoutParametersOpensTheDefaults() {
        val view = Intent(RuntimeEnvironment.getApplication(), UpswingDeepLinkHandlerActivity::class.java)
            .setAction(Intent.ACTION_VIEW).setData(Uri.parse("partner://upswing"))

        val started = handle(view)
        // With no query at all, action defaults to webview and the route to pciInput.
        assertEquals("webview", started.getStringExtra("deep_link_action"))
        assertEquals("pciInput", started.getStringExtra("deep_link_web_route"))
        assertEquals("https://webapp.example/pciInput", shadowOf(TestHost.openSdk(started).webView).lastLoadedUrl)
    }

    @Test
    fun anotherActionOpensThePlainInputPage() {
        SecurePrefs.getInstance(RuntimeEnvironment.getApplication()).saveString("partner_code", "P9")
        val view = Intent(RuntimeEnvironment.getApplication(), UpswingDeepLinkHandlerActivity::class.java)
            .setAction(Intent.ACTION_VIEW).setData(Uri.parse("partner://upswing?action=upi&redirect=offers"))

        val fragment = TestHost.openSdk(handle(view))
        // For any action other than webview the redirect is ignored and the input page loads with
        // the stored partner_code as a query, so P9 gives partnerCode=P9; the webview routes above
        // carry no such query.
        assertEquals("https://webapp.example/pciInput?partnerCode=P9", shadowOf(fragment.webView).lastLoadedUrl)
    }
}
