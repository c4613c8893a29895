/*
 * Backs up the installer of the one app named by the "pkg_name" extra of each start request.
 * onStartCommand looks up the package, posts a silent ongoing progress notification and hands the
 * work to a new thread. That thread holds a partial wake lock and prepares the backup locations.
 * It writes the installer either as a plain file or through the Storage Access Framework, then
 * replaces the notification with a success or failure message under the same id. Each request gets
 * its own notification id and thread, and each path ends by stopping the service for that
 * request's start id, from the thread's finally block or through finalizeTask.
 */
package com.zaltetia.ragib.appbackup.iap.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.documentfile.provider.DocumentFile;

import com.google.gson.Gson;
import com.zaltetia.ragib.appbackup.iap.R;
import com.zaltetia.ragib.appbackup.iap.models.InstalledPackageInfo;
import com.zaltetia.ragib.appbackup.iap.preferences.PreferenceHandler;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;
import com.zaltetia.ragib.appbackup.iap.tools.AndroidFile;
import com.zaltetia.ragib.appbackup.iap.utils._static.BackupUtils;
import com.zaltetia.ragib.appbackup.iap.utils._static.FileNameUtils;
import com.zaltetia.ragib.appbackup.iap.utils._static.InitializerUtils;

import java.io.File;

public class InstallerBackupService extends Service {

    /**
     * Base for notification ids: start id 4 uses 30004, and finalizeTask subtracts this base to
     * get the start id back.
     */
    private int NMold;
    private String channel_id;
    /**
     * Group key for the per-app notifications; PackageInstallEventReceiverHostService builds the
     * same string, so its notice joins this group.
     */
    private String related_group_id;
    private PreferenceHandler preferenceHandler;
    private NotificationManagerCompat notificationManager;
    /**
     * One Gson instance, passed to the BackupUtils calls and shared by every backup thread of this
     * service.
     */
    private Gson parser;

    public InstallerBackupService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NMold = 30000;
        channel_id = String.format("%s.%s", this.getPackageName(), "AutoInstallerBackupNotification.Default");
        related_group_id = String.format("%s.%s", this.getPackageName(), "AutoInstallerBackupNotificationComponents");
        parser = new Gson();
        preferenceHandler = new PreferenceHandler(this, "app_preferences", Context.MODE_PRIVATE, false);

        notificationManager = NotificationManagerCompat.from(this);
        createNotificationChannel(notificationManager, channel_id);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // id and time_stamp are final so the backup thread can capture them; the progress, result
        // and cancel paths all use the same id, so each one replaces the one before.
        final int id = NMold + startId;
        final long time_stamp = System.currentTimeMillis();

