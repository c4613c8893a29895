/*
 * Runs a scheduled backup of complete app data as a started foreground service, working through
 * either every installed app or a saved package set. Each start request gets its own worker
 * thread, a work id and a progress notification. All jobs share the static lifeController map. A
 * job runs while its id maps to true, and stopOperation removes the id so the loops end. When the
 * last job finishes, finalizeTask leaves the foreground state and stops the service. After the
 * backups, a cleanup pass renames stray bundle files and rebuilds the cached full-data backup
 * database.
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
 * Supports only the started model: one instance can carry several overlapping jobs, each keyed by
 * a work id, and it stays in the foreground until the shared map is emptied.
 */
public class ScheduledCompleteDataBackupService extends Service {
    
    /**
     * Set to 60000 in onCreate; the foreground placeholder uses it directly, and each job's
     * notification id is this value plus the start id.
     */
    private int baseNotificationId;
    private String channelIdHigh;
    private String channelIdDefault;
    private String groupId;
    /**
     * Tag used for each job's partial wake lock; every job builds its own lock under this same
     * tag.
     */
    private String powerTag;

    private PreferenceHandler preferenceHandler;
    private NotificationManagerCompat notificationManager;
    
    /**
     * One Gson instance is shared by every job thread and is passed both to BackupFilter and to
     * each BackupUtils.backupBundle call.
     */
    private Gson parser;

    /**
     * Shared across instances and threads, keyed by work id. A true entry means that job may keep
     * going. Null means no service run is active. Every change to it outside onCreate happens
     * while holding the class lock, which is also the lock isRunning takes.
     */
    private static SparseBooleanArray lifeController;
    
    
    /**
     * Binding is refused, so clients can only reach this service through startService-style
     * intents.
     */
    @Override
    public IBinder onBind (Intent intent) {
        throw new UnsupportedOperationException ("Not yet implemented");
    }
    
    /**
     * Sets up ids, preferences and both notification channels, then enters the foreground only if
     * the shared map is null, which means no earlier run is still live.
     */
    @Override
    public void onCreate () {
    
        super.onCreate ();
    
        // Job notification ids are this base plus the start id, for example 60000 + 3 = 60003.
        // Start ids begin at 1, so a job's notification never replaces the foreground placeholder
        // posted under the bare base.
        baseNotificationId = 60000;
        
        // Both channel ids are prefixed with the app's package name; the high channel carries the
        // foreground placeholder and the default channel carries per-job progress.
        channelIdHigh = String.format ("%s.%s", getPackageName (), "ScheduledFullDataBackupNotification.High");
        channelIdDefault = String.format ("%s.%s", getPackageName (), "ScheduledFullDataBackupNotification.Default");
        
        groupId = String.format ("%s.%s", getPackageName (), "ScheduledFullDataBackupNotificationComponents");
        powerTag = String.format ("%s.%s", getPackageName (), "ScheduledFullDataBackupPowerComponents");
        
        this.parser = new Gson ();
        
        preferenceHandler = new PreferenceHandler (this, "app_preferences", Context.MODE_PRIVATE, false);
    
        notificationManager = NotificationManagerCompat.from (this);
    
        createHighImportanceNotificationChannel (notificationManager, channelIdHigh);
        createDefaultImportanceNotificationChannel (notificationManager, channelIdDefault);
        
        // The map is created here before startForeground, so the onStartCommand that follows finds
        // it ready. A second onCreate while jobs are still registered skips the placeholder.
        if (lifeController == null) {
            
            lifeController = new SparseBooleanArray (0);
            
            Notification stubNotification = new NotificationCompat.Builder (this, channelIdHigh)
                .setSmallIcon (R.drawable.app_icon_24)
                .setContentTitle (getString (R.string.performing_scheduled_comp_data_backup))
                .setStyle (new NotificationCompat.BigTextStyle ().bigText (getString (R.string.will_be_auto_closed_when_backup_is_complete)))
                .setPriority (NotificationCompat.PRIORITY_HIGH)
                .setGroup (groupId)
                .setSortKey ("" + 0)
                .setAutoCancel (false)
                .setOngoing (true)
                .setSilent (false)
                .build ();
            
            // Posts the ongoing placeholder under the base id. It is removed only by
            // stopForeground(true) in finalizeTask once the map empties.
            startForeground (baseNotificationId, stubNotification);
        }
    }
    
