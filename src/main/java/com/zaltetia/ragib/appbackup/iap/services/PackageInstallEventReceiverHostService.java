/*
 * Keeps a PACKAGE_ADDED broadcast receiver registered for as long as the service lives, inside a
 * high-priority foreground notification and a partial wake lock. All setup happens once in
 * onCreate and all teardown in onDestroy, so repeated start requests change nothing.
 * AutoBackupManager starts this service when install-triggered apk backup is chosen and stops it
 * otherwise.
 */
package com.zaltetia.ragib.appbackup.iap.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.zaltetia.ragib.appbackup.iap.R;
import com.zaltetia.ragib.appbackup.iap.receivers.PackageInstallEventReceiver;

public class PackageInstallEventReceiverHostService extends Service {

    private String channel_id;
    private String related_group_id;
    private String pm_tag;
    private BroadcastReceiver install_event_catcher;
    /**
     * Acquired without a timeout in onCreate and released only in onDestroy, so the CPU stays
     * awake for the whole life of the service.
     */
    private PowerManager.WakeLock wakeLock = null;

    public PackageInstallEventReceiverHostService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        channel_id = String.format("%s.%s", this.getPackageName(), "AutoInstallerBackupNotification.High");
        // Same group key as the per-app notifications of InstallerBackupService, so this notice is
        // shown together with them.
        related_group_id = String.format("%s.%s", this.getPackageName(), "AutoInstallerBackupNotificationComponents");
        pm_tag = String.format("%s.%s", this.getPackageName(), "AutoInstallerBackupPowerComponents");
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        createNotificationChannel(notificationManager, channel_id);

        //initializing wake lock
        try {
            PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
            if (pm != null)
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, pm_tag);
        } finally {
            // No timeout is given, so the lock stays held until onDestroy releases it.
            if (wakeLock != null)
                wakeLock.acquire();
        }

        IntentFilter install_event_filter = new IntentFilter("android.intent.action.PACKAGE_ADDED");
        // PACKAGE_ADDED broadcasts carry a package: URI, so the filter needs this data scheme to
        // match them.
        install_event_filter.addDataScheme("package");
        install_event_catcher = new PackageInstallEventReceiver();
        // Registered at runtime on the service, so install events reach the receiver only while
        // this service is alive.
        registerReceiver(install_event_catcher, install_event_filter);

        //notify user about this service starting
        Toast.makeText(this, this.getString(R.string.instant_installer_backup_enabled), Toast.LENGTH_SHORT).show();
        Notification notification = new NotificationCompat.Builder(this, channel_id)
                .setSmallIcon(R.drawable.app_icon_24)
                .setContentTitle(this.getString(R.string.instant_installer_backup_enabled))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(this.getString(R.string.app_installers_will_be_backed_up_right_after_they_are_installed)))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setGroup(related_group_id)
                .setSortKey("0")
                .setAutoCancel(false)
                .setOngoing(true)
                .setSilent(false)
                .build();
        // Fixed id 20000, apart from the 10000, 30000 and 70000 bases the other services add start
        // ids to, so one notice stands for this service however often it is started.
        startForeground(20000, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Nothing to do per start because the receiver is already set up in onCreate; not sticky
        // means a killed process does not bring the listener back by itself.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Teardown mirrors onCreate: the receiver registered there is unregistered here, and the
        // wake lock is released, since otherwise it would stay held after the service ends.
        if (install_event_catcher != null)
            unregisterReceiver(install_event_catcher);

        if (wakeLock != null)
            wakeLock.release();

        super.onDestroy();
    }

    private void createNotificationChannel(NotificationManagerCompat notificationManager, String channel_id) {
        // in android OREO and above, notification channels are needed to be defined ahead of notifying
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = this.getString(R.string.post_install_installer_backup_service_notification_channel_name);
            String description = this.getString(R.string.post_install_installer_backup_service_notification_channel_decc);
            // High importance, unlike the default-importance channels of the other services, lets
            // this notice alert and show prominently when the service starts.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(channel_id, name, importance);
            channel.setDescription(description);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
