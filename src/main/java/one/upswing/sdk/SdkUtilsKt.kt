package one.upswing.sdk

import android.content.Context
import android.widget.Toast

internal fun logTag(tag: String) {
}

internal fun logMessage(context: Context, message: String) {
}

internal fun showChromeMissingToast(context: Context) {
    // The application context lets the toast outlive the calling Activity.
    Toast.makeText(
        context.applicationContext,
        "Please install chrome browser on this device",
        Toast.LENGTH_SHORT
    ).show()
}
