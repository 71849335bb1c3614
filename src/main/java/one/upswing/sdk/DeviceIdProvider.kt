/*
 * Passes the held context to ConstantMethods.getDeviceUniqueId for the id, and builds a new
 * DeviceSpecs on every call.
 */
package one.upswing.sdk

import android.content.Context
import com.pritavan.ypp.sdk.Utils.ConstantMethods

/** The device's id and specs, as the page and the crash reports read them. */
class DeviceIdProvider(private val context: Context) {
    fun getDeviceId(): String = ConstantMethods().getDeviceUniqueId(context)

    fun getDeviceSpecs() = DeviceSpecs()
}
