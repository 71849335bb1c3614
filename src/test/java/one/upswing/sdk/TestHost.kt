package one.upswing.sdk

import androidx.appcompat.app.AppCompatActivity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.telephony.SubscriptionManager
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import app.ixteZo.flights.UpswingPlugin
import io.sentry.Sentry
import one.upswing.sdk.ui.UpswingActivity
import org.apache.cordova.CordovaInterfaceImpl
import org.apache.cordova.CordovaPreferences
import org.apache.cordova.CordovaWebViewImpl
import org.apache.cordova.PluginEntry
import org.apache.cordova.engine.SystemWebViewEngine
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import org.robolectric.Shadows.shadowOf
import stubs.keystore.InMemoryAndroidKeyStore

/** Plays the host's part in tests: the device's key store, the partner's Cordova page, the SDK's screen. */
object TestHost {
    /** A fresh process as far as the SDK's process-wide state goes. */
    fun reset() {
        // install adds the provider only if none is registered, so calling it for every test costs
        // nothing after the first.
        InMemoryAndroidKeyStore.install()
        RecordingWebView.scripts.clear()
        JsEntryPoint.rootCheckCache.clear()
        // Any bindService to this component is served by ChromeStandIn, so a Custom Tabs
        // connection to Chrome succeeds with no Chrome installed.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
            ComponentName("com.android.chrome", "CustomTabsService"), ChromeStandIn()
        )
        // isAccessible lets reflection write the field whatever its visibility; the same Field
        // object is reused for all three holders.
        val instance = SingletonHolder::class.java.getDeclaredField("instance").apply { isAccessible = true }
        listOf(SecurePrefs.holder, SentryErrorReporter.factory, AmplitudeTracker.factory).forEach { instance.set(it, null) }
        // Sentry.close also drops Sentry's global hub, so a later initialisation starts from
        // scratch.
        Sentry.close()
    }

    /** Active SIMs with subscription ids 7, 8, ... in slots 0, 1, ... */
    fun simCards(count: Int) {
        val app = RuntimeEnvironment.getApplication()
        val subscriptions = app.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
        // For example, simCards(2) gives ids 7 and 8 in slots 0 and 1, named "SIM 1" and "SIM 2",
        // both with MCC 404 and MNC 45; simCards(0) leaves no active SIM.
        shadowOf(subscriptions).setActiveSubscriptionInfoList((0 until count).map {
            SubscriptionInfoBuilder.newBuilder().setId(7 + it).setSimSlotIndex(it).setCarrierName("Carrier")
                .setDisplayName("SIM ${it + 1}").setMcc("404").setMnc("45").setCountryIso("in").buildSubscriptionInfo()
        })
    }

    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // Polls every 10 ms and idles the main looper each round, so that posted callbacks can
        // make the condition true; it throws "timed out" after about 10 seconds.
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            idle()
        }
    }

    /** A partner that never answers customer initiation. */
    val noCustomer = object : IUpswingInitiateCustomer {
        // responseCallback is never called, so whatever waits for the customer's initiation keeps
        // waiting.
        override fun initiateCustomer(responseCallback: (CustomerInitiationResponse) -> Unit) {}
    }

    /**
     * Runs every task queued on the main looper up to now, including tasks that those tasks post.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The partner's Cordova web view with the plugin loaded, as its host activity builds it. */
    fun cordovaWebView(): CordovaWebViewImpl {
        // setup takes the activity through create, start and resume, so the engine gets a live
        // activity.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val preferences = CordovaPreferences()
        return CordovaWebViewImpl(SystemWebViewEngine(activity, preferences)).apply {
            // The plugin is registered under the service name "Upswing", the same name that
            // pageCalls passes to exec.
            init(CordovaInterfaceImpl(activity), listOf(PluginEntry("Upswing", UpswingPlugin())), preferences)
        }
    }

    /** Calls the plugin as the partner's page does through cordova.exec. */
    fun pageCalls(webView: CordovaWebViewImpl, action: String, args: String) {
        // "cb" is the callback id, and args is the JSON array text that cordova.exec would send.
        webView.pluginManager.exec("Upswing", action, "cb", args)
        idle()
    }

    /** Brings up the Activity that the SDK asked for and returns its page fragment. */
    fun openSdk(started: Intent): WebViewFragment {
        val activity = Robolectric.buildActivity(UpswingActivity::class.java, started).setup().get()
        // Lets posted fragment transactions run; without this the container may still be empty and
        // the cast below fails.
        idle()
        return activity.supportFragmentManager.findFragmentById(R.id.container) as WebViewFragment
    }

    /** A main-frame GET of this URL, as the WebView hands it to its client. */
    fun request(url: String) = object : WebResourceRequest {
        // The client sees this as a top-level GET that the user started, with no redirect and no
        // headers.
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Returns the object the SDK registered on the fragment's web view as "AndroidBridge", the one
     * that page scripts call.
     */
    fun bridge(fragment: WebViewFragment) =
        shadowOf(fragment.webView).getJavascriptInterface("AndroidBridge") as JsEntryPoint

    /** The payload of the last event of this type that the page received. */
    fun payload(type: JsEventType) = RecordingWebView.scripts.last { "type: \"$type\"" in it }
        .substringAfter("payload:").substringBeforeLast("})").trim()
}
