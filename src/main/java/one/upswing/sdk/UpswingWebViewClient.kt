/*
 * Watches a WebView's loading and turns failures into a user message plus a crash-reporter event.
 * onReceivedError sets pageHasError and onPageStarted clears it; onPageFinished reads it to decide
 * whether to call successCallback and show the view. Finished pages on the vendor web-app origin,
 * and logout paths, clear the back history. Allow-listed links go to a lazily built UriHandler, or
 * raise a chrome-unavailable event and a toast when it is not ready.
 */
package one.upswing.sdk

import android.content.Context
import android.graphics.Bitmap
import android.net.http.SslError
import android.view.View
import android.webkit.SafeBrowsingResponse
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.google.android.material.snackbar.Snackbar
import java.lang.ref.WeakReference
import java.net.URI

/**
 * [WebViewClient] that reports load errors and opens trusted-origin links through an external handler.
 */
class UpswingWebViewClient(
    context: Context,
    private val publishEventHandler: PublishEventHandler,
    private val errorCallback: (String) -> Unit,
    private val successCallback: () -> Unit,
    private val crashReporter: SentryErrorReporter) : WebViewClient() {

    /**
     * Set per page load; cleared on each page start and read on finish.
     */
    private var pageHasError: Boolean = false
    /**
     * Held weakly, so the context may be gone when a link is opened.
     */
    private val contextRef: WeakReference<Context> = WeakReference(context)
    private val tag = "UpswingWebViewClient"
    /**
     * Built on the first allowed link, from whatever the weak reference holds then.
     */
    private val clientHelper: UriHandler by lazy { ChromeCustomTabLauncher(this.contextRef.get()) }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        // This callback fires for any failed resource, such as an image, not only the main page,
        // so one bad resource marks the whole page.
        super.onReceivedError(view, request, error)
        pageHasError = true
        crashReporter.reportEvent(
            "onReceivedError-> error code: "
                    + (error?.errorCode ?: ERROR_CONNECT) + ", errorDesc: " + (error?.description ?: "") + " , url: " + (view?.url ?: ""))
        // A null error counts as ERROR_CONNECT, giving "Connection failed".
        when (error?.errorCode ?: ERROR_CONNECT) {
            ERROR_BAD_URL -> "Bad URL"
            ERROR_CONNECT -> "Connection failed"
            ERROR_FAILED_SSL_HANDSHAKE -> "Failed SSL handshake"
            ERROR_FILE -> "File error"
            ERROR_FILE_NOT_FOUND -> "File not found"
            ERROR_HOST_LOOKUP -> "No Internet, Please check your connection/wifi"
            ERROR_TIMEOUT -> "Error: Timeout"
            ERROR_TOO_MANY_REQUESTS -> "Too many requests"
            ERROR_UNKNOWN -> "Unknown error"
            ERROR_UNSUPPORTED_SCHEME -> "Unsupported scheme"
            else -> "Something went wrong"
        }.also { errorCallback(it) }
    }

    override fun onReceivedSslError(
        view: WebView?,
        handler: SslErrorHandler?,
        error: SslError?
    ) {
        super.onReceivedSslError(view, handler, error)
        // Cancelling stops the load instead of proceeding past the certificate error.
        handler?.cancel()
        crashReporter.reportEvent(
            "onReceivedSslError: Something went wrong, SSL error while redirecting, url: "
                    + (view?.url ?: "")
        )
        // Throws if the WebView is null.
        Snackbar.make(view!!, "Something went wrong", Snackbar.LENGTH_SHORT).show()
    }

    override fun onSafeBrowsingHit(
        view: WebView?,
        request: WebResourceRequest?,
        threatType: Int,
        response: SafeBrowsingResponse?
    ) {
        super.onSafeBrowsingHit(view, request, threatType, response)
        Snackbar.make(view!!, "Something went wrong", Snackbar.LENGTH_SHORT).show()
        crashReporter.reportEvent(
            "onSafeBrowsingHit-> threatType: $threatType  url " + (view?.url ?: "") + ", "
        )
        // Sends a Safe Browsing report and moves away from the flagged page.
        response?.backToSafety(true)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        pageHasError = false
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // No error always continues; after an error only vendor web-app URLs continue, so another
        // host that failed never calls successCallback or shows the view.
        if (pageHasError && url?.startsWith("https://webapp.sdk-vendor.example") != true) return
        successCallback.invoke()
        view?.visibility = View.VISIBLE
        // After reaching a logout path, back navigation cannot return to signed-in pages.
        if (URI(url).path.contains("auth/logout")) {
            view?.clearHistory()
        } else {
            URI(url).toString()
                .takeIf { it.contains("https://webapp.sdk-vendor.example") }
                ?.let { view?.clearHistory() }
        }
    }

    /**
     * Opens URLs that start with a trusted origin through the external handler instead of the WebView.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // A null request falls back to the default handling.
        val uri = request?.url ?: return super.shouldOverrideUrlLoading(view, request)
        val url = uri.toString()
        // Plain prefix comparison against each allowed origin string.
        val isAllowed = TrustedOrigins.allowedOrigins.any { url.startsWith(it) }
        if (!isAllowed) return super.shouldOverrideUrlLoading(view, request)

        if (clientHelper.isReady()) {
            clientHelper.handleUri(uri)
        } else {
            PublishEventHandler.notifyChromeUnavailable(publishEventHandler)
            // Throws if the context has been collected.
            showChromeMissingToast(contextRef.get()!!)
        }
        // Both branches keep the URL out of this WebView.
        return true
    }
}
