/*
 * Gson-mapped response about a device token, where SerializedName fixes each JSON key and
 * deviceToken and yppReferenceNumber are nullable.
 */
package one.upswing.sdk

import com.google.gson.annotations.SerializedName

data class JsResponseYesBankDeviceToken(
    @SerializedName("status")
    val status: String,
    @SerializedName("statusCode")
    val statusCode: String,
    @SerializedName("deviceToken")
    val deviceToken: String?,
    @SerializedName("yppReferenceNumber")
    val yppReferenceNumber: String?,
    @SerializedName("isBindingComplete")
    val isBindingComplete: Boolean,
    @SerializedName("msg")
    val msg: String
)
