/*
 * Token request inputs; the key, encryption key and SIM slot are nullable.
 */
package one.upswing.sdk

data class YesBankRequestDataWrapper(
    val key: String?,
    val encryptionKey: String?,
    val simSlot: String?,
    val partnerReferenceNumber: String,
    val mobileNumber: String,
    var serviceName: String,
)
