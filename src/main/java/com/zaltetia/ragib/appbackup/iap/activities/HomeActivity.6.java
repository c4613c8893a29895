package com.zaltetia.ragib.appbackup.iap.activities;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.documentfile.provider.DocumentFile;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.zaltetia.ragib.appbackup.iap.R;
import com.zaltetia.ragib.appbackup.iap.adapters.DataBundleAdapter;
import com.zaltetia.ragib.appbackup.iap.adapters.InstalledApplicationAdapter;
import com.zaltetia.ragib.appbackup.iap.adapters.InstallerBackupAdapter;
import com.zaltetia.ragib.appbackup.iap.concurrent.AtomicWorker;
import com.zaltetia.ragib.appbackup.iap.dialogs.GeneralDialog;
import com.zaltetia.ragib.appbackup.iap.dialogs.GeneralDialogButtonData;
import com.zaltetia.ragib.appbackup.iap.enums.DataPackType;
import com.zaltetia.ragib.appbackup.iap.enums.InstallerType;
import com.zaltetia.ragib.appbackup.iap.interfaces.DialogButtonCallback;
import com.zaltetia.ragib.appbackup.iap.models.BackupDatabaseEntry;
import com.zaltetia.ragib.appbackup.iap.models.DataPackContainer;
import com.zaltetia.ragib.appbackup.iap.models.FilteredAppBackups;
import com.zaltetia.ragib.appbackup.iap.models.GlobalAppData;
import com.zaltetia.ragib.appbackup.iap.models.SourceContainer;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;
import com.zaltetia.ragib.appbackup.iap.services.AutoBackupManager;
import com.zaltetia.ragib.appbackup.iap.utils._dynamic.BackupDatabase;
import com.zaltetia.ragib.appbackup.iap.utils._dynamic.BackupFilter;
import com.zaltetia.ragib.appbackup.iap.utils._static.FileNameUtils;
import com.zaltetia.ragib.appbackup.iap.utils._static.InitializerUtils;
import com.zaltetia.ragib.appbackup.iap.utils._static.UriUtils;
import java.io.File;
import java.util.List;

/**
 * This is the home screen. It lists installed applications by location and backups by type, and it
 * receives the storage permission results.
 */
