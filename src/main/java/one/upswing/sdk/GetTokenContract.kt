/*
 * Launches GetTokenActivity to get a device token and turns its reply into an ApiResult.
 * createIntent copies the request fields into string extras, and parseResult reads the reply
 * extras according to the result code. The extra names are the only link between the two sides.
 */
package one.upswing.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import com.pritavan.ypp.sdk.GetTokenActivity

class GetTokenContract : ActivityResultContract<YesBankRequestDataWrapper, ApiResult<YesBankDeviceTokenResponse>>() {
    /**
     * Creates the intent that starts [GetTokenActivity] with the passed request data.
     */
    override fun createIntent(context: Context, input: YesBankRequestDataWrapper): Intent {
        val intent = Intent(context, GetTokenActivity::class.java)
        // The nullable key and encryptionKey are put as they are, so the activity may receive null
        // for either.
        intent.putExtra("key", input.key)
        intent.putExtra("encryptionkey", input.encryptionKey)
        intent.putExtra("PartnerReferenceNumber", input.partnerReferenceNumber)
        intent.putExtra("mobileNumber", input.mobileNumber)
        intent.putExtra("servicename", input.serviceName)
        return intent
    }

    /**
     * Convert result obtained from
     * [androidx.activity.ComponentActivity.onActivityResult]/[android.app.Activity.onActivityResult]
     * to the type produced by this contract.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): ApiResult<YesBankDeviceTokenResponse> {
        return when (resultCode) {
            Activity.RESULT_OK -> {
                // A missing extra, or a null intent, becomes an empty string. So a RESULT_OK reply
                // is always a Success, even when all four fields are blank.
                val result = intent?.getStringExtra("result") ?: ""
                val statusCode = intent?.getStringExtra("status_code") ?: ""
                val deviceToken = intent?.getStringExtra("device_token") ?: ""
                val yppReferenceNumber = intent?.getStringExtra("ypp_reference_number") ?: ""
                ApiResult.Success(YesBankDeviceTokenResponse(result, statusCode, deviceToken, yppReferenceNumber))
            }

            Activity.RESULT_CANCELED -> {
                val errorMsg = intent?.getStringExtra("error_msg") ?: ""
                val statusCode = intent?.getStringExtra("status_code") ?: ""
                ApiResult.Error(YesBankErrorResponse(errorMsg, statusCode))
            }

            else -> {
                // Any other result code, such as a custom one, yields an error with NA in both
                // fields.
                ApiResult.Error(YesBankErrorResponse("NA", "NA"))
            }
        }
    }
}
