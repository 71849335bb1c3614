/*
 * Shared do-nothing permission callback, used as the permission manager's starting value.
 */
package one.upswing.sdk

internal class NoOpPermissionCallback private constructor() : (PermissionResult) -> Unit {
    override fun invoke(res: PermissionResult) {}

    companion object {
        val instance = NoOpPermissionCallback()
    }
}
