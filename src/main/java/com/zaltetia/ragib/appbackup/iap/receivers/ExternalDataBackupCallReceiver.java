package com.zaltetia.ragib.appbackup.iap.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.zaltetia.ragib.appbackup.iap.services.ScheduledExternalDataBackupService;

/**
 * Target of the alarm that BackupSchedulerUtils sets; starts one run of ScheduledExternalDataBackupService.
 */
public class ExternalDataBackupCallReceiver extends BroadcastReceiver {

    public ExternalDataBackupCallReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The service calls startForeground in its onCreate, as startForegroundService requires.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(new Intent(context, ScheduledExternalDataBackupService.class));
        else
            context.startService(new Intent(context, ScheduledExternalDataBackupService.class));
    }
}
