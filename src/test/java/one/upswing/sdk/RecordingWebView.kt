/*
 * Robolectric shadow for WebView that appends each evaluated script to one static list before
 * normal handling.
 */
package one.upswing.sdk

import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Keeps every script the SDK asks a WebView to evaluate, so a test reads all events the page got. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }

    companion object {
        /**
         * Static, so it gathers scripts from every WebView and outlives a test; setup must clear
         * it or a test sees earlier events. events() takes the first type: "NAME" in each script
         * and skips scripts without one.
         */
        val scripts = mutableListOf<String>()

        /** The types of the JSBridge events published so far, in order. */
        fun events() = scripts.mapNotNull { Regex("type: \"(\\w+)\"").find(it)?.groupValues?.get(1) }
    }
}
