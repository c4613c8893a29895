/*
 * Shows the contents of a backup archive passed in by Uri and installs it through the platform
 * PackageInstaller. On start the theme comes from preferences and the Uri is checked. App data is
 * then initialized on a worker thread, and only after that are button listeners attached and
 * loadData run. loadData pulls sources/base.apk out of the archive, parses it with
 * getPackageArchiveInfo and fills the header and the InfoAdapter list. Proceeding copies the
 * archive to a cache file, extracts its sources through SourceContainer, writes every file into
 * one install session and commits it; a SessionCallback and InstallCallbackReceiver handle the
 * outcome.
 */
package com.zaltetia.ragib.appbackup.iap.activities;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.gson.Gson;
import com.zaltetia.ragib.appbackup.iap.R;
import com.zaltetia.ragib.appbackup.iap.adapters.InfoAdapter;
import com.zaltetia.ragib.appbackup.iap.interfaces.RestoreInitializerCallback;
import com.zaltetia.ragib.appbackup.iap.models.InstallSessionProperties;
import com.zaltetia.ragib.appbackup.iap.models.SourceContainer;
import com.zaltetia.ragib.appbackup.iap.preferences.PreferenceHandler;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;
import com.zaltetia.ragib.appbackup.iap.tools.AndroidFile;
import com.zaltetia.ragib.appbackup.iap.utils._static.FileUtils;
import com.zaltetia.ragib.appbackup.iap.utils._static.GraphicUtils;
import com.zaltetia.ragib.appbackup.iap.utils._static.InitializerUtils;
import com.zaltetia.ragib.appbackup.iap.utils._static.OsBuildInfoUtils;
import com.zaltetia.ragib.appbackup.iap.utils._static.UriUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Fields are written on worker threads and read on the UI thread. packageInfo, for example, is set
 * on loadData's thread and read in its UI runnable and again in onDestroy.
 */
public class SAPKInstallerActivity extends AppCompatActivity {

    /**
     * Read for theme_id in onCreate and install_loc_mode_id when session properties are built, and
     * handed to InitializerUtils.initializeAppData.
     */
    private PreferenceHandler preferenceHandler;

    private ConstraintLayout upper_info_node;
    private ImageView installable_app_icon;
    private TextView installable_app_title;
    private TextView installable_app_package;

    private ConstraintLayout bottom_button_node;
    private Button proceed_to_installation;
    private Button cancel_installation;

    private TextView operation_desc;

    private ListView installer_info_list;
    private ProgressBar installer_info_loader_indicator;

    /**
     * Set in initializeActivityData and used both to parse the extracted base.apk and to obtain
     * the PackageInstaller.
     */
    private PackageManager packageManager = null;
    /**
     * Stays null until loadData parses base.apk; its sourceDir then points at the extracted copy,
     * which onDestroy deletes.
     */
    private PackageInfo packageInfo = null;

    /**
     * Back presses are ignored until this is true; initializeActivityData sets it before any Uri
     * check.
     */
    private boolean exit_allowed;

    private Gson parser;

    /**
     * The archive Uri from the launching intent's data, read both by loadData and by the install
     * thread.
     */
    private Uri passed_uri = null;

