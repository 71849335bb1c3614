/*
 * Three outcomes the permission manager passes to its result callback.
 */
package one.upswing.sdk

enum class PermissionResult {
    GRANTED, DENIED, NEVER_ASK
}
