/*
 * Turns app-side events into JSON payloads for the web page and forwards them to one
 * WebViewEventPublisher created on first use; the handler is itself a ResultCallback that
 * delegates the same way.
 */
package one.upswing.sdk

import android.webkit.WebView
import com.google.gson.Gson

class PublishEventHandler(private val fragment: WebViewFragment, private val webView: WebView) :
    ResultCallback {

    /**
     * serializeNulls keeps null fields, so token errors still send deviceToken and
     * yppReferenceNumber as explicit nulls.
     */
    var gson = Gson().newBuilder().serializeNulls().create()

    private val eventPublisherLazy = lazy { WebViewEventPublisher(fragment, webView) }

    fun loadCustomerInitiateUrl() {
        // The payload is a JavaScript object literal with an unquoted key, which works because the
        // publisher inserts it into a script rather than parsing it as JSON.
        getEventPublisher().onResult(
            JsEventType.LOAD_URL,
            """{ url: "/auth/customerInitiate" } """,
        )
    }

    fun publishTokenError(errorResponse: YesBankErrorResponse) {
        val obj = JsResponseYesBankDeviceToken(
            "ERROR",
            statusCode = errorResponse.statusCode,
            deviceToken = null,
            yppReferenceNumber = null,
            isBindingComplete = false,
            msg = errorResponse.errorMsg
        )
        val json = gson.toJson(obj)
        getEventPublisher().onResult(JsEventType.YES_BANK_TOKEN_GENERATION_FAILED, json)
    }


    fun setLightTheme() {
        val jsonMap = mapOf("activeThemeMode" to "LIGHT")
        val json = gson.toJson(jsonMap)
        getEventPublisher().onResult(JsEventType.ACTIVE_UI_MODE, json)
    }

    fun setDarkTheme() {
        val jsonMap = mapOf("activeThemeMode" to "DARK")
        val json = gson.toJson(jsonMap)
        getEventPublisher().onResult(JsEventType.ACTIVE_UI_MODE, json)
    }

    fun getEventPublisher(): ResultCallback {
        return eventPublisherLazy.value
    }

    override fun onResult(eventType: JsEventType, value: String) =
        getEventPublisher().onResult(eventType, value)

    companion object {
        @JvmStatic
        fun notifyChromeUnavailable(eventPublisher: PublishEventHandler) {
            eventPublisher.getEventPublisher().onResult(JsEventType.CHROME_NOT_AVAILABLE, "{}")
        }
    }
}
