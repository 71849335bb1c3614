/*
 * Delivers events to the page by running a JSBridge.publishEvent call on the main thread within
 * the fragment's view lifecycle scope.
 */
package one.upswing.sdk

import android.webkit.WebView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class WebViewEventPublisher(private val fragment: WebViewFragment, private val webView: WebView) :
    ResultCallback {
    override fun onResult(
        queueEventType: JsEventType,
        payload: String,
    ) {
        // The payload is inserted raw, so it must be a valid script expression.
        val fn = """ JSBridge.publishEvent({ type: "$queueEventType", payload: $payload }) """
        fragment.viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            webView.evaluateJavascript(fn, null)
        }
    }
}
