/*
 * Callback that receives a result value tagged with its JsEventType.
 */
package one.upswing.sdk

interface ResultCallback {
    fun onResult(eventType: JsEventType, value: String)
}
