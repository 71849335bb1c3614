/*
 * Contract for objects that take a Uri and report readiness through isReady.
 */
package one.upswing.sdk

import android.net.Uri

interface UriHandler {
    fun handleUri(uri: Uri)
    fun isReady(): Boolean
}
