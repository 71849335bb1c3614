/*
 * Lets the web page choose a SIM, read details of the active SIMs and send an SMS from a chosen
 * subscription, reporting outcomes as JS events through PublishEventHandler. Choosing a SIM needs
 * READ_PHONE_STATE. With no SIMs it reports SIM_NOT_AVAILABLE, with one SIM it picks it directly,
 * and with several it shows a picker whose choice goes to SimSelectionCallback. Sending registers
 * sentReceiver for the sent action before handing the message to SmsManager. The receiver
 * unregisters itself on its first broadcast and publishes success or failure.
 */
package one.upswing.sdk

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SmsManager
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import android.widget.ArrayAdapter

import androidx.core.app.ActivityCompat

import one.upswing.sdk.util.SimCardDetail
import one.upswing.sdk.util.SimDefaultType

class SimSmsManager(
    val activity: Activity,
    val publishEventHandler: PublishEventHandler
) {
    /**
     * The action is computed once per manager from one shared provider instance. The same string
     * names both the receiver's filter and the broadcast intent, so they must stay equal.
     */
    val sentAction by lazy(SentActionProvider.instance)

    private class SentActionProvider private constructor() : () -> String {
        override fun invoke() = "SMS_SENT"
        companion object {
            val instance = SentActionProvider()
        }
    }

    // region Query Sim Details

    fun chooseSimSubscription() {
        // Without the permission the method returns silently; the check only logs, so the page
        // receives no event.
        if (!hasPhoneStatePermission()) return

        val subscriptionManager = activity.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager

        val subscriptions = subscriptionManager.activeSubscriptionInfoList

        if (subscriptions.isNullOrEmpty()) {
            logMessage(activity,"No SIM card available...")
            publishEventHandler.onResult(JsEventType.SIM_NOT_AVAILABLE, "{}")
            return
        }

        // A single SIM skips the dialog. The payload matches the one SimSelectionCallback builds,
        // with index 0.
        if (subscriptions.size == 1) {
            val subscriptionId = subscriptions[0].subscriptionId
            val jsPayload = "{ \"simIndex\": 0, \"simSubscriptionId\": $subscriptionId }"
            publishEventHandler.onResult(JsEventType.SIM_SUBSCRIPTION_ID_CHOSEN, jsPayload)
            return
        }

        showSimPicker(activity, subscriptions, SimSelectionCallback(subscriptions, this@SimSmsManager))
    }

    fun hasPhoneStatePermission(): Boolean {
        val phoneStatePermission = Manifest.permission.READ_PHONE_STATE
        val isGranted = ActivityCompat.checkSelfPermission(
            activity.applicationContext,
            phoneStatePermission
        ) == PackageManager.PERMISSION_GRANTED

        if (!isGranted) logMessage(activity,"READ_PHONE_STATE permission not found.")

        return isGranted
    }

    /**
     * A null subscription list yields an empty list. simIndex is the position in the active list,
     * while the physical slot goes in simSlotNumber.
     */
    fun getSimCardDetails(): List<SimCardDetail> {
        val subscriptionManager =
            activity.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
        return subscriptionManager.activeSubscriptionInfoList.orEmpty().mapIndexed { index, simCard ->
            val simDefaultType =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Defaults are read again for every SIM. For example, if SIM A is default for
                    // both voice and SMS, A is BOTH and B is NONE. If A is the voice default and B
                    // the SMS default, they are VOICE and SMS.
                    val defaultVoiceSubscriptionId = SubscriptionManager.getDefaultVoiceSubscriptionId()
                    val defaultSmsSubscriptionId = SubscriptionManager.getDefaultSmsSubscriptionId()
                    when {
                        simCard.subscriptionId == defaultVoiceSubscriptionId
                            && simCard.subscriptionId == defaultSmsSubscriptionId ->
                            SimDefaultType.BOTH

                        simCard.subscriptionId == defaultVoiceSubscriptionId ->
                            SimDefaultType.VOICE

                        simCard.subscriptionId == defaultSmsSubscriptionId ->
                            SimDefaultType.SMS

                        else -> SimDefaultType.NONE
                    }
                } else {
                    // Below API 24 no default ids are queried, so every SIM is NOT_APPLICABLE.
                    SimDefaultType.NOT_APPLICABLE
                }
            // Carrier and display names are CharSequence and are converted to String. The carrier
            // name is upper-cased without regard to locale.
            SimCardDetail(
                simIndex = index,
                simSlotNumber = simCard.simSlotIndex,
                simSubscriptionId = simCard.subscriptionId,
                simCarrierName = simCard.carrierName.toString().uppercase(),
                simDefaultType = simDefaultType,
                simDisplayName = simCard.displayName.toString(),
                countryIso = simCard.countryIso
            )
        }
    }

    //endregion

    //region Send SMS

    fun sendSms(subscriptionId: Int, recipientPhoneNumber: String, content: String) {
        // Registered before sending so the sent broadcast has a listener. It is undone either in
        // sentReceiver or in the catch below.
        activity.registerPrivateReceiver(sentReceiver, IntentFilter(sentAction))

        // From API 31 the subscription-scoped manager comes from the system service; older
        // versions use the deprecated static factory.
        val smsManager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            activity.applicationContext.getSystemService(SmsManager::class.java)
                .createForSubscriptionId(subscriptionId)
        } else {
            @Suppress("DEPRECATION")
            SmsManager.getSmsManagerForSubscriptionId(subscriptionId)
        }

        // A null service centre means the default one is used. Only a sent intent is passed, so
        // there is no delivery report. A send that throws gets no broadcast, so its receiver goes.
        try {
            smsManager.sendTextMessage(
                recipientPhoneNumber,
                null,
                content,
                PendingIntent.getBroadcast(
                    activity, 0, Intent(sentAction), PendingIntent.FLAG_IMMUTABLE
                ),
                null
            )
        } catch (e: RuntimeException) {
            activity.unregisterReceiver(sentReceiver)
            throw e
        }
    }

    /**
     * Kept as a field so sendSms and the receiver itself register and unregister the same
     * instance.
     */
    val sentReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            activity.unregisterReceiver(this)
            // Any result code other than RESULT_OK, including SmsManager error codes, is reported
            // as SEND_SMS_FAILED with status ERROR.
            when (resultCode) {
                Activity.RESULT_OK -> publishEventHandler.onResult(
                    JsEventType.SEND_SMS_SUCCESS,
                    publishEventHandler.gson.toJson(mapOf("status" to "SUCCESS"))
                )

                else -> publishEventHandler.onResult(
                    JsEventType.SEND_SMS_FAILED,
                    publishEventHandler.gson.toJson(mapOf("status" to "ERROR"))
                )
            }
        }
    }

    //endregion

    fun showSimPicker(
        activity: Activity,
        subscriptions: List<SubscriptionInfo>,
        callbackFn: (Int) -> Unit,
    ) {
        val builder = AlertDialog.Builder(activity)
        // Labels are one-based, so the first entry reads "SIM 1 (carrier)", while the index passed
        // to callbackFn stays zero-based.
        val subList = subscriptions.mapIndexed { index, subInfo -> "SIM ${index + 1} (${subInfo.carrierName})" }
        val adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, subList)

        // The dialog is not cancelable, so it closes only when a SIM is picked.
        builder
            .setTitle("Select a SIM Card")
            .setAdapter(adapter) { _, i -> callbackFn(i) }
            .setCancelable(false)
            .create()
            .show()
    }
}
