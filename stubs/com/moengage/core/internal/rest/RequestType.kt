// Stand-in for MoEngage's RequestType (MoEngage is not served): only the type that Request.kt names.
package com.moengage.core.internal.rest

enum class RequestType { GET, POST }
