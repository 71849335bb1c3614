/*
 * Error message and status code; both are NA for unexpected result codes.
 */
package one.upswing.sdk

data class YesBankErrorResponse(
    val errorMsg: String,
    val statusCode: String,
)
