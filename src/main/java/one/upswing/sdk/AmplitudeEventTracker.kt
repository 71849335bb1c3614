/*
 * Builds an Amplitude client in the background from the application context, with all four default
 * tracking options off, and exposes it through the amplitude property once the coroutine has run.
 */
package one.upswing.sdk

import android.content.Context

import com.amplitude.android.Amplitude
import com.amplitude.android.Configuration
import com.amplitude.android.DefaultTrackingOptions

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class AmplitudeEventTracker(val context: Context) {
    /**
     * Set only when the coroutine launched in init runs, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var amplitude: Amplitude

    init {
        GlobalScope.launch {
            val ampContext = context.applicationContext
            amplitude = Amplitude(
                Configuration(
                    apiKey = "YOUR_AMPLITUDE_API_KEY",
                    context = ampContext,
                    // All default tracking switched off
                    defaultTracking = DefaultTrackingOptions(false, false, false, false)
                )
            )
        }
    }
}
