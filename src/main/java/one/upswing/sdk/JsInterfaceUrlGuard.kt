package one.upswing.sdk

class JsInterfaceUrlGuard(val baseUrl: String, val partnerCode: String) : UrlCallback {
    override fun onUrlReceived(url: String) {
        // Case-insensitive prefix match against baseUrl. Any other URL throws
        // IllegalAccessException.
        if (url.startsWith(prefix = baseUrl, ignoreCase = true).not()) throw IllegalAccessException("JS interface cannot be accessed, PARTNER_CODE: $partnerCode")
    }
}