    /**
     * Registers a job, builds its stop action, then does all the work on a new thread so the main
     * thread returns at once.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        
        // Each start request gets a distinct id, because the system raises startId on every call
        // to this service.
        final int workId = baseNotificationId + startId;
        
        // Recreates the map if finalizeTask has already set it to null, so a start arriving while
        // the service winds down still registers its job.
        synchronized (ScheduledCompleteDataBackupService.class) {
            if (lifeController == null) {
                lifeController = new SparseBooleanArray (0);
            }
            lifeController.put (workId, true);
        }
        
        final long timeStamp = System.currentTimeMillis ();
        
        // The request code is the work id, so each job gets its own PendingIntent instead of
        // sharing or overwriting another's. FLAG_ONE_SHOT makes it usable once, and FLAG_IMMUTABLE
        // is added only on API 23 and above, where that flag exists.
        PendingIntent stopSelf = PendingIntent.getService (
            this,
            workId,
            new Intent (this, CompleteDataBackupServiceStopper.class).putExtra ("workId", workId),
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? (PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT) : PendingIntent.FLAG_ONE_SHOT
        );
        
        // Built on the calling thread but used only in the cleanup pass at the end of the job.
        BackupFilter backupFilter = new BackupFilter (getApplicationContext (), getPackageManager (), parser);
        
        // The thread body runs these steps in order: wake lock, initial notification, backup of
        // each target, cleanup, unregister, then lock release.
        new Thread (new Runnable () {
            @Override
            public void run () {
    
                PowerManager.WakeLock wakeLock = null;
    
                // If the power service is unavailable, wakeLock stays null and the job runs
                // without a lock; every later use checks for null first.
                try {
        
                    PowerManager powerManager = (PowerManager)getApplicationContext ().getSystemService (Context.POWER_SERVICE);
        
                    if (powerManager != null) {
                        wakeLock = powerManager.newWakeLock (PowerManager.PARTIAL_WAKE_LOCK, powerTag);
                    }
        
                }
                finally {
        
                    if (wakeLock != null) {
                        // The timeout is 1000 * 60 * 60 = 3,600,000 ms, which is one hour, so the
                        // lock lapses on its own even if the release at the end is never reached.
                        wakeLock.acquire (1000 * 60 * 60);
                    }
                }
    
    
                // Shows an indeterminate bar (max 0, progress 0, indeterminate true) under the job
                // id until the first app's progress replaces it.
                notificationManager.notify (
                    workId,
                    new NotificationCompat.Builder (ScheduledCompleteDataBackupService.this, channelIdDefault)
                        .setSmallIcon (R.drawable.app_icon_24)
                        .setContentTitle (getString (R.string.initializing_complete_data_backup_str))
                        .setProgress (0, 0, true)
                        .setPriority (NotificationCompat.PRIORITY_DEFAULT)
                        .setGroup (groupId)
                        .setSortKey ("" + timeStamp)
                        .setAutoCancel (false)
                        .setOngoing (true)
                        .setSilent (false)
                        .build ()
                );
    
    
                // The whole backup and cleanup block runs only when Shell.SU.available() returns
                // true. Otherwise the job goes straight to unregistering and cancelling its
                // notification.
                if (Shell.SU.available ()) {
        
                    // App data and the backup location are loaded before any preference-driven
                    // path is used. RunTimeDataStorage fields such as backup_dir and the bundle
                    // directories are read only after these calls.
                    InitializerUtils.initializeAppData (
                        ScheduledCompleteDataBackupService.this,
                        preferenceHandler,
                        true,
                        false,
                        false,
                        true,
                        true
                    );
        
                    // If the location cannot be set up, no backups and no cleanup run, and the job
                    // just finishes.
                    boolean isBackupLocationOk = InitializerUtils.initializeBackupLocation (getApplicationContext (), preferenceHandler);
        
                    if (isBackupLocationOk == true) {
            
                        // A null stored hash turns encryption off for every bundle, whatever the
                        // encryption flag says.
                        String dataPassword = preferenceHandler.getString ("security_code_hash_data", null, false);
            
                        // Any value other than 0 or 1 matches neither branch below, so no apps are
                        // backed up. The cleanup pass still runs.
                        int backupCompMode = preferenceHandler.getInt ("full_data_auto_backup_mode_id", 0, false);
            
                        
                        int compressionMode = preferenceHandler.getInt ("backup_compression_mode_id", 0, false);
            
                        boolean isDataEncryptionEnabled = preferenceHandler.getBoolean ("full_data_encryption_flag", false, false);
                        
                        
                        // pack sub-files include/exclude
                        
                        boolean includeApkB = preferenceHandler.getBoolean ("full_data_backup_include_installer_flag", true, false);
                        
                        // App data is always included in a full-data bundle; only the other parts
                        // come from preferences.
                        boolean includeDataB = true;
                        
                        // Internal cache and external cache default to excluded, while the
                        // installer, external data, OBB and media default to included.
                        boolean includeIntCacheB = preferenceHandler.getBoolean ("full_data_backup_include_int_cache_flag", false, false);
                        
                        boolean includeExtDataB = preferenceHandler.getBoolean ("full_data_backup_include_ext_data_flag", true, false);
                        boolean includeExtCacheB = preferenceHandler.getBoolean ("full_data_backup_include_ext_cache_flag", false, false);
                        
                        boolean includeObbB = preferenceHandler.getBoolean ("full_data_backup_include_obb_flag", true, false);
                        boolean includeMediaB = preferenceHandler.getBoolean ("full_data_backup_include_media_flag", true, false);
                        
                        
                        // storage
                        
                        boolean includeStorageInternalB = true;
                        
                        // Internal storage is always on; primary external storage defaults on and
                        // secondary external storage defaults off.
                        boolean includeStoragePrimaryExternalB = preferenceHandler.getBoolean ("full_data_backup_include_storage_primary_external_flag", true, false);
                        boolean includeStorageSecondaryExternalB = preferenceHandler.getBoolean ("full_data_backup_include_storage_secondary_external_flag", false, false);
                        
                        
                        
                        // mode 0: all apps, mode 1: selected packages
                        if (backupCompMode == 0) {
            
                            // Mode 0 backs up every entry returned by getAllAppInfoList, in list
                            // order.
                            GlobalAppData globalAppData = new GlobalAppData (getApplicationContext (), preferenceHandler);
            
                            List<InstalledPackageInfo> userInstalledAppInfo = globalAppData.getAllAppInfoList ();
            
                            // The stop check runs before each app, so a stop request takes effect
                            // only after the current bundle finishes.
                            for (int i = 0; isRunning (workId) && i < userInstalledAppInfo.size (); i++) {
                
                                // Re-posts under the same id to update the one notification. The
                                // title shows the 1-based position, for example ( 3 / 10 ) for i =
                                // 2 with 10 apps, and the bar uses the same numbers.
                                notificationManager.notify (
                                    workId,
                                    new NotificationCompat.Builder (ScheduledCompleteDataBackupService.this, channelIdDefault)
                                        .setSmallIcon (R.drawable.app_icon_24)
                                        .setContentTitle (String.format (Locale.getDefault (), "%s :  %s ( %d / %d )", getString (R.string.backing_up), getString (R.string.comp_data), (i + 1), userInstalledAppInfo.size ()))
                                        .setContentText (userInstalledAppInfo.get (i).getAppName ())
                                        .addAction (R.drawable.cross_icon, getString (R.string.stop_str), stopSelf)
                                        .setProgress (userInstalledAppInfo.size (), (i + 1), false)
                                        .setPriority (NotificationCompat.PRIORITY_DEFAULT)
                                        .setGroup (groupId)
                                        .setSortKey ("" + timeStamp)
                                        .setAutoCancel (false)
                                        .setOngoing (true)
                                        .setSilent (true)
                                        .build ()
                                );
                
                
                                AndroidFile dataBackupInstance = null;
                
                                try {
                                    // A non-null backup_dir selects the plain-file path. Otherwise
                                    // the code assumes a Storage Access Framework tree and creates
                                    // the bundle through full_bundle_backup_doc_dir.
                                    if (RunTimeDataStorage.backup_dir != null) {
                    
                                        dataBackupInstance = new AndroidFile (
                                            getApplicationContext (),
                                            new File (
                                                RunTimeDataStorage.full_bundle_backup_dir,
                                                FileNameUtils.getDataBackupFileName (getApplicationContext (), userInstalledAppInfo.get (i), DataPackType.TYPE_FULL_DATA, System.currentTimeMillis (), RunTimeDataStorage.preferenceHandler.getBoolean ("full_data_backup_include_installer_flag", true, false))
                                            ),
                                            "rw"
                                        );
                                    }
                                    else {
                                        // Each file name is built from the app entry, the bundle
                                        // type, the current time in milliseconds, and the
                                        // installer-inclusion flag read from RunTimeDataStorage's
                                        // preference handler.
                                        DocumentFile doc = RunTimeDataStorage.full_bundle_backup_doc_dir.createFile (
                                            "*/*",
                                            FileNameUtils.getDataBackupFileName (getApplicationContext (), userInstalledAppInfo.get (i), DataPackType.TYPE_FULL_DATA, System.currentTimeMillis (), RunTimeDataStorage.preferenceHandler.getBoolean ("full_data_backup_include_installer_flag", true, false))
                                        );
                    
                                        // createFile can return null, for example when the tree is
                                        // no longer writable. The app is then skipped silently and
                                        // the loop continues.
                                        if (doc != null) {
                                            dataBackupInstance = new AndroidFile (getApplicationContext (), doc, "rw", false);
                                        }
                    
                                    }
                                }
                                catch (Exception e) {
                                    // Any error while creating the target is logged and leaves
                                    // dataBackupInstance null, so that app is skipped and the loop
                                    // does not stop.
                                    e.printStackTrace ();
                                }
                
                                if (dataBackupInstance != null) {
                    
                                    // The encryption key passed is the decimal string of the
                                    // stored hash's hashCode, and only when a hash exists and the
                                    // flag is on; otherwise null is passed.
                                    BackupUtils.backupBundle (
                                        getApplicationContext (),
                                        getPackageManager (),
                                        userInstalledAppInfo.get (i).getPackageInfo (),
                                        parser,
                                        RunTimeDataStorage.getRunTimeFullBundleCacheDir (getApplicationContext ()),
                                        dataBackupInstance,
                                        DataPackType.TYPE_FULL_DATA,
                                        (dataPassword != null && (isDataEncryptionEnabled == true)) ? "" + dataPassword.hashCode () : null,
                                        compressionMode,
                                        includeApkB,
                                        includeDataB,
                                        includeIntCacheB,
                                        includeExtDataB,
                                        includeExtCacheB,
                                        includeObbB,
                                        includeMediaB,
                                        includeStoragePrimaryExternalB,
                                        includeStorageSecondaryExternalB,
                                        includeStorageInternalB
                                    );
                                }
                
                            }
                        }
                        else if (backupCompMode == 1) {
            
                            // Mode 1 backs up only the packages saved in this set. A missing set
                            // leaves the iterator null, and the loop below never runs.
                            Set<String> backupTargetPackages = preferenceHandler.getStringSet ("auto_backup_full_data_pkg_list", null, false);
            
                            Iterator<String> backupTargetPackageIterator = null;
            
                            if (backupTargetPackages != null) {
                                backupTargetPackageIterator = backupTargetPackages.iterator ();
                            }
            
                            int backupTargetIndex = 0;
            
                            // The set's iteration order decides the backup order. The stop check
                            // runs before each package is pulled, just as in mode 0.
                            while (isRunning (workId) && backupTargetPackageIterator != null && backupTargetPackageIterator.hasNext ()) {
            
                                // The counter rises before the package lookup, so an uninstalled
                                // package still uses up a position, and the final count can then
                                // stop short of the total.
                                backupTargetIndex++;
            
                                InstalledPackageInfo packageInfo = null;
            
                                try {
                
                                    // next() is called inside the constructor arguments, so the
                                    // iterator moves forward even when getPackageInfo throws for a
                                    // package that is no longer installed.
                                    packageInfo = new InstalledPackageInfo (
                                        getApplicationContext (),
                                        getPackageManager (),
                                        getPackageManager ().getPackageInfo (
                                            backupTargetPackageIterator.next (),
                                            PackageManager.GET_PERMISSIONS | PackageManager.GET_META_DATA
                                        )
                                    );
                                }
                                catch (PackageManager.NameNotFoundException e) {
                                    // A missing package is logged and skipped; packageInfo stays
                                    // null, so no notification or backup is made for it.
                                    e.printStackTrace ();
                                }
                
                                if (packageInfo != null) {
                    
                                    notificationManager.notify (
                                        workId,
                                        new NotificationCompat.Builder (ScheduledCompleteDataBackupService.this, channelIdDefault)
                                            .setSmallIcon (R.drawable.app_icon_24)
                                            .setContentTitle (String.format (Locale.getDefault (), "%s :  %s ( %d / %d )", getString (R.string.backing_up), getString (R.string.comp_data), backupTargetIndex, backupTargetPackages.size ()))
                                            .setContentText (packageInfo.getAppName ())
                                            .addAction (R.drawable.cross_icon, getString (R.string.stop_str), stopSelf)
                                            .setProgress (backupTargetPackages.size (), backupTargetIndex, false)
                                            .setPriority (NotificationCompat.PRIORITY_DEFAULT)
                                            .setGroup (groupId)
                                            .setSortKey ("" + timeStamp)
                                            .setAutoCancel (false)
                                            .setOngoing (true)
                                            .setSilent (true)
                                            .build ()
                                    );
                    
                    
                                    AndroidFile dataBackupInstance = null;
                    
                                    try {
                                        // The same plain-file or document-tree choice as in mode
                                        // 0, here using the package entry built from the saved
                                        // name.
                                        if (RunTimeDataStorage.backup_dir != null) {
                        
                                            dataBackupInstance = new AndroidFile (
                                                getApplicationContext (),
                                                new File (
                                                    RunTimeDataStorage.full_bundle_backup_dir,
                                                    FileNameUtils.getDataBackupFileName (getApplicationContext (), packageInfo, DataPackType.TYPE_FULL_DATA, System.currentTimeMillis (), RunTimeDataStorage.preferenceHandler.getBoolean ("full_data_backup_include_installer_flag", true, false))
                                                ),
                                                "rw"
                                            );
                        
                                        }
                                        else {
                                            DocumentFile doc = RunTimeDataStorage.full_bundle_backup_doc_dir.createFile (
                                                "*/*",
                                                FileNameUtils.getDataBackupFileName (getApplicationContext (), packageInfo, DataPackType.TYPE_FULL_DATA, System.currentTimeMillis (), RunTimeDataStorage.preferenceHandler.getBoolean ("full_data_backup_include_installer_flag", true, false))
                                            );
                        
                                            if (doc != null) {
                                                dataBackupInstance = new AndroidFile (getApplicationContext (), doc, "rw", false);
                                            }
                        
                                        }
                                    }
                                    catch (Exception e) {
                                        e.printStackTrace ();
                                    }
                    
                                    // Takes the same parts and key as in mode 0, so both modes
                                    // produce the same kind of bundle.
                                    if (dataBackupInstance != null) {
                        
                                        BackupUtils.backupBundle (
                                            getApplicationContext (),
                                            getPackageManager (),
                                            packageInfo.getPackageInfo (),
                                            parser,
                                            RunTimeDataStorage.getRunTimeFullBundleCacheDir (getApplicationContext ()),
                                            dataBackupInstance,
                                            DataPackType.TYPE_FULL_DATA,
                                            (dataPassword != null && (isDataEncryptionEnabled == true)) ? "" + dataPassword.hashCode () : null,
                                            compressionMode,
                                            includeApkB,
                                            includeDataB,
                                            includeIntCacheB,
                                            includeExtDataB,
                                            includeExtCacheB,
                                            includeObbB,
                                            includeMediaB,
                                            includeStoragePrimaryExternalB,
                                            includeStorageSecondaryExternalB,
                                            includeStorageInternalB
                                        );
                                    }
                    
                                }
                
                            }
            
                        }
        
                        // Cleanup is skipped if the job was stopped. A stopped job therefore
                        // leaves the cached database unchanged.
                        if (isRunning (workId)) {
            
            
                            // The stop action stays on the cleanup notification, but the cleanup
                            // loop below does not check isRunning, so once it starts it runs to
                            // the end.
                            notificationManager.notify (
                                workId,
                                new NotificationCompat.Builder (ScheduledCompleteDataBackupService.this, channelIdDefault)
                                    .setSmallIcon (R.drawable.app_icon_24)
                                    .setContentTitle (getString (R.string.performing_post_backup_cleanup_))
                                    .addAction (R.drawable.cross_icon, getString (R.string.stop_str), stopSelf)
                                    .setProgress (0, 0, true)
                                    .setPriority (NotificationCompat.PRIORITY_DEFAULT)
                                    .setGroup (groupId)
                                    .setSortKey ("" + timeStamp)
                                    .setAutoCancel (false)
                                    .setOngoing (true)
                                    .setSilent (true)
                                    .build ()
                            );
            
            
                            // Loads the existing bundle list through the filter and passes null
                            // and true as its last two arguments. The same list becomes the new
                            // database at the end.
                            List<DataPackContainer> dataBackupList = backupFilter.getFilteredBundleList (preferenceHandler, null, true);
            
                            for (int i = 0; i < dataBackupList.size (); i++) {
                
                                switch (dataBackupList.get (i).getDataPackType ()) {
                    
                                    case TYPE_FULL_DATA: {
                        
                                        // Regenerates the expected file name for this bundle. The
                                        // variable holds a file name, not a package name.
                                        String packageName = FileNameUtils.getDataBackupFileName (getApplicationContext (), dataBackupList.get (i));
                        
                                        // Cuts the name at its last two hyphens, so
                                        // "alpha-beta-gamma" becomes "alpha-beta" and then
                                        // "alpha". The name must contain at least two hyphens,
                                        // because with fewer lastIndexOf gives -1 and substring
                                        // throws.
                                        String truncatedPackageName = packageName.substring (0, packageName.lastIndexOf ("-"));
                                        truncatedPackageName = truncatedPackageName.substring (0, truncatedPackageName.lastIndexOf ("-"));
                        
                                        // A bundle whose current name does not begin with that
                                        // prefix is renamed to the full generated name; a matching
                                        // name is left alone.
                                        if (dataBackupList.get (i).getSrc ().getName ().startsWith (truncatedPackageName) == false) {
                                            dataBackupList.get (i).getSrc ().renameTo (packageName);
                                        }
                        
                                        break;
                                    }
                    
                                    default: {
                        
                                        break;
                                    }
                
                                }
                
                            }
                            // Replaces the shared full-data database with the list just processed,
                            // so readers of RunTimeDataStorage see the renamed bundles.
                            RunTimeDataStorage.full_data_backup_database = new BackupDatabase (dataBackupList, DataPackType.TYPE_FULL_DATA);
        
                        }
    
                    }
                }
    
    
                // Unregistering and the empty check in finalizeTask happen under one class lock. A
                // concurrent onStartCommand therefore cannot add an id between them.
                synchronized (ScheduledCompleteDataBackupService.class) {
                    if (lifeController != null) {
                        lifeController.delete (workId);
                    }
                    // Passing null cancels this job's notification; a non-null notification would
                    // be posted under the job id instead.
                    finalizeTask (workId, null);
                }
                
                // Checks isHeld because the timed lock may already have lapsed after its hour, and
                // releasing a lock that is not held throws.
                if (wakeLock != null && wakeLock.isHeld ()) {
                    wakeLock.release ();
                }
            }
        }).start ();
    
        // The system will not recreate the service after killing it, so a job cut short by the
        // process dying is not restarted.
        return START_NOT_STICKY;
    }
    
    /**
     * Clears one job's notification. Once no jobs remain, it nulls the map so that the next
     * onCreate enters the foreground again.
     */
    private void finalizeTask (int workId, Notification stubNotification) {
        
        if (stubNotification != null) {
            notificationManager.notify (workId, stubNotification);
        }
        else {
            notificationManager.cancel (workId);
        }
        
        // A map that other jobs still use is left in place, so the service keeps running until the
        // last job reaches this point.
        if (lifeController != null && lifeController.size () == 0) {
            
            lifeController = null;
            
            // Removes the placeholder before stopping. stopSelf without a start id stops the
            // service whatever the latest start request was, which is why the map must be empty
            // first.
            stopForeground (true);
            stopSelf ();
        }
        
    }
    
    /**
     * Runs only on API 26 and above, where channels exist. Creating a channel with an id that
     * already exists does not change the importance it was first given.
     */
    private void createHighImportanceNotificationChannel (NotificationManagerCompat notificationManager, String channelId) {
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            
            NotificationChannel notificationChannel = new NotificationChannel (
                channelId,
                getString (R.string.complete_data_backup_service_notification_channel_name),
                NotificationManager.IMPORTANCE_HIGH
            );
            
            notificationChannel.setDescription (getString (R.string.complete_data_backup_service_notification_channel_desc));
            
            notificationManager.createNotificationChannel (notificationChannel);
        }
    }
    
    /**
     * Uses the same name and description as the high channel and differs only in importance, so
     * users see two entries with the same label.
     */
    private void createDefaultImportanceNotificationChannel (NotificationManagerCompat notificationManager, String channelId) {
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            
            NotificationChannel notificationChannel = new NotificationChannel (
                channelId,
                getString (R.string.complete_data_backup_service_notification_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT
            );
            
            notificationChannel.setDescription (getString (R.string.complete_data_backup_service_notification_channel_desc));
            
            notificationManager.createNotificationChannel (notificationChannel);
        }
    }
    
    
    /**
     * Returns the live shared map, not a copy, and it may be null between runs.
     */
    public static SparseBooleanArray getLifeController () {
        return lifeController;
    }
    
    
    /**
     * Uses the same class lock as the synchronized blocks. The check reads false once the map is
     * null or the id has been deleted.
     */
    private static synchronized boolean isRunning (int workId) {
        return lifeController != null && lifeController.get (workId);
    }
    
    /**
     * Deleting the id is enough to stop a job: its thread sees the change at the next loop check,
     * skips cleanup, and then finalizes itself.
     */
    public static void stopOperation (int workId) {
        synchronized (ScheduledCompleteDataBackupService.class) {
            if (lifeController != null) {
                lifeController.delete (workId);
            }
        }
    }
    
}
