/*
 * Holds a result string and a status code as a plain pair.
 */
package one.upswing.sdk

data class YesBankSendOutwardSMSResponse(
    val result: String,
    val statusCode: String
)
