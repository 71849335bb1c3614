/*
 * Shared helpers for the SDK. showChromeMissingToast shows a fixed short message through the
 * application context. registerPrivateReceiver picks the registerReceiver overload that fits the
 * running release.
 */
package one.upswing.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.os.Build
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

/** Registers a receiver that other apps' broadcasts can't reach, on releases that can tell them apart. */
internal fun Context.registerPrivateReceiver(receiver: BroadcastReceiver, filter: IntentFilter) {
    // TIRAMISU is API level 33. Older releases take the two-argument form, which has no export
    // flag.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
        registerReceiver(receiver, filter)
    }
}
