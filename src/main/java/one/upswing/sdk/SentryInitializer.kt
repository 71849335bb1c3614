/*
 * Starts Sentry error reporting on a background coroutine as soon as it is constructed.
 * Configuration sets the environment, partner-code and device-id tags, the SDK release and a
 * before-send filter. The filter drops debug-level events and marks every other event, and its
 * user, with the internal customer id read from SecurePrefs at send time.
 */
package one.upswing.sdk

import android.content.Context
import io.sentry.Hint
import io.sentry.SentryEvent
import io.sentry.SentryLevel
import io.sentry.SentryOptions
import io.sentry.android.core.SentryAndroid
import io.sentry.android.core.SentryAndroidOptions
import io.sentry.protocol.User
import java.util.Locale
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SentryInitializer(private val context: Context) {

    init {
        // Sentry is initialised off the constructing thread, so it may not be ready when the
        // constructor returns.
        GlobalScope.launch { initSentry() }
    }

    fun initSentry() {
        val preferences = SecurePrefs.getInstance(context)
        SentryAndroid.init(context.applicationContext) { sdkOptions ->
            configureSentry(this, preferences, sdkOptions)
        }
    }

    private fun configureSentry(
        initializer: SentryInitializer,
        sharedPreferenceStore: SecurePrefs,
        options: SentryAndroidOptions
    ) {
        // Environment is the string "PROD".
        options.environment = "prod".uppercase(Locale.ROOT)
        options.setTag("PARTNER_CODE", sharedPreferenceStore.getPartnerCode())
        options.setTag("DEVICE_ID", DeviceIdProvider(initializer.context.applicationContext).getDeviceId())
        options.release = getUpswingSdkVersion()
        // The callback keeps a reference to this initializer for its context.
        options.beforeSend = initializer.beforeSendCallback()
    }

    fun beforeSendCallback(): SentryOptions.BeforeSendCallback {
        return SentryOptions.BeforeSendCallback { event, hint ->
            filterEvent(this, event, hint)
        }
    }

    private fun filterEvent(
        initializer: SentryInitializer,
        event: SentryEvent,
        hint: Hint
    ): SentryEvent? {
        val shouldIgnore = event.level == SentryLevel.DEBUG ||
                "prod".uppercase(Locale.ROOT) == "STAGE"
        // Returning null tells Sentry to discard the event.
        if (shouldIgnore) return null
        val mobilePrefs = SecurePrefs.getInstance(initializer.context)
        // Events sent before any id is saved carry an empty tag.
        event.setTag("ICI", mobilePrefs.getStringOrDefault("internalCustomerId", ""))
        val user = User()
        // Same id as the tag, empty when nothing is stored.
        user.id = mobilePrefs.getStringOrDefault("internalCustomerId", "")
        event.user = user
        return event
    }
}
