/*
 * Parsed UPI fields, each null when UpiResponseParser found no matching key.
 */
package one.upswing.sdk

data class UpiTransactionDetailsResult(
    val transactionId: String?,
    val responseCode: String?,
    val approvalRefNo: String?,
    val transactionRefId: String?
)
