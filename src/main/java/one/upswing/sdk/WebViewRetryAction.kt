package one.upswing.sdk

/** Called when the user presses Retry after a web view error. */
class WebViewRetryAction(
    private val receiver: WebViewFragment
) : () -> Unit {
    override operator fun invoke() {
        // Blanks the current document, such as an error page, before the reload.
        receiver.webView?.loadUrl("javascript:document.open();document.close();")
        receiver.webView?.reload()
    }
}
