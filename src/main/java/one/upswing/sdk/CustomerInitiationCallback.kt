/*
 * Handles the result of a customer initiation request for a WebViewFragment. On failure it logs,
 * sends PCI_FETCH_FAILED with an empty JSON object to the page, and tracks a FAILED call with
 * blank identifiers. On success it loads the customer initiate URL and creates a fresh Ed25519 key
 * pair from SecureRandom. It stores the key pair and the guest session token on the fragment and
 * tracks a SUCCESS call. Last, it sends a PUBLIC_KEY_CREATED payload to the page.
 */
package one.upswing.sdk

import java.security.SecureRandom

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters

/** Publishes the customer initiation result and pushes the new public key back to the web page. */
class CustomerInitiationCallback(
    private val fragment: WebViewFragment
) : (CustomerInitiationResponse) -> Unit {
    override operator fun invoke(response: CustomerInitiationResponse) {
        when (response) {
            is FailureCustomerInitiationResponse -> {
                logMessage(fragment.requireContext(),"Fetch ICI failed")
                fragment.publishEventHandler.onResult(JsEventType.PCI_FETCH_FAILED, "{}")
                fragment.upswingEventTracker.trackInitiateCustomerCall(
                    ici = "",
                    gst = "",
                    status = "FAILED",
                    precedence = "AFTER"
                )
            }

            is SuccessCustomerInitiationResponse -> {
                fragment.publishEventHandler.loadCustomerInitiateUrl()

                // Each successful response makes a new key pair, replacing whatever keys the
                // fragment held before.
                val privateKey = Ed25519PrivateKeyParameters(SecureRandom())
                fragment.privateKeyParams = privateKey
                fragment.publicKeyParams = privateKey.generatePublicKey()
                fragment.guestSessionToken = response.guestSessionToken

                // The token is sent both raw and as URL-safe Base64 of its UTF-8 bytes.
                val encodedTbcToken = response.guestSessionToken.encodeToByteArray().encodeBase64()
                // publicKeyParams was assigned just above, so the non-null assertion does not
                // throw at this point.
                val encodedPublicKey = fragment.publicKeyParams?.encoded!!.encodeBase64()

                fragment.upswingEventTracker.trackInitiateCustomerCall(
                    ici = response.internalCustomerId,
                    gst = response.guestSessionToken,
                    status = "SUCCESS",
                    precedence = "AFTER"
                )

                val jsPayload =
                    """{
               "publicKeyEncoded": "$encodedPublicKey",
               "guestSessionTokenEncoded": "$encodedTbcToken",
               "guestSessionToken": "${response.guestSessionToken}",
               "internalCustomerId": "${response.internalCustomerId}"
            }"""

                fragment.publishEventHandler.onResult(JsEventType.PUBLIC_KEY_CREATED, jsPayload)
            }
        }
    }
}
