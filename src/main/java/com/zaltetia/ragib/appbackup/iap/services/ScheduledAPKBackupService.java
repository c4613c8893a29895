/*
 * Backs up the installer files of installed apps (single APKs or split packages) from a foreground
 * Android service, doing the work on a background thread for each start request and showing its
 * progress in notifications. Each start request gets a work id that is stored in a static
 * SparseBooleanArray. The backup loops, stopOperation and finalizeTask all share that array, so
 * removing an id stops that task between apps. Mode 0 backs up every app from GlobalAppData, and
 * mode 1 backs up a stored set of package names. After a task is done, backup files whose names do
 * not start with the generated name stem are renamed, and the installer backup database is
 * rebuilt. Once no work ids remain, the service leaves the foreground and stops itself.
 */
package com.zaltetia.ragib.appbackup.iap.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.SparseBooleanArray;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.documentfile.provider.DocumentFile;

import com.google.gson.Gson;
import com.zaltetia.ragib.appbackup.iap.R;
import com.zaltetia.ragib.appbackup.iap.enums.InstallerType;
import com.zaltetia.ragib.appbackup.iap.models.GlobalAppData;
import com.zaltetia.ragib.appbackup.iap.models.InstalledPackageInfo;
import com.zaltetia.ragib.appbackup.iap.models.SourceContainer;
import com.zaltetia.ragib.appbackup.iap.preferences.PreferenceHandler;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;
import com.zaltetia.ragib.appbackup.iap.tools.AndroidFile;
import com.zaltetia.ragib.appbackup.iap.utils._dynamic.BackupDatabase;
import com.zaltetia.ragib.appbackup.iap.utils._dynamic.BackupFilter;
import com.zaltetia.ragib.appbackup.iap.utils._static.BackupUtils;
import com.zaltetia.ragib.appbackup.iap.utils._static.FileNameUtils;
import com.zaltetia.ragib.appbackup.iap.utils._static.InitializerUtils;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ScheduledAPKBackupService extends Service {
    /**
     * Base notification id, set to 40000. The foreground notification uses it directly, and each
     * task's work id is this value plus its startId, so task ids stay apart from the foreground id
     * as long as startId is positive.
     */
    private int NMold;
    private PreferenceHandler preferenceHandler;
    private Gson parser;
    /**
     * All four are prefixed with the package name in onCreate. The high channel carries the
     * persistent foreground notification, the default channel carries per-task progress, group_id
     * groups both kinds together, and pm_tag names the wake lock.
     */
    private String channel_id_h, channel_id_d, group_id, pm_tag;
    private NotificationManagerCompat notificationManager;
    /**
     * Static map from work id to a running flag, shared across threads and guarded by the class
     * monitor. Null means no task is active: finalizeTask nulls it once it is empty, and onCreate
     * only goes foreground when it is null.
     */
    private static SparseBooleanArray life_controller;
    
    public ScheduledAPKBackupService() {
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused by throwing, so the service can only be used through start requests.
        throw new UnsupportedOperationException("Not yet implemented");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        NMold = 40000;
        channel_id_h = String.format("%s.%s", ScheduledAPKBackupService.this.getPackageName(), "ScheduledInstallerBackupNotification.High");
        channel_id_d = String.format("%s.%s", ScheduledAPKBackupService.this.getPackageName(), "ScheduledInstallerBackupNotification.Default");
        group_id = String.format("%s.%s", ScheduledAPKBackupService.this.getPackageName(), "ScheduledInstallerBackupNotificationComponents");
        pm_tag = String.format("%s.%s", ScheduledAPKBackupService.this.getPackageName(), "ScheduledInstallerBackupPowerComponents");
        parser = new Gson();
        preferenceHandler = new PreferenceHandler(this, "app_preferences", Context.MODE_PRIVATE, false);
        
        notificationManager = NotificationManagerCompat.from(this);
        
        // Both channels must exist before any notification below refers to their ids; the helpers
        // do nothing below API 26.
        createHighImportanceNotificationChannel(notificationManager, channel_id_h);
        createDefaultImportanceNotificationChannel(notificationManager, channel_id_d);
        
        // When the map is null, an empty one is created and the service enters the foreground with
        // id NMold. That notification is ongoing and not auto-cancelled, and it stays until
        // finalizeTask calls stopForeground.
        if (life_controller == null) {
            life_controller = new SparseBooleanArray(0);
            startForeground(NMold, new NotificationCompat.Builder(ScheduledAPKBackupService.this, channel_id_h)
                    .setSmallIcon(R.drawable.app_icon_24)
                    .setContentTitle(getString(R.string.performing_scheduled_installer_backup))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.will_be_auto_closed_when_backup_is_complete)))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setGroup(group_id)
                    .setSortKey("0")
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setSilent(false)
                    .build());
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Example: startId 3 gives work id 40003. The same value serves as the map key, the
        // progress notification id and the request code of the stop PendingIntent.
        final int _workId = NMold + startId;
        // Uses the same class monitor as isRunning and stopOperation. The null check is needed
        // because finalizeTask may have cleared the map when an earlier task ended.
        synchronized (ScheduledAPKBackupService.class) {
            if (life_controller == null) {
                life_controller = new SparseBooleanArray(0);
            }
            life_controller.put(_workId, true);
        }
        // Used as the notification sort key, compared as a string, so task notifications within
        // the group order by start time after the foreground one keyed "0".
        final long time_stamp = System.currentTimeMillis();
        
        // The stop action starts ScheduledAPKBackupServiceStopper with this work id. Using the
        // work id as request code keeps each task's PendingIntent distinct, FLAG_ONE_SHOT lets it
        // fire once, and FLAG_IMMUTABLE is only added from API 23, where the flag exists.
        final PendingIntent stopperIntent = PendingIntent.getService(
                ScheduledAPKBackupService.this,
                _workId,
                new Intent(ScheduledAPKBackupService.this, ScheduledAPKBackupServiceStopper.class)
                        .putExtra("workId", _workId),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_ONE_SHOT
        );
        
        // Built on the calling thread and used only later by the worker, for listing backups after
        // the backup loop.
        final BackupFilter backupFilter = new BackupFilter(getApplicationContext(), getPackageManager(), parser);
        
        // onStartCommand returns at once while this thread does all file work, so several start
        // requests can run tasks side by side under different work ids.
        new Thread(new Runnable() {
            @Override
            public void run() {
                PowerManager.WakeLock wl = null;
                final PowerManager pm = (PowerManager) ScheduledAPKBackupService.this.getApplicationContext().getSystemService(POWER_SERVICE);
                if (pm != null) {
                    // A partial wake lock keeps the CPU running while the screen is off, so the
                    // backup is not suspended midway.
                    wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, pm_tag);
                }
                if (wl != null) {
                    // The timeout of 60 * 60 * 1000 = 3,600,000 ms (one hour) releases the lock on
                    // its own if the task runs longer.
                    wl.acquire(60 * 60 * 1000L);
                }
                // start operation
                notificationManager.notify(
                        _workId, new NotificationCompat.Builder(ScheduledAPKBackupService.this, channel_id_d)
                                .setSmallIcon(R.drawable.app_icon_24)
                                .setContentTitle(getString(R.string.initializing_apk_backup_str_))
                                .setProgress(0, 0, true)
                                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                                .setGroup(group_id)
                                .setSortKey(time_stamp + "")
                                .setAutoCancel(false)
                                .setOngoing(true)
                                .setSilent(false)
                                .build()
                );
                
                InitializerUtils.initializeAppData(ScheduledAPKBackupService.this, preferenceHandler, true, false, false, true, true);
                
                // Backups and cleanup run only if a backup location could be set up. Otherwise
                // control jumps to the final block, which still removes the work id and cancels
                // this task's notification.
                if (InitializerUtils.initializeBackupLocation(getApplicationContext(), preferenceHandler)) {
                    // 0 means every installed app and 1 means the stored package set. Any other
                    // value backs up nothing but still runs the post-backup renaming while the
                    // task is running.
                    final int backup_mode = preferenceHandler.getInt("apk_auto_backup_mode_id", 0, false);
                    if (backup_mode == 0) {
                        // do for all
                        final List<InstalledPackageInfo> app_list = new GlobalAppData(getApplicationContext(), preferenceHandler).getAllAppInfoList();
                        // isRunning is checked before each app, so a stop request takes effect
                        // between apps, never during one. For the third of ten apps, the title
                        // shows "( 3 / 10 )" and the bar shows 3 of 10.
                        for (int i = 0; isRunning(_workId) && i < app_list.size(); i++) {
                            notificationManager.notify(
                                    _workId, new NotificationCompat.Builder(ScheduledAPKBackupService.this, channel_id_d)
                                            .setSmallIcon(R.drawable.app_icon_24)
                                            .setContentTitle(
                                                    String.format(Locale.getDefault(), "%s :  %s ( %d / %d )",
                                                            getString(R.string.backing_up), getString(R.string.installers), (i + 1), app_list.size())
                                            )
                                            .setContentText(app_list.get(i).getAppName())
                                            .addAction(R.drawable.cross_icon, getString(R.string.stop_str), stopperIntent)
                                            .setProgress(app_list.size(), i + 1, false)
                                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                                            .setGroup(group_id)
                                            .setSortKey(time_stamp + "")
                                            .setAutoCancel(false)
                                            .setOngoing(true)
                                            .setSilent(true)
                                            .build()
                            );
                            
                            final AndroidFile backup_file;
                            try {
                                // With a plain backup directory, the backup is a regular File in
                                // apk_backup_dir. Otherwise it is created as a document in the
                                // apk_backup_doc_dir tree. Both paths use the same generated file
                                // name, with zeros for the last two arguments.
                                if (RunTimeDataStorage.backup_dir != null) {
                                    
                                    backup_file = new AndroidFile(
                                            getApplicationContext(),
                                            new File(
                                                    RunTimeDataStorage.apk_backup_dir,
                                                    FileNameUtils.getInstallerBackupFileName(app_list.get(i).getAppName(), app_list.get(i).getPackageName(), app_list.get(i).getVersionName(), app_list.get(i).getVersionCode(), app_list.get(i).isSplitPkg(), 0, 0L)
                                            ),
                                            "rw"
                                    );
                                } else {
                                    
                                    // DocumentFile.createFile returns null when it fails, and that
                                    // case is turned into a null backup_file below.
                                    final DocumentFile backup_doc = RunTimeDataStorage.apk_backup_doc_dir.createFile(
                                            "*/*",
                                            FileNameUtils.getInstallerBackupFileName(app_list.get(i).getAppName(), app_list.get(i).getPackageName(), app_list.get(i).getVersionName(),
                                                    app_list.get(i).getVersionCode(), app_list.get(i).isSplitPkg(), 0, 0L)
                                    );
                                    
                                    if (backup_doc != null) {
                                        backup_file = new AndroidFile(
                                                getApplicationContext(),
                                                backup_doc,
                                                "rw",
                                                false
                                        );
                                    } else {
                                        backup_file = null;
                                    }
                                    
                                }
                                
                                // Any failure to create the target skips only this app; continue
                                // still runs i++, so the loop moves on to the next app.
                                if (backup_file == null) {
                                    continue;
                                }
                                
                            } catch (Exception e) {
                                e.printStackTrace();
                                continue;
                            }
                            
                            // Split packages go to backupSplitAPK with the stored compression
                            // mode. Single APKs go to backupAPK, which takes no compression
                            // setting.
                            if (app_list.get(i).isSplitPkg()) {
                                BackupUtils.backupSplitAPK(
                                        getApplicationContext(),
                                        getPackageManager(),
                                        app_list.get(i).getPackageInfo(),
                                        parser,
                                        backup_file,
                                        preferenceHandler.getInt("backup_compression_mode_id", 0, false)
                                );
                            } else {
                                BackupUtils.backupAPK(
                                        getApplicationContext(),
                                        getPackageManager(),
                                        parser,
                                        app_list.get(i).getPackageInfo(),
                                        backup_file
                                );
                            }
                        }
                    } else if (backup_mode == 1) {
                        // do for selected items
                        final Set<String> pkg_list = preferenceHandler.getStringSet("auto_backup_apk_pkg_list", null, false);
                        // If no package set is stored, the iterator stays null and the while loop
                        // below does not run at all.
                        final Iterator<String> itr = pkg_list != null ? pkg_list.iterator() : null;
                        int position = 0;
                        while (isRunning(_workId) && itr != null && itr.hasNext()) {
                            InstalledPackageInfo info;
                            try {
                                // itr.next() is called before any other step, so the iterator
                                // always advances, even when the lookup throws
                                // NameNotFoundException for an app that is no longer installed.
                                final PackageInfo package_info = getPackageManager().getPackageInfo(itr.next(), 0);
                                if (package_info != null) {
                                    info = new InstalledPackageInfo(getApplicationContext(), getPackageManager(), package_info);
                                } else {
                                    info = null;
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                                info = null;
                            }
                            // The position counts every stored name, including missing ones, so
                            // the counter tracks the set. With five names where the second is
                            // uninstalled, the third app shows "( 3 / 5 )" and the missing one
                            // gets no notification.
                            position++;
                            
                            if (info != null) {
                                notificationManager.notify(
                                        _workId, new NotificationCompat.Builder(ScheduledAPKBackupService.this, channel_id_d)
                                                .setSmallIcon(R.drawable.app_icon_24)
                                                .setContentTitle(
                                                        String.format(Locale.getDefault(), "%s :  %s ( %d / %d )",
                                                                getString(R.string.backing_up), getString(R.string.installers), position, pkg_list.size())
                                                )
                                                .setContentText(info.getAppName())
                                                .addAction(R.drawable.cross_icon, getString(R.string.stop_str), stopperIntent)
                                                .setProgress(pkg_list.size(), position, false)
                                                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                                                .setGroup(group_id)
                                                .setSortKey(time_stamp + "")
                                                .setAutoCancel(false)
                                                .setOngoing(true)
                                                .setSilent(true)
                                                .build()
                                );
                                
                                final AndroidFile backup_file;
                                try {
                                    if (RunTimeDataStorage.backup_dir != null) {
                                        
                                        backup_file = new AndroidFile(
                                                getApplicationContext(),
                                                new File(
                                                        RunTimeDataStorage.apk_backup_dir,
                                                        FileNameUtils.getInstallerBackupFileName(info.getAppName(), info.getPackageName(), info.getVersionName(), info.getVersionCode(), info.isSplitPkg(), 0, 0L)
                                                ),
                                                "rw"
                                        );
                                    } else {
                                        
                                        final DocumentFile backup_doc = RunTimeDataStorage.apk_backup_doc_dir.createFile(
                                                "*/*",
                                                FileNameUtils.getInstallerBackupFileName(info.getAppName(), info.getPackageName(), info.getVersionName(), info.getVersionCode(), info.isSplitPkg(), 0, 0L)
                                        );
                                        
                                        if (backup_doc != null) {
                                            backup_file = new AndroidFile(
                                                    getApplicationContext(),
                                                    backup_doc,
                                                    "rw",
                                                    false
                                            );
                                        } else {
                                            backup_file = null;
                                        }
                                        
                                    }
                                    
                                    // This continue goes back to the while condition. Because the
                                    // iterator and position have already advanced, a failed
                                    // package cannot make the loop repeat.
                                    if (backup_file == null) {
                                        continue;
                                    }
                                    
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    continue;
                                }
                                
                                if (info.isSplitPkg()) {
                                    BackupUtils.backupSplitAPK(
                                            getApplicationContext(),
                                            getPackageManager(),
                                            info.getPackageInfo(),
                                            parser,
                                            backup_file,
                                            preferenceHandler.getInt("backup_compression_mode_id", 0, false)
                                    );
                                } else {
                                    BackupUtils.backupAPK(
                                            getApplicationContext(),
                                            getPackageManager(),
                                            parser,
                                            info.getPackageInfo(),
                                            backup_file
                                    );
                                }
                            }
                        }
                    }
                    
                    // do Post-Backup operations
                    int pos;
                    // Post-backup work is skipped if the task was stopped, and control goes
                    // straight to the final cleanup.
                    if (isRunning(_workId)) {
                        
                        notificationManager.notify(
                                _workId, new NotificationCompat.Builder(ScheduledAPKBackupService.this, channel_id_d)
                                        .setSmallIcon(R.drawable.app_icon_24)
                                        .setContentTitle(getString(R.string.performing_post_backup_cleanup_))
                                        .addAction(R.drawable.cross_icon, getString(R.string.stop_str), stopperIntent)
                                        .setProgress(0, 0, true)
                                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                                        .setGroup(group_id)
                                        .setSortKey(time_stamp + "")
                                        .setAutoCancel(false)
                                        .setOngoing(true)
                                        .setSilent(true)
                                        .build()
                        );
                        
                        final List<SourceContainer> container_list = backupFilter.getFilteredContainerList(preferenceHandler, null, true);
                        
                        // Each listed backup is checked against the name the generator would give
                        // it now, with the split flag false for APK and true for SAPK. If the
                        // generator returns "N.apk", the stem is "N", and any file whose name does
                        // not start with "N" is renamed to "N.apk".
                        for (pos = 0; pos < container_list.size(); pos++) {
                            String old_name;
                            // Containers of any other source type match neither case and are left
                            // unchanged.
                            switch (container_list.get(pos).getSrcType()) {
                                case TYPE_APK:
                                    old_name = FileNameUtils.getInstallerBackupFileName(
                                            container_list.get(pos).getAppName(),
                                            container_list.get(pos).getPackageName(),
                                            container_list.get(pos).getVersionName(),
                                            container_list.get(pos).getVersionCode(),
                                            false,
                                            0,
                                            0
                                    );
                                    // Cutting at lastIndexOf(".apk") requires the generated name
                                    // to contain that extension; otherwise substring gets -1 and
                                    // throws.
                                    if (!container_list.get(pos).getSrc().getName().startsWith(old_name.substring(0, old_name.lastIndexOf(".apk")))) {
                                        container_list.get(pos).getSrc().renameTo(old_name);
                                    }
                                    break;
                                case TYPE_SAPK:
                                    old_name = FileNameUtils.getInstallerBackupFileName(
                                            container_list.get(pos).getAppName(),
                                            container_list.get(pos).getPackageName(),
                                            container_list.get(pos).getVersionName(),
                                            container_list.get(pos).getVersionCode(),
                                            true,
                                            0,
                                            0
                                    );
                                    if (!container_list.get(pos).getSrc().getName().startsWith(old_name.substring(0, old_name.lastIndexOf(".sapk")))) {
                                        container_list.get(pos).getSrc().renameTo(old_name);
                                    }
                                    break;
                            }
                        }
                        
                        // Replaces the global installer backup database with the list just
                        // processed, so later readers see the entries after renaming.
                        RunTimeDataStorage.installer_backup_database = new BackupDatabase(container_list, InstallerType.TYPE_APK);
                    }
                }
                
                // Removing this id and checking for an empty map happen under one lock. That way a
                // new start request cannot add its id between finalizeTask's emptiness check and
                // its clearing of the map. Deleting an id that stopOperation already removed does
                // nothing.
                synchronized (ScheduledAPKBackupService.class) {
                    if (life_controller != null) {
                        life_controller.delete(_workId);
                    }
                    finalizeTask(_workId, null);
                }
                
                // isHeld is checked because the one-hour timeout may already have released the
                // lock.
                if (wl != null && wl.isHeld()) {
                    wl.release();
                }
            }
        }).start();
        
        // START_NOT_STICKY means the system does not recreate the service after killing its
        // process, so an interrupted task is not resumed.
        return START_NOT_STICKY;
    }
    
    /**
     * With a notification, this replaces the task's progress notification; with null, as called in
     * this class, it cancels it. When the map is empty it nulls the map, removes the foreground
     * notification (true) and stops the service. The caller must hold the class monitor.
     */
    private void finalizeTask(int _workId, Notification notification) {
        if (notification != null) {
            notificationManager.notify(
                    _workId,
                    notification
            );
        } else {
            notificationManager.cancel(_workId);
        }
        
        if (life_controller != null && life_controller.size() == 0) {
            life_controller = null;
            stopForeground(true);
            stopSelf();
        }
    }
    
    /**
     * Used for the foreground notification, at high importance. It shares its name and description
     * with the default channel and differs only in importance. Below API 26 nothing is created,
     * and NotificationCompat ignores the channel id there.
     */
    private void createHighImportanceNotificationChannel(NotificationManagerCompat notificationManager, String channel_id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(
                    channel_id,
                    getString(R.string.scheduled_apk_backup_service_notification_channel_name),
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription(getString(R.string.scheduled_apk_backup_service_notification_channel_desc));
            notificationManager.createNotificationChannel(channel);
        }
    }
    
    /**
     * Used for each task's progress and cleanup notifications. Posting to channel_id_d depends on
     * this channel having been created in onCreate.
     */
    private void createDefaultImportanceNotificationChannel(NotificationManagerCompat notificationManager, String channel_id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(
                    channel_id,
                    getString(R.string.scheduled_apk_backup_service_notification_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            channel.setDescription(getString(R.string.scheduled_apk_backup_service_notification_channel_desc));
            notificationManager.createNotificationChannel(channel);
        }
    }
    
    /**
     * Returns the live static map itself, not a copy, and may return null when no task is active.
     * Changes made through it bypass the class lock unless the caller takes it.
     */
    public static SparseBooleanArray getLifeController() {
        return life_controller;
    }
    
    /**
     * Static synchronized, so it locks the same class monitor as the other accessors.
     * SparseBooleanArray.get returns false for a missing key, so a deleted id reads as stopped.
     */
    private static synchronized boolean isRunning(int workId) {
        return life_controller != null && life_controller.get(workId);
    }
    
    /**
     * Only removes the id: the worker notices at its next isRunning check, then skips the
     * remaining apps and the renaming and finalizes itself. This method neither cancels
     * notifications nor stops the service.
     */
    public static void stopOperation(int task_id) {
        synchronized (ScheduledAPKBackupService.class) {
            if (ScheduledAPKBackupService.life_controller != null) {
                ScheduledAPKBackupService.life_controller.delete(task_id);
            }
        }
    }
}
