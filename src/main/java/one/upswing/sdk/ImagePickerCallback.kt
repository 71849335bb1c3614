/*
 * Answers WebView file-chooser requests by storing the result callback on the fragment, then
 * launching its picker limited to images.
 */
package one.upswing.sdk

import android.net.Uri
import android.webkit.ValueCallback

internal class ImagePickerCallback(private val host: WebViewFragment) : FileChooserHandler {

    override fun openFileChooser(callback: ValueCallback<Array<Uri>>?) {
        host.fileChooserCallback = callback
        host.fileChooserLauncher.launch("image/*")
    }
}
