/*
 * Stores SDK settings in an encrypted shared-preferences file backed by an Android Keystore master
 * key. Construction opens the file. If that throws, it deletes the key and the file and opens a
 * fresh one, losing every stored value. Callers reach one shared instance through the companion
 * holder, and all reads and writes go through prefs. removeKey will not delete pvtKey, but
 * removePrivateKey and full clears do.
 */
package one.upswing.sdk

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.KeyStore
import one.upswing.sdk.partner.UpswingTheme

class SecurePrefs(private val context: Context) {

    private val tag = "SecurePrefs"
    /**
     * removeKey ignores keys listed here, so only removePrivateKey or a clear deletes pvtKey.
     */
    private val protectedKeys = arrayOf("pvtKey")
    internal var prefs: SharedPreferences

    fun createEncryptedPrefs(): SharedPreferences {
        // This alias must equal the one deleted in resetStorage, or recovery would leave the old
        // key in place.
        val masterKey = MasterKey.Builder(context.applicationContext, "_androidx_security_master_key_")
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            context.applicationContext,
            "upswing_pref_storage",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    init {
        try {
            prefs = createEncryptedPrefs()
        } catch (e: Exception) {
            logTag(tag)
            // Wiping the key and the file before retrying gives the second create a clean start.
            // If it throws too, the exception leaves the constructor.
            resetStorage()
            prefs = createEncryptedPrefs()
        }
    }

    fun resetStorage() {
        val keyStore: KeyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)
        keyStore.deleteEntry("_androidx_security_master_key_")

        // Clear data
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            // Below API 24 the file cannot be deleted, so its entries are cleared with a
            // synchronous commit instead.
            context.deleteSharedPreferences("upswing_pref_storage")
        } else {
            context.getSharedPreferences("upswing_pref_storage", Context.MODE_PRIVATE)
                .edit()
                .clear()
                .commit()
        }
    }

    /**
     * to remove private key save in storage.
     * */
    fun removePrivateKey() {
        prefs.edit().remove("pvtKey").apply()
    }

    fun removeKey(key: String) {
        if (protectedKeys.contains(key)) return
        prefs.edit().remove(key).apply()
    }

    fun isSecure(key: String) = protectedKeys.contains(key)

    fun getStringOrDefault(key: String, defaultValue: String): String {
        return prefs.getString(key, defaultValue) ?: defaultValue
    }

    fun saveString(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    fun resetPreservingPartnerCode() {
        val partnerCode = getPartnerCode()
        // The partner code is read before clearing and then written back, so it is the only value
        // that survives.
        prefs.edit().clear().apply()
        saveString("partner_code", partnerCode)
    }

    fun savePartnerConfig(partnerCode: String,statusBarColor: Int, isDeviceLockEnabled: Boolean, upswingTheme: UpswingTheme) {
        saveString("partner_code", partnerCode)
        // Each setting is written in its own edit, so the four values are not saved as one atomic
        // change.
        prefs.edit().putInt("status_bar_color", statusBarColor).apply()
        prefs.edit().putBoolean("is_device_lock_enabled", isDeviceLockEnabled).apply()
        saveString("upswing_web_ui_theme_mode", upswingTheme.name)
    }

    fun getPartnerCode(): String {
        return getStringOrDefault("partner_code", "")
    }

    // region - Companion  -

    class Holder : SingletonHolder<SecurePrefs, Context>(::SecurePrefs)

    companion object {
        /**
         * With a single holder, the first Context passed to getInstance builds the instance, and
         * later Context arguments are ignored.
         */
        val holder = Holder()

        fun getInstance(context: Context) = holder.getInstance(context)
    }

    fun getTempPermissionDeniedList(): Map<String, Boolean> {
        // With nothing stored, the default is an empty JSON object, so the result is an empty map
        // rather than null.
        val type = object : com.google.gson.reflect.TypeToken<Map<String, Boolean>>() {}.type
        return com.google.gson.Gson().fromJson(
            getStringOrDefault("temp_permission_denied_list_upswing", "{}"),
            type
        )
    }
    // endregion
}
