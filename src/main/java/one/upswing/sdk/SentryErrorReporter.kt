package one.upswing.sdk

import android.content.Context

import io.sentry.Sentry

class SentryErrorReporter(context: Context) {

    private var helper = SentryInitializer(context)

    fun reportEvent(eventName: String) {
        Sentry.captureMessage(eventName)
    }

    /**
     * Both report methods send a plain message. reportEvent creates no separate event type.
     */
    fun reportMessage(message: String) {
        Sentry.captureMessage(message)
    }

    class ReporterFactory : SingletonHolder<SentryErrorReporter, Context>(::SentryErrorReporter)

    companion object {
        val factory = ReporterFactory()
    }
}
