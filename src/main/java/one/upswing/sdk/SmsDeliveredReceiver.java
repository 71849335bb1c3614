/*
 * A final BroadcastReceiver whose onReceive returns without reading its context or intent.
 */
package one.upswing.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class SmsDeliveredReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {

    }
}
