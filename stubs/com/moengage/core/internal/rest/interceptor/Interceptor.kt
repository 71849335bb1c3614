// Stand-in for MoEngage's Interceptor (MoEngage is not served): only the type that Request.kt names.
package com.moengage.core.internal.rest.interceptor

interface Interceptor
