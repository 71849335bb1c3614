/*
 * Declares three POST endpoints that are resolved against the client's base URL, for Retrofit to
 * implement. Each one sends a Gson JsonObject as the JSON body and adds the version header. Gson
 * converts each reply into the model named in the Call's type, and hitServer runs the Call.
 */
package com.pritavan.ypp.sdk.NetworkController;

import com.google.gson.JsonObject;
import com.pritavan.ypp.sdk.Modules.GetTokenModule;
import com.pritavan.ypp.sdk.Modules.SMSOutwardModules;
import com.pritavan.ypp.sdk.Modules.StatusModule;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * The bank server's device-binding calls. Each body carries key, serviceName, iv and the
 * encrypted body; version goes as a header.
 */
public interface ApiServices {
    @POST("gettoken")
    Call<GetTokenModule> gettoken(@Body JsonObject body, @Header("version") String version);

    @POST("smsoutward")
    Call<SMSOutwardModules> smsoutward(@Body JsonObject body, @Header("version") String version);

    @POST("checkhsms")
    Call<StatusModule> checkhsms(@Body JsonObject body, @Header("version") String version);
}
