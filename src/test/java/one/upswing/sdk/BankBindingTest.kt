/*
 * Runs the whole device-binding flow under Robolectric against a local BankServerStandIn. Each
 * test makes the bridge's device-token call. runStarted then plays, one at a time, the Activities
 * the SDK starts for a result, and hands their results back. Setup gives the device an id, one SIM
 * and the phone-state and SMS permissions. Tests then take pieces away and check the status code
 * in the failure event, or read the token-received event when the flow succeeds. The server field
 * is replaced when a test swaps servers, so the @After always stops the live one.
 */
package one.upswing.sdk

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.telephony.SmsManager
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.time.Duration
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import stubs.bank.BankServerStandIn

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class BankBindingTest {
    /**
     * Ten characters, and registered with the server below. inputFaultsComeBackWithTheirCodes
     * contrasts it with a five-character key and with an unregistered ten-character one.
     */
    private val key = "PARTNERKEY"
    /**
     * Thirty-two bytes counting 0 to 31, Base64-encoded; that is the size of an AES-256 key.
     */
    private val encryptionKey = Base64.getEncoder().encodeToString(ByteArray(32) { it.toByte() })
    /**
     * Ten digits. The five-digit "98765" in inputFaultsComeBackWithTheirCodes gives DB005 instead.
     */
    private val mobile = "9876543210"
    private var server = BankServerStandIn().apply { addPartner(key, encryptionKey) }
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var sdk: Activity
    private lateinit var bridge: JsEntryPoint

    @Before
    fun openSdkOnABoundableDevice() {
        TestHost.reset()
        server.start()
        // BridgeCallsTest shows that the bridge's device id echoes ANDROID_ID, so this keeps the
        // device id fixed across a test's calls.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4")
        // Both permissions start granted so the flow can reach the SMS step.
        // refusedPermissionsComeBackWithTheirCodes takes them back.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS)
        // One SIM. deviceFaultsComeBackWithTheirCodes sets zero to get DB008.
        TestHost.simCards(1)
        // The SDK opens before every test, so sdk and bridge are ready. The bridge is the object
        // the page's JavaScript calls.
        val fragment = TestHost.openSdk(android.content.Intent(app, one.upswing.sdk.ui.UpswingActivity::class.java))
        sdk = fragment.requireActivity()
        bridge = TestHost.bridge(fragment)
    }

    @After
    fun stopServer() = server.stop()

    /** Runs the Activity that the SDK started for a result and hands the result back. */
    private fun runStarted(whileRunning: (Activity) -> Unit = {}): Activity {
        // Takes the latest start-for-result from the SDK Activity. If the SDK started nothing,
        // this is null and the next line throws.
        val request = shadowOf(sdk).nextStartedActivityForResult
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(request.intent.component!!.className) as Class<Activity>
        // setup() moves the Activity through create, start and resume, which is where it begins
        // its work.
        val started = Robolectric.buildActivity(type, request.intent).setup().get()
        whileRunning(started)
        // The result code and the result intent are final only once the Activity has finished
        // itself.
        TestHost.waitFor { started.isFinishing }
        // Delivers the result to the SDK Activity with the original request intent, as the
        // platform would, so its result handler runs.
        shadowOf(sdk).receiveResult(request.intent, shadowOf(started).resultCode, shadowOf(started).resultIntent)
        // Runs whatever that handler posted to the main looper, so the next runStarted call or
        // assertion sees it.
        TestHost.idle()
        return started
    }

    /**
     * Parses TestHost's payload for that event type; this throws if the payload is not a JSON
     * object.
     */
    private fun lastEvent(type: JsEventType): JsonObject =
        JsonParser.parseString(TestHost.payload(type)).asJsonObject

    /** Sends what SendOutwardSMSActivity texted to the stand-in, then lets its status poll run. */
    private val smsReachesTheBank: (Activity) -> Unit = {
        val sms = SmsManager.getSmsManagerForSubscriptionId(7)
        TestHost.waitFor { shadowOf(sms).lastSentTextMessageParams != null }
        val sent = shadowOf(sms).lastSentTextMessageParams
        server.deliverSms(mobile, sent.destinationAddress, sent.text)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
    }

    @Test
    fun firstCallBindsTheDeviceThroughTheSmsAndReturnsAToken() {
        // This is the first call for this device and number, so the SDK runs three Activities in
        // turn. Only the second one texts, so only it is given smsReachesTheBank.
        bridge.getYesBankDeviceToken(key, encryptionKey, "0", "REF-1", mobile, "UPI")
        runStarted()
        runStarted(smsReachesTheBank)
        runStarted()

        val token = lastEvent(JsEventType.YES_BANK_TOKEN_RECEIVED)
        assertEquals("SUCCESS", token["status"].asString)
        assertEquals("00", token["statusCode"].asString)
        assertTrue(token["deviceToken"].asString.isNotEmpty())
        assertTrue(token["yppReferenceNumber"].asString.startsWith("YPP"))
        assertTrue(token["isBindingComplete"].asBoolean)

        // Same device and number again: one started Activity is enough, and the event reports
        // isBindingComplete false for a call that needed no new binding.
        bridge.getYesBankDeviceToken(key, encryptionKey, "0", "REF-2", mobile, "UPI")
        runStarted()
        assertEquals(false, lastEvent(JsEventType.YES_BANK_TOKEN_RECEIVED)["isBindingComplete"].asBoolean)
    }

    @Test
    fun outwardSmsRequestCarriesTheLastLocation() {
        // Fine location is granted only in this test; the other tests make their outward request
        // without it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        // The test expects this last known network fix to appear in the outward request body,
        // written as the strings "19.07" and "72.87".
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, Location("network").apply {
            latitude = 19.07
            longitude = 72.87
        })
        bridge.getYesBankDeviceToken(key, encryptionKey, "0", "REF-3", mobile, "UPI")
        runStarted()
        runStarted {
            // Moves the main looper forward two seconds before the SMS step, so any posted
            // location work has time to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            smsReachesTheBank(it)
        }
        // The third Activity is never run, because this test checks the request the server
        // received, not the token.
        val request = server.outwardRequests.last()
        assertEquals("19.07", request["lat"].asString)
        assertEquals("72.87", request["lon"].asString)
        // By the time the flow is past the SMS step, no location listener may still be registered.
        assertTrue(locations.locationUpdateListeners.isEmpty())
    }

    /**
     * The bank at the `urls` address once its session has run out: the first request of each of
     * these calls gets its 401 "Token expired", and the rest go on to the stand-in, moved to 8091.
     */
    private fun expiredSessionFor(vararg calls: String): HttpServer {
        // Stopping the default server frees the urls port for the proxy that is bound below.
        server.stop()
        // start() returns the server, so the field now holds the instance on 8091 and @After stops
        // that one.
        server = BankServerStandIn(8091).apply { addPartner(key, encryptionKey) }.start()
        // A mutable set so that each named call gets exactly one 401.
        val expired = calls.toMutableSet()
        // A backlog of 0 lets the system pick the queue length.
        return HttpServer.create(InetSocketAddress("localhost", 8089), 0).apply {
            createContext("/") { exchange ->
                val call = exchange.requestURI.path.trim('/')
                val body = exchange.requestBody.readBytes()
                // remove returns true only on a call's first request. That request gets the 401,
                // and any repeat is forwarded.
                val (code, reply) = if (expired.remove(call)) {
                    401 to "{\"message\":\"Token expired\"}".toByteArray()
                } else {
                    (URL("http://localhost:8091/$call").openConnection() as HttpURLConnection).run {
                        requestMethod = "POST"
                        doOutput = true
                        outputStream.use { it.write(body) }
                        responseCode to inputStream.readBytes()
                    }
                }
                // Sending the exact length before writing lets the body go out unchunked.
                exchange.sendResponseHeaders(code, reply.size.toLong())
                exchange.responseBody.use { it.write(reply) }
            }
            // Started inside apply, so the server is already listening when it is returned.
            start()
        }
    }

    @Test
    fun anExpiredSessionIsRetriedAndTheBindingStillCompletes() {
        // ApiClient sends each of these 401s to ontokenexpired with "Token expired". The flow must
        // retry all three and still complete the binding.
        val bank = expiredSessionFor("gettoken", "smsoutward", "checkhsms")
        try {
            bridge.getYesBankDeviceToken(key, encryptionKey, "0", "REF-7", mobile, "UPI")
            runStarted()
            runStarted(smsReachesTheBank)
            runStarted()
            assertTrue(lastEvent(JsEventType.YES_BANK_TOKEN_RECEIVED)["isBindingComplete"].asBoolean)
        } finally {
            // stop(0) does not wait for open exchanges, and it frees port 8089 for the next test.
            bank.stop(0)
        }
    }

    @Test
    fun aFailedRepeatOfThePaymentLeavesTheNextOneUnbound() {
        bridge.getYesBankDeviceToken(key, encryptionKey, "0", "REF-8", mobile, "UPI")
        runStarted()
        runStarted(smsReachesTheBank)
        // With the server down, the third Activity's request cannot connect, and the page receives
        // DB011.
        server.stop()
        runStarted()
        assertEquals("DB011", lastEvent(JsEventType.YES_BANK_TOKEN_GENERATION_FAILED)["statusCode"].asString)

        // With the server back, one Activity is enough for the next call, so it does not repeat
        // the SMS step.
        server.start()
        bridge.getYesBankDeviceToken(key, encryptionKey, "0", "REF-9", mobile, "UPI")
        runStarted()
        assertEquals(false, lastEvent(JsEventType.YES_BANK_TOKEN_RECEIVED)["isBindingComplete"].asBoolean)
    }

    /**
     * The arguments are, in order, the partner key, the encryption key, the reference and the
     * mobile number. Each fault ends the flow at the first Activity, so only one runs.
     */
    private fun failureCode(vararg args: String): String {
        bridge.getYesBankDeviceToken(args[0], args[1], "0", args[2], args[3], "UPI")
        runStarted()
        return lastEvent(JsEventType.YES_BANK_TOKEN_GENERATION_FAILED)["statusCode"].asString
    }

    @Test
    fun inputFaultsComeBackWithTheirCodes() {
        // A short key and an unregistered key both give P001, so the code does not tell them
        // apart. An empty reference gives P006, and a five-digit mobile gives DB005.
        assertEquals("P001", failureCode("SHORT", encryptionKey, "REF-4", mobile))
        assertEquals("P006", failureCode(key, encryptionKey, "", mobile))
        assertEquals("DB005", failureCode(key, encryptionKey, "REF-4", "98765"))
        assertEquals("P001", failureCode("OTHERKEY00", encryptionKey, "REF-4", mobile))
    }

    @Test
    fun deviceFaultsComeBackWithTheirCodes() {
        // The SIM count stays at zero for the second call too. Getting DB010 there shows that the
        // build-tag check runs before the SIM check.
        TestHost.simCards(0)
        assertEquals("DB008", failureCode(key, encryptionKey, "REF-5", mobile))
        ShadowBuild.setTags("release-keys,test-keys")
        assertEquals("DB010", failureCode(key, encryptionKey, "REF-5", mobile))
    }

    @Test
    fun refusedPermissionsComeBackWithTheirCodes() {
        // Denying the permissions makes the SDK Activity ask for them; the test then supplies the
        // answer itself through onRequestPermissionsResult.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS)
        val denied = PackageManager.PERMISSION_DENIED
        val granted = PackageManager.PERMISSION_GRANTED
        // A refusal in the first result slot gives DB017, and one in the second slot gives DB018.
        for ((results, code) in listOf(intArrayOf(denied, granted) to "DB017", intArrayOf(granted, denied) to "DB018")) {
            bridge.getYesBankDeviceToken(key, encryptionKey, "0", "REF-6", mobile, "UPI")
            // The permission names are left empty, so only the grant results decide the code.
            runStarted { it.onRequestPermissionsResult(1, arrayOf(), results) }
            assertEquals(code, lastEvent(JsEventType.YES_BANK_TOKEN_GENERATION_FAILED)["statusCode"].asString)
        }
        assertNotNull(sdk)

        // An interrupted request gives empty results: a refusal, in GetTokenActivity and then in
        // SendOutwardSMSActivity.
        val refused = setOf("DB017", "DB018")
        // Without clearing, the DB018 recorded during the loop would already satisfy the set check
        // below.
        RecordingWebView.scripts.clear()
        bridge.getYesBankDeviceToken(key, encryptionKey, "0", "REF-6", mobile, "UPI")
        runStarted { it.onRequestPermissionsResult(1, arrayOf(), intArrayOf()) }
        assertTrue(lastEvent(JsEventType.YES_BANK_TOKEN_GENERATION_FAILED)["statusCode"].asString in refused)

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS)
        RecordingWebView.scripts.clear()
        bridge.getYesBankDeviceToken(key, encryptionKey, "0", "REF-6", mobile, "UPI")
        // With both permissions granted, the first Activity completes without asking.
        runStarted()
        // Revoked between the two Activities, so only the second one asks and receives the empty
        // answer.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS)
        runStarted { it.onRequestPermissionsResult(1, arrayOf(), intArrayOf()) }
        assertTrue(lastEvent(JsEventType.YES_BANK_TOKEN_GENERATION_FAILED)["statusCode"].asString in refused)
    }
}
