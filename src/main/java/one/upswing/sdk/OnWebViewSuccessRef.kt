/*
 * Shows the fragment's WebView and hides its error layout when invoked.
 */
package one.upswing.sdk

import android.view.View

class OnWebViewSuccessRef(private val fragment: WebViewFragment) : () -> Unit {
    override fun invoke() {
        fragment.webView!!.visibility = View.VISIBLE
        fragment.errorLayout.visibility = View.GONE
    }
}
