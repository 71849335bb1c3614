/*
 * Runs as a screen started for a result that asks a server for a device token. onCreate shows an
 * optional spinner and checks the READ_PHONE_STATE and SEND_SMS permissions. Validation then
 * checks the intent extras and the device, getSimDetails builds a SIM id string, and gettoken
 * encrypts a JSON body with a fresh IV and posts it through ApiClient. Validation and
 * getSimDetails fill the fields deviceId, deviceOs, packageName and simIds before gettoken reads
 * them. Every outcome shown ends in setResult plus finish: RESULT_OK carries result, status_code,
 * device_token and ypp_reference_number, and RESULT_CANCELED carries status_code and error_msg.
 */
package com.pritavan.ypp.sdk;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pritavan.ypp.sdk.Modules.GetTokenModule;
import com.pritavan.ypp.sdk.NetworkController.ApiClient;
import com.pritavan.ypp.sdk.NetworkController.ApiServices;
import com.pritavan.ypp.sdk.Utils.ConstantMethods;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import one.upswing.sdk.R;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class GetTokenActivity extends AppCompatActivity {

    /**
     * Holds the list read in getSimDetails. It can be null when SubscriptionManager returns null,
     * which getSimDetails reports as DB008.
     */
    public List<SubscriptionInfo> subscriptions;
    /**
     * Starts empty because the loop in getSimDetails tests for the empty string to decide whether
     * a comma separator is needed before the next id.
     */
    public String simIds="";
    public String deviceId, deviceOs, packageName;
    /**
     * Set to the activity itself when the object is built. The permission checks, the progress
     * dialog and ApiClient all use it.
     */
    public Context context=GetTokenActivity.this;
    /**
     * The request code passed to requestPermissions in onCreate. It must match the literal case 1
     * in onRequestPermissionsResult.
     */
    public int REQUEST_PERMISSION=1;

    /**
     * Checks the extras in a fixed order, and the first check that fails decides the error. The
     * order is key, PartnerReferenceNumber, mobileNumber, encryptionkey, servicename, then the
     * root check. Only "key" is trimmed before its empty test, and its length test uses the
     * untrimmed value. For example, "ABCDE12345" passes, while a nine-character key gives P001. A
     * mobileNumber that is not exactly 10 characters gives DB005.
     */
    public void Validation() {
        try {
            ConstantMethods constantMethods = new ConstantMethods();
            if (getIntent().getStringExtra("key") != null) {
                if (!getIntent().getStringExtra("key").trim().equals("")) {
                    if (getIntent().getStringExtra("key").length() == 10) {
                        if (getIntent().getStringExtra("PartnerReferenceNumber") != null) {
                            if (!getIntent().getStringExtra("PartnerReferenceNumber").equals("")) {
                                if (getIntent().getStringExtra("mobileNumber") != null) {
                                    if (!getIntent().getStringExtra("mobileNumber").equals("")) {
                                        if (getIntent().getStringExtra("mobileNumber").length() == 10) {
                                            if (getIntent().getStringExtra("encryptionkey") != null) {
                                                if (!getIntent().getStringExtra("encryptionkey").equals("")) {
                                                    if(getIntent().getStringExtra("servicename")!=null)
                                                    {
                                                        if(!getIntent().getStringExtra("servicename").equals("")) {
                                                            // When checkRootMethod3 returns true, the screen
                                                            // ends with DB010 and no device data is gathered.
                                                            if (constantMethods.checkRootMethod3(context)) {
                                                                finishActivity("error", "Device not supported", "DB010");
                                                            } else {
                                                                // gettoken later sends this value as deviceId, and
                                                                // getSimDetails prefixes every SIM id with it. It
                                                                // must be non-empty to go on.
                                                                deviceId = constantMethods.getDeviceUniqueId(GetTokenActivity.this);

                                                                deviceOs = "Android " + Build.VERSION.RELEASE;
                                                                packageName = getApplicationContext().getPackageName();
                                                                constantMethods.getDeviceName();
                                                                // An empty device id and an empty package name both
                                                                // end with the same DB011 code.
                                                                if (!deviceId.equals("")) {
                                                                    if (!packageName.equals("")) {
                                                                        // The only path that leads on to the network
                                                                        // request.
                                                                        getSimDetails(context);
                                                                    } else {
                                                                        finishActivity("error", "Unknown Error", "DB011");
                                                                    }
                                                                } else {
                                                                    finishActivity("error", "Unknown Error", "DB011");
                                                                }
                                                            }
                                                        }else
                                                        {
                                                            finishActivity("error", "Please Provide service name", "P006");
                                                        }
                                                    }else
                                                    {
                                                        finishActivity("error", "Please Provide service name", "P006");
                                                    }
                                                } else {
                                                    finishActivity("error", "Please Provide encryption key", "P006");
                                                }
                                            } else {
                                                finishActivity("error", "Please Provide encryption key", "P006");
                                            }
                                        } else {
                                            finishActivity("error", "Please Provide correct mobile number", "DB005");
                                        }
                                    } else {
                                        finishActivity("error", "Please Provide mobile number", "P006");
                                    }
                                } else {
                                    finishActivity("error", "Please Provide mobile number", "P006");
                                }
                            } else {
                                finishActivity("error", "Please Provide partner reference number", "P006");
                            }
                        } else {
                            finishActivity("error", "Please Provide partner reference number", "P006");
                        }

                    } else {
                        finishActivity("error", "Please Provide correct partner key", "P001");
                    }
                } else {
                    finishActivity("error", "Please Provide partner key", "P006");
                }
            } else {
                finishActivity("error", "Please Provide partner key", "P006");
            }
        } catch (Exception e) {
            // Any exception thrown while checking ends the screen with the exception message and
            // an empty status code.
            finishActivity("error", e.getMessage(), "");
        }
    }

    /**
     * Created in onCreate before Validation can run. finishActivity dismisses it without checking
     * whether it was shown, so it has to exist before any error path.
     */
    public ProgressDialog progressDialog;

    /**
     * With an empty override, the back key cannot close the screen before a result is set.
     */
    @Override
    public void onBackPressed() {
        // back navigation is disabled while the token is requested
    }

    /**
     * A result of "result" returns RESULT_OK with msg under "result". A result of "error" returns
     * RESULT_CANCELED with status_code and error_msg. Any other value dismisses the dialog but
     * leaves the activity open. Every caller shown passes "error".
     */
    public void finishActivity(String result, String msg, String statuscode) {
        progressDialog.dismiss();
        if (result.equals("result")) {
            Intent intent = new Intent();
            intent.putExtra("result", msg);
            setResult(RESULT_OK, intent);
            finish();
        } else if (result.equals("error")) {
            Intent cancelIntent = new Intent();
            cancelIntent.putExtra("status_code", statuscode);
            cancelIntent.putExtra("error_msg", msg);

            setResult(RESULT_CANCELED, cancelIntent);
            finish();
        }
    }


    public void getSimDetails(Context context) {
        try {
            List<SubscriptionInfo> subscription = new ArrayList<>();

            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // Without READ_PHONE_STATE the list stays an empty ArrayList, so the method ends with
            // "SIM not present" (DB008).
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                try {
                    // SubscriptionManager.from needs API level 22. On older releases the list
                    // stays empty, which also leads to DB008.
                    if (Build.VERSION.SDK_INT >= 22) {
                        // getActiveSubscriptionInfoList can return null when no subscription is
                        // active, which is why a null check follows.
                        subscription = SubscriptionManager.from(context).getActiveSubscriptionInfoList();
                    }
                } catch (Exception e) {
                    // After an exception here the list keeps its empty initial value, so the flow
                    // still reaches DB008 rather than the outer catch.
                    e.printStackTrace();
                }

            }

            subscriptions = subscription;

            if (subscriptions != null) {
                if (subscriptions.size() > 0) {
                    ConstantMethods constantMethods = new ConstantMethods();

                    // Each active subscription adds the device id followed by its subscription id.
                    // For example, device id "abc" with subscriptions 1 and 2 gives "abc1,abc2".
                    for (SubscriptionInfo entry : subscriptions) {
                        if (simIds.equals("")) {
                            simIds = constantMethods.getDeviceUniqueId(context) + String.valueOf(entry.getSubscriptionId());
                        } else {
                            simIds = simIds + "," + constantMethods.getDeviceUniqueId(context) + String.valueOf(entry.getSubscriptionId());
                        }
                    }
                    // Validation has already ensured servicename is non-null. The service name
                    // TPT_BANKING_SERVICES_CONSENT is refused with DB011 even when SIMs are found.
                    if(!getIntent().getStringExtra("servicename").equals("TPT_BANKING_SERVICES_CONSENT")) {
                        gettoken(simIds);
                    }else
                    {
                        finishActivity("error", "Unknown Error - Service Not Allowed", "DB011");
                    }
                } else {
                    finishActivity("error", "SIM not present", "DB008");
                }
            } else {
                finishActivity("error", "SIM not present", "DB008");

            }

        } catch (Exception e) {
            // Any exception thrown while reading subscriptions or building the id string ends up
            // here with DB011.
            finishActivity("error", "Unknown Error - " + e.getMessage(), "DB011");

        }
    }

    /**
     * Builds a plain JSON body from the device fields and intent extras and encrypts it with the
     * caller's encryptionkey. It then wraps the result in an outer JSON object with iv, key,
     * serviceName and body, and posts that outer object.
     */
    public void gettoken(String simIds) {
        JsonObject json = new JsonObject();
        JsonObject jsondata = new JsonObject();
        json.addProperty("partnerReferenceNumber", getIntent().getStringExtra("PartnerReferenceNumber"));
        json.addProperty("deviceId", deviceId);
        json.addProperty("simId", simIds);
        json.addProperty("applicationPackageName", packageName);
        json.addProperty("deviceOS", deviceOs);
        json.addProperty("mobileNumber", getIntent().getStringExtra("mobileNumber"));
        json.addProperty("serviceName", getIntent().getStringExtra("servicename"));
        // The four udf fields are always sent as empty strings.
        json.addProperty("udf1", "");
        json.addProperty("udf2", "");
        json.addProperty("udf3", "");
        json.addProperty("udf4", "");
        String encryptedbody = "";
        try {
            ConstantMethods constantMethods=new ConstantMethods();
            // Each call fills a new 16-byte IV from SecureRandom. The IV travels in Base64 in the
            // outer "iv" property so the receiver can decrypt the body.
            byte[] iv = new byte[16];// NEVER REUSE THIS IV WITH SAME KEY
            SecureRandom ranGen = SecureRandom.getInstance("SHA1PRNG");
            ranGen.nextBytes(iv);
          // aesNewEncrypt returning an empty string is treated as a bad encryption key and ends
          // the screen with DB011.
          encryptedbody = constantMethods.aesNewEncrypt(json.toString(), getIntent().getStringExtra("encryptionkey"),iv);
          if (encryptedbody.equals("")) {
                finishActivity("error", "Unknown Error - invalid encryption key passed", "DB011");
            } else {
                // java.util.Base64 exists only from API 26 (O), so older releases use
                // android.util.Base64. Sixteen bytes encode to 24 Base64 characters.
                jsondata.addProperty("iv", Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                        java.util.Base64.getEncoder().encodeToString(iv)
                        :android.util.Base64.encodeToString(iv, android.util.Base64.DEFAULT));
                // The partner key and service name are sent outside the encrypted body.
                jsondata.addProperty("key", getIntent().getStringExtra("key"));
                jsondata.addProperty("serviceName", getIntent().getStringExtra("servicename"));
                jsondata.addProperty("body", encryptedbody);
                // The string "2.02" is passed as the second argument of ApiServices.gettoken.
                Call<GetTokenModule> call = ApiClient.getClient(context).create(ApiServices.class).gettoken(jsondata,"2.02");
                // onError and onFailure both end with DB011 and the given message. onResponse
                // decides between success and a server error. ontokenexpired may retry the call.
                ApiClient.hitServer(context, call, new ServiceCallBack<GetTokenModule>() {
                    @Override
                    public void onError(String code, String msg) {
                        finishActivity("error", "Unknown Error - " + msg, "DB011");
                    }

                    @Override
                    public void onFailure(Call<GetTokenModule> call, Throwable t) {
                        finishActivity("error", "Unknown Error - " + t.getMessage(), "DB011");
                    }

                    @Override
                    public void onResponse(Call<GetTokenModule> call, Response<GetTokenModule> response) {
                        try {
                            String json=new Gson().toJson(response.body());
                            JSONObject jsonObject=new JSONObject(json);
                            // If the response body is null, the getResult call throws, and the
                            // catch below reports DB011.
                            GetTokenModule getTokenModule = response.body();
                            // Only the status "00" counts as success. Any other status, together
                            // with its message, is passed back as status_code and error_msg.
                            if (getTokenModule.getResult().getApi_status().equals("00")) {
                                // Success is handled here rather than through finishActivity
                                // because it adds the device_token and ypp_reference_number
                                // extras.
                                progressDialog.dismiss();
                                Intent intent = new Intent();
                                intent.putExtra("result", getTokenModule.getResult().getApi_status_message());
                                intent.putExtra("status_code", getTokenModule.getResult().getApi_status());
                                intent.putExtra("device_token", getTokenModule.getResult().getDeviceToken());
                                intent.putExtra("ypp_reference_number", getTokenModule.getResult().getYppReferenceNumber());
                                setResult(RESULT_OK, intent);
                                finish();
                            } else {
                                finishActivity("error", getTokenModule.getResult().getApi_status_message(), getTokenModule.getResult().getApi_status());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            finishActivity("error", "Unknown Error - "+e.getMessage(), "DB011");
                        }
                    }

                    @Override
                    public void ontokenexpired(Response<GetTokenModule> errorResponse, String msg) {
                        // Only a 401 whose message is "Token expired" is handled. The call is
                        // cloned and re-queued with this same callback, and the activity stays
                        // open until the retry's answer sets its result.
                        if (errorResponse.code() == 401 && msg.equalsIgnoreCase("Token expired")) {
                            call.clone().enqueue(this);
                        }
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
            finishActivity("error", "Unknown Error - " + e.getMessage(), "DB011");
        }
    }

    /**
     * Sets up the secure window and the spinner, then starts Validation at once if both
     * permissions are held. Otherwise it asks for both permissions and leaves Validation to
     * onRequestPermissionsResult.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the screen out of screenshots and recent-app thumbnails.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_get_token);
        progressDialog = new ProgressDialog(context, R.style.MyAlertDialogStyle);
        // Only the value "false", in any letter case, suppresses the spinner. A missing value or
        // any other value, such as "no", shows it.
        if (getIntent().getStringExtra("showProgressDialog") != null) {
            if (getIntent().getStringExtra("showProgressDialog").equalsIgnoreCase("true")) {
                progressDialog.setMessage("Please wait ....");
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.show();
            } else if (getIntent().getStringExtra("showProgressDialog").equalsIgnoreCase("false")) {
                // the caller asked for no progress dialog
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
        // Both permissions are required. If either one is missing, both are requested, even if one
        // is already granted.
        int hasReadPermission = ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_PHONE_STATE);
        int send_sms = ContextCompat.checkSelfPermission(context,
                Manifest.permission.SEND_SMS);
        if (hasReadPermission == PackageManager.PERMISSION_GRANTED
                && send_sms == PackageManager.PERMISSION_GRANTED
                )
        {
            Validation();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS}, REQUEST_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // This literal stands for REQUEST_PERMISSION, and the two must stay equal.
            case 1:
                // grantResults follows the order of the array requested in onCreate: index 0 is
                // READ_PHONE_STATE and index 1 is SEND_SMS. Keep both in step if the request
                // changes. An interrupted request gives empty results, which count as denied.
                int haspermission = grantResults.length > 0 ? grantResults[0] : PackageManager.PERMISSION_DENIED;
                int hassmspermission = grantResults.length > 1 ? grantResults[1] : PackageManager.PERMISSION_DENIED;
                // A denied READ_PHONE_STATE sets DB017 and a denied SEND_SMS sets DB018. Both
                // checks run independently, so both calls can happen.
                if (haspermission == PackageManager.PERMISSION_DENIED) {
                    finishActivity("error", "READ_PHONE_STATE access denied", "DB017");
                }

                if (hassmspermission == PackageManager.PERMISSION_DENIED) {
                    finishActivity("error", "SEND_SMS access denied", "DB018");
                }
                // Validation runs only when both results are granted.
                if (haspermission == PackageManager.PERMISSION_GRANTED) {
                    if (hassmspermission == PackageManager.PERMISSION_GRANTED) {
                        Validation();
                    }
                }
                break;
        }
    }
}
