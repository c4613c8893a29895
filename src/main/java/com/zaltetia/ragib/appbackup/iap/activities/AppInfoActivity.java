/*
 * Shows a list of details for one app, which is either an installed package or an APK or split-APK
 * bundle file, inside an activity themed from a stored preference. onCreate applies the theme, and
 * initialize then reads the launching intent's extras into fields, wires the pull-to-refresh
 * gesture and starts loadData. loadData resolves a PackageInfo on a background thread, copying or
 * extracting the archive into the cache directory when needed. It formats each detail as a
 * label/value pair and hands the list to an InfoAdapter on the UI thread. The adapter field is the
 * only state shared between a load and a later refresh, which clears it and loads again.
 */
package com.zaltetia.ragib.appbackup.iap.activities;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zaltetia.ragib.appbackup.iap.R;
import com.zaltetia.ragib.appbackup.iap.adapters.InfoAdapter;
import com.zaltetia.ragib.appbackup.iap.enums.InstallerType;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;
import com.zaltetia.ragib.appbackup.iap.tools.AndroidFile;
import com.zaltetia.ragib.appbackup.iap.tools.AndroidZip;
import com.zaltetia.ragib.appbackup.iap.utils._static.FileUtils;
import com.zaltetia.ragib.appbackup.iap.utils._static.OsBuildInfoUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Expects the extras src_uri, src_path, src_size, last_modified and src_type. Only src_uri decides
 * how the package is found; src_path and the two longs are displayed as given and are never
 * checked against the package.
 */
public class AppInfoActivity extends AppCompatActivity {

