/*
 * Sends an "INITIATE CUSTOMER API CALL" event to Amplitude. The event carries the four call fields
 * plus platform, SDK release, current time in milliseconds and partner code. Shared instances come
 * from factory, a SingletonHolder that takes a Context.
 */
package one.upswing.sdk

import android.content.Context

import com.amplitude.android.events.BaseEvent

internal class AmplitudeTracker(context: Context) {
    private var eventTracker = AmplitudeEventTracker(context)

    fun trackInitiateCustomerCall(
        ici: String,
        gst: String,
        status: String,
        precedence: String
    ) {
        mutableMapOf<String, Any?>(
            "ici" to ici,
            "gst" to gst,
            "precedence" to precedence,
            "status" to status,
        ).run {
            // Inside runCatching the receiver is eventTracker, so context and amplitude are its
            // members while put still adds to the map, which this@run also names. Any exception,
            // such as amplitude not yet being set, is caught, and onFailure only reads its
            // message.
            eventTracker.runCatching {
                put("platform", "Android")

                put("release", getUpswingSdkVersion())

                put(
                    "timestampMillis",
                    System.currentTimeMillis()
                )

                put(
                    "partnerCode",
                    SecurePrefs.holder.getInstance(context).getPartnerCode()
                )

                BaseEvent().apply {
                    eventType = "INITIATE CUSTOMER API CALL"
                    eventProperties = this@run
                }.also(amplitude::track)
            }.onFailure { it.message }
        }
    }


    class TrackerFactory : SingletonHolder<AmplitudeTracker, Context>(::AmplitudeTracker)

    companion object {
        val factory = TrackerFactory()
    }
}
