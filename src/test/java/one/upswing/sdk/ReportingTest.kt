/*
 * Tests error and usage reporting: Sentry crash reports tagged with partner code, device id and
 * internal customer id, and Amplitude events for customer initiation. Setup stores partner P5 and
 * device id dev-5, which the tags are read from. Both tests wait for the reporter to start, then
 * wrap its own hook, Sentry's beforeSend or an Amplitude Before plugin, to capture what would be
 * sent.
 */
package one.upswing.sdk

import android.content.Intent
import android.provider.Settings
import com.amplitude.core.events.BaseEvent
import com.amplitude.core.platform.Plugin
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryLevel
import io.sentry.SentryOptions
import java.util.concurrent.CopyOnWriteArrayList
import one.upswing.sdk.partner.UpswingTheme
import one.upswing.sdk.ui.UpswingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import com.amplitude.core.Amplitude as AmplitudeCore

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class ReportingTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestHost.reset()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "dev-5")
        SecurePrefs.getInstance(app).savePartnerConfig("P5", 0, false, UpswingTheme.LIGHT)
    }

    @Test
    fun crashReportsCarryThePartnerAndDeviceAndTheTokenFailureIsOne() {
        SecurePrefs.getInstance(app).saveString("internalCustomerId", "ICI-5")
        SentryErrorReporter.getInstance(app)
        TestHost.waitFor { Sentry.isEnabled() }
        val sent = CopyOnWriteArrayList<SentryEvent>()
        val options = Sentry.getCurrentHub().options
        val filter = options.beforeSend!!
        // Wrapping keeps the SDK's own filter: an event is recorded only if that filter passes it,
        // so events it drops are not recorded.
        options.beforeSend = SentryOptions.BeforeSendCallback { event, hint -> filter.execute(event, hint)?.also { sent += it } }

        val screen = Robolectric.buildActivity(UpswingActivity::class.java, Intent(app, UpswingActivity::class.java)).setup()
        // Opening UpswingActivity here yields an FCM token failure, reported exactly once and
        // carrying all three tags.
        val report = sent.single { it.message?.formatted.orEmpty().startsWith("Fcm token failed") }
        assertEquals("P5", report.getTag("PARTNER_CODE"))
        assertEquals("dev-5", report.getTag("DEVICE_ID"))
        assertEquals("ICI-5", report.getTag("ICI"))

        // The SDK's filter drops DEBUG level messages.
        Sentry.captureMessage("debug note", SentryLevel.DEBUG)
        assertTrue(sent.none { it.message?.formatted == "debug note" })

        // A successful token result is handed to the screen, and the fragment's bridge then
        // returns that token.
        FcmTokenResultHandler(screen.get())(FirebaseTokenResult.FirebaseTokenSuccess("fcm-42"))
        val fragment = screen.get().supportFragmentManager.findFragmentById(R.id.container) as WebViewFragment
        assertEquals("fcm-42", TestHost.bridge(fragment).getFcmToken())

        // Reporting follows the screen: stopping disables Sentry and starting enables it again.
        screen.pause().stop()
        assertFalse(Sentry.isEnabled())
        screen.start()
        assertTrue(Sentry.isEnabled())
    }

    @Test
    fun customerInitiationIsTrackedWithAmplitude() {
        UpswingCustomerHolder.initiateCustomer = object : IUpswingInitiateCustomer {
            override fun initiateCustomer(responseCallback: (CustomerInitiationResponse) -> Unit) =
                responseCallback(SuccessCustomerInitiationResponse("ICI-1", "GST-1"))
        }
        val fragment = TestHost.openSdk(Intent(app, UpswingActivity::class.java))
        // eventTracker is private inside AmplitudeTracker, so reflection reaches the
        // AmplitudeEventTracker beneath it.
        val tracker = AmplitudeTracker::class.java.getDeclaredField("eventTracker").apply { isAccessible = true }
            .get(fragment.upswingEventTracker) as AmplitudeEventTracker
        // amplitude is set asynchronously and reading it earlier throws, so the wait retries until
        // the read succeeds.
        TestHost.waitFor { runCatching { tracker.amplitude }.isSuccess }
        val tracked = CopyOnWriteArrayList<BaseEvent>()
        tracker.amplitude.add(object : Plugin {
            // A Before plugin sees each event before it is sent and returns it unchanged, so
            // recording does not alter tracking.
            override val type = Plugin.Type.Before
            override lateinit var amplitude: AmplitudeCore
            override fun execute(event: BaseEvent) = event.also { tracked += it }
        })

        TestHost.bridge(fragment).initiateCustomer()
        TestHost.waitFor { tracked.size == 2 }
        val (asked, answered) = tracked.map { it.eventProperties!! }
        assertEquals("INITIATE CUSTOMER API CALL", tracked[0].eventType)
        // Each initiation gives two events: BEFORE with empty ids and status INITIATED, then AFTER
        // with the answer's ids and SUCCESS, each carrying platform, release, partner code and a
        // Long timestamp.
        assertEquals(listOf("", "", "INITIATED", "BEFORE"), listOf(asked["ici"], asked["gst"], asked["status"], asked["precedence"]))
        assertEquals(listOf("ICI-1", "GST-1", "SUCCESS", "AFTER"),
            listOf(answered["ici"], answered["gst"], answered["status"], answered["precedence"]))
        assertEquals(listOf("Android", "1.0.0", "P5"), listOf(answered["platform"], answered["release"], answered["partnerCode"]))
        assertTrue(answered["timestampMillis"] is Long)
    }
}
