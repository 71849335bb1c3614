/*
 * Launches SendOutwardSMSActivity with the request fields as string-keyed extras and maps its
 * result to an ApiResult. RESULT_OK gives a Success with the result text and status code.
 * RESULT_CANCELED gives an Error with the error message and status code. Any other code gives an
 * Error with "NA" for both.
 */
package one.upswing.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent

import androidx.activity.result.contract.ActivityResultContract

import com.pritavan.ypp.sdk.SendOutwardSMSActivity

class SendOutwardSmsContract :
    ActivityResultContract<YesBankRequestDataWrapper, ApiResult<YesBankSendOutwardSMSResponse>>() {
    override fun createIntent(context: Context, input: YesBankRequestDataWrapper) =
        Intent(context, SendOutwardSMSActivity::class.java).apply {
            putExtra("key", input.key)
            putExtra("encryptionkey", input.encryptionKey)
            putExtra("simslot", input.simSlot)
            putExtra("PartnerReferenceNumber", input.partnerReferenceNumber)
            putExtra("mobileNumber", input.mobileNumber)
            putExtra("servicename", input.serviceName)
        }

    override fun parseResult(resultCode: Int, intent: Intent?) = when (resultCode) {
        Activity.RESULT_OK -> {
            // A missing intent or extra becomes an empty string rather than null.
            val result = intent?.getStringExtra("result") ?: ""
            val statusCode = intent?.getStringExtra("status_code") ?: ""
            ApiResult.Success(YesBankSendOutwardSMSResponse(result, statusCode))
        }

        Activity.RESULT_CANCELED -> {
            val errorMsg = intent?.getStringExtra("error_msg") ?: ""
            val statusCode = intent?.getStringExtra("status_code") ?: ""
            ApiResult.Error(YesBankErrorResponse(errorMsg, statusCode))
        }

        else -> ApiResult.Error(YesBankErrorResponse("NA", "NA"))
    }
}
