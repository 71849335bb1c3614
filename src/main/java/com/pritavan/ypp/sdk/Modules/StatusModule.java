/*
 * Holds the SMS status-check reply that Gson fills. Here the Java fields are in camel case, so
 * @SerializedName maps them to the snake-case keys in the body.
 */
package com.pritavan.ypp.sdk.Modules;

import com.google.gson.annotations.SerializedName;

/** The server's answer to an SMS status check. */
public class StatusModule {
    private Result result;

    public Result getResult() {
        return result;
    }

    public static class Result {
        @SerializedName("api_status")
        private String apiStatus;
        @SerializedName("api_status_message")
        private String apiStatusMessage;

        public String getApiStatus() {
            return apiStatus;
        }

        public String getApiStatusMessage() {
            return apiStatusMessage;
        }
    }
}
