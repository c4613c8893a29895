package com.zaltetia.ragib.appbackup.iap.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.zaltetia.ragib.appbackup.iap.services.AutoBackupManager;

/**
 * An update of the app clears its alarms. AutoBackupManager sets them again from the stored
 * auto-backup settings.
 */
public class UpdateCatcher extends BroadcastReceiver {

    public UpdateCatcher() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, AutoBackupManager.class));
        } else {
            context.startService(new Intent(context, AutoBackupManager.class));
        }
    }
}
