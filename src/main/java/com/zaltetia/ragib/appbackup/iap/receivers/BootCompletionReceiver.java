package com.zaltetia.ragib.appbackup.iap.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.zaltetia.ragib.appbackup.iap.services.AutoBackupManager;
import com.zaltetia.ragib.appbackup.iap.services.OnBootInitializer;

/**
 * Alarms do not survive a reboot. OnBootInitializer shows the startup notice, and
 * AutoBackupManager sets the alarms again from the stored auto-backup settings.
 */
public class BootCompletionReceiver extends BroadcastReceiver {

    public BootCompletionReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, OnBootInitializer.class));
            context.startForegroundService(new Intent(context, AutoBackupManager.class));
        } else {
            context.startService(new Intent(context, OnBootInitializer.class));
            context.startService(new Intent(context, AutoBackupManager.class));
        }
    }
}
