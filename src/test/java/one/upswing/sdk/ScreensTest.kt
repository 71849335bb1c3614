/*
 * Tests the screens around the page: the device credential check, the offline retry sheet and
 * logout. openLocked goes through the Builder with the device lock option and returns the
 * UpswingActivity it asked for, idled so its first screen is up. A page counts as shown once
 * WebViewFragment sits in the container, and tests assert its absence while a check is pending.
 */
package one.upswing.sdk

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.net.ConnectivityManager
import android.webkit.CookieManager
import android.widget.Button
import android.widget.TextView
import one.upswing.sdk.ui.UpswingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class ScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    @Before
    fun setUp() = TestHost.reset()

    /** Opens the SDK from the partner's Builder and returns the UpswingActivity it asked for. */
    private fun openLocked(deviceLock: Boolean): UpswingActivity {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        UpswingSdk.Builder(host, "P1", TestHost.noCustomer).setDeviceLockedEnabled(deviceLock).build().initializeSdk()
        // The Builder starts UpswingActivity for a result, so its intent is read from the
        // for-result list.
        val activity = Robolectric.buildActivity(UpswingActivity::class.java, shadowOf(host).nextStartedActivityForResult.intent)
            .setup().get()
        TestHost.idle()
        return activity
    }

    private fun page(activity: UpswingActivity) = activity.supportFragmentManager.findFragmentById(R.id.container)

    /** A device with a screen lock and no biometrics. */
    private fun secureKeyguard() {
        // With no biometrics and a secure keyguard, the lock check asks for the device credential.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        shadowOf(app.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).setIsDeviceSecure(true)
    }

    @Test
    fun deviceLockAsksForTheCredentialBeforeThePage() {
        secureKeyguard()
        val activity = openLocked(true)
        // No page is added while the credential request is pending; RESULT_OK then loads the input
        // page with the partner code.
        assertNull(page(activity))
        val ask = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(KeyguardManager::class.java.getField("ACTION_CONFIRM_DEVICE_CREDENTIAL").get(null), ask.action)
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, null)
        TestHost.idle()
        assertEquals("https://webapp.example/pciInput?partnerCode=P1",
            shadowOf((page(activity) as WebViewFragment).webView).lastLoadedUrl)
    }

    @Test
    fun deviceLockOutcomes() {
        secureKeyguard()
        val cancelled = openLocked(true)
        // A cancelled credential finishes the activity without a page; with no secure lock the
        // check is skipped and the page opens at once.
        shadowOf(cancelled).receiveResult(shadowOf(cancelled).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertTrue(cancelled.isFinishing)
        assertNull(page(cancelled))

        shadowOf(app.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).setIsDeviceSecure(false)
        assertTrue(page(openLocked(true)) is WebViewFragment)
    }

    /**
     * A null active network means offline; a connected Wi-Fi NetworkInfo means online.
     */
    private fun offline(isOffline: Boolean) = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        .setActiveNetworkInfo(if (isOffline) null else ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, true))

    @Test
    fun offlineLaunchShowsTheRetrySheet() {
        offline(true)
        val activity = openLocked(false)
        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(sheet.isShowing)
        assertNull(page(activity))

        // Retry while still offline keeps the sheet up; once online it closes the sheet, finishes
        // this activity and starts a fresh UpswingActivity.
        sheet.findViewById<Button>(R.id.retry_button).performClick()
        assertTrue(sheet.isShowing)
        offline(false)
        sheet.findViewById<Button>(R.id.retry_button).performClick()
        assertFalse(sheet.isShowing)
        assertTrue(activity.isFinishing)
        assertEquals(UpswingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun offlineGoBackFinishes() {
        offline(true)
        val activity = openLocked(false)
        // Go back on the offline sheet finishes the activity.
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.btn_go_back).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun logoutClearsTheStoreButThePartnerCodeAndClosesThePage() {
        // Both logout paths are checked: the partner calling upswingSdkLogout and the page calling
        // the bridge's logout.
        for (pageLogsOut in listOf(false, true)) {
            val activity = openLocked(false)
            val fragment = page(activity) as WebViewFragment
            fragment.sharedPreferenceStore.saveString("theme", "dark")
            CookieManager.getInstance().setCookie("https://webapp.example", "session=1")

            val logoutReceivers = shadowOf(app).registeredReceivers.filter { it.intentFilter.hasAction("logout_user") }
            // Every logout receiver must be registered as not exported, so broadcasts from other
            // apps do not reach it.
            assertTrue(logoutReceivers.isNotEmpty() && logoutReceivers.all { it.flags and Context.RECEIVER_NOT_EXPORTED != 0 })
            if (pageLogsOut) TestHost.bridge(fragment).logout() else upswingSdkLogout(activity)
            TestHost.idle()

            // Logout clears stored values but keeps the partner code P1, removes the web app's
            // cookies and finishes the activity.
            assertEquals("", fragment.sharedPreferenceStore.getStringOrDefault("theme", ""))
            assertEquals("P1", fragment.sharedPreferenceStore.getPartnerCode())
            assertNull(CookieManager.getInstance().getCookie("https://webapp.example"))
            assertTrue(activity.isFinishing)
        }
    }
}
