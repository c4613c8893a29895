/*
 * Runs scheduled backups of apps' external data as a foreground service, with one worker thread
 * per start command. Each start registers a work id in the static lifeController map under the
 * class lock. The worker backs up either every installed app or a saved package list, and it
 * checks that map before each app so stopOperation can end the job between apps. After a run that
 * was not stopped, the worker renames bundles whose names do not start with their regenerated
 * prefix, then replaces the shared external-data backup database in RunTimeDataStorage. When the
 * last work id is removed, finalizeTask takes down the foreground notification and stops the
 * service.
 */
package com.zaltetia.ragib.appbackup.iap.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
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
import com.zaltetia.ragib.appbackup.iap.enums.DataPackType;
import com.zaltetia.ragib.appbackup.iap.models.DataPackContainer;
import com.zaltetia.ragib.appbackup.iap.models.GlobalAppData;
import com.zaltetia.ragib.appbackup.iap.models.InstalledPackageInfo;
import com.zaltetia.ragib.appbackup.iap.preferences.PreferenceHandler;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;
import com.zaltetia.ragib.appbackup.iap.shell.Shell;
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

/**
 * A started-only service in which each onStartCommand call becomes an independent job. The job's
 * work id is also its notification id and the request code of its stop PendingIntent, so
 * concurrent jobs neither overwrite each other's progress notification nor reuse each other's stop
 * action.
 */
public class ScheduledExternalDataBackupService extends Service
{
    /**
     * Created in onCreate and shared by the main thread and every worker thread to post, update
     * and cancel the per-job notifications.
     */
    private NotificationManagerCompat notificationManager;
    private PreferenceHandler preferenceHandler;
    /**
     * The high-importance channel carries only the foreground notification, and the default
     * channel carries the per-job progress. group_id bundles both kinds together, and pm_tag
     * labels the worker wake locks. All are prefixed with the package name in onCreate.
     */
    private String channel_id_h,channel_id_d,group_id,pm_tag;
    private Gson parser;
    /**
     * Set to 50000 in onCreate. It is the foreground notification id and the base for work ids,
     * and startId begins at 1, so work ids start at 50001 and never reuse the foreground id.
     */
    private int NMold;
    /**
     * Maps work id to true for each job that may keep running, and null means no job lifecycle is
     * active. It is static so stopOperation can reach it without an instance. Every read and write
     * goes through the class monitor, the same lock that static synchronized isRunning takes.
     */
    private static SparseBooleanArray lifeController;

    public ScheduledExternalDataBackupService() {}

    @Override
    public IBinder onBind(Intent intent)
    {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Runs once per service instance before the first onStartCommand. It builds the ids and
     * helpers the workers use and creates both channels before any notification is posted to them.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        NMold = 50000;
        channel_id_h = String.format("%s.%s",getPackageName(),"ScheduledExtDataBackupNotification.High");
        channel_id_d = String.format("%s.%s",getPackageName(),"ScheduledExtDataBackupNotification.Default");
        group_id = String.format("%s.%s",getPackageName(),"ScheduledExtDataBackupNotificationComponents");
        pm_tag = String.format("%s.%s",getPackageName(),"ScheduledExtDataBackupPowerComponents");
        parser = new Gson();
        preferenceHandler = new PreferenceHandler(this,"app_preferences",0,false);
        notificationManager = NotificationManagerCompat.from(this);
        // Both channels are created on each onCreate. On API 26 and up, re-creating an existing
        // channel id does not change the importance the user already has, and below 26 these
        // helpers do nothing and NotificationCompat ignores the channel id.
        createHighImportanceNotificationChannel(notificationManager,channel_id_h);
        createDefaultImportanceNotificationChannel(notificationManager,channel_id_d);
        // Only a null controller starts the foreground notification. If an earlier instance left a
        // non-empty map behind, startForeground is skipped here, and onStartCommand just reuses or
        // recreates the map.
        if (lifeController == null) {
            lifeController = new SparseBooleanArray(0);
            // The sort key "0" is compared as a string against the job notifications' millisecond
            // timestamps, so it sorts ahead of them within group_id. Ongoing and not auto-cancel
            // keep it visible until stopForeground in finalizeTask removes it.
            startForeground(
                    NMold,
                    new NotificationCompat.Builder(this,channel_id_h)
                            .setSmallIcon(R.drawable.app_icon_24)
                            .setContentTitle(getString(R.string.performing_scheduled_ext_data_backup))
                            .setStyle(
                                    new NotificationCompat.BigTextStyle()
                                            .bigText(getString(R.string.will_be_auto_closed_when_backup_is_complete))
                            )
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setGroup(group_id)
                            .setSortKey("0")
                            .setAutoCancel(false)
                            .setOngoing(true)
                            .setSilent(false)
                            .build()
            );
        }
    }

