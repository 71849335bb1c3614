/*
 * Entry point that partner apps build through Builder. Building persists the partner settings to
 * SecurePrefs right away, and each initialize call stores the customer-initiation callback in
 * UpswingCustomerHolder before starting an SDK activity. The top-level helpers clear the stored
 * session on logout and report a fixed version string.
 */
package one.upswing.sdk

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import one.upswing.sdk.partner.UpswingTheme
import one.upswing.sdk.ui.UpswingActivity

class UpswingSdk private constructor(
  private val context: Context,
  private val partnerCode: String,
  private val statusBarColorRes: Int,
  isDeviceLockEnabled: Boolean,
  private val upswingTheme: UpswingTheme,
  private val initiateCustomer: IUpswingInitiateCustomer
) {
  /**
   * Runs during build(), so the settings are saved even if neither initialize method is ever
   * called.
   */
  init {
    savePartnerConfigData(context, partnerCode, statusBarColorRes, isDeviceLockEnabled, upswingTheme)
  }

  private fun savePartnerConfigData(
    context: Context,
    partnerCode: String,
    statusBarColorRes: Int,
    isDeviceLockEnabled: Boolean,
    upswingTheme: UpswingTheme
  ) {
    SecurePrefs.getInstance(context).savePartnerConfig(
      partnerCode,
      statusBarColorRes,
      isDeviceLockEnabled,
      upswingTheme,
    )
  }

  fun initializeSdk() {
    // Set before startActivity so the launched activity can find the callback in the holder.
    UpswingCustomerHolder.initiateCustomer = initiateCustomer
    Intent(context, UpswingActivity::class.java).also {
      context.startActivity(it)
    }
  }

  fun initializeSdkViaDeepLink(upswingDeepLink: Uri) {
    UpswingCustomerHolder.initiateCustomer = initiateCustomer
    // ACTION_VIEW plus the URI in the extra is the pair that UpswingDeepLinkHandlerActivity checks
    // for.
    Intent(context, UpswingDeepLinkHandlerActivity::class.java).also { it ->
      it.action = Intent.ACTION_VIEW
      it.putExtra("start_upswing_deeplink_acivity", upswingDeepLink.toString())
      context.startActivity(it)
    }
  }

  data class Builder(
    private val context: Context,
    private val partnerCode: String,
    var initiateCustomer: IUpswingInitiateCustomer,
  ) {
    /**
     * Defaults apply unless the matching setter is called: a black status bar, device lock off and
     * the light theme.
     */
    private var statusBarColor: Int = Color.BLACK
    private var isDeviceLockEnabled = false
    private var upswingTheme: UpswingTheme = UpswingTheme.LIGHT

    fun setStatusBarColor(colorInt: Int) = apply { this.statusBarColor = colorInt }

    fun setDeviceLockedEnabled(isDeviceLockEnabled: Boolean) = apply {
      this.isDeviceLockEnabled = isDeviceLockEnabled
    }

    fun setUIMode(upswingTheme: UpswingTheme) = apply {
      this.upswingTheme = upswingTheme
    }

    fun build(): UpswingSdk {
      return UpswingSdk(
        context = context,
        partnerCode = partnerCode,
        statusBarColorRes = statusBarColor,
        isDeviceLockEnabled = isDeviceLockEnabled,
        upswingTheme = upswingTheme,
        initiateCustomer = initiateCustomer
      )
    }
  }
}

fun upswingSdkLogout(context: Context) {
    // The partner code is kept, so the SDK can start again after logout without being rebuilt.
    SecurePrefs.getInstance(context.applicationContext)
        .resetPreservingPartnerCode()
    // Any receiver registered for the "logout_user" action is told that the user has been signed
    // out.
    context.sendBroadcast(Intent("logout_user"))
}

fun getUpswingSdkVersion(): String {
    return "1.0.0"
}
