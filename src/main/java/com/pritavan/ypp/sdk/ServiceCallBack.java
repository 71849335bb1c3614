/*
 * Extends Retrofit's Callback with hooks for error reports and expired-token responses, passed to
 * ApiClient.hitServer.
 */
package com.pritavan.ypp.sdk;

import retrofit2.Callback;
import retrofit2.Response;

public interface ServiceCallBack<T> extends Callback<T> {
    void onError(String message, String type);

    void ontokenexpired(Response<T> response, String message);
}
