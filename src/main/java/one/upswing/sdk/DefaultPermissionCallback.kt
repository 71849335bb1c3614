/*
 * Shared do-nothing permission callback, which the permission manager reinstalls after every
 * handled result.
 */
package one.upswing.sdk

internal class DefaultPermissionCallback private constructor() : (PermissionResult) -> Unit {
    override fun invoke(res: PermissionResult) {}

    companion object {
        val instance = DefaultPermissionCallback()
    }
}
