/*
 * Holds the outward-SMS reply that Gson fills from the response body, with each JSON key matching
 * a field name in Result. Every value arrives as a String, including the poll frequency and the
 * wait time, so any use as a number needs parsing. A key that is absent from the body leaves its
 * getter returning null.
 */
package com.pritavan.ypp.sdk.Modules;

/** The server's answer to an outward SMS request: what to send, where, and how long to poll. */
public class SMSOutwardModules {
    private Result result;

    public Result getResult() {
        return result;
    }

    public static class Result {
        private String api_status;
        private String api_status_message;
        private String smsContent;
        private String virtualMobileNumber;
        private String smsStatusCheckFreq;
        private String outwardSmsWaitTime;

        public String getApi_status() {
            return api_status;
        }

        public String getApi_status_message() {
            return api_status_message;
        }

        public String getSmsContent() {
            return smsContent;
        }

        public String getVirtualMobileNumber() {
            return virtualMobileNumber;
        }

        public String getSmsStatusCheckFreq() {
            return smsStatusCheckFreq;
        }

        public String getOutwardSmsWaitTime() {
            return outwardSmsWaitTime;
        }
    }
}
