/*
 * Reapplies the saved auto-backup settings in one pass. Each start shows a silent foreground
 * notification, then reads three on/off flags from the "app_preferences" store. For each of the
 * "apk", "ext-data" and "full-data" kinds it either schedules the next backup through
 * BackupSchedulerUtils or stops that kind's schedule. For apk backups a stored method id also
 * chooses between the timed schedule (0) and PackageInstallEventReceiverHostService, which backs
 * up on install (1), and the mode not chosen is stopped. All work runs synchronously inside
 * onStartCommand, after which the service drops its notification and stops itself.
 */
package com.zaltetia.ragib.appbackup.iap.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.zaltetia.ragib.appbackup.iap.R;
import com.zaltetia.ragib.appbackup.iap.preferences.PreferenceHandler;
import com.zaltetia.ragib.appbackup.iap.utils._static.BackupSchedulerUtils;

public class AutoBackupManager extends Service {

    /**
     * Base for notification ids; adding the start id gives each start its own id, e.g. start 3
     * posts as 10003.
     */
    private int NMold;
    private String channel_id;
    private PreferenceHandler preferenceHandler;
    private NotificationManagerCompat notificationManager;

    public AutoBackupManager() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NMold = 10000;
        // The channel id is the package name plus a fixed suffix, so it belongs to this service
        // alone and stays the same between runs; onStartCommand posts on it, so the channel has to
        // be created here first.
        channel_id = String.format("%s.%s", this.getPackageName(), "AutoBackupManagerNotification.Default");
        preferenceHandler = new PreferenceHandler(this, "app_preferences", Context.MODE_PRIVATE, false);
        notificationManager = NotificationManagerCompat.from(this);
        createNotificationChannel(notificationManager, channel_id);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        Notification notification = new NotificationCompat.Builder(this, channel_id)
                .setSmallIcon(R.drawable.app_icon_24)
                .setContentTitle(getString(R.string.updating_auto_backup_configurations))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.will_be_auto_closed_when_update_is_complete)))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(false)
                .setOngoing(true)
                .setSilent(true)
                .build();
        // Going foreground before the scheduling work meets the startForeground call that a start
        // made through startForegroundService requires.
        startForeground(NMold + startId, notification);

        // All three flags default to false, so a store with no saved settings stops every
        // schedule.
        boolean apk_auto_backup_flag = preferenceHandler.getBoolean("apk_auto_backup_flag", false, false);
        boolean ext_data_auto_backup_flag = preferenceHandler.getBoolean("ext_data_auto_backup_flag", false, false);
        boolean full_data_auto_backup_flag = preferenceHandler.getBoolean("full_data_auto_backup_flag", false, false);

        if(apk_auto_backup_flag){
            // The default 1 selects install-triggered backup; a stored value other than 0 or 1
            // matches no case, so neither the apk schedule nor the install service is touched.
            int apk_backup_method_id = preferenceHandler.getInt("apk_backup_method_id", 1, false);
            switch(apk_backup_method_id){
                case 0:
                    BackupSchedulerUtils.scheduleBackup(
                            getApplicationContext(),
                            "apk",
                            BackupSchedulerUtils.getNextScheduleTime(preferenceHandler, "apk")
                    );
                    // Timed mode and install-triggered mode exclude each other, so starting the
                    // schedule also stops the install listener service.
                    Intent intent2 = new Intent(this, PackageInstallEventReceiverHostService.class);
                    stopService(intent2);
                    break;
                case 1:
                    BackupSchedulerUtils.stopBackupSchedule(
                            getApplicationContext(),
                            "apk"
                    );
                    Intent intent1 = new Intent(this, PackageInstallEventReceiverHostService.class);
                    // From Android O a background start has to use startForegroundService; the
                    // host service then calls startForeground in its onCreate.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(intent1);
                    } else {
                        startService(intent1);
                    }
                    break;
            }
        }
        else{
            // With apk backup off, both apk mechanisms are shut down whatever method id is stored.
            BackupSchedulerUtils.stopBackupSchedule(
                    getApplicationContext(),
                    "apk"
            );
            Intent intent1 = new Intent(this, PackageInstallEventReceiverHostService.class);
            stopService(intent1);
        }

        if(ext_data_auto_backup_flag){
            BackupSchedulerUtils.scheduleBackup(
                    getApplicationContext(),
                    "ext-data",
                    BackupSchedulerUtils.getNextScheduleTime(this.preferenceHandler, "ext-data")
            );
        }
        else{
            BackupSchedulerUtils.stopBackupSchedule(
                    getApplicationContext(),
                    "ext-data"
            );
        }

        if(full_data_auto_backup_flag){
            BackupSchedulerUtils.scheduleBackup(
                    getApplicationContext(),
                    "full-data",
                    BackupSchedulerUtils.getNextScheduleTime(this.preferenceHandler, "full-data")
            );
        }
        else{
            BackupSchedulerUtils.stopBackupSchedule(
                    getApplicationContext(),
                    "full-data"
            );
        }

        // Passing true removes the notification together with the foreground state; stopSelf()
        // without a start id ends the service at once, and a later start recreates it and repeats
        // the whole pass.
        stopForeground(true);
        stopSelf();

        // Not sticky, so the system does not restart the service by itself after the process is
        // killed mid-pass.
        return START_NOT_STICKY;
    }

    private void createNotificationChannel(NotificationManagerCompat notificationManager, String channel_id){
        // in android OREO and above, notification channels are needed to be defined ahead of notifying
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.auto_backup_manager_notification_name);
            String description = getString(R.string.auto_backup_manager_notification_desc);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channel_id, name, importance);
            channel.setDescription(description);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
