/*
 * Converts between strings and byte arrays as URL-safe Base64 without line wrapping, trimming
 * encoded output.
 */
package one.upswing.sdk

import android.util.Base64

fun String.decodeBase64(): ByteArray = Base64.decode(this, BASE64_FORMAT)

fun ByteArray.encodeBase64() =
    Base64.encodeToString(this, BASE64_FORMAT).trim()

private const val BASE64_FORMAT = Base64.URL_SAFE or Base64.NO_WRAP
