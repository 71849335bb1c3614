/*
 * Reports to Sentry through its static API, where reportEvent and reportMessage both send a plain
 * message. The companion getInstance returns the shared instance. If stop was called before, it
 * first clears stopped and runs initSentry on helper again.
 */
package one.upswing.sdk

import android.content.Context

import io.sentry.Sentry

class SentryErrorReporter(context: Context) {

    /**
     * Kept so getInstance can restart Sentry after stop.
     */
    private var helper = SentryInitializer(context)

    fun reportEvent(eventName: String) {
        Sentry.captureMessage(eventName)
    }

    fun reportMessage(message: String) {
        Sentry.captureMessage(message)
    }

    fun reportException(e: Throwable) {
        Sentry.captureException(e)
    }

    /** Ends reporting until the next getInstance starts Sentry again. */
    fun stop() {
        stopped = true
        Sentry.close()
    }

    /**
     * Read and cleared only by the companion getInstance.
     */
    private var stopped = false

    class ReporterFactory : SingletonHolder<SentryErrorReporter, Context>(::SentryErrorReporter)

    companion object {
        val factory = ReporterFactory()

        fun getInstance(context: Context) = factory.getInstance(context).apply {
            if (stopped) {
                stopped = false
                helper.initSentry()
            }
        }
    }
}
