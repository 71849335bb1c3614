/*
 * Maps the index picked in the SIM dialog to its subscription id and publishes
 * SIM_SUBSCRIPTION_ID_CHOSEN with both values.
 */
package one.upswing.sdk

import android.telephony.SubscriptionInfo

class SimSelectionCallback(
    private val subscriptions: List<SubscriptionInfo>,
    private val simSmsManager: SimSmsManager
) : (Int) -> Unit {
    override fun invoke(i: Int) {
        val simId = subscriptions[i].subscriptionId
        val jsPayload = "{ \"simIndex\": $i, \"simSubscriptionId\": $simId }"
        simSmsManager.publishEventHandler.onResult(JsEventType.SIM_SUBSCRIPTION_ID_CHOSEN, jsPayload)
    }
}
