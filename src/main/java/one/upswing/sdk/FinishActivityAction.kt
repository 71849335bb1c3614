/*
 * Callable action that finishes the activity hosting the given WebViewFragment.
 */
package one.upswing.sdk

internal class FinishActivityAction(private val host: WebViewFragment) : () -> Unit {

    override fun invoke() {
        host.requireActivity().finish()
    }
}
