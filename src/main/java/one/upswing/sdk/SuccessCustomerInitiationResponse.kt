/*
 * Successful customer-initiation result carrying the internal customer ID and guest session token,
 * and toString prints both values.
 */
package one.upswing.sdk

data class SuccessCustomerInitiationResponse(
  val internalCustomerId: String,
  val guestSessionToken: String
) : CustomerInitiationResponse() {
  override fun toString(): String {
    return "SuccessCustomerInitiationResponse(" +
      "internalCustomerId=$internalCustomerId, " +
      "guestSessionToken=$guestSessionToken)"
  }
}
