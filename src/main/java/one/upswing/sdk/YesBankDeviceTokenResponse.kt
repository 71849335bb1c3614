/*
 * Device token reply fields; each is empty when the activity omitted it.
 */
package one.upswing.sdk

data class YesBankDeviceTokenResponse(
    val result: String,
    val statusCode: String,
    val deviceToken: String,
    val yppReferenceNumber: String,
)