public class HomeActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    private PackageManager packageManager;
    private Gson parser;
    private GlobalAppData appData;
    private ListView content_list;
    private LinearLayout backup_type_tab_holder;
    private TabLayout app_location, backup_type_tab;
    private InstalledApplicationAdapter device_app_adapter, sd_card_app_adapter, system_app_adapter, lastInstalledApplicationSearchAdapter;
    private InstallerBackupAdapter installerAdapter, lastInstallerSearchAdapter;
    private DataBundleAdapter extDataBundleAdapter, fullDataBundleAdapter, lastExtDataBundleSearchAdapter, lastFullDataBundleSearchAdapter;
    /**
     * This holds the most recently shown dialog.
     */
    private AlertDialog general_dialog;


    /**
     * Runtime permissions exist only from M. Below that this always returns false. It returns true
     * at the first permission not granted. An empty array gives false.
     */
    private boolean requiresPermission(String[] permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                    return true;
            }
        }
        return false;
    }

    private void requestPermissionAndProceed() {
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // On this path the grant result arrives later, with request code 0.
        // initializeStorageAndProceed is not called here.
        if (requiresPermission(permissions))   //  request all permissions required at once...
            ActivityCompat.requestPermissions(HomeActivity.this, permissions, 0);
        else   //  no permission is required...
            initializeStorageAndProceed();
    }

    private void showUpdatedPermissionRequirementActions() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        boolean apk_auto_backup_flag = RunTimeDataStorage.preferenceHandler.getBoolean("apk_auto_backup_flag", false, false);
        boolean ext_data_auto_backup_flag = RunTimeDataStorage.preferenceHandler.getBoolean("ext_data_auto_backup_flag", false, false);
        boolean full_data_auto_backup_flag = RunTimeDataStorage.preferenceHandler.getBoolean("full_data_auto_backup_flag", false, false);
        if (apk_auto_backup_flag || ext_data_auto_backup_flag || full_data_auto_backup_flag) {   //  if auto backup service was previously running...
            // From S on, exact alarms need a separate user grant. If any auto-backup task is
            // enabled and the grant is missing, the user must either grant it or clear the tasks
            // before the service starts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (!alarmManager.canScheduleExactAlarms())
                    general_dialog = new GeneralDialog(
                            HomeActivity.this, getString(R.string.warning_str),
                            Html.fromHtml(String.format("<b>%s</b>" + "<br>" + "<br>"
                                            + "%s" + "<br>" + "<br>" + "<small>%s</small>",
                                    getString(R.string.auto_backup_enabled), getString(R.string.alarm_permission_update_request),
                                    getString(R.string.app_may_restart_after_this_operation))), null, false,
                            new GeneralDialogButtonData(getString(R.string.next_STR), new DialogButtonCallback() {
                                @Override
                                public void onButtonAction() {   //  navigate to Alarm and Reminders...
                                    // The "package:" URI opens the exact-alarm setting for this
                                    // app only. The result returns with request code 109.
                                    startActivityForResult(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
                                            .setData(Uri.parse(String.format("package:%s", getPackageName()))), 109);
                                }
                            }), new GeneralDialogButtonData(getString(R.string.clear_tasks_and_continue), new DialogButtonCallback() {
                                @Override
                                public void onButtonAction() {   //  clear all tasks and auto backup flags and start AutoBackupManager...
                                    // All three flags are cleared before the service starts, so it
                                    // starts with no auto-backup task enabled.
                                    RunTimeDataStorage.preferenceHandler.putBoolean("apk_auto_backup_flag", false);
                                    RunTimeDataStorage.preferenceHandler.putBoolean("ext_data_auto_backup_flag", false);
                                    RunTimeDataStorage.preferenceHandler.putBoolean("full_data_auto_backup_flag", false);
                                    startForegroundService(new Intent(HomeActivity.this, AutoBackupManager.class));
                                }
                            }), null).show();
                else startForegroundService(new Intent(HomeActivity.this, AutoBackupManager.class));
            } else {
                // startForegroundService exists only from O, so older versions use startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(new Intent(HomeActivity.this, AutoBackupManager.class));
                else startService(new Intent(HomeActivity.this, AutoBackupManager.class));
            }
        } else {   //  no auto backup task, start AutoBackupManager directly...
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(new Intent(HomeActivity.this, AutoBackupManager.class));
            else startService(new Intent(HomeActivity.this, AutoBackupManager.class));
        }
    }

    private void reloadApplications() {
        // UI changes are posted with runOnUiThread, so view updates run on the main thread
        // whichever thread calls doWork.
        new AtomicWorker(HomeActivity.this, R.layout.atomic_worker_progress_layout, false, true).run(new AtomicWorker.AtomicWorkerInterface() {
            @Override
            public void doWork() {
                // The list and its empty view are hidden while data loads, so stale rows or the
                // empty message don't show mid-reload.
                runOnUiThread(new Runnable() {   //  set list view empty...
                    @Override
                    public void run() {
                        View empty_list_view = content_list.getEmptyView();
                        if (empty_list_view != null) {
                            if (empty_list_view.getVisibility() == View.VISIBLE)
                                empty_list_view.setVisibility(View.INVISIBLE);
                        }
                        content_list.setVisibility(View.INVISIBLE);
                    }
                });
                loadApplicationsImpl();
                runOnUiThread(new Runnable() {   //  set list view preview...
                    @Override
                    public void run() {
                        // The list is made visible before applyListData fills it with the newly
                        // built adapters.
                        content_list.setVisibility(View.VISIBLE);
                        applyListData();
                    }
                });
            }
        });
    }

    private void reloadBackups() {
        new AtomicWorker(HomeActivity.this, R.layout.atomic_worker_progress_layout, false, true).run(new AtomicWorker.AtomicWorkerInterface() {
            @Override
            public void doWork() {
                runOnUiThread(new Runnable() {   //  set list view empty...
                    @Override
                    public void run() {
                        View empty_list_view = content_list.getEmptyView();
                        if (empty_list_view != null) {
                            if (empty_list_view.getVisibility() == View.VISIBLE)
                                empty_list_view.setVisibility(View.INVISIBLE);
                        }
                        content_list.setVisibility(View.INVISIBLE);
                    }
                });
                loadBackupsImpl();
                runOnUiThread(new Runnable() {   //  set list view preview...
                    @Override
                    public void run() {
                        content_list.setVisibility(View.VISIBLE);
                        // The backup tab row is shown only after backups have loaded at least
                        // once.
                        backup_type_tab_holder.setVisibility(View.VISIBLE);
                        applyListData();
                    }
                });
            }
        });
    }

    /**
     * This builds a database from backup file names alone. Names that don't parse give null and
     * are skipped. If the listing returns null, the new database stays empty but non-null. An
     * unknown type leaves every database untouched.
     */
    private void initializeBackupPreviewMaps(Context context, String type) {
        switch (type) {
            case "apk":   //  get the backup map...
                RunTimeDataStorage.installer_backup_database = new BackupDatabase();
                // A non-null backup_dir selects the plain File tree. Otherwise the DocumentFile
                // tree is listed.
                if (RunTimeDataStorage.backup_dir != null) {   //  backup location is File...
                    File[] apk_backups = RunTimeDataStorage.apk_backup_dir.listFiles();
                    if (apk_backups != null) {   //  if the list is found...
                        for (int i = 0; i < apk_backups.length; i++) {
                            BackupDatabaseEntry temp = BackupDatabase.getInstallerBackupDatabaseEntry(apk_backups[i].getName());
                            if (temp != null) RunTimeDataStorage.installer_backup_database.add(temp);
                        }
                    }
                } else {   //  backup location is DocumentFile...
                    DocumentFile[] apk_backups = RunTimeDataStorage.apk_backup_doc_dir.listFiles();
                    if (apk_backups != null) {   //  if the list is found...
                        for (int i = 0; i < apk_backups.length; i++) {
                            String uri_str = UriUtils.getDocumentFileAbsPath(context, apk_backups[i]);
                            if (uri_str != null) {   //  if file name found from the uri...
                                // This keeps the text after the last separator. For example,
                                // "/x/y/name.apk" gives "name.apk". With no separator, lastIndexOf
                                // returns -1, so the whole string is used.
                                BackupDatabaseEntry temp = BackupDatabase.getInstallerBackupDatabaseEntry(uri_str.substring(uri_str.lastIndexOf(File.separator) + 1));
                                if (temp != null) RunTimeDataStorage.installer_backup_database.add(temp);
                            }
                        }
                    }
                }
                break;
            case "ext-data":   //  get the backup map...
                RunTimeDataStorage.ext_data_backup_database = new BackupDatabase();
                if (RunTimeDataStorage.backup_dir != null) {   //  backup location is File...
                    File[] data_backups = RunTimeDataStorage.ext_bundle_backup_dir.listFiles();
                    if (data_backups != null) {   //  if the list is found...
                        for (int i = 0; i < data_backups.length; i++) {
                            BackupDatabaseEntry temp = BackupDatabase.getDataBackupDatabaseEntry(data_backups[i].getName());
                            if (temp != null) RunTimeDataStorage.ext_data_backup_database.add(temp);
                        }
                    }
                } else {   //  backup location is DocumentFile...
                    DocumentFile[] data_backups = RunTimeDataStorage.ext_bundle_backup_doc_dir.listFiles();
                    if (data_backups != null) {   //  if the list is found...
                        for (int i = 0; i < data_backups.length; i++) {
                            String uri_str = UriUtils.getDocumentFileAbsPath(context, data_backups[i]);
                            if (uri_str != null) {   //  if file name found from the uri...
                                BackupDatabaseEntry temp = BackupDatabase.getDataBackupDatabaseEntry(uri_str.substring(uri_str.lastIndexOf(File.separator) + 1));
                                if (temp != null) RunTimeDataStorage.ext_data_backup_database.add(temp);
                            }
                        }
                    }
                }
                break;
            case "full-data":   //  get the backup map...
                RunTimeDataStorage.full_data_backup_database = new BackupDatabase();
                if (RunTimeDataStorage.backup_dir != null) {   //  backup location is File...
                    File[] data_backups = RunTimeDataStorage.full_bundle_backup_dir.listFiles();
                    if (data_backups != null) {   //  if the list is found...
                        for (int i = 0; i < data_backups.length; i++) {
                            BackupDatabaseEntry temp = BackupDatabase.getDataBackupDatabaseEntry(data_backups[i].getName());
                            if (temp != null) RunTimeDataStorage.full_data_backup_database.add(temp);
                        }
                    }
                } else {   //  backup location is DocumentFile...
                    DocumentFile[] data_backups = RunTimeDataStorage.full_bundle_backup_doc_dir.listFiles();
                    if (data_backups != null) {   //  if the list is found...
                        for (int i = 0; i < data_backups.length; i++) {
                            String uri_str = UriUtils.getDocumentFileAbsPath(context, data_backups[i]);
                            if (uri_str != null) {   //  if file name found from the uri...
                                BackupDatabaseEntry temp = BackupDatabase.getDataBackupDatabaseEntry(uri_str.substring(uri_str.lastIndexOf(File.separator) + 1));
                                if (temp != null) RunTimeDataStorage.full_data_backup_database.add(temp);
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Each call replaces appData and all three application adapters. Search adapters are not
     * touched.
     */
    private void loadApplicationsImpl() {
        appData = new GlobalAppData(getApplicationContext(), RunTimeDataStorage.preferenceHandler);
        device_app_adapter = new InstalledApplicationAdapter(HomeActivity.this, getFilteredPackageList(appData.getDeviceAppInfoList()), null);
        sd_card_app_adapter = new InstalledApplicationAdapter(HomeActivity.this, getFilteredPackageList(appData.getSdCardAppInfoList()), null);
        system_app_adapter = new InstalledApplicationAdapter(HomeActivity.this, getFilteredPackageList(appData.getSystemAppInfoList()), null);
    }

    private void loadBackupsImpl() {
        // Both flags are true, so renamed sources are written back to their containers and all
        // three databases are rebuilt from the filtered lists.
        FilteredAppBackups filteredAppBackups = loadCoreBackupData(true, true);
        installerAdapter = new InstallerBackupAdapter(HomeActivity.this, getFilteredApkBackupList(filteredAppBackups.getSourceContainers()), null);
        extDataBundleAdapter = new DataBundleAdapter(HomeActivity.this, getFilteredBundleBackupList(filteredAppBackups.getExtDataPackContainers()), null);
        fullDataBundleAdapter = new DataBundleAdapter(HomeActivity.this, getFilteredBundleBackupList(filteredAppBackups.getFullDataPackContainers()), null);
    }

    /**
     * Each list is renamed before its database is built, so the database sees the new names. A
     * failed rename leaves the file and its container unchanged. When with_rename is false, files
     * are still renamed but the containers are not updated. When init_db is false, the three
     * databases are left as they were.
     */
    private FilteredAppBackups loadCoreBackupData(boolean with_rename, boolean init_db) {
        List<SourceContainer> sourceContainers;
        List<DataPackContainer> extDataPackContainers, fullDataPackContainers;
        BackupFilter backupFilter = new BackupFilter(getApplicationContext(), packageManager, parser);
        //  get filtered backup...
        sourceContainers = backupFilter.getFilteredContainerList(RunTimeDataStorage.preferenceHandler, null, true);
        //  rename backups of SourceContainers...
        for (int i = 0; i < sourceContainers.size(); i++) {
            String backupFileName = FileNameUtils.getInstallerBackupFileName(
                    sourceContainers.get(i).getAppName(),
                    sourceContainers.get(i).getPackageName(),
                    sourceContainers.get(i).getVersionName(),
                    sourceContainers.get(i).getVersionCode(),
                    sourceContainers.get(i).getSrcType() == InstallerType.TYPE_SAPK,
                    0, 0l);
            // Only the name stem before the last ".sapk" or ".apk" is compared. For example, the
            // stem of "name.apk" is "name", so a source whose name starts with that stem is left
            // as it is. The generated name must contain the matching extension, otherwise
            // substring receives -1 and throws.
            if (!sourceContainers.get(i).getSrc().getName().startsWith(backupFileName.substring(0, (sourceContainers.get(i).getSrcType() == InstallerType.TYPE_SAPK) ? backupFileName.lastIndexOf(".sapk") : backupFileName.lastIndexOf(".apk")))) {   //  names do not start the same...
                if (sourceContainers.get(i).getSrc().renameTo(backupFileName)) {   //  if renamed...
                    if (with_rename) {   //  update...
                        try {   //  update the SourceContainer instance with the new source...
                            sourceContainers.get(i).setSrc(sourceContainers.get(i).getSrc());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        //  init apk backup database...
        if (init_db)
            RunTimeDataStorage.installer_backup_database = new BackupDatabase(sourceContainers, InstallerType.TYPE_APK);
        //  get filtered ext data backup...
        extDataPackContainers = backupFilter.getFilteredExtBundleList(RunTimeDataStorage.preferenceHandler, null, true);
        //  rename backups of DataPackContainers...
        for (int i = 0; i < extDataPackContainers.size(); i++) {
            String backupFileName = FileNameUtils.getDataBackupFileName(getApplicationContext(), extDataPackContainers.get(i));
            // This keeps the name only up to the second-to-last "-". For example, "a-b-c-d.ext"
            // becomes "a-b-c" and then "a-b". The last two dash-separated fields are therefore
            // ignored when comparing. The generated name must contain at least two "-", otherwise
            // substring receives -1 and throws.
            String comp_file_name_segment = backupFileName.substring(0, backupFileName.lastIndexOf("-"));
            comp_file_name_segment = comp_file_name_segment.substring(0, comp_file_name_segment.lastIndexOf("-"));
            if (!extDataPackContainers.get(i).getSrc().getName().startsWith(comp_file_name_segment)) {   //  names do not start the same...
                if (extDataPackContainers.get(i).getSrc().renameTo(backupFileName)) {   //  if renamed...
                    if (with_rename) {   //  update...
                        try {   //  update the DataPackContainer instance...
                            extDataPackContainers.get(i).setSrc(extDataPackContainers.get(i).getSrc());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        //  init ext data backup database...
        if (init_db)
            RunTimeDataStorage.ext_data_backup_database = new BackupDatabase(extDataPackContainers, DataPackType.TYPE_EXTERNAL_DATA);
        //  get filtered full data backup...
        fullDataPackContainers = backupFilter.getFilteredBundleList(RunTimeDataStorage.preferenceHandler, null, true);
        //  rename backups of DataPackContainers...
        for (int i = 0; i < fullDataPackContainers.size(); i++) {
            String backupFileName = FileNameUtils.getDataBackupFileName(getApplicationContext(), fullDataPackContainers.get(i));
            String comp_file_name_segment = backupFileName.substring(0, backupFileName.lastIndexOf("-"));
            comp_file_name_segment = comp_file_name_segment.substring(0, comp_file_name_segment.lastIndexOf("-"));
            if (!fullDataPackContainers.get(i).getSrc().getName().startsWith(comp_file_name_segment)) {   //  names do not start the same...
                if (fullDataPackContainers.get(i).getSrc().renameTo(backupFileName)) {   //  if renamed...
                    if (with_rename) {   //  update...
                        try {   //  update the DataPackContainer instance...
                            fullDataPackContainers.get(i).setSrc(fullDataPackContainers.get(i).getSrc());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        //  init full data backup database...
        if (init_db)
            RunTimeDataStorage.full_data_backup_database = new BackupDatabase(fullDataPackContainers, DataPackType.TYPE_FULL_DATA);
        //  return...
        return new FilteredAppBackups(sourceContainers, extDataPackContainers, fullDataPackContainers);
    }

    /**
     * With skip_backup_loading true, no backup adapters are created here. That is why
     * notifyListDataChanged null-checks them. Applications are reloaded on both paths.
     */
    private void reloadAllComponents(boolean skip_backup_loading) {   //  initialize BackupDatabase objects...
        new AtomicWorker(HomeActivity.this, R.layout.atomic_worker_progress_layout, false, true).run(new AtomicWorker.AtomicWorkerInterface() {
            @Override
            public void doWork() {
                runOnUiThread(new Runnable() {   //  set list view empty...
                    @Override
                    public void run() {
                        View empty_list_view = content_list.getEmptyView();
                        if (empty_list_view != null) {
                            if (empty_list_view.getVisibility() == View.VISIBLE)
                                empty_list_view.setVisibility(View.INVISIBLE);
                        }
                        content_list.setVisibility(View.INVISIBLE);
                    }
                });
                //  load backup files and applications....
                if (skip_backup_loading) {   //  only build the backup databases...
                    // If any one of the three databases already exists, none of them is rebuilt.
                    // They are built from file names only when all three are null.
                    if (RunTimeDataStorage.installer_backup_database != null || RunTimeDataStorage.ext_data_backup_database != null || RunTimeDataStorage.full_data_backup_database != null) {
                        //  do nothing...
                    } else {   //  databases are null...
                        //  init backup preview maps...
                        initializeBackupPreviewMaps(HomeActivity.this, "apk");
                        initializeBackupPreviewMaps(HomeActivity.this, "ext-data");
                        initializeBackupPreviewMaps(HomeActivity.this, "full-data");
                    }
                } else loadBackupsImpl();
                loadApplicationsImpl();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {   //  show list data...
                        content_list.setVisibility(View.VISIBLE);
                        applyListData();
                    }
                });
                // This is posted after the list-display runnable, so the guide check runs once the
                // list is shown. A missing key or a stored version code that differs from the
                // current one opens GuideActivity with request code 108. Only a match goes on to
                // start the auto-backup service.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {   //  check if the guide is not shown before...
                        try {   //  get app version code...
                            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
                            int version_code = packageInfo.versionCode;
                            if (RunTimeDataStorage.preferenceHandler.contains("guide_activity_preview_data")) {   //  key is found...
                                // The default is never used here, because the key is known to
                                // exist.
                                int value = RunTimeDataStorage.preferenceHandler.getInt("guide_activity_preview_data", version_code, false);
                                if (value != version_code) {   //  value is not matched...
                                    startActivityForResult(new Intent(HomeActivity.this, GuideActivity.class).putExtra("updated", true), 108);
                                } else {   //  app is updated with the same requirements...
                                    showUpdatedPermissionRequirementActions();
                                }
                            } else
                                startActivityForResult(new Intent(HomeActivity.this, GuideActivity.class).putExtra("updated", false), 108);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * UI data, listeners and receivers are set up only when the backup location is ready. On
     * failure only the error dialog is shown and nothing else is initialized.
     */
    private void finalLoad() {
        if (InitializerUtils.initializeBackupLocation(getApplicationContext(), RunTimeDataStorage.preferenceHandler)) {   //  backup location is ready...
            initializeUiData();
            initializeListeners();
            initializeReceivers();
            // true skips creating backup adapters and reuses any existing database.
            reloadAllComponents(true);
        } else {   //  backup location could not be created...
            general_dialog = new GeneralDialog(HomeActivity.this, getString(R.string.err_str),
                    getString(R.string.backup_dir_not_created_str), null, true,
                    new GeneralDialogButtonData(getString(R.string.close), null), null, null).show();
        }
    }

    /**
     * Only the adapter of the selected tab is notified. The application adapters are not
     * null-checked, so loadApplicationsImpl must have run first. Backup adapters may still be null
     * after reloadAllComponents(true).
     */
    private void notifyListDataChanged() {
        if (lastInstalledApplicationSearchAdapter != null)
            lastInstalledApplicationSearchAdapter.notifyDataSetChanged();
        // Positions outside 0 to 2, including -1 when no tab is selected, notify nothing.
        switch (app_location.getSelectedTabPosition()) {
            case 0:   //  device_storage...
                device_app_adapter.notifyDataSetChanged();
                break;
            case 1:   //  sd_card_storage...
                sd_card_app_adapter.notifyDataSetChanged();
                break;
            case 2:   //  system_storage...
                system_app_adapter.notifyDataSetChanged();
                break;
        }
        switch (backup_type_tab.getSelectedTabPosition()) {
            case 0:   //  installer...
                if (installerAdapter != null) installerAdapter.notifyDataSetChanged();
                if (lastInstallerSearchAdapter != null) lastInstallerSearchAdapter.notifyDataSetChanged();
                break;
            case 1:   //  ext data...
                if (extDataBundleAdapter != null) extDataBundleAdapter.notifyDataSetChanged();
                if (lastExtDataBundleSearchAdapter != null) lastExtDataBundleSearchAdapter.notifyDataSetChanged();
                break;
            case 2:   //  full data...
                if (fullDataBundleAdapter != null) fullDataBundleAdapter.notifyDataSetChanged();
                if (lastFullDataBundleSearchAdapter != null) lastFullDataBundleSearchAdapter.notifyDataSetChanged();
                break;
        }
    }

}