    /**
     * Milliseconds since the epoch, shown as the install or backup time. It is 0 when the extra is
     * missing, which displays the epoch itself in the local time zone.
     */
    private long last_modified;
    private PackageManager pm;
    /**
     * src_uri selects the lookup: a "package:" prefix names an installed package, and "file:" or
     * "content:" points at an archive. Null or any other prefix leaves nothing to show. src_path
     * is display text that is also written into the parsed archive's source paths.
     */
    private String src_uri, src_path;
    private long src_size;
    /**
     * TYPE_SAPK makes the loader treat the source as a zip and pull the base APK out of it, while
     * any other value parses the source as a single APK. For archives this value also picks the
     * installer description row.
     */
    private InstallerType src_type;
    /**
     * Stays null until a load succeeds and is assigned only on the UI thread, so the refresh
     * listener, which also runs there, reads a consistent value.
     */
    private InfoAdapter adapter;
    private ListView info_list = null;
    private TextView load_indicator;
    private SwipeRefreshLayout info_refresher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be set before setContentView, so that the layout inflates with it. A
        // missing preference or 0 falls to the default light theme.
        switch (RunTimeDataStorage.preferenceHandler.getInt("theme_id", 0, false)) {
            case 1: {
                setTheme(R.style.BlackWhiteActionBar);
                break;
            }
            // Dark theme
            case 2: {
                setTheme(R.style.DarkActionBar);
                break;
            }
            // Deep dark theme
            case 3: {
                setTheme(R.style.DeepDarkActionBar);
                break;
            }
            // System default light/dark theme
            case 4: {
                // Masking uiMode keeps only the night bits, so the dark variant is chosen only
                // when the system reports night mode and the light style otherwise.
                if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)
                    setTheme(R.style.DarkActionBar);
                else setTheme(R.style.AppThemeActionBar);
                break;
            }
            // System default light/deep dark theme
            case 5: {
                if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)
                    setTheme(R.style.DeepDarkActionBar);
                else setTheme(R.style.AppThemeActionBar);
                break;
            }
            // Black/white
            case 6: {
                if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)
                    setTheme(R.style.DarkActionBar);
                else setTheme(R.style.BlackWhiteActionBar);
                break;
            }
            // Amoled
            case 7: {
                if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)
                    setTheme(R.style.DeepDarkActionBar);
                else setTheme(R.style.BlackWhiteActionBar);
                break;
            }
            // Light theme
            default: {
                setTheme(R.style.AppThemeActionBar);
                break;
            }
        }
        setContentView(R.layout.activity_app_info);
        // Runs after setContentView because initialize looks up views that exist only once the
        // layout is inflated.
        initialize();
    }

    private void initialize() {
        // Order matters: loadData reads the intent fields and writes to load_indicator, so both
        // the fields and the views must be set before it starts.
        initializeActivityData();
        initializeUIComponents();
        loadData();
    }

    private void initializeActivityData() {
        this.pm = getPackageManager();
        this.src_uri = this.getIntent().getStringExtra("src_uri");
        this.src_path = this.getIntent().getStringExtra("src_path");
        this.src_size = this.getIntent().getLongExtra("src_size", 0);
        this.last_modified = this.getIntent().getLongExtra("last_modified", 0);
        // Null when the extra is absent. That case reaches the installer-description switch for
        // any source that is not an installed package.
        this.src_type = (InstallerType) this.getIntent().getSerializableExtra("src_type");
    }

    private void initializeUIComponents() {
        this.info_list = findViewById(R.id.info_list);
        this.load_indicator = findViewById(R.id.load_indicator);
        this.info_refresher = findViewById(R.id.info_refresher);
        this.info_refresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe reloads only after an earlier load has built an adapter. Clearing it
                // first empties the list while the new thread runs.
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    loadData();
                }
                // The spinner is stopped at once because load progress is shown through
                // load_indicator's text instead.
                info_refresher.setRefreshing(false);
            }
        });
    }

    private void loadData() {
        this.load_indicator.setText(R.string.LOAD_STR);
        // PackageManager queries and file copies run off the main thread, and every view update is
        // posted back with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                PackageInfo pi = null;
                // Fixed cache name that receives the extracted base APK of a bundle. The
                // single-APK paths replace temp_file before it is parsed.
                String temp_file_name = "info_source.apk";
                boolean is_installed = false;
                if (src_uri != null) {
                    if (src_uri.startsWith("package:")) {
                        is_installed = true;
                        // Takes the text after the colon, so "package:com.example.app" gives
                        // "com.example.app".
                        String pkg_name = src_uri.split(":")[1];
                        try {
                            // These flags fill the component arrays and requested permissions;
                            // without them those fields stay null. A missing package leaves pi
                            // null, and the error text is shown.
                            pi = pm.getPackageInfo(pkg_name, PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES | PackageManager.GET_RECEIVERS | PackageManager.GET_PROVIDERS | PackageManager.GET_PERMISSIONS);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    } else if (src_uri.startsWith("file:") || src_uri.startsWith("content:")) {
                        File temp_file = new File(RunTimeDataStorage.getRunTimeAPKCacheDir(getApplicationContext()), temp_file_name);
                        // True means temp_file is a copy owned by this load and must be removed
                        // afterwards.
                        boolean delete_temp_file = true;
                        try {
                            if (src_type != InstallerType.TYPE_SAPK) {
                                // The flag is cleared before temp_file can point at the caller's
                                // own file, so the exception handler below never deletes the
                                // original.
                                delete_temp_file = false;
                                if (src_uri.startsWith("file:")) {
                                    temp_file = new File(new URI(src_uri));
                                } else {
                                    // A nanoTime name keeps each copy separate from the fixed
                                    // extraction name and from other copies.
                                    File tmp = new File(RunTimeDataStorage.getRunTimeAPKCacheDir(getApplicationContext()), "" + System.nanoTime());
                                    if (copyFromUri(Uri.parse(src_uri), tmp)) {
                                        temp_file = tmp;
                                        // Deletion is enabled only after the copy succeeds. A
                                        // failed copy nulls temp_file, so nothing is parsed.
                                        delete_temp_file = true;
                                    } else temp_file = null;
                                }
                            } else {
                                AndroidFile zip_file;
                                // A copied zip is owned here and removed after extraction, while a
                                // file: zip belongs to the caller and is kept.
                                boolean delete_zip = true;
                                if (src_uri.startsWith("file:")) {
                                    File f = new File(new URI(src_uri));
                                    zip_file = new AndroidFile(getApplicationContext(), f, "r");
                                    delete_zip = false;
                                } else {
                                    File tmp = new File(RunTimeDataStorage.getRunTimeAPKCacheDir(getApplicationContext()), "" + System.nanoTime());
                                    if (copyFromUri(Uri.parse(src_uri), tmp))
                                        zip_file = new AndroidFile(getApplicationContext(), tmp, "r");
                                    else zip_file = null;
                                }
                                if (zip_file != null) {
                                    // Split APK bundles keep the base APK at this entry
                                    if (new AndroidZip(getApplicationContext(), zip_file, 0).extractEntry("sources/base.apk", temp_file) == null)
                                        temp_file = null;
                                    if (delete_zip) zip_file.delete();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // On any failure the owned copy is removed and temp_file nulled, which
                            // skips parsing and leaves pi null.
                            if (delete_temp_file && temp_file != null) temp_file.delete();
                            temp_file = null;
                        }
                        if (temp_file != null) {
                            try {
                                // Parsing an archive that fails to load or throws leaves pi null,
                                // and the error text is shown.
                                pi = pm.getPackageArchiveInfo(temp_file.getAbsolutePath(), PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES | PackageManager.GET_RECEIVERS | PackageManager.GET_PROVIDERS | PackageManager.GET_PERMISSIONS);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (pi != null) {
                            // Points the reported paths at the original source instead of the
                            // cache copy, which may be deleted just below.
                            pi.applicationInfo.sourceDir = src_path;
                            pi.applicationInfo.publicSourceDir = src_path;
                        }
                        // The temporary APK is removed once parsed; later steps read only the
                        // fields already in pi.
                        if (delete_temp_file && temp_file != null) temp_file.delete();
                    }
                }
                if (pi != null) {
                    // minSdkVersion exists only from API 24, so older devices use their own SDK
                    // level as the lower bound. The pair is then ordered, e.g. a device at 23 with
                    // target 22 gives the range 22..23.
                    int maximum_os_version_idx = pi.applicationInfo.targetSdkVersion;
                    int minimum_os_version_idx = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? pi.applicationInfo.minSdkVersion : Build.VERSION.SDK_INT;
                    if (minimum_os_version_idx > maximum_os_version_idx) {
                        int tmp = minimum_os_version_idx;
                        minimum_os_version_idx = maximum_os_version_idx;
                        maximum_os_version_idx = tmp;
                    }
                    String app_name;
                    try {
                        // A label that cannot be loaded leaves app_name null rather than failing
                        // the whole load.
                        app_name = pi.applicationInfo.loadLabel(pm).toString();
                    } catch (Exception e) {
                        app_name = null;
                    }
                    String app_data_dir;
                    try {
                        // The data directory, native library directory and process name are read
                        // only for installed packages. Archives show the not-available text, and
                        // real paths get a trailing separator, e.g. "/data/user/0/x" becomes
                        // "/data/user/0/x/".
                        app_data_dir = is_installed ? pi.applicationInfo.dataDir : null;
                        if (app_data_dir == null) app_data_dir = getString(R.string.NOT_AVAILABLE_STR);
                        else app_data_dir += File.separator;
                    } catch (Exception e) {
                        app_data_dir = getString(R.string.NOT_AVAILABLE_STR);
                    }
                    String app_native_dir;
                    try {
                        app_native_dir = is_installed ? pi.applicationInfo.nativeLibraryDir : null;
                        if (app_native_dir == null) app_native_dir = getString(R.string.NOT_AVAILABLE_STR);
                        else app_native_dir += File.separator;
                    } catch (Exception e) {
                        app_native_dir = getString(R.string.NOT_AVAILABLE_STR);
                    }
                    String app_process_name;
                    try {
                        app_process_name = is_installed ? pi.applicationInfo.processName : null;
                        if (app_process_name == null) app_process_name = getString(R.string.NOT_AVAILABLE_STR);
                    } catch (Exception e) {
                        app_process_name = getString(R.string.NOT_AVAILABLE_STR);
                    }
                    String app_backup_agent_name;
                    try {
                        // Backup agent and class name come from the manifest, so they are shown
                        // for archives as well as installed packages.
                        app_backup_agent_name = pi.applicationInfo.backupAgentName;
                        if (app_backup_agent_name == null) app_backup_agent_name = getString(R.string.NOT_AVAILABLE_STR);
                    } catch (Exception e) {
                        app_backup_agent_name = getString(R.string.NOT_AVAILABLE_STR);
                    }
                    String app_class_name;
                    try {
                        app_class_name = pi.applicationInfo.className;
                        if (app_class_name == null) app_class_name = getString(R.string.NOT_AVAILABLE_STR);
                    } catch (Exception e) {
                        app_class_name = getString(R.string.NOT_AVAILABLE_STR);
                    }
                    int permission_count = 0;
                    StringBuilder permissions;
                    try {
                        permissions = new StringBuilder();
                        // requestedPermissions is null when no permission is requested. The loop
                        // then throws, the catch shows the not-available text, and the count stays
                        // 0.
                        String[] permission_ids = pi.requestedPermissions;
                        int[] permission_flags = pi.requestedPermissionsFlags;
                        for (int i = 0; i < permission_ids.length; ++i) {
                            ++permission_count;
                            // Installed apps get a green check when the matching flag has the
                            // granted bit set and a red cross otherwise. Archives have no grant
                            // state, so each line starts with a dash instead.
                            permissions.append(
                                    is_installed ?
                                            (permission_flags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0 ?
                                                    "<font color='GREEN'>\u2714</font>" :
                                                    "<font color='RED'>\u2716</font>"
                                            :
                                            "-  "
                            );
                            permissions.append("  ").append(permission_ids[i]).append("<br>");
                        }
                        // Catches an empty but non-null array, which would otherwise show a blank
                        // value.
                        if (TextUtils.isEmpty(permissions.toString())) {
                            permissions = new StringBuilder(getString(R.string.NOT_AVAILABLE_STR));
                        }
                    } catch (Exception e) {
                        permissions = new StringBuilder(getString(R.string.NOT_AVAILABLE_STR));
                    }
                    int activity_count = 0;
                    StringBuilder activities;
                    try {
                        activities = new StringBuilder();
                        // The same pattern follows for activities, services, receivers and
                        // providers: a null array throws into the catch, giving the not-available
                        // text and a count of 0.
                        ActivityInfo[] activity_array = pi.activities;
                        for (int i = 0; i < activity_array.length; ++i) {
                            ++activity_count;
                            activities.append("-  ").append(activity_array[i].name).append("<br>");
                        }
                        if (activities.toString().equals("")) {
                            activities = new StringBuilder(getString(R.string.NOT_AVAILABLE_STR));
                        }
                    } catch (Exception e) {
                        activities = new StringBuilder(getString(R.string.NOT_AVAILABLE_STR));
                    }
                    int service_count = 0;
                    StringBuilder services;
                    try {
                        services = new StringBuilder();
                        ServiceInfo[] service_array = pi.services;
                        for (int i = 0; i < service_array.length; ++i) {
                            ++service_count;
                            services.append("-  ").append(service_array[i].name).append("<br>");
                        }
                        if (services.toString().equals("")) {
                            services = new StringBuilder(getString(R.string.NOT_AVAILABLE_STR));
                        }
                    } catch (Exception e) {
                        services = new StringBuilder(getString(R.string.NOT_AVAILABLE_STR));
                    }
                    int receiver_count = 0;
                    StringBuilder receivers;
                    try {
                        receivers = new StringBuilder();
                        ActivityInfo[] receivers_array = pi.receivers;
                        for (int i = 0; i < receivers_array.length; ++i) {
                            ++receiver_count;
                            receivers.append("-  ").append(receivers_array[i].name).append("<br>");
                        }
                        if (receivers.toString().equals("")) {
                            receivers = new StringBuilder(getString(R.string.NOT_AVAILABLE_STR));
                        }
                    } catch (Exception e) {
                        receivers = new StringBuilder(getString(R.string.NOT_AVAILABLE_STR));
                    }
                    int provider_count = 0;
                    StringBuilder providers;
                    try {
                        providers = new StringBuilder();
                        ProviderInfo[] providers_array = pi.providers;
                        for (int i = 0; i < providers_array.length; ++i) {
                            ++provider_count;
                            providers.append("-  ").append(providers_array[i].name).append("<br>");
                        }
                        if (providers.toString().equals("")) {
                            providers = new StringBuilder(getString(R.string.NOT_AVAILABLE_STR));
                        }
                    } catch (Exception e) {
                        providers = new StringBuilder(getString(R.string.NOT_AVAILABLE_STR));
                    }
                    StringBuilder source_dirs = new StringBuilder();
                    if (is_installed) {
                        // splitNames is non-null only for split installs. For those, every split
                        // path is listed, and the base path is added first unless it already
                        // appears among the splits, so no entry is listed twice.
                        if (pi.splitNames != null) {
                            // Find whether pi.applicationInfo.publicSourceDir belongs to the splits or not
                            String[] split_source_dirs = pi.applicationInfo.splitSourceDirs;
                            boolean contains_source_dir = true;
                            // contains_source_dir ends true only when no split path equals
                            // publicSourceDir. For example, a base "/a/base.apk" with a split
                            // "/a/split_x.apk" lists both paths.
                            for (String dir : split_source_dirs)
                                if (dir.equals(pi.applicationInfo.publicSourceDir)) {
                                    contains_source_dir = false;
                                    break;
                                }
                            if (contains_source_dir)
                                source_dirs.append("-  ").append(pi.applicationInfo.publicSourceDir).append("<br>");
                            for (int i = 0; i < split_source_dirs.length; ++i)
                                source_dirs.append("-  ").append(split_source_dirs[i]).append("<br>");
                        } else source_dirs = new StringBuilder(src_path);
                    } else source_dirs = new StringBuilder(src_path);
                    String apk_modification_date;
                    try {
                        // Uses the default time zone and Date's fixed English format, not the
                        // device locale.
                        apk_modification_date = (new Date(last_modified)).toString();
                    } catch (Exception e) {
                        apk_modification_date = getString(R.string.NOT_AVAILABLE_STR);
                    }
                    String installer_description;
                    if (is_installed) {
                        installer_description = getString(R.string.ALREADY_INSTALLED_STR);
                    } else {
                        // An installed package always gets the already-installed text, whatever
                        // src_type holds. For archives, TYPE_APK and TYPE_SAPK get their own
                        // wording and any other type gets not-available.
                        switch (src_type) {
                            case TYPE_APK:
                                installer_description = getString(R.string.installable_by_system_and_this_str);
                                break;
                            case TYPE_SAPK:
                                installer_description = getString(R.string.only_installable_by_this_str);
                                break;
                            default:
                                installer_description = getString(R.string.NOT_AVAILABLE_STR);
                                break;
                        }
                    }
                    // The order in which pairs are added is the order of the rows. Several values
                    // carry HTML markup such as font tags and line breaks.
                    ArrayList<Pair<String, String>> data = new ArrayList<>(0);
                    data.add(
                            new Pair<>(
                                    getString(R.string.app_name_STR),
                                    app_name
                            )
                    );
                    data.add(
                            new Pair<>(
                                    getString(R.string.PKG),
                                    pi.packageName
                            )
                    );
                    data.add(
                            new Pair<>(
                                    getString(R.string.version),
                                    pi.versionName
                            )
                    );
                    data.add(
                            new Pair<>(
                                    getString(R.string.version_code),
                                    Integer.toString(pi.versionCode)
                            )
                    );
                    data.add(
                            new Pair<>(
                                    getString(R.string.UID),
                                    is_installed ? Integer.toString(pi.applicationInfo.uid) : getString(R.string.NOT_AVAILABLE_STR)
                            )
                    );
                    // The ordered minimum and maximum SDK levels are passed to OsBuildInfoUtils to
                    // produce the displayed range.
                    data.add(
                            new Pair<>(
                                    getString(R.string.compatible_os_range),
                                    OsBuildInfoUtils.getCompOSName(
                                            AppInfoActivity.this,
                                            minimum_os_version_idx,
                                            maximum_os_version_idx,
                                            false
                                    )
                            )
                    );
                    data.add(
                            new Pair<>(
                                    getString(R.string.installer_description_str),
                                    installer_description
                            )
                    );
                    // Shows FileUtils' readable size followed by the raw count, e.g. src_size 2048
                    // ends in "(2048 Bytes)". A missing extra gives 0.
                    data.add(
                            new Pair<>(
                                    getString(R.string.total_src_size_str),
                                    String.format(
                                            Locale.getDefault(),
                                            "%s (%d Bytes)",
                                            FileUtils.getFileSizeStr(
                                                    src_size,
                                                    getString(R.string.file_too_large)
                                            ),
                                            src_size
                                    )
                            )
                    );
                    data.add(
                            new Pair<>(
                                    getString(R.string.source_str),
                                    source_dirs.toString()
                            )
                    );
                    data.add(
                            new Pair<>(
                                    getString(R.string.data_dir_path),
                                    app_data_dir
                            )
                    );
                    data.add(
                            new Pair<>(
                                    getString(R.string.library_dir_path),
                                    app_native_dir
                            )
                    );
                    data.add(
                            new Pair<>(
                                    getString(R.string.process_name),
                                    app_process_name
                            )
                    );
                    data.add(
                            new Pair<>(
                                    getString(R.string.backup_agent_name),
                                    app_backup_agent_name
                            )
                    );
                    data.add(
                            new Pair<>(
                                    getString(R.string.class_name),
                                    app_class_name
                            )
                    );
                    data.add(
                            new Pair<>(
                                    String.format(
                                            Locale.getDefault(),
                                            "%s (%d)",
                                            getString(R.string.activities_str),
                                            activity_count
                                    ),
                                    activities.toString()
                            )
                    );
                    data.add(
                            new Pair<>(
                                    String.format(
                                            Locale.getDefault(),
                                            "%s (%d)",
                                            getString(R.string.services_str),
                                            service_count
                                    ),
                                    services.toString()
                            )
                    );
                    data.add(
                            new Pair<>(
                                    String.format(
                                            Locale.getDefault(),
                                            "%s (%d)",
                                            getString(R.string.receivers_str),
                                            receiver_count
                                    ),
                                    receivers.toString()
                            )
                    );
                    data.add(
                            new Pair<>(
                                    String.format(
                                            Locale.getDefault(),
                                            "%s (%d)",
                                            getString(R.string.providers_str),
                                            provider_count
                                    ),
                                    providers.toString()
                            )
                    );
                    data.add(
                            new Pair<>(
                                    String.format(
                                            Locale.getDefault(),
                                            "%s (%d)",
                                            getString(R.string.permissions_str),
                                            permission_count
                                    ),
                                    permissions.toString()
                            )
                    );
                    // The same timestamp is labelled as install time for installed packages and as
                    // backup time for archives.
                    data.add(
                            new Pair<>(
                                    getString(is_installed ? R.string.install_time_str : R.string.backup_time_str),
                                    apk_modification_date
                            )
                    );
                    // Views are touched only on the UI thread, and the adapter field is published
                    // there so a later refresh can find it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            load_indicator.setText(null);
                            info_list.setAdapter(adapter = new InfoAdapter(AppInfoActivity.this, data));
                        }
                    });
                } else {
                    // Any path that ends with a null pi shows the retry message and leaves the
                    // previous list cleared.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            load_indicator.setText(R.string.something_wrong_retry);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Streams the content behind the Uri into target and returns false if opening, reading or
     * writing throws. A partially written target is left for the caller to handle.
     */
    public boolean copyFromUri(Uri source, File target) {
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            in = new BufferedInputStream(getContentResolver().openInputStream(source));

            out = new BufferedOutputStream(new FileOutputStream(target));
            // Copies in 8 KiB chunks. read returns -1 only at the end of the stream, and a
            // zero-length read simply writes nothing.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) >= 0) out.write(buffer, 0, len);
        } catch (Exception e) {
            e.printStackTrace();
            // The finally block still runs before this return, so both streams are closed on
            // failure too.
            return false;
        } finally {
            try {
                // Closing out first flushes its buffered bytes into the file. A failing close is
                // only logged and does not change the result.
                if (out != null) out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (in != null) in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }
}
