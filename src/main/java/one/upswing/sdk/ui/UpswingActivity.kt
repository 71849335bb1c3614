/*
 * Hosts the SDK screen. On create it checks connectivity and either shows a retry bottom sheet
 * that cannot be dismissed, or routes the launching intent, fetches a Firebase token and sets the
 * status bar color from stored preferences. Every intent, from onCreate or onNewIntent, goes
 * through handleIntent. handleIntent stores the deep-link extras in fields, then either asks
 * BiometricAuthHelper to authenticate when the stored device-lock flag is set or loads a
 * WebViewFragment directly. loadFragment(true) depends on handleIntent having set the deep-link
 * fields first.
 */
package one.upswing.sdk.ui

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.pritavan.ypp.sdk.Utils.ConstantMethods
import one.upswing.sdk.ActivityFlagAction
import one.upswing.sdk.BiometricAuthHelper
import one.upswing.sdk.ErrorToastAction
import one.upswing.sdk.FcmTokenResultHandler
import one.upswing.sdk.FirebaseTokenFetcher
import one.upswing.sdk.R
import one.upswing.sdk.SecurePrefs
import one.upswing.sdk.SentryErrorReporter
import one.upswing.sdk.WebViewFragment

class UpswingActivity : AppCompatActivity() {

    private val tag = "UpswingActivity"
    private lateinit var biometricAuthUtil: BiometricAuthHelper

    /**
     * Both are assigned only for deep-link intents. If loadFragment(true) runs before they are
     * set, it throws UninitializedPropertyAccessException.
     */
    private lateinit var deepLinkAction: String
    private lateinit var deeplinkWebRoute: String
    lateinit var sharedPreferenceStore: SecurePrefs

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_upswing)

        biometricAuthUtil = BiometricAuthHelper(this)
        sharedPreferenceStore = SecurePrefs.getInstance(applicationContext)

        // When offline, intent handling and the token fetch are skipped. The sheet's retry
        // restarts the activity so this check runs again.
        if (!ConstantMethods.isNetworkConnected(this)) {
            showErrorBottomSheet()
        } else {
            handleIntent(intent)
            FirebaseTokenFetcher.fetchFirebaseToken(FcmTokenResultHandler(this))
            // Falls back to black when nothing is stored under "status_bar_color".
            window.statusBarColor =
                sharedPreferenceStore.prefs.getInt("status_bar_color", Color.BLACK)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        // Each visible period is paired with the stop() call in onStop.
        SentryErrorReporter.getInstance(this)
    }

    override fun onStop() {
        super.onStop()
        SentryErrorReporter.getInstance(this).stop()
    }

    private fun handleIntent(intent: Intent?) {
        intent?.let {
            // A missing extra counts as a normal launch, not a deep link.
            val fromDeepLink = intent.getBooleanExtra("start_upswing_act_via_deep_link", false)

            if (fromDeepLink) {
                // Missing extras default to the "webview" action and the "pciInput" route.
                deepLinkAction = intent.getStringExtra("deep_link_action") ?: "webview"
                deeplinkWebRoute = intent.getStringExtra("deep_link_web_route") ?: "pciInput"
            }
            // When the stored flag is true, the fragment is not loaded here. The success and error
            // actions are handed to the authenticator instead, with the deep-link flag passed
            // along.
            val isDeviceLockEnabled = sharedPreferenceStore.prefs.getBoolean("is_device_lock_enabled", false)
            if (isDeviceLockEnabled) {
                biometricAuthUtil.authenticate(
                    ActivityFlagAction(this, fromDeepLink),
                    ErrorToastAction(this)
                )
            } else {
                loadFragment(fromDeepLink)
            }
        }
    }

    fun loadFragment(fromDeepLink: Boolean) {
        val fragment: Fragment
        val tr: FragmentTransaction

        if (fromDeepLink) {
            fragment = WebViewFragment.newInstance(tag, deepLinkAction, deeplinkWebRoute)
            tr = supportFragmentManager.beginTransaction()

            tr.replace(R.id.container, fragment)
            // A back stack entry is added only when more than one fragment is already attached. So
            // a deep link into a container holding a single fragment replaces it with no way back.
            if (supportFragmentManager.fragments.size > 1) tr.addToBackStack(null)
            tr.commit()
        } else if (!fromDeepLink) {
            // A normal launch replaces the container with a default WebViewFragment and never
            // records a back stack entry.
            fragment = WebViewFragment.newInstance()
            tr = supportFragmentManager.beginTransaction()

            tr.replace(R.id.container, fragment)
            tr.commit()
        }

    }

    private fun showErrorBottomSheet() {
        val view = layoutInflater.inflate(R.layout.web_error_layout, null)
        val bottomSheetDialog = BottomSheetDialog(this)

        bottomSheetDialog.setContentView(view)
        // Blocks dismissal by back press or outside taps, so the user must pick retry or go back.
        bottomSheetDialog.setCancelable(false)

        val retryBtn = view.findViewById<Button>(R.id.retry_button)
        retryBtn.setOnClickListener { onRetryClick(this, bottomSheetDialog, it) }

        val goBackButton = view.findViewById<TextView>(R.id.btn_go_back)
        goBackButton.setOnClickListener { onGoBackClick(bottomSheetDialog, this, it) }

        goBackButton.visibility = View.VISIBLE

        bottomSheetDialog.show()
    }

    companion object {
        fun onRetryClick(
            activity: UpswingActivity,
            bottomSheetDialog: BottomSheetDialog,
            view: View?
        ) {
            // While still offline nothing happens and the sheet stays open.
            if (ConstantMethods.isNetworkConnected(activity)) {
                bottomSheetDialog.dismiss()

                // The same intent is reused so the deep-link extras survive the restart.
                val intent = activity.intent
                activity.finish()
                activity.startActivity(intent)
            }
        }

        fun onGoBackClick(
            bottomSheetDialog: BottomSheetDialog,
            activity: UpswingActivity,
            view: View?
        ) {
            bottomSheetDialog.dismiss()
            activity.finish()
        }
    }
}
