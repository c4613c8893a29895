package com.zaltetia.ragib.appbackup.iap.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stop action of a ScheduledCompleteDataBackupService run notification: ends the run whose id comes in the "workId" extra.
 */
public class CompleteDataBackupServiceStopper extends Service {

    public CompleteDataBackupServiceStopper() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The flag map is null once every run has finished.
        if (intent != null && ScheduledCompleteDataBackupService.getLifeController() != null)
            ScheduledCompleteDataBackupService.stopOperation(intent.getIntExtra("workId", -1));
        stopSelf();
        return START_NOT_STICKY;
    }
}
