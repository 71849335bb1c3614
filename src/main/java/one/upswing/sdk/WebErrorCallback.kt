/*
 * On a load error, shows an error layout with a retry action and reports the failing URL, but only
 * when the current URL does not start with BASE_URL, compared case-insensitively.
 */
package one.upswing.sdk

class WebErrorCallback(private val fragment: WebViewFragment) : (String) -> Unit {
    override fun invoke(errorMsg: String) {
        if(!fragment.getCurrentUrl().startsWith(fragment.BASE_URL, true)) {
            fragment.showErrorLayout(
                errorMsg,
                "Retry again",
                WebViewRetryAction(fragment)
            )
            fragment.upswingCrashMonitor.reportMessage("Error while loading this url: ${fragment.getCurrentUrl()}")
        }
    }
}
