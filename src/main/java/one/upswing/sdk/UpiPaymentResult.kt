/*
 * Outcome of a UPI payment: parsed transaction details or a failure message.
 */
package one.upswing.sdk

sealed class UpiPaymentResult {
    data class Success(val upiTransactionDetailsResult: UpiTransactionDetailsResult) : UpiPaymentResult()
    data class Failed(val errorMessage: String) : UpiPaymentResult()
}
