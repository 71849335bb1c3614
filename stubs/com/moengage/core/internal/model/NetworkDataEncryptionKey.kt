// Stand-in for MoEngage's NetworkDataEncryptionKey (MoEngage is not served): only the type that
// Request.kt names.
package com.moengage.core.internal.model

class NetworkDataEncryptionKey
