/*
 * Reads the device manufacturer, model, SDK level and release string from android.os.Build when an
 * instance is created. Equality and hashing are based on those four values.
 */
package one.upswing.sdk

import android.os.Build

/** Manufacturer, model and OS version of the device. */
class DeviceSpecs {
    val manufacturer: String = Build.MANUFACTURER
    val model: String = Build.MODEL
    val version: Int = Build.VERSION.SDK_INT
    val versionRelease: String = Build.VERSION.RELEASE

    override fun toString() = StringBuilder("DeviceSpecs(")
        .append("manufacturer=").append(manufacturer).append(", ")
        .append("model=").append(model).append(", ")
        .append("version=").append(version).append(", ")
        .append("versionRelease=").append(versionRelease).append(")")
        .toString()

    /**
     * Two instances are equal only when all four fields match. On one device they always match,
     * since each instance reads the same Build values.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DeviceSpecs) return false
        if (manufacturer != other.manufacturer) return false
        if (model != other.model) return false
        if (version != other.version) return false
        if (versionRelease != other.versionRelease) return false
        return true
    }

    /**
     * Combines the same four fields in the same order as equals, using a multiplier of 31. This
     * means equal specs produce equal hashes.
     */
    override fun hashCode(): Int {
        var result = manufacturer.hashCode()
        result = 31 * result + model.hashCode()
        result = 31 * result + version.hashCode()
        result = 31 * result + versionRelease.hashCode()
        return result
    }
}
