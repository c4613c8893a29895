package com.zaltetia.ragib.appbackup.iap.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.zaltetia.ragib.appbackup.iap.services.ScheduledAPKBackupService;

/**
 * Target of the alarm that BackupSchedulerUtils sets; starts one run of ScheduledAPKBackupService.
 */
public class ScheduledAPKBackupCallReceiver extends BroadcastReceiver {

    public ScheduledAPKBackupCallReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The service calls startForeground in its onCreate, as startForegroundService requires.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(new Intent(context, ScheduledAPKBackupService.class));
        else
            context.startService(new Intent(context, ScheduledAPKBackupService.class));
    }
}
