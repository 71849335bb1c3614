/*
 * Holds the device-token reply that Retrofit's Gson converter fills from the response body. The
 * outer object wraps a Result whose JSON keys match its field names, such as api_status and
 * deviceToken. The values are read back through getters only.
 */
package com.pritavan.ypp.sdk.Modules;

/** The server's answer to a device-token request. */
public class GetTokenModule {
    private Result result;

    public Result getResult() {
        return result;
    }

    public static class Result {
        private String api_status;
        private String api_status_message;
        private String deviceToken;
        private String yppReferenceNumber;

        public String getApi_status() {
            return api_status;
        }

        public String getApi_status_message() {
            return api_status_message;
        }

        public String getDeviceToken() {
            return deviceToken;
        }

        public String getYppReferenceNumber() {
            return yppReferenceNumber;
        }
    }
}