    /**
     * Registers the job, builds its stop action, and hands all real work to a new thread so the
     * main thread returns at once. Several calls may overlap, and each gets its own thread and
     * work id.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // For example, the third start of this instance has startId 3, which gives workId 50003.
        // That value serves as the notification id, the controller key and the PendingIntent
        // request code.
        final int workId = NMold + startId;
        // The map is registered under the class lock before the thread starts, so isRunning is
        // already true for the first loop check. The map is recreated if finalizeTask nulled it
        // between onCreate and this call.
        synchronized (ScheduledExternalDataBackupService.class) {
            if (lifeController == null) {
                lifeController = new SparseBooleanArray(0);
            }
            lifeController.put(workId,true);
        }
        // Captured once so every notification of this job shares one sort key, which orders
        // concurrent jobs by start time within the group.
        final long time_stamp = System.currentTimeMillis();
        // The distinct request code (workId) keeps this PendingIntent from matching and replacing
        // another job's. FLAG_ONE_SHOT lets the stop action fire once, and FLAG_IMMUTABLE exists
        // only from API 23, so older versions get ONE_SHOT alone.
        final PendingIntent stopper_intent =
                PendingIntent.getService(
                        this,
                        workId,
                        new Intent(this,ExternalDataBackupServiceStopper.class).putExtra("workId",workId),
                        Build.VERSION.SDK_INT >= 23 ?
                                (PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE)
                                : PendingIntent.FLAG_ONE_SHOT
                );
        // Built on the main thread with the application context and the shared Gson, and used only
        // in post-backup cleanup on the worker thread.
        final BackupFilter filter = new BackupFilter(this.getApplicationContext(),this.getPackageManager(),this.parser);
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        // Declared outside the try so the finally block can release it whether the
                        // job finishes, is stopped or throws.
                        PowerManager.WakeLock wakeLock = null;
                        try
                        {
                            PowerManager pm =(PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
                            if (pm != null) {
                                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,pm_tag);
                            }
                            if (wakeLock != null) {
                                // The timeout is 1000 * 60 * 60 = 3,600,000 ms, one hour, after
                                // which the lock releases itself even if the job is still running.
                                // A null PowerManager leaves the job running without a wake lock.
                                wakeLock.acquire(1000 * 60 * 60);
                            }
                            // This indeterminate, non-silent notification posts under this job's
                            // workId, and the later progress updates replace it under the same id.
                            notificationManager.notify(
                                    workId,
                                    new NotificationCompat.Builder(ScheduledExternalDataBackupService.this,channel_id_d)
                                            .setSmallIcon(R.drawable.app_icon_24)
                                            .setContentTitle(getString(R.string.initializing_external_data_backup_str))
                                            .setProgress(0,0,true)
                                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                                            .setGroup(group_id)
                                            .setSortKey(time_stamp+"")
                                            .setAutoCancel(false)
                                            .setOngoing(true)
                                            .setSilent(false)
                                            .build()
                            );
                            // Root is only required from API 30 onwards
                            if (Build.VERSION.SDK_INT >= 30 ? Shell.SU.available() : true) {
                                InitializerUtils.initializeAppData(ScheduledExternalDataBackupService.this,preferenceHandler,true,false,false,true,true);
                                // If no backup location can be set up, the job ends with no
                                // backups and no cleanup, again through the finally block.
                                if (InitializerUtils.initializeBackupLocation(getApplicationContext(),preferenceHandler)) {
                                    // The defaults mean that with no saved preferences the job
                                    // uses mode 0 (all apps), compression mode 0, no encryption,
                                    // installer, OBB and media included, and both cache options
                                    // excluded.
                                    String security_code_hash = preferenceHandler.getString("security_code_hash_data",null,false);
                                    int auto_backup_mode_id = preferenceHandler.getInt("ext_data_auto_backup_mode_id",0,false);
                                    int backup_compression_mode_id = preferenceHandler.getInt("backup_compression_mode_id",0,false);
                                    boolean ext_data_include_encryption_flag = preferenceHandler.getBoolean("ext_data_encryption_flag",false,false);
                                    // This value depends only on the API level and is passed
                                    // separately from the user's include_obb_flag preference.
                                    boolean include_obb = Build.VERSION.SDK_INT >= 30;
                                    boolean include_installer_flag = preferenceHandler.getBoolean("ext_data_backup_include_installer_flag",true,false);
                                    boolean include_ext_cache_flag = preferenceHandler.getBoolean("ext_data_backup_include_ext_cache_flag",false,false);
                                    boolean include_obb_flag = preferenceHandler.getBoolean("ext_data_backup_include_obb_flag",true,false);
                                    boolean include_media_flag = preferenceHandler.getBoolean("ext_data_backup_include_media_flag",true,false);
                                    boolean include_ext_cache_storage_flag = preferenceHandler.getBoolean("ext_data_backup_include_storage_secondary_external_flag",false,false);
                                    // Mode 0 backs up every app from GlobalAppData and mode 1 the
                                    // saved package list. Any other id backs up nothing but still
                                    // runs the cleanup below.
                                    if (auto_backup_mode_id == 0) {
                                        List<InstalledPackageInfo> appInfoList = new GlobalAppData(getApplicationContext(),preferenceHandler).getAllAppInfoList();
                                        // The stop check runs only before each app starts, so
                                        // stopOperation takes effect after the current
                                        // backupBundle call returns. If the list is empty, no
                                        // backup runs and cleanup follows directly.
                                        for (int i = 0 ; isRunning(workId) && i < appInfoList.size() ; i++) {
                                            // Each update replaces the same workId notification
                                            // with silent progress. For example, the 3rd of 10
                                            // apps shows "( 3 / 10 )" with the bar at 3 of 10, and
                                            // the stop action carries this job's PendingIntent.
                                            notificationManager.notify(
                                                    workId,
                                                    new NotificationCompat.Builder(ScheduledExternalDataBackupService.this,channel_id_d)
                                                            .setSmallIcon(R.drawable.app_icon_24)
                                                            .setContentTitle(
                                                                    String.format(
                                                                            Locale.getDefault(),
                                                                            "%s :  %s ( %d / %d )",
                                                                            getString(R.string.backing_up),
                                                                            getString(R.string.ext_data),
                                                                            i + 1,
                                                                            appInfoList.size()
                                                                    )
                                                            )
                                                            .setContentText(appInfoList.get(i).getAppName())
                                                            .addAction(R.drawable.cross_icon,getString(R.string.stop_str),stopper_intent)
                                                            .setProgress(appInfoList.size(),i+1,false)
                                                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                                                            .setGroup(group_id)
                                                            .setSortKey(time_stamp+"")
                                                            .setAutoCancel(false)
                                                            .setOngoing(true)
                                                            .setSilent(true)
                                                            .build()
                                            );
                                            AndroidFile file = null;
                                            try
                                            {
                                                // The branch is chosen by whether backup_dir is set.
                                                // When it is set, the file is created under
                                                // ext_bundle_backup_dir; otherwise the
                                                // storage-access document tree is used. Each file
                                                // name embeds the current time, so a repeated run
                                                // makes a new file.
                                                if (RunTimeDataStorage.backup_dir != null) {
                                                    file = new AndroidFile(
                                                            getApplicationContext(),
                                                            new File(
                                                                    RunTimeDataStorage.ext_bundle_backup_dir,
                                                                    FileNameUtils.getDataBackupFileName(
                                                                            getApplicationContext(),
                                                                            appInfoList.get(i),
                                                                            DataPackType.TYPE_EXTERNAL_DATA,
                                                                            System.currentTimeMillis(),
                                                                            RunTimeDataStorage.preferenceHandler.getBoolean("ext_data_backup_include_installer_flag",true,false)
                                                                    )
                                                            ),
                                                            "rw"
                                                    );
                                                }
                                                else {
                                                    DocumentFile doc = RunTimeDataStorage.ext_bundle_backup_doc_dir
                                                            .createFile(
                                                                    "*/*",
                                                                    FileNameUtils.getDataBackupFileName(
                                                                            getApplicationContext(),
                                                                            appInfoList.get(i),
                                                                            DataPackType.TYPE_EXTERNAL_DATA,
                                                                            System.currentTimeMillis(),
                                                                            RunTimeDataStorage.preferenceHandler.getBoolean("ext_data_backup_include_installer_flag",true,false)
                                                                    )
                                                            );
                                                    if (doc != null) {
                                                        file = new AndroidFile(getApplicationContext(),doc,"rw",false);
                                                    }
                                                }
                                                // Inside the for loop, continue still runs i++, so
                                                // an app whose output cannot be created is skipped
                                                // and the count moves on to the next app.
                                                if (file == null) {
                                                    continue;
                                                }
                                            }
                                            catch (Exception e)
                                            {
                                                // Any exception while naming or opening the output
                                                // skips only this app, and the job carries on with
                                                // the next one.
                                                e.printStackTrace();
                                                continue;
                                            }
                                            // Both modes pass the same fixed options, with only
                                            // the package and output file differing. The
                                            // encryption key is the decimal text of
                                            // String.hashCode of the stored hash, which may be
                                            // negative, and it is null when no hash is stored or
                                            // encryption is off.
                                            BackupUtils.backupBundle(
                                                    getApplicationContext(),
                                                    getPackageManager(),
                                                    appInfoList.get(i).getPackageInfo(),
                                                    parser,
                                                    RunTimeDataStorage.getRunTimeExtBundleCacheDir(ScheduledExternalDataBackupService.this.getApplicationContext()),
                                                    file,
                                                    DataPackType.TYPE_EXTERNAL_DATA,
                                                    security_code_hash != null && ext_data_include_encryption_flag ? Integer.toString(security_code_hash.hashCode()) : null,
                                                    backup_compression_mode_id,
                                                    include_installer_flag,
                                                    false,
                                                    false,
                                                    true,
                                                    include_ext_cache_flag,
                                                    include_obb_flag,
                                                    include_media_flag,
                                                    true,
                                                    include_ext_cache_storage_flag,
                                                    include_obb
                                            );
                                        }
                                    }
                                    else if (auto_backup_mode_id == 1) {
                                        // The stored set holds package names. A missing set leaves
                                        // iterator null, so the loop never runs and the job goes
                                        // straight to cleanup.
                                        Set<String> appInfoSet = preferenceHandler.getStringSet("auto_backup_ext_data_pkg_list",null,false);
                                        Iterator<String> iterator = appInfoSet != null ? appInfoSet.iterator() : null;
                                        int position = 0;
                                        while (isRunning(workId) && iterator != null && iterator.hasNext()) {
                                            // position is increased before the package is looked
                                            // up, so a package that is no longer installed still
                                            // uses a number. Later apps then show counts such as 3
                                            // of 5 with 2 never shown.
                                            position++;
                                            InstalledPackageInfo info = null;
                                            try
                                            {
                                                // GET_PERMISSIONS and GET_META_DATA are requested so
                                                // InstalledPackageInfo and backupBundle have
                                                // permission and metadata fields to read.
                                                info = new InstalledPackageInfo(
                                                        getApplicationContext(),
                                                        getPackageManager(),
                                                        getPackageManager().getPackageInfo(iterator.next(),PackageManager.GET_PERMISSIONS | PackageManager.GET_META_DATA)
                                                );
                                            }
                                            catch (PackageManager.NameNotFoundException e)
                                            {
                                                // An uninstalled package leaves info null, and the
                                                // check below then skips it without posting a
                                                // notification.
                                                e.printStackTrace();
                                            }
                                            if (info != null) {
                                                notificationManager.notify(
                                                        workId,
                                                        new NotificationCompat.Builder(ScheduledExternalDataBackupService.this,channel_id_d)
                                                                .setSmallIcon(R.drawable.app_icon_24)
                                                                .setContentTitle(
                                                                        String.format(
                                                                                Locale.getDefault(),
                                                                                "%s :  %s ( %d / %d )",
                                                                                getString(R.string.backing_up),
                                                                                getString(R.string.ext_data),
                                                                                position,
                                                                                appInfoSet.size()
                                                                        )
                                                                )
                                                                .setContentText(info.getAppName())
                                                                .addAction(R.drawable.cross_icon,getString(R.string.stop_str),stopper_intent)
                                                                .setProgress(appInfoSet.size(),position,false)
                                                                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                                                                .setGroup(group_id)
                                                                .setSortKey(time_stamp+"")
                                                                .setAutoCancel(false)
                                                                .setOngoing(true)
                                                                .setSilent(true)
                                                                .build()
                                                );
                                                AndroidFile file = null;
                                                try
                                                {
                                                    if (RunTimeDataStorage.backup_dir != null) {
                                                        file = new AndroidFile(
                                                                getApplicationContext(),
                                                                new File(
                                                                        RunTimeDataStorage.ext_bundle_backup_dir,
                                                                        FileNameUtils.getDataBackupFileName(
                                                                                getApplicationContext(),
                                                                                info,
                                                                                DataPackType.TYPE_EXTERNAL_DATA,
                                                                                System.currentTimeMillis(),
                                                                                RunTimeDataStorage.preferenceHandler.getBoolean("ext_data_backup_include_installer_flag",true,false)
                                                                        )
                                                                ),
                                                                "rw"
                                                        );
                                                    }
                                                    else {
                                                        DocumentFile doc =
                                                                RunTimeDataStorage.ext_bundle_backup_doc_dir
                                                                        .createFile(
                                                                                "*/*",
                                                                                FileNameUtils.getDataBackupFileName(
                                                                                        getApplicationContext(),
                                                                                        info,
                                                                                        DataPackType.TYPE_EXTERNAL_DATA,
                                                                                        System.currentTimeMillis(),
                                                                                        RunTimeDataStorage.preferenceHandler.getBoolean("ext_data_backup_include_installer_flag",true,false)
                                                                                )
                                                                        );
                                                        if (doc != null) {
                                                            file = new AndroidFile(getApplicationContext(),doc,"rw",false);
                                                        }
                                                    }
                                                    // In this while loop, continue goes back to the stop
                                                    // and hasNext checks; position has already been
                                                    // counted for this package.
                                                    if (file == null) {
                                                        continue;
                                                    }
                                                }
                                                catch (Exception e)
                                                {
                                                    e.printStackTrace();
                                                    continue;
                                                }
                                                // This call is the same as in mode 0 but takes the
                                                // resolved info from the stored package name.
                                                BackupUtils.backupBundle(
                                                        getApplicationContext(),
                                                        getPackageManager(),
                                                        info.getPackageInfo(),
                                                        parser,
                                                        RunTimeDataStorage.getRunTimeExtBundleCacheDir(ScheduledExternalDataBackupService.this.getApplicationContext()),
                                                        file,
                                                        DataPackType.TYPE_EXTERNAL_DATA,
                                                        security_code_hash != null && ext_data_include_encryption_flag ? Integer.toString(security_code_hash.hashCode()) : null,
                                                        backup_compression_mode_id,
                                                        include_installer_flag,
                                                        false,
                                                        false,
                                                        true,
                                                        include_ext_cache_flag,
                                                        include_obb_flag,
                                                        include_media_flag,
                                                        true,
                                                        include_ext_cache_storage_flag,
                                                        include_obb
                                                );
                                            }
                                        }
                                    }
                                    // Cleanup runs only if the job was not stopped, so a stopped
                                    // job leaves the bundle names and the shared database as they
                                    // were.
                                    if (isRunning(workId)) {
                                        notificationManager.notify(
                                                workId,
                                                new NotificationCompat.Builder(ScheduledExternalDataBackupService.this,channel_id_d)
                                                        .setSmallIcon(R.drawable.app_icon_24)
                                                        .setContentTitle(getString(R.string.performing_post_backup_cleanup_))
                                                        .addAction(R.drawable.cross_icon,getString(R.string.stop_str),stopper_intent)
                                                        .setProgress(0,0,true)
                                                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                                                        .setGroup(group_id)
                                                        .setSortKey(time_stamp+"")
                                                        .setAutoCancel(false)
                                                        .setOngoing(true)
                                                        .setSilent(true)
                                                        .build()
                                        );
                                        // Lists every external-data bundle now in the backup
                                        // location, including ones from earlier runs, and not only
                                        // the files this job just wrote.
                                        List<DataPackContainer> bundleList = filter.getFilteredExtBundleList(preferenceHandler,null,true);
                                        for (int i = 0 ; i < bundleList.size() ; ++i) {
                                            switch (bundleList.get(i).getDataPackType()) {
                                                case TYPE_EXTERNAL_DATA: {
                                                    // The name is regenerated from the bundle's own
                                                    // data, so a bundle whose source name no longer
                                                    // starts with the expected prefix is renamed to
                                                    // match. The name must contain at least two "-"
                                                    // separators, because otherwise lastIndexOf returns
                                                    // -1 and substring throws.
                                                    String filename = FileNameUtils.getDataBackupFileName(getApplicationContext(),bundleList.get(i));
                                                    // Strip the last two "-" separated segments to get the name prefix
                                                    String prefix = filename.substring(0,filename.lastIndexOf("-"));
                                                    // For example, a name of the form "a-b-c-d" gives
                                                    // "a-b-c" after the first cut and "a-b" after the
                                                    // second, and "a-b" is the prefix compared.
                                                    prefix = prefix.substring(0,prefix.lastIndexOf("-"));
                                                    if (!bundleList.get(i).getSrc().getName().startsWith(prefix)) {
                                                        bundleList.get(i).getSrc().renameTo(filename);
                                                    }
                                                }
                                                break;
                                                // Bundles of other pack types are left unchanged.
                                                default: {
                                                }
                                                break;
                                            }
                                        }
                                        // Replaces the shared database with one built from this
                                        // job's bundle list. That happens only at the end of a
                                        // cleanup that ran, never after a stop or a failed setup.
                                        RunTimeDataStorage.ext_data_backup_database = new BackupDatabase(bundleList,DataPackType.TYPE_EXTERNAL_DATA);
                                    }
                                }
                            }
                        }
                        catch (Throwable th) {
                            // Any error still passes through the finally block first, so the job
                            // is deregistered and the wake lock released before the thread dies.
                            throw th;
                        }
                        finally {
                            // The work id is deleted before finalizeTask so its size check no
                            // longer counts this job. The deletion also covers normal completion,
                            // because stopOperation removes the id only when a stop is asked for.
                            synchronized (ScheduledExternalDataBackupService.class) {
                                if (lifeController != null) {
                                    lifeController.delete(workId);
                                }
                                finalizeTask(workId,null);
                            }
                            // isHeld guards the release, since the one-hour timeout may already
                            // have released the lock, and releasing an unheld wake lock throws.
                            if (wakeLock != null && wakeLock.isHeld()) {
                                wakeLock.release();
                            }
                        }
                    }
                }
        ).start();
        // START_NOT_STICKY stops the system from recreating the service with a null intent after
        // it is killed, so an interrupted job is not resumed.
        return Service.START_NOT_STICKY;
    }

    /**
     * Posts a final notification when one is given, or cancels the job's notification when it is
     * null (the only way the worker calls it). The last job to finish tears down the service.
     */
    private void finalizeTask(int not_id, Notification notification) {
        if (notification != null) {
            notificationManager.notify(not_id,notification);
        }
        else {
            notificationManager.cancel(not_id);
        }
        synchronized (ScheduledExternalDataBackupService.class) {
            // Setting the map to null is what lets the next onCreate start the foreground
            // notification again. A new start that registered under the lock first keeps the size
            // above zero and the service alive.
            if (lifeController != null && lifeController.size() == 0) {
                lifeController = null;
                // stopForeground(true) removes the foreground notification with id 50000.
                stopForeground(true);
                stopSelf();
            }
        }
    }

    /**
     * This helper and the one below differ only in importance; they share the same name and
     * description strings.
     */
    private void createHighImportanceNotificationChannel(NotificationManagerCompat notificationManager, String channel_id) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(
                    channel_id,
                    getString(R.string.external_data_backup_service_notification_channel_name),
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription(getString(R.string.external_data_backup_service_notification_channel_desc));
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void createDefaultImportanceNotificationChannel(NotificationManagerCompat notificationManager, String channel_id) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(
                    channel_id,
                    getString(R.string.external_data_backup_service_notification_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            channel.setDescription(getString(R.string.external_data_backup_service_notification_channel_desc));
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Returns the live shared map, not a copy, so a caller that reads it outside the class lock
     * can see it change or become null.
     */
    public static SparseBooleanArray getLifeController() {
        return lifeController;
    }

    /**
     * The static synchronized method locks the same class monitor as the blocks above.
     * SparseBooleanArray.get returns false for a missing key, so a deleted or never-registered
     * work id reads as not running.
     */
    private static synchronized boolean isRunning(int workId) {
        return lifeController != null && lifeController.get(workId);
    }

    /**
     * Deleting a work id that is absent does nothing, so repeated stops are harmless. The job
     * notices the stop at its next isRunning check, and its finally block then runs the normal
     * teardown.
     */
    public static void stopOperation(int workId) {
        synchronized (ScheduledExternalDataBackupService.class) {
            if (lifeController != null) {
                lifeController.delete(workId);
            }
        }
    }

}
