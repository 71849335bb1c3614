/*
 * Closed set of permission groups, each one shared instance holding its Android permission
 * strings, which the permission manager flattens into one request.
 */
package one.upswing.sdk

import android.Manifest

sealed class PermissionGroup(vararg val permissions: String) {
    class SmsPermissions private constructor() : PermissionGroup(Manifest.permission.SEND_SMS) {
        companion object {
            val instance = SmsPermissions()
        }
    }

    class PhoneStatePermissions private constructor() : PermissionGroup(Manifest.permission.READ_PHONE_STATE) {
        companion object {
            val instance = PhoneStatePermissions()
        }
    }
}
