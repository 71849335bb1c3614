/*
 * Carries one UPI app's application id and display name, mapped to JSON fields of the same names
 * through Gson.
 */
package one.upswing.sdk

import com.google.gson.annotations.SerializedName

data class AvailableUpiApp(
    @SerializedName("applicationId")
    val applicationId: String,
    @SerializedName("applicationName")
    val applicationName: String
)
