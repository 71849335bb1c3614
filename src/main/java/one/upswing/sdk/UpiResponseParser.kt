/*
 * Turns a string like "txnId=T1&responseCode=00" into UpiTransactionDetailsResult. Pieces without
 * exactly one "=" are dropped, a repeated key keeps its last value, and missing keys become null.
 */
package one.upswing.sdk

object UpiResponseParser {
    fun parseUpiResponse(urlParams: String): UpiTransactionDetailsResult {
        val params = urlParams.split("&")
            .map { it.split("=") }
            .mapNotNull { if (it.size == 2) it[0] to it[1] else null }
            .toMap()

        return UpiTransactionDetailsResult(
            transactionId = params["txnId"],
            responseCode = params["responseCode"],
            approvalRefNo = params["ApprovalRefNo"],
            transactionRefId = params["txnRef"]
        )
    }
}
