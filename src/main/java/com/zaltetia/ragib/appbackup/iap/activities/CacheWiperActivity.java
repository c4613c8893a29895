/*
 * Lets the user pick app groups (device, SD card, system) and cache kinds (internal, external),
 * then deletes those caches on a background thread while a progress view reports each package.
 * onCreate applies a saved theme before inflating the layout, and initialize resets the flags and
 * wires the start and stop buttons. The start button's worker thread loads package lists through
 * GlobalAppData, counts the selected packages and calls clearCacheData for each, posting every UI
 * change through runOnUiThread. Two volatile flags are shared across threads: stop_wipe, set by
 * the stop button or a confirmed back press and polled before each phase and each package, and
 * wipe_started, which makes back presses ask for confirmation. clearCacheData always handles
 * internal caches through ShellUtils, but touches external caches only when root is available or
 * the device runs a version below Android R.
 */
package com.zaltetia.ragib.appbackup.iap.activities;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.documentfile.provider.DocumentFile;

import com.zaltetia.ragib.appbackup.iap.R;
import com.zaltetia.ragib.appbackup.iap.dialogs.GeneralDialog;
import com.zaltetia.ragib.appbackup.iap.dialogs.GeneralDialogButtonData;
import com.zaltetia.ragib.appbackup.iap.interfaces.DialogButtonCallback;
import com.zaltetia.ragib.appbackup.iap.models.GlobalAppData;
import com.zaltetia.ragib.appbackup.iap.models.InstalledPackageInfo;
import com.zaltetia.ragib.appbackup.iap.models.PackageComponentsLocationProvider;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;
import com.zaltetia.ragib.appbackup.iap.shell.Shell;
import com.zaltetia.ragib.appbackup.iap.utils._static.FileUtils;
import com.zaltetia.ragib.appbackup.iap.utils._static.ShellUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CacheWiperActivity extends AppCompatActivity {

    private PackageManager pm;
    /**
     * Written on one thread and read on another (UI thread versus worker), so volatile lets each
     * side see the other's latest write; wipe_started is only ever set to true, so once a wipe
     * begins every back press asks first.
     */
    private volatile boolean stop_wipe, wipe_started;
    /**
     * Kept so onDestroy can dismiss a confirmation dialog that is still showing when the activity
     * goes away.
     */
    private AlertDialog general_dialog;

    /**
     * The start button hides upper_node and bottom_node_part_1 and shows mid_node and
     * bottom_node_part_2, switching from the option form to the progress view.
     */
    private ConstraintLayout upper_node;
    private LinearLayout mid_node, bottom_node, bottom_node_part_1, bottom_node_part_2;

    private CheckBox check_dev_apps, check_sd_apps, check_sys_apps;
    private CheckBox check_external_cache, check_internal_cache;
    private TextView cache_wipe_status_descriptor, wiping_app_name;
    private Button start_wipe_btn, stop_wipe_btn;

    private ProgressBar cache_wipe_progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Setting app theme
        int theme_id = RunTimeDataStorage.preferenceHandler.getInt("theme_id", 0, false);
        // Values 1 to 3 pick a fixed style, 4 to 7 follow the system night mode with a dark style
        // at night and a light one otherwise, and any other value, 0 included, falls to
        // AppThemeActionBar. For example, theme_id 6 with night mode off gives
        // BlackWhiteActionBar.
        switch (theme_id)
        {
            case 1:{
                setTheme(R.style.BlackWhiteActionBar);
                break;
            }
            case 2:{
                setTheme(R.style.DarkActionBar);
                break;
            }
            case 3:{
                setTheme(R.style.DeepDarkActionBar);
                break;
            }
            case 4:
            {
                // Masking uiMode keeps only the night-mode bits, so the comparison ignores the
                // other mode flags packed into the same int.
                int flag = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                if(flag==Configuration.UI_MODE_NIGHT_YES) {
                    setTheme(R.style.DarkActionBar);
                }
                else {
                    setTheme(R.style.AppThemeActionBar);
                }
                break;
            }
            case 5:
            {
                int flag = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                if(flag==Configuration.UI_MODE_NIGHT_YES) {
                    setTheme(R.style.DeepDarkActionBar);
                }
                else {
                    setTheme(R.style.AppThemeActionBar);
                }
                break;
            }
            case 6:{

                int flag = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                if(flag==Configuration.UI_MODE_NIGHT_YES) {
                    setTheme(R.style.DarkActionBar);
                }
                else {
                    setTheme(R.style.BlackWhiteActionBar);
                }
                break;

            }
            case 7:{
                int flag = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                if(flag==Configuration.UI_MODE_NIGHT_YES) {
                    setTheme(R.style.DeepDarkActionBar);
                }
                else {
                    setTheme(R.style.BlackWhiteActionBar);
                }
                break;
            }
            default:
            {
                setTheme(R.style.AppThemeActionBar);
            }
        }

        // initialize looks up views by id, so it has to run after the layout is inflated.
        setContentView(R.layout.activity_cache_wiper);
        initialize();
    }

    @Override
    protected void onDestroy() {
        // Dismissing here stops a still-open dialog from outliving the window it was attached to.
        if(this.general_dialog!=null)
        {
            this.general_dialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // While a wipe is running, back does not leave at once: Yes sets stop_wipe so the worker
        // quits at its next check and then performs the normal back action, while No has no
        // callback and leaves the wipe running.
        if(this.wipe_started)
        {
            GeneralDialog general_dialog = new GeneralDialog(
                    this,
                    getString(R.string.warning_str),
                    String.format("%s\n\n%s",getString(R.string.this_will_stop_cache_wipe_process),getString(R.string.sure_to_continue_prompt)),
                    null,
                    true,
                    new GeneralDialogButtonData(getString(R.string.yes_str), new DialogButtonCallback() {
                        @Override
                        public void onButtonAction() {
                            CacheWiperActivity.this.stop_wipe = true;
                            CacheWiperActivity.super.onBackPressed();
                        }
                    }),
                    new GeneralDialogButtonData(getString(R.string.no_str), null),
                    null
            );
            this.general_dialog = general_dialog.show();
        }
        else {
            super.onBackPressed();
        }
    }

    private void initialize() {
        // Flags and the package manager are set before the listeners are attached, so no click can
        // see them uninitialized.
        this.initializeActivityData();
        this.initializeUIComponents();
    }

    private void initializeActivityData() {
        this.stop_wipe = false;
        this.wipe_started = false;
        this.pm = this.getPackageManager();
    }

    private void initializeUIComponents() {

        upper_node = findViewById(R.id.upper_node);
        mid_node = findViewById(R.id.mid_node);
        bottom_node = findViewById(R.id.bottom_node);
        bottom_node_part_1 = findViewById(R.id.bottom_node_part_1);
        bottom_node_part_2 = findViewById(R.id.bottom_node_part_2);

        check_dev_apps = findViewById(R.id.check_dev_apps);
        check_sd_apps = findViewById(R.id.check_sd_apps);
        check_sys_apps = findViewById(R.id.check_sys_apps);
        check_external_cache = findViewById(R.id.check_external_cache);
        check_internal_cache = findViewById(R.id.check_internal_cache);

        start_wipe_btn = findViewById(R.id.start_wipe_btn);
        stop_wipe_btn = findViewById(R.id.stop_wipe_btn);

        cache_wipe_status_descriptor = findViewById(R.id.cache_wipe_status_descriptor);
        wiping_app_name = findViewById(R.id.wiping_app_name);

        cache_wipe_progress = findViewById(R.id.cache_wipe_progress);

        start_wipe_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The checkbox states are read once into locals that the worker thread captures,
                // so toggling a box after the wipe starts does not change the run.
                boolean wipe_dev_apps = check_dev_apps.isChecked();
                boolean wipe_sd_apps = check_sd_apps.isChecked();
                boolean wipe_sys_apps = check_sys_apps.isChecked();
                boolean wipe_external = check_external_cache.isChecked();
                boolean wipe_internal = check_internal_cache.isChecked();

                // At least one app group and at least one cache kind must be checked; otherwise a
                // toast explains what is missing and the form stays as it is.
                if(!(wipe_dev_apps || wipe_sd_apps|| wipe_sys_apps))
                {
                    Toast.makeText(
                            CacheWiperActivity.this,
                            R.string.select_app_types_str,
                            Toast.LENGTH_SHORT
                    ).show();
                    return;
                }
                if(!(wipe_external || wipe_internal))
                {
                    Toast.makeText(
                            CacheWiperActivity.this,
                            R.string.select_cache_types_str,
                            Toast.LENGTH_SHORT
                    ).show();
                    return;
                }

                // Switch from the option form to the progress view before the worker starts
                // posting status updates.
                upper_node.setVisibility(View.GONE);
                bottom_node_part_1.setVisibility(View.GONE);
                bottom_node_part_2.setVisibility(View.VISIBLE);
                mid_node.setVisibility(View.VISIBLE);

                new Thread(new Runnable() {
                    // State owned by this Runnable: total_count is written on the worker before
                    // any update that reads it is posted, and done_count is only changed inside
                    // runnables on the UI thread, so the two threads never write the same field.
                    int done_count = 0, total_count = 0;
                    List<InstalledPackageInfo> dev_pkg_infos = new ArrayList<>(0),
                            sd_pkg_infos = new ArrayList<>(0),
                            sys_pkg_infos = new ArrayList<>(0);
                    @Override
                    public void run() {
                        // wipe_started is set from the worker, so a back press in the short gap
                        // before the thread runs leaves without asking.
                        CacheWiperActivity.this.wipe_started = true;
                        // Each phase is wrapped in a fresh stop_wipe check; the activity finishes
                        // itself only when the innermost branch is reached, including after a stop
                        // that interrupts the package loops.
                        if(!CacheWiperActivity.this.stop_wipe) {
                            CacheWiperActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    CacheWiperActivity.this.cache_wipe_status_descriptor.setText(R.string.collecting_app_info_str);
                                    CacheWiperActivity.this.cache_wipe_progress.setIndeterminate(true);
                                }
                            });

                            GlobalAppData app_data_handler = new GlobalAppData(
                                    CacheWiperActivity.this.getApplicationContext(),
                                    RunTimeDataStorage.preferenceHandler
                            );

                            // All three lists are fetched whatever was checked; the unchecked ones
                            // just add nothing to the total and are never wiped.
                            this.dev_pkg_infos = app_data_handler.getDeviceAppInfoList();
                            this.sd_pkg_infos = app_data_handler.getSdCardAppInfoList();
                            this.sys_pkg_infos = app_data_handler.getSystemAppInfoList();

                            // Only checked groups count toward the total. For example, with 40
                            // device, 5 SD card and 100 system apps and only device and system
                            // checked, total_count is 40 + 100 = 140.
                            this.total_count = (wipe_dev_apps ? this.dev_pkg_infos.size() : 0) +
                                    (wipe_sd_apps ? this.sd_pkg_infos.size() : 0) +
                                    (wipe_sys_apps ? this.sys_pkg_infos.size(): 0);

                            if(!CacheWiperActivity.this.stop_wipe) {

                                CacheWiperActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        CacheWiperActivity.this.cache_wipe_status_descriptor.setText(R.string.collecting_storage_info_str);
                                        CacheWiperActivity.this.cache_wipe_progress.setIndeterminate(true);
                                    }
                                });

                                if(!CacheWiperActivity.this.stop_wipe) {
                                    CacheWiperActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            // With nothing to clean the bar stays indeterminate
                                            // and the loops below run zero times, so the activity
                                            // closes right after showing the nothing-found
                                            // message.
                                            if (total_count > 0) {
                                                CacheWiperActivity.this.cache_wipe_status_descriptor.setText(R.string.initializing_cleanup_str_);
                                                CacheWiperActivity.this.cache_wipe_progress.setIndeterminate(false);
                                                // The maximum equals the package count so that
                                                // setProgress(done_count) fills the bar when the
                                                // last package starts.
                                                CacheWiperActivity.this.cache_wipe_progress.setMax(total_count);
                                            } else {
                                                CacheWiperActivity.this.cache_wipe_status_descriptor.setText(R.string.nothing_found_exiting_str_);
                                            }
                                        }
                                    });

                                    // Groups are processed in the order device, SD card, system,
                                    // and done_count keeps climbing across all three, so the
                                    // counter spans the whole run rather than one group.
                                    if (wipe_dev_apps) {
                                        this.wipeAppsCache(this.dev_pkg_infos);
                                    }
                                    if (wipe_sd_apps) {
                                        this.wipeAppsCache(this.sd_pkg_infos);
                                    }
                                    if (wipe_sys_apps) {
                                        this.wipeAppsCache(this.sys_pkg_infos);
                                    }

                                    // Finishing is posted after the loops whether they completed
                                    // or stopped early because stop_wipe was set.
                                    CacheWiperActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            CacheWiperActivity.this.finish();
                                        }
                                    });
                                }
                            }
                        }
                    }

                    // For each package a status update is posted, then the cache is cleared
                    // synchronously on this worker thread; stop_wipe is checked before every
                    // package, so a stop takes effect only after the package in progress is done.
                    private void wipeAppsCache(List<InstalledPackageInfo> pkg_infos) {
                        for(int i = 0; !CacheWiperActivity.this.stop_wipe && i < pkg_infos.size(); i++)
                        {
                            final InstalledPackageInfo current_pkg = pkg_infos.get(i);
                            CacheWiperActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // Each posted runnable increments done_count once, so the
                                    // label counts packages started. For example, with total_count
                                    // 140 the third package shows the cleaning text followed by
                                    // 3/140.
                                    CacheWiperActivity.this.cache_wipe_status_descriptor.setText(
                                            String.format(
                                                    Locale.getDefault(),
                                                    "%s %d/%d",
                                                    CacheWiperActivity.this.getString(R.string.cleaning_str),
                                                    ++done_count,
                                                    total_count
                                            )
                                    );
                                    CacheWiperActivity.this.wiping_app_name.setText(current_pkg.getAppName());
                                    CacheWiperActivity.this.cache_wipe_progress.setProgress(done_count);
                                }
                            });
                            // The code-cache flag is always false here, so only the internal and
                            // external cache kinds the user chose are cleared.
                            CacheWiperActivity.this.clearCacheData(
                                    CacheWiperActivity.this,
                                    pkg_infos.get(i).getPackageInfo(),
                                    wipe_internal,
                                    false,
                                    wipe_external
                            );
                        }
                    }
                }).start();
            }
        });

        stop_wipe_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only raises the flag and shows a stopping state; the worker sees the flag at its
                // next check and then posts finish.
                CacheWiperActivity.this.stop_wipe = true;
                CacheWiperActivity.this.cache_wipe_status_descriptor.setText(R.string.stopping_str);
                CacheWiperActivity.this.cache_wipe_progress.setIndeterminate(true);
            }
        });

    }

    /**
     * Builds a location provider for the package and removes each selected cache directory in
     * turn. Internal and code cache removals run on every device, while external cache removal
     * depends on root access and the Android version, as the branches below show.
     */
    public void clearCacheData(Context context, PackageInfo package_info, boolean clear_internal_cache, boolean clear_code_cache, boolean clear_external_cache)
    {
        PackageComponentsLocationProvider package_components_location_provider = new PackageComponentsLocationProvider(context, package_info);
        if(clear_internal_cache)
        {
            ShellUtils.removeFiles(
                    null,
                    package_components_location_provider.getInternalCacheDir().getAbsolutePath(),
                    false,
                    true
            );
            // The protected cache directory may be null and is removed only when present; the
            // code-cache branch below removes this same directory too.
            File protected_internal_code_cache = package_components_location_provider.getInternalProtectedCacheDir();
            if(protected_internal_code_cache!=null)
            {
                ShellUtils.removeFiles(
                        null,
                        protected_internal_code_cache.getAbsolutePath(),
                        false,
                        true
                );
            }
        }
        if(clear_code_cache)
        {
            ShellUtils.removeFiles(
                    null,
                    package_components_location_provider.getInternalCodeCacheDir().getAbsolutePath(),
                    false,
                    true
            );
            File protected_internal_code_cache = package_components_location_provider.getInternalProtectedCacheDir();
            if(protected_internal_code_cache!=null)
            {
                ShellUtils.removeFiles(
                        null,
                        protected_internal_code_cache.getAbsolutePath(),
                        false,
                        true
                );
            }
        }
        DocumentFile secondary_storage_external_data_dir_ref = null;

        // With root, both primary and secondary external cache directories go through ShellUtils
        // with the last argument true; without root on Android R or later, external caches are
        // left alone.
        if(Shell.SU.available())
        {

            if(clear_external_cache) {
                File primary_external_storage_cache = package_components_location_provider.getPrimaryExternalCacheDir();
                if(primary_external_storage_cache!=null)
                {
                    ShellUtils.removeFiles(
                            null,
                            primary_external_storage_cache.getAbsolutePath(),
                            false,
                            true
                    );
                }
            }
            if(clear_external_cache) {
                File secondary_storage_cache = package_components_location_provider.getSecondaryExternalCacheDir();
                if(secondary_storage_cache!=null)
                {
                    ShellUtils.removeFiles(
                            null,
                            secondary_storage_cache.getAbsolutePath(),
                            false,
                            true
                    );
                }
            }
        }
        else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
        {

            // Without root on versions below R, the primary external cache is removed through
            // ShellUtils with the last argument false, unlike the root branch.
            if(clear_external_cache) {
                File primary_external_storage_cache = package_components_location_provider.getPrimaryExternalCacheDir();
                if(primary_external_storage_cache!=null)
                {
                    ShellUtils.removeFiles(
                            null,
                            primary_external_storage_cache.getAbsolutePath(),
                            false,
                            false
                    );
                }
            }

            // Secondary storage is reached through a tree URI stored in preferences; when none is
            // stored the value is null and the secondary cache is skipped.
            String secondary_storage_external_data_dir_uri = RunTimeDataStorage.preferenceHandler.getString(
                    "secondary_external_storage_location_uri",
                    null,
                    false
            );
            if(secondary_storage_external_data_dir_uri!=null)
            {
                secondary_storage_external_data_dir_ref = DocumentFile.fromTreeUri(
                        context,
                        Uri.parse(
                                secondary_storage_external_data_dir_uri
                        )
                );
            }
            // Both a resolved tree reference and the external-cache choice are needed before
            // anything on secondary storage is touched.
            if(secondary_storage_external_data_dir_ref!=null && clear_external_cache)
            {

                // Resolves the package's cache folder relative to the stored tree. For example,
                // package com.example.app gives /Android/data/com.example.app/cache; a null result
                // means the folder was not found and nothing is wiped.
                DocumentFile package_app_data_cache_ref = FileUtils.getDocumentFileRef(
                        secondary_storage_external_data_dir_ref,
                        String.format(
                                "/Android/data/%s/cache",
                                package_info.packageName
                        )
                );
                if(package_app_data_cache_ref!=null)
                {
                    FileUtils.wipeDirectory(package_app_data_cache_ref,false);
                }
            }
        }

    }
}
