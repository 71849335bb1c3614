/*
 * Tests the methods that the page's JavaScript calls on JsEntryPoint. Each test opens the SDK
 * Activity under Robolectric with a stored partner code, and RecordingWebView captures the events
 * sent to the page. The tests cover the version and PCI hand-off, page storage, device facts, the
 * rooted-device screen, UPI payments, link launching and origin checks in the WebView client.
 * Static state that outlives a test is reset in setUp, and tearDown removes the trusted origin one
 * test adds.
 */
package one.upswing.sdk

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.google.gson.JsonParser
import one.upswing.sdk.ui.UpswingActivity
import one.upswing.sdk.util.CustomerHandler
import one.upswing.sdk.util.PciListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class BridgeCallsTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var fragment: WebViewFragment
    private lateinit var activity: Activity
    private lateinit var bridge: JsEntryPoint

    private fun open() {
        // Saved before opening, so getPartnerUid returns P42, even after clear().
        SecurePrefs.getInstance(app).saveString("partner_code", "P42")
        fragment = TestHost.openSdk(Intent(app, UpswingActivity::class.java))
        activity = fragment.requireActivity()
        bridge = TestHost.bridge(fragment)
    }

    @Before
    fun setUp() {
        TestHost.reset()
        // pciListener is static. Without this reset, a listener left by another test would make
        // isPciSubmitHandlerEnabled true.
        CustomerHandler.pciListener = null
    }

    @After
    fun tearDown() {
        // allowedOrigins outlives the test, so the origin added through setExternalUrls must come
        // out again.
        TrustedOrigins.allowedOrigins.remove("https://kyc.partner.example/")
    }

    @Test
    fun versionIsOneZeroZero() {
        open()
        assertEquals("1.0.0", bridge.version())
        assertEquals("1.0.0", getUpswingSdkVersion())
    }

    @Test
    fun pciGoesToThePartnersListener() {
        open()
        // With no listener, pciSubmitHandler drops its value: "ignored" never reaches the list
        // registered below.
        assertFalse(bridge.isPciSubmitHandlerEnabled())
        bridge.pciSubmitHandler("ignored")
        val received = mutableListOf<String>()
        CustomerHandler.initialize(object : PciListener {
            override fun onPciSubmitted(pci: String) {
                received += pci
            }
        })
        assertTrue(bridge.isPciSubmitHandlerEnabled())
        bridge.pciSubmitHandler("PCI-9")
        assertEquals(listOf("PCI-9"), received)
    }

    @Test
    fun pageStorageKeepsValuesButNotThePrivateKey() {
        open()
        bridge.setItem("theme", "dark")
        assertEquals("dark", bridge.getItem("theme"))
        bridge.removeItem("theme")
        assertEquals("", bridge.getItem("theme"))

        // pvtKey is written straight into the store. The page's attempts to overwrite and remove
        // it are refused. getItem gives null for it, unlike the empty string returned for an
        // ordinary missing key.
        fragment.sharedPreferenceStore.saveString("pvtKey", "secret")
        bridge.setItem("pvtKey", "forged")
        bridge.removeItem("pvtKey")
        assertNull(bridge.getItem("pvtKey"))
        assertEquals("secret", fragment.sharedPreferenceStore.getStringOrDefault("pvtKey", ""))

        bridge.setItem("theme", "dark")
        // clear() removes page items but keeps the partner code. Its effect is checked only after
        // the main looper runs.
        bridge.clear()
        TestHost.idle()
        assertEquals("", bridge.getItem("theme"))
        assertEquals("P42", bridge.getPartnerUid())
    }

    @Test
    fun deviceFacts() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "dev-77")
        // A value of 1 here is what makes isDeveloperModeEnabled report true.
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED, 1)
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { versionName = "124.0.6367" })
        open()
        // This is saved after open() and still returned, so getFcmToken reads the store each time
        // it is called.
        fragment.sharedPreferenceStore.saveString("firebase_token", "fcm-1")
        assertEquals("dev-77", bridge.getDeviceId())
        assertEquals(DeviceSpecs().model, JsonParser.parseString(bridge.getDeviceSpecs()).asJsonObject["model"].asString)
        assertEquals("P42", bridge.getPartnerUid())
        assertEquals("fcm-1", bridge.getFcmToken())
        assertEquals("124.0.6367", bridge.getWebViewVersion())
        assertTrue(bridge.isDeveloperModeEnabled())
        assertTrue(bridge.isPersistentStorageLoaded())
        // Build tags are not set in this test, so the root check finds nothing.
        assertFalse(bridge.isDeviceRooted())
    }

    @Test
    fun aRootedDeviceGetsTheRootedScreenInsteadOfThePage() {
        // Having test-keys in the build tags is enough for the SDK to show this screen and never
        // load the page.
        ShadowBuild.setTags("test-keys")
        open()
        assertNull(shadowOf(fragment.webView).lastLoadedUrl)
        assertEquals(View.VISIBLE, fragment.errorLayout.visibility)
        assertEquals("Rooted device not supported", fragment.errorLayout.findViewById<TextView>(R.id.error_msg_tv).text)
        // On this screen the button finishes the Activity instead of reloading.
        fragment.errorLayout.findViewById<Button>(R.id.retry_button).performClick()
        assertTrue(activity.isFinishing)
    }

    private fun installApp(packageName: String, scheme: String, label: String) {
        val component = ComponentName(packageName, "$packageName.Main")
        val packages = shadowOf(app.packageManager)
        // Registers an Activity that answers ACTION_VIEW for the scheme, so the SDK's lookups for
        // UPI apps and browsers can find it. The label becomes applicationName.
        packages.addActivityIfNotPresent(component).nonLocalizedLabel = label
        packages.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme(scheme)
        })
    }

    @Test
    fun upiPaymentLaunchesTheChosenAppAndReportsTheReturn() {
        installApp("com.example.upi", "upi", "Example UPI")
        open()
        val apps = JsonParser.parseString(bridge.getAvailableUPIApps()).asJsonObject["availableUpiApps"].asJsonArray
        assertEquals("com.example.upi", apps[0].asJsonObject["applicationId"].asString)
        assertEquals("Example UPI", apps[0].asJsonObject["applicationName"].asString)

        // The launched intent must target the chosen package and carry the UPI URI as its data.
        bridge.initiateUPIIntent("upi://pay?pa=shop@upi&am=10", "com.example.upi")
        val launched = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("com.example.upi", launched.`package`)
        assertEquals("upi://pay?pa=shop@upi&am=10", launched.dataString)
        // A RESULT_OK with a response extra makes the page receive RETURNED_FROM_UPI_APP once the
        // main looper runs.
        shadowOf(activity).receiveResult(launched, Activity.RESULT_OK, Intent().putExtra("response", "txnId=T1"))
        TestHost.idle()
        assertEquals("RETURNED_FROM_UPI_APP", RecordingWebView.events().last())

        // An uninstalled package throws out of the bridge call itself, and nothing is started.
        assertThrows(ActivityNotFoundException::class.java) {
            bridge.initiateUPIIntent("upi://pay?pa=shop@upi", "com.missing.upi")
        }
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun upiResponseParsing() {
        val contract = UpiPaymentContract()
        // Pairs are split on '&' and '='. The "bad" fragment has no '=' and is skipped, and Status
        // does not appear in the four-field result.
        val paid = contract.parseResult(Activity.RESULT_OK, Intent().putExtra("response",
            "txnId=T1&responseCode=00&Status=SUCCESS&ApprovalRefNo=A7&txnRef=R3&bad"))
        assertEquals(UpiPaymentResult.Success(UpiTransactionDetailsResult("T1", "00", "A7", "R3")), paid)
        // RESULT_OK without the extra gets its own message, and RESULT_CANCELED reports a cancel
        // even when the intent is null.
        assertEquals(UpiPaymentResult.Failed("Payment response is null"), contract.parseResult(Activity.RESULT_OK, Intent()))
        assertEquals(UpiPaymentResult.Failed("Payment cancelled"), contract.parseResult(Activity.RESULT_CANCELED, null))
    }

    @Test
    fun externalLinksOpenInAnAppOrReportNoBrowser() {
        open()
        // No installed app handles https yet, so the call shows a toast and sends
        // CHROME_NOT_AVAILABLE to the page.
        bridge.launchExternalUri("https://help.partner.example/")
        TestHost.idle()
        assertEquals("CHROME_NOT_AVAILABLE", RecordingWebView.events().last())
        assertEquals("Please install chrome browser on this device", ShadowToast.getTextOfLatestToast())

        // Once a browser handles https, the same call starts it with the URI as the intent's data.
        installApp("com.example.browser", "https", "Browser")
        bridge.launchExternalUri("https://help.partner.example/")
        assertEquals("https://help.partner.example/", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun internalLinksOpenInACustomTabOrReportNoBrowser() {
        open()
        // While the custom-tabs service can be bound, the launch is an ACTION_VIEW intent that
        // carries the custom-tabs session extra.
        bridge.launchInternalUri("https://offers.partner.example/")
        val tab = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, tab.action)
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"))

        // An unbindable service forces the fallback: no tab opens, and CHROME_NOT_AVAILABLE
        // reaches the page after the looper runs.
        shadowOf(app).declareActionUnbindable("android.support.customtabs.action.CustomTabsService")
        bridge.launchInternalUri("https://offers.partner.example/")
        TestHost.idle()
        assertEquals("CHROME_NOT_AVAILABLE", RecordingWebView.events().last())
    }

    @Test
    fun trustedOriginsLeaveTheWebViewAndOtherPagesLockTheBridge() {
        open()
        // The urlList JSON puts this origin into TrustedOrigins.
        bridge.setExternalUrls("{\"urlList\":[\"https://kyc.partner.example/\"]}")
        val client = shadowOf(fragment.webView).webViewClient
        // A trusted URL returns true, so the WebView skips it and the SDK opens it outside. An
        // untrusted URL returns false and loads in the WebView.
        assertTrue(client.shouldOverrideUrlLoading(fragment.webView, TestHost.request("https://kyc.partner.example/start")))
        assertEquals("https://kyc.partner.example/start", shadowOf(activity).nextStartedActivity.dataString)
        assertFalse(client.shouldOverrideUrlLoading(fragment.webView, TestHost.request("https://webapp.example/home")))
        shadowOf(app).declareActionUnbindable("android.support.customtabs.action.CustomTabsService")
        // A trusted URL is still kept out of the WebView when no tab service can be bound; the
        // page hears CHROME_NOT_AVAILABLE instead.
        assertTrue(client.shouldOverrideUrlLoading(fragment.webView, TestHost.request("https://kyc.partner.example/start")))
        TestHost.idle()
        assertEquals("CHROME_NOT_AVAILABLE", RecordingWebView.events().last())

        TestHost.idle()
        val uncaught = mutableListOf<Throwable>()
        // Errors raised while the looper runs are collected through this handler instead of being
        // thrown into the test.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> uncaught += e }
        // Neither page belongs to the web app: elsewhere.example differs entirely, and
        // webapp.example.org only shares a prefix with webapp.example. Each bridge call must
        // therefore end in IllegalAccessException.
        for (page in listOf("https://elsewhere.example/", "https://webapp.example.org/")) {
            shadowOf(fragment.webView).pushEntryToHistory(page)
            bridge.version()
            TestHost.idle()
        }
        // Removing the handler lets later tests see uncaught errors in the usual way.
        Thread.currentThread().uncaughtExceptionHandler = null
        assertEquals(listOf(true, true), uncaught.map { it is IllegalAccessException })
    }
}
