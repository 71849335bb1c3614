/*
 * Opens URLs in a Chrome Custom Tab styled with a dark toolbar and navigation bar. isReady binds
 * to Chrome's custom-tabs service, and the connection callback later stores the client, warms up
 * the browser and creates a session that handleUri attaches to the tab.
 */
package one.upswing.sdk

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession
import androidx.core.content.ContextCompat

class ChromeCustomTabLauncher(private val context: Context?) : UriHandler {

    private var client: CustomTabsClient? = null
    private var session: CustomTabsSession? = null

    /**
     * Returns whether the bind request was accepted, which is false when Chrome's service is not
     * found; each call binds again with a new connection, and a null context throws here.
     */
    override fun isReady(): Boolean {
        return CustomTabsClient.bindCustomTabsService(
            context!!,
            "com.android.chrome",
            CustomTabsConnection()
        )
    }

    override fun handleUri(url: Uri) {
        val params = CustomTabColorSchemeParams.Builder()
            .setToolbarColor(
                ContextCompat.getColor(
                    context!!,
                    androidx.appcompat.R.color.primary_dark_material_dark
                )
            )
            .setSecondaryToolbarColor(
                ContextCompat.getColor(
                    context,
                    androidx.appcompat.R.color.primary_dark_material_dark
                )
            )
            .setNavigationBarColor(
                ContextCompat.getColor(
                    context,
                    androidx.appcompat.R.color.primary_dark_material_dark
                )
            )
            .build()
        // The session is filled in asynchronously, so it is still null if the service has not
        // connected yet, and the tab then opens without one.
        val customTabsIntent = CustomTabsIntent.Builder(session)
            .setDefaultColorSchemeParams(params)
            .setShowTitle(true)
            .build()
        customTabsIntent.launchUrl(context, url)
    }

    inner class CustomTabsConnection : CustomTabsServiceConnection() {
        override fun onCustomTabsServiceConnected(
            name: ComponentName,
            client: CustomTabsClient
        ) {
            this@ChromeCustomTabLauncher.client = client
            client?.warmup(0L)
            this@ChromeCustomTabLauncher.session = client?.newSession(null)
        }

        /**
         * Only the client is cleared; the session stays set.
         */
        override fun onServiceDisconnected(name: ComponentName) {
            client = null
        }
    }
}
