/*
 * Exposes native Android features to the web app running in the WebView fragment. Each
 * @JavascriptInterface method is callable from page script and first calls attachJsInterface,
 * which posts the fragment's current URL to the UrlCallback. The methods read and write the shared
 * SecurePrefs store (the stored private key, the partner code and generic items), query telephony,
 * permissions and installed apps, and launch intents or fragment flows. Outcomes that arrive
 * later, such as permission results, go back to the page through PublishEventHandler instead of
 * return values. The rooted-device verdict lives in the companion map, so every instance in the
 * process shares it.
 */
package one.upswing.sdk

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.telephony.SubscriptionManager
import android.webkit.JavascriptInterface
import android.widget.Toast
import androidx.browser.customtabs.CustomTabsClient
import androidx.core.app.ActivityCompat
import androidx.core.net.toUri
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import one.upswing.sdk.util.CustomerHandler
import org.bouncycastle.crypto.CryptoException
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * WebView invokes JavascriptInterface methods on its own background thread, so attachJsInterface
 * moves to Dispatchers.Main before it reads the fragment's URL.
 */
class JsEntryPoint(val activity:Activity, val fragment:WebViewFragment,
                   val permissionUtil: PermissionManager, val sharedPreferenceStore:SecurePrefs,
                   val deviceInfo:DeviceIdProvider, val lifecycleScope:LifecycleCoroutineScope,
                   val publishEventHandler: PublishEventHandler,
                   val jsInterfaceProxy: UrlCallback) {

    companion object {
        /**
         * Only the "ROOT_CHECK" key is used, written by isDeviceRooted. Because the map sits in
         * the companion, a verdict computed by one instance is reused by every later one.
         */
        val rootCheckCache = HashMap<String, Any>()
    }

    /**
     * The URL is delivered in a launched coroutine, so the calling interface method goes on with
     * its own work without waiting for it.
     */
    fun attachJsInterface(){
        lifecycleScope.launch (Dispatchers.Main){
            jsInterfaceProxy.onUrlReceived(fragment.getCurrentUrl())
        }
    }

    @JavascriptInterface
    fun askPermissionsFromSettings(){
        attachJsInterface()
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)

        // If the weak fragment reference is already cleared, the ?. call below also skips
        // startActivity, so nothing is opened.
        val packageName = permissionUtil.fragmentRef.get()?.context?.packageName ?: ""

        intent.data = Uri.fromParts("package", packageName,null)
        permissionUtil.fragmentRef.get()?.startActivity(intent)
    }

    @JavascriptInterface
    fun clear(){
        attachJsInterface()
        // The reset runs in lifecycleScope, so clear returns before it finishes, unlike logout,
        // which resets synchronously.
        lifecycleScope.launch {
            sharedPreferenceStore.resetPreservingPartnerCode()
        }
    }

    @JavascriptInterface
    fun createToast(s:String) {
        attachJsInterface()
        Toast.makeText(activity,s, Toast.LENGTH_SHORT).show()
    }

    @JavascriptInterface
    fun existSdk() {
        attachJsInterface()
        // Finishes the host activity, which closes the whole screen and not just this fragment.
        fragment.requireActivity().finish()
    }

    @JavascriptInterface
    @Throws(CryptoException::class)
    fun generateSignature(payload:String):String{
        attachJsInterface()
        val data = payload.toByteArray()

        // The text stored under "pvtKey" is turned into bytes by decodeBase64 and read from offset
        // 0 as an Ed25519 private key. The signature covers the payload's UTF-8 bytes and is
        // returned through encodeBase64.
        val privateKey = Ed25519PrivateKeyParameters(sharedPreferenceStore.getStringOrDefault("pvtKey","").decodeBase64(), 0)
        val signer = Ed25519Signer()
        signer.init(true, privateKey)
        signer.update(data, 0, data.size)

        return signer.generateSignature().encodeBase64()
    }

    @JavascriptInterface
    fun getAvailableSimCardList():String{
        attachJsInterface()
        val simSmsManager = SimSmsManager(activity,publishEventHandler)
        val simCardDetails = simSmsManager.getSimCardDetails()
        // Wrapping the list under "simCardList" makes the script receive a JSON object rather than
        // a bare array.
        val response =  mapOf("simCardList" to simCardDetails)

        return Gson().toJson(response)
    }

    @JavascriptInterface
    fun getAvailableUPIApps():String {
        attachJsInterface()
        val upiIntent = Intent(Intent.ACTION_VIEW).apply {
            data = "upi://pay".toUri()
        }

        val packageManager = fragment.requireContext().packageManager
        val flags = PackageManager.GET_META_DATA

        val activities = packageManager.queryIntentActivities(upiIntent, flags)

        val upiApps = activities.map {
            val appName = it.loadLabel(packageManager).toString()
            AvailableUpiApp(it.activityInfo.packageName,appName)
        }

        val response =  mapOf("availableUpiApps" to upiApps)
        return Gson().toJson(response)
    }

    @JavascriptInterface
    fun getDeviceId(): String? {
        attachJsInterface()
        return deviceInfo.getDeviceId()
    }

    @JavascriptInterface
    fun getDeviceSpecs() : String {
        attachJsInterface()
        val deviceSpecs = deviceInfo.getDeviceSpecs()
        return Gson().toJson(deviceSpecs)
    }

    @JavascriptInterface
    fun getFcmToken():String? {
            attachJsInterface()
        return sharedPreferenceStore.getStringOrDefault("firebase_token","")
    }

    @JavascriptInterface
    fun getItem(key:String):String? {
        attachJsInterface()
        // Keys flagged by isSecure can't be read from script and yield null. Any other key yields
        // the stored string, with "" as the default.
        return if(sharedPreferenceStore.isSecure(key)){
            null
        }
        else{
            sharedPreferenceStore.getStringOrDefault(key,"")
        }
    }

    @JavascriptInterface
    fun getPartnerUid(): String? {
        attachJsInterface()
        return sharedPreferenceStore.getPartnerCode()
    }

    @JavascriptInterface
    fun getSimSubscriptionIdFromSlot(slot:Int): Int {
        attachJsInterface()
        val subscriptionManager = activity.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
        // Without the read-phone-state permission the method returns -1 at once. For example, with
        // active SIMs in slots 0 and 1, slot=1 returns the slot-1 subscription id, while slot=2 or
        // a null list gives -1.
        val allSubscriptionInfo =  if(permissionUtil.hasReadPhoneStatePermission()){
            subscriptionManager.getActiveSubscriptionInfoList()
        }
        else{
            return -1
        }
        val subscriptionInfo = allSubscriptionInfo?.firstOrNull { it.simSlotIndex == slot } ?: return -1
         return subscriptionInfo.subscriptionId
    }

    /**
     * Requests both [PermissionGroup.SmsPermissions] and [PermissionGroup.PhoneStatePermissions] only when they are not already granted.
     */
    @JavascriptInterface
    fun getSmsAndReadPhoneStatePermissions() {
        attachJsInterface()
        // Always register required permission groups
        permissionUtil.permissionRequests.addAll(
            listOf(
                PermissionGroup.SmsPermissions.instance,
                PermissionGroup.PhoneStatePermissions.instance
            )
        )

        //Take the permission result and publish it to the web app
        permissionUtil.resultCallback = { permissionStatus: PermissionResult ->
            if (permissionStatus == PermissionResult.GRANTED) {
                // The refresh task runs only on GRANTED, on the fragment view's lifecycle scope.
                // The status name is published as a JSON string for every outcome.
                fragment.viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                  ScheduledRefreshAction(this@JsEntryPoint).task()
                }
            }
            publishEventHandler.getEventPublisher().onResult(JsEventType.PERMISSION_REQUEST_RESULT, publishEventHandler.gson.toJson(permissionStatus.name))
        }

        // When the fragment reference is gone, nothing is requested and the callback set above
        // never fires.
        val currentFragment = permissionUtil.fragmentRef.get()
        currentFragment?.let { fragment ->
            // Check if ALL required permission groups are already granted
            val allGranted = permissionUtil.permissionRequests.all { group ->
                group.permissions.all { perm ->
                    androidx.core.content.ContextCompat.checkSelfPermission(
                        fragment.requireContext(), perm
                    ) == PackageManager.PERMISSION_GRANTED
                }
            }

            if (allGranted) {
                // Fast-path: publish a success result immediately without showing dialog
                val allPerms = permissionUtil.getAllPermissions()
                // Every permission is mapped to true, for example two permissions become {p1=true,
                // p2=true}, and the map goes to handleResults in place of a system dialog.
                val resultMap = allPerms.associateWith { true }
                permissionUtil.handleResults(resultMap)
            } else {
                // At least one permission missing - launch system request
                permissionUtil.permissionLauncher?.launch(permissionUtil.getAllPermissions())
            }
        }
    }

    @JavascriptInterface
    fun getSmsPermission() {
        attachJsInterface()
        if (!hasSmsPermission()) {
            // Only SEND_SMS is requested, through the activity with request code 200. Nothing is
            // published from here; Android delivers the answer to the activity's
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.SEND_SMS), 200)
        }
    }

    @JavascriptInterface
    fun getWebViewVersion(): String {
        attachJsInterface()
        return fragment.getWebViewVersion()
    }

    @JavascriptInterface
    fun getYesBankDeviceToken(key:String,
                              encryptionKey:String,
                              serviceIndicator:String?,
                              partnerReferenceNumber:String,
                              mobileNumber:String,
                              serviceName:String){
        attachJsInterface()
        // This overload passes both keys. The overload at the end of the class sends null for key
        // and encryptionKey and the other fields unchanged.
        fragment.launchYesBankPayment(YesBankRequestDataWrapper(key,encryptionKey,serviceIndicator,partnerReferenceNumber,mobileNumber,serviceName))
    }

    @JavascriptInterface
    fun hasReadPhoneStatePermission(): Boolean {
        attachJsInterface()
        return permissionUtil.hasReadPhoneStatePermission()
    }

    @JavascriptInterface
    fun hasSmsPermission(): Boolean {
        attachJsInterface()
        return permissionUtil.hasSendSmsPermission()
    }

    @JavascriptInterface
    fun initiateCustomer() {
        attachJsInterface()

        //Track the InitiateCustomerCall here
        fragment.upswingEventTracker.trackInitiateCustomerCall("","","INITIATED","BEFORE")

        // If the holder has no initiateCustomer handler, the ?. call does nothing and only the
        // tracker event above is recorded.
        UpswingCustomerHolder.initiateCustomer.let {
            it?.initiateCustomer(CustomerInitiationCallback(fragment))
        }
    }

    @JavascriptInterface
    fun initiateUPIIntent(upiIntentDeepLink:String,upiAppPackageName:String){
        attachJsInterface()
        try{
            // ActivityNotFoundException is logged and then rethrown, so it propagates out of this
            // interface method.
            fragment.upiPaymentLauncher.launch(UPIPaymentRequiredData(upiIntentDeepLink.toUri(),upiAppPackageName))
        } catch(e: ActivityNotFoundException) {
            logMessage(fragment.requireContext(),"Selected UPI payment app not found on this device")
            throw e
        }
    }

    // A customer counts as initialized once a private key is stored
    @JavascriptInterface
    fun isCustomerInitialized():Boolean{
        attachJsInterface()
        // Because isBlank is used, a value made only of whitespace also counts as not initialized.
        return !this.sharedPreferenceStore.getStringOrDefault("pvtKey","").isBlank()
    }

    @JavascriptInterface
    fun isDeveloperModeEnabled(): Boolean {
        attachJsInterface()
        // A missing setting reads as the default 0, which gives false.
        return Settings.Secure.getInt(activity.contentResolver, Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0
    }

    @JavascriptInterface
    fun isDeviceRooted(): Boolean {
        attachJsInterface()
        // Return the cached result if the check already ran
        if (rootCheckCache["ROOT_CHECK"] != null) {
            return rootCheckCache["ROOT_CHECK"] as Boolean
        }

        // Check if the device is rooted
        val buildTags = android.os.Build.TAGS
        // A build tagged with test keys, for example TAGS "test-keys", counts as rooted. A null
        // TAGS skips this test.
        if (buildTags != null && buildTags.contains("test-keys")) {
            rootCheckCache["ROOT_CHECK"] = true
            return true
        }

        // Check for files commonly associated with rooted devices
        val rootFilePaths = arrayOf(
            "/system/app/Superuser.apk",
            "/sbin/su",
            "/system/bin/su",
            "/system/xbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su",
            "/su/bin/su"
        )
        
        var rootFileFound = false
        for (path in rootFilePaths) {
            // The first existing path ends the scan, because one match is enough to decide.
            if (File(path).exists()) {
                rootFileFound = true
                break
            }
        }
        
        // If we found a root file, return true
        if (rootFileFound) {
            rootCheckCache["ROOT_CHECK"] = true
            return true
        }
        
        // Try to execute the "su" command as a final check
        val isRootedSu = try {
            // Runs "which su". Any output line means an su binary was found. An exception, such as
            // a missing which binary, counts as not rooted, and either verdict is cached.
            val process = Runtime.getRuntime().exec(arrayOf("/system/xbin/which", "su"))
            val reader = process?.inputStream?.bufferedReader()
            val commandResult = reader?.readLine()
            process?.destroy()
            commandResult != null
        } catch (e: Throwable) {
            false
        }
        
        rootCheckCache["ROOT_CHECK"] = isRootedSu
        return isRootedSu
    }

    @JavascriptInterface
    fun isPciSubmitHandlerEnabled():Boolean{
        attachJsInterface()
        // True only while CustomerHandler holds a listener. pciSubmitHandler forwards to that same
        // listener and does nothing when none is set.
        return CustomerHandler.pciListener != null
    }

    @JavascriptInterface
    fun isPersistentStorageLoaded():Boolean{
        attachJsInterface()
        // Always returns true; no storage state is inspected.
        return true
    }

    /*
       if user selects an external link, then browser or the app which is specific to action will take care how to handle that
   */
    @JavascriptInterface
    fun launchExternalUri(url:String) {
        attachJsInterface()
        val intent = Intent(Intent.ACTION_VIEW, url.toUri())
        // The activity is started only when something resolves the intent. Otherwise the web app
        // is notified and a toast is shown.
        if(intent.resolveActivity(activity.packageManager) != null) {
            activity.startActivity(intent)
        }
        else{
            PublishEventHandler.notifyChromeUnavailable(publishEventHandler)
            showChromeMissingToast(activity)
        }
    }

    @JavascriptInterface
    fun launchInternalUri(url:String) {
        attachJsInterface()
        val chromeCustomTabLauncher = ChromeCustomTabLauncher(activity)
        // bindCustomTabsService reports whether binding to the named browser package succeeded. A
        // custom tab opens only then; otherwise the same fallback as launchExternalUri runs.
        val isChromePresent = CustomTabsClient.bindCustomTabsService(
            activity,
            "com.android.chrome",
            chromeCustomTabLauncher.CustomTabsConnection()
        )
        if (isChromePresent) {
            chromeCustomTabLauncher.handleUri(url.toUri())
        } else {
            PublishEventHandler.notifyChromeUnavailable(publishEventHandler)
            showChromeMissingToast(activity)
        }
    }

    @JavascriptInterface
    fun logout() {
        attachJsInterface()
        // The store is reset synchronously before the fragment clears web data and finishes, so
        // the reset completes before the screen closes.
        sharedPreferenceStore.resetPreservingPartnerCode()
        fragment.clearWebDataAndFinish()
    }

    /*
       After the application completes guest session polling it send this signal to indicate that private key can be thrown away
   */
    @JavascriptInterface
    fun onGuestSessionPollingOver(){
        attachJsInterface()
        // Drops both in-memory key objects and then asks the store to remove the persisted private
        // key.
        fragment.privateKeyParams = null
        fragment.publicKeyParams = null
        fragment.sharedPreferenceStore.removePrivateKey()
    }

    @JavascriptInterface
    fun pciSubmitHandler(pci:String){
        attachJsInterface()
        CustomerHandler.pciListener?.onPciSubmitted(pci)
    }

    @JavascriptInterface
    fun removeItem(key: String) {
        attachJsInterface()
        sharedPreferenceStore.removeKey(key)
    }

    @JavascriptInterface
    fun selectSIMCard(){
        attachJsInterface()
        // Each call builds a fresh SimSmsManager with the event publisher, so this class keeps no
        // SIM selection state.
        SimSmsManager(activity,publishEventHandler).chooseSimSubscription()
    }

    @JavascriptInterface
    fun sendSms(simSlot:Int, phoneNumber: String, content: String){
        attachJsInterface()
        logMessage(activity.applicationContext,"Going to send SMS")

        SimSmsManager(activity, publishEventHandler).sendSms(
            simSlot,
            phoneNumber,
            content)
    }

    @JavascriptInterface
    fun setExternalUrls(urlList: String){
        attachJsInterface()
        val gson = Gson()
        // Expects input such as {"urlList":["a","b"]}, which adds "a" and "b" to
        // TrustedOrigins.allowedOrigins. Malformed JSON or a missing urlList member throws.
        val jsonObject = gson.fromJson(urlList, JsonObject::class.java)
        val urlListJsonArray: JsonArray = jsonObject.getAsJsonArray("urlList")
        val listOfExternalUrls = urlListJsonArray.mapNotNull {
            it.asString
        }
        TrustedOrigins.allowedOrigins.addAll(listOfExternalUrls)
    }

    @JavascriptInterface
    fun setItem(key: String, value: String) {
        attachJsInterface()
        // Writes to keys flagged by isSecure are dropped without notice, which mirrors getItem
        // returning null for them.
        if(!sharedPreferenceStore.isSecure(key)){
            sharedPreferenceStore.saveString(key,value)
        }
    }

    @JavascriptInterface
    fun validateGuestSessionToken(guestSessionToken:String){
        attachJsInterface()
        // Only an exact token match persists the fragment's private key under "pvtKey", the entry
        // that generateSignature and isCustomerInitialized read. A mismatch changes nothing.
        if(fragment.guestSessionToken == guestSessionToken) {
            fragment.sharedPreferenceStore.saveString("pvtKey", fragment.privateKeyParams!!.encoded.encodeBase64())
        }
    }

    @JavascriptInterface
    fun version(): String {
        attachJsInterface()
        // A fixed string; it is not read from build configuration.
        return "1.0.0"
    }

    @JavascriptInterface
    fun webAppLoaded(){
        attachJsInterface()
        //Set the native theme
        fragment.applyUiTheme(fragment.resources.configuration)
    }

    @JavascriptInterface
    fun getYesBankDeviceToken(serviceIndicator: String?,partnerReferenceNumber: String,mobileNumber: String,serviceName: String){
        attachJsInterface()
        // Same flow as the earlier overload, with key and encryptionKey passed as null.
        fragment.launchYesBankPayment(YesBankRequestDataWrapper(null,null,serviceIndicator,partnerReferenceNumber,mobileNumber,serviceName))
    }
}
