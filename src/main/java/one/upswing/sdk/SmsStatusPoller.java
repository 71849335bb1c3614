/*
 * Polls SMS status for a SendOutwardSMSActivity on a Handler, keeping the attempt count in the
 * activity's retryCount and giving up after maxAttempts.
 */
package one.upswing.sdk;

import android.content.Context;
import android.os.Handler;

import com.pritavan.ypp.sdk.SendOutwardSMSActivity;

public final class SmsStatusPoller implements Runnable {

    public final SendOutwardSMSActivity activity;
    public final Handler handler;
    public final int delayMillis;
    public final int maxAttempts;
    public final Context context;

    public SmsStatusPoller(SendOutwardSMSActivity activity, Handler handler, int delayMillis, int maxAttempts, Context context) {
        this.activity = activity;
        this.handler = handler;
        this.delayMillis = delayMillis;
        this.maxAttempts = maxAttempts;
        this.context = context;
    }

    @Override
    public final void run() {
        // The count is bumped and the next run posted before the limit check. E.g. with
        // maxAttempts 3, runs one and two call checksmsstatus, and run three ends with "Server
        // Timeout".
        activity.retryCount++;
        handler.postDelayed(this, delayMillis);

        if (activity.retryCount >= maxAttempts) {
            // Cancels only the pending posts of activity.runnable.
            handler.removeCallbacks(activity.runnable);
            activity.finishActivity("error", "Server Timeout", "");
        } else {
            activity.checksmsstatus(context, handler);
        }
    }
}
