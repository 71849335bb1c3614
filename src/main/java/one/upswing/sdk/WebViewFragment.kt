/*
 * Hosts the SDK's web app in a WebView and bridges it to native features. onCreate fetches the
 * shared singletons. onViewCreated then wires, in order, the view, the event publisher, the
 * JavaScript entry point and the WebView clients, and loads either a deep-link route or the input
 * screen unless the device is rooted. Native results (file picks, returns from a payment app and
 * the two-step token flow) come back through activity-result launchers and are pushed to the page
 * as events through PublishEventHandler. A logout broadcast wipes web storage and cookies and
 * finishes the activity.
 */
package one.upswing.sdk

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import java.lang.ref.WeakReference
import one.upswing.sdk.partner.UpswingTheme
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters

class WebViewFragment : Fragment() {

    /**
     * Set in onViewCreated and destroyed and nulled in onDestroyView; every method that
     * dereferences it with !! throws outside that window.
     */
    var webView: WebView? = null
    private lateinit var retryButton: Button
    lateinit var errorLayout: LinearLayout
    private lateinit var errorMsgTv: TextView

    lateinit var publishEventHandler: PublishEventHandler

    private lateinit var deviceInfo: DeviceIdProvider

    lateinit var sharedPreferenceStore: SecurePrefs

    /**
     * Both stay null unless a private key is stored under PVT_KEY_NAME when the view is created.
     */
    var privateKeyParams: Ed25519PrivateKeyParameters? = null
    var publicKeyParams: Ed25519PublicKeyParameters? = null

    val BASE_URL = "https://webapp.example"

    private lateinit var jsEntryPoint: JsEntryPoint
    /**
     * Set to true only after the device-token step succeeds. The next successful payment result
     * sends it to the page with the token and then resets it.
     */
    private var isYesBankRequestPending = false
    /**
     * Kept so the device-token step and the relaunch after it reuse the same request.
     */
    private lateinit var mYesBankRequestDataWrapper: YesBankRequestDataWrapper
    val TAG = "WebViewFragment"

    /** Set by CustomerInitiationCallback; validateGuestSessionToken compares the page's token with it. */
    var guestSessionToken: String? = null

    private lateinit var jsInterfaceProxy: JsInterfaceUrlGuard

    /**
     * Launchers are registered in property initializers, at construction, because the Activity
     * Result API requires registration before the fragment is created. The returned result is
     * ignored; the page is only told that the user came back.
     */
    val upiPaymentLauncher =
        registerForActivityResult(UpiPaymentContract()) {
            publishEventHandler.getEventPublisher().onResult(
                JsEventType.RETURNED_FROM_UPI_APP,
                publishEventHandler.gson.toJson("")
            )
        }

    lateinit var upswingCrashMonitor: SentryErrorReporter

    var fileChooserCallback: ValueCallback<Array<Uri>>? = null

