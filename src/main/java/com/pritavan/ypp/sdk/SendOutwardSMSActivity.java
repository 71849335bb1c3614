/*
 * Runs a one-shot outward SMS flow and returns its outcome to the calling activity through
 * setResult. onCreate shows a spinner and asks for phone-state and SMS permissions. Once both are
 * held, Validation checks the intent extras, then collects device details, optional location and
 * SIM details. getSimDetails then calls sendoutwardsms, whose encrypted request returns the SMS
 * text, a recipient and polling figures. sendSmsAndPoll sends the SMS and posts a SmsStatusPoller
 * on a handler, and checksmsstatus takes that handler so it can remove the poller when it ends the
 * flow. The public fields are shared state filled in along this path, and each shown exit goes
 * through finishActivity.
 */
package com.pritavan.ypp.sdk;

import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.SEND_SMS;

import android.Manifest;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pritavan.ypp.sdk.Modules.SMSOutwardModules;
import com.pritavan.ypp.sdk.Modules.StatusModule;
import com.pritavan.ypp.sdk.NetworkController.ApiClient;
import com.pritavan.ypp.sdk.NetworkController.ApiServices;
import com.pritavan.ypp.sdk.Utils.ConstantMethods;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import one.upswing.sdk.R;
import one.upswing.sdk.LocationService;
import one.upswing.sdk.SmsSentReceiver;
import one.upswing.sdk.SmsDeliveredReceiver;
import one.upswing.sdk.SmsStatusPoller;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class SendOutwardSMSActivity extends AppCompatActivity {
    public ProgressDialog progressDialog;
    /**
     * Validation fills deviceId, deviceOS, packageName and deviceMake, and getSimDetails fills
     * simId. sendoutwardsms reads them all into the request body, so an empty deviceId or
     * packageName stops the flow earlier with DB011.
     */
    public String deviceOS = "", packageName = "", deviceMake = "", deviceId = "", simId = "";
    /**
     * These stay 0.0 unless getLocation runs with an enabled provider. They are sent as strings,
     * for example "0.0".
     */
    public double latitude = 0.0, longitude = 0.0;
    public Context context = this;
    /**
     * The active subscriptions as last read by getSimDetails; the simslot extra picks index 0 or 1
     * from this list.
     */
    public List<SubscriptionInfo> subscriptionInfos;
    /**
     * Set by getSimDetails and read by sendSmsAndPoll to get the SmsManager, so the SMS leaves
     * from the chosen subscription.
     */
    public int subscriptionId;
    public int retryCount = 1;

    /**
     * These action strings are shared by the PendingIntents and the IntentFilters in
     * sendSmsAndPoll, and both sides must use the same value for the receivers to get the sent and
     * delivered broadcasts.
     */
    public String SENT_ACTION_NAME = "SMS_SENT_ACTION";
    public String DELIVERED_ACTION_NAME = "SMS_DELIVERED_ACTION";
    public Runnable runnable;
  /**
   * onRequestPermissionsResult matches this request code and ignores results carrying any other
   * code.
   */
  public int REQUEST_PERMISSION = 1;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps this window out of screenshots and non-secure displays while the flow
        // runs.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_s_m_s_send);
        progressDialog = new ProgressDialog(context, R.style.MyAlertDialogStyle);
        // The spinner shows unless showProgressDialog is "false" in any letter case; a missing
        // extra or any other value shows it. Because it is not cancelable, only finishActivity
        // closes it.
        if (getIntent().getStringExtra("showProgressDialog") != null) {
            if (getIntent().getStringExtra("showProgressDialog").equalsIgnoreCase("true")) {

                progressDialog.setMessage("Please wait ....");
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.show();
            } else if (getIntent().getStringExtra("showProgressDialog").equalsIgnoreCase("false")) {

            } else {
                progressDialog.setMessage("Please wait ....");
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.show();
            }
        } else {

            progressDialog.setMessage("Please wait ....");
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // If either permission is missing, both are requested, and Validation then runs from
        // onRequestPermissionsResult instead of here.
        int readPhonePermission = ContextCompat.checkSelfPermission(context, READ_PHONE_STATE);
        int sendSmsPermission = ContextCompat.checkSelfPermission(context, SEND_SMS);


        if (readPhonePermission != PackageManager.PERMISSION_GRANTED || sendSmsPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,  new String[]{READ_PHONE_STATE, SEND_SMS}, REQUEST_PERMISSION);
        } else {
             Validation();
        }


    }
    /**
     * Each denied permission ends the activity with its own code. When both are denied,
     * finishActivity runs twice and the second setResult replaces the first, so the caller
     * receives DB018.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_PERMISSION) {
            // Check the result of Read Phone State and Send SMS permissions separately
            int readPhoneStateResult = grantResults.length > 0 ? grantResults[0] : PackageManager.PERMISSION_DENIED; // Index 0 for READ_PHONE_STATE
            // grantResults follows the order of the array passed to requestPermissions, so index 0
            // is READ_PHONE_STATE and index 1 is SEND_SMS. An interrupted request gives empty
            // results, which count as denied.
            int sendSmsResult = grantResults.length > 1 ? grantResults[1] : PackageManager.PERMISSION_DENIED; // Index 1 for SEND_SMS

            if (readPhoneStateResult == PackageManager.PERMISSION_DENIED) {
                // Handle READ_PHONE_STATE permission denial
                finishActivity("error", "READ_PHONE_STATE access denied", "DB017");
            }

            if (sendSmsResult == PackageManager.PERMISSION_DENIED) {
                // Handle SEND_SMS permission denial
                finishActivity("error", "SEND_SMS access denied", "DB018");
            }

            if (readPhoneStateResult == PackageManager.PERMISSION_GRANTED && sendSmsResult == PackageManager.PERMISSION_GRANTED) {
                // Both permissions granted, proceed with your SMS-related functionality
                Validation();
            }
        }
    }


    /**
     * Checks the extras in a fixed order and ends at the first failure. For example, a key of
     * "12345" fails with "Please Provide correct partner key" before simslot is read. Only key and
     * mobileNumber are length-checked, at exactly 10 untrimmed characters, and only key is trimmed
     * for the empty test. The simslot value itself is not checked here; getSimDetails rejects
     * anything but "0" or "1".
     */
    public void Validation() {
        try {

            final ConstantMethods constantMethods = new ConstantMethods();

            if (getIntent().getStringExtra("key") == null) {

                finishActivity("error", "Please Provide partner key", "P006");
            } else if (getIntent().getStringExtra("key").trim().equals("")) {

                finishActivity("error", "Please Provide partner key", "P006");
            } else if (getIntent().getStringExtra("key").length() != 10) {
                finishActivity("error", "Please Provide correct partner key", "P006");

            } else if (getIntent().getStringExtra("simslot") == null) {

                finishActivity("error", "Please Provide sim slot", "P006");
            } else if (getIntent().getStringExtra("simslot").equals("")) {

                finishActivity("error", "Please Provide sim slot", "DB008");//The phone slot (SIM slot) from where the SMS needs to be sent. (Can have either 0 or 1)

            } else if (getIntent().getStringExtra("PartnerReferenceNumber") == null) {

                finishActivity("error", "Please Provide partner reference number", "P006");
            } else if (getIntent().getStringExtra("PartnerReferenceNumber").equals("")) {

                finishActivity("error", "Please Provide partner reference number", "P006");
            } else if (getIntent().getStringExtra("mobileNumber") == null) {

                finishActivity("error", "Please Provide mobile number", "P006");
            } else if (getIntent().getStringExtra("mobileNumber").equals("")) {

                finishActivity("error", "Please Provide mobile number", "P006");
            } else if (getIntent().getStringExtra("mobileNumber").length() != 10) {
                finishActivity("error", "Please Provide correct mobile number", "P006");

            } else if (getIntent().getStringExtra("encryptionkey") == null) {

                finishActivity("error", "Please Provide encryption key", "P006");
            } else if (getIntent().getStringExtra("encryptionkey").equals("")) {

                finishActivity("error", "Please Provide encryption key", "P006");

            } else if (getIntent().getStringExtra("servicename") == null) {

                finishActivity("error", "Please Provide service name", "P006");
            } else if (getIntent().getStringExtra("servicename").equals("")) {

                finishActivity("error", "Please Provide service name", "P006");

            } else {
                // A device that checkRootMethod3 flags ends the flow with DB010 before any device
                // data is read.
                if (constantMethods.checkRootMethod3(context)) {

                    finishActivity("error", "Device not supported", "DB010");

                } else {
                    try {
                        // Without fine location permission, device details are read at once and
                        // location is skipped, so latitude and longitude stay 0.0. With it, the
                        // same reads run on the main looper after 2000 ms, and getLocation runs
                        // before getSimDetails.
                        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                            deviceId = constantMethods.getDeviceUniqueId(context);
                            deviceOS = "Android " + Build.VERSION.RELEASE;
                            packageName = getApplicationContext().getPackageName();
                            deviceMake = constantMethods.getDeviceName();

                            // An empty device id or package name ends the flow with DB011, since
                            // both go into the request body.
                            if (!deviceId.equals("")) {
                                if (!packageName.equals("")) {

                                    getSimDetails(SendOutwardSMSActivity.this);
                                } else {

                                    finishActivity("error", "Unknown Error", "DB011");
                                }
                            } else {

                                finishActivity("error", "Unknown Error", "DB011");
                            }
                        } else {
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    deviceId = constantMethods.getDeviceUniqueId(context);
                                    deviceOS = "Android " + Build.VERSION.RELEASE;
                                    packageName = getApplicationContext().getPackageName();
                                    deviceMake = constantMethods.getDeviceName();

                                    if (!deviceId.equals("")) {
                                        if (!packageName.equals("")) {
                                            getLocation();
                                        } else {
                                            finishActivity("error", "Unknown Error", "DB011");
                                        }
                                    } else {
                                        finishActivity("error", "Unknown Error", "DB011");
                                    }
                                }
                            }, 2000);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The exception message is appended to the error text so the caller can
                        // see the cause.
                        finishActivity("error", "Unknown Error - " + e.getMessage(), "DB011");
                    }


                }
            }
        } catch (Exception ex) {
            // Anything thrown by the checks above ends with the raw exception message and an empty
            // status code.
            finishActivity("error", ex.getMessage(), "");
        }
    }
    /**
     * Dismisses the spinner, then returns through setResult and finishes. Type "result" gives
     * RESULT_OK with the text under "result". Type "error" gives RESULT_CANCELED with the text
     * under "error_msg". Both put errorcode under "status_code". Any other type only dismisses the
     * spinner and leaves the activity open.
     */
    public void finishActivity(String type, String Error, String errorcode) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (type.equals("result")) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("result", Error);
            returnIntent.putExtra("status_code", errorcode);
            setResult(RESULT_OK, returnIntent);
            finish();
        } else if (type.equals("error")) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("status_code", errorcode);
            returnIntent.putExtra("error_msg", Error);
            setResult(RESULT_CANCELED, returnIntent);
            finish();
        }
    }
    /**
     * Status check for the SMS sent earlier. Only partnerReferenceNumber is encrypted into the
     * body. Every outcome except "P006" and an expired token removes the pending runnable on the
     * handler before finishing, so no further check is posted against a finished activity.
     */
    public void checksmsstatus(Context context, Handler handler) {

        // jsonObject is the plain payload that gets encrypted. jsonObject2 is the outer request
        // that carries the ciphertext as "body", together with the IV, the partner key and the
        // service name.
        JsonObject jsonObject = new JsonObject();

        JsonObject jsonObject2 = new JsonObject();

        jsonObject.addProperty("partnerReferenceNumber", getIntent().getStringExtra("PartnerReferenceNumber"));

        try {
            ConstantMethods constantMethods = new ConstantMethods();
            // Each request draws a fresh 16-byte IV and sends it Base64-encoded beside the
            // ciphertext, so both sides can use the same key and IV; 16 bytes encode to 24 Base64
            // characters.
            byte[] bytes = new byte[16];
            SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
            secureRandom.nextBytes(bytes);
            String encodedIV = "";
            String encypted = constantMethods.aesNewEncrypt(jsonObject.toString(), getIntent().getStringExtra("encryptionkey"), bytes);
            // aesNewEncrypt returning an empty string is reported as a bad encryptionkey extra.
            if (encypted.equals("")) {

                finishActivity("error", "Unknown Error - " + "invalid encryption key passed","DB011");
            } else {

                // java.util.Base64 exists only from API 26, so older devices use
                // android.util.Base64. With DEFAULT, that branch ends the string with a line
                // break, which the newer branch does not add.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    encodedIV = Base64.getEncoder().encodeToString(bytes);
                } else {
                    encodedIV = android.util.Base64.encodeToString(bytes, android.util.Base64.DEFAULT);
                }

                jsonObject2.addProperty("iv", encodedIV);
                jsonObject2.addProperty("key", getIntent().getStringExtra("key"));
                jsonObject2.addProperty("serviceName", getIntent().getStringExtra("servicename"));
                jsonObject2.addProperty("body", encypted);

                // The outer JSON is posted through checkhsms, with the same "2.02" argument that
                // sendoutwardsms passes to smsoutward.
                Call<StatusModule> call = ApiClient.getClient(context).create(ApiServices.class).checkhsms(jsonObject2, "2.02");

                ApiClient.hitServer(context, call, new ServiceCallBack<StatusModule>() {
                    @Override
                    public void onResponse(Call<StatusModule> call, Response<StatusModule> response) {
                        try {
                            Gson gson = new Gson();
                            String json = gson.toJson(response.body());
                            JSONObject jsonObject1 = new JSONObject(json);
                            StatusModule statusResponse = response.body();
                            // A "00" status stops the poller and returns RESULT_OK with "00" as
                            // status_code. Any status other than "00" and "P006" returns the
                            // server's own message and code as an error.
                            if (statusResponse.getResult().getApiStatus().equals("00")) {
                                handler.removeCallbacks(runnable);
                                finishActivity("result", "Mobile Registration Successful", statusResponse.getResult().getApiStatus());

                            } else if (statusResponse.getResult().getApiStatus().equals("P006")) {
                                
                            } else {
                                handler.removeCallbacks(runnable);
                                finishActivity("error", statusResponse.getResult().getApiStatusMessage(), statusResponse.getResult().getApiStatus());
                                return;
                            }
                        } catch (Exception e) {
                            // A null body or null result throws here, and the flow ends with
                            // DB011.
                            e.printStackTrace();
                            handler.removeCallbacks(runnable);
                            finishActivity("error", "Unknown Error - " + e.getMessage(), "DB011");
                        }
                    }
                    @Override
                    public void onFailure(Call<StatusModule> call, Throwable t) {
                        handler.removeCallbacks(runnable);
                        finishActivity("error", "Unknown Error - " + t.getMessage(), "DB011");

                    }
                    @Override
                    public void onError(String message, String type) {
                        handler.removeCallbacks(runnable);
                        finishActivity("error", "Unknown Error - " + type, "DB011");
                    }
                    @Override
                    public void ontokenexpired(Response<StatusModule> response, String message) {
                        // Only a 401 whose message reads "Token expired" in any letter case is
                        // retried, by cloning the call and enqueueing it with this same callback.
                        // Other messages or codes do nothing.
                        if (response.code() == 401) {
                            // The retry's answer, or the next status check, ends the activity.
                            if (message.equalsIgnoreCase("Token expired")) {
                                call.clone().enqueue(this);
                            }
                        }


                    }
                });


            }
        } catch (Exception ex) {
            handler.removeCallbacks(runnable);
            finishActivity("error", "Unknown Error - " + ex.getMessage(), "DB011");
        }
    }
    /**
     * Reports whether the legacy Wi-Fi network info shows a connection.
     */
    public boolean checkWifiStatus() {

        return ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();

    }
    /**
     * Builds the registration payload from the intent extras, the fields set by Validation and
     * getLocation, and the SIM values passed in. It encrypts the payload with a fresh IV as
     * checksmsstatus does and posts it through smsoutward. The udf1 to udf4 entries are always
     * sent empty.
     */
    public void sendoutwardsms(String Simid, String opertorname, String operatorcode) {

        JsonObject jsonObject = new JsonObject();

        JsonObject jsonObject2 = new JsonObject();
        jsonObject.addProperty("partnerReferenceNumber", getIntent().getStringExtra("PartnerReferenceNumber"));
        jsonObject.addProperty("deviceId", deviceId);
        jsonObject.addProperty("simId", Simid);
        jsonObject.addProperty("applicationPackageName", packageName);
        jsonObject.addProperty("deviceOS", deviceOS);
        jsonObject.addProperty("requestedMobileNumber", getIntent().getStringExtra("mobileNumber"));
        jsonObject.addProperty("lat", String.valueOf(latitude));
        jsonObject.addProperty("lon", String.valueOf(longitude));
        jsonObject.addProperty("serviceName", getIntent().getStringExtra("servicename"));
        jsonObject.addProperty("udf1","");
        jsonObject.addProperty("udf2","");
        jsonObject.addProperty("udf3","");
        jsonObject.addProperty("udf4", "");
        jsonObject.addProperty("deviceMake", deviceMake);
        jsonObject.addProperty("operatorCode",operatorcode );
        jsonObject.addProperty("operatorName", opertorname);

        try {
            ConstantMethods constantMethods = new ConstantMethods();
            byte[] bytes = new byte[16];
            SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
            secureRandom.nextBytes(bytes);
            String encodedIV = "";
            String encypted = constantMethods.aesNewEncrypt(jsonObject.toString(), getIntent().getStringExtra("encryptionkey"), bytes);
            // An empty ciphertext here ends with an empty status code, where checksmsstatus uses
            // DB011 for the same case.
            if (encypted.equals("")) {

                finishActivity("error", "invalid encryption key passed", "");
            } else {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    encodedIV = Base64.getEncoder().encodeToString(bytes);
                } else {
                    encodedIV = android.util.Base64.encodeToString(bytes, android.util.Base64.DEFAULT);
                }

                jsonObject2.addProperty("iv", encodedIV);
                jsonObject2.addProperty("key", getIntent().getStringExtra("key"));
                jsonObject2.addProperty("serviceName", getIntent().getStringExtra("servicename"));
                jsonObject2.addProperty("body", encypted);

                Call<SMSOutwardModules> call = ApiClient.getClient(context).create(ApiServices.class).smsoutward(jsonObject2, "2.02");

                ApiClient.hitServer(context, call, new ServiceCallBack<SMSOutwardModules>() {
                    @Override
                    public void onResponse(Call<SMSOutwardModules> call, Response<SMSOutwardModules> response) {
                        try {
                            SMSOutwardModules smsOutwardResponse = response.body();
                            if (smsOutwardResponse.getResult().getApi_status().equals("00")) {

                                //setting the sms content ,freq and timeout

                                String smscontent=smsOutwardResponse.getResult().getSmsContent();
                                // freq times 1000 becomes the poll delay in milliseconds, and
                                // number is how many polls fit in wait. For example, freq "5" and
                                // wait "62" give a 5000 ms delay and 62 / 5 = 12 polls, with
                                // integer division dropping the remainder. A non-numeric value or
                                // a freq of 0 throws and ends with DB011.
                                int freq=Integer.parseInt(smsOutwardResponse.getResult().getSmsStatusCheckFreq());
                                int wait=Integer.parseInt(smsOutwardResponse.getResult().getOutwardSmsWaitTime());
                                String virtualmobile=smsOutwardResponse.getResult().getVirtualMobileNumber();

                                int number = wait / freq;
                                sendSmsAndPoll(SendOutwardSMSActivity.this, smscontent, context, freq * 1000, number,virtualmobile);

                            } else {
                                // Any status other than "00" returns the server's message and
                                // status code as the error.
                                finishActivity("error", smsOutwardResponse.getResult().getApi_status_message(), smsOutwardResponse.getResult().getApi_status());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            finishActivity("error", "Unknown Error - " + e.getMessage(), "DB011");


                        }
                    }
                    @Override
                    public void onFailure(Call<SMSOutwardModules> call, Throwable t) {

                        // A network failure ends with a generic try-later message and an empty
                        // status code.
                        finishActivity("error", "something went wrong please try" +""+
                                " after some time", "");
                    }
                    @Override
                    public void onError(String message, String type) {
                        finishActivity("error", "Unknown Error - " + type, "DB011");

                    }
                    @Override
                    public void ontokenexpired(Response<SMSOutwardModules> response, String message) {
                        if (response.code() == 401) {
                            // The activity stays open: the retry's answer sends the SMS.
                            if (message.equalsIgnoreCase("Token expired")) {
                                // Re-enqueues a clone with this same callback, so a "00" on the
                                // retry still reaches sendSmsAndPoll.
                                call.clone().enqueue(this);
                            }
                        }


                    }
                });


            }
        } catch (Exception ex) {
            ex.printStackTrace();
            finishActivity("error", "Unknown Error - " + ex.getMessage(), "DB011");

        }


    }
    /**
     * When LocationService reports an enabled provider, this copies its last known fix if there is
     * one, and otherwise takes the service's own latitude and longitude values. When the provider
     * is off, both fields keep 0.0. getSimDetails runs next in either case.
     */
    public void getLocation() {
        LocationService service = new LocationService(this);


        if (service.providerEnabled) {
            if (service.lastLocation != null) {
                service.latitude = service.lastLocation.getLatitude();
            }
            latitude = service.latitude;
            if (service.lastLocation != null) {
                service.longitude = service.lastLocation.getLongitude();
            }
            longitude = service.longitude;
            getSimDetails(SendOutwardSMSActivity.this);
        } else {
            getSimDetails(SendOutwardSMSActivity.this);

        }
    }
    /**
     * Reads the active subscriptions only when READ_PHONE_STATE is held on API 22 or later.
     * Otherwise the list stays empty and the flow ends with "SIM not present"; a null list from
     * the platform gets the same message. Each successful branch builds simId as the device id
     * followed by the subscription id. It builds the operator code by joining MCC and MNC as
     * integers, so 404 and 5 give "4045", and then calls sendoutwardsms.
     */
    public void getSimDetails(final Context context) {
        try {

            List<SubscriptionInfo> list = new ArrayList<>();
            TelephonyManager telephonyManager;
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            int readPhoneStatePermission = ContextCompat.checkSelfPermission(context, READ_PHONE_STATE);
            if (readPhoneStatePermission == PackageManager.PERMISSION_GRANTED) {

                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        SubscriptionManager manager = SubscriptionManager.from(context);

                        list = manager.getActiveSubscriptionInfoList();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            subscriptionInfos = list;


            if (subscriptionInfos == null) {
                finishActivity("error", "SIM not present", "DB008");

            } else {
                if (subscriptionInfos.size() > 0) {
                    ConstantMethods constantMethods = new ConstantMethods();

                    try {
                        SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                        int simcount = subscriptionInfos.size();
                        // With one active SIM the list holds only index 0. Slot "0" or "1"
                        // therefore uses that entry, but only after
                        // getActiveSubscriptionInfoForSimSlotIndex confirms the requested slot is
                        // occupied.
                        if (simcount == 1) {

                            if (getIntent().getStringExtra("simslot").equalsIgnoreCase("0")) {
                                if (subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(0) != null) {
                                    simId = constantMethods.getDeviceUniqueId(context) + String.valueOf(subscriptionInfos.get(0).getSubscriptionId());
                                    subscriptionId = subscriptionInfos.get(0).getSubscriptionId();
                                 String oname= String.valueOf(subscriptionInfos.get(0).getCarrierName());
                                 String ocode=String.valueOf(subscriptionInfos.get(0).getMcc())+String.valueOf(subscriptionInfos.get(0).getMnc());
                                    if (!simId.equals("")) {
                                        sendoutwardsms(simId,oname,ocode);
                                    } else {

                                        finishActivity("error", "SIM not found", "");
                                    }
                                } else {

                                    finishActivity("error", "SIM not present in selected slot", "");
                                }
                            } else if (getIntent().getStringExtra("simslot").equalsIgnoreCase("1")) {

                                if (subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(1) != null) {

                                    simId = constantMethods.getDeviceUniqueId(context) + String.valueOf(subscriptionInfos.get(0).getSubscriptionId());

                                    subscriptionId = subscriptionInfos.get(0).getSubscriptionId();
                                    String oname= String.valueOf(subscriptionInfos.get(0).getCarrierName());
                                    String ocode=String.valueOf(subscriptionInfos.get(0).getMcc())+String.valueOf(subscriptionInfos.get(0).getMnc());

                                    if (!simId.equals("")) {
                                        sendoutwardsms(simId,oname,ocode);
                                    } else {

                                        finishActivity("error", "SIM not found", "");
                                    }
                                } else {
                                    finishActivity("error", "SIM not present in selected slot", "");
                                }
                            } else {

                                finishActivity("error", "Pass correct sim slot", "");
                            }
                        } else {
                            // With two or more SIMs, simslot picks list index 0 or 1 directly. Any
                            // other value, such as "2", ends with "Pass correct sim slot".
                            if (getIntent().getStringExtra("simslot").equalsIgnoreCase("0")) {
                                simId = constantMethods.getDeviceUniqueId(context) + String.valueOf(subscriptionInfos.get(0).getSubscriptionId());
                                String oname= String.valueOf(subscriptionInfos.get(0).getCarrierName());
                                String ocode=String.valueOf(subscriptionInfos.get(0).getMcc())+String.valueOf(subscriptionInfos.get(0).getMnc());
                                subscriptionId = subscriptionInfos.get(0).getSubscriptionId();

                                if (!simId.equals("")) {
                                    sendoutwardsms(simId,oname,ocode);
                                } else {

                                    finishActivity("error", "SIM not found", "");
                                }
                            } else if (getIntent().getStringExtra("simslot").equalsIgnoreCase("1")) {
                                simId = constantMethods.getDeviceUniqueId(context) + String.valueOf(subscriptionInfos.get(1).getSubscriptionId());
                                subscriptionId = subscriptionInfos.get(1).getSubscriptionId();

                                String oname= String.valueOf(subscriptionInfos.get(1).getCarrierName());
                                String ocode=String.valueOf(subscriptionInfos.get(1).getMcc())+String.valueOf(subscriptionInfos.get(1).getMnc());

                                if (!simId.equals("")) {
                                    sendoutwardsms(simId,oname,ocode);
                                } else {
                                    finishActivity("error", "SIM not found", "");
                                }
                            } else {
                                finishActivity("error", "Pass correct sim slot", "");
                            }
                        }


                    } catch (Exception ex) {
                        // Any exception while choosing the SIM is reported as "SIM not present in
                        // selected slot" with an empty status code.
                        finishActivity("error", "SIM not present in selected slot", "");
                    }

                } else {
                    finishActivity("error", "SIM not present", "DB008");
                }
            }

        } catch (Exception ex) {

            finishActivity("error", "Unknown Error - " + ex.getMessage(), "DB011");
        }

    }
    /**
     * Sends smscontent to virtualmobile through the SmsManager for activity.subscriptionId, then
     * posts a SmsStatusPoller after initialDelayMillis. The sent and delivered broadcasts use
     * request codes 100 and 200 with the activity's action names, and each call registers a new
     * pair of receivers. Without SEND_SMS permission it returns without sending or finishing,
     * which leaves the activity open.
     */
    public static void sendSmsAndPoll(SendOutwardSMSActivity activity, String smscontent, Context context, int initialDelayMillis, int maxRetries, String virtualmobile) {


        int sendSmsPermission = ContextCompat.checkSelfPermission(context, SEND_SMS);
        if (sendSmsPermission == PackageManager.PERMISSION_GRANTED) {
            String recipient = virtualmobile;
            // new Handler() binds to the calling thread's looper, so the poller runs on the thread
            // that called this method.
            final Handler handler = new Handler();

            try {
                PendingIntent sentPI = PendingIntent.getBroadcast(context, 100, new Intent(activity.SENT_ACTION_NAME), PendingIntent.FLAG_IMMUTABLE);
                PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 200, new Intent(activity.DELIVERED_ACTION_NAME), PendingIntent.FLAG_IMMUTABLE);

                // Register receivers for the actions
                context.registerReceiver(new SmsSentReceiver(), new IntentFilter(activity.SENT_ACTION_NAME));
                context.registerReceiver(new SmsDeliveredReceiver(), new IntentFilter(activity.DELIVERED_ACTION_NAME));

                SmsManager smsManager = SmsManager.getSmsManagerForSubscriptionId(activity.subscriptionId);
                smsManager.sendTextMessage(recipient, null, smscontent, sentPI, deliveredPI);

                // The poller is stored on the activity so that checksmsstatus and the catch below
                // can remove this same runnable from the handler.
                activity.runnable = new SmsStatusPoller(activity, handler, initialDelayMillis, maxRetries, context);
                handler.postDelayed(activity.runnable, initialDelayMillis);


            } catch (Exception ex) {
                handler.removeCallbacks(activity.runnable);
                activity.finishActivity("error", "Unknown Error - " + ex.getMessage(), "DB011");

            }
        }

    }
}
