/*
 * Receives a URL, and JsInterfaceUrlGuard implements it by throwing on foreign origins.
 */
package one.upswing.sdk

interface UrlCallback {
    fun onUrlReceived(url: String)
}