    /**
     * Kept so onDestroy can dismiss a dialog that is still showing when the activity goes away.
     */
    private AlertDialog general_dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before the content view is inflated, so the layout is laid out full screen from
        // the start.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // set theme
        preferenceHandler = new PreferenceHandler(getApplicationContext(), "app_preferences", Context.MODE_PRIVATE, true);
        // Maps theme_id to a style; 0 and any unknown id use the default branch. Ids 1 to 3 are
        // fixed styles, and ids 4 to 7 test the night bit of uiMode, e.g. id 5 gives
        // DeepDarkNoActionBar in night mode and AppThemeNoActionBar otherwise.
        switch (preferenceHandler.getInt("theme_id", 0, false)) {
            default:
                setTheme(R.style.AppThemeNoActionBar);
                break;
            case 1:
                setTheme(R.style.BlackWhiteNoActionBar);
                break;
            case 2:
                setTheme(R.style.DarkNoActionBar);
                break;
            case 3:
                setTheme(R.style.DeepDarkNoActionBar);
                break;
            case 4:
                if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES) {
                    setTheme(R.style.AppThemeNoActionBar);
                } else {
                    setTheme(R.style.DarkNoActionBar);
                }
                break;
            case 5:
                if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES) {
                    setTheme(R.style.AppThemeNoActionBar);
                } else {
                    setTheme(R.style.DeepDarkNoActionBar);
                }
                break;
            case 6:
                if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES) {
                    setTheme(R.style.BlackWhiteNoActionBar);
                } else {
                    setTheme(R.style.DarkNoActionBar);
                }
                break;
            case 7:
                if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES) {
                    setTheme(R.style.BlackWhiteNoActionBar);
                } else {
                    setTheme(R.style.DeepDarkNoActionBar);
                }
                break;
        }

        // Must run after setTheme, because the chosen style only applies to views inflated after
        // it is set.
        setContentView(R.layout.activity_s_a_p_k_installer);

        initialize();
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps an open dialog from outliving the activity window.
        if (general_dialog != null) {
            general_dialog.dismiss();
        }

        // sourceDir was pointed at the extracted base.apk copy in extractPackageInfo, so this
        // removes that cache file once the screen is gone.
        if (packageInfo != null && packageInfo.applicationInfo.sourceDir != null)
            new File(packageInfo.applicationInfo.sourceDir).delete();

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // When exit_allowed is false the press is swallowed and the activity stays open.
        if (exit_allowed) {
            super.onBackPressed();
        }
    }

    private void initialize() {
        initializeUIComponents();

        // Listeners are attached only in the UI runnable after initializeAppData returns, so taps
        // on the buttons before then have no effect. A missing Uri skips all of this and shows an
        // error dialog whose button finishes the activity.
        if (initializeActivityData()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs on a worker thread because it can be slow; the UI work that depends on
                    // it is posted back with runOnUiThread.
                    InitializerUtils.initializeAppData(
                            SAPKInstallerActivity.this,
                            preferenceHandler,
                            true,
                            true,
                            true,
                            true,
                            false);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            initializeUIComponentListeners();

                            initializeUIComponentsData();
                        }
                    });
                }
            }).start();
        } else {
            general_dialog = new AlertDialog.Builder(SAPKInstallerActivity.this)
                    .setTitle(getString(R.string.err_str))
                    .setMessage(R.string.invalid_installer_file_str)
                    .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
        }
    }

    /**
     * Only looks up views; it must run before anything that touches these fields, which is why
     * initialize calls it first.
     */
    private void initializeUIComponents() {
        this.upper_info_node = findViewById(R.id.upper_info_node);
        this.bottom_button_node = findViewById(R.id.bottom_button_node);

        this.installable_app_icon = findViewById(R.id.installable_app_icon);
        this.installable_app_title = findViewById(R.id.installable_app_title);
        this.installable_app_package = findViewById(R.id.installable_app_package);
        this.operation_desc = findViewById(R.id.operation_desc);

        this.proceed_to_installation = findViewById(R.id.proceed_to_installation);
        this.cancel_installation = findViewById(R.id.cancel_installation);

        this.installer_info_list = findViewById(R.id.installer_info_list);
        this.installer_info_loader_indicator = findViewById(R.id.installer_info_loader_indicator);
    }

    /**
     * Returns true only when the intent carries data. Any non-null Uri passes here; whether it
     * really is an archive is found out later, in loadData.
     */
    private boolean initializeActivityData() {
        exit_allowed = true;

        //setup variables
        parser = new Gson();
        packageManager = getApplicationContext().getPackageManager();

        //get passed archive Uri
        boolean valid;

        // The Uri is stored only in the valid case, so passed_uri stays null when false is
        // returned.
        if (getIntent().getData() != null) {
            passed_uri = getIntent().getData();

            valid = true;
        } else {
            valid = false;
        }

        return valid;
    }

    private void initializeUIComponentListeners() {
        proceed_to_installation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the info header and buttons for the progress indicator, which also keeps
                // the buttons from being pressed a second time during the install.
                upper_info_node.setVisibility(View.GONE);
                bottom_button_node.setVisibility(View.GONE);

                installer_info_loader_indicator.setVisibility(View.VISIBLE);
                installer_info_list.setVisibility(View.INVISIBLE);
                operation_desc.setText(R.string.preparing_dot_str);

                new Thread(new Runnable() {
                    // Shared between getSourceContainer, which creates it, and run, which deletes
                    // it after the install attempt.
                    private File tmp;

                    @Override
                    public void run() {
                        // Null means the archive could not be turned into a container; the user
                        // gets a failure toast and the activity closes.
                        SourceContainer container = getSourceContainer();

                        if (container == null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(SAPKInstallerActivity.this, R.string.installation_failed_str, Toast.LENGTH_SHORT).show();

                                    finish();
                                }
                            });
                        } else {
                            // On a true result nothing is done here; finishing happens later in
                            // the session callback's onFinished.
                            if (!installContainer(container, null)) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(SAPKInstallerActivity.this, R.string.installation_failed_str, Toast.LENGTH_SHORT).show();

                                        finish();
                                    }
                                });
                            }
                        }

                        // By this point installContainer has already extracted the sources and
                        // written them into the session, so the copied archive is no longer
                        // needed.
                        if (tmp != null)
                            tmp.delete();
                    }

                    private SourceContainer getSourceContainer() {
                        // The millisecond timestamp gives the copy a distinct name in the APK
                        // cache dir, e.g. 1700000000000.sapk.
                        tmp= new File(RunTimeDataStorage.getRunTimeAPKCacheDir(getApplicationContext()), System.currentTimeMillis() + ".sapk");

                        BufferedInputStream input = null;
                        BufferedOutputStream output = null;

                        // Streams the Uri content into the local file in 8 KB chunks until read
                        // returns -1.
                        try {
                            input = new BufferedInputStream(getContentResolver().openInputStream(passed_uri));
                            output = new BufferedOutputStream(new FileOutputStream(tmp));

                            byte[] buffer = new byte[8 * 1024];
                            int len;

                            while ((len = input.read(buffer)) != -1) {
                                output.write(buffer, 0, len);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (output != null) {
                                try {
                                    output.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            if (input != null) {
                                try {
                                    input.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        SourceContainer container = null;
                        try {
                            // Wraps the copied file with mode rw, and the SourceContainer built
                            // from it supplies the app name, package name, icon and extractSource
                            // used by installContainer.
                            AndroidFile file = new AndroidFile(getApplicationContext(),
                                    tmp,
                                    "rw");
                            container = new SourceContainer(
                                    getApplicationContext(),
                                    packageManager,
                                    parser,
                                    file
                            );
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        return container;
                    }
                }).start();
            }
        });

        // Cancelling just finishes the activity; onDestroy then removes the extracted base.apk
        // copy.
        cancel_installation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initializeUIComponentsData() {
        loadData();
    }

    /**
     * Runs on a worker thread and posts every view change through runOnUiThread.
     */
    private void loadData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        operation_desc.setText(R.string.preparing_dot_str);
                    }
                });

                //extract package info
                File tmp = new File(RunTimeDataStorage.getRunTimeAPKCacheDir(getApplicationContext()), System.currentTimeMillis() + ".apk");

                try {
                    // extractPackageInfo writes to a file of its own and stores that path in
                    // sourceDir. Reassigning its parameter does not change this local tmp, so the
                    // check at the end of the method deletes tmp only if it exists.
                    packageInfo = extractPackageInfo(passed_uri, tmp);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs even when extraction threw, because the exception was already caught
                    // above; a null packageInfo leads to the invalid-file dialog.
                    if (packageInfo != null) {
                        int targetSdk = packageInfo.applicationInfo.targetSdkVersion;
                        int minimumSdk;
                        // minSdkVersion is only read on API 24 and up; below that the device's own
                        // SDK level stands in for the minimum.
                        if (Build.VERSION.SDK_INT >= 24)
                            minimumSdk = packageInfo.applicationInfo.minSdkVersion;
                        else
                            minimumSdk = Build.VERSION.SDK_INT;

                        // After this step targetSdk always holds the smaller value and minimumSdk
                        // the larger. E.g. min 21 and target 33 swap to targetSdk 21 and
                        // minimumSdk 33, while min 26 and target 24 are left as they are.
                        // getCompOSName receives them in that order.
                        if (minimumSdk <= targetSdk) {
                            int temp = targetSdk;
                            targetSdk = minimumSdk;
                            minimumSdk = temp;
                        }

                        StringBuilder temp;

                        try {
                            String tempPath;
                            // Any exception or null path from UriUtils becomes the NOT_AVAILABLE
                            // string, so path is never null.
                            if ((tempPath = UriUtils.getDocumentUriAbsPath(SAPKInstallerActivity.this, passed_uri)) != null) {
                                temp = new StringBuilder(tempPath);
                            } else {
                                temp = new StringBuilder(getString(R.string.NOT_AVAILABLE_STR));
                            }
                        } catch (Exception e) {
                            temp = new StringBuilder(getString(R.string.NOT_AVAILABLE_STR));
                        }
                        final String path = temp.toString();

                        int permCount = 0;

                        try {
                            StringBuilder builder = new StringBuilder();
                            // Each entry becomes a line such as "-  NAME<br>", and permCount
                            // counts them. A null array makes the for-each throw, and the catch
                            // turns that into NOT_AVAILABLE with a count of 0.
                            for (String str : packageInfo.requestedPermissions) {
                                ++permCount;

                                builder.append("-  ").append(str).append("<br>");
                            }
                            // An empty array leaves the builder empty, which is also shown as
                            // NOT_AVAILABLE rather than as a blank value.
                            if (TextUtils.isEmpty(builder.toString()))
                                builder = new StringBuilder(getString(R.string.NOT_AVAILABLE_STR));

                            temp = builder;
                        } catch (Exception e) {
                            temp = new StringBuilder(getString(R.string.NOT_AVAILABLE_STR));
                        }
                        final String permissions = temp.toString();

                        int activityCount = 0;

                        try {
                            StringBuilder builder = new StringBuilder();
                            // Same pattern as permissions: a null array throws and gives
                            // NOT_AVAILABLE, and an empty one gives NOT_AVAILABLE; in both cases
                            // the count is 0. The services, receivers and providers blocks below
                            // repeat it.
                            for (ActivityInfo info : packageInfo.activities) {
                                ++activityCount;

                                builder.append("-  ").append(info.name).append("<br>");
                            }
                            if (builder.toString().equals(""))
                                builder = new StringBuilder(getString(R.string.NOT_AVAILABLE_STR));

                            temp = builder;
                        } catch (Exception e) {
                            temp = new StringBuilder(getString(R.string.NOT_AVAILABLE_STR));
                        }
                        final String activities = temp.toString();

                        int serviceCount = 0;

                        try {
                            StringBuilder builder = new StringBuilder();
                            for (ServiceInfo info : packageInfo.services) {
                                ++serviceCount;

                                builder.append("-  ").append(info.name).append("<br>");
                            }
                            if (builder.toString().equals(""))
                                builder = new StringBuilder(getString(R.string.NOT_AVAILABLE_STR));

                            temp = builder;
                        } catch (Exception e) {
                            temp = new StringBuilder(getString(R.string.NOT_AVAILABLE_STR));
                        }
                        final String services = temp.toString();

                        int receiverCount = 0;

                        try {
                            StringBuilder builder = new StringBuilder();
                            for (ActivityInfo info : packageInfo.receivers) {
                                ++receiverCount;

                                builder.append("-  ").append(info.name).append("<br>");
                            }
                            if (builder.toString().equals(""))
                                builder = new StringBuilder(getString(R.string.NOT_AVAILABLE_STR));

                            temp = builder;
                        } catch (Exception e) {
                            temp = new StringBuilder(getString(R.string.NOT_AVAILABLE_STR));
                        }
                        final String receivers = temp.toString();

                        int providerCount = 0;

                        try {
                            StringBuilder builder = new StringBuilder();
                            for (ProviderInfo info : packageInfo.providers) {
                                ++providerCount;

                                builder.append("-  ").append(info.name).append("<br>");
                            }
                            if (builder.toString().equals(""))
                                builder = new StringBuilder(getString(R.string.NOT_AVAILABLE_STR));

                            temp = builder;
                        } catch (Exception e) {
                            temp = new StringBuilder(getString(R.string.NOT_AVAILABLE_STR));
                        }
                        final String providers = temp.toString();

                        final int finalServiceCount = serviceCount;
                        final int finalActivityCount = activityCount;
                        final int finalReceiverCount = receiverCount;
                        final int finalProviderCount = providerCount;
                        final int finalPermCount = permCount;

                        final int finalMinimumSdk = minimumSdk;
                        final int finalTargetSdk = targetSdk;

                        // These can be null when the manifest declares no application class or
                        // backup agent, and they are passed to the adapter as they are.
                        final String className = packageInfo.applicationInfo.className;
                        final String backupAgentName = packageInfo.applicationInfo.backupAgentName;

                        // Twelve rows in fixed order: version, version code, OS range, installer
                        // note, source path, backup agent, class name, then the five component
                        // lists.
                        final ArrayList<Pair<String, String>> infoList = new ArrayList<>(0);

                        infoList.add(new Pair<String, String>(getString(R.string.version), packageInfo.versionName));
                        // Uses the int versionCode field, which holds only the lower 32 bits of a
                        // long version code.
                        infoList.add(new Pair<String, String>(getString(R.string.version_code), Integer.toString(packageInfo.versionCode)));
                        infoList.add(new Pair<String, String>(getString(R.string.compatible_os_range), OsBuildInfoUtils.getCompOSName(SAPKInstallerActivity.this, finalTargetSdk, finalMinimumSdk, false)));
                        infoList.add(new Pair<String, String>(getString(R.string.installer_description_str), getString(R.string.only_installable_by_this_str)));
                        infoList.add(new Pair<String, String>(getString(R.string.source_str), path));
                        infoList.add(new Pair<String, String>(getString(R.string.backup_agent_name), backupAgentName));
                        infoList.add(new Pair<String, String>(getString(R.string.class_name), className));
                        // The label carries the count, e.g. "Activities (3)", built with the
                        // default locale's number format.
                        infoList.add(new Pair<String, String>(String.format(Locale.getDefault(), "%s (%d)", getString(R.string.activities_str), finalActivityCount), activities));
                        infoList.add(new Pair<String, String>(String.format(Locale.getDefault(), "%s (%d)", getString(R.string.services_str), finalServiceCount), services));
                        infoList.add(new Pair<String, String>(String.format(Locale.getDefault(), "%s (%d)", getString(R.string.receivers_str), finalReceiverCount), receivers));
                        infoList.add(new Pair<String, String>(String.format(Locale.getDefault(), "%s (%d)", getString(R.string.providers_str), finalProviderCount), providers));
                        infoList.add(new Pair<String, String>(String.format(Locale.getDefault(), "%s (%d)", getString(R.string.permissions_str), finalPermCount), permissions));

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Clears the preparing text, hides the loader and shows the
                                // header, buttons and list, which starts out invisible until the
                                // adapter is set.
                                operation_desc.setText(null);

                                installer_info_loader_indicator.setVisibility(View.GONE);
                                upper_info_node.setVisibility(View.VISIBLE);
                                bottom_button_node.setVisibility(View.VISIBLE);

                                // loadIcon and loadLabel read resources from the extracted copy,
                                // which works because extractPackageInfo set sourceDir and
                                // publicSourceDir to that file.
                                installable_app_icon.setImageDrawable(packageInfo.applicationInfo.loadIcon(packageManager));
                                installable_app_title.setText(packageInfo.applicationInfo.loadLabel(packageManager).toString());
                                installable_app_package.setText(packageInfo.packageName);

                                installer_info_list.setAdapter(new InfoAdapter(SAPKInstallerActivity.this, infoList));
                            }
                        });
                    } else {
                        // Reached when base.apk was missing, unreadable or unparseable. The
                        // dialog's only button finishes the activity.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                general_dialog = new AlertDialog.Builder(SAPKInstallerActivity.this)
                                        .setTitle(getString(R.string.err_str))
                                        .setMessage(R.string.invalid_installer_file_str)
                                        .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        }).show();
                            }
                        });
                    }
                }

                if (tmp.exists())
                    tmp.delete();
            }
        }).start();
    }

    /**
     * Returns true once the session has been committed, and false on any earlier failure; the
     * final install result arrives later through the callback. The restore callback only changes
     * the success path, where a non-null one means the activity is not finished here.
     */
    private boolean installContainer(SourceContainer container, final RestoreInitializerCallback restoreInitializerCallback) {
        // Sources are extracted into a folder named after this app's own package, inside the APK
        // cache dir.
        final File extractedFilePath = new File(RunTimeDataStorage.getRunTimeAPKCacheDir(getApplicationContext()), getPackageName());

        boolean extractSuccessful = container.extractSource(SAPKInstallerActivity.this, extractedFilePath);

        if (extractSuccessful) {
            final File[] list = extractedFilePath.listFiles();

            // An empty or unreadable folder returns false without creating a session or
            // registering a callback.
            if (list != null && list.length > 0) {
                long total = 0;

                // Only regular files count toward the size given to the session, e.g. base.apk of
                // 10 MB plus a split of 2 MB gives a total of 12 MB.
                for (int i = 0; i < list.length; i++) {
                    if (list[i].isFile()) {
                        total += list[i].length();
                    }
                }

                //<send base.apk at first>;
                for (int i = 0; i < list.length; i++) {
                    if (list[i].getName().equals("base.apk") && i != 0) {
                        File temp = list[i];
                        list[i] = list[0];
                        list[0] = temp;

                        break;
                    }
                }

                final PackageInstaller installer = packageManager.getPackageInstaller();

                // Starts at -1 and is set once the session exists. The atomic holder lets the
                // callback, running on the main looper, read the id written on this worker thread.
                final AtomicInteger installSessionId = new AtomicInteger(-1);

                final PackageInstaller.SessionCallback callback = new PackageInstaller.SessionCallback() {

                    // Counts progress events so that the first one is skipped and only later ones
                    // switch the text to installing.
                    private int progressCallCount = 0;

                    @Override
                    public void onCreated(int sessionId) {

                    }

                    @Override
                    public void onBadgingChanged(int sessionId) {

                    }

                    @Override
                    public void onActiveChanged(int sessionId, boolean active) {

                    }

                    @Override
                    public void onProgressChanged(int sessionId, float progress) {
                        ++progressCallCount;

                        if (progressCallCount > 1) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    operation_desc.setText(R.string.installing_dot_str);
                                }
                            });
                        }
                    }

                    @Override
                    public void onFinished(int sessionId, boolean success) {
                        // The installer reports every session on the device to registered
                        // callbacks, so events for other session ids are ignored.
                        if (sessionId != installSessionId.get())
                            return;

                        // destroy cache
                        FileUtils.wipeDirectory(extractedFilePath, true);

                        // Unregistering inside onFinished means this callback reacts to at most
                        // one finished event for its session.
                        installer.unregisterSessionCallback(this);

                        if (success) {
                            // With no restore callback, success finishes the activity and shows a
                            // toast; with one, nothing happens here on success. Failure always
                            // finishes with a failure toast.
                            if (restoreInitializerCallback == null) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                        Toast.makeText(SAPKInstallerActivity.this, R.string.installation_succeeded_str, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                    Toast.makeText(SAPKInstallerActivity.this, R.string.installation_failed_str, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                };

                // Registered before the session is created, so no event for the new session can
                // arrive before the callback is listening; events are delivered on the main
                // thread.
                installer.registerSessionCallback(callback, new Handler(getMainLooper()));

                PackageInstaller.Session session = null;
                long finalTotal = total;

                try {
                    // The install location mode comes from the install_loc_mode_id preference,
                    // default 0, and the icon is converted to a bitmap only when the container has
                    // one.
                    final InstallSessionProperties properties = new InstallSessionProperties(
                            container.getAppName(),
                            container.getPackageName(),
                            container.getAppIcon() != null ? GraphicUtils.drawableToBitmap(container.getAppIcon()) : null,
                            preferenceHandler.getInt("install_loc_mode_id", 0, false),
                            finalTotal
                    );

                    // createInstallSession returns -1 on failure; any exception from opening,
                    // writing or committing the session lands in the catch below.
                    installSessionId.set(createInstallSession(installer, createInstallParams(properties)));
                    session = installer.openSession(installSessionId.get());

                    // The session is abandoned when any file fails to write, so a partly written
                    // session is never committed.
                    if (runInstallWrite(session, list)) {
                        return commitSession(session);
                    } else {
                        session.abandon();

                        return false;
                    }
                } catch (Exception e) {
                    // Unregisters the callback and abandons an opened session, so a failed attempt
                    // leaves neither behind.
                    e.printStackTrace();

                    try {
                        installer.unregisterSessionCallback(callback);
                        if (session != null) {
                            session.abandon();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Writes each file into the session under its own file name. Names within one directory are
     * unique, which keeps split names unique too. The first failure returns false and leaves the
     * remaining files unwritten.
     */
    private boolean runInstallWrite(PackageInstaller.Session session, final File[] children) {
        InputStream input = null;
        OutputStream output = null;

        for (int i = 0; i < children.length; i++) {
            try {
                input = new BufferedInputStream(
                        new FileInputStream(children[i])
                );
                // Opens a split stream at offset 0 with the exact file length, so the installer
                // knows each split's size up front.
                output = session.openWrite(
                        children[i].getName(),
                        0,
                        children[i].length()
                );

                byte[] buf = new byte[8192];
                int len;

                // read returns -1 only at end of stream, so the loop copies the whole file in 8 KB
                // chunks.
                while ((len = input.read(buf)) >= 0) {
                    output.write(buf, 0, len);
                }

                // Flushes the written bytes to storage before the stream is closed in the finally
                // block.
                session.fsync(output);
            } catch (Exception e) {
                e.printStackTrace();

                return false;
            } finally {
                if (output != null) {
                    try {
                        output.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (input != null) {
                    try {
                        input.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return true;
    }

    private boolean commitSession(PackageInstaller.Session session) {
        try {
            // The PendingIntent targets InstallCallbackReceiver with an action built from this
            // app's package name. On API 31 and up a mutability flag is required, and FLAG_MUTABLE
            // lets the installer add status extras to the broadcast; older versions pass 0. True
            // only means the commit was accepted, not that installation succeeded.
            session.commit(
                    PendingIntent.getBroadcast(
                            SAPKInstallerActivity.this,
                            //request code
                            0,
                            //intent
                            new Intent(SAPKInstallerActivity.this, InstallCallbackReceiver.class).setAction(getPackageName() + ".activities.SAPKInstallerActivity.InstallCallbackReceiver.CALL"),
                            //flag
                            Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0
                    ).getIntentSender()
            );
        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }

        return true;
    }

    /**
     * Turns the collected properties into SessionParams; the label, package name and icon are
     * shown by the system while installing, and the size lets it check free space.
     */
    private PackageInstaller.SessionParams createInstallParams(InstallSessionProperties properties) {
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                properties.getInstallMode()
        );

        params.setAppLabel(properties.getAppName());
        params.setAppPackageName(properties.getPackageName());
        params.setAppIcon(properties.getAppIcon());
        params.setInstallLocation(properties.getInstallLocation());
        params.setSize(properties.getTotalSize());

        return params;
    }

    /**
     * Returns the new session id, or -1 when createSession throws, which installContainer then
     * passes straight to openSession.
     */
    private int createInstallSession(PackageInstaller installer, PackageInstaller.SessionParams params) {
        int id = -1;

        try {
            id = installer.createSession(params);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return id;
    }

    /**
     * Returns the parsed PackageInfo of the archive's sources/base.apk, or null when that entry is
     * missing, reading fails or the APK cannot be parsed. Only IOException is caught inside; other
     * exceptions reach the caller after the finally block has closed the streams.
     */
    private PackageInfo extractPackageInfo(Uri fileUri, File outputFile) throws Exception {
        boolean extractSuccess = false;

        BufferedInputStream inputStream = null;
        BufferedOutputStream outputStream = null;
        ZipInputStream zipInputStream = null;

        try {
            InputStream is = getContentResolver().openInputStream(fileUri);

            zipInputStream = new ZipInputStream(is);

            ZipEntry zipEntry;

            // Skips entries until one is named exactly sources/base.apk. If none matches, the loop
            // ends with zipEntry null.
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                if (zipEntry.getName().equals("sources/base.apk")) {
                    break;
                }
            }

            // At this point the ZipInputStream is positioned at the matched entry, so reading from
            // it yields only that entry's bytes until the entry ends.
            if (zipEntry != null) {
                inputStream = new BufferedInputStream(zipInputStream);

                File f = new File(RunTimeDataStorage.getRunTimeAPKCacheDir(getApplicationContext()), System.currentTimeMillis() + ".apk");
                // The written copy gets its own timestamped name; its path is what ends up in
                // sourceDir and is deleted in onDestroy.
                outputFile = f;

                FileOutputStream fos = new FileOutputStream(outputFile);
                outputStream = new BufferedOutputStream(fos);

                byte[] buf = new byte[256 * 1024];
                int len;

                // Copies in 256 KB chunks until the entry's end, reported as -1.
                while ((len = inputStream.read(buf)) != -1) {
                    outputStream.write(buf, 0, len);
                }

                extractSuccess = true;
            } else {
                extractSuccess = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the buffered wrapper also closes the zip stream under it; the later close of
            // zipInputStream then has nothing left to do.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (zipInputStream != null) {
                try {
                    zipInputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // The flags ask for activities, services, receivers, providers and permissions, the five
        // lists that loadData shows.
        if (extractSuccess) {
            PackageInfo pck = packageManager.getPackageArchiveInfo(
                    outputFile.getAbsolutePath(),
                    PackageManager.GET_ACTIVITIES |
                            PackageManager.GET_SERVICES |
                            PackageManager.GET_RECEIVERS |
                            PackageManager.GET_PROVIDERS |
                            PackageManager.GET_PERMISSIONS
            );

            if (pck != null) {
                // getPackageArchiveInfo leaves these paths unset, and loadIcon and loadLabel need
                // them to find the APK's resources.
                pck.applicationInfo.sourceDir = outputFile.getAbsolutePath();
                pck.applicationInfo.publicSourceDir = outputFile.getAbsolutePath();
            }

            return pck;
        } else {
            return null;
        }
    }

    /**
     * Static, so it holds no reference to the activity; it works only with the context and intent
     * of the broadcast sent on commit.
     */
    public static class InstallCallbackReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // -999 is the value used when the status extra is absent; it matches no case below.
            int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);

            switch (status) {
                // Only the pending user action status is handled here. Success or failure is
                // reported through the session callback registered in installContainer.
                case PackageInstaller.STATUS_PENDING_USER_ACTION: {
                    Intent intent1 = intent.getParcelableExtra(Intent.EXTRA_INTENT);

                    if (intent1 != null) {
                        try {
                            // NEW_TASK is needed because a receiver's context is not an activity;
                            // the launched intent is the system confirmation screen that the
                            // installer put in EXTRA_INTENT.
                            context.startActivity(intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(context, R.string.installation_failed_str, Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
            }
        }
    }
}
