package one.upswing.sdk

import android.net.Uri

class JsInterfaceUrlGuard(val baseUrl: String, val partnerCode: String) : UrlCallback {
    override fun onUrlReceived(url: String) {
        // Case-insensitive match of the URL's origin against baseUrl. Any other URL throws
        // IllegalAccessException.
        if (isSameOrigin(url, baseUrl).not()) throw IllegalAccessException("JS interface cannot be accessed, PARTNER_CODE: $partnerCode")
    }
}

/** True when url's scheme and authority (host and port) are those of baseUrl, ignoring case. */
internal fun isSameOrigin(url: String, baseUrl: String) =
    Uri.parse(url).run { "$scheme://$authority" }.equals(baseUrl, ignoreCase = true)
