/*
 * Immutable value holding everything needed to send one REST call, from target URI, headers and an
 * optional JSON body to the interceptors and encryption key carried with it.
 */
package com.moengage.core.internal.rest

import android.net.Uri
import com.moengage.core.internal.model.NetworkDataEncryptionKey
import com.moengage.core.internal.rest.interceptor.Interceptor
import org.json.JSONObject

internal data class Request(
    val requestType: RequestType,
    val headers: Map<String, String>,
    val requestBody: JSONObject? = null,
    val contentType: String,
    val uri: Uri,
    val timeOut: Int,
    val shouldLogRequest: Boolean,
    val interceptors: List<Interceptor>,
    val networkDataEncryptionKey: NetworkDataEncryptionKey,
)
