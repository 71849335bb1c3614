/*
 * Implements the custom tabs service interface for Robolectric tests, so code that binds to a
 * custom tabs provider finds one that answers. Warm-up and both session calls succeed, and every
 * other request is refused with false, null or zero.
 */
package one.upswing.sdk

import android.net.Uri
import android.os.Bundle
import android.support.customtabs.ICustomTabsCallback
import android.support.customtabs.ICustomTabsService

/** The test device's Chrome: a custom tabs service that accepts warm-up and sessions. */
class ChromeStandIn : ICustomTabsService.Stub() {
    override fun warmup(flags: Long) = true
    override fun newSession(callback: ICustomTabsCallback?) = true
    override fun newSessionWithExtras(callback: ICustomTabsCallback?, extras: Bundle?) = true
    /**
     * Each refusal below means a client gets no prefetch, no visual update, no message channel, no
     * posted message and no origin check from this service.
     */
    override fun mayLaunchUrl(callback: ICustomTabsCallback?, url: Uri?, extras: Bundle?, others: List<Bundle>?) = false
    override fun extraCommand(name: String?, args: Bundle?): Bundle? = null
    override fun updateVisuals(callback: ICustomTabsCallback?, bundle: Bundle?) = false
    override fun requestPostMessageChannel(callback: ICustomTabsCallback?, origin: Uri?) = false
    override fun requestPostMessageChannelWithExtras(callback: ICustomTabsCallback?, origin: Uri?, extras: Bundle?) = false
    override fun postMessage(callback: ICustomTabsCallback?, message: String?, extras: Bundle?) = 0
    override fun validateRelationship(callback: ICustomTabsCallback?, relation: Int, origin: Uri?, extras: Bundle?) = false
    override fun receiveFile(callback: ICustomTabsCallback?, uri: Uri?, purpose: Int, extras: Bundle?) = false
}
