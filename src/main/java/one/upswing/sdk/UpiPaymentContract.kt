/*
 * Opens a chosen UPI app on a payment deep link and turns its reply into a UpiPaymentResult.
 */
package one.upswing.sdk

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract

class UpiPaymentContract : ActivityResultContract<UPIPaymentRequiredData, UpiPaymentResult>() {

    override fun createIntent(context: Context, input: UPIPaymentRequiredData): Intent {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            data = input.upiIntentDeepLink
            `package` = input.UpiAppPackageName
        }
        // Throwing here, when the named package has no activity for the link, stops the launch
        // before any activity starts.
        if (intent.resolveActivity(context.packageManager) == null) {
            throw ActivityNotFoundException("Selected UPI payment app not found on this device")
        }
        return intent
    }

    override fun parseResult(resultCode: Int, intent: Intent?): UpiPaymentResult {
        return when (resultCode) {
            android.app.Activity.RESULT_OK -> {
                // A missing response extra returns Failed early and never reaches the parser.
                val response = intent?.getStringExtra("response") ?: return UpiPaymentResult.Failed("Payment response is null")
                // Any exception from the parser becomes a generic "Payment failed" message, and
                // its cause is dropped.
                runCatching {
                    UpiResponseParser.parseUpiResponse(response)
                }.fold(
                    onSuccess = { UpiPaymentResult.Success(it) },
                    onFailure = { UpiPaymentResult.Failed("Payment failed") }
                )
            }

            android.app.Activity.RESULT_CANCELED -> UpiPaymentResult.Failed("Payment cancelled")
            else -> UpiPaymentResult.Failed("Unknown payment status")
        }
    }
}
