package one.upswing.sdk

import android.content.Context
import android.content.Intent

fun upswingSdkLogout(context: Context) {
    SecurePrefs.getInstance(context.applicationContext)
        .resetPreservingPartnerCode()
    context.sendBroadcast(Intent("logout_user"))
}

fun getUpswingSdkVersion(): String {
    return "1.0.0"
}
