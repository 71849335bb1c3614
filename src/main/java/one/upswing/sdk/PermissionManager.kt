/*
 * Requests runtime permissions through a fragment and reports each outcome as a PermissionResult.
 * The launcher's result reaches handleResults, which picks GRANTED, DENIED or NEVER_ASK, saves the
 * still-denied permissions to SecurePrefs as JSON, then empties permissionRequests and resets
 * resultCallback. The list and callback must therefore be set before the result arrives, because
 * rationale checks read the list and both are cleared afterwards. The saved map, loaded at
 * construction, is what lets a repeated denial be told apart from a first one.
 */
package one.upswing.sdk

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import java.lang.ref.WeakReference

class PermissionManager(
    val fragmentRef: WeakReference<Fragment>,
    private val preferenceStore: SecurePrefs
) {
    var resultCallback: (PermissionResult) -> Unit = NoOpPermissionCallback.instance
    val permissionRequests = mutableListOf<PermissionGroup>()
    private var deniedPermissions = emptyMap<String, Boolean>()

    /**
     * Registering for a result is only allowed early in the fragment's lifecycle, so this manager
     * must be built then; the launcher is null if the fragment is already gone.
     */
    val permissionLauncher: ActivityResultLauncher<Array<String>>? = fragmentRef.get()
        ?.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            this.onPermissionResult(it)
        }

    init {
        // Seeds the in-memory map from the saved one, so the first-denial check below also holds
        // across new instances.
        deniedPermissions = this.preferenceStore.getTempPermissionDeniedList()
    }

    private fun onPermissionResult(results: Map<String, Boolean>) {
        handleResults(results)
    }

    /**
     * False when the fragment is gone; requireContext throws if the fragment is detached.
     */
    fun hasSendSmsPermission(): Boolean = fragmentRef.get()?.let {
        ContextCompat.checkSelfPermission(
            it.requireContext(),
            Manifest.permission.SEND_SMS
        ) == PackageManager.PERMISSION_GRANTED
    } ?: false


    fun handleResults(results: Map<String, Boolean>) {
        // Any false value takes the denial path; an empty result map has no false value and takes
        // the granted branch.
        if (results.values.any { !it }) {
            // With no fragment, nothing is reported or saved, yet the request list and callback
            // are still reset below.
            fragmentRef.get()?.let {
                // A rationale means the user can still be asked, and so does a first denial, which
                // is recorded here. With no rationale, a result equal to the saved map is treated as
                // a repeated denial.
                if (it.shouldShowRationale() || results != preferenceStore.getTempPermissionDeniedList()) {
                    // First SEND_SMS denial, no rationale: saved {} differs from {SEND_SMS=false}
                    // and the in-memory map is empty, so DENIED and {SEND_SMS=false} is stored.
                    // Repeating that exact denial matches the saved map and ends at NEVER_ASK
                    // below.
                    if (it.shouldShowRationale() || deniedPermissions.isEmpty()) {
                        deniedPermissions = results.filterValues { isGranted -> !isGranted }
                        resultCallback.invoke(PermissionResult.DENIED)
                    } else {
                        // Reached when results differ from the saved map but earlier denials exist
                        // and no rationale applies, e.g. saved {SEND_SMS=false} then both
                        // permissions denied.
                        deniedPermissions = results.filterValues { isGranted -> !isGranted }
                        resultCallback.invoke(PermissionResult.NEVER_ASK)
                    }
                } else {
                    // The in-memory map is left unchanged here, so the value rewritten below is
                    // the previous one.
                    resultCallback.invoke(PermissionResult.NEVER_ASK)
                }
                // Mark all denied permissions here
                val jsonData = Gson().toJson(deniedPermissions)
                // The same key is rewritten with an empty map when everything is granted.
                preferenceStore.saveString("temp_permission_denied_list_upswing", jsonData)
            }
        } else {
            resultCallback.invoke(PermissionResult.GRANTED)
            // Mark all permissions as granted
            val jsonData = Gson().toJson(emptyMap<String, Boolean>())
            preferenceStore.saveString("temp_permission_denied_list_upswing", jsonData)
        }
        permissionRequests.clear()
        // Any later result without a new callback now goes to the do-nothing default.
        resultCallback = DefaultPermissionCallback.instance
    }

    /**
     * Reads permissionRequests, so it gives a meaningful answer only before handleResults clears
     * the list.
     */
    fun Fragment.shouldShowRationale(): Boolean {
        // Returns true if any of the requested permissions require a rationale
        return permissionRequests.map {
            // True for a group if any of its permissions needs a rationale; the outer any then
            // covers all groups.
            it.permissions.any { perm ->
                this.shouldShowRequestPermissionRationale(perm)
            }
        }.any { it }
    }

    /**
     * Keeps group order and duplicates, e.g. [SmsPermissions, PhoneStatePermissions] gives
     * [SEND_SMS, READ_PHONE_STATE].
     */
    fun getAllPermissions(): Array<String> {
        // Get all permissions in a single list
        return mutableListOf<String>().apply {
            permissionRequests.forEach {
                this.addAll(it.permissions)
            }
        }.toTypedArray()
    }

    /**
     * False when the fragment is gone; requireContext throws if the fragment is detached.
     */
    fun hasReadPhoneStatePermission(): Boolean = fragmentRef.get()?.let {
        ContextCompat.checkSelfPermission(
            it.requireContext(),
            Manifest.permission.READ_PHONE_STATE
        ) == PackageManager.PERMISSION_GRANTED
    } ?: false

}
