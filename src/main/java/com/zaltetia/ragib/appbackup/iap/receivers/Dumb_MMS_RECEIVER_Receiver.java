/*
 * Broadcast receiver whose constructor and onReceive have empty bodies, so any broadcast delivered
 * to it is consumed with no effect.
 */
package com.zaltetia.ragib.appbackup.iap.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Placeholder receiver; intentionally does nothing.
public class Dumb_MMS_RECEIVER_Receiver extends BroadcastReceiver {
    public Dumb_MMS_RECEIVER_Receiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
