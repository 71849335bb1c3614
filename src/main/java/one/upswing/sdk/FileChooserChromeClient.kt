/*
 * Hands every WebView file-chooser request to a FileChooserHandler, passing only the result
 * callback and ignoring the chooser parameters.
 */
package one.upswing.sdk

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

internal class FileChooserChromeClient(
    private val callback: FileChooserHandler
) : WebChromeClient() {

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        callback.openFileChooser(filePathCallback)
        // Returning true claims the request, so the WebView expects the chosen URIs to come back
        // through that callback.
        return true
    }
}
