package com.zaltetia.ragib.appbackup.iap.activities;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.zaltetia.ragib.appbackup.iap.R;
import com.zaltetia.ragib.appbackup.iap.adapters.DataBundleAdapter;
import com.zaltetia.ragib.appbackup.iap.adapters.InstalledApplicationAdapter;
import com.zaltetia.ragib.appbackup.iap.adapters.InstallerBackupAdapter;
import com.zaltetia.ragib.appbackup.iap.concurrent.AtomicWorker;
import com.zaltetia.ragib.appbackup.iap.enums.DataPackType;
import com.zaltetia.ragib.appbackup.iap.models.DataPackContainer;
import com.zaltetia.ragib.appbackup.iap.models.GlobalAppData;
import com.zaltetia.ragib.appbackup.iap.models.InstalledPackageInfo;
import com.zaltetia.ragib.appbackup.iap.models.SourceContainer;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;
import com.zaltetia.ragib.appbackup.iap.shell.Shell;
import com.zaltetia.ragib.appbackup.iap.tools.AndroidFile;
import com.zaltetia.ragib.appbackup.iap.utils._static.BackupUtils;
import com.zaltetia.ragib.appbackup.iap.utils._static.FileNameUtils;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    private GlobalAppData appData;
    private TabLayout app_location;
    private TabLayout backup_type_tab;
    private ListView content_list;
    private InstalledApplicationAdapter device_app_adapter;
    private View empty_indicator_view;
    private DataBundleAdapter extDataBundleAdapter;
    private DataBundleAdapter fullDataBundleAdapter;
    private InstallerBackupAdapter installerAdapter;
    private PackageManager packageManager;
    private Gson parser;
    private InstalledApplicationAdapter sd_card_app_adapter;
    private InstalledApplicationAdapter system_app_adapter;

    private void applyListData() {
        // set the empty view
        content_list.setEmptyView(empty_indicator_view);

        // apply data-set according to already saved tab selection
        switch (app_location.getSelectedTabPosition()) {
            case 0:
                content_list.setAdapter(device_app_adapter);
                break;
            case 1:
                content_list.setAdapter(sd_card_app_adapter);
                break;
            case 2:
                content_list.setAdapter(system_app_adapter);
                break;
            case 3:
                switch (backup_type_tab.getSelectedTabPosition()) {
                    case 0:
                        content_list.setAdapter(installerAdapter);
                        break;
                    case 1:
                        content_list.setAdapter(extDataBundleAdapter);
                        break;
                    case 2:
                        content_list.setAdapter(fullDataBundleAdapter);
                        break;
                }
        }
    }

    private List<InstalledPackageInfo> getFilteredPackageList(List<InstalledPackageInfo> previousList) {
        List<InstalledPackageInfo> installedPackageInfoList;
        switch (RunTimeDataStorage.preferenceHandler.getInt("app_list_filter_id", 1, false)) {
            case 2:
                installedPackageInfoList = new ArrayList<>(0);
                for (int i = 0; i < previousList.size(); ++i) {
                    boolean contains_installer = RunTimeDataStorage.installer_backup_database.containsPackage(previousList.get(i).getPackageName());
                    boolean contains_external_bundle = RunTimeDataStorage.ext_data_backup_database.containsPackage(previousList.get(i).getPackageName());
                    boolean contains_full_bundle = RunTimeDataStorage.full_data_backup_database.containsPackage(previousList.get(i).getPackageName());
                    if (contains_installer || contains_external_bundle || contains_full_bundle) {
                        installedPackageInfoList.add(previousList.get(i));
                    }
                }
                return installedPackageInfoList;
            case 3:
                installedPackageInfoList = new ArrayList<>(0);
                for (int i = 0; i < previousList.size(); ++i) {
                    boolean contains_installer = RunTimeDataStorage.installer_backup_database.containsPackage(previousList.get(i).getPackageName());
                    boolean contains_external_bundle = RunTimeDataStorage.ext_data_backup_database.containsPackage(previousList.get(i).getPackageName());
                    boolean contains_full_bundle = RunTimeDataStorage.full_data_backup_database.containsPackage(previousList.get(i).getPackageName());
                    if (!contains_installer && !contains_external_bundle && !contains_full_bundle) {
                        installedPackageInfoList.add(previousList.get(i));
                    }
                }
                return installedPackageInfoList;
            case 4:
                installedPackageInfoList = new ArrayList<>(0);
                for (int i = 0; i < previousList.size(); ++i) {
                    if (previousList.get(i).getPackageInfo().applicationInfo.enabled) {
                        installedPackageInfoList.add(previousList.get(i));
                    }
                }
                return installedPackageInfoList;
            case 5:
                installedPackageInfoList = new ArrayList<>(0);
                for (int i = 0; i < previousList.size(); ++i) {
                    if (previousList.get(i).getPackageInfo().applicationInfo.enabled) {
                        boolean contains_installer = RunTimeDataStorage.installer_backup_database.containsPackage(previousList.get(i).getPackageName());
                        boolean contains_external_bundle = RunTimeDataStorage.ext_data_backup_database.containsPackage(previousList.get(i).getPackageName());
                        boolean contains_full_bundle = RunTimeDataStorage.full_data_backup_database.containsPackage(previousList.get(i).getPackageName());
                        if (contains_installer || contains_external_bundle || contains_full_bundle) {
                            installedPackageInfoList.add(previousList.get(i));
                        }
                    }
                }
                return installedPackageInfoList;
            case 6:
                installedPackageInfoList = new ArrayList<>(0);
                for (int i = 0; i < previousList.size(); ++i) {
                    if (previousList.get(i).getPackageInfo().applicationInfo.enabled) {
                        boolean contains_installer = RunTimeDataStorage.installer_backup_database.containsPackage(previousList.get(i).getPackageName());
                        boolean contains_external_bundle = RunTimeDataStorage.ext_data_backup_database.containsPackage(previousList.get(i).getPackageName());
                        boolean contains_full_bundle = RunTimeDataStorage.full_data_backup_database.containsPackage(previousList.get(i).getPackageName());
                        if (!contains_installer && !contains_external_bundle && !contains_full_bundle) {
                            installedPackageInfoList.add(previousList.get(i));
                        }
                    }
                }
                return installedPackageInfoList;
            case 7:
                installedPackageInfoList = new ArrayList<>(0);
                for (int i = 0; i < previousList.size(); ++i) {
                    if (!previousList.get(i).getPackageInfo().applicationInfo.enabled) {
                        installedPackageInfoList.add(previousList.get(i));
                    }
                }
                return installedPackageInfoList;
            case 8:
                installedPackageInfoList = new ArrayList<>(0);
                for (int i = 0; i < previousList.size(); ++i) {
                    if (!previousList.get(i).getPackageInfo().applicationInfo.enabled) {
                        boolean contains_installer = RunTimeDataStorage.installer_backup_database.containsPackage(previousList.get(i).getPackageName());
                        boolean contains_external_bundle = RunTimeDataStorage.ext_data_backup_database.containsPackage(previousList.get(i).getPackageName());
                        boolean contains_full_bundle = RunTimeDataStorage.full_data_backup_database.containsPackage(previousList.get(i).getPackageName());
                        if (contains_installer || contains_external_bundle || contains_full_bundle) {
                            installedPackageInfoList.add(previousList.get(i));
                        }
                    }
                }
                return installedPackageInfoList;
            case 9:
                installedPackageInfoList = new ArrayList<>(0);
                for (int i = 0; i < previousList.size(); ++i) {
                    if (!previousList.get(i).getPackageInfo().applicationInfo.enabled) {
                        boolean contains_installer = RunTimeDataStorage.installer_backup_database.containsPackage(previousList.get(i).getPackageName());
                        boolean contains_external_bundle = RunTimeDataStorage.ext_data_backup_database.containsPackage(previousList.get(i).getPackageName());
                        boolean contains_full_bundle = RunTimeDataStorage.full_data_backup_database.containsPackage(previousList.get(i).getPackageName());
                        if (!contains_installer && !contains_external_bundle && !contains_full_bundle) {
                            installedPackageInfoList.add(previousList.get(i));
                        }
                    }
                }
                return installedPackageInfoList;
            default:
                return previousList;
        }
    }

    private List<SourceContainer> getFilteredApkBackupList(List<SourceContainer> previousList) {
        List<SourceContainer> sourceContainerList;
        switch (RunTimeDataStorage.preferenceHandler.getInt("app_backup_list_filter_id", 1, false)) {
            case 2:
                sourceContainerList = new ArrayList<>(0);
                for (int i = 0; i < previousList.size(); ++i) {
                    InstalledPackageInfo installedPackageInfo = appData.getGlobalAppDataMap().get(previousList.get(i).getPackageName());
                    if (installedPackageInfo != null) {
                        sourceContainerList.add(previousList.get(i));
                    }
                }
                return sourceContainerList;
            case 3:
                sourceContainerList = new ArrayList<>(0);
                for (int i = 0; i < previousList.size(); ++i) {
                    InstalledPackageInfo installedPackageInfo = appData.getGlobalAppDataMap().get(previousList.get(i).getPackageName());
                    if (installedPackageInfo == null) {
                        sourceContainerList.add(previousList.get(i));
                    }
                }
                return sourceContainerList;
            default:
                return previousList;
        }
    }

    private List<DataPackContainer> getFilteredBundleBackupList(List<DataPackContainer> previousList) {
        List<DataPackContainer> dataPackContainerList;
        switch (RunTimeDataStorage.preferenceHandler.getInt("app_backup_list_filter_id", 1, false)) {
            case 2:
                dataPackContainerList = new ArrayList<>(0);
                for (int i = 0; i < previousList.size(); ++i) {
                    if (appData.getGlobalAppDataMap().get(previousList.get(i).getPackageName()) != null) {
                        dataPackContainerList.add(previousList.get(i));
                    }
                }
                return dataPackContainerList;
            case 3:
                dataPackContainerList = new ArrayList<>(0);
                for (int i = 0; i < previousList.size(); ++i) {
                    if (appData.getGlobalAppDataMap().get(previousList.get(i).getPackageName()) == null) {
                        dataPackContainerList.add(previousList.get(i));
                    }
                }
                return dataPackContainerList;
            default:
                return previousList;
        }
    }

    private void backupInstaller(final InstalledPackageInfo installedPackageInfo) {
        AtomicWorker atomicWorker = new AtomicWorker(HomeActivity.this, R.layout.atomic_worker_progress_layout, false, true);
        atomicWorker.run(new AtomicWorker.AtomicWorkerInterface() {
            @Override
            public void doWork() {
                final SourceContainer container = backupInstaller(installedPackageInfo, 0, false);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyListDataChanged();
                        Toast.makeText(HomeActivity.this, (container != null ? R.string.backup_completed_str : R.string.Backup_Failed), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    private SourceContainer backupInstaller(final InstalledPackageInfo installedPackageInfo, int backup_type, boolean forShare) {
        String fileName;

        switch (backup_type) {
            case 0:
                fileName = FileNameUtils.getInstallerBackupFileName(getApplicationContext(), installedPackageInfo, 0, forShare ? System.currentTimeMillis() : 0);
                break;
            case 1:
                fileName = FileNameUtils.getInstallerBackupFileName(getApplicationContext(), installedPackageInfo, 1, forShare ? System.currentTimeMillis() : 0);
                break;
            case 2:
                fileName = FileNameUtils.getInstallerBackupFileName(getApplicationContext(), installedPackageInfo, 2, forShare ? System.currentTimeMillis() : 0);
                break;
            default:
                fileName = FileNameUtils.getInstallerBackupFileName(getApplicationContext(), installedPackageInfo, backup_type, forShare ? System.currentTimeMillis() : 0);
                break;
        }

        AndroidFile androidFile = null;

        if (forShare) {
            try {
                androidFile = new AndroidFile(getApplicationContext(), new File(RunTimeDataStorage.getShareableAPKDir(getApplicationContext()), fileName), "rw");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (RunTimeDataStorage.backup_dir != null) {

                try {
                    androidFile = new AndroidFile(getApplicationContext(), new File(RunTimeDataStorage.apk_backup_dir, fileName), "rw");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    androidFile = new AndroidFile(getApplicationContext(), RunTimeDataStorage.apk_backup_doc_dir.createFile("*/*", fileName), "rw", false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        SourceContainer sourceContainer = null;

        if (androidFile != null)
            sourceContainer = backupInstaller(installedPackageInfo.getPackageInfo(), androidFile, backup_type);

        if (sourceContainer != null) {
            if (!forShare) {
                installerAdapter.add(sourceContainer);
                RunTimeDataStorage.installer_backup_database.add(installedPackageInfo.getPackageName(), 0, installedPackageInfo.getVersionCode());
            }
        } else {
            if (androidFile != null)
                androidFile.delete();
        }

        return sourceContainer;
    }

    // backup_type: 0 = auto (single or split apk), 1 = single apk, 2 = split apks, otherwise split zip package
    private SourceContainer backupInstaller(PackageInfo packageInfo, AndroidFile androidFile, int backup_type) {
        if (backup_type == 0)
            if (packageInfo.splitNames == null)
                return BackupUtils.backupAPK(HomeActivity.this, packageManager, parser, packageInfo, androidFile);
            else
                return BackupUtils.backupSplitAPK(HomeActivity.this, packageManager, packageInfo, parser, androidFile, RunTimeDataStorage.preferenceHandler.getInt("backup_compression_mode_id", 0, false));
        else if (backup_type == 1)
            return BackupUtils.backupAPK(HomeActivity.this, packageManager, parser, packageInfo, androidFile);
        else if (backup_type == 2)
            return BackupUtils.backupSplitAPK(HomeActivity.this, packageManager, packageInfo, parser, androidFile, RunTimeDataStorage.preferenceHandler.getInt("backup_compression_mode_id", 0, false));
        else
            return BackupUtils.getSplitZipPackage(HomeActivity.this, packageManager, packageInfo, parser, androidFile, RunTimeDataStorage.preferenceHandler.getInt("backup_compression_mode_id", 0, false));
    }

    private void backupDataPack(final InstalledPackageInfo installedPackageInfo, final boolean external) {
        boolean validCall = true;
        if ((external && Build.VERSION.SDK_INT < 30) || Shell.SU.available()) {
        } else {
            Toast.makeText(getApplicationContext(), R.string.root_required_str, Toast.LENGTH_SHORT).show();
            validCall = false;
        }
        if (validCall) {
            AtomicWorker atomicWorker = new AtomicWorker(HomeActivity.this, R.layout.atomic_worker_progress_layout, false, true);
            atomicWorker.run(new AtomicWorker.AtomicWorkerInterface() {
                @Override
                public void doWork() {
                    final DataPackContainer container = backupDataPack(installedPackageInfo, external, false);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            notifyListDataChanged();
                            Toast.makeText(HomeActivity.this, (container != null ? R.string.backup_completed_str : R.string.Backup_Failed), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        }
    }

    private DataPackContainer backupDataPack(final InstalledPackageInfo installedPackageInfo, boolean external, boolean forShare) {
        AndroidFile androidFile = null;

        if (forShare) {
            try {
                androidFile = new AndroidFile(getApplicationContext(), new File(external ? RunTimeDataStorage.getShareableExtBundleDir(getApplicationContext()) : RunTimeDataStorage.getShareableFullBundleDir(getApplicationContext()), FileNameUtils.getDataBackupFileName(getApplicationContext(), installedPackageInfo, (external ? DataPackType.TYPE_EXTERNAL_DATA : DataPackType.TYPE_FULL_DATA), System.currentTimeMillis(), RunTimeDataStorage.preferenceHandler.getBoolean(external ? "ext_data_backup_include_installer_flag" : "full_data_backup_include_installer_flag", true, false))), "rw");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (RunTimeDataStorage.backup_dir != null) {
                try {
                    androidFile = new AndroidFile(getApplicationContext(), new File(external ? RunTimeDataStorage.ext_bundle_backup_dir : RunTimeDataStorage.full_bundle_backup_dir, FileNameUtils.getDataBackupFileName(getApplicationContext(), installedPackageInfo, (external ? DataPackType.TYPE_EXTERNAL_DATA : DataPackType.TYPE_FULL_DATA), System.currentTimeMillis(), RunTimeDataStorage.preferenceHandler.getBoolean(external ? "ext_data_backup_include_installer_flag" : "full_data_backup_include_installer_flag", true, false))), "rw");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    androidFile = new AndroidFile(getApplicationContext(), (external ? RunTimeDataStorage.ext_bundle_backup_doc_dir : RunTimeDataStorage.full_bundle_backup_doc_dir).createFile("application/zip", FileNameUtils.getDataBackupFileName(getApplicationContext(), installedPackageInfo, (external ? DataPackType.TYPE_EXTERNAL_DATA : DataPackType.TYPE_FULL_DATA), System.currentTimeMillis(), RunTimeDataStorage.preferenceHandler.getBoolean(external ? "ext_data_backup_include_installer_flag" : "full_data_backup_include_installer_flag", true, false))), "rw", false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        DataPackContainer dataPackContainer = null;

        if (androidFile != null) {
            String code_hash_key = RunTimeDataStorage.preferenceHandler.getString("security_code_hash_data", null, false);

            if (external) {
                boolean encryption_flag = RunTimeDataStorage.preferenceHandler.getBoolean("ext_data_encryption_flag", false, false);
                dataPackContainer = BackupUtils.backupBundle(getApplicationContext(), packageManager, installedPackageInfo.getPackageInfo(), parser, forShare ? RunTimeDataStorage.getRunTimeExtBundleCacheDir(getApplicationContext()) : RunTimeDataStorage.getAutoBackupExtBundleCacheDir(getApplicationContext()), androidFile, DataPackType.TYPE_EXTERNAL_DATA, (code_hash_key != null && encryption_flag) ? Integer.toString(code_hash_key.hashCode()) : null, RunTimeDataStorage.preferenceHandler.getInt("backup_compression_mode_id", 0, false), RunTimeDataStorage.preferenceHandler.getBoolean("ext_data_backup_include_installer_flag", true, false), false, false, true, RunTimeDataStorage.preferenceHandler.getBoolean("ext_data_backup_include_ext_cache_flag", false, false), RunTimeDataStorage.preferenceHandler.getBoolean("ext_data_backup_include_obb_flag", true, false), RunTimeDataStorage.preferenceHandler.getBoolean("ext_data_backup_include_media_flag", true, false), true, RunTimeDataStorage.preferenceHandler.getBoolean("ext_data_backup_include_storage_secondary_external_flag", false, false), Build.VERSION.SDK_INT >= 30);
            } else {
                boolean encryption_flag = RunTimeDataStorage.preferenceHandler.getBoolean("full_data_encryption_flag", false, false);
                dataPackContainer = BackupUtils.backupBundle(getApplicationContext(), packageManager, installedPackageInfo.getPackageInfo(), parser, forShare ? RunTimeDataStorage.getRunTimeFullBundleCacheDir(getApplicationContext()) : RunTimeDataStorage.getAutoBackupFullBundleCacheDir(getApplicationContext()), androidFile, DataPackType.TYPE_FULL_DATA, (code_hash_key != null && encryption_flag) ? Integer.toString(code_hash_key.hashCode()) : null, RunTimeDataStorage.preferenceHandler.getInt("backup_compression_mode_id", 0, false), RunTimeDataStorage.preferenceHandler.getBoolean("full_data_backup_include_installer_flag", true, false), true, RunTimeDataStorage.preferenceHandler.getBoolean("full_data_backup_include_int_cache_flag", false, false), RunTimeDataStorage.preferenceHandler.getBoolean("full_data_backup_include_ext_data_flag", true, false), RunTimeDataStorage.preferenceHandler.getBoolean("full_data_backup_include_ext_cache_flag", false, false), RunTimeDataStorage.preferenceHandler.getBoolean("full_data_backup_include_obb_flag", true, false), RunTimeDataStorage.preferenceHandler.getBoolean("full_data_backup_include_media_flag", true, false), RunTimeDataStorage.preferenceHandler.getBoolean("full_data_backup_include_storage_primary_external_flag", true, false), RunTimeDataStorage.preferenceHandler.getBoolean("full_data_backup_include_storage_secondary_external_flag", false, false), true);
            }
        }

        if (dataPackContainer != null) {
            if (!forShare) {
                if (external) {
                    extDataBundleAdapter.add(dataPackContainer);
                    RunTimeDataStorage.ext_data_backup_database.add(dataPackContainer.getPackageName(), dataPackContainer.getTimeStamp(), dataPackContainer.containsInstaller() ? dataPackContainer.getVersionCode() : 0);
                } else {

                    fullDataBundleAdapter.add(dataPackContainer);
                    RunTimeDataStorage.full_data_backup_database.add(dataPackContainer.getPackageName(), dataPackContainer.getTimeStamp(), dataPackContainer.containsInstaller() ? dataPackContainer.getVersionCode() : 0);
                }
            }
        } else if (androidFile != null)
            androidFile.delete();
        return dataPackContainer;
    }
}
