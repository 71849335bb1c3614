/*
 * Tests the bridge's device features: SMS and phone state permissions, SIM listing and choice, and
 * sending SMS. Each test opens UpswingActivity directly and keeps its activity and JsEntryPoint
 * bridge; results reach the page as JSBridge events read back through TestHost.payload and
 * RecordingWebView. Answers to a system permission request are delivered by calling
 * onRequestPermissionsResult directly, so askBoth stands in the system's place.
 */
package one.upswing.sdk

import android.Manifest.permission.READ_PHONE_STATE
import android.Manifest.permission.SEND_SMS
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.provider.Settings
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import com.google.gson.JsonParser
import one.upswing.sdk.ui.UpswingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSubscriptionManager
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class PermissionsAndSimTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var fragment: WebViewFragment
    private lateinit var activity: Activity
    private lateinit var bridge: JsEntryPoint

    @Before
    fun openSdk() {
        TestHost.reset()
        fragment = TestHost.openSdk(Intent(app, UpswingActivity::class.java))
        activity = fragment.requireActivity()
        bridge = TestHost.bridge(fragment)
    }

    private fun lastResult() = TestHost.payload(JsEventType.PERMISSION_REQUEST_RESULT)

    /** Asks for both permissions and answers the system's request with these results. */
    private fun askBoth(vararg results: Int) {
        bridge.getSmsAndReadPhoneStatePermissions()
        val request = shadowOf(activity).lastRequestedPermission
        // Both permissions go out in one request, SEND_SMS first, and the results passed to
        // askBoth are matched to them by position.
        assertEquals(listOf(SEND_SMS, READ_PHONE_STATE), request.requestedPermissions.toList())
        // What the system's dispatch does before the callback: the request is no longer pending.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
        TestHost.idle()
    }

    @Test
    fun grantedPermissionsArePublishedAndThePageRefreshes() {
        shadowOf(app).grantPermissions(SEND_SMS, READ_PHONE_STATE)
        // With both already granted, the call answers GRANTED and reloads the page once.
        bridge.getSmsAndReadPhoneStatePermissions()
        TestHost.idle()
        assertEquals("\"GRANTED\"", lastResult())
        assertEquals(1, shadowOf(fragment.webView).reloadInvocations)
        assertTrue(bridge.hasSmsPermission() && bridge.hasReadPhoneStatePermission())
    }

    @Test
    fun systemRequestOutcomes() {
        // A denial in either position gives DENIED; two grants give GRANTED with a single reload
        // in total, so the denial caused none.
        askBoth(PERMISSION_DENIED, PERMISSION_GRANTED)
        assertEquals("\"DENIED\"", lastResult())
        askBoth(PERMISSION_GRANTED, PERMISSION_GRANTED)
        assertEquals("\"GRANTED\"", lastResult())
        assertEquals(1, shadowOf(fragment.webView).reloadInvocations)

        // After a denial the rationale flag picks the outcome: true means the user can still be
        // asked, giving DENIED; false means the system will no longer show the dialog, giving
        // NEVER_ASK.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(SEND_SMS, true)
        askBoth(PERMISSION_DENIED, PERMISSION_GRANTED)
        assertEquals("\"DENIED\"", lastResult())

        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(SEND_SMS, false)
        askBoth(PERMISSION_DENIED, PERMISSION_GRANTED)
        assertEquals("\"NEVER_ASK\"", lastResult())
        assertFalse(bridge.hasSmsPermission())
    }

    @Test
    fun smsPermissionAndSettingsScreen() {
        // getSmsPermission asks for SEND_SMS alone; askPermissionsFromSettings opens this app's
        // details screen in system settings, where a permission refused for good can still be
        // granted.
        bridge.getSmsPermission()
        assertEquals(listOf(SEND_SMS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        bridge.askPermissionsFromSettings()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:" + app.packageName, settings.dataString)
    }

    @Test
    fun simListAndSlots() {
        TestHost.simCards(2)
        ShadowSubscriptionManager.setDefaultVoiceSubscriptionId(7)
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(7)
        // Without READ_PHONE_STATE the slot lookup returns -1.
        assertEquals(-1, bridge.getSimSubscriptionIdFromSlot(0))
        shadowOf(app).grantPermissions(READ_PHONE_STATE)
        // As the assertions show, simCards numbers subscription ids from 7, one per slot, so slot
        // 1 holds id 8 and id 7 is default for both voice and SMS.
        assertEquals(8, bridge.getSimSubscriptionIdFromSlot(1))

        val sims = JsonParser.parseString(bridge.getAvailableSimCardList()).asJsonObject["simCardList"].asJsonArray
        assertEquals(2, sims.size())
        val second = sims[1].asJsonObject
        assertEquals(1, second["simIndex"].asInt)
        assertEquals(1, second["simSlotNumber"].asInt)
        assertEquals(8, second["simSubscriptionId"].asInt)
        assertEquals("CARRIER", second["simCarrierName"].asString)
        // simDefaultType is BOTH for the SIM that is default for voice and SMS and NONE for one
        // that is default for neither.
        assertEquals("NONE", second["simDefaultType"].asString)
        assertEquals("BOTH", sims[0].asJsonObject["simDefaultType"].asString)

        val subscriptions = shadowOf(app.getSystemService(SubscriptionManager::class.java))
        subscriptions.setActiveSubscriptionInfoList(listOf(ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
            .setId(8).setSimSlotIndex(1).buildSubscriptionInfo()))
        // Lookups follow the active subscription list: with only id 8 in slot 1, slot 0 gives -1;
        // with a null list every slot gives -1 and the list is empty.
        assertEquals(-1, bridge.getSimSubscriptionIdFromSlot(0))
        assertEquals(8, bridge.getSimSubscriptionIdFromSlot(1))
        subscriptions.setActiveSubscriptionInfoList(null)
        assertEquals(-1, bridge.getSimSubscriptionIdFromSlot(1))
        assertEquals("{\"simCardList\":[]}", bridge.getAvailableSimCardList())
    }

    private fun chosenSim() = JsonParser.parseString(TestHost.payload(JsEventType.SIM_SUBSCRIPTION_ID_CHOSEN)).asJsonObject

    @Test
    fun simSelection() {
        shadowOf(app).grantPermissions(READ_PHONE_STATE)
        TestHost.simCards(0)
        bridge.selectSIMCard()
        TestHost.idle()
        // No SIM publishes SIM_NOT_AVAILABLE; one SIM is chosen without asking; two SIMs open a
        // dialog whose clicked row picks the SIM, here index 1 with id 8.
        assertEquals("SIM_NOT_AVAILABLE", RecordingWebView.events().last())

        TestHost.simCards(1)
        bridge.selectSIMCard()
        TestHost.idle()
        assertEquals(7, chosenSim()["simSubscriptionId"].asInt)

        TestHost.simCards(2)
        bridge.selectSIMCard()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        TestHost.idle()
        assertEquals(1, chosenSim()["simIndex"].asInt)
        assertEquals(8, chosenSim()["simSubscriptionId"].asInt)
    }

    @Test
    fun smsIsSentThroughTheSubscriptionAndItsOutcomePublished() {
        // The outcome arrives as an SMS_SENT broadcast whose result code is read: RESULT_OK
        // publishes SEND_SMS_SUCCESS and a generic failure SEND_SMS_FAILED.
        for ((code, event) in listOf(Activity.RESULT_OK to "SEND_SMS_SUCCESS", SmsManager.RESULT_ERROR_GENERIC_FAILURE to "SEND_SMS_FAILED")) {
            bridge.sendSms(8, "9220592205", "hello")
            // Reading the manager for subscription 8 checks the message went out through the
            // chosen subscription.
            val sent = shadowOf(app.getSystemService(SmsManager::class.java).createForSubscriptionId(8)).lastSentTextMessageParams
            assertEquals("9220592205", sent.destinationAddress)
            assertEquals("hello", sent.text)
            app.sendOrderedBroadcast(Intent("SMS_SENT"), null, null, null, code, null, null)
            TestHost.idle()
            assertEquals(event, RecordingWebView.events().last())
        }
    }
}
