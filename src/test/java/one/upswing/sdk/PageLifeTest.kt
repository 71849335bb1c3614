/*
 * Tests how WebViewFragment reacts to page life events: load errors, SSL errors, back presses,
 * theme mode changes and the file chooser. open must run first in each test, since it sets
 * fragment. Client callbacks are invoked directly on the shadow's WebViewClient and
 * WebChromeClient, and results are read from view visibility, the last loaded URL and the events
 * RecordingWebView recorded.
 */
package one.upswing.sdk

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.net.http.SslError
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import one.upswing.sdk.partner.UpswingTheme
import one.upswing.sdk.ui.UpswingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class PageLifeTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var fragment: WebViewFragment
    /**
     * A getter, so it always reads the shadow of the WebView in the current fragment, after open
     * has replaced it.
     */
    private val webView get() = shadowOf(fragment.webView)

    private fun open(theme: UpswingTheme = UpswingTheme.LIGHT) {
        // The intent carries no options, so the partner code P1 and the theme the page gets come
        // from this stored config.
        SecurePrefs.getInstance(app).savePartnerConfig("P1", 0, false, theme)
        fragment = TestHost.openSdk(Intent(app, UpswingActivity::class.java))
    }

    @Before
    fun setUp() = TestHost.reset()

    /**
     * Only the error code matters to the checks; the host lookup code selects the no-internet
     * message.
     */
    private fun loadError(code: Int) = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = "failed"
    }

    @Test
    fun aFailedPageOutsideTheWebAppShowsRetryAndAFinishedPageShowsTheWebView() {
        open()
        // This history entry puts the WebView on a host outside the web app, where a failed load
        // swaps in the error layout; on the web app's own host the page is kept, as the next test
        // shows.
        webView.pushEntryToHistory("https://kyc.partner.example/start")
        webView.webViewClient.onReceivedError(fragment.webView, TestHost.request("https://kyc.partner.example/start"), loadError(WebViewClient.ERROR_HOST_LOOKUP))

        assertEquals(View.GONE, fragment.webView!!.visibility)
        assertEquals(View.VISIBLE, fragment.errorLayout.visibility)
        assertEquals("No Internet, Please check your connection/wifi",
            fragment.errorLayout.findViewById<TextView>(R.id.error_msg_tv).text)
        val retry = fragment.errorLayout.findViewById<Button>(R.id.retry_button)
        assertEquals("Retry again", retry.text)
        retry.performClick()
        // Retry first blanks the document with this script and then reloads exactly once.
        assertEquals("javascript:document.open();document.close();", webView.lastLoadedUrl)
        assertEquals(1, webView.reloadInvocations)

        webView.webViewClient.onPageStarted(fragment.webView, "https://kyc.partner.example/start", null)
        webView.webViewClient.onPageFinished(fragment.webView, "https://kyc.partner.example/start")
        assertEquals(View.VISIBLE, fragment.webView!!.visibility)
        assertEquals(View.GONE, fragment.errorLayout.visibility)
    }

    @Test
    fun aFailedPageOfTheWebAppKeepsThePage() {
        open()
        webView.webViewClient.onReceivedError(fragment.webView, TestHost.request("https://webapp.example/home"), loadError(WebViewClient.ERROR_TIMEOUT))
        assertEquals(View.GONE, fragment.errorLayout.visibility)
    }

    @Test
    fun anSslErrorCancelsTheLoad() {
        open()
        var cancelled = false
        val handler = object : SslErrorHandler() {
            override fun cancel() {
                cancelled = true
            }
        }
        // The handler's cancel is called for an untrusted certificate, so the load does not
        // proceed.
        webView.webViewClient.onReceivedSslError(fragment.webView, handler, SslError(SslError.SSL_UNTRUSTED, null as android.net.http.SslCertificate?, "https://bad.example"))
        assertTrue(cancelled)
    }

    @Test
    fun backInsideTheWebAppGoesToThePageAndOutsideItCancelsTheRedirect() {
        open()
        val activity = fragment.requireActivity()
        // On the web app's own page, back is handed to the page as DEVICE_BACK_BUTTON_PRESSED
        // instead of acting on the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        TestHost.idle()
        assertEquals("DEVICE_BACK_BUTTON_PRESSED", RecordingWebView.events().last())

        // Once history is on a host outside the web app, back loads the web app's cancel-redirect
        // path.
        webView.pushEntryToHistory("https://bank.partner.example/otp")
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("https://webapp.example/cancel-redirect", webView.lastLoadedUrl)
        // A host that merely begins with the web app's host still counts as outside, so matching
        // is not done by prefix.
        webView.pushEntryToHistory("https://webapp.example.org/otp")
        assertTrue(fragment.isOutsideWebApp())
    }

    private fun activeMode() = TestHost.payload(JsEventType.ACTIVE_UI_MODE)

    @Test
    fun theStoredModeReachesThePage() {
        open(UpswingTheme.DARK)
        // webAppLoaded makes the fragment publish ACTIVE_UI_MODE carrying the stored DARK theme.
        TestHost.bridge(fragment).webAppLoaded()
        TestHost.idle()
        assertEquals("{\"activeThemeMode\":\"DARK\"}", activeMode())

        // With SYSTEM stored, the reported mode follows the configuration's night flag:
        // UI_MODE_NIGHT_YES gives DARK and UI_MODE_NIGHT_NO gives LIGHT.
        fragment.sharedPreferenceStore.saveString("upswing_web_ui_theme_mode", UpswingTheme.SYSTEM.name)
        for ((night, mode) in listOf(Configuration.UI_MODE_NIGHT_YES to "DARK", Configuration.UI_MODE_NIGHT_NO to "LIGHT")) {
            fragment.onConfigurationChanged(Configuration().apply { uiMode = night })
            TestHost.idle()
            assertEquals("{\"activeThemeMode\":\"$mode\"}", activeMode())
        }
    }

    @Test
    fun theFileChooserHandsThePickedImagesToThePage() {
        open()
        val picked = mutableListOf<Uri>()
        val chooser = webView.webChromeClient
        // The chooser starts a GET_CONTENT request for images, and the URI from an OK result is
        // handed to the callback as a one-element list.
        chooser.onShowFileChooser(fragment.webView, ValueCallback { picked += it }, null)

        val activity = fragment.requireActivity()
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, request.action)
        assertEquals("image/*", request.type)
        val image = Uri.parse("content://media/images/1")
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(image))
        assertEquals(listOf(image), picked)
    }
}
