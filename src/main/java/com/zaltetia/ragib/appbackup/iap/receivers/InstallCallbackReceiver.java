/*
 * Broadcast receiver whose constructor and onReceive are both empty, so any broadcast it receives
 * has no effect.
 */
package com.zaltetia.ragib.appbackup.iap.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallCallbackReceiver
        extends BroadcastReceiver {

    public InstallCallbackReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
