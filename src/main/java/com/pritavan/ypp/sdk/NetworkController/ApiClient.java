/*
 * Builds Retrofit clients and runs their calls asynchronously. getClient gives each caller a new
 * client on the base URL read from the urls string resource. It uses Gson for bodies and the
 * main-thread executor for callbacks, so every ServiceCallBack method runs on the main thread.
 * hitServer enqueues a call made through such a client and routes each outcome to exactly one
 * callback method. errorMessage supplies the text for the error routes.
 */
package com.pritavan.ypp.sdk.NetworkController;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pritavan.ypp.sdk.ServiceCallBack;

import one.upswing.sdk.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the bank server's client from the urls setting and hands each answer to the caller's
 * ServiceCallBack on the main thread.
 */
public class ApiClient {

    public static Retrofit getClient(Context context) {
        // Retrofit rejects a base URL whose path does not end in '/', so the urls resource must
        // follow that form.
        return new Retrofit.Builder()
                .baseUrl(context.getString(R.string.urls))
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(ContextCompat.getMainExecutor(context))
                .build();
    }

    /**
     * A body goes to onResponse, a 401 to ontokenexpired with the server's message, any other
     * HTTP error to onError, and a call that never reached the server to onFailure.
     */
    public static <T> void hitServer(Context context, Call<T> call, ServiceCallBack<T> callBack) {
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                // A successful code with no body, such as a 204, fails the null check and goes to
                // onError with code "204", not to onResponse.
                if (response.isSuccessful() && response.body() != null) {
                    callBack.onResponse(call, response);
                } else if (response.code() == 401) {
                    callBack.ontokenexpired(response, errorMessage(response));
                } else {
                    callBack.onError(String.valueOf(response.code()), errorMessage(response));
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                callBack.onFailure(call, t);
            }
        });
    }

    private static String errorMessage(Response<?> response) {
        try {
            // An error body can be read only once. A missing body, text that is not JSON, or JSON
            // that is not an object throws here and falls back to the HTTP reason phrase. For
            // example, {"message":"Token expired"} yields "Token expired".
            JsonObject error = JsonParser.parseString(response.errorBody().string()).getAsJsonObject();
            return error.has("message") ? error.get("message").getAsString() : response.message();
        } catch (Exception e) {
            return response.message();
        }
    }
}
