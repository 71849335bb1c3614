package one.upswing.sdk

import android.net.Uri
import android.webkit.ValueCallback

/**
 * The callback takes an array, so several files can be delivered in one call.
 */
interface FileChooserHandler {
    // The chosen files are delivered through the callback, not returned.
    fun openFileChooser(filePathCallback: ValueCallback<Array<Uri>>?)
}
