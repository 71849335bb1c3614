/*
 * Tests customer initiation answered through the partner's Cordova plugin. Setup opens the SDK via
 * the plugin's open call and asks the bridge to initiate a customer, which makes the page run
 * window.fetchUpswingICIAndGST. The partner then answers customerInitiated with an internal
 * customer id and guest session token; the SDK makes an Ed25519 key pair, publishes the public
 * key, and counts the customer as initialised only after the token is validated.
 */
package one.upswing.sdk

import com.google.gson.JsonParser
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class PartnerCustomerInitiationTest {
    private lateinit var fragment: WebViewFragment
    private lateinit var bridge: JsEntryPoint
    /**
     * Lazy, so the Cordova WebView is first built inside setup, after TestHost.reset.
     */
    private val cordova by lazy { TestHost.cordovaWebView() }

    @Before
    fun openThroughThePartnersPlugin() {
        TestHost.reset()
        TestHost.pageCalls(cordova, "open", "[\"FLIGHTS\"]")
        fragment = TestHost.openSdk(shadowOf(cordova.context as android.app.Activity).nextStartedActivity)
        bridge = TestHost.bridge(fragment)
        bridge.initiateCustomer()
        TestHost.idle()
        assertTrue(RecordingWebView.scripts.any { "window.fetchUpswingICIAndGST()" in it })
    }

    @Test
    fun partnersAnswerMakesAKeyPairThatSignsForTheCustomer() {
        TestHost.pageCalls(cordova, "customerInitiated", "[\"ICI-1\",\"GST-1\"]")

        val payload = JsonParser.parseString(TestHost.payload(JsEventType.PUBLIC_KEY_CREATED)).asJsonObject
        assertEquals("ICI-1", payload["internalCustomerId"].asString)
        assertEquals("GST-1", payload["guestSessionToken"].asString)
        val publicKey = payload["publicKeyEncoded"].asString.decodeBase64()
        // An Ed25519 public key is 32 bytes, so the published value is the raw key, not a wrapped
        // encoding.
        assertEquals(32, publicKey.size)

        assertFalse(bridge.isCustomerInitialized())
        bridge.validateGuestSessionToken("GST-1")
        assertTrue(bridge.isCustomerInitialized())

        val signature = bridge.generateSignature("pay 100").decodeBase64()
        // false puts the signer in verify mode; a passing check proves the fragment's private key
        // matches the published public key.
        val verifier = Ed25519Signer().apply { init(false, Ed25519PublicKeyParameters(publicKey, 0)) }
        verifier.update("pay 100".toByteArray(), 0, 7)
        assertTrue(verifier.verifySignature(signature))

        // Polling over drops the initialised state and clears the private key the fragment held.
        bridge.onGuestSessionPollingOver()
        assertFalse(bridge.isCustomerInitialized())
        assertNull(fragment.privateKeyParams)
    }

    @Test
    fun aBlankAnswerReportsThatTheFetchFailed() {
        // An empty id and token count as a failed fetch.
        TestHost.pageCalls(cordova, "customerInitiated", "[\"\",\"\"]")
        assertEquals("PCI_FETCH_FAILED", RecordingWebView.events().last())
    }

    @Test
    fun aWrongTokenStoresNoKey() {
        TestHost.pageCalls(cordova, "customerInitiated", "[\"ICI-1\",\"GST-1\"]")
        bridge.validateGuestSessionToken("GST-2")
        assertFalse(bridge.isCustomerInitialized())
    }
}