        // A request without the extra cannot be backed up and goes straight to finalizeTask, which
        // cancels the never-posted id and stops this start.
        String pkg_name = intent.getStringExtra("pkg_name");
        if (pkg_name != null) {
            try {
                final InstalledPackageInfo installedPackageInfo;
                // getPackageInfo throws NameNotFoundException when the package is not installed,
                // and the outer catch turns that into finalizeTask.
                PackageInfo packageInfo = getPackageManager().getPackageInfo(pkg_name, 0);
                if (packageInfo != null)
                    installedPackageInfo = new InstalledPackageInfo(getApplicationContext(), getPackageManager(), packageInfo);
                else installedPackageInfo = null;

                if (installedPackageInfo != null) {
                    // Indeterminate progress (0, 0, true) shows a busy bar, and ongoing keeps it
                    // from being swiped away; the start time as sort key orders entries in the
                    // group by request, and the result notification reuses it so the entry keeps
                    // its place.
                    Notification ongoing_noti = new NotificationCompat.Builder(InstallerBackupService.this, channel_id)
                            .setSmallIcon(R.drawable.app_icon_24)
                            .setContentTitle(this.getString(R.string.backing_up))
                            .setContentText(installedPackageInfo.getAppName())
                            .setProgress(0, 0, true)
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                            .setGroup(related_group_id)
                            .setSortKey("" + time_stamp)
                            .setAutoCancel(false)
                            .setOngoing(true)
                            .setSilent(true)
                            .build();
                    notificationManager.notify(id, ongoing_noti);

                    // Copied into final locals so the anonymous Runnable can read them.
                    final PackageInfo finalPackageInfo = installedPackageInfo.getPackageInfo();
                    final InstalledPackageInfo finalInstalledPackageInfo = installedPackageInfo;
                    Thread backupThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            //stays positive unless the backup succeeds
                            int success = 1;

                            PowerManager pm;
                            PowerManager.WakeLock wakeLock = null;
                            try {
                                //initializing wake lock
                                pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
                                // The partial wake lock keeps the CPU running with the screen off;
                                // the 10 minute timeout lets the system drop it even if the backup
                                // is still running by then.
                                if (pm != null)
                                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getPackageName() + "." + this.getClass().getSimpleName());
                                if (wakeLock != null)
                                    wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);

                                //initializing backup locations
                                InitializerUtils.initializeAppData(InstallerBackupService.this, preferenceHandler,
                                        true, false,
                                        false, true,
                                        true);
                                // The backup is attempted only when the destination directory
                                // could be prepared; otherwise the failure notification in the
                                // else branch is posted.
                                boolean backup_dir_initialized = InitializerUtils.initializeBackupLocation(getApplicationContext(), preferenceHandler);

                                if (backup_dir_initialized) {
                                    //actual backup process
                                    AndroidFile apk_backup_file = null;
                                    try {
                                        // A non-null backup_dir selects plain file access under
                                        // apk_backup_dir; otherwise the destination is a document
                                        // tree and the file is created through its DocumentFile.
                                        if (RunTimeDataStorage.backup_dir != null) {
                                            //creating the file through the file system
                                            apk_backup_file = new AndroidFile(getApplicationContext(),
                                                    new File(RunTimeDataStorage.apk_backup_dir,
                                                            FileNameUtils.getInstallerBackupFileName(
                                                                    finalInstalledPackageInfo.getAppName(),
                                                                    finalInstalledPackageInfo.getPackageName(),
                                                                    finalInstalledPackageInfo.getVersionName(),
                                                                    finalInstalledPackageInfo.getVersionCode(),
                                                                    finalInstalledPackageInfo.isSplitPkg(),
                                                                    0, 0L
                                                            )),
                                                    "rw");
                                        } else {
                                            //creating the file in SAF mode
                                            DocumentFile out_doc_file = RunTimeDataStorage.apk_backup_doc_dir.createFile("*/*",
                                                    FileNameUtils.getInstallerBackupFileName(
                                                            finalInstalledPackageInfo.getAppName(),
                                                            finalInstalledPackageInfo.getPackageName(),
                                                            finalInstalledPackageInfo.getVersionName(),
                                                            finalInstalledPackageInfo.getVersionCode(),
                                                            finalInstalledPackageInfo.isSplitPkg(),
                                                            0, 0L
                                                    ));
                                            // createFile can return null, which leaves
                                            // apk_backup_file null and the backup counted as
                                            // failed.
                                            if (out_doc_file != null) {
                                                apk_backup_file = new AndroidFile(getApplicationContext(), out_doc_file, "rw", false);
                                            }
                                        }
                                    } catch (Exception e) {
                                        // A failure to create the destination is only logged; the
                                        // null apk_backup_file then leads to the failure
                                        // notification.
                                        e.printStackTrace();
                                    }

                                    //backing up apk
                                    if (apk_backup_file != null) {
                                        boolean is_installer_backup_success = false;
                                        // Split packages go through backupSplitAPK with the saved
                                        // compression mode (default 0); both helpers signal
                                        // success by returning a non-null object.
                                        if (finalInstalledPackageInfo.isSplitPkg()) {//backing up split bundle apk
                                            int compression_mode_id = preferenceHandler.getInt("backup_compression_mode_id", 0, false);
                                            Object temp_folder = BackupUtils.backupSplitAPK(getApplicationContext(), getPackageManager(), finalPackageInfo, parser, apk_backup_file, compression_mode_id);
                                            if (temp_folder != null) is_installer_backup_success = true;
                                        } else {//backing up standalone apk
                                            Object temp_file = BackupUtils.backupAPK(getApplicationContext(), getPackageManager(), parser, finalPackageInfo, apk_backup_file);
                                            if (temp_file != null) is_installer_backup_success = true;
                                        }

                                        // success becomes 0 only here, so every other path posts
                                        // Backup_Failed.
                                        if (is_installer_backup_success)
                                            success = 0;
                                    }

                                    //posting noti after backup process
                                    int post_backup_msg_id;
                                    if (success > 0)
                                        post_backup_msg_id = R.string.Backup_Failed;
                                    else
                                        post_backup_msg_id = R.string.backup_completed_str;
                                    // Posted under the same id, this replaces the progress
                                    // notification: the bar is cleared, it can be dismissed, and
                                    // it is no longer silent, so the result alerts the user.
                                    Notification ongoing_noti = new NotificationCompat.Builder(InstallerBackupService.this, channel_id)
                                            .setSmallIcon(R.drawable.app_icon_24)
                                            .setContentTitle(InstallerBackupService.this.getString(post_backup_msg_id))
                                            .setContentText(finalInstalledPackageInfo.getAppName())
                                            .setProgress(0, 0, false)
                                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                                            .setGroup(related_group_id)
                                            .setSortKey("" + time_stamp)
                                            .setAutoCancel(false)
                                            .setOngoing(false)
                                            .setSilent(false)
                                            .build();
                                    notificationManager.notify(id, ongoing_noti);

                                } else {
                                    // Destination setup failed, so nothing was written; a failure
                                    // notice replaces the progress notification.
                                    Notification ongoing_noti = new NotificationCompat.Builder(InstallerBackupService.this, channel_id)
                                            .setSmallIcon(R.drawable.app_icon_24)
                                            .setContentTitle(InstallerBackupService.this.getString(R.string.Backup_Failed))
                                            .setContentText(finalInstalledPackageInfo.getAppName())
                                            .setProgress(0, 0, false)
                                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                                            .setGroup(related_group_id)
                                            .setSortKey("" + time_stamp)
                                            .setAutoCancel(false)
                                            .setOngoing(false)
                                            .setSilent(false)
                                            .build();
                                    notificationManager.notify(id, ongoing_noti);
                                }
                            } finally {
                                // Released, and this start stopped, on every exit path,
                                // including exceptions thrown by initialization or the backup
                                // itself.
                                if (wakeLock != null)
                                    wakeLock.release();
                                // stopSelf(startId) stops the service only when startId is the
                                // latest start, so a request that arrived during this backup keeps
                                // the service running.
                                stopSelf(startId);
                            }
                        }
                    });
                    // onStartCommand returns right after starting the thread, which keeps the long
                    // backup off the main thread.
                    backupThread.start();
                } else finalizeTask(id, null);
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure before the thread starts, including a package that is not installed,
                // cancels the notification id and stops this start.
                finalizeTask(id, null);
            }
        } else {
            finalizeTask(id, null);
        }

        // Not sticky, so a request cut off by a process kill is not redelivered and its backup is
        // dropped rather than retried.
        return START_NOT_STICKY;
    }

    /**
     * Posts the given notification under the id, or cancels the id when none is given, and stops
     * the start that the id was made from. Every caller here passes null.
     */
    private void finalizeTask(int id, Notification notification) {
        if (notification != null)
            notificationManager.notify(id, notification);
        else notificationManager.cancel(id);
        // Recovers the start id from the notification id, e.g. 30004 - 30000 = 4, so only that
        // start is stopped.
        stopSelf(id - NMold);
    }

    private void createNotificationChannel(NotificationManagerCompat notificationManager, String channel_id) {
        // in android OREO and above, notification channels are needed to be defined ahead of notifying
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.ongoing_installer_backup_status_notification_name);
            String description = getString(R.string.ongoing_installer_backup_status_notification_desc);
            // Default importance lets the result notification alert, while setSilent keeps the
            // progress notification quiet on the same channel.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channel_id, name, importance);
            channel.setDescription(description);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
