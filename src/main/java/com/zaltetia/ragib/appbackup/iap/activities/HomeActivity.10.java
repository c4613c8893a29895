package com.zaltetia.ragib.appbackup.iap.activities;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.documentfile.provider.DocumentFile;

import com.google.android.material.appbar.AppBarLayout;
import com.zaltetia.ragib.appbackup.iap.R;
import com.zaltetia.ragib.appbackup.iap.concurrent.AtomicWorker;
import com.zaltetia.ragib.appbackup.iap.models.GlobalAppData;
import com.zaltetia.ragib.appbackup.iap.models.InstalledPackageInfo;
import com.zaltetia.ragib.appbackup.iap.models.PackageComponentsLocationProvider;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;
import com.zaltetia.ragib.appbackup.iap.shell.Shell;
import com.zaltetia.ragib.appbackup.iap.utils._static.FileUtils;
import com.zaltetia.ragib.appbackup.iap.utils._static.ShellUtils;
import com.zaltetia.ragib.appbackup.iap.utils._static.UserUtils;
import java.io.File;
import java.util.ArrayList;

/**
 * Home screen activity that shares files, enables or disables apps and clears app data, using a
 * root shell where one is available.
 */
public class HomeActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    private GlobalAppData appData;
    private PackageManager packageManager;
    private AlertDialog progress_dialog;
    /**
     * Sends every URI in one ACTION_SEND_MULTIPLE intent through a chooser, granting the receiver
     * read access to each content URI. setPackage limits the chooser to that one package, so if it
     * is not installed the start fails.
     */
    private void requestToSend(ArrayList<Uri> uris, String packageName, String mimeType, String chooserTitle, String errorMessage) {
        try
        {
            // Any failure to start the chooser, such as no matching activity, is caught and
            // reported only by logging and by showing errorMessage.
            startActivity(
                    Intent.createChooser(
                            new Intent(Intent.ACTION_SEND_MULTIPLE)
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                    .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                                    .setPackage(packageName)
                                    .setType(mimeType),
                            chooserTitle
                    )
            );
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Enabling or disabling needs root. Without it the user gets a toast and nothing else happens.
     * With it, the shell call runs inside the AtomicWorker.
     */
    private void changeAppEnabledState(PackageInfo packageInfo, boolean enable) {
        if(Shell.SU.available()) {
            AtomicWorker atomicWorker = new AtomicWorker(
                    HomeActivity.this, R.layout.atomic_worker_progress_layout, false, true
            );
            atomicWorker.run(new AtomicWorker.AtomicWorkerInterface() {
                @Override
                public void doWork() {
                    // Runs inside doWork, so the shell command and the package lookup stay off the
                    // UI call.
                    boolean success = HomeActivity.this.changeAppEnabledStateImpl(packageInfo, enable);
                    // The dialog and the toast have to be touched on the main thread, so the
                    // result is posted back there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            HomeActivity.this.progress_dialog.dismiss();
                            Toast.makeText(
                                    HomeActivity.this,
                                    (success? (enable?R.string.app_enabled:R.string.app_disabled):R.string.operation_failed_str),
                                    Toast.LENGTH_SHORT
                            ).show();
                        }
                    });
                }
            });
        }
        else
        {
            Toast.makeText(HomeActivity.this, R.string.root_required_str, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a command such as "pm disable --user 0 com.example.app" for the current user only,
     * not for all users. Returns true only if the command succeeded and the package could be read
     * back.
     */
    private boolean changeAppEnabledStateImpl(PackageInfo packageInfo, boolean enable){
        String command = String.format(
                "pm %s --user %s %s",
                (enable?"enable":"disable"),
                UserUtils.getCurrentUserId(getApplicationContext()),
                packageInfo.packageName
        );

        // If the shell command fails, the cached map is left unchanged.
        if(Shell.SU.run(command).isSuccessful()){
            PackageInfo packageInfo1 = null;
            try
            {
                // Re-reads the package after the change so that the cached entry reflects its new
                // enabled state. The object passed in still holds the state from before.
                packageInfo1 = packageManager.getPackageInfo(packageInfo.packageName, 0);
                if(packageInfo1 == null) {
                    // The pm command has already taken effect here, but the cache is not
                    // refreshed, and the caller reports failure.
                    return false;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return false;
            }

            // Replaces the entry keyed by package name. An existing entry for the package is
            // overwritten and never duplicated.
            appData.getGlobalAppDataMap().put(
                    packageInfo.packageName,
                    new InstalledPackageInfo(
                            getApplicationContext(),
                            packageManager,
                            packageInfo1
                    )
            );
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Clears the selected data of one package off the UI thread. The flags pass straight through
     * to clearAppDataImpl.
     */
    private void clearAppData(
            Context context,
            PackageInfo packageInfo,
            String finishMessage,
            boolean clr_internal_all,
            boolean clr_internal_files,
            boolean clr_internal_cache,
            boolean clr_internal_code_cache,
            boolean clr_internal_db,
            boolean clr_internal_sf,
            boolean clr_external_all,
            boolean clr_external_files,
            boolean clr_external_cache,
            boolean clr_external_obb,
            boolean clr_external_media
    ) {
        AtomicWorker atomicWorker = new AtomicWorker(HomeActivity.this, R.layout.atomic_worker_progress_layout, false, true);
        atomicWorker.run(new AtomicWorker.AtomicWorkerInterface() {
            @Override
            public void doWork() {
                clearAppDataImpl(
                        context,
                        packageInfo,
                        clr_internal_all,
                        clr_internal_files,
                        clr_internal_cache,
                        clr_internal_code_cache,
                        clr_internal_db,
                        clr_internal_sf,
                        clr_external_all,
                        clr_external_files,
                        clr_external_cache,
                        clr_external_obb,
                        clr_external_media
                );
                // clearAppDataImpl reports no result, so finishMessage is shown even if some
                // removals did nothing.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(HomeActivity.this, finishMessage, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }
    /**
     * Deletes the chosen storage areas of one package. An "all" flag overrides its group: when
     * clr_internal_all or clr_external_all is true, the separate flags of that group are ignored.
     * Root branches pass true as the last argument to removeFiles, and branches without root pass
     * false.
     */
    public void clearAppDataImpl(
            Context context,
            PackageInfo packageInfo,
            boolean clr_internal_all,
            boolean clr_internal_files,
            boolean clr_internal_cache,
            boolean clr_internal_code_cache,
            boolean clr_internal_db,
            boolean clr_internal_sf,
            boolean clr_external_all,
            boolean clr_external_files,
            boolean clr_external_cache,
            boolean clr_external_obb,
            boolean clr_external_media
    ) {
        // temp holds the tree root of the secondary external storage. It is set only in the
        // branches without root, and only when a location has been saved.
        PackageComponentsLocationProvider packageComponentsLocationProvider = new PackageComponentsLocationProvider(context, packageInfo);
        DocumentFile temp = null;

        // Clears the whole internal data root and, if one exists, the protected data root as well.
        if(clr_internal_all) {
            ShellUtils.removeFiles(
                    null,
                    packageComponentsLocationProvider.getInternalDataRootDir().getAbsolutePath(),
                    false,
                    true
            );

            File protectedRoot = packageComponentsLocationProvider.getInternalProtectedDataRootDir();
            // The protected root can be null, so it is checked before use, as every protected
            // directory is below.
            if(protectedRoot!=null) {
                ShellUtils.removeFiles(null, protectedRoot.getAbsolutePath(), false, true);
            }
        }
        else {
            {
                // Each internal kind clears its normal directory first, then its protected
                // counterpart if that exists.
                if (clr_internal_files) {
                    ShellUtils.removeFiles(
                            null,
                            packageComponentsLocationProvider.getInternalFilesDir().getAbsolutePath(),
                            false,
                            true
                    );

                    File protected_files_dir = packageComponentsLocationProvider.getInternalProtectedFilesDir();
                    if (protected_files_dir != null) {
                        ShellUtils.removeFiles(null, protected_files_dir.getAbsolutePath(), false, true);
                    }
                }

                if (clr_internal_cache) {
                    ShellUtils.removeFiles(
                            null,
                            packageComponentsLocationProvider.getInternalCacheDir().getAbsolutePath(),
                            false,
                            true
                    );

                    File protectedCacheDir = packageComponentsLocationProvider.getInternalProtectedCacheDir();
                    if (protectedCacheDir != null) {
                        ShellUtils.removeFiles(
                                null,
                                protectedCacheDir.getAbsolutePath(),
                                false,
                                true
                        );
                    }
                }

                if (clr_internal_code_cache) {
                    ShellUtils.removeFiles(
                            null,
                            packageComponentsLocationProvider.getInternalCodeCacheDir().getAbsolutePath(),
                            false,
                            true
                    );

                    // This step clears the protected cache directory.
                    File protectedCacheDir = packageComponentsLocationProvider.getInternalProtectedCacheDir();
                    if (protectedCacheDir != null) {
                        ShellUtils.removeFiles(
                                null,
                                protectedCacheDir.getAbsolutePath(),
                                false,
                                true
                        );
                    }
                }

                if (clr_internal_db) {
                    ShellUtils.removeFiles(
                            null,
                            packageComponentsLocationProvider.getInternalDatabaseDir().getAbsolutePath(),
                            false,
                            true
                    );

                    File protectedDbDir = packageComponentsLocationProvider.getInternalProtectedDatabaseDir();
                    if (protectedDbDir != null) {
                        ShellUtils.removeFiles(
                                null,
                                protectedDbDir.getAbsolutePath(),
                                false,
                                true
                        );
                    }
                }

                if (clr_internal_sf) {
                    ShellUtils.removeFiles(
                            null,
                            packageComponentsLocationProvider.getInternalPreferencesDir().getAbsolutePath(),
                            false,
                            true
                    );

                    File protectedDbDir = packageComponentsLocationProvider.getInternalProtectedPreferencesDir();
                    if (protectedDbDir != null) {
                        ShellUtils.removeFiles(
                                null,
                                protectedDbDir.getAbsolutePath(),
                                false,
                                true
                        );
                    }
                }
            }
        }

        // With root, data, obb and media are cleared on both primary and secondary storage through
        // the shell. Any of these locations may be null and is then skipped.
        if(clr_external_all){
            if(Shell.SU.available()) {
                File sdcard_Android_data = packageComponentsLocationProvider.getPrimaryExternalDataRootDir();
                if(sdcard_Android_data!=null){
                    ShellUtils.removeFiles(
                            null,
                            sdcard_Android_data.getAbsolutePath(),
                            false,
                            true
                    );
                }

                File sdcard_Android_obb = packageComponentsLocationProvider.getPrimaryExternalObbDir();
                if(sdcard_Android_obb!=null){
                    ShellUtils.removeFiles(
                            null,
                            sdcard_Android_obb.getAbsolutePath(),
                            false,
                            true
                    );
                }

                File sdcard_Android_media = packageComponentsLocationProvider.getPrimaryExternalMediaDir();
                if(sdcard_Android_media!=null){
                    ShellUtils.removeFiles(
                            null,
                            sdcard_Android_media.getAbsolutePath(),
                            false,
                            true
                    );
                }

                File sdcard1_Android_data = packageComponentsLocationProvider.getSecondaryExternalDataRootDir();
                if(sdcard1_Android_data!=null){
                    ShellUtils.removeFiles(
                            null,
                            sdcard1_Android_data.getAbsolutePath(),
                            false,
                            true
                    );
                }

                File sdcard1_Android_obb = packageComponentsLocationProvider.getSecondaryExternalObbDir();
                if(sdcard1_Android_obb!=null){
                    ShellUtils.removeFiles(
                            null,
                            sdcard1_Android_obb.getAbsolutePath(),
                            false,
                            true
                    );
                }

                File sdcard1_Android_media = packageComponentsLocationProvider.getSecondaryExternalMediaDir();
                if(sdcard1_Android_media!=null){
                    ShellUtils.removeFiles(
                            null,
                            sdcard1_Android_media.getAbsolutePath(),
                            false,
                            true
                    );
                }
            }
            else if (Build.VERSION.SDK_INT<Build.VERSION_CODES.R){
                File sdcard_Android_data = packageComponentsLocationProvider.getPrimaryExternalDataRootDir();
                if(sdcard_Android_data!=null){
                    ShellUtils.removeFiles(
                            null,
                            sdcard_Android_data.getAbsolutePath(),
                            false,
                            false
                    );
                }

                File sdcard_Android_obb = packageComponentsLocationProvider.getPrimaryExternalObbDir();
                if(sdcard_Android_obb!=null){
                    ShellUtils.removeFiles(
                            null,
                            sdcard_Android_obb.getAbsolutePath(),
                            false,
                            false
                    );
                }

                File sdcard_Android_media = packageComponentsLocationProvider.getPrimaryExternalMediaDir();
                if(sdcard_Android_media!=null){
                    ShellUtils.removeFiles(
                            null,
                            sdcard_Android_media.getAbsolutePath(),
                            false,
                            false
                    );
                }
                // The secondary card is reached through a saved tree URI. If none is saved, only
                // the primary storage is cleared.
                String se_loc = RunTimeDataStorage.preferenceHandler.getString("secondary_external_storage_location_uri", null, false);

                if(se_loc!=null){
                    // fromTreeUri can return null, in which case all secondary paths are skipped.
                    temp = DocumentFile.fromTreeUri(context, Uri.parse(se_loc));
                }
                if(temp!=null) {
                    // Paths are relative to the tree root, for example
                    // "/Android/data/com.example.app". A directory that is not found comes back
                    // null and is skipped.
                    DocumentFile de = FileUtils.getDocumentFileRef(temp, String.format("/Android/data/%s", packageInfo.packageName));
                    if(de!=null)
                        FileUtils.wipeDirectory(de, false);
                    de = FileUtils.getDocumentFileRef(temp, String.format("/Android/obb/%s", packageInfo.packageName));
                    if(de!=null)
                        FileUtils.wipeDirectory(de, false);
                    de = FileUtils.getDocumentFileRef(temp, String.format("/Android/media/%s", packageInfo.packageName));
                    if(de!=null)
                        FileUtils.wipeDirectory(de, false);
                }
            }
        }
        else {
            // The root branch handles primary storage first, then secondary, for each selected
            // kind.
            if(Shell.SU.available()) {
                if(clr_external_files){
                    File f = packageComponentsLocationProvider.getPrimaryExternalFilesDir();
                    if(f!=null) {
                        ShellUtils.removeFiles(
                                null,
                                f.getAbsolutePath(),
                                false,
                                true
                        );
                    }
                }

                if(clr_external_cache){
                    File f = packageComponentsLocationProvider.getPrimaryExternalCacheDir();
                    if(f!=null) {
                        ShellUtils.removeFiles(
                                null,
                                f.getAbsolutePath(),
                                false,
                                true
                        );
                    }
                }

                if(clr_external_obb){
                    File f = packageComponentsLocationProvider.getPrimaryExternalObbDir();
                    if(f!=null) {
                        ShellUtils.removeFiles(
                                null,
                                f.getAbsolutePath(),
                                false,
                                true
                        );
                    }
                }

                if(clr_external_media){
                    File f = packageComponentsLocationProvider.getPrimaryExternalMediaDir();
                    if(f!=null) {
                        ShellUtils.removeFiles(
                                null,
                                f.getAbsolutePath(),
                                false,
                                true
                        );
                    }
                }

                // The secondary directories are looked up on their own and are null when no
                // secondary storage is present.
                if(clr_external_files){
                    File f = packageComponentsLocationProvider.getSecondaryExternalFilesDir();
                    if(f!=null) {
                        ShellUtils.removeFiles(
                                null,
                                f.getAbsolutePath(),
                                false,
                                true
                        );
                    }
                }

                if(clr_external_cache){
                    File f = packageComponentsLocationProvider.getSecondaryExternalCacheDir();
                    if(f!=null) {
                        ShellUtils.removeFiles(
                                null,
                                f.getAbsolutePath(),
                                false,
                                true
                        );
                    }
                }

                if(clr_external_obb){
                    File f = packageComponentsLocationProvider.getSecondaryExternalObbDir();
                    if(f!=null) {
                        ShellUtils.removeFiles(
                                null,
                                f.getAbsolutePath(),
                                false,
                                true
                        );
                    }
                }

                if(clr_external_media){
                    File f = packageComponentsLocationProvider.getSecondaryExternalMediaDir();
                    if(f!=null) {
                        ShellUtils.removeFiles(
                                null,
                                f.getAbsolutePath(),
                                false,
                                true
                        );
                    }
                }
            }
            else {
                // Same API limit as the clear-all branch: without root on Android R or later, the
                // separate external flags have no effect.
                if (Build.VERSION.SDK_INT<Build.VERSION_CODES.R){

                    if(clr_external_files) {
                        File sdcard_Android_data_files = packageComponentsLocationProvider.getPrimaryExternalFilesDir();
                        if (sdcard_Android_data_files != null) {
                            ShellUtils.removeFiles(
                                    null,
                                    sdcard_Android_data_files.getAbsolutePath(),
                                    false,
                                    false
                            );
                        }
                    }

                    if(clr_external_cache) {
                        File sdcard_Android_data_cache = packageComponentsLocationProvider.getPrimaryExternalCacheDir();
                        if (sdcard_Android_data_cache != null) {
                            ShellUtils.removeFiles(
                                    null,
                                    sdcard_Android_data_cache.getAbsolutePath(),
                                    false,
                                    false
                            );
                        }
                    }

                    if(clr_external_obb) {
                        File sdcard_Android_obb = packageComponentsLocationProvider.getPrimaryExternalObbDir();
                        if (sdcard_Android_obb != null) {
                            ShellUtils.removeFiles(
                                    null,
                                    sdcard_Android_obb.getAbsolutePath(),
                                    false,
                                    false
                            );
                        }
                    }

                    if(clr_external_media) {
                        File sdcard_Android_media = packageComponentsLocationProvider.getPrimaryExternalMediaDir();
                        if (sdcard_Android_media != null) {
                            ShellUtils.removeFiles(
                                    null,
                                    sdcard_Android_media.getAbsolutePath(),
                                    false,
                                    false
                            );
                        }
                    }

                    String se_loc = RunTimeDataStorage.preferenceHandler.getString("secondary_external_storage_location_uri", null, false);

                    if (se_loc != null) {
                        temp = DocumentFile.fromTreeUri(context, Uri.parse(se_loc));
                    }
                    // On secondary storage files and cache sit below the package's data directory,
                    // e.g. "/Android/data/com.example.app/cache". Obb and media sit directly under
                    // their roots.
                    if (temp != null) {
                        if(clr_external_files) {
                            DocumentFile de = FileUtils.getDocumentFileRef(
                                    temp,
                                    String.format(
                                            "/Android/data/%s/files",
                                            packageInfo.packageName
                                    )
                            );
                            if (de != null)
                                FileUtils.wipeDirectory(de, false);
                        }

                        if(clr_external_cache) {
                            DocumentFile de = FileUtils.getDocumentFileRef(
                                    temp,
                                    String.format(
                                            "/Android/data/%s/cache",
                                            packageInfo.packageName
                                    )
                            );
                            if (de != null)
                                FileUtils.wipeDirectory(de, false);
                        }

                        if(clr_external_obb) {
                            DocumentFile de = FileUtils.getDocumentFileRef(
                                    temp,
                                    String.format(
                                            "/Android/obb/%s",
                                            packageInfo.packageName
                                    )
                            );
                            if (de != null)
                                FileUtils.wipeDirectory(de, false);
                        }

                        if(clr_external_media) {
                            DocumentFile de = FileUtils.getDocumentFileRef(
                                    temp,
                                    String.format(
                                            "/Android/media/%s",
                                            packageInfo.packageName
                                    )
                            );
                            if (de != null)
                                FileUtils.wipeDirectory(de, false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks write access by creating a real file, for example ".data-1700000000000", whose name
     * carries the current time in milliseconds. The result is true only if root is readable and
     * writable and the file was newly created. If the name already exists, createNewFile returns
     * false and so does the result.
     */
    private boolean testRawWriteAccess(File root) {
        File test_ = new File(root, ".data-"+System.currentTimeMillis());
        boolean result = false;
        try
        {
            boolean created = test_.createNewFile();
            result = root.canRead() && root.canWrite() && created;
        }
        catch (Exception e)
        {
            // An exception, such as when root does not exist or cannot be written, leaves the
            // result false.
            e.printStackTrace();
        }
        finally
        {
            if(root.canRead() && root.canWrite())
            {

            }
            // The probe file is always deleted, whether or not the check passed.
            test_.delete();
        }
        return result;
    }
    /**
     * The toolbar is looked up in the current layout, so this must run after the content view is
     * set, or setSupportActionBar receives null.
     */
    private void setUpToolBar() {
        AppBarLayout appBarLayout = findViewById(R.id.home_app_bar);

        Toolbar toolbar = findViewById(R.id.home_toolbar);
        setSupportActionBar(toolbar);
    }
}
