/*
 * Holds the UPI payment deep link and the target app's package name.
 */
package one.upswing.sdk

import android.net.Uri

data class UPIPaymentRequiredData(
    val upiIntentDeepLink: Uri,
    val UpiAppPackageName: String,
)