    private lateinit var permissionUtil: PermissionManager
    /**
     * Forwards the picked URIs to whatever callback is pending, and does nothing if none is
     * pending; a cancelled pick yields an empty array.
     */
    val fileChooserLauncher =
        registerForActivityResult(
            ActivityResultContracts.GetMultipleContents()
        ) { uris ->
            fileChooserCallback?.onReceiveValue(uris.toTypedArray())
        }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Portrait is locked while attached and released in onDetach.
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    override fun onDetach() {
        super.onDetach()
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    /**
     * Registered only between onStart and onStop, so a logout broadcast sent while the fragment is
     * stopped is not handled.
     */
    private val logoutReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            clearWebDataAndFinish()
        }
    }

    override fun onStart() {
        super.onStart()
        // Registered in onStart and unregistered in onStop, so logout only acts while the fragment
        // is started. Unregistering a receiver that isn't registered throws, so keep the two
        // paired. Only this app's own broadcasts reach it.
        requireActivity().registerPrivateReceiver(
            logoutReceiver,
            IntentFilter(LOGOUT_BROADCAST_ACTION)
        )
    }

    override fun onStop() {
        super.onStop()
        requireActivity().unregisterReceiver(logoutReceiver)
    }

    override fun onResume() {
        super.onResume()
        publishEventHandler.getEventPublisher().onResult(
            JsEventType.FRAGMENT_RESUMED,
            JS_EMPTY_OBJECT
        )
    }

    fun clearWebDataAndFinish() {
        val webStorage = WebStorage.getInstance()
        val cookieManager = CookieManager.getInstance()

        // Clear common storage components
        webStorage.deleteAllData()
        // The null callback means no completion notice is awaited; flush writes the removal to
        // persistent storage before the activity finishes.
        cookieManager.removeAllCookies(null)
        cookieManager.flush()

        requireActivity().finish()
    }

    fun getUserAgent(): String {
        // Only valid between onViewCreated and onDestroyView.
        return webView!!.settings.userAgentString
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applyUiTheme(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onCreate runs before onViewCreated, so these lateinit fields are ready when the view is
        // wired.
        sharedPreferenceStore = SecurePrefs.getInstance(requireActivity().application)
        upswingCrashMonitor = SentryErrorReporter.getInstance(requireContext())
        upswingEventTracker = AmplitudeTracker.factory.getInstance(requireContext())
    }

    internal lateinit var upswingEventTracker: AmplitudeTracker

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.upswing_web_view_fragment, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Nulling after destroy makes refresh do nothing instead of touching a destroyed view.
        webView!!.destroy()
        webView = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        webView = requireView().findViewById(R.id.upswing_web_view)
        errorLayout = requireView().findViewById(R.id.error_layout)
        errorMsgTv = errorLayout.findViewById(R.id.error_msg_tv)
        retryButton = errorLayout.findViewById(R.id.retry_button)

        // The publisher must exist before configureWebView, which hands it to the WebView client.
        publishEventHandler = PublishEventHandler(this, webView!!)

        deviceInfo = DeviceIdProvider(requireActivity())

        permissionUtil = PermissionManager(WeakReference(this), sharedPreferenceStore)

        publishEventHandler.getEventPublisher().onResult(
            JsEventType.PERSISTENT_STORAGE_FILE_LOADED,
            JS_EMPTY_OBJECT
        )
        // The guard gets BASE_URL and the stored partner code and is passed to JsEntryPoint
        // together with the other collaborators.
        jsInterfaceProxy = JsInterfaceUrlGuard(BASE_URL, sharedPreferenceStore.getPartnerCode())
        jsEntryPoint = JsEntryPoint(
            requireActivity(),
            this,
            permissionUtil,
            sharedPreferenceStore,
            deviceInfo,
            lifecycleScope,
            publishEventHandler,
            jsInterfaceProxy
        )

        // Must follow the jsEntryPoint assignment, because configureWebView registers that
        // lateinit field as the JavaScript interface and would throw if it were unset.
        configureWebView()

        // The key pair is restored only when a non-blank Base64 key is stored; otherwise
        // privateKeyParams and publicKeyParams stay null.
        if (!sharedPreferenceStore.getStringOrDefault(PVT_KEY_NAME, "")
                .isNullOrBlank()
        ) {
            val privateKeyBytes = sharedPreferenceStore.getStringOrDefault(
                PVT_KEY_NAME,
                ""
            ).decodeBase64()
            // Bouncy Castle reads the 32-byte Ed25519 private key starting at offset 0; the public
            // key is derived from it rather than stored.
            privateKeyParams = Ed25519PrivateKeyParameters(privateKeyBytes, 0)
            publicKeyParams = privateKeyParams?.generatePublicKey()
        }

        // On a rooted device no page is ever loaded; the only action offered clears web data and
        // closes the activity.
        if (jsEntryPoint.isDeviceRooted()) {
            upswingCrashMonitor.reportMessage("Device is rooted")
            showErrorLayout(
                "Rooted device not supported", "Go back"
            ) {
                clearWebDataAndFinish()
            }
        } else {
            val isFromDeepLink = arguments?.getBoolean(IS_FROM_DEEP_LINK_KEY, false) ?: false
            val deepLinkAction = arguments?.getString(DEEP_LINK_ACTION_KEY)
            val deepLinkWebRoute =
                arguments?.getString(DEEP_LINK_WEB_ROUTE_KEY) ?: ROUTE_INPUT_SCREEN

            publishEventHandler.getEventPublisher().onResult(
                JsEventType.CUSTOMER_INITIALIZER_SET,
                JS_EMPTY_OBJECT
            )

            val partnerCode = sharedPreferenceStore.getPartnerCode()
            // deepLinkAction may be null, and String?.equals then gives false. For example,
            // newInstance("t", "webview", "cards") loads BASE_URL/cards, while any other action,
            // or no arguments, with partner code P1 loads BASE_URL/pciInput?partnerCode=P1.
            if (isFromDeepLink && deepLinkAction.equals("webview")) {
                loadPage(deepLinkWebRoute)
            } else {
                loadPage("$ROUTE_INPUT_SCREEN?partnerCode=$partnerCode")
            }
        }
        val backPressCallback = BackPressCallback(this)
        // Tied to viewLifecycleOwner, so the callback is removed when the view is destroyed and is
        // added again for each new view.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            backPressCallback
        )
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun configureWebView() {
        val webSettings: WebSettings = webView!!.settings
        webSettings.javaScriptEnabled = true
        // File and content URLs are blocked, while JavaScript and DOM storage stay enabled for the
        // web app.
        webSettings.allowFileAccess = false
        webSettings.allowContentAccess = false
        webSettings.domStorageEnabled = true

        val upswingWebViewClient = UpswingWebViewClient(
            requireContext(),
            publishEventHandler,
            WebErrorCallback(this),
            OnWebViewSuccessRef(this),
            upswingCrashMonitor,
        )
        webView!!.webViewClient = upswingWebViewClient
        webView!!.webChromeClient = FileChooserChromeClient(ImagePickerCallback(this))

        // Page scripts reach jsEntryPoint through the global object named AndroidBridge.
        webView!!.addJavascriptInterface(jsEntryPoint, JS_ENTRY_POINT_NAME)

        // Disable the long press popup
        webView!!.setOnLongClickListener { true }
        webView!!.isLongClickable = false
        webView!!.isHapticFeedbackEnabled = false

        // This is a static setting, so it applies to every WebView in the process, not only this
        // one.
        WebView.setWebContentsDebuggingEnabled(false)

        // Third-party cookies are accepted for this WebView only.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
    }

    fun showErrorLayout(msg: String, btnTxt: String, retryOnClick: () -> Unit) {
        webView!!.visibility = View.GONE
        errorLayout.visibility = View.VISIBLE

        errorMsgTv.text = msg
        retryButton.text = btnTxt
        // Each call replaces the previous listener, so only the latest action runs.
        retryButton.setOnClickListener { retryOnClick() }
    }

    // True when the current page matches no allowed prefix and is outside BASE_URL's origin
    fun isOutsideWebApp(): Boolean {
        val currentUrl = getCurrentUrl()
        // The prefix match is case-sensitive, while the BASE_URL origin match ignores case. With no
        // page loaded, getCurrentUrl returns BASE_URL, so this gives false.
        val isAllowedPrefix = TrustedOrigins.allowedOrigins.toList().any { currentUrl.startsWith(it) }
        return !isAllowedPrefix && !isSameOrigin(currentUrl, BASE_URL)
    }

    fun loadPage(path: String) {
        // The path is appended after a slash, so loadPage("cards") requests BASE_URL/cards, and a
        // leading slash in path would produce a double slash.
        webView!!.loadUrl("$BASE_URL/$path")
    }

    fun applyUiTheme(configuration: Configuration) {
        val currTheme = UpswingTheme.LIGHT
        val theme =
            sharedPreferenceStore.getStringOrDefault(THEME_MODE_KEY_NAME, currTheme.name)
        when {
            theme == currTheme.name -> {
                publishEventHandler.setLightTheme()
            }

            theme == UpswingTheme.DARK.name -> {
                publishEventHandler.setDarkTheme()
            }

            theme == UpswingTheme.SYSTEM.name -> {
                // Undefined night mode matches neither branch, so the theme is not changed.
                when (configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                    Configuration.UI_MODE_NIGHT_NO -> {
                        publishEventHandler.setLightTheme()
                    }

                    Configuration.UI_MODE_NIGHT_YES -> {
                        publishEventHandler.setDarkTheme()
                    }
                }
            }
        }
    }

    /**
     * On success the data is cast to the token response and published together with the pending
     * flag. On error, one status code sends the stored request through the device-token step, and
     * any other code ends the flow with a token error.
     */
    private val yesBankPaymentLauncher = registerForActivityResult(GetTokenContract()) { result: ApiResult<*> ->
        when (result) {
            is ApiResult.Success -> {
                val yesData = result.data as YesBankDeviceTokenResponse
                val jsResponseToken = JsResponseYesBankDeviceToken(
                    PAYMENT_RESPONSE_STATUS_SUCCESS,
                    yesData.statusCode,
                    yesData.deviceToken,
                    yesData.yppReferenceNumber,
                    isYesBankRequestPending,
                    yesData.result
                )
                publishEventHandler.getEventPublisher().onResult(
                    JsEventType.YES_BANK_TOKEN_RECEIVED,
                    publishEventHandler.gson.toJson(jsResponseToken)
                )
                // Reset after publishing, so the page sees true only for the token that followed
                // the device-token step.
                isYesBankRequestPending = false
            }

            is ApiResult.Error -> {
                // The device-token launcher's success path calls launchYesBankPayment again, so
                // this code leads to a second payment launch with the same request.
                if (result.errorResponse.statusCode == "DB009") {
                    yesBankDeviceTokenLauncher.launch(mYesBankRequestDataWrapper)
                } else {
                    isYesBankRequestPending = false
                    publishEventHandler.publishTokenError(result.errorResponse)
                }
            }
        }
    }

    fun launchYesBankPayment(yesBankRequestDataWrapper: YesBankRequestDataWrapper) {
        try {
            // Stored before launching, because the error and device-token paths read this field
            // rather than the argument.
            this.mYesBankRequestDataWrapper = yesBankRequestDataWrapper
            yesBankPaymentLauncher.launch(mYesBankRequestDataWrapper)
        } catch (e: Exception) {
            upswingCrashMonitor.reportException(e)
            // A launch failure is reported to the crash monitor and surfaces to the page as a
            // token error with DEFAULT_EXCEPTION_CODE.
            publishEventHandler.publishTokenError(YesBankErrorResponse(e.message!!, DEFAULT_EXCEPTION_CODE))
        }
    }

    private val yesBankDeviceTokenLauncher = registerForActivityResult(
        SendOutwardSmsContract()
    ) { result: ApiResult<*> ->
        when (result) {
            is ApiResult.Success -> {
                // Marks the relaunched payment so its successful result tells the page that it
                // followed the device-token step.
                isYesBankRequestPending = true
                launchYesBankPayment(mYesBankRequestDataWrapper)
            }

            is ApiResult.Error -> {
                isYesBankRequestPending = false
                publishEventHandler.publishTokenError(result.errorResponse)
            }
        }

    }

    fun getCurrentUrl(): String {
        // With no page loaded yet, the URL is treated as BASE_URL.
        return webView!!.url ?: BASE_URL
    }

    /** The version of the WebView package that renders the page, empty when none is known. */
    fun getWebViewVersion(): String = WebView.getCurrentWebViewPackage()?.versionName ?: ""

    fun refresh() {
        // Does nothing after onDestroyView, because webView is null by then.
        webView?.reload()
    }

    companion object {
        private const val LOGOUT_BROADCAST_ACTION = "logout_user"
        private const val IS_FROM_DEEP_LINK_KEY = "is_fromDeep_link"
        private const val DEEP_LINK_ACTION_KEY = "deep_link_action"
        private const val DEEP_LINK_WEB_ROUTE_KEY = "deep_link_web_route"
        private const val ROUTE_INPUT_SCREEN = "pciInput"
        private const val JS_EMPTY_OBJECT = "{}"
        private const val JS_ENTRY_POINT_NAME = "AndroidBridge"
        private const val THEME_MODE_KEY_NAME = "upswing_web_ui_theme_mode"
        private const val PVT_KEY_NAME = "pvtKey"
        private const val PAYMENT_RESPONSE_STATUS_SUCCESS = "SUCCESS"
        private const val DEFAULT_EXCEPTION_CODE = ""

        /**
         * With no arguments, onViewCreated treats the launch as non-deep-link and loads the input
         * screen with the partner code.
         */
        fun newInstance() = WebViewFragment()

        /** The fragment for a deep link; tag names the caller. */
        fun newInstance(tag: String, deepLinkAction: String, deepLinkWebRoute: String) =
            WebViewFragment().apply {
                // The deep-link flag is always set to true here; the route is used only when the
                // action equals "webview".
                arguments = Bundle().apply {
                    putBoolean(IS_FROM_DEEP_LINK_KEY, true)
                    putString(DEEP_LINK_ACTION_KEY, deepLinkAction)
                    putString(DEEP_LINK_WEB_ROUTE_KEY, deepLinkWebRoute)
                }
            }
    }
}
