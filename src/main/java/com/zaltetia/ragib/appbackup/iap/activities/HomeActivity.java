package com.zaltetia.ragib.appbackup.iap.activities;

import static android.content.pm.ApplicationInfo.FLAG_SYSTEM;
import static android.content.pm.ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.zaltetia.ragib.appbackup.iap.R;
import com.zaltetia.ragib.appbackup.iap.adapters.DataBundleAdapter;
import com.zaltetia.ragib.appbackup.iap.adapters.InstalledApplicationAdapter;
import com.zaltetia.ragib.appbackup.iap.adapters.InstallerBackupAdapter;
import com.zaltetia.ragib.appbackup.iap.biller.BillingManager;
import com.zaltetia.ragib.appbackup.iap.concurrent.AtomicWorker;
import com.zaltetia.ragib.appbackup.iap.concurrent.BatchWorker;
import com.zaltetia.ragib.appbackup.iap.concurrent.BatchWorkerUnitResult;
import com.zaltetia.ragib.appbackup.iap.dialogs.GeneralDialog;
import com.zaltetia.ragib.appbackup.iap.dialogs.GeneralDialogButtonData;
import com.zaltetia.ragib.appbackup.iap.enums.DataPackType;
import com.zaltetia.ragib.appbackup.iap.enums.InstallerType;
import com.zaltetia.ragib.appbackup.iap.interfaces.DialogButtonCallback;
import com.zaltetia.ragib.appbackup.iap.interfaces.RestoreInitializerCallback;
import com.zaltetia.ragib.appbackup.iap.menus.BottomSheetMenu;
import com.zaltetia.ragib.appbackup.iap.menus.BottomSheetMenuListener;
import com.zaltetia.ragib.appbackup.iap.models.BackupDatabaseEntry;
import com.zaltetia.ragib.appbackup.iap.models.CallLogBackupPackContainer;
import com.zaltetia.ragib.appbackup.iap.models.ColorModel;
import com.zaltetia.ragib.appbackup.iap.models.DataPackContainer;
import com.zaltetia.ragib.appbackup.iap.models.FilteredAppBackups;
import com.zaltetia.ragib.appbackup.iap.models.GlobalAppData;
import com.zaltetia.ragib.appbackup.iap.models.InstallSessionProperties;
import com.zaltetia.ragib.appbackup.iap.models.InstalledPackageInfo;
import com.zaltetia.ragib.appbackup.iap.models.PackageComponentsLocationProvider;
import com.zaltetia.ragib.appbackup.iap.models.SourceContainer;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;
import com.zaltetia.ragib.appbackup.iap.services.AutoBackupManager;
import com.zaltetia.ragib.appbackup.iap.shell.CommandResult;
import com.zaltetia.ragib.appbackup.iap.shell.Shell;
import com.zaltetia.ragib.appbackup.iap.tools.AndroidFile;
import com.zaltetia.ragib.appbackup.iap.tools.AndroidZip;
import com.zaltetia.ragib.appbackup.iap.utils._dynamic.AttributeResolver;
import com.zaltetia.ragib.appbackup.iap.utils._dynamic.BackupDatabase;
import com.zaltetia.ragib.appbackup.iap.utils._dynamic.BackupFilter;
import com.zaltetia.ragib.appbackup.iap.utils._dynamic.EncryptionManager;
import com.zaltetia.ragib.appbackup.iap.utils._static.BackupUtils;
import com.zaltetia.ragib.appbackup.iap.utils._static.FileNameUtils;
import com.zaltetia.ragib.appbackup.iap.utils._static.FileUtils;
import com.zaltetia.ragib.appbackup.iap.utils._static.GraphicUtils;
import com.zaltetia.ragib.appbackup.iap.utils._static.InitializerUtils;
import com.zaltetia.ragib.appbackup.iap.utils._static.OsBuildInfoUtils;
import com.zaltetia.ragib.appbackup.iap.utils._static.ShellUtils;
import com.zaltetia.ragib.appbackup.iap.utils._static.StreamUtils;
import com.zaltetia.ragib.appbackup.iap.utils._static.UriUtils;
import com.zaltetia.ragib.appbackup.iap.utils._static.UserUtils;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Main screen of the app. It handles the runtime permission result itself and gates exit behind
 * the one-time prompts in onBackPressed.
 *
 * Home screen that handles the results of the screens it starts: settings, adding apps, backup
 * folder choice, settings export and import, and install or permission warnings.
 *
 * Main screen with two levels of tabs. app_location picks the section: 0 device apps, 1 SD card
 * apps, 2 system apps, 3 backups. In the backups section, backup_type_tab picks the kind: 0
 * installers, 1 ext data packs, 2 full data packs. Every listener below switches on these
 * positions, so tab order in the layout and the case numbers here must change together.
 *
 * This is the home screen. It lists installed applications by location and backups by type, and it
 * receives the storage permission results.
 *
 * Home screen logic for installing backed-up APKs, restoring their data packs and sharing backups.
 * Batch jobs run through BatchWorker, and single restores post every view change through
 * runOnUiThread.
 *
 * Home screen activity that shares files, enables or disables apps and clears app data, using a
 * root shell where one is available.
 *
 * Home screen. setupNavBar wires the navigation drawer: its header sections, its menu items and
 * the status bar tint that follows the drawer slide. Contacts, messages and call log pass true to
 * BillingManager.checkLicence; the other gated items pass false.
 *
 * A single content_list is reused for every view. app_location tabs 0 to 2 show the device, SD
 * card and system application lists. Tab 3 shows backups, and backup_type_tab 0 to 2 picks the
 * installer, external data or full data list. The action modes swap the adapter out and restore
 * both the adapter and the scroll position when they end.
 */
public class HomeActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    //device layout components
    private ListView content_list;
    private View empty_indicator_view;
    private SwipeRefreshLayout refresher;
    private LinearLayout settings_node;
    private LinearLayout main_section_call_log, main_section_messages, main_section_contacts, main_section_system_settings;
    private LinearLayout backup_type_tab_holder;

    //tab and drawer layout components
    /**
     * Sub-tabs on the backups side: 0 is APK installers, 1 is external data bundles and 2 is full
     * data bundles.
     */
    private TabLayout backup_type_tab;
    /**
     * Tabs 0 to 2 hold the device, SD card and system app lists, matched to their adapters in
     * updateActionModeUi; any other position is treated as the backups side.
     */
    private TabLayout app_location;
    private NavigationView home_nav_view;
    private DrawerLayout home_drawer;

    //android runtime data components
    private PackageManager packageManager;

    //visual progress components
    /**
     * Last dialog shown from this screen; each new dialog replaces the reference.
     * progress_dialog and progress_txt are changed from worker threads only through runOnUiThread.
     */
    private AlertDialog progress_dialog, general_dialog;
    private TextView progress_txt;
    private BottomSheetMenu bottomSheetMenu;

    //data models
    private Gson parser;
    private GlobalAppData appData;
    private String licenseStateData;

    //data adapters
    /**
     * One adapter per app tab. Each one's marked map holds the positions selected in multi-select,
     * keyed by list position.
     * The loops in this class scan the three installed-app adapters in the order device, SD card,
     * system, which is the order items reach the batch lists.
     */
    private InstalledApplicationAdapter device_app_adapter;
    private InstalledApplicationAdapter system_app_adapter;
    private InstalledApplicationAdapter sd_card_app_adapter;
    /**
     * Each backup adapter exposes a marked list indexed like its items. Restore and delete read
     * the marks from all three backup adapters.
     */
    private InstallerBackupAdapter installerAdapter;
    private DataBundleAdapter fullDataBundleAdapter;
    private DataBundleAdapter extDataBundleAdapter;

    //actionbar components
    /**
     * Each field is set back to null in onDestroyActionMode when its mode ends.
     */
    private ActionMode search_actionmode;
    private ActionMode backup_search_actionmode;

    //search adapter caches
    /**
     * These hold the adapters most recently built by the search modes. They are replaced on every
     * keystroke.
     */
    private InstalledApplicationAdapter lastInstalledApplicationSearchAdapter;
    /**
     * Latest search results per backup type. They are shown instead of the base adapters while
     * backup_search_actionmode is non-null, and delete actions also remove from them when they are
     * non-null.
     */
    private InstallerBackupAdapter lastInstallerSearchAdapter;
    private DataBundleAdapter lastFullDataBundleSearchAdapter;
    private DataBundleAdapter lastExtDataBundleSearchAdapter;

    //helpers
    private AttributeResolver attributeResolver;

    //multi choice actionmode
    /**
     * Non-null only while multi-select is active. Every tab switch and toggle calls
     * updateActionModeUi on it after changing the list.
     */
    private MultiSelectActionMode multichoice_actionmode;

    //resume handler
    /**
     * These two fields are shared by all three action modes. Each mode overwrites them when it
     * starts and reads them back when it ends.
     */
    private int last_list_pos;
    /**
     * Top offset of that first visible row, in pixels. It is 0 when the list was empty.
     */
    private int last_top_padding;

    //monitor receiver
    private ForeGroundAppMonitor appMonitor = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every later step reads RunTimeDataStorage.preferenceHandler. If it is unset, the task
        // stack is cleared and LauncherActivity is started instead. The return skips theme and
        // layout setup, so no view here gets inflated.
        if(RunTimeDataStorage.preferenceHandler == null){
            finishAffinity();
            startActivity(new Intent(this, LauncherActivity.class));
            return;
        }

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // The theme has to be applied before setContentView below, or the inflated views keep the
        // default style. Ids 4 to 7 follow the system night mode. For example, tid 6 gives
        // DarkNoActionBar at night and BlackWhiteNoActionBar by day. Id 0 and any unknown id fall
        // to AppThemeNoActionBar.
        int tid = RunTimeDataStorage.preferenceHandler.getInt("theme_id", 0, false);
        switch (tid)
        {
            case 1: setTheme(R.style.BlackWhiteNoActionBar);break;
            case 2: setTheme(R.style.DarkNoActionBar);break;
            case 3: setTheme(R.style.DeepDarkNoActionBar);break;
            case 4:{
                if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                    setTheme(R.style.DarkNoActionBar);
                } else {
                    setTheme(R.style.AppThemeNoActionBar);
                }
                }break;
            case 5: {
                if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                    setTheme(R.style.DeepDarkNoActionBar);
                } else {
                    setTheme(R.style.AppThemeNoActionBar);
                }
            }break;
            case 6: {
                if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                    setTheme(R.style.DarkNoActionBar);
                } else {
                    setTheme(R.style.BlackWhiteNoActionBar);
                }
            }break;
            case 7: {
                if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                    setTheme(R.style.DeepDarkNoActionBar);
                } else {
                    setTheme(R.style.BlackWhiteNoActionBar);
                }
            }break;
            default: setTheme(R.style.AppThemeNoActionBar); break;
        }

        setContentView(R.layout.activity_home);
        // The worker thread only posts initialize() back to the UI thread. The net effect is that
        // initialize() runs on the UI thread after onCreate has returned, never inside it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initialize();
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(content_list != null){
            last_list_pos = content_list.getFirstVisiblePosition();
            // This saves the first visible row and the pixel offset of its top edge, so scrolling
            // can be restored later. An empty list stores 0 as the offset.
            last_top_padding = content_list.getCount() <= 0 ? 0 : content_list.getChildAt(0).getTop();
        }
    }

    @Override
    public void onBackPressed() {

        // Back presses pass through a chain of one-time prompts: rating, then leftover shareable
        // files, then translation. Each one that shows returns early, so one press opens at most
        // one dialog. The activity closes only once no prompt applies.
        if(!RunTimeDataStorage.preferenceHandler.contains("rate_dialog_preview_flag")){
            general_dialog = new GeneralDialog(this, null, getLayoutInflater().inflate(R.layout.ratings_dlg, null, false), null, false,
                    new GeneralDialogButtonData(getString(R.string.rate_str), new DialogButtonCallback() {
                @Override
                public void onButtonAction() {
                    try {
                        // The stored value is the current versionCode, but only contains() is
                        // checked above. Any stored value therefore suppresses the prompt for
                        // good.
                        int vc = packageManager.getPackageInfo(getPackageName(), 0).versionCode;
                        RunTimeDataStorage.preferenceHandler.putInt("rate_dialog_preview_flag", vc);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }finally {
                        try{
                            startActivity(new Intent(Intent.ACTION_VIEW).setData(android.net.Uri.parse(String.format("https://play.google.com/store/apps/details?id=%s",getPackageName()))));
                        }catch (Exception e){e.printStackTrace();}
                    }
                }
            }), new GeneralDialogButtonData(getString(R.string.close), new DialogButtonCallback() {
                @Override
                public void onButtonAction() {
                    try{ int vc = packageManager.getPackageInfo(getPackageName(), 0).versionCode;
                        RunTimeDataStorage.preferenceHandler.putInt("rate_dialog_preview_flag", vc); }catch (PackageManager.NameNotFoundException e) {e.printStackTrace(); }
                }
            }), null).show();
            return;
        }

        // listFiles() yields null for a missing or unreadable directory. A null result is treated
        // the same as an empty directory.
        File[] fileArrayA = RunTimeDataStorage.getShareableAPKDir(getApplicationContext()).listFiles();
        File[] fileArrayB = RunTimeDataStorage.getShareableExtBundleDir(getApplicationContext()).listFiles();
        File[] fileArrayC = RunTimeDataStorage.getShareableFullBundleDir(getApplicationContext()).listFiles();

        if((fileArrayA != null && fileArrayA.length > 0) || (fileArrayB != null && fileArrayB.length > 0)||(fileArrayC != null && fileArrayC.length > 0))
        {
            general_dialog = new GeneralDialog(this, getString(R.string.warning_str),
                    Html.fromHtml(String.format("%s<br><br><font color='#D0342C'><b><small>%s</small></b></font>", getString(R.string.you_have_cache_data), getString(R.string.general_settings_desc_5))),
                    null, true, new GeneralDialogButtonData(getString(R.string.wipe_exit), new DialogButtonCallback() {
                @Override
                public void onButtonAction() {
                    // The wipe runs on its own thread while the activity finishes right away.
                    // Exiting does not wait for the deletion to complete.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // This path clears the three shareable directories as well as every
                            // runtime cache. The "exit only" path below clears only the runtime
                            // caches.
                            FileUtils.wipeDirectory(RunTimeDataStorage.getShareableAPKDir(getApplicationContext()), false);
                            FileUtils.wipeDirectory(RunTimeDataStorage.getShareableExtBundleDir(getApplicationContext()), false);
                            FileUtils.wipeDirectory(RunTimeDataStorage.getShareableFullBundleDir(getApplicationContext()), false);
                            FileUtils.wipeDirectory(RunTimeDataStorage.getRunTimeAPKCacheDir(getApplicationContext()), false);
                            FileUtils.wipeDirectory(RunTimeDataStorage.getRunTimeExtBundleCacheDir(getApplicationContext()), false);
                            FileUtils.wipeDirectory(RunTimeDataStorage.getRunTimeFullBundleCacheDir(getApplicationContext()), false);
                            FileUtils.wipeDirectory(RunTimeDataStorage.getRunTimeSystemSettingsBackupCacheDir(getApplicationContext()), false);
                            FileUtils.wipeDirectory(RunTimeDataStorage.getRunTimeContactsBackupCacheDir(getApplicationContext()), false);
                            FileUtils.wipeDirectory(RunTimeDataStorage.getRunTimeMessageBackupCacheDir(getApplicationContext()), false);
                            FileUtils.wipeDirectory(RunTimeDataStorage.getRunTimeCallLogBackupCacheDir(getApplicationContext()), false);
                        }
                    }).start();
                    // The superclass method is called directly to skip this override. Calling
                    // onBackPressed() here would run the prompt chain again.
                    HomeActivity.super.onBackPressed();
                }
            }), new GeneralDialogButtonData(getString(R.string.exit_only), new DialogButtonCallback() {
                @Override
                public void onButtonAction() {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The shareable directories are kept on this path. They are still
                            // non-empty, so this warning comes back on the next back press that
                            // reaches it.
                            FileUtils.wipeDirectory(RunTimeDataStorage.getRunTimeAPKCacheDir(getApplicationContext()), false);
                            FileUtils.wipeDirectory(RunTimeDataStorage.getRunTimeExtBundleCacheDir(getApplicationContext()), false);
                            FileUtils.wipeDirectory(RunTimeDataStorage.getRunTimeFullBundleCacheDir(getApplicationContext()), false);
                            FileUtils.wipeDirectory(RunTimeDataStorage.getRunTimeSystemSettingsBackupCacheDir(getApplicationContext()), false);
                            FileUtils.wipeDirectory(RunTimeDataStorage.getRunTimeContactsBackupCacheDir(getApplicationContext()), false);
                            FileUtils.wipeDirectory(RunTimeDataStorage.getRunTimeMessageBackupCacheDir(getApplicationContext()), false);
                            FileUtils.wipeDirectory(RunTimeDataStorage.getRunTimeCallLogBackupCacheDir(getApplicationContext()), false);
                        }
                    }).start(); HomeActivity.super.onBackPressed();
                }
            }), null).show();
            return;
        }

        if(!RunTimeDataStorage.preferenceHandler.contains("OBP_translation_request_executed_flag")){
            general_dialog = new GeneralDialog(this, getString(R.string.main_setting_label_6), Html.fromHtml(String.format("%s<br><br>%s<br><br><small>%s</small>", getString(R.string.main_setting_desc_6),String.format(getString(R.string.click_x_to_goto_translation_page),"<font color=\"#0EA77F\"><b>" + getString(R.string.open_link) + "</b></font>","<font color=\"#0EA77F\"><b>https://crwd.in/alpha-backup</b></font>"), getString(R.string.wont_show_translation_request_msg))),
                    null, false, new GeneralDialogButtonData(getString(R.string.open_link), new DialogButtonCallback() {
                @Override
                public void onButtonAction() {
                    // The flag is set first so the request is not shown again. Opening the link
                    // sits in finally, so it still runs if storing the flag throws.
                    try {RunTimeDataStorage.preferenceHandler.putBoolean("OBP_translation_request_executed_flag", true);} catch (Exception e) {e.printStackTrace();} finally {try{HomeActivity.this.startActivity(new Intent(Intent.ACTION_VIEW).setData(android.net.Uri.parse("https://crwd.in/alpha-backup")));} catch (Exception e) {e.printStackTrace();}}
                }
            }), new GeneralDialogButtonData(getString(R.string.cancel_btn_text), new DialogButtonCallback() {
                @Override
                public void onButtonAction() {
                    // Cancelling also sets the flag, so the translation request appears at most
                    // once.
                    RunTimeDataStorage.preferenceHandler.putBoolean("OBP_translation_request_executed_flag", true);
                }
            }), null).show();
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Open dialogs and the bottom sheet are dismissed before the window goes away. A dialog
        // still showing after destroy would leak its window.
        if(progress_dialog != null) progress_dialog.dismiss();
        if(general_dialog != null) general_dialog.dismiss();
        if(bottomSheetMenu != null) bottomSheetMenu.dismiss();
        // appMonitor stays null unless a receiver was set. Unregistering a receiver that is not
        // registered throws, which is why the call is wrapped.
        if(appMonitor != null) {
            try {
                unregisterReceiver(appMonitor);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
        // Both pending flags are always cleared together, whichever one was set.
        if(RunTimeDataStorage.theme_change_pending || RunTimeDataStorage.reset_change_pending){
            RunTimeDataStorage.reset_change_pending = RunTimeDataStorage.theme_change_pending = false;
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // This counts the granted results. The app proceeds only when every result is granted and
        // there is one result per requested permission.
        int perms = 0; for(int v = 0; v < grantResults.length; v++) perms += (grantResults[v] == PackageManager.PERMISSION_GRANTED) ? 1 : 0;
        if(!(permissions.length == grantResults.length && perms == grantResults.length)){
            String color_ref = attributeResolver.getColorInHex(R.attr.accent_color_ref);
            // On any denial, the user can either request again or close the activity.
            general_dialog = new GeneralDialog(HomeActivity.this, getString(R.string.grant_perms), Html.fromHtml(String.format("%s<br><br><b><u><font color='%s'>%s</font></u></b><br>%s<br>",getString(R.string.need_to_allow_permissions_to_use_app), color_ref, getString(R.string.permission_str_storage_read_write), getString(R.string.permission_detail_storage_read_write_home_activity))),
                    null, false, new GeneralDialogButtonData(getString(R.string.req_perm), new DialogButtonCallback() {
                @Override
                public void onButtonAction() {
                    requestPermissionAndProceed();
                }
            }), new GeneralDialogButtonData(getString(R.string.close), new DialogButtonCallback() {
                @Override
                public void onButtonAction() {
                    finish();
                }
            }), null).show();
        }
        else {
            initializeStorageAndProceed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode){

            case 101: // return from settings
                // Both pending-change branches restart the app the same way. The activity finishes
                // first, then LauncherActivity rebuilds state from the changed settings.
                if(RunTimeDataStorage.theme_change_pending || RunTimeDataStorage.reset_change_pending){
                    finish();
                    startActivity(new Intent(HomeActivity.this, LauncherActivity.class));
                }
                else if(RunTimeDataStorage.local_storage_loc_modification_change_pending){
                    finish();
                    startActivity(new Intent(HomeActivity.this, LauncherActivity.class));
                }
                break;
            case 102: // return from adding apps to the backup list
                // The list is reloaded only when the result is OK and the extra is true. A missing
                // extra defaults to false and leaves the list alone.
                if(resultCode == RESULT_OK)
                    if(data!=null && data.getBooleanExtra("app_backups_added", false))
                        reloadAllComponents(false);
                break;
            case 103: // return from choose backup location
                if(resultCode == RESULT_OK) {
                    if(data != null){
                        Uri selected_folder = data.getData();
                        if(selected_folder != null) {
                            // Read and write access is made persistent before the folder is
                            // checked, so the chosen location stays usable after a restart. Both
                            // flags are needed because the checks below require canRead and
                            // canWrite.
                            getContentResolver().takePersistableUriPermission(selected_folder, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            final DocumentFile documentFile = DocumentFile.fromTreeUri(getApplicationContext(), selected_folder);
                            if(documentFile != null && documentFile.exists() && documentFile.canRead() && documentFile.canWrite()) {

                                // The folder is accepted only when an absolute path can be
                                // resolved for it. Otherwise the user is shown the error, and
                                // pressing OK runs the storage setup again.
                                if(UriUtils.getDocumentFileAbsPath(getApplicationContext(),documentFile) != null) {
                                    // The pending flag is set before the new location is stored.
                                    // This lets the return from settings (101) see the change and
                                    // restart through LauncherActivity.
                                    RunTimeDataStorage.local_storage_loc_modification_change_pending = true;
                                    RunTimeDataStorage.preferenceHandler.putBoolean("force_use_saf_flag",false); // cancel the SAF lock, try using absolute path now
                                    RunTimeDataStorage.preferenceHandler.putString("backup_location_uri",selected_folder.toString(),false); // new location modify
                                    initializeStorageAndProceed();
                                } else{
                                    // absolute path of the selected location couldn't be resolved
                                    general_dialog = new GeneralDialog(this, getString(R.string.err_str), getString(R.string.cant_use_this_folder_retry_str), null, true, new GeneralDialogButtonData(getString(R.string.ok_str), new DialogButtonCallback() {
                                        @Override
                                        public void onButtonAction() {
                                            initializeStorageAndProceed();
                                        }
                                    }), null, null).show();
                                }
                            } else {
                                general_dialog = new GeneralDialog(this, getString(R.string.err_str), getString(R.string.cant_use_this_folder_retry_str), null, true, new GeneralDialogButtonData(getString(R.string.ok_str), new DialogButtonCallback() {
                                    @Override
                                    public void onButtonAction() {
                                        initializeStorageAndProceed();
                                    }
                                }), null, null).show();
                            }
                        } else{
                            general_dialog = new GeneralDialog(this, getString(R.string.err_str), getString(R.string.cant_use_this_folder_retry_str), null, true, new GeneralDialogButtonData(getString(R.string.ok_str), new DialogButtonCallback() {
                                @Override
                                public void onButtonAction() {
                                    initializeStorageAndProceed();
                                }
                            }), null, null).show();
                        }
                    } else{
                        general_dialog = new GeneralDialog(this, getString(R.string.err_str), getString(R.string.cant_use_this_folder_retry_str), null, true, new GeneralDialogButtonData(getString(R.string.ok_str), new DialogButtonCallback() {
                            @Override
                            public void onButtonAction() {
                                initializeStorageAndProceed();
                            }
                        }), null, null).show();
                    }
                }
                else{
                    // If the picker is cancelled, the storage setup still runs, so the flow goes
                    // on with whatever location is already stored.
                    initializeStorageAndProceed();
                }
                break;
            case 104: // return from export settings
                if (resultCode == RESULT_OK) {
                    final Uri selected_file;
                    if(data!=null)
                        selected_file = data.getData();
                    else
                        selected_file = null;
                    if (selected_file != null) {
                        AtomicWorker atomicWorker = new AtomicWorker(HomeActivity.this, R.layout.atomic_worker_progress_layout, false, false);
                        atomicWorker.run(new AtomicWorker.AtomicWorkerInterface() {
                            @Override
                            public void doWork() {
                                // The flag stays false unless copyFD reports success, so a null
                                // DocumentFile or an exception ends in the failure toast.
                                boolean copySuccessful = false;
                                try {
                                    DocumentFile documentFile = DocumentFile.fromSingleUri(getApplicationContext(), selected_file);
                                    if (documentFile != null) {
                                        // The exported file is always the app's own
                                        // app_preferences.xml from its internal preferences
                                        // directory.
                                        File pref_file_path = new File(new PackageComponentsLocationProvider(getApplicationContext(), packageManager.getPackageInfo(getPackageName(), 0)).getInternalPreferencesDir(), "app_preferences.xml");
                                        copySuccessful = StreamUtils.copyFD(getApplicationContext(), pref_file_path, documentFile);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    final boolean finalCopySuccessful = copySuccessful;
                                    runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            Toast.makeText(HomeActivity.this, finalCopySuccessful ? R.string.settings_exported_at_loc : R.string.something_wrong_retry, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        });
                    } else
                        Toast.makeText(HomeActivity.this, R.string.something_wrong_retry, Toast.LENGTH_SHORT).show();
                }
                break;
            case 105: //return from import settings

                if(resultCode == RESULT_OK) {

                    general_dialog = new GeneralDialog(HomeActivity.this, getString(R.string.warning_str), getString(R.string.settings_restore_termination_warning), null, false, new GeneralDialogButtonData(getString(R.string.continue_), new DialogButtonCallback() {
                        @Override
                        public void onButtonAction() {

                            // The picked Uri is read only after the user confirms the warning.
                            // With no data or no Uri, only a toast is shown.
                            Uri tmp = null;
                            if(data!=null)
                                tmp = data.getData();
                            if(tmp != null) {
                                final Uri selected_file = tmp;
                                // The preferences file is overwritten in the background; the UI
                                // reaction happens on the UI thread when the work completes.
                                AtomicWorker atomicWorker = new AtomicWorker(HomeActivity.this, R.layout.atomic_worker_progress_layout, false, true);
                                atomicWorker.run(new AtomicWorker.AtomicWorkerInterface() {
                                    @Override
                                    public void doWork() {
                                        boolean copySuccessful = false;
                                        try{
                                            InputStream is = getContentResolver().openInputStream(selected_file);
                                            if(is != null){
                                                File pref_file_path = new File(new PackageComponentsLocationProvider(getApplicationContext(), packageManager.getPackageInfo(getPackageName(),0)).getInternalPreferencesDir(), "app_preferences.xml");
                                                copySuccessful = StreamUtils.copySF(is, pref_file_path);
                                            }
                                        } catch (Exception e){
                                            e.printStackTrace();
                                        } finally{
                                            // This copy is needed because the Runnable can only
                                            // capture an effectively final value. If an exception
                                            // is thrown, it stays false.
                                            final boolean finalCopySuccessful = copySuccessful;
                                            runOnUiThread(new Runnable() {

                                                @Override
                                                public void run() {
                                                    // The process is ended only after a successful copy,
                                                    // so the restored preferences file is read fresh on
                                                    // the next start. A failed copy leaves the app
                                                    // running and shows a toast.
                                                    if(finalCopySuccessful)
                                                        System.exit(0);
                                                    else
                                                        Toast.makeText(HomeActivity.this, R.string.something_wrong_retry, Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }
                                    }
                                });
                            } else{
                                Toast.makeText(HomeActivity.this,R.string.something_wrong_retry,Toast.LENGTH_SHORT).show();
                            }

                        }
                    }), new GeneralDialogButtonData(getString(R.string.cancel_btn_text), null), null).show();
                }

                break;
            case 106:
                notifyListDataChanged();
                break;
            case 107:
                initializeStorageAndProceed();
                break;
            case 108:

                final BottomSheetDialog sheetDialog = new BottomSheetDialog(this);
                View v = getLayoutInflater().inflate(R.layout.installation_failed_for_os_restriction_warning_layout, null, false);
                ((TextView)v.findViewById(R.id.warning_txt)).setText(Html.fromHtml(String.format("<b><font color=\"RED\">" + getString(R.string.installation_failed_os_restrictions_str_p0) + "</font></b><br><br>" + getString(R.string.installation_failed_os_restrictions_str_p1) + "<br><br><small>" + getString(R.string.installation_failed_os_restrictions_str_p2) + "</small> <small>" + getString(R.string.installation_failed_os_restrictions_str_p3) + "</small> <small>" + getString(R.string.problem_contact_support_str) + "</small><br><br><small><font color=\"RED\">*** " + getString(R.string.os_optimization_swap_warning_str) + "</font></small>", "<b>" + getString(R.string.dev_options_str) + "</b>", "<b><font color=\"RED\">" + getString(R.string.miui_str) + "</font></b>", "<b>" + getString(R.string.miui_optimisation_str) + "</b>", "<b>" + getString(R.string.dev_options_str) + "</b>", "<b>" + getString(R.string.dev_options_str) + "</b>", "<b>" + getString(R.string.contact_email) + "</b>")));

                Button actionBtn = v.findViewById(R.id.warning_action);

                actionBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The sheet is dismissed before developer settings open, which triggers
                        // the dismiss listener below.
                        sheetDialog.dismiss();
                        startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
                    }
                });

                sheetDialog.setContentView(v);
                // Dismissal also happens after the action button, so the permission actions are
                // shown on every way out of the sheet.
                sheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        showUpdatedPermissionRequirementActions();
                    }
                });
                sheetDialog.show();

                break;
            case 109:
                showUpdatedPermissionRequirementActions();
                break;
            default:
                // Unknown request codes are only logged, with no other effect.
                System.out.println(getClass().getSimpleName() + ": Invalid activity result");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.toolbar_menu, menu);
        // Returning true makes the inflated toolbar menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            home_drawer.openDrawer(Gravity.START | Gravity.LEFT);
        else if (item.getItemId() == R.id.toolbar_menu_search) {
            app_location.setVisibility(View.GONE);
            if (app_location.getSelectedTabPosition() < 3)
                search_actionmode = startSupportActionMode(new InstalledAppSearchMode());
            else backup_search_actionmode = startSupportActionMode(new BackedUpAppSearchMode());
        } else if (item.getItemId() == R.id.toolbar_menu_sort) {
            View v = getLayoutInflater().inflate(R.layout.sort_dlg_layout, null);
            final RadioGroup property_group = (RadioGroup) v.findViewById(R.id.property_group);
            final RadioGroup order_group = (RadioGroup) v.findViewById(R.id.order_group);
            final RadioButton rb1 = (RadioButton) v.findViewById(R.id.rb1);
            final RadioButton rb2 = (RadioButton) v.findViewById(R.id.rb2);
            final RadioButton rb3 = (RadioButton) v.findViewById(R.id.rb3);
            final RadioButton order_asc = (RadioButton) v.findViewById(R.id.order_asc);
            final RadioButton order_desc = (RadioButton) v.findViewById(R.id.order_desc);
            rb3.setText(app_location.getSelectedTabPosition() < 3 ? R.string.install_time_str : R.string.backup_time_str);
            // order id: property (rb1, rb2, rb3) combined with ascending (odd) or descending (even)
            final int[] mode = {0};
            int current_order = -1;
            if (app_location.getSelectedTabPosition() < 3)
                current_order = RunTimeDataStorage.preferenceHandler.getInt("app_list_order_id", 1, false);
            else
                current_order = RunTimeDataStorage.preferenceHandler.getInt("app_backup_list_order_id", 1, false);
            switch (current_order) {
                case 2:
                    property_group.check(R.id.rb1);
                    order_group.check(R.id.order_desc);
                    mode[0] = 2;
                    break;
                case 3:
                    property_group.check(R.id.rb2);
                    order_group.check(R.id.order_asc);
                    mode[0] = 3;
                    break;
                case 4:
                    property_group.check(R.id.rb2);
                    order_group.check(R.id.order_desc);
                    mode[0] = 4;
                    break;
                case 5:
                    property_group.check(R.id.rb3);
                    order_group.check(R.id.order_asc);
                    mode[0] = 5;
                    break;
                case 6:
                    property_group.check(R.id.rb3);
                    order_group.check(R.id.order_desc);
                    mode[0] = 6;
                    break;
                default:
                    property_group.check(R.id.rb1);
                    order_group.check(R.id.order_asc);
                    mode[0] = 1;
                    break;
            }
            property_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup property_group, int checkedId) {
                    int order_id = order_group.getCheckedRadioButtonId();
                    if (checkedId == R.id.rb1)
                        mode[0] = (order_id == R.id.order_asc ? 1 : 2);
                    else if (checkedId == R.id.rb2)
                        mode[0] = (order_id == R.id.order_asc ? 3 : 4);
                    else if (checkedId == R.id.rb3)
                        mode[0] = (order_id == R.id.order_asc ? 5 : 6);

                }
            });
            order_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup order_group, int checkedId) {
                    int property_id = property_group.getCheckedRadioButtonId();
                    if (property_id == R.id.rb1)
                        mode[0] = (checkedId == R.id.order_asc ? 1 : 2);
                    else if (property_id == R.id.rb2)
                        mode[0] = (checkedId == R.id.order_asc ? 3 : 4);
                    else if (property_id == R.id.rb3)
                        mode[0] = (checkedId == R.id.order_asc ? 5 : 6);
                }
            });

            general_dialog = new GeneralDialog(HomeActivity.this, getString(app_location.getSelectedTabPosition() < 3 ? R.string.SORT_BY_STR_Installed : R.string.SORT_BY_STR_Backup), v, null, true,
                    new GeneralDialogButtonData(getString(R.string.APPLY_STR), new DialogButtonCallback() {
                        @Override
                        public void onButtonAction() {
                            if (app_location.getSelectedTabPosition() < 3) {
                                if (RunTimeDataStorage.preferenceHandler.getInt("app_list_order_id", 1, false) != mode[0]) {
                                    RunTimeDataStorage.preferenceHandler.putInt("app_list_order_id", mode[0]);
                                    reloadApplications();
                                }
                            } else {
                                if (RunTimeDataStorage.preferenceHandler.getInt("app_backup_list_order_id", 1, false) != mode[0]) {
                                    RunTimeDataStorage.preferenceHandler.putInt("app_backup_list_order_id", mode[0]);
                                    reloadBackups();
                                }
                            }
                        }
                    }), new GeneralDialogButtonData(getString(R.string.cancel_btn_text), null), null).show();
        } else if (item.getItemId() == R.id.toolbar_menu_filter) {
            View v = getLayoutInflater().inflate(app_location.getSelectedTabPosition() < 3 ? R.layout.filter_option_dialog_installed : R.layout.filter_option_dialog_backups, null);
            final RadioGroup property_group = (RadioGroup) v.findViewById(R.id.property_group);
            final RadioGroup order_group = (RadioGroup) v.findViewById(R.id.order_group);
            final RadioButton fo1 = (RadioButton) v.findViewById(R.id.fo1);
            final RadioButton fo2 = (RadioButton) v.findViewById(R.id.fo2);
            final RadioButton fo3 = (RadioButton) v.findViewById(R.id.fo3);
            final RadioButton ffo1 = (RadioButton) v.findViewById(R.id.ffo1);
            final RadioButton ffo2 = (RadioButton) v.findViewById(R.id.ffo2);
            final RadioButton ffo3 = (RadioButton) v.findViewById(R.id.ffo3);
            final int[] mode = {0};
            int current_mode = (app_location.getSelectedTabPosition() < 3 ? RunTimeDataStorage.preferenceHandler.getInt("app_list_filter_id", 1, false) : RunTimeDataStorage.preferenceHandler.getInt("app_backup_list_filter_id", 1, false));
            switch (current_mode) {
                case 9:
                    property_group.check(R.id.fo3);
                    if (app_location.getSelectedTabPosition() < 3)
                        order_group.check(R.id.ffo3);
                    mode[0] = 9;
                    break;
                case 8:
                    property_group.check(R.id.fo3);
                    if (app_location.getSelectedTabPosition() < 3)
                        order_group.check(R.id.ffo2);
                    mode[0] = 8;
                    break;
                case 7:
                    property_group.check(R.id.fo3);
                    if (app_location.getSelectedTabPosition() < 3)
                        order_group.check(R.id.ffo1);
                    mode[0] = 7;
                    break;
                case 6:
                    property_group.check(R.id.fo2);
                    if (app_location.getSelectedTabPosition() < 3)
                        order_group.check(R.id.ffo3);
                    mode[0] = 6;
                    break;
                case 5:
                    property_group.check(R.id.fo2);
                    if (app_location.getSelectedTabPosition() < 3)
                        order_group.check(R.id.ffo2);
                    mode[0] = 5;
                    break;
                case 4:
                    property_group.check(R.id.fo2);
                    if (app_location.getSelectedTabPosition() < 3)
                        order_group.check(R.id.ffo1);
                    mode[0] = 4;
                    break;
                case 3:
                    if (app_location.getSelectedTabPosition() < 3) {
                        property_group.check(R.id.fo1);
                        order_group.check(R.id.ffo3);
                    } else {
                        property_group.check(R.id.fo3);
                    }
                    mode[0] = 3;
                    break;
                case 2:
                    if (app_location.getSelectedTabPosition() < 3) {
                        property_group.check(R.id.fo1);
                        order_group.check(R.id.ffo2);
                    } else {
                        property_group.check(R.id.fo2);
                    }
                    mode[0] = 2;
                    break;
                default:
                    if (app_location.getSelectedTabPosition() < 3) {
                        property_group.check(R.id.fo1);
                        order_group.check(R.id.ffo1);
                    } else {
                        property_group.check(R.id.fo1);
                    }
                    mode[0] = 1;
                    break;
            }

            fo1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fo2.setChecked(false);
                    fo3.setChecked(false);

                    if (app_location.getSelectedTabPosition() < 3) {
                        if (ffo2.isChecked())
                            mode[0] = 2;
                        else if (ffo3.isChecked())
                            mode[0] = 3;
                        else mode[0] = 1;
                    } else mode[0] = 1;
                }
            });
            fo2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fo1.setChecked(false);
                    fo3.setChecked(false);
                    if (app_location.getSelectedTabPosition() < 3) {
                        if (ffo2.isChecked())
                            mode[0] = 5;
                        else if (ffo3.isChecked())
                            mode[0] = 6;
                        else mode[0] = 4;
                    } else mode[0] = 2;
                }
            });
            fo3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fo1.setChecked(false);
                    fo2.setChecked(false);
                    fo3.setChecked(true);

                    if (app_location.getSelectedTabPosition() < 3) {
                        if (ffo2.isChecked())
                            mode[0] = 8;
                        else if (ffo3.isChecked())
                            mode[0] = 9;
                        else mode[0] = 7;
                    } else mode[0] = 3;
                }
            });

            // the second option row only exists in the installed apps layout
            if (app_location.getSelectedTabPosition() < 3) {
                ffo1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ffo2.setChecked(false);
                        ffo3.setChecked(false);

                        if (fo2.isChecked())
                            mode[0] = 4;
                        else if (fo3.isChecked())
                            mode[0] = 7;
                        else mode[0] = 1;
                    }
                });
                ffo2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ffo1.setChecked(false);
                        ffo3.setChecked(false);

                        if (fo2.isChecked())
                            mode[0] = 5;
                        else if (fo3.isChecked())
                            mode[0] = 8;
                        else mode[0] = 2;
                    }
                });
                ffo3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ffo1.setChecked(false);
                        ffo2.setChecked(false);

                        if (fo2.isChecked())
                            mode[0] = 6;
                        else if (fo3.isChecked())
                            mode[0] = 9;
                        else mode[0] = 3;
                    }
                });
            }

            general_dialog = new GeneralDialog(HomeActivity.this, getString(app_location.getSelectedTabPosition() < 3 ? R.string.FILTER_BY_STR_INSTALLED : R.string.FILTER_BY_STR_BACKUP), v, null, true,
                    new GeneralDialogButtonData(getString(R.string.APPLY_STR), new DialogButtonCallback() {
                        @Override
                        public void onButtonAction() {
                            if (app_location.getSelectedTabPosition() < 3) {
                                if (RunTimeDataStorage.preferenceHandler.getInt("app_list_filter_id", 1, false) != mode[0]) {
                                    RunTimeDataStorage.preferenceHandler.putInt("app_list_filter_id", mode[0]);
                                    reloadApplications();
                                    RunTimeDataStorage.needs_reinitialize_apps_ = false;
                                }
                            } else {
                                if (RunTimeDataStorage.preferenceHandler.getInt("app_backup_list_filter_id", 1, false) != mode[0]) {
                                    RunTimeDataStorage.preferenceHandler.putInt("app_backup_list_filter_id", mode[0]);
                                    reloadBackups();
                                    RunTimeDataStorage.needs_reinitialize_backups_ = false;
                                }
                            }
                        }
                    }), new GeneralDialogButtonData(getString(R.string.cancel_btn_text), null), null).show();
        }
        return true;
    }

    private void initialize() {
        initializeData();
        setUpToolBar();
        setupNavBar();
        initializeViews();

        if (licenseStateData == null) {
            licenseStateData = "licence_check_err";
        }

        switch (licenseStateData) {
            case "valid_licence":
                requestPermissionAndProceed();
                break;
            case "invalid_licence": {
                general_dialog = new GeneralDialog(HomeActivity.this, getString(R.string.license_str), Html.fromHtml(String.format("%s<br><br>%s", getString(R.string.illegal_usage_str), getString(R.string.unwanted_license_err_contact_support_str))), null, false,
                        new GeneralDialogButtonData(getString(R.string.close), new DialogButtonCallback() {
                            @Override
                            public void onButtonAction() {
                                finishAffinity();
                            }
                        }), null, null).show();

                break;
            }
            default:
                general_dialog = new GeneralDialog(HomeActivity.this, getString(R.string.license_str), getString(R.string.problem_license_str), null, false,
                        new GeneralDialogButtonData(getString(R.string.close), new DialogButtonCallback() {
                            @Override
                            public void onButtonAction() {
                                finishAffinity();
                            }
                        }), null, null).show();

                break;
        }
    }

    private void initializeData() {
        licenseStateData = getIntent().getStringExtra("licenseState");
        last_list_pos = 0;
        last_top_padding = 0;
        search_actionmode = null;
        multichoice_actionmode = null;
        backup_search_actionmode = null;
        packageManager = getApplicationContext().getPackageManager();
        device_app_adapter = new InstalledApplicationAdapter(HomeActivity.this, new ArrayList<>(0), null);
        sd_card_app_adapter = new InstalledApplicationAdapter(HomeActivity.this, new ArrayList<>(0), null);
        system_app_adapter = new InstalledApplicationAdapter(HomeActivity.this, new ArrayList<>(0), null);
        installerAdapter = new InstallerBackupAdapter(HomeActivity.this, new ArrayList<>(0), null);
        extDataBundleAdapter = new DataBundleAdapter(HomeActivity.this, new ArrayList<>(0), null);
        fullDataBundleAdapter = new DataBundleAdapter(HomeActivity.this, new ArrayList<>(0), null);
        parser = new Gson();
        attributeResolver = new AttributeResolver(HomeActivity.this);
    }

    private void initializeReceivers() {
        if (appMonitor == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
            intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
            intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            intentFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
            intentFilter.addDataScheme("package");
            try {
                appMonitor = new ForeGroundAppMonitor();
                registerReceiver(appMonitor, intentFilter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void initializeViews(){

        LayoutInflater inflater = getLayoutInflater();

        initializeActivityUiComponents(inflater);

        initializeDialogs(inflater);

    }

    private void initializeActivityUiComponents(LayoutInflater inflater){
        app_location = (TabLayout) findViewById(R.id.app_location);
        backup_type_tab = (TabLayout) findViewById(R.id.backup_type_tab);
        backup_type_tab_holder = (LinearLayout) findViewById(R.id.backup_type_tab_holder);
        empty_indicator_view = findViewById(R.id.empty_indicator_view);
        content_list = (ListView) findViewById(R.id.list);
        refresher =  (SwipeRefreshLayout) findViewById(R.id.refresher);
    }

    private void initializeDialogs(LayoutInflater inflater){

        View data_view = inflater.inflate(R.layout.data_load_page, null);
        progress_txt = (TextView) data_view.findViewById(R.id.progress_txt);
        // The progress dialog cannot be cancelled, so it has to be dismissed from code.
        progress_dialog = new AlertDialog.Builder(this).setView(data_view).setCancelable(false).create();

    }

    private void initializeUiData(){

        // attributeResolver must already be assigned before this runs, or the call fails with a
        // null reference.
        refresher.setColorSchemeColors(attributeResolver.getColor(R.attr.accent_color_ref));

    }

    private void initializeStorageAndProceed() {

        // Starts as true, meaning no usable backup location; it is cleared only once the stored
        // location passes the access checks below.
        boolean[] access_holder = new boolean[]{true};

        // A missing or empty value is treated as no location, which leads to the folder picker.
        String path = RunTimeDataStorage.preferenceHandler.getString("backup_location_uri", null, false);

        if(path != null && path.length() > 0){

            if(path.startsWith("file:")){

                File folder = null;

                try{

                    // A malformed stored URI throws here and leaves folder null, so the folder
                    // picker dialog is shown.
                    folder = new File(new URI(path));

                }catch (Exception e){
                    e.printStackTrace();
                }

                if(folder != null){

                    // The result of mkdirs is ignored because exists() is checked again on the
                    // next line.
                    if(!folder.exists())//not exists
                        folder.mkdirs();

                    // A file: location counts as usable only when testRawWriteAccess also
                    // succeeds, not merely when the read and write flags are set.
                    if(folder.exists() && folder.canRead() && folder.canWrite())
                        access_holder[0] = !testRawWriteAccess(folder);

                }

            }else if(path.startsWith("content:")){

                DocumentFile d_file =  DocumentFile.fromTreeUri(getApplicationContext(), Uri.parse(path));

                // A content: tree is accepted on its read and write flags alone, with no raw write
                // test.
                if(d_file != null && d_file.exists() && d_file.canRead() && d_file.canWrite()){
                    //file access successfully tested
                    access_holder[0] = false;
                }
            }

        }

        if (access_holder[0]){

            /*
             * no usable target directory found. Go for a new selection
             **/

            general_dialog = new GeneralDialog(HomeActivity.this
                    , getString(R.string.general_settings_lb1_2)
                    ,getLayoutInflater().inflate(R.layout.backup_location_selector_helper_layout_first_run,null,false)
                    ,null
                    ,false
                    , new GeneralDialogButtonData(getString(R.string.next_STR), new DialogButtonCallback() {
                @Override
                public void onButtonAction() {

                    Intent  intent;

                    // From Q on, the picker intent is built from the primary storage volume; the
                    // flags and extras match the older branch and should be kept in step.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                        StorageVolume volume = ((StorageManager)getSystemService(STORAGE_SERVICE)).getPrimaryStorageVolume();
                        intent = volume.createOpenDocumentTreeIntent()
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                                .addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                                .putExtra("android.content.extra.SHOW_ADVANCED", true)
                                .putExtra("android.intent.extra.LOCAL_ONLY", true)
                                .putExtra("android.provider.extra.PROMPT", getString(R.string.select_folder));
                    }else{
                        intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                                .addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                                .putExtra("android.content.extra.SHOW_ADVANCED", true)
                                .putExtra("android.intent.extra.LOCAL_ONLY", true)
                                .putExtra("android.provider.extra.PROMPT", getString(R.string.select_folder));
                    }

                    // Request code 103 marks this result as the backup folder selection.
                    startActivityForResult(intent, 103);
                }
            }), new GeneralDialogButtonData(getString(R.string.close), new DialogButtonCallback() {
                @Override
                public void onButtonAction() {
                    // Closing this dialog ends the activity, so the home screen never loads
                    // without a backup location.
                    finish();
                }
            }),null).show();

        }else{

            //previous path found

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R){

                if(path.startsWith("content:/")){

                    File pathFile = null;

                    // A failed conversion is only logged and leaves pathFile null, so the stored
                    // URI stays unchanged.
                    try {
                        pathFile = new File(UriUtils.getPath(getApplicationContext(), Uri.parse(path), true));
                    }catch (Exception e){
                        e.printStackTrace();
                    }catch (Error e){
                        // Even on an Error the content still loads before the Error is rethrown.
                        finalLoad();
                        throw e;
                    }

                    if (pathFile != null && pathFile.canRead() && pathFile.canWrite() && testRawWriteAccess(pathFile)) {

                        // Storing the result as a file: URI makes later launches take the file
                        // branch above.
                        RunTimeDataStorage.preferenceHandler.putString("backup_location_uri", pathFile.toURI().toString(), true);
                    }

                    finalLoad();

                }else
                    finalLoad();

            }else {

                // From R on, the same conversion is tried only when all files access has been
                // granted.
                if (Environment.isExternalStorageManager()) {

                    if(path.startsWith("content:/")){

                        File pathFile = null;

                        try {
                            pathFile = new File(UriUtils.getPath(getApplicationContext(), Uri.parse(path), true));
                        }catch (Exception e){
                            e.printStackTrace();
                        }catch (Error e){
                            finalLoad();
                            throw e;
                        }

                        if (pathFile != null && pathFile.canRead() && pathFile.canWrite() && testRawWriteAccess(pathFile)) {

                            RunTimeDataStorage.preferenceHandler.putString("backup_location_uri", pathFile.toURI().toString(), true);
                        }

                        finalLoad();

                    }else
                        finalLoad();

                } else {

                    /*
                     * ALL_FILES_ACCESS permission not granted. Request the permission
                     * unless scoped storage was chosen before
                     **/

                    boolean forceSaf = RunTimeDataStorage.preferenceHandler.getBoolean("force_use_saf_flag", false, false);
                    // Once scoped storage has been chosen, the permission request is never shown
                    // again, and content: locations stay as they are.
                    if (forceSaf){

                        finalLoad();

                    }else {

                        View view = getLayoutInflater().inflate(R.layout.all_files_access_request_dlg_layout, null, false);
                        ((TextView) view.findViewById(R.id.desc)).setText(Html.fromHtml(String.format(getString(R.string.all_files_access_permission_introduction) +
                                        "<br><br>" +
                                        getString(R.string.afa_warning_str_1) +
                                        "<br><br>" +
                                        getString(R.string.afa_warning_str_2)
                                , getString(R.string.all_files_access_permission_name)
                                , getString(R.string.all_files_access_permission_name)
                                , getString(R.string.scoped_storage_str)
                                , getString(R.string.scoped_storage_str)
                                , getString(R.string.all_files_access_permission_name))));

                        general_dialog = new GeneralDialog(HomeActivity.this
                                , getString(R.string.storage_access_perm_ttl)
                                , view
                                , null
                                , false
                                , new GeneralDialogButtonData(Html.fromHtml(String.format(getString(R.string.request__ph), getString(R.string.all_files_access_permission_name)))
                                , new DialogButtonCallback() {
                            @Override
                            public void onButtonAction() {
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION
                                        , Uri.parse(String.format("package:%s", getPackageName())));
                                // Request code 107 marks the return from the all files access
                                // settings screen.
                                startActivityForResult(intent, 107);
                            }
                        }), new GeneralDialogButtonData(Html.fromHtml(String.format(getString(R.string.use__ph), getString(R.string.scoped_storage_str)))
                                , new DialogButtonCallback() {
                            @Override
                            public void onButtonAction() {

                                // The choice is saved so that later launches skip this dialog.
                                RunTimeDataStorage.preferenceHandler.putBoolean("force_use_saf_flag", true);
                                finalLoad();
                            }
                        }), null).show();

                    }
                }
            }
        }
    }

    /**
     * Registers the tab, refresh, click and long-click listeners. Each reads the selected tab
     * positions when the event arrives, not when the listener is registered.
     */
    private void initializeListeners(){

        app_location.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Cases 0 to 2 hide the backup type tab row and show one app adapter each.
                // updateActionModeUi runs after the adapter swap, so it sees the adapter now on
                // screen.
                switch (tab.getPosition()){
                    case 0:
                        backup_type_tab_holder.setVisibility(View.GONE);
                        content_list.setAdapter(device_app_adapter);
                        if(multichoice_actionmode!=null)multichoice_actionmode.updateActionModeUi(false, false);
                        break;
                    case 1:
                        backup_type_tab_holder.setVisibility(View.GONE);
                        content_list.setAdapter(sd_card_app_adapter);
                        if(multichoice_actionmode!=null)multichoice_actionmode.updateActionModeUi(false, false);
                        break;
                    case 2:
                        backup_type_tab_holder.setVisibility(View.GONE);
                        content_list.setAdapter(system_app_adapter);
                        if(multichoice_actionmode!=null)multichoice_actionmode.updateActionModeUi(false, false);
                        break;
                    case 3:
                        // Case 3 leaves the backup type tab row's visibility unchanged. It sets
                        // the system app adapter before calling reloadBackups, so for that moment
                        // the list still shows apps.
                        content_list.setAdapter(system_app_adapter);
                        if(multichoice_actionmode!=null)multichoice_actionmode.updateActionModeUi(false, false);
                        reloadBackups();
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        backup_type_tab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                switch (tab.getPosition()){
                    case 0:
                        // While backup search mode is open, each backup type shows its last search
                        // result adapter instead of the full one. So a search adapter has to be
                        // assigned whenever backup_search_actionmode is non-null.
                        content_list.setAdapter(backup_search_actionmode==null ? installerAdapter : lastInstallerSearchAdapter);
                        if(multichoice_actionmode!=null)multichoice_actionmode.updateActionModeUi(false, false);
                        break;
                    case 1:
                        content_list.setAdapter(backup_search_actionmode==null ? extDataBundleAdapter : lastExtDataBundleSearchAdapter);
                        if(multichoice_actionmode!=null)multichoice_actionmode.updateActionModeUi(false, false);
                        break;
                    case 2:
                        content_list.setAdapter(backup_search_actionmode==null ? fullDataBundleAdapter : lastFullDataBundleSearchAdapter);
                        if(multichoice_actionmode!=null)multichoice_actionmode.updateActionModeUi(false, false);
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        refresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A full reload happens only when no action mode of any kind is open, and either
                // both the apps and backups stale flags are set or a local storage location change
                // is pending. Only the two stale flags are cleared after reloadAllComponents;
                // local_storage_loc_modification_change_pending is left as it is.
                if (multichoice_actionmode==null && search_actionmode==null && backup_search_actionmode == null && ((RunTimeDataStorage.needs_reinitialize_apps_ && RunTimeDataStorage.needs_reinitialize_backups_) || RunTimeDataStorage.local_storage_loc_modification_change_pending)){
                    reloadAllComponents(true);
                    RunTimeDataStorage.needs_reinitialize_apps_ = false;
                    RunTimeDataStorage.needs_reinitialize_backups_ = false;
                } else if(multichoice_actionmode==null && search_actionmode==null && backup_search_actionmode == null){
                    // Tabs below 3 are app lists and tab 3 is backups. Only the section on screen
                    // is reloaded, and only its own flag is cleared, so the other section's flag
                    // survives until its next refresh. With any action mode open, neither branch
                    // runs and nothing reloads.
                    if(app_location.getSelectedTabPosition()<3){reloadApplications(); RunTimeDataStorage.needs_reinitialize_apps_ = false;}
                    else {reloadBackups(); RunTimeDataStorage.needs_reinitialize_backups_ = false;}
                }
                // This runs on every path, including the one where an open action mode blocks the
                // reload, so the refresh indicator is always turned off.
                refresher.setRefreshing(false);
            }
        });


        // A tap toggles a mark in multi-select. Otherwise it opens a bottom sheet menu chosen by
        // the section and backup type tabs.
        content_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // While multi-select is active, a tap toggles the item's mark instead of opening a
                // menu. An unmarked position is deleted from marked, never stored as false, so the
                // map holds only marked positions. The key is the list position in the adapter
                // being toggled.
                if(multichoice_actionmode!=null){
                    switch (app_location.getSelectedTabPosition()){
                        case 0:
                            // marked.get(i) reads false for a position that was never marked, so
                            // the first tap on an item always adds it.
                            if(device_app_adapter.marked.get(i)){device_app_adapter.marked.delete(i);}
                            else {device_app_adapter.marked.put(i, true);}
                            device_app_adapter.notifyDataSetChanged();
                            break;
                        case 1:
                            if(sd_card_app_adapter.marked.get(i)){sd_card_app_adapter.marked.delete(i);}
                            else {sd_card_app_adapter.marked.put(i, true);}
                            sd_card_app_adapter.notifyDataSetChanged();
                            break;
                        case 2:
                            if(system_app_adapter.marked.get(i)){system_app_adapter.marked.delete(i);}
                            else {system_app_adapter.marked.put(i, true);}
                            system_app_adapter.notifyDataSetChanged();
                            break;
                        case 3:
                            switch (backup_type_tab.getSelectedTabPosition()){
                                case 0:
                                    if(installerAdapter.marked.get(i)){installerAdapter.marked.delete(i);}else {installerAdapter.marked.put(i, true);}
                                    installerAdapter.notifyDataSetChanged();
                                    break;
                                case 1:
                                    if(extDataBundleAdapter.marked.get(i)){extDataBundleAdapter.marked.delete(i);}else {extDataBundleAdapter.marked.put(i, true);}
                                    extDataBundleAdapter.notifyDataSetChanged();
                                    break;
                                case 2:
                                    if(fullDataBundleAdapter.marked.get(i)){fullDataBundleAdapter.marked.delete(i);}else {fullDataBundleAdapter.marked.put(i, true);}
                                    fullDataBundleAdapter.notifyDataSetChanged();
                                    break;
                            }
                    }
                    // Refreshes the action mode after every toggle, whichever adapter was changed.
                    multichoice_actionmode.updateActionModeUi(false, false);
                } else {
                    switch (app_location.getSelectedTabPosition()){
                        case 0:
                        case 1:
                        case 2:
                            // The item is read from whichever adapter is set, which may hold
                            // search results. That is why i is not used to index
                            // device_app_adapter and the others directly here. A null item leads
                            // to the refresh toast in the else branch.
                            final InstalledPackageInfo packageContext_installedPackageInfo = (InstalledPackageInfo) content_list.getAdapter().getItem(i);
                            if(packageContext_installedPackageInfo!=null){
                                // This PopupMenu is never shown. It only inflates
                                // installed_apps_context_menu into a Menu, whose item visibility
                                // is adjusted and which is then handed to BottomSheetMenu.
                                final PopupMenu popupMenu = new PopupMenu(HomeActivity.this, null);
                                popupMenu.inflate(R.menu.installed_apps_context_menu);
                                final Menu apps_context_menu = popupMenu.getMenu();

                                // Exactly one of context_menu_9 (which disables the app) and
                                // context_menu_10 (which enables it) is made visible, based on the
                                // app's current enabled flag. This runs before the root gate
                                // below, which can hide both; in the other order the gate's hiding
                                // would be undone.
                                if((packageContext_installedPackageInfo.getPackageInfo().applicationInfo.enabled)){apps_context_menu.findItem(R.id.context_menu_9).setVisible(true); apps_context_menu.findItem(R.id.context_menu_10).setVisible(false);}else {apps_context_menu.findItem(R.id.context_menu_9).setVisible(false); apps_context_menu.findItem(R.id.context_menu_10).setVisible(true);}

                                // without root, hide the entries that cannot work on this device
                                if(RunTimeDataStorage.preferenceHandler.getBoolean("unavailable_features_visibility_flag", true, false) && !Shell.SU.available()){
                                    // The two branches hide different sets. From R on, the gate
                                    // also hides context_menu_1_2, every 1_3_x item and 2_1, which
                                    // call backupDataPack or sendSingleDataPack with true, plus
                                    // context_menu_6 and context_menu_7. Below R it hides only the
                                    // false variants (1_4, the 1_5_x items, 2_2) and
                                    // context_menu_6_1 and 7_1. Items 8, 9 and 10 are hidden on
                                    // every version without root.
                                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){
                                        apps_context_menu.findItem(R.id.context_menu_1_2).setVisible(false);
                                        apps_context_menu.findItem(R.id.context_menu_1_4).setVisible(false);
                                        apps_context_menu.findItem(R.id.context_menu_1_3_0).setVisible(false);
                                        apps_context_menu.findItem(R.id.context_menu_1_5_0).setVisible(false);
                                        apps_context_menu.findItem(R.id.context_menu_1_3_1).setVisible(false);
                                        apps_context_menu.findItem(R.id.context_menu_1_5_1).setVisible(false);
                                        apps_context_menu.findItem(R.id.context_menu_1_3_2).setVisible(false);
                                        apps_context_menu.findItem(R.id.context_menu_1_5_2).setVisible(false);
                                        apps_context_menu.findItem(R.id.context_menu_1_3_3).setVisible(false);
                                        apps_context_menu.findItem(R.id.context_menu_1_5_3).setVisible(false);
                                        apps_context_menu.findItem(R.id.context_menu_1_3_4).setVisible(false);
                                        apps_context_menu.findItem(R.id.context_menu_1_5_4).setVisible(false);
                                        apps_context_menu.findItem(R.id.context_menu_1_3_5).setVisible(false);
                                        apps_context_menu.findItem(R.id.context_menu_1_5_5).setVisible(false);
                                        apps_context_menu.findItem(R.id.context_menu_2_1).setVisible(false);
                                        apps_context_menu.findItem(R.id.context_menu_2_2).setVisible(false);
                                        apps_context_menu.findItem(R.id.context_menu_6).setVisible(false);
                                        apps_context_menu.findItem(R.id.context_menu_7).setVisible(false);
                                        apps_context_menu.findItem(R.id.context_menu_8).setVisible(false);
                                        apps_context_menu.findItem(R.id.context_menu_9).setVisible(false);
                                        apps_context_menu.findItem(R.id.context_menu_10).setVisible(false);
                                    } else {
                                        apps_context_menu.findItem(R.id.context_menu_1_4).setVisible(false);
                                        apps_context_menu.findItem(R.id.context_menu_1_5_0).setVisible(false);
                                        apps_context_menu.findItem(R.id.context_menu_1_5_1).setVisible(false);
                                        apps_context_menu.findItem(R.id.context_menu_1_5_2).setVisible(false);
                                        apps_context_menu.findItem(R.id.context_menu_1_5_3).setVisible(false);
                                        apps_context_menu.findItem(R.id.context_menu_1_5_4).setVisible(false);
                                        apps_context_menu.findItem(R.id.context_menu_1_5_5).setVisible(false);
                                        apps_context_menu.findItem(R.id.context_menu_2_2).setVisible(false);
                                        apps_context_menu.findItem(R.id.context_menu_6_1).setVisible(false);
                                        apps_context_menu.findItem(R.id.context_menu_7_1).setVisible(false);
                                        apps_context_menu.findItem(R.id.context_menu_8).setVisible(false);
                                        apps_context_menu.findItem(R.id.context_menu_9).setVisible(false);
                                        apps_context_menu.findItem(R.id.context_menu_10).setVisible(false);
                                    }
                                }

                                bottomSheetMenu = new BottomSheetMenu(HomeActivity.this, apps_context_menu, new BottomSheetMenuListener() {
                                    @Override
                                    public void onMenuItemSelected(MenuItem menuItem) {
                                        int menu_id = menuItem.getItemId();
                                        if (menu_id == R.id.context_menu_0) {
                                            try {
                                                // getLaunchIntentForPackage returns null for a
                                                // package with no launchable activity. The resulting
                                                // NullPointerException is caught here with the same
                                                // toast as a failed start.
                                                startActivity(packageManager.getLaunchIntentForPackage(packageContext_installedPackageInfo.getPackageName()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                            } catch (final Exception e) {
                                                Toast.makeText(HomeActivity.this, getString(R.string.Error_Opening_App_STR), Toast.LENGTH_SHORT).show();
                                            }
                                        } else if (menu_id == R.id.context_menu_1_0) {
                                            backupInstaller(packageContext_installedPackageInfo);
                                        } else if (menu_id == R.id.context_menu_1_1_0) {
                                            // Each cloud entry targets a fixed client package and
                                            // passes a message built from _app_not_installed with
                                            // that service's name. The 1_x_5 entries and the share
                                            // entries pass a null package with a chooser title
                                            // instead.
                                            sendSingleInstaller(packageContext_installedPackageInfo, "com.google.android.apps.docs", "*/*", null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_gdrive)), 0);
                                        } else if (menu_id == R.id.context_menu_1_1_1) {
                                            sendSingleInstaller(packageContext_installedPackageInfo, "com.dropbox.android", "*/*", null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_dropbox)), 0);
                                        } else if (menu_id == R.id.context_menu_1_1_2) {
                                            sendSingleInstaller(packageContext_installedPackageInfo, "com.microsoft.skydrive", "*/*", null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_onedrive)), 0);
                                        } else if (menu_id == R.id.context_menu_1_1_3) {
                                            sendSingleInstaller(packageContext_installedPackageInfo, "mega.privacy.android.app", "*/*", null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_mega)), 0);
                                        } else if (menu_id == R.id.context_menu_1_1_4) {
                                            sendSingleInstaller(packageContext_installedPackageInfo, "ru.yandex.disk", "*/*", null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_yandex)), 0);
                                        } else if (menu_id == R.id.context_menu_1_2) {
                                            // backupDataPack and sendSingleDataPack get true for
                                            // context_menu_1_2, the 1_3_x items and 2_1, and false
                                            // for 1_4, the 1_5_x items and 2_2. Without root, the
                                            // gate above hides the false set on every version and
                                            // the true set only from R on.
                                            backupDataPack(packageContext_installedPackageInfo, true);
                                        } else if (menu_id == R.id.context_menu_1_3_0) {
                                            sendSingleDataPack(packageContext_installedPackageInfo, "com.google.android.apps.docs", "*/*", null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_gdrive)), true);
                                        } else if (menu_id == R.id.context_menu_1_3_1) {
                                            sendSingleDataPack(packageContext_installedPackageInfo, "com.dropbox.android", "*/*", null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_dropbox)), true);
                                        } else if (menu_id == R.id.context_menu_1_3_2) {
                                            sendSingleDataPack(packageContext_installedPackageInfo, "com.microsoft.skydrive", "*/*", null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_onedrive)), true);
                                        } else if (menu_id == R.id.context_menu_1_3_3) {
                                            sendSingleDataPack(packageContext_installedPackageInfo, "mega.privacy.android.app", "*/*", null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_mega)), true);
                                        } else if (menu_id == R.id.context_menu_1_3_4) {
                                            sendSingleDataPack(packageContext_installedPackageInfo, "ru.yandex.disk", "*/*", null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_yandex)), true);
                                        } else if (menu_id == R.id.context_menu_1_4) {
                                            backupDataPack(packageContext_installedPackageInfo, false);
                                        } else if (menu_id == R.id.context_menu_1_5_0) {
                                            sendSingleDataPack(packageContext_installedPackageInfo, "com.google.android.apps.docs", "*/*", null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_gdrive)), false);
                                        } else if (menu_id == R.id.context_menu_1_5_1) {
                                            sendSingleDataPack(packageContext_installedPackageInfo, "com.dropbox.android", "*/*", null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_dropbox)), false);
                                        } else if (menu_id == R.id.context_menu_1_5_2) {
                                            sendSingleDataPack(packageContext_installedPackageInfo, "com.microsoft.skydrive", "*/*", null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_onedrive)), false);
                                        } else if (menu_id == R.id.context_menu_1_5_3) {
                                            sendSingleDataPack(packageContext_installedPackageInfo, "mega.privacy.android.app", "*/*", null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_mega)), false);
                                        } else if (menu_id == R.id.context_menu_1_5_4) {
                                            sendSingleDataPack(packageContext_installedPackageInfo, "ru.yandex.disk", "*/*", null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_yandex)), false);
                                        } else if (menu_id == R.id.context_menu_1_1_5) {
                                            sendSingleInstaller(packageContext_installedPackageInfo, null, "*/*", getString(R.string.select_a_cloud_service), getString(R.string.cloud_services_unavailable), 0);
                                        } else if (menu_id == R.id.context_menu_1_3_5) {
                                            sendSingleDataPack(packageContext_installedPackageInfo, null, "*/*", getString(R.string.select_a_cloud_service), getString(R.string.cloud_services_unavailable), true);
                                        } else if (menu_id == R.id.context_menu_1_5_5) {
                                            sendSingleDataPack(packageContext_installedPackageInfo, null, "*/*", getString(R.string.select_a_cloud_service), getString(R.string.cloud_services_unavailable), false);
                                        } else if (menu_id == R.id.context_menu_2_0) {
                                            // Split packages get a format chooser. Its three
                                            // buttons pass 1 (apk), 2 (sapk) and 3 (zip) as the
                                            // last argument of sendSingleInstaller. A non-split
                                            // package always uses 1, and the cloud targets above
                                            // pass 0.
                                            if (packageContext_installedPackageInfo.isSplitPkg()) {
                                                general_dialog = new GeneralDialog(HomeActivity.this, null, getLayoutInflater().inflate(R.layout.apk_type_chooser_layout, null, false), null, true, null, null, null).create();
                                                general_dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                                    @Override
                                                    public void onShow(DialogInterface dialogInterface) {
                                                        AlertDialog dialog = (AlertDialog) dialogInterface;

                                                        dialog.findViewById(R.id.id_share_option_apk).setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View view) {
                                                                // Each chooser button dismisses the dialog through
                                                                // general_dialog before sending. The field must
                                                                // still point at this chooser when the button is
                                                                // tapped.
                                                                general_dialog.dismiss();
                                                                sendSingleInstaller(packageContext_installedPackageInfo, null, "*/*", getString(R.string.Share_Using), getString(R.string.no_sharable_medium_available), 1);
                                                            }
                                                        });

                                                        dialog.findViewById(R.id.id_share_option_sapk).setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View view) {
                                                                general_dialog.dismiss();
                                                                sendSingleInstaller(packageContext_installedPackageInfo, null, "*/*", getString(R.string.Share_Using), getString(R.string.no_sharable_medium_available), 2);
                                                            }
                                                        });

                                                        dialog.findViewById(R.id.id_share_option_zip).setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View view) {
                                                                general_dialog.dismiss();
                                                                sendSingleInstaller(packageContext_installedPackageInfo, null, "*/*", getString(R.string.Share_Using), getString(R.string.no_sharable_medium_available), 3);
                                                            }
                                                        });
                                                    }
                                                });
                                                general_dialog.show();
                                            } else {
                                                sendSingleInstaller(packageContext_installedPackageInfo, null, "*/*", getString(R.string.Share_Using), getString(R.string.no_sharable_medium_available), 1);
                                            }
                                        } else if (menu_id == R.id.context_menu_2_1) {
                                            sendSingleDataPack(packageContext_installedPackageInfo, null, "*/*", getString(R.string.Share_Using), getString(R.string.no_sharable_medium_available), true);
                                        } else if (menu_id == R.id.context_menu_2_2) {
                                            sendSingleDataPack(packageContext_installedPackageInfo, null, "*/*", getString(R.string.Share_Using), getString(R.string.no_sharable_medium_available), false);
                                        } else if (menu_id == R.id.context_menu_2_3) {
                                            // The subject joins store_link_of_str with the app
                                            // name, and the text is the store details URL for the
                                            // package name.
                                            startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, String.format("%s %s", getString(R.string.store_link_of_str), packageContext_installedPackageInfo.getAppName())).putExtra(Intent.EXTRA_TEXT, String.format("https://play.google.com/store/apps/details?id=%s", packageContext_installedPackageInfo.getPackageName())), getResources().getString(R.string.Share_Using)));
                                        } else if (menu_id == R.id.context_menu_6_0) {
                                            // The eleven booleans after the message are
                                            // positional. Counting from the first: 6_0 sets the
                                            // 7th; 6_1 sets the 1st and 7th; 7_0 sets the 9th; 7_1
                                            // sets the 3rd and 9th; 8 sets the 6th. So 6_1 and 7_1
                                            // each add one flag to their base entry, and those two
                                            // are the ones the root gate hides below R.
                                            clearAppData(getApplicationContext(), packageContext_installedPackageInfo.getPackageInfo(), getString(R.string.operation_complete_str), false, false, false, false, false, false, true, false, false, false, false);
                                        } else if (menu_id == R.id.context_menu_6_1) {
                                            clearAppData(getApplicationContext(), packageContext_installedPackageInfo.getPackageInfo(), getString(R.string.operation_complete_str), true, false, false, false, false, false, true, false, false, false, false);
                                        } else if (menu_id == R.id.context_menu_7_0) {
                                            clearAppData(getApplicationContext(), packageContext_installedPackageInfo.getPackageInfo(), getString(R.string.operation_complete_str), false, false, false, false, false, false, false, false, true, false, false);
                                        } else if (menu_id == R.id.context_menu_7_1) {
                                            clearAppData(getApplicationContext(), packageContext_installedPackageInfo.getPackageInfo(), getString(R.string.operation_complete_str), false, false, true, false, false, false, false, false, true, false, false);
                                        } else if (menu_id == R.id.context_menu_8) {
                                            clearAppData(getApplicationContext(), packageContext_installedPackageInfo.getPackageInfo(), getString(R.string.operation_complete_str), false, false, false, false, false, true, false, false, false, false, false);
                                        } else if (menu_id == R.id.context_menu_9) {
                                            changeAppEnabledState(packageContext_installedPackageInfo.getPackageInfo(), false);
                                        } else if (menu_id == R.id.context_menu_10) {
                                            changeAppEnabledState(packageContext_installedPackageInfo.getPackageInfo(), true);
                                        } else if (menu_id == R.id.context_menu_11) {
                                            // Updated system apps carry FLAG_SYSTEM as well as
                                            // FLAG_UPDATED_SYSTEM_APP, so this check has to come
                                            // before the FLAG_SYSTEM branch. If the two were
                                            // swapped, an updated system app would take the plain
                                            // system-app path and its dialog would lose the
                                            // uninstall-update choice.
                                            if ((packageContext_installedPackageInfo.getPackageInfo().applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                                                boolean rooted = Shell.SU.available();
                                                String title, msg;
                                                if (rooted) {
                                                    title = String.format("<font color=\"red\">%s<font>", getString(R.string.warning_str));
                                                    msg = String.format("%s %s<br><br><font color='#D0342C'>%s %s<br><br><b>%s</b></font>", getString(R.string.selection_includes_updated_sys_apps), getString(R.string.uninstall_or_uninstall_update_str), getString(R.string.uninstalling_sys_app_may_left_device_unusable_str), getString(R.string.uninstalling_update_will_remove_them_from_all_users), getString(R.string.device_may_reboot_str));
                                                } else {
                                                    title = packageContext_installedPackageInfo.getAppName();
                                                    msg = String.format("%s %s", getString(R.string.this_is_updated_sys_app_str), getString(R.string.as_nonroot_comp_upd_uninstall_str));
                                                }
                                                GeneralDialog dialog = new GeneralDialog(HomeActivity.this).setTitle(Html.fromHtml(title)).setMessage(Html.fromHtml(msg)).setIcon(packageContext_installedPackageInfo.getAppIcon());
                                                if (rooted) {
                                                    dialog.setPositiveButton(new GeneralDialogButtonData(getString(R.string.cmi11_title), new DialogButtonCallback() {
                                                        @Override
                                                        public void onButtonAction() {
                                                            new AtomicWorker(HomeActivity.this, R.layout.atomic_worker_progress_layout, false, true).run(new AtomicWorker.AtomicWorkerInterface() {
                                                                @Override
                                                                public void doWork() {
                                                                    // Both commands always run, in this order: a full
                                                                    // "pm uninstall", then "pm uninstall --user" with
                                                                    // the current user id. The second does not depend on
                                                                    // the first succeeding. The toast reports success
                                                                    // only when both CommandResults succeed.
                                                                    final CommandResult result1 = (Shell.SU.run(String.format("pm uninstall %s", packageContext_installedPackageInfo.getPackageName())));
                                                                    final CommandResult result2 = (Shell.SU.run(String.format("pm uninstall --user %s %s", UserUtils.getCurrentUserId(getApplicationContext()), packageContext_installedPackageInfo.getPackageName())));
                                                                    // The result toast is posted with runOnUiThread, as
                                                                    // every UI change from doWork is.
                                                                    runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            Toast.makeText(HomeActivity.this, (result1.isSuccessful() && result2.isSuccessful()) ? R.string.uninstalled_str : R.string.uninstall_failed_str, Toast.LENGTH_SHORT).show();
                                                                        }
                                                                    });
                                                                }
                                                            });
                                                        }
                                                    }));
                                                    dialog.setNegativeButton(new GeneralDialogButtonData(getString(R.string.uninstall_update_str), new DialogButtonCallback() {
                                                        @Override
                                                        public void onButtonAction() {
                                                            try {
                                                                // The negative button opens the system uninstall
                                                                // screen through ACTION_DELETE with a package: URI.
                                                                // It gives the rooted user the same route the
                                                                // non-root dialog offers. If the start throws,
                                                                // operation_failed_str is shown.
                                                                startActivity(new Intent(Intent.ACTION_DELETE).setData(Uri.parse(String.format("package:%s", packageContext_installedPackageInfo.getPackageName()))).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                                            } catch (final Exception e) {
                                                                Toast.makeText(HomeActivity.this, R.string.operation_failed_str, Toast.LENGTH_SHORT).show();
                                                            }
                                                        }
                                                    }));
                                                } else {
                                                    // Without root, the only action offered is the
                                                    // system uninstall screen for the package.
                                                    dialog.setPositiveButton(new GeneralDialogButtonData(getString(R.string.uninstall_update_str), new DialogButtonCallback() {
                                                        @Override
                                                        public void onButtonAction() {
                                                            try {
                                                                startActivity(new Intent(Intent.ACTION_DELETE).setData(Uri.parse(String.format("package:%s", packageContext_installedPackageInfo.getPackageName()))).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                                            } catch (final Exception e) {
                                                                Toast.makeText(HomeActivity.this, R.string.operation_failed_str, Toast.LENGTH_SHORT).show();
                                                            }
                                                        }
                                                    }));
                                                }
                                                dialog.setNeutralButton(new GeneralDialogButtonData(getString(R.string.cancel_btn_text), null));
                                                // general_dialog holds whichever dialog was shown
                                                // last. Every dialog path in this class overwrites
                                                // it, and the split-format buttons dismiss through
                                                // it.
                                                general_dialog = dialog.show();
                                            } else if ((packageContext_installedPackageInfo.getPackageInfo().applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                                                boolean rooted = Shell.SU.available();
                                                String title, msg;
                                                if (rooted) {
                                                    title = String.format("<font color=\"red\">%s<font>", getString(R.string.warning_str));
                                                    msg = String.format("%s<br><br><font color=\"red\">%s<br><br><b>%s</b></font>", getString(R.string.selection_includes_sys_apps_str), getString(R.string.uninstalling_sys_app_may_left_device_unusable_str), getString(R.string.device_may_reboot_str));
                                                } else {
                                                    title = packageContext_installedPackageInfo.getAppName();
                                                    msg = String.format("%s %s", getString(R.string.selection_includes_sys_apps_str), getString(R.string.as_non_root_cant_uninstall_str));
                                                }
                                                GeneralDialog dialog = new GeneralDialog(HomeActivity.this).setTitle(Html.fromHtml(title)).setMessage(Html.fromHtml(msg)).setIcon(packageContext_installedPackageInfo.getAppIcon());
                                                // Without root, no positive button is added here.
                                                // The dialog only explains and offers cancel; there
                                                // is no system uninstall-screen fallback, unlike the
                                                // updated-system-app dialog.
                                                if (rooted) {
                                                    dialog.setPositiveButton(new GeneralDialogButtonData(getString(R.string.cmi11_title), new DialogButtonCallback() {
                                                        @Override
                                                        public void onButtonAction() {
                                                            new AtomicWorker(HomeActivity.this, R.layout.atomic_worker_progress_layout, false, true).run(new AtomicWorker.AtomicWorkerInterface() {
                                                                @Override
                                                                public void doWork() {
                                                                    // For a system app that has no updates, only the
                                                                    // per-user uninstall for the current user id is run.
                                                                    // No full uninstall is attempted, unlike the
                                                                    // updated-system-app branch.
                                                                    final CommandResult result = (Shell.SU.run(String.format("pm uninstall --user %s %s", UserUtils.getCurrentUserId(getApplicationContext()), packageContext_installedPackageInfo.getPackageName())));
                                                                    runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            Toast.makeText(HomeActivity.this, result.isSuccessful() ? R.string.uninstalled_str : R.string.uninstall_failed_str, Toast.LENGTH_SHORT).show();
                                                                        }
                                                                    });
                                                                }
                                                            });
                                                        }
                                                    }));
                                                }
                                                dialog.setNeutralButton(new GeneralDialogButtonData(getString(R.string.cancel_btn_text), null));
                                                general_dialog = dialog.show();
                                            } else {
                                                try {
                                                    // A regular app goes straight to the system
                                                    // uninstall screen with no confirmation dialog of
                                                    // its own.
                                                    startActivity(new Intent(Intent.ACTION_DELETE).setData(Uri.parse(String.format("package:%s", packageContext_installedPackageInfo.getPackageName()))).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                                } catch (final Exception e) {
                                                    Toast.makeText(HomeActivity.this, R.string.operation_failed_str, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        } else if (menu_id == R.id.context_menu_12) {
                                            startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(String.format("https://play.google.com/store/apps/details?id=%s", packageContext_installedPackageInfo.getPackageName()))));
                                        } else if (menu_id == R.id.context_menu_13) {
                                            // For an installed app, src_uri is a package: URI and
                                            // src_type is TYPE_SAPK only for split packages. The
                                            // backup-file variant below passes the file's own URI
                                            // and length.
                                            startActivity(new Intent(HomeActivity.this, AppInfoActivity.class)
                                                    .putExtra("src_uri", String.format("package:%s", packageContext_installedPackageInfo.getPackageName()))
                                                    .putExtra("src_path", packageContext_installedPackageInfo.getSourcePath())
                                                    .putExtra("src_size", packageContext_installedPackageInfo.getTotalSrcSize())
                                                    .putExtra("last_modified", packageContext_installedPackageInfo.getLastUpdateTime())
                                                    .putExtra("src_type", packageContext_installedPackageInfo.isSplitPkg() ? InstallerType.TYPE_SAPK : InstallerType.TYPE_APK));
                                        } else if (menu_id == R.id.context_menu_14) {
                                            try {
                                                // Opens the system app details screen for the
                                                // package, built with Uri.fromParts("package", name,
                                                // null). A failure to start it shows its own toast.
                                                startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageContext_installedPackageInfo.getPackageName(), null)));
                                            } catch (Exception e) {
                                                Toast.makeText(HomeActivity.this, getString(R.string.Error_Opening_App_Setting), Toast.LENGTH_SHORT).show();
                                            }
                                        } else if (menu_id == R.id.context_menu_17) {
                                            ClipboardManager clipboard = (ClipboardManager) getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
                                            ClipData clip = ClipData.newPlainText("cmd_res_txt", packageContext_installedPackageInfo.getPackageName());
                                            // getSystemService can return null, so the clip is set
                                            // only when a ClipboardManager came back.
                                            if (clipboard != null) {
                                                clipboard.setPrimaryClip(clip);
                                            }

                                            Toast.makeText(HomeActivity.this, getString(R.string.copied_to_clipboard_str), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }, getComponentInsightView(HomeActivity.this, (InstalledPackageInfo) content_list.getAdapter().getItem(i)), packageContext_installedPackageInfo.getAppIcon(), packageContext_installedPackageInfo.getAppName(), attributeResolver.getColor(R.attr.list_bg_color), Color.TRANSPARENT, attributeResolver.getColor(R.attr.primary_text_color), attributeResolver.getColor(R.attr.secondary_text_color), attributeResolver.getColor(R.attr.accent_color_ref), attributeResolver.getColor(R.attr.accent_color_ref));
                                bottomSheetMenu.show();
                            } else {Toast.makeText(HomeActivity.this, getString(R.string.APP_UNINSTALLED_REFRESH), Toast.LENGTH_SHORT).show();}
                            break;
                        case 3:
                            switch (backup_type_tab.getSelectedTabPosition()){
                                case 0:
                                    // The cast relies on tab 3 with backup type 0 showing an
                                    // adapter of SourceContainer items. Backup types 1 and 2 hold
                                    // DataPackContainer.
                                    final SourceContainer installer_context_package_info = (SourceContainer) content_list.getAdapter().getItem(i);
                                    if (installer_context_package_info != null) {
                                        bottomSheetMenu = new BottomSheetMenu(HomeActivity.this, new BottomSheetMenuListener() {
                                            @Override
                                            public void onMenuItemSelected(MenuItem menuItem) {
                                                int resId = menuItem.getItemId();
                                                if (resId == R.id.installer_package_context_menu_0) {
                                                    // The version lookup, root check and install run on
                                                    // a new thread. Every dialog, progress and toast
                                                    // change is posted back with runOnUiThread.
                                                    new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // an installer older than the installed version needs a root downgrade
                                                            boolean shouldRestore = false;
                                                            try {
                                                                PackageInfo pkg = packageManager.getPackageInfo(installer_context_package_info.getPackageName(), 0);
                                                                // getPackageInfo throws NameNotFoundException when
                                                                // the package is not installed. That lands in the
                                                                // catch with shouldRestore false, so an app that is
                                                                // not installed takes the normal install path.
                                                                // Example: backup versionCode 41 against installed
                                                                // 42 takes the downgrade path; 42 against 42, or 43
                                                                // against 42, takes the normal path.
                                                                shouldRestore = (pkg!=null) && (installer_context_package_info.getVersionCode() < pkg.versionCode);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                                shouldRestore = false;
                                                            } finally {
                                                                // The decision sits in finally, so it runs whether
                                                                // the lookup succeeded or threw.
                                                                if(shouldRestore){
                                                                    // A downgrade is attempted only with root. Without
                                                                    // root, an error dialog is shown and nothing is
                                                                    // installed.
                                                                    if (Shell.SU.available()) {
                                                                        final String app_name = installer_context_package_info.getAppName();;
                                                                        runOnUiThread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                // The progress dialog is shown before
                                                                                // installContainerInBg starts on this worker thread
                                                                                // and is dismissed after it returns. Both steps are
                                                                                // posted to the UI thread.
                                                                                progress_txt.setText(Html.fromHtml(String.format("%s <b>%s</b>", getString(R.string.installing_str), app_name)));
                                                                                progress_dialog.show();
                                                                            }
                                                                        });
                                                                        boolean install_res = installContainerInBg(installer_context_package_info);
                                                                        runOnUiThread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                progress_dialog.dismiss();
                                                                                Toast.makeText(HomeActivity.this, install_res ? R.string.installation_succeeded_str : R.string.installation_failed_str, Toast.LENGTH_SHORT).show();
                                                                            }
                                                                        });
                                                                    } else {
                                                                        runOnUiThread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                general_dialog = new GeneralDialog(HomeActivity.this, getString(R.string.err_str), getString(R.string.app_rollback_msg_str), null, true, new GeneralDialogButtonData(getString(R.string.close), null), null, null).show();
                                                                            }
                                                                        });
                                                                    }
                                                                } else {
                                                                    runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            Toast.makeText(HomeActivity.this, R.string.preparing_, Toast.LENGTH_SHORT).show();
                                                                        }
                                                                    });
                                                                    // On the normal path, a false return dismisses
                                                                    // progress_dialog and shows the retry toast. A true
                                                                    // return changes no UI here.
                                                                    if(!installContainerWithPermissionCheck(installer_context_package_info, null, true)) runOnUiThread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                progress_dialog.dismiss();
                                                                                Toast.makeText(HomeActivity.this, R.string.something_wrong_retry, Toast.LENGTH_SHORT).show();
                                                                            }
                                                                        });
                                                                }
                                                            }
                                                        }
                                                    }).start();
                                                } else if (resId == R.id.installer_package_context_menu_1_0) {
                                                    sendSingleBackupFile(installer_context_package_info.getSrc().getUri(), "com.google.android.apps.docs", "*/*", null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_gdrive)));
                                                } else if (resId == R.id.installer_package_context_menu_1_1) {
                                                    sendSingleBackupFile(installer_context_package_info.getSrc().getUri(), "com.dropbox.android", "*/*", null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_dropbox)));
                                                } else if (resId == R.id.installer_package_context_menu_1_2) {
                                                    sendSingleBackupFile(installer_context_package_info.getSrc().getUri(), "com.microsoft.skydrive", "*/*", null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_onedrive)));
                                                } else if (resId == R.id.installer_package_context_menu_1_3) {
                                                    sendSingleBackupFile(installer_context_package_info.getSrc().getUri(), "mega.privacy.android.app", "*/*", null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_mega)));
                                                } else if (resId == R.id.installer_package_context_menu_1_4) {
                                                    sendSingleBackupFile(installer_context_package_info.getSrc().getUri(), "ru.yandex.disk", "*/*", null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_yandex)));
                                                } else if (resId == R.id.installer_package_context_menu_1_5) {
                                                    sendSingleBackupFile(installer_context_package_info.getSrc().getUri(), null, "*/*", getString(R.string.select_a_cloud_service), getString(R.string.cloud_services_unavailable));
                                                } else if (resId == R.id.installer_package_context_menu_2_0) {
                                                    sendSingleBackupFile(installer_context_package_info.getSrc().getUri(), null, "*/*", getString(R.string.Share_Using), getString(R.string.no_sharable_medium_available));
                                                } else if (resId == R.id.installer_package_context_menu_2_1) {
                                                    // Same store-link share as for installed apps, built
                                                    // from the backup's app name and package name.
                                                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                                                    sharingIntent.setType("text/plain");
                                                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, String.format("%s %s", getString(R.string.store_link_of_str), installer_context_package_info.getAppName()));
                                                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, String.format("https://play.google.com/store/apps/details?id=%s", installer_context_package_info.getPackageName()));
                                                    startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.Share_Using)));
                                                } else if (resId == R.id.installer_package_context_menu_3) {
                                                    general_dialog = new GeneralDialog(HomeActivity.this, getString(R.string.warning_str), getString(R.string.sure_to_continue_prompt), null, true, new GeneralDialogButtonData(getString(R.string.delete_str), new DialogButtonCallback() {
                                                        @Override
                                                        public void onButtonAction() {
                                                            // The backup file is deleted first. The adapter, the
                                                            // database entry (keyed by package name and version
                                                            // code) and any search result are updated only if
                                                            // the delete returns true, so a failed delete leaves
                                                            // the list and database unchanged.
                                                            if (installer_context_package_info.getSrc().delete()) {
                                                                installerAdapter.remove(installer_context_package_info);
                                                                RunTimeDataStorage.installer_backup_database.removeDatabaseEntry(installer_context_package_info.getPackageName(), installer_context_package_info.getVersionCode());
                                                                if (lastInstallerSearchAdapter != null)
                                                                    lastInstallerSearchAdapter.remove(installer_context_package_info);
                                                            }
                                                        }
                                                    }), new GeneralDialogButtonData(getString(R.string.cancel_btn_text), null), null).show();
                                                } else if (resId == R.id.installer_package_context_menu_4) {
                                                    startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(String.format("https://play.google.com/store/apps/details?id=%s", installer_context_package_info.getPackageName()))));
                                                } else if (resId == R.id.installer_package_context_menu_5) {
                                                    // For a backup file, the AppInfoActivity extras come
                                                    // from the file itself: its URI, path, length and
                                                    // last-modified time. The installed-app variant uses
                                                    // a package: URI and the total source size.
                                                    startActivity(new Intent(HomeActivity.this, AppInfoActivity.class)
                                                            .putExtra("src_uri", installer_context_package_info.getSrc().getUri().toString())
                                                            .putExtra("src_path", installer_context_package_info.getSrc().getPath())
                                                            .putExtra("src_size", installer_context_package_info.getSrc().length())
                                                            .putExtra("last_modified", installer_context_package_info.getSrc().lastModified())
                                                            .putExtra("src_type", (installer_context_package_info.getSrcType() == InstallerType.TYPE_SAPK) ? InstallerType.TYPE_SAPK : InstallerType.TYPE_APK));
                                                }
                                            }
                                        }, null, installer_context_package_info.getAppIcon(), installer_context_package_info.getAppName(), R.menu.installer_package_context_menu, attributeResolver.getColor(R.attr.list_bg_color), Color.TRANSPARENT, attributeResolver.getColor(R.attr.primary_text_color), attributeResolver.getColor(R.attr.secondary_text_color), attributeResolver.getColor(R.attr.accent_color_ref), attributeResolver.getColor(R.attr.accent_color_ref));
                                        bottomSheetMenu.show();
                                    } else {Toast.makeText(HomeActivity.this, getString(R.string.Unexpected_Context_Menu_Err), Toast.LENGTH_SHORT).show();}
                                    break;
                                case 1:
                                    final DataPackContainer context_dataPack = (DataPackContainer) content_list.getAdapter().getItem(i);
                                    if(context_dataPack!=null){
                                        bottomSheetMenu = new BottomSheetMenu(HomeActivity.this, new BottomSheetMenuListener() {
                                            @Override
                                            public void onMenuItemSelected(MenuItem menuItem) {
                                                int resId = menuItem.getItemId();
                                                if (resId == R.id.data_package_context_menu_0_0) {
                                                    new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            PackageInfo pkg = null;
                                                            int version_difference_from_installed_version = -1;
                                                            int version_difference_from_backup = -1;
                                                            boolean is_update_dialog_enabled = false;
                                                            try {
                                                                // The installed package is looked up only when the
                                                                // pack contains an installer. For a data-only pack,
                                                                // pkg stays null, so the third argument below is
                                                                // false even if the app is installed, and the fourth
                                                                // is true.
                                                                if(context_dataPack.containsInstaller()) {
                                                                    pkg = packageManager.getPackageInfo(context_dataPack.getPackageName(), 0);
                                                                    if (pkg != null) {
                                                                        version_difference_from_installed_version = pkg.versionCode;
                                                                        version_difference_from_backup = context_dataPack.getVersionCode();
                                                                        // Example: pack versionCode 10 against installed 12
                                                                        // sets is_update_dialog_enabled and needs root. 12
                                                                        // against 12 gives a false fourth argument below; 15
                                                                        // against 12 gives true. The -1 defaults never reach
                                                                        // the call, because the comparison is used only when
                                                                        // pkg is non-null.
                                                                        is_update_dialog_enabled = version_difference_from_backup < version_difference_from_installed_version;
                                                                    }
                                                                }
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            } finally {
                                                                if(is_update_dialog_enabled){
                                                                    if (Shell.SU.available()) {
                                                                        // The rollback call passes true for installed, true
                                                                        // for version differs and true for root, since root
                                                                        // was just confirmed. The fifth argument is false
                                                                        // for this action and true for
                                                                        // data_package_context_menu_0_1 and 0_2.
                                                                        performDecryptInstallAndRestore(context_dataPack, context_dataPack.isEncrypted(), true, true, false, true);
                                                                    } else {
                                                                        runOnUiThread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                general_dialog = new GeneralDialog(HomeActivity.this, getString(R.string.err_str), getString(R.string.app_rollback_msg_str), null, true, new GeneralDialogButtonData(getString(R.string.close), null), null, null).show();
                                                                            }
                                                                        });
                                                                    }
                                                                } else {
                                                                    // Third argument: an installed package was found.
                                                                    // Fourth: true when versions differ or no installed
                                                                    // package was found. Last: the root state checked
                                                                    // now.
                                                                    performDecryptInstallAndRestore(context_dataPack, context_dataPack.isEncrypted(), pkg != null, pkg != null ? version_difference_from_backup != version_difference_from_installed_version : true, false, Shell.SU.available());
                                                                }
                                                            }
                                                        }
                                                    }).start();
                                                } else if (resId == R.id.data_package_context_menu_0_1){
                                                    new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // For ext data packs, root is required only above Q.
                                                            // On Q and below this gate passes without root, and
                                                            // the last argument below carries the actual root
                                                            // state. Full data packs (795) require root on every
                                                            // version.
                                                            if (Build.VERSION.SDK_INT>Build.VERSION_CODES.Q ? Shell.SU.available() : true) {
                                                                PackageInfo pkg = null;
                                                                try {
                                                                    // Unlike 0_0 and 0_2, this lookup does not depend on
                                                                    // containsInstaller. This action always passes false
                                                                    // as the fourth argument, so the installed version
                                                                    // is never compared.
                                                                    pkg = packageManager.getPackageInfo(context_dataPack.getPackageName(), 0);
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                } finally {
                                                                    performDecryptInstallAndRestore(context_dataPack, context_dataPack.isEncrypted(), pkg != null, false, true, Shell.SU.available());
                                                                }
                                                            } else {
                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        Toast.makeText(HomeActivity.this, R.string.root_required_str, Toast.LENGTH_SHORT).show();
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    }).start();
                                                } else if(resId == R.id.data_package_context_menu_0_2) {
                                                    new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (Build.VERSION.SDK_INT>Build.VERSION_CODES.Q ? Shell.SU.available() : true) {
                                                                PackageInfo pkg = null;
                                                                int version_difference_from_installed_version = -1;
                                                                int version_difference_from_backup = -1;
                                                                boolean is_update_dialog_enabled = false;
                                                                try {
                                                                    if(context_dataPack.containsInstaller()) {
                                                                        pkg = packageManager.getPackageInfo(context_dataPack.getPackageName(), 0);
                                                                        if (pkg != null) {
                                                                            version_difference_from_installed_version = pkg.versionCode;
                                                                            version_difference_from_backup = context_dataPack.getVersionCode();
                                                                            is_update_dialog_enabled = version_difference_from_backup < version_difference_from_installed_version;
                                                                        }
                                                                    }
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                } finally {
                                                                    if(is_update_dialog_enabled){
                                                                        // For ext packs on Q and below, the outer gate lets
                                                                        // non-root users through. This inner check is what
                                                                        // stops a rollback without root there.
                                                                        if (Shell.SU.available()) {
                                                                            performDecryptInstallAndRestore(context_dataPack, context_dataPack.isEncrypted(), true, true, true, true);
                                                                        } else {
                                                                            runOnUiThread(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    general_dialog = new GeneralDialog(HomeActivity.this, getString(R.string.err_str), getString(R.string.app_rollback_msg_str), null, true, new GeneralDialogButtonData(getString(R.string.close), null), null, null).show();
                                                                                }
                                                                            });
                                                                        }
                                                                    } else {
                                                                        // Same arguments as 0_0's normal path except the
                                                                        // fifth, which is true for this action.
                                                                        performDecryptInstallAndRestore(context_dataPack, context_dataPack.isEncrypted(), pkg != null, pkg != null ? version_difference_from_backup != version_difference_from_installed_version : true, true, Shell.SU.available());
                                                                    }
                                                                }
                                                            } else {
                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        Toast.makeText(HomeActivity.this, R.string.root_required_str, Toast.LENGTH_SHORT).show();
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    }).start();
                                                }else if (resId == R.id.data_package_context_menu_2) {
                                                    sendSingleBackupFile(context_dataPack.getSrc().getUri(), null, "*/*", getString(R.string.Share_Using), getString(R.string.no_sharable_medium_available));
                                                } else if (resId == R.id.data_package_context_menu_1_0) {
                                                    sendSingleBackupFile(context_dataPack.getSrc().getUri(), "com.google.android.apps.docs", "*/*", null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_gdrive)));
                                                } else if (resId == R.id.data_package_context_menu_1_1) {
                                                    sendSingleBackupFile(context_dataPack.getSrc().getUri(), "com.dropbox.android", "*/*", null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_dropbox)));
                                                } else if (resId == R.id.data_package_context_menu_1_2) {
                                                    sendSingleBackupFile(context_dataPack.getSrc().getUri(), "com.microsoft.skydrive", "*/*", null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_onedrive)));
                                                } else if (resId == R.id.data_package_context_menu_1_3) {
                                                    sendSingleBackupFile(context_dataPack.getSrc().getUri(), "mega.privacy.android.app", "*/*", null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_mega)));
                                                } else if (resId == R.id.data_package_context_menu_1_4) {
                                                    sendSingleBackupFile(context_dataPack.getSrc().getUri(), "ru.yandex.disk", "*/*", null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_yandex)));
                                                } else if (resId == R.id.data_package_context_menu_1_5) {
                                                    sendSingleBackupFile(context_dataPack.getSrc().getUri(), null, "*/*", getString(R.string.select_a_cloud_service), getString(R.string.cloud_services_unavailable));
                                                } else if (resId == R.id.data_package_context_menu_3) {
                                                    general_dialog = new GeneralDialog(HomeActivity.this, getString(R.string.warning_str), getString(R.string.sure_to_continue_prompt), null, true, new GeneralDialogButtonData(getString(R.string.yes_str), new DialogButtonCallback() {
                                                        @Override
                                                        public void onButtonAction() {
                                                            // The same delete-first rule applies to ext data
                                                            // packs, using ext_data_backup_database and the ext
                                                            // search adapter.
                                                            if(context_dataPack.getSrc().delete()){
                                                                RunTimeDataStorage.ext_data_backup_database.removeDatabaseEntry(context_dataPack.getPackageName(), context_dataPack.containsInstaller() ? context_dataPack.getVersionCode() : 0);
                                                                extDataBundleAdapter.remove(context_dataPack);
                                                                if(lastExtDataBundleSearchAdapter!=null)lastExtDataBundleSearchAdapter.remove(context_dataPack);
                                                            }
                                                        }
                                                    }), new GeneralDialogButtonData(getString(R.string.cancel_btn_text), null), null).show();
                                                }
                                            }
                                        }, null, context_dataPack.getAppIcon(), context_dataPack.getName(), R.menu.data_package_context_menu, attributeResolver.getColor(R.attr.list_bg_color), Color.TRANSPARENT, attributeResolver.getColor(R.attr.primary_text_color), attributeResolver.getColor(R.attr.secondary_text_color), attributeResolver.getColor(R.attr.accent_color_ref), attributeResolver.getColor(R.attr.accent_color_ref));
                                        bottomSheetMenu.show();
                                    } else {Toast.makeText(HomeActivity.this, getString(R.string.Unexpected_Context_Menu_Err), Toast.LENGTH_SHORT).show();}
                                    break;
                                case 2:
                                    final DataPackContainer packageContextFullDataPack = (DataPackContainer) content_list.getAdapter().getItem(i);
                                    if(packageContextFullDataPack!=null){
                                        bottomSheetMenu = new BottomSheetMenu(HomeActivity.this, new BottomSheetMenuListener() {
                                            @Override
                                            public void onMenuItemSelected(MenuItem menuItem) {
                                                int resId = menuItem.getItemId();
                                                if (resId == R.id.data_package_context_menu_0_0) {
                                                    new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            PackageInfo pkg = null;
                                                            int version_difference_from_installed_version = -1;
                                                            int version_difference_from_backup = -1;
                                                            boolean is_update_dialog_enabled = false;
                                                            try {
                                                                if(packageContextFullDataPack.containsInstaller()) {
                                                                    pkg = packageManager.getPackageInfo(packageContextFullDataPack.getPackageName(), 0);
                                                                    if (pkg != null) {
                                                                        version_difference_from_installed_version = pkg.versionCode;
                                                                        version_difference_from_backup = packageContextFullDataPack.getVersionCode();
                                                                        is_update_dialog_enabled = version_difference_from_backup < version_difference_from_installed_version;
                                                                    }
                                                                }
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            } finally {
                                                                if(is_update_dialog_enabled){
                                                                    if (Shell.SU.available()) {
                                                                        performDecryptInstallAndRestore(packageContextFullDataPack, packageContextFullDataPack.isEncrypted(), true, true, false, true);
                                                                    } else {
                                                                        runOnUiThread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                general_dialog = new GeneralDialog(HomeActivity.this, getString(R.string.err_str), getString(R.string.app_rollback_msg_str), null, true, new GeneralDialogButtonData(getString(R.string.close), null), null, null).show();
                                                                            }
                                                                        });
                                                                    }
                                                                } else {
                                                                    performDecryptInstallAndRestore(packageContextFullDataPack, packageContextFullDataPack.isEncrypted(), pkg != null, pkg != null ? version_difference_from_backup != version_difference_from_installed_version : true, false, Shell.SU.available());
                                                                }
                                                            }
                                                        }
                                                    }).start();
                                                } else if (resId == R.id.data_package_context_menu_0_1){
                                                    new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Full data packs need root for this action on every
                                                            // version. Ext packs need it only above Q.
                                                            if (Shell.SU.available()) {
                                                                PackageInfo pkg = null;
                                                                try {
                                                                    pkg = packageManager.getPackageInfo(packageContextFullDataPack.getPackageName(), 0);
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                } finally {
                                                                    performDecryptInstallAndRestore(packageContextFullDataPack, packageContextFullDataPack.isEncrypted(), pkg != null, false, true, Shell.SU.available());
                                                                }
                                                            } else {
                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        Toast.makeText(HomeActivity.this, R.string.root_required_str, Toast.LENGTH_SHORT).show();
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    }).start();
                                                } else if(resId == R.id.data_package_context_menu_0_2) {
                                                    new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Full data packs need root here on every version,
                                                            // so the downgrade branch below always finds root
                                                            // available.
                                                            if (Shell.SU.available()) {
                                                                PackageInfo pkg = null;
                                                                int version_difference_from_installed_version = -1;
                                                                int version_difference_from_backup = -1;
                                                                boolean is_update_dialog_enabled = false;
                                                                try {
                                                                    if(packageContextFullDataPack.containsInstaller()) {
                                                                        pkg = packageManager.getPackageInfo(packageContextFullDataPack.getPackageName(), 0);
                                                                        if (pkg != null) {
                                                                            version_difference_from_installed_version = pkg.versionCode;
                                                                            version_difference_from_backup = packageContextFullDataPack.getVersionCode();
                                                                            is_update_dialog_enabled = version_difference_from_backup < version_difference_from_installed_version;
                                                                        }
                                                                    }
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                } finally {
                                                                    if(is_update_dialog_enabled){
                                                                        if (Shell.SU.available()) {
                                                                            performDecryptInstallAndRestore(packageContextFullDataPack, packageContextFullDataPack.isEncrypted(), true, true, true, true);
                                                                        } else {
                                                                            runOnUiThread(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    general_dialog = new GeneralDialog(HomeActivity.this, getString(R.string.err_str), getString(R.string.app_rollback_msg_str), null, true, new GeneralDialogButtonData(getString(R.string.close), null), null, null).show();
                                                                                }
                                                                            });
                                                                        }
                                                                    } else {
                                                                        performDecryptInstallAndRestore(packageContextFullDataPack, packageContextFullDataPack.isEncrypted(), pkg != null, pkg != null ? version_difference_from_backup != version_difference_from_installed_version : true, true, Shell.SU.available());
                                                                    }
                                                                }
                                                            } else {
                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        Toast.makeText(HomeActivity.this, R.string.root_required_str, Toast.LENGTH_SHORT).show();
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    }).start();
                                                } else if (resId == R.id.data_package_context_menu_2) {
                                                    sendSingleBackupFile(packageContextFullDataPack.getSrc().getUri(), null, "*/*", getString(R.string.Share_Using), getString(R.string.no_sharable_medium_available));
                                                } else if (resId == R.id.data_package_context_menu_1_0) {
                                                    sendSingleBackupFile(packageContextFullDataPack.getSrc().getUri(), "com.google.android.apps.docs", "*/*", null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_gdrive)));
                                                } else if (resId == R.id.data_package_context_menu_1_1) {
                                                    sendSingleBackupFile(packageContextFullDataPack.getSrc().getUri(), "com.dropbox.android", "*/*", null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_dropbox)));
                                                } else if (resId == R.id.data_package_context_menu_1_2) {
                                                    sendSingleBackupFile(packageContextFullDataPack.getSrc().getUri(), "com.microsoft.skydrive", "*/*", null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_onedrive)));
                                                } else if (resId == R.id.data_package_context_menu_1_3) {
                                                    sendSingleBackupFile(packageContextFullDataPack.getSrc().getUri(), "mega.privacy.android.app", "*/*", null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_mega)));
                                                } else if (resId == R.id.data_package_context_menu_1_4) {
                                                    sendSingleBackupFile(packageContextFullDataPack.getSrc().getUri(), "ru.yandex.disk", "*/*", null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_yandex)));
                                                } else if (resId == R.id.data_package_context_menu_1_5) {
                                                    sendSingleBackupFile(packageContextFullDataPack.getSrc().getUri(), null, "*/*", getString(R.string.select_a_cloud_service), getString(R.string.cloud_services_unavailable));
                                                } else if (resId == R.id.data_package_context_menu_3) {
                                                    general_dialog = new GeneralDialog(HomeActivity.this, getString(R.string.warning_str), getString(R.string.sure_to_continue_prompt), null, true, new GeneralDialogButtonData(getString(R.string.yes_str), new DialogButtonCallback() {
                                                        @Override
                                                        public void onButtonAction() {
                                                            // The same delete-first rule applies to full data
                                                            // packs, using full_data_backup_database and the
                                                            // full search adapter.
                                                            if(packageContextFullDataPack.getSrc().delete()){
                                                                RunTimeDataStorage.full_data_backup_database.removeDatabaseEntry(packageContextFullDataPack.getPackageName(), packageContextFullDataPack.containsInstaller() ? packageContextFullDataPack.getVersionCode() : 0);
                                                                fullDataBundleAdapter.remove(packageContextFullDataPack);
                                                                if(lastFullDataBundleSearchAdapter!=null)lastFullDataBundleSearchAdapter.remove(packageContextFullDataPack);
                                                            }
                                                        }
                                                    }), new GeneralDialogButtonData(getString(R.string.cancel_btn_text), null), null).show();
                                                }
                                            }
                                        }, null, packageContextFullDataPack.getAppIcon(), packageContextFullDataPack.getName(), R.menu.data_package_context_menu, attributeResolver.getColor(R.attr.list_bg_color), Color.TRANSPARENT, attributeResolver.getColor(R.attr.primary_text_color), attributeResolver.getColor(R.attr.secondary_text_color), attributeResolver.getColor(R.attr.accent_color_ref), attributeResolver.getColor(R.attr.accent_color_ref));
                                        bottomSheetMenu.show();
                                    } else {Toast.makeText(HomeActivity.this, getString(R.string.Unexpected_Context_Menu_Err), Toast.LENGTH_SHORT).show();}
                                    break;
                            }
                            break;
                    }
                }
            }
        });

        content_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Multi-select starts only when no action mode is open and the licence check
                // passes. Because both search modes are null at this point, the list shows the
                // base adapters, so position i indexes the same adapter whose marked map is
                // written below.
                if (multichoice_actionmode==null && search_actionmode == null && backup_search_actionmode == null && BillingManager.checkLicence(HomeActivity.this, false)){
                    switch (app_location.getSelectedTabPosition()){
                        case 0:
                            device_app_adapter.marked.put(i, true);
                            device_app_adapter.notifyDataSetChanged();
                            break;
                        case 1:
                            sd_card_app_adapter.marked.put(i, true);
                            sd_card_app_adapter.notifyDataSetChanged();
                            break;
                        case 2:
                            system_app_adapter.marked.put(i, true);
                            system_app_adapter.notifyDataSetChanged();
                            break;
                        case 3:
                            switch (backup_type_tab.getSelectedTabPosition()){
                                case 0:
                                    installerAdapter.marked.put(i, true);
                                    installerAdapter.notifyDataSetChanged();
                                    break;
                                case 1:
                                    extDataBundleAdapter.marked.put(i, true);
                                    extDataBundleAdapter.notifyDataSetChanged();
                                    break;
                                case 2:
                                    fullDataBundleAdapter.marked.put(i, true);
                                    fullDataBundleAdapter.notifyDataSetChanged();
                                    break;
                            }
                            break;
                    }
                    // The assignment inside the argument is evaluated before
                    // startSupportActionMode runs. multichoice_actionmode is therefore already
                    // non-null if the mode's callbacks read it while starting.
                    startSupportActionMode(multichoice_actionmode = new MultiSelectActionMode());
                }
                // Returning true consumes the long press, so onItemClick does not also fire and
                // toggle off the mark just placed. True is also returned when the gate above fails
                // and nothing happens.
                return true;
            }
        });
    }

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

    /**
     * POSIX single-quote escaping: each ' becomes '\'' so the argument stays one shell word. For
     * example, a'b becomes 'a'\''b'.
     */
    private static String shellQuote(String arg) {
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    /**
     * Installs through root shell "pm" commands rather than a PackageInstaller session in this
     * process, and returns the shell result directly.
     */
    private boolean installContainerInBg(SourceContainer mTmpSourceContainer) {
        boolean success = false;
        // The cache directory is named after this app's package, not the one being installed, so
        // every install reuses and then wipes the same directory.
        File install_cache_dir = new File(RunTimeDataStorage.getRunTimeAPKCacheDir(getApplicationContext()), getPackageName());
        if(mTmpSourceContainer.extractSource(this, install_cache_dir)) {
            File[] fileArray = install_cache_dir.listFiles();
            if(fileArray != null && fileArray.length > 0) {
                long overall_size = 0;
                // Only regular files count toward the size given to the session (-S or setSize).
                for(int i = 0; i < fileArray.length; ++i) {
                    if(fileArray[i].isFile()) {
                        overall_size += fileArray[i].length();
                    }
                }
                // Move base.apk file towards the 0th index of fileArray
                for(int i = 0; i < fileArray.length; ++i) {
                    if(fileArray[i].getName().equals("base.apk") && i != 0) {
                        File tmp = fileArray[i];
                        fileArray[i] = fileArray[0];
                        fileArray[0] = tmp;
                        break;
                    }
                }
                int existing_app_versionCode = -1;
                try {
                    PackageInfo packageInfo = packageManager.getPackageInfo(mTmpSourceContainer.getPackageName(), 0);
                    if(packageInfo != null) {
                        existing_app_versionCode = packageInfo.versionCode;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                InstallSessionProperties installSessionProperties = new InstallSessionProperties(mTmpSourceContainer.getAppName(),
                        mTmpSourceContainer.getPackageName(),
                        mTmpSourceContainer.getAppIcon() != null ? GraphicUtils.drawableToBitmap(mTmpSourceContainer.getAppIcon()) : null,
                        RunTimeDataStorage.preferenceHandler.getInt("install_loc_mode_id", 0, false), overall_size);
                success = true;
                // a downgrade needs the installed version removed first, keeping its data
                if(existing_app_versionCode != -1 && mTmpSourceContainer.getVersionCode() < existing_app_versionCode) {
                    success = Shell.SU.run("pm uninstall -k " + shellQuote(mTmpSourceContainer.getPackageName())).isSuccessful();
                }
                if(success) {
                    success = false;
                    if(mTmpSourceContainer.getSrcType() == InstallerType.TYPE_APK) {
                        success = Shell.SU.run(
                                "pm install " + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? "--install-location " + installSessionProperties.getInstallLocation() + " " : "") +
                                        shellQuote(fileArray[0].getAbsolutePath())).isSuccessful();
                    } else if(mTmpSourceContainer.getSrcType() == InstallerType.TYPE_SAPK) {
                        CommandResult create_session_commandResult = Shell.SU.run("pm install-create " + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? "--install-location " + installSessionProperties.getInstallLocation() + " " : "") + "-S " + installSessionProperties.getTotalSize());
                        if(create_session_commandResult.isSuccessful()) {
                            int session_id = -1;
                            String create_session_output = create_session_commandResult.getStdout();
                            try {
                                // pm install-create prints the new id in brackets, e.g. "Success:
                                // created install session [1234]" gives 1234. If either bracket is
                                // missing, substring throws, the id stays -1 and nothing is
                                // written or committed.
                                session_id = Integer.parseInt(create_session_output.substring(create_session_output.indexOf('[') + 1, create_session_output.indexOf(']')));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if(session_id >= 0) {
                                boolean write_success = true;
                                for(int i = 0; i < fileArray.length; ++i) {
                                    // Each file is written under its own name, and the results are
                                    // combined with AND.
                                    CommandResult write_commandResult = Shell.SU.run("pm install-write " + session_id + " " + shellQuote(fileArray[i].getName()) + " " + shellQuote(fileArray[i].getAbsolutePath()));
                                    write_success = write_success && write_commandResult.isSuccessful();
                                }
                                CommandResult commit_commandResult = Shell.SU.run("pm install-commit " + session_id);
                                success = write_success && commit_commandResult.isSuccessful();
                                // If commit reports failure, the install still counts as a success
                                // when the package can be found afterwards.
                                if(!success) {
                                    try {
                                        PackageInfo packageInfo = getPackageManager().getPackageInfo(mTmpSourceContainer.getPackageName(), 0);
                                        if(packageInfo != null) {
                                            success = true;
                                        }
                                    } catch (PackageManager.NameNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
                // end installation
                FileUtils.wipeDirectory(install_cache_dir, true);
            }
        }
        return success;
    }

    /**
     * From Android O on, this app must be allowed as an install source. Without that, the user is
     * sent to the system settings screen and false is returned without trying the install, so the
     * caller has to start it again.
     */
    private boolean installContainerWithPermissionCheck(SourceContainer mTmpSourceContainer, RestoreInitializerCallback restoreInitializerCallback, boolean ongoing) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    general_dialog = new GeneralDialog(HomeActivity.this,
                            getString(R.string.permissions_str),
                            Html.fromHtml(String.format("%s<br><br><small>%s</small>", getString(R.string.allow_as_installation_source_prompt), getString(R.string.app_may_restart_after_this_operation))),
                            null, false,
                            new GeneralDialogButtonData(getString(R.string.next_STR), new DialogButtonCallback() {
                                @Override
                                public void onButtonAction() {
                                    startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).setData(Uri.parse(String.format("package:%s", getPackageName()))));
                                }
                            }),
                            new GeneralDialogButtonData(getString(R.string.cancel_btn_text), null), null).show();
                }
            });
            return false;
        } else {
            return installContainer(mTmpSourceContainer, restoreInitializerCallback, ongoing);
        }
    }

    /**
     * Returns true once every file is written and commit has been called; the real install result
     * arrives later in onFinished. Returns false when extraction fails or the directory lists no
     * files.
     */
    private boolean installContainer(SourceContainer mTmpSourceContainer, RestoreInitializerCallback restoreInitializerCallback, boolean ongoing) {
        boolean success = false;
        File install_cache_dir = new File(RunTimeDataStorage.getRunTimeAPKCacheDir(getApplicationContext()), getPackageName());
        if(mTmpSourceContainer.extractSource(this, install_cache_dir)) {
            File[] fileArray = install_cache_dir.listFiles();
            if(fileArray != null && fileArray.length > 0) {
                long overall_size = 0;
                for(int i = 0; i < fileArray.length; ++i) {
                    if(fileArray[i].isFile()) {
                        overall_size += fileArray[i].length();
                    }
                }
                // Move base.apk file towards the 0th index of fileArray
                for(int i = 0; i < fileArray.length; ++i) {
                    if(fileArray[i].getName().equals("base.apk") && i != 0) {
                        File tmp = fileArray[i];
                        fileArray[i] = fileArray[0];
                        fileArray[0] = tmp;
                        break;
                    }
                }
                boolean writeSuccess;
                PackageInstaller packageInstaller = packageManager.getPackageInstaller();
                PackageInstaller.SessionCallback sessionCallback = new PackageInstaller.SessionCallback() {
                    int progress_countdown = 0;
                    @Override
                    public void onCreated(int sessionId) {

                    }

                    @Override
                    public void onBadgingChanged(int sessionId) {

                    }

                    @Override
                    public void onProgressChanged(int sessionId, float progress) {
                        // the first progress report is skipped before the dialog is shown
                        if(++progress_countdown > 1) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progress_txt.setText(Html.fromHtml(String.format("%s <b>%s</b>", getString(R.string.installing_str), mTmpSourceContainer.getAppName())));
                                    progress_dialog.show();
                                }
                            });
                        }
                    }

                    @Override
                    public void onActiveChanged(int sessionId, boolean active) {

                    }

                    // The callback is registered with a main-looper Handler, so this runs on the
                    // UI thread. The extracted files are removed only here on the normal path,
                    // since the session may still read them until it finishes.
                    @Override
                    public void onFinished(int sessionId, boolean success) {
                        FileUtils.wipeDirectory(install_cache_dir, true);
                        // Unregistering after the first onFinished keeps the install that follows
                        // from reaching this callback through the shared PackageInstaller.
                        packageInstaller.unregisterSessionCallback(this);
                        if(success) {
                            if(restoreInitializerCallback != null) {
                                // The restore starts on its own thread to keep work off the main
                                // looper. The progress dialog is left open here instead of
                                // dismissed.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        restoreInitializerCallback.initializeRestore();
                                    }
                                }).start();
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progress_dialog.dismiss();
                                        Toast.makeText(HomeActivity.this, R.string.installation_succeeded_str, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        } else {
                            if(restoreInitializerCallback != null) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progress_dialog.dismiss();
                                        Toast.makeText(HomeActivity.this, R.string.restore_failed_str, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progress_dialog.dismiss();
                                        Toast.makeText(HomeActivity.this, R.string.installation_failed_str, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    }
                };
                Looper looper = getMainLooper();
                Handler handler = new Handler(looper);
                PackageInstaller.Session session = null;
                boolean commitSuccess;
                // The callback is registered before the session is created, so progress reports
                // from the new session are not missed.
                packageInstaller.registerSessionCallback(sessionCallback, handler);
                try {
                    InstallSessionProperties installSessionProperties = new InstallSessionProperties(mTmpSourceContainer.getAppName(),
                            mTmpSourceContainer.getPackageName(),
                            mTmpSourceContainer.getAppIcon() != null ? GraphicUtils.drawableToBitmap(mTmpSourceContainer.getAppIcon()) : null,
                            RunTimeDataStorage.preferenceHandler.getInt("install_loc_mode_id", 0, false), overall_size);
                    // createInstallSession returns -1 on failure. openSession(-1) then throws, and
                    // the catch below unregisters the callback.
                    int sessionId = createInstallSession(packageInstaller, createInstallParams(installSessionProperties));
                    session = packageInstaller.openSession(sessionId);
                    writeSuccess = runInstallWrite(session, fileArray);
                    if (writeSuccess) {
                        commitSuccess = commitSession(session);
                    } else {
                        session.abandon();
                        commitSuccess = false;
                    }
                    success = writeSuccess && commitSuccess;
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        // On an exception, onFinished may never fire for this callback, so it is
                        // unregistered here. Any opened session is abandoned.
                        packageInstaller.unregisterSessionCallback(sessionCallback);
                        if(session != null) {
                            session.abandon();
                        }
                        success = false;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        return success;
    }

    /**
     * Stops at the first file that fails and closes both streams before moving on. The length
     * given to openWrite is the file's length on disk. fsync flushes the written bytes to the
     * session before the stream is closed.
     */
    private boolean runInstallWrite(PackageInstaller.Session session, File[] fileArray) {
        boolean writeSuccess = true;
        for (int i = 0; i < fileArray.length; ++i) {
            InputStream in = null;
            OutputStream out = null;
            try {
                in = new BufferedInputStream(new FileInputStream(fileArray[i]));
                out = session.openWrite(fileArray[i].getName(), 0, fileArray[i].length());
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                }
                session.fsync(out);
            } catch (Exception e) {
                e.printStackTrace();
                writeSuccess = false;
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (!writeSuccess) {
                break;
            }
        }
        return writeSuccess;
    }

    /**
     * The Intent names InstallCallbackReceiver explicitly, so the status broadcast goes only to
     * that class.
     */
    private boolean commitSession(PackageInstaller.Session session) {
        try {
            Intent intent = new Intent(this, InstallCallbackReceiver.class)
                    .setAction(this.getPackageName() + ".activities.HomeActivity.InstallCallbackReceiver.CALL");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    this,
                    0,
                    intent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            session.commit(pendingIntent.getIntentSender());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private PackageInstaller.SessionParams createInstallParams(InstallSessionProperties installSessionProperties) {
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(installSessionProperties.getInstallMode());
        params.setAppLabel(installSessionProperties.getAppName());
        params.setAppPackageName(installSessionProperties.getPackageName());
        params.setAppIcon(installSessionProperties.getAppIcon());
        params.setInstallLocation(installSessionProperties.getInstallLocation());
        params.setSize(installSessionProperties.getTotalSize());
        return params;
    }

    private int createInstallSession(PackageInstaller packageInstaller, PackageInstaller.SessionParams params) {
        int session_id;
        try {
            session_id = packageInstaller.createSession(params);
        } catch (Exception e) {
            e.printStackTrace();
            session_id = -1;
        }
        return session_id;
    }

    /**
     * Called off the UI thread, since every UI change goes through runOnUiThread. A restore
     * without installing requires found; otherwise an error dialog is shown. When nothing can run,
     * the progress dialog is simply dismissed.
     */
    private void performDecryptInstallAndRestore(DataPackContainer dataPackContainer, boolean encrypted, boolean found,
                                                 boolean apk_selected, boolean backup_selected,
                                                 boolean performKeepDecryptedOutputs) {
        Runnable gen_dialog_runnable;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progress_txt.setText(R.string.preparing_);
                progress_dialog.show();
            }
        });
        EncryptionManager.Decryptor decryptor = null;
        if(encrypted) {
            try {
                // The key is Integer.toString of the stored hash string's String.hashCode. It
                // needs the stored hash, the IV and the encrypted IV; if any is missing, the
                // decryptor stays null and the error dialog below is shown.
                String temp_password_hash_str = RunTimeDataStorage.preferenceHandler.getString("security_code_hash_data", null, false);
                if(temp_password_hash_str != null && dataPackContainer.getIV() != null && dataPackContainer.getEncryptedIV() != null) {
                    decryptor = new EncryptionManager.Decryptor(Integer.toString(temp_password_hash_str.hashCode()), dataPackContainer.getIV());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // the stored IV only decrypts with the right code, so this checks the code
                final byte[] decrypted_iv_bytes = decryptor != null ? decryptor.getDecryptedDataFromData(dataPackContainer.getEncryptedIV(), false) : null;
                // This finally block also runs after an exception above, and a null decryptor
                // falls through to the error dialog.
                if(decryptor != null && decrypted_iv_bytes != null) {
                    if(apk_selected) {
                        installAndRestore(dataPackContainer, decryptor, backup_selected, performKeepDecryptedOutputs);
                    } else {
                        if(found) {
                            if(backup_selected) {
                                restore(dataPackContainer, decryptor);
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progress_dialog.dismiss();
                                    }
                                });
                            }
                        } else {
                            if(backup_selected) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progress_dialog.dismiss();
                                        Spanned message = Html.fromHtml(String.format("<b>%s</b><br><br><small>%s</small>", getString(R.string.app_needs_installed_to_restore), getString(R.string.install_app_or_choose_valid_option)));
                                        GeneralDialog generalDialog = new GeneralDialog(HomeActivity.this,
                                                getString(R.string.err_str), message,
                                                null,
                                                true, new GeneralDialogButtonData(getString(R.string.close), null),
                                                null,
                                                null);
                                        general_dialog = generalDialog.show();
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progress_dialog.dismiss();
                                    }
                                });
                            }
                        }
                    }
                } else {
                    gen_dialog_runnable = new Runnable() {
                        @Override
                        public void run() {
                            progress_dialog.dismiss();
                            Spanned message = Html.fromHtml(String.format("<b>%s</b><br><br><small>%s</small>", getString(R.string.could_not_decrypt_file_str), getString(R.string.decryption_pin_warning_str)));
                            GeneralDialog generalDialog = new GeneralDialog(HomeActivity.this,
                                    getString(R.string.err_str), message,
                                    null,
                                    true, new GeneralDialogButtonData(getString(R.string.close), null),
                                    null,
                                    null);
                            general_dialog = generalDialog.show();
                        }
                    };
                    runOnUiThread(gen_dialog_runnable);
                }
            }

        } else {
            if(apk_selected) {
                installAndRestore(dataPackContainer, null, backup_selected, performKeepDecryptedOutputs);
            } else {
                if(found) {
                    if(backup_selected) {
                        restore(dataPackContainer, null);
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progress_dialog.dismiss();
                            }
                        });
                    }
                } else {
                    if(backup_selected) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progress_dialog.dismiss();
                                Spanned message = Html.fromHtml(String.format("<b>%s</b><br><br><small>%s</small>", getString(R.string.app_needs_installed_to_restore), getString(R.string.install_app_or_choose_valid_option)));
                                GeneralDialog generalDialog = new GeneralDialog(HomeActivity.this,
                                        getString(R.string.err_str), message,
                                        null,
                                        true, new GeneralDialogButtonData(getString(R.string.close), null),
                                        null,
                                        null);
                                general_dialog = generalDialog.show();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progress_dialog.dismiss();
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Installs the APK stored inside a data pack, then restores the pack's data if should_restore
     * is set. Every exit path dismisses progress_dialog or hands that job to a later step, so the
     * dialog is never left showing.
     */
    private void installAndRestore(final DataPackContainer dataPackContainer, final EncryptionManager.Decryptor decryptor, final boolean should_restore, final boolean should_display_dialogs){
        AndroidZip zip=null;
        try {
            // A failed open leaves zip null, and the else branch at the bottom reports the restore
            // as failed.
            zip=new AndroidZip(HomeActivity.this,dataPackContainer.getSrc(),128 * 1024);
        }catch (Exception e){
            e.printStackTrace();
        }
        if(zip!=null){
            // Every call reuses this one cache path, so each extraction overwrites the previous
            // APK.
            File apk_cache_cache=new File(RunTimeDataStorage.getRunTimeAPKCacheDir(getApplicationContext()),"apk_src.apk");
            if(StreamUtils.extractEntry(HomeActivity.this,zip,"apk"+File.separator+"apk_src.apk",apk_cache_cache,false)){
                final SourceContainer container;
                try{
                    container=new SourceContainer(getApplicationContext(),packageManager,parser,new AndroidFile(HomeActivity.this,apk_cache_cache,"rw"));
                }catch (Exception e){
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress_dialog.dismiss();
                            Toast.makeText(HomeActivity.this,R.string.restore_failed_str,Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }
                // Without dialogs, the install and the follow-up restore are handed to
                // installContainerWithPermissionCheck. A null callback means install only.
                // Returning here skips the progress-dialog install path below.
                if(!should_display_dialogs){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress_dialog.dismiss();
                            Toast.makeText(HomeActivity.this,R.string.preparing_,Toast.LENGTH_SHORT).show();
                        }
                    });
                    if(!installContainerWithPermissionCheck(container,should_restore? new RestoreInitializerCallback() {
                        @Override
                        public void initializeRestore() {
                            restore(dataPackContainer,decryptor);
                        }
                    }:null, false)){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(HomeActivity.this,R.string.restore_failed_str,Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    return;
                }
                final String app_name=container.getAppName();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A container with no app name falls back to the generic "installing"
                        // text.
                        progress_txt.setText(app_name==null?getString(R.string.installing_dot_str):getString(R.string.installing_str)+" "+app_name);
                        progress_dialog.show();
                    }
                });
                // Data is restored only after a successful install. restore() shows and dismisses
                // its own dialog, so this branch leaves the dialog open for it.
                if(installContainerInBg(container)){
                    if(should_restore){
                        restore(dataPackContainer,decryptor);
                    }else{
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progress_dialog.dismiss();
                                Toast.makeText(HomeActivity.this,R.string.installation_succeeded_str,Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }else{
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress_dialog.dismiss();
                            Toast.makeText(HomeActivity.this,R.string.restore_failed_str,Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }else{
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress_dialog.dismiss();
                        Toast.makeText(HomeActivity.this,getString(R.string.restore_failed_str),Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }else{
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress_dialog.dismiss();
                    Toast.makeText(HomeActivity.this,getString(R.string.restore_failed_str),Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Restores one data pack. The dialog is shown before the work and always dismissed after it,
     * whatever the result.
     */
    private void restore(final DataPackContainer dataPackContainer, final EncryptionManager.Decryptor decryptor){
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress_txt.setText(Html.fromHtml(String.format("%s <b>%s</b>",getString(R.string.restoring_str),dataPackContainer.getName())));
                    progress_dialog.show();
                }
            });
            // The pack type decides between the external-only and the full restore in
            // restoreDataInBg.
            final boolean restore_res=restoreDataInBg(dataPackContainer.getPackageName(),dataPackContainer,decryptor,dataPackContainer.getDataPackType()==DataPackType.TYPE_EXTERNAL_DATA);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress_dialog.dismiss();
                    Toast.makeText(HomeActivity.this,getString(restore_res?R.string.restore_complete_str:R.string.restore_failed_str),Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Returns false on any exception. That includes a null package_name and a target package that
     * is not installed, because getPackageInfo throws NameNotFoundException in that case.
     */
    private boolean restoreDataInBg(String package_name, DataPackContainer dataPackContainer, EncryptionManager.Decryptor decryptor, boolean type_external_data){
        boolean restore_res=false;
        try{
            // A pack for this app itself is never restored. It is reported as success so batch
            // results stay clean.
            if(!package_name.equals(getPackageName())){
                PackageInfo packageInfo=packageManager.getPackageInfo(package_name,PackageManager.GET_PERMISSIONS|PackageManager.GET_META_DATA);
                // Preference defaults: the cache, obb and media flags default to true, and
                // suspension and SSAID restore default to false.
                if(type_external_data){
                    //external data restore
                    restore_res=BackupUtils.restoreBundle(HomeActivity.this,packageInfo,dataPackContainer,RunTimeDataStorage.getRunTimeExtBundleCacheDir(getApplicationContext()),RunTimeDataStorage.preferenceHandler,decryptor,false,false,true, RunTimeDataStorage.preferenceHandler.getBoolean("ext_data_restore_ext_cache_flag",true,false), RunTimeDataStorage.preferenceHandler.getBoolean("ext_data_restore_obb_flag",true,false),RunTimeDataStorage.preferenceHandler.getBoolean("ext_data_restore_media_flag",true,false),false,false,RunTimeDataStorage.preferenceHandler.getBoolean("app_suspension_flag",false,false),android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.R);
                }else{
                    //full data restore
                    restore_res=BackupUtils.restoreBundle(getApplicationContext(),packageInfo,dataPackContainer,RunTimeDataStorage.getRunTimeFullBundleCacheDir(getApplicationContext()),RunTimeDataStorage.preferenceHandler,decryptor,true,RunTimeDataStorage.preferenceHandler.getBoolean("full_data_restore_int_cache_flag",true,false),RunTimeDataStorage.preferenceHandler.getBoolean("full_data_restore_ext_data_flag",true,false), RunTimeDataStorage.preferenceHandler.getBoolean("full_data_restore_ext_cache_flag",true,false), RunTimeDataStorage.preferenceHandler.getBoolean("full_data_restore_obb_flag",true,false),RunTimeDataStorage.preferenceHandler.getBoolean("full_data_restore_media_flag",true,false),RunTimeDataStorage.preferenceHandler.getBoolean("restore_app_ssaids_flag",false,false),true,RunTimeDataStorage.preferenceHandler.getBoolean("app_suspension_flag",false,false),true);
                }
            }else{
                restore_res=true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return restore_res;
    }

    /**
     * Installs each container in turn. A unit fails when installContainerInBg returns false.
     */
    private void batchInstallWithUi(ArrayList<SourceContainer> installer_list){
        new BatchWorker(this, installer_list, getString(R.string.installing_str), getString(R.string.initializing_str), getString(R.string.finalizing_), true, true, new BatchWorker.BatchWorkerInterface() {
            @Override
            public void onPreWork(List<?> list) {
                //do nothing
            }
            @Override
            public BatchWorkerUnitResult onTaskRepeat(List<?> list, int position) {
                SourceContainer sourceContainer=(SourceContainer) list.get(position);
                return new BatchWorkerUnitResult(installContainerInBg(sourceContainer),null);
            }
            @Override
            public void onPostWork(List<BatchWorkerUnitResult> list) {
                //do nothing
            }

            @Override
            public String getCurrentInfoMessage(List<?> list, int position) {
                return ((SourceContainer)list.get(position)).getAppName();
            }

            @Override
            public String getCurrentProgressMessage(List<?> list, int position, int total) {
                // The total is shown plus one. For position 0 and total 2 this reads "1/3".
                return String.format(Locale.getDefault(),"%d/%d",position+1,total+1);
            }
        }).start();
    }

    /**
     * For each pack: install the APK if needed and allowed, then restore data if allowed. One pack
     * failing does not stop the batch.
     */
    private void batchInstallAndRestoreDataWithUi(ArrayList<DataPackContainer> installer_list, boolean install_enabled, boolean restore_enabled){
        new BatchWorker(this, installer_list, getString(R.string.restoring_), getString(R.string.initializing_str), getString(R.string.finalizing_), true, true, new BatchWorker.BatchWorkerInterface() {
            @Override
            public void onPreWork(List<?> list) {
                //do nothing
            }

            @Override
            public BatchWorkerUnitResult onTaskRepeat(List<?> list, int position) {
                DataPackContainer dataPackContainer=(DataPackContainer) list.get(position);
                // res starts true, so a skipped or disabled install still lets the restore run.
                boolean res=true;
                try{
                    boolean should_install_pkg=true;
                    PackageInfo info=null;
                    try{
                        // A lookup failure leaves info null, which is treated as "not installed".
                        info=packageManager.getPackageInfo(((DataPackContainer)list.get(position)).getPackageName(),0);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    // Any version mismatch triggers a reinstall, whether the installed version is
                    // older or newer than the pack's.
                    if(info==null || dataPackContainer.getVersionCode()!=info.versionCode){
                        //([apk info]==null | [apk info]!=null & apk version!=[apk info].version) -> install_pkg
                        should_install_pkg=true;
                    }else{
                        should_install_pkg=false;
                    }
                    // If install is disabled and the app is missing, the restore is still tried.
                    // restoreDataInBg then fails on the package lookup, and the unit is marked
                    // failed.
                    if(should_install_pkg && install_enabled){
                        AndroidZip zip=new AndroidZip(HomeActivity.this.getApplicationContext(),dataPackContainer.getSrc(),1024);
                        // The APK goes into the bundle cache directory that matches the pack type,
                        // under a fixed file name reused by every item.
                        AndroidFile apk_file=new AndroidFile(HomeActivity.this.getApplicationContext(), new File((dataPackContainer.getDataPackType()==DataPackType.TYPE_EXTERNAL_DATA?RunTimeDataStorage.getRunTimeExtBundleCacheDir(getApplicationContext()):RunTimeDataStorage.getRunTimeFullBundleCacheDir(getApplicationContext())),"apk_src.apk"),"rw");
                        if(StreamUtils.extractEntry(HomeActivity.this.getApplicationContext(),zip,"apk/apk_src.apk",apk_file)){
                            res=installContainerInBg(new SourceContainer(HomeActivity.this.getApplicationContext(), packageManager,parser, apk_file,dataPackContainer.getName(),null));
                        }else{
                            res=false;
                        }
                    }
                    if(res && restore_enabled){
                        //after successful installation or installation being skipped
                        //restore encrypted data
                        if(dataPackContainer.isEncrypted()){
                            //first generate decryptor
                            EncryptionManager.Decryptor decryptor;
                            try{
                                String security_code_hash=RunTimeDataStorage.preferenceHandler.getString("security_code_hash_data",null,false);
                                // All three values must be present. Otherwise no decryptor is
                                // built and the item fails without touching app data.
                                if(security_code_hash!=null && dataPackContainer.getIV()!=null && dataPackContainer.getEncryptedIV()!=null)
                                    decryptor=new EncryptionManager.Decryptor(Integer.toString(security_code_hash.hashCode()),dataPackContainer.getIV());
                                else decryptor=null;
                            }catch (Exception e){
                                e.printStackTrace();
                                decryptor=null;
                            }
                            // Decrypting the stored encrypted IV acts as a key check. A null
                            // result marks the item failed before any restore is attempted.
                            if(decryptor!=null && decryptor.getDecryptedDataFromData(dataPackContainer.getEncryptedIV(),false)!=null){
                                res=restoreDataInBg(dataPackContainer.getPackageName(),dataPackContainer,decryptor,dataPackContainer.getDataPackType()==DataPackType.TYPE_EXTERNAL_DATA);
                            }else{
                                res=false;
                            }
                        }else{
                            //directly restore data
                            res=restoreDataInBg(dataPackContainer.getPackageName(),dataPackContainer,null,dataPackContainer.getDataPackType()==DataPackType.TYPE_EXTERNAL_DATA);
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    res=false;
                }
                return new BatchWorkerUnitResult(res,null);
            }

            @Override
            public void onPostWork(List<BatchWorkerUnitResult> list) {
                // Null units and units with a null result are not counted as failures. An empty
                // result list therefore ends with the success toast.
                boolean failure_found=false;
                for(int i=0;i<list.size();i++){
                    BatchWorkerUnitResult unitResult=list.get(i);
                    if(unitResult!=null && unitResult.getResult()!=null){
                        boolean res=(boolean)unitResult.getResult();
                        if(!res){
                            failure_found=true;
                        }
                    }
                }
                if(failure_found){
                    general_dialog = new GeneralDialog(HomeActivity.this,getString(R.string.err_str),getString(R.string.batch_restore_failed_msg),null,true,new GeneralDialogButtonData(getString(R.string.close),null),null,null).show();
                }else{
                    Toast.makeText(HomeActivity.this,R.string.restore_complete_str,Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public String getCurrentInfoMessage(List<?> list, int position) {
                return ((DataPackContainer)list.get(position)).getName();
            }

            @Override
            public String getCurrentProgressMessage(List<?> list, int position, int total) {
                return String.format(Locale.getDefault(),"%d/%d",position+1,total+1);
            }
        }).start();
    }

    /**
     * Shares the installer of one package, optionally aimed at a specific target app.
     */
    private void sendSingleInstaller(InstalledPackageInfo installedPackageInfo,String package_name,String mimetype,String chooser_title,String no_intent_err, int mode){
        // without a target package the send is never blocked
        boolean send_blocked=package_name!=null;
        try{
            // If package_name is set but not installed, this throws, send_blocked stays true, and
            // the error toast is shown instead.
            PackageInfo packageInfo=packageManager.getPackageInfo(package_name, 0);
            if(package_name==null || packageInfo!=null){
                send_blocked=false;
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            // The decision sits in finally so that a lookup exception still ends in either a send
            // or a toast.
            if(!send_blocked){
                sendInstallers(new ArrayList<InstalledPackageInfo>(Collections.singletonList(installedPackageInfo)),package_name,mimetype,chooser_title,no_intent_err, mode);
            }else{
                Toast.makeText(HomeActivity.this,no_intent_err,Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shares one data pack after checking root availability and the target app.
     */
    private void sendSingleDataPack(final InstalledPackageInfo installedPackageInfo, final String package_name, String mimetype, String chooser_title, String no_intent_err, final boolean is_external_data){
        // req_access starts true, so external packs below Android R need no root check.
        boolean req_access=true;
        if(!is_external_data){
            //root access is required for full data packs, and for external data packs on sdk-r and above.
            if(!Shell.SU.available()){
                req_access=false;
            }
        }else if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.R && !Shell.SU.available()){
            req_access=false;
        }
        if(req_access){
            // without a target package the send is never blocked
            boolean send_blocked=package_name!=null;
            try{
                // Same rule as in sendSingleInstaller: an uninstalled target package throws here
                // and blocks the send.
                PackageInfo packageInfo=packageManager.getPackageInfo(package_name, 0);
                if(package_name==null || packageInfo!=null){
                    send_blocked=false;
                }
            }catch (Exception e){
                e.printStackTrace();
            }finally {
                if(!send_blocked){
                    sendDataPackages(new ArrayList<InstalledPackageInfo>(Collections.singletonList(installedPackageInfo)),package_name,mimetype,chooser_title,no_intent_err,is_external_data);
                }else{
                    Toast.makeText(HomeActivity.this,no_intent_err,Toast.LENGTH_SHORT).show();
                }
            }
        }else{
            Toast.makeText(getApplicationContext(),R.string.root_required_str,Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shares an existing backup file, with the same target-package check as the other single
     * sends.
     */
    private void sendSingleBackupFile(Uri src, String package_name, String mimetype, String chooser_title, String no_intent_err){
        // without a target package the send is never blocked
        boolean send_blocked=package_name!=null;
        try{
            PackageInfo packageInfo=packageManager.getPackageInfo(package_name, 0);
            if(package_name==null || packageInfo!=null){
                send_blocked=false;
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if(!send_blocked){
                requestToSend(new ArrayList<Uri>(Collections.singletonList(src)),package_name,mimetype,chooser_title,no_intent_err);
            }else{
                Toast.makeText(HomeActivity.this,no_intent_err,Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Backs up each package's installer, then shares all produced files in a single request.
     */
    private void sendInstallers(final List<InstalledPackageInfo> list, final String package_name, final String mimetype, final String chooser_title, final String no_intent_err, final int mode){
        new BatchWorker(HomeActivity.this, list, getString(R.string.preparing_), getString(R.string.initializing_str), getString(R.string.finalizing_), true, true, new BatchWorker.BatchWorkerInterface() {
            @Override
            public void onPreWork(List<?> list) {
                // do nothing
            }
            @Override
            public BatchWorkerUnitResult onTaskRepeat(List<?> list, int position) {
                InstalledPackageInfo installedPackageInfo=(InstalledPackageInfo) list.get(position);
                // Only split packages use the caller's mode. Every other package is backed up with
                // mode 1.
                SourceContainer container=backupInstaller(installedPackageInfo,installedPackageInfo.isSplitPkg()?mode:1,true);
                // A failed backup yields a null unit, and onPostWork drops it.
                return container!=null?new BatchWorkerUnitResult(container.getSrc().getUri(),null):null;
            }

            @Override
            public void onPostWork(List<BatchWorkerUnitResult> list) {
                ArrayList<Uri> backup_uri_list=new ArrayList<>(0);
                for(int i=0;i<list.size();i++){
                    BatchWorkerUnitResult res=list.get(i);
                    if(res!=null)
                        backup_uri_list.add((Uri) res.getResult());
                }
                // When every backup fails, nothing is sent and no message is shown.
                if(backup_uri_list.size()>0){
                    requestToSend(backup_uri_list,package_name,mimetype,chooser_title,no_intent_err);
                }
            }

            @Override
            public String getCurrentInfoMessage(List<?> list, int position) {
                return ((InstalledPackageInfo)list.get(position)).getAppName();
            }

            @Override
            public String getCurrentProgressMessage(List<?> list, int position, int total) {
                return String.format(Locale.getDefault(),"%d/%d",position+1,total+1);
            }
        }).start();
    }

    /**
     * Backs up each package's data pack, then shares all produced files in a single request.
     */
    private void sendDataPackages(final List<InstalledPackageInfo> list, final String package_name, final String mimetype, final String chooser_title, final String no_intent_err, final boolean is_external_data){
        new BatchWorker(HomeActivity.this, list, getString(R.string.preparing_), getString(R.string.initializing_str), getString(R.string.finalizing_), true, true, new BatchWorker.BatchWorkerInterface() {
            @Override
            public void onPreWork(List<?> list) {
                // do nothing
            }
            @Override
            public BatchWorkerUnitResult onTaskRepeat(List<?> list, int position) {
                InstalledPackageInfo installedPackageInfo=(InstalledPackageInfo) list.get(position);
                DataPackContainer container=backupDataPack(installedPackageInfo,is_external_data,true);
                // A failed backup yields a null unit, and onPostWork drops it.
                return container!=null?new BatchWorkerUnitResult(container.getSrc().getUri(),null):null;
            }

            @Override
            public void onPostWork(List<BatchWorkerUnitResult> list) {
                ArrayList<Uri> backup_uri_list=new ArrayList<>(0);
                for(int i=0;i<list.size();i++){
                    BatchWorkerUnitResult res=list.get(i);
                    if(res!=null)
                        backup_uri_list.add((Uri) res.getResult());
                }
                // When every backup fails, nothing is sent and no message is shown.
                if(backup_uri_list.size()>0){
                    requestToSend(backup_uri_list,package_name,mimetype,chooser_title,no_intent_err);
                }
            }

            @Override
            public String getCurrentInfoMessage(List<?> list, int position) {
                return ((InstalledPackageInfo)list.get(position)).getAppName();
            }

            @Override
            public String getCurrentProgressMessage(List<?> list, int position, int total) {
                return String.format(Locale.getDefault(),"%d/%d",position+1,total+1);
            }
        }).start();
    }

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

	// region Initialize Session
	private void setupNavBar() {
		// Needs the layout with these ids already set as the content view. packageManager and
		// appData are read only from click handlers, so they must be set before the first click.
		home_drawer = findViewById(R.id.home_drawer);

		home_nav_view = findViewById(R.id.home_nav_view);

		// All header controls are looked up in header view 0, so the navigation view needs at
		// least one inflated header.
		settings_node = home_nav_view.getHeaderView(0).findViewById(R.id.settings_node);

		main_section_system_settings = home_nav_view.getHeaderView(0).findViewById(R.id.main_section_system_settings);

		main_section_contacts = home_nav_view.getHeaderView(0).findViewById(R.id.main_section_contacts);

		main_section_messages = home_nav_view.getHeaderView(0).findViewById(R.id.main_section_messages);

		main_section_call_log = home_nav_view.getHeaderView(0).findViewById(R.id.main_section_call_log);

		home_drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
			// window and originalColor are captured once, when this listener is built inside
			// setupNavBar. attributeResolver must therefore be set before setupNavBar runs, and a
			// theme colour change after that is not picked up here.
			private final Window window = getWindow();

			private final int originalColor = attributeResolver.getColor(R.attr.primary_color_ref);

			private final ColorModel statusBarColorModel = new ColorModel(originalColor);

			// fade the status bar color out while the drawer slides open
			@Override
			public void onDrawerSlide(View v, float s) {
				if (window != null) {
					// s goes from 0 (closed) to 1 (open), and alpha is 255 minus s scaled to 255.
					// For example, s = 0.5 gives (int) 127.5 = 127, so alpha is 128. At s = 1
					// alpha is 0.
					window.setStatusBarColor(Color.argb(255 - (int) (s * 255.0F), statusBarColorModel.getRed(), statusBarColorModel.getGreen(), statusBarColorModel.getBlue()));
				}
			}

			@Override
			public void onDrawerOpened(View v) {
				final Window window = getWindow();
				if (window != null) {
					// Colour 0 is fully transparent, which matches the zero alpha at the end of
					// the slide.
					window.setStatusBarColor(0);
				}
			}

			@Override
			public void onDrawerClosed(View v) {
				if (window != null) {
					// Puts back the opaque theme colour, because the slide leaves the bar at
					// whatever alpha the last offset produced.
					window.setStatusBarColor(originalColor);
				}
			}

			@Override
			public void onDrawerStateChanged(int ds) { /* implementation not needed */ }
		});

		main_section_system_settings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The next screen opens only after the drawer has fully closed. This listener is
				// added for this one click and does its work in onDrawerClosed. Every drawer item
				// below follows the same pattern.
				DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {
					@Override
					public void onDrawerSlide(View v, float s) { /* implementation not needed */ }
					@Override
					public void onDrawerOpened(View v) { /* implementation not needed */ }
					@Override
					public void onDrawerClosed(View v) {
						// The listener removes itself first so it runs only once. Without this,
						// each click would leave a listener attached, and every later close of the
						// drawer would start this screen again.
						home_drawer.removeDrawerListener(this);
						if(BillingManager.checkLicence(HomeActivity.this, false))
							startActivity(new Intent(HomeActivity.this, SystemSettingsOperationsActivity.class));
					}
					@Override
					public void onDrawerStateChanged(int ds) { /* implementation not needed */ }
				};
				home_drawer.addDrawerListener(drawerListener);
				home_drawer.closeDrawer(Gravity.START);
			}
		});

		main_section_contacts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {

					@Override
					public void onDrawerSlide(View v, float s) { /* implementation not needed */ }
					@Override
					public void onDrawerOpened(View v) { /* implementation not needed */ }

					@Override
					public void onDrawerClosed(View v) {
						home_drawer.removeDrawerListener(this);
						if(BillingManager.checkLicence(HomeActivity.this, true))
							startActivity(new Intent(HomeActivity.this, ContactsOperationActivity.class));
					}

					@Override
					public void onDrawerStateChanged(int ds) { /* implementation not needed */ }
				};
				home_drawer.addDrawerListener(drawerListener);
				home_drawer.closeDrawer(Gravity.START);
			}
		});

		main_section_messages.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {

					@Override
					public void onDrawerSlide(View v, float s) { /* implementation not needed */ }
					@Override
					public void onDrawerOpened(View v) { /* implementation not needed */ }

					@Override
					public void onDrawerClosed(View v) {
						home_drawer.removeDrawerListener(this);
						if(BillingManager.checkLicence(HomeActivity.this, true))
							startActivity(new Intent(HomeActivity.this, MessageOperationsActivity.class));
					}

					@Override
					public void onDrawerStateChanged(int ds) { /* implementation not needed */ }
				};
				home_drawer.addDrawerListener(drawerListener);
				home_drawer.closeDrawer(Gravity.START);
			}
		});

		main_section_call_log.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {

					@Override
					public void onDrawerSlide(View v, float s) { /* implementation not needed */ }
					@Override
					public void onDrawerOpened(View v) { /* implementation not needed */ }

					@Override
					public void onDrawerClosed(View v) {
						home_drawer.removeDrawerListener(this);
						if(BillingManager.checkLicence(HomeActivity.this, true))
							startActivity(new Intent(HomeActivity.this, CallLogOperationsActivity.class));
					}

					@Override
					public void onDrawerStateChanged(int ds) { /* implementation not needed */ }
				};
				home_drawer.addDrawerListener(drawerListener);
				home_drawer.closeDrawer(Gravity.START);
			}
		});

		Menu menu = home_nav_view.getMenu();

		menu.findItem(R.id.nav_menu_import).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {

					@Override
					public void onDrawerSlide(View v, float s) { /* implementation not needed */ }

					@Override
					public void onDrawerOpened(View v) { /* implementation not needed */ }

					@Override
					public void onDrawerClosed(View v) {
						home_drawer.removeDrawerListener(this);
						// Request code 102 marks the importer result in onActivityResult. Unlike
						// most items, this one has no licence check.
						startActivityForResult(new Intent(HomeActivity.this, BackupImporterActivity.class), 102);
					}

					@Override
					public void onDrawerStateChanged(int ds) { /* implementation not needed */ }
				};
				home_drawer.addDrawerListener(drawerListener);
				home_drawer.closeDrawer(Gravity.START);
				// Returning true marks the click as handled.
				return true;
			}
		});

		menu.findItem(R.id.nav_menu_app_cache_cleaner).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {

					@Override
					public void onDrawerSlide(View v, float s) { /* implementation not needed */ }
					@Override
					public void onDrawerOpened(View v) { /* implementation not needed */ }

					@Override
					public void onDrawerClosed(View v) {
						home_drawer.removeDrawerListener(this);
						if(BillingManager.checkLicence(HomeActivity.this, false))
							startActivity(new Intent(HomeActivity.this, CacheWiperActivity.class));
					}

					@Override
					public void onDrawerStateChanged(int ds) { /* implementation not needed */ }
				};
				home_drawer.addDrawerListener(drawerListener);
				home_drawer.closeDrawer(Gravity.START);
				return true;
			}
		});

		menu.findItem(R.id.nav_menu_sys_cache_cleaner).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {

					@Override
					public void onDrawerSlide(View v, float s) { /* implementation not needed */ }
					@Override
					public void onDrawerOpened(View v) { /* implementation not needed */ }

					@Override
					public void onDrawerClosed(View v) {
						home_drawer.removeDrawerListener(this);
						if(BillingManager.checkLicence(HomeActivity.this, false))
							startActivity(new Intent(HomeActivity.this, SystemCacheWiperActivity.class));
					}

					@Override
					public void onDrawerStateChanged(int ds) { /* implementation not needed */ }
				};
				home_drawer.addDrawerListener(drawerListener);
				home_drawer.closeDrawer(Gravity.START);
				return true;
			}
		});

		menu.findItem(R.id.nav_menu_corpse_cleaner).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Unlike the other items, this one does not wait for the drawer to close, so the
				// warning dialog opens while the drawer is still animating shut. The if has no
				// braces and covers the whole dialog construction and show(), so nothing appears
				// when the licence check fails.
				home_drawer.closeDrawer(Gravity.START);
				if(BillingManager.checkLicence(HomeActivity.this, false))
					general_dialog = new GeneralDialog(
							HomeActivity.this,
							Html.fromHtml(String.format("<font color='#D0342C'>%s</font>", getString(R.string.warning_str))),
							String.format("%s\n\n%s", getString(R.string.this_will_wipe_app_leftover_data_str), getString(R.string.sure_to_continue_prompt)),
							null,
							true,
							new GeneralDialogButtonData(
									getString(R.string.yes_str),
									new DialogButtonCallback() {
										@Override
										public void onButtonAction() {
											new AtomicWorker(
													HomeActivity.this,
													R.layout.atomic_worker_progress_layout,
													false,
													true
											).run(new AtomicWorker.AtomicWorkerInterface() {
												@Override
												public void doWork() {

													// Folder names are compared against this map's keys.
													// A package whose name is not a key, or whose entry
													// is null, has its folders removed.
													Map<String, InstalledPackageInfo> appDataMap = appData.getGlobalAppDataMap();

													String externalData = String.format("%s/Android/data", Environment.getExternalStorageDirectory().getAbsolutePath());

													// The last argument is true only on API 30 and
													// above. Every ShellUtils call in this method passes
													// the same flag.
													List<String> dirs = ShellUtils.listChildPaths(null, externalData, true, Build.VERSION.SDK_INT >= 30);

													String dirName;

													//if dir not exist in appdata map then remove directory
													for (int i = 0; i < dirs.size(); ++i) {
														// Keeps only the last path segment. For example,
														// "/storage/emulated/0/Android/data/com.example.app"
														// gives "com.example.app". A path with no separator
														// gives lastIndexOf -1, so the whole string is used.
														dirName = dirs.get(i).substring(dirs.get(i).lastIndexOf(File.separator) + 1);
														// A folder is kept only when get() returns non-null.
														// Every other child is removed.
														if (appDataMap.get(dirName) == null) {
															ShellUtils.removeFiles(null, dirs.get(i), true, Build.VERSION.SDK_INT >= 30);
														}
													}

													String externalObb = String.format("%s/Android/obb", Environment.getExternalStorageDirectory().getAbsolutePath());

													dirs = ShellUtils.listChildPaths(null, externalObb, true, Build.VERSION.SDK_INT >= 30);

													//if dir not exist in appdata map then remove directory
													for (int i = 0; i < dirs.size(); ++i) {
														dirName = dirs.get(i).substring(dirs.get(i).lastIndexOf(File.separator) + 1);
														if (appDataMap.get(dirName) == null) {
															ShellUtils.removeFiles(null, dirs.get(i), true, Build.VERSION.SDK_INT >= 30);
														}
													}

													String externalMedia = String.format("%s/Android/media", Environment.getExternalStorageDirectory().getAbsolutePath());

													dirs = ShellUtils.listChildPaths(null, externalMedia, true, Build.VERSION.SDK_INT >= 30);

													//if dir not exist in appdata map then remove directory
													for (int i = 0; i < dirs.size(); ++i) {
														dirName = dirs.get(i).substring(dirs.get(i).lastIndexOf(File.separator) + 1);
														if (appDataMap.get(dirName) == null) {
															ShellUtils.removeFiles(null, dirs.get(i), true, Build.VERSION.SDK_INT >= 30);
														}
													}

													String secondaryStorageLocationPath = null;

													// With root, the secondary volume is handled by path
													// through ShellUtils. Without root, it goes through
													// the document tree stored in preferences.
													if (Shell.SU.available()) {
														// getExternalFilesDirs lists the primary volume
														// first. Index 1 exists only when a second volume is
														// present; otherwise the path stays null.
														File[] externalFilesDirs = getExternalFilesDirs(null);
														if (externalFilesDirs.length > 1)
															secondaryStorageLocationPath = externalFilesDirs[1].getAbsolutePath();

														externalData = String.format("%s/Android/data", secondaryStorageLocationPath);

														dirs = ShellUtils.listChildPaths(null, externalData, true, Build.VERSION.SDK_INT >= 30);

														//if dir not exist in appdata map then remove directory
														for (int i = 0; i < dirs.size(); ++i) {
															dirName = dirs.get(i).substring(dirs.get(i).lastIndexOf(File.separator) + 1);
															if (appDataMap.get(dirName) == null) {
																ShellUtils.removeFiles(null, dirs.get(i), true, Build.VERSION.SDK_INT >= 30);
															}
														}

														externalObb = String.format("%s/Android/obb", secondaryStorageLocationPath);

														dirs = ShellUtils.listChildPaths(null, externalObb, true, Build.VERSION.SDK_INT >= 30);

														//if dir not exist in appdata map then remove directory
														for (int i = 0; i < dirs.size(); ++i) {
															dirName = dirs.get(i).substring(dirs.get(i).lastIndexOf(File.separator) + 1);
															if (appDataMap.get(dirName) == null) {
																ShellUtils.removeFiles(null, dirs.get(i), true, Build.VERSION.SDK_INT >= 30);
															}
														}

														externalMedia = String.format("%s/Android/media", secondaryStorageLocationPath);

														dirs = ShellUtils.listChildPaths(null, externalMedia, true, Build.VERSION.SDK_INT >= 30);

														//if dir not exist in appdata map then remove directory
														for (int i = 0; i < dirs.size(); ++i) {
															dirName = dirs.get(i).substring(dirs.get(i).lastIndexOf(File.separator) + 1);
															if (appDataMap.get(dirName) == null) {
																ShellUtils.removeFiles(null, dirs.get(i), true, Build.VERSION.SDK_INT >= 30);
															}
														}
													} else {

														DocumentFile externalStorage = null;

														String secondaryExternalStorageUri = RunTimeDataStorage.preferenceHandler.getString(
																"secondary_external_storage_location_uri",
																null,
																false
														);

														// A missing or empty preference leaves
														// externalStorage null. Every listing below is then
														// null and the three loops do nothing.
														if (!TextUtils.isEmpty(secondaryExternalStorageUri)) {
															externalStorage = DocumentFile.fromTreeUri(getApplicationContext(), Uri.parse(secondaryExternalStorageUri));
														}


														DocumentFile
																externalDataFile = null,
																dataFile		 = null;

														DocumentFile[] children;

														if (externalStorage != null) {
															externalDataFile = FileUtils.getDocumentFileRef(externalStorage, "/Android/data");
														}
														if (externalDataFile != null) {
															dataFile = externalDataFile;
														}

														if (dataFile != null) {
															children = dataFile.listFiles();
														} else {
															children = null;
														}

														// The null check in the loop condition covers a
														// folder that was not found.
														for (int i = 0; children != null && i < children.length; ++i) {
															if (appDataMap.get(children[i].getName()) == null) {
																FileUtils.wipeDirectory(children[i], true);
															}
														}

														// Reset so that, when the obb folder is not found,
														// the data folder's listing is not wiped a second
														// time under the obb pass. The reset before the
														// media pass does the same.
														dataFile = null;

														DocumentFile
																externalObbFile = null;

														if (externalStorage != null) {
															externalObbFile = FileUtils.getDocumentFileRef(externalStorage, "/Android/obb");
														}
														if (externalObbFile != null) {
															dataFile = externalObbFile;
														}

														if (dataFile != null) {
															children = dataFile.listFiles();
														} else {
															children = null;
														}

														for (int i = 0; children != null && i < children.length; ++i) {
															if (appDataMap.get(children[i].getName()) == null) {
																FileUtils.wipeDirectory(children[i], true);
															}
														}

														dataFile = null;

														DocumentFile
																externalMediaFile = null;

														if (externalStorage != null) {
															externalMediaFile = FileUtils.getDocumentFileRef(externalStorage, "/Android/media");
														}
														if (externalMediaFile != null) {
															dataFile = externalMediaFile;
														}

														if (dataFile != null) {
															children = dataFile.listFiles();
														} else {
															children = null;
														}

														for (int i = 0; children != null && i < children.length; ++i) {
															if (appDataMap.get(children[i].getName()) == null) {
																FileUtils.wipeDirectory(children[i], true);
															}
														}
													}
												}
											});
										}
									}
							),
							new GeneralDialogButtonData(
									getString(R.string.cancel_btn_text),
									null
							),
							null
					).show();
				return true;
			}
		});

		menu.findItem(R.id.nav_menu_uninstall_sys_app_updates).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {

				DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {

					@Override
					public void onDrawerSlide(View v, float s) { /* implementation not needed */ }
					@Override
					public void onDrawerOpened(View v) { /* implementation not needed */ }

					@Override
					public void onDrawerClosed(View v) {
						home_drawer.removeDrawerListener(this);
						// Root is checked only after the drawer has closed. Without root, a toast
						// is shown and no dialog opens.
						if(Shell.SU.available()) {
							if (BillingManager.checkLicence(HomeActivity.this, false))
								general_dialog = new GeneralDialog(
										HomeActivity.this,
										Html.fromHtml(String.format("<font color='#D0342C'>%s</font>", getString(R.string.warning_str))),
										String.format("%s\n\n%s", getString(R.string.uninstall_all_sys_update_str), getString(R.string.sure_to_continue_prompt)),
										null,
										false,
										new GeneralDialogButtonData(
												getString(R.string.yes_str),
												new DialogButtonCallback() {
													@Override
													public void onButtonAction() {
														new AtomicWorker(
																HomeActivity.this,
																R.layout.atomic_worker_progress_layout,
																false,
																true
														).run(new AtomicWorker.AtomicWorkerInterface() {
															@Override
															public void doWork() {
																Shell.SU.run("pm uninstall-system-updates");
																// A toast must be shown on the main thread.
																// runOnUiThread keeps it there whichever thread
																// doWork runs on.
																runOnUiThread(new Runnable() {
																	@Override
																	public void run() {
																		Toast.makeText(HomeActivity.this, R.string.operation_complete_str, Toast.LENGTH_SHORT).show();
																	}
																});
															}
														});
													}
												}
										),
										new GeneralDialogButtonData(
												getString(R.string.cancel_btn_text),
												null
										),
										null
								).show();
						}
						else {
							Toast.makeText(HomeActivity.this, R.string.root_required_str, Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onDrawerStateChanged(int ds) { /* implementation not needed */ }
				};
				home_drawer.addDrawerListener(drawerListener);
				home_drawer.closeDrawer(Gravity.START);
				return true;
			}
		});


		menu.findItem(R.id.nav_menu_open_terminal).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {

					@Override
					public void onDrawerSlide(View v, float s) { /* implementation not needed */ }
					@Override
					public void onDrawerOpened(View v) { /* implementation not needed */ }

					@Override
					public void onDrawerClosed(View v) {
						home_drawer.removeDrawerListener(this);
						startActivity(new Intent(HomeActivity.this, CommandExecutorWindow.class));
					}

					@Override
					public void onDrawerStateChanged(int ds) { /* implementation not needed */ }
				};
				home_drawer.addDrawerListener(drawerListener);
				home_drawer.closeDrawer(Gravity.START);
				return true;
			}
		});

		menu.findItem(R.id.nav_menu_export_import_settings).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {

					@Override
					public void onDrawerSlide(View v, float s) { /* implementation not needed */ }
					@Override
					public void onDrawerOpened(View v) { /* implementation not needed */ }

					@Override
					public void onDrawerClosed(View v) {
						home_drawer.removeDrawerListener(this);
						// A new sheet is built each time the drawer closes through this item. The
						// field holds only the most recent one.
						bottomSheetMenu = new BottomSheetMenu(HomeActivity.this, new BottomSheetMenuListener() {
							@Override
							public void onMenuItemSelected(MenuItem item) {
								int itemId = item.getItemId();
								if (itemId == R.id.import_settings) {
									Toast.makeText(HomeActivity.this, getString(R.string.select_config_pkg_file_str), Toast.LENGTH_LONG).show();
									// Request code 105 is used for import and 104 for export. The
									// picker result returns to onActivityResult under that code.
									// Only text/xml documents are offered.
									startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_LOCAL_ONLY, true).putExtra("android.content.extra.SHOW_ADVANCED", true).setType("text/xml"), 105);
								} else if (itemId == R.id.export_settings) {
									// The suggested file name carries a millisecond timestamp, so
									// repeated exports propose distinct names. Both read and write
									// grants are added because the created document is written to.
									startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION).putExtra(Intent.EXTRA_LOCAL_ONLY, true).putExtra("android.content.extra.SHOW_ADVANCED", true).putExtra(Intent.EXTRA_TITLE, "config_" + System.currentTimeMillis()).setType("text/xml"), 104);
								}
							}
						}, null, null, null, R.menu.settings_import_export_menu, attributeResolver.getColor(R.attr.list_bg_color), Color.TRANSPARENT, attributeResolver.getColor(R.attr.primary_text_color), attributeResolver.getColor(R.attr.secondary_text_color), attributeResolver.getColor(R.attr.accent_color_ref), attributeResolver.getColor(R.attr.accent_color_ref));
						bottomSheetMenu.show();
					}

					@Override
					public void onDrawerStateChanged(int ds) { /* implementation not needed */ }
				};
				home_drawer.addDrawerListener(drawerListener);
				home_drawer.closeDrawer(Gravity.START);
				return true;
			}
		});

		menu.findItem(R.id.nav_menu_share).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {

					@Override
					public void onDrawerSlide(View v, float s) { /* implementation not needed */ }
					@Override
					public void onDrawerOpened(View v) { /* implementation not needed */ }

					@Override
					public void onDrawerClosed(View v) {
						home_drawer.removeDrawerListener(this);
						try {
							// The shared text is the store listing link built from this app's
							// package name. If the chooser cannot start, the failure is only
							// logged.
							startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, getString(R.string.check_it_out)).putExtra(Intent.EXTRA_TEXT, String.format("https://play.google.com/store/apps/details?id=%s", getPackageName())), getString(R.string.Share_Using)));
						} catch (Exception ex) { ex.printStackTrace(); }
					}

					@Override
					public void onDrawerStateChanged(int ds) { /* implementation not needed */ }
				};
				home_drawer.addDrawerListener(drawerListener);
				home_drawer.closeDrawer(Gravity.START);
				return true;
			}
		});

		menu.findItem(R.id.nav_menu_translate).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {

					@Override
					public void onDrawerSlide(View v, float s) { /* implementation not needed */ }
					@Override
					public void onDrawerOpened(View v) { /* implementation not needed */ }

					@Override
					public void onDrawerClosed(View v) {
						home_drawer.removeDrawerListener(this);
						general_dialog = new GeneralDialog(
								HomeActivity.this,
								getString(R.string.main_setting_label_6),
								Html.fromHtml(String.format("%s<br><br>%s", getString(R.string.main_setting_desc_6), String.format(getString(R.string.click_x_to_goto_translation_page), "<font color=\"#0EA77F\"><b>" + getString(R.string.open_link) + "</b></font>", "<font color=\"#0EA77F\"><b>https://translations.example/sample-project</b></font>"))),
								null,
								true,
								new GeneralDialogButtonData(
										getString(R.string.open_link),
										new DialogButtonCallback() {
											@Override
											public void onButtonAction() {

												try {
													startActivity(
													new Intent(Intent.ACTION_VIEW)
													.setData(
													Uri.parse("https://translations.example/sample-project")));
												}

												catch(Exception ex) {

													ex.printStackTrace();

												}

											}
										}
								),
								new GeneralDialogButtonData(
										getString(R.string.cancel_btn_text),
										null
								),
								null
						).show();
					}

					@Override
					public void onDrawerStateChanged(int ds) { /* implementation not needed */ }
				};
				home_drawer.addDrawerListener(drawerListener);
				home_drawer.closeDrawer(Gravity.START);
				return true;
			}
		});

		menu.findItem(R.id.nav_menu_more_apps).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {

					@Override
					public void onDrawerSlide(View v, float s) { /* implementation not needed */ }
					@Override
					public void onDrawerOpened(View v) { /* implementation not needed */ }

					@Override
					public void onDrawerClosed(View v) {
						home_drawer.removeDrawerListener(this);
						try
						{
							// setPackage limits the intent to the Play Store app. If that app is
							// not installed, startActivity throws and the toast below is shown.
							startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://play.google.com/store/apps/dev?id=1234567890123456789")).setPackage("com.android.vending"));
						}
						catch(Exception ex) {
							ex.printStackTrace();
							Toast.makeText(HomeActivity.this, R.string.app_not_installed_str, Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onDrawerStateChanged(int ds) { /* implementation not needed */ }
				};
				home_drawer.addDrawerListener(drawerListener);
				home_drawer.closeDrawer(Gravity.START);
				return true;
			}
		});

		menu.findItem(R.id.nav_menu_about).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {

					@Override
					public void onDrawerSlide(View v, float s) { /* implementation not needed */ }
					@Override
					public void onDrawerOpened(View v) { /* implementation not needed */ }

					@Override
					public void onDrawerClosed(View v) {
						home_drawer.removeDrawerListener(this);
						startActivity(new Intent(HomeActivity.this, AboutActivity.class));
					}

					@Override
					public void onDrawerStateChanged(int ds) { /* implementation not needed */ }
				};
				home_drawer.addDrawerListener(drawerListener);
				home_drawer.closeDrawer(Gravity.START);
				return true;
			}
		});

		menu.findItem(R.id.nav_menu_help).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {

					@Override
					public void onDrawerSlide(View v, float s) { /* implementation not needed */ }
					@Override
					public void onDrawerOpened(View v) { /* implementation not needed */ }

					@Override
					public void onDrawerClosed(View v) {
						home_drawer.removeDrawerListener(this);
						startActivity(new Intent(HomeActivity.this, GuideActivity.class));
					}

					@Override
					public void onDrawerStateChanged(int ds) { /* implementation not needed */ }
				};
				home_drawer.addDrawerListener(drawerListener);
				home_drawer.closeDrawer(Gravity.START);
				return true;
			}
		});

		menu.findItem(R.id.nav_menu_telegram_channel).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {

					@Override
					public void onDrawerSlide(View v, float s) { /* implementation not needed */ }
					@Override
					public void onDrawerOpened(View v) { /* implementation not needed */ }

					@Override
					public void onDrawerClosed(View v) {
						home_drawer.removeDrawerListener(this);
						PackageInfo packageInfo = null;
						try {
							// getPackageInfo throws when the package is not installed. packageInfo
							// then stays null and the second client is tried.
							packageInfo = packageManager.getPackageInfo("org.telegram.messenger", 0);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (packageInfo == null) {
							try {
								packageInfo = packageManager.getPackageInfo("org.thunderdog.challegram", 0);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						Intent intent = null;

						// open the channel in a Telegram client when one is installed, otherwise on the web
						if (packageInfo != null)
							intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=samplechannel"));
						else
							intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.telegram.me/samplechannel"));

						try {
							startActivity(intent);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}

					@Override
					public void onDrawerStateChanged(int ds) { /* implementation not needed */ }
				};
				home_drawer.addDrawerListener(drawerListener);
				home_drawer.closeDrawer(Gravity.START);
				return true;
			}
		});

		menu.findItem(R.id.nav_menu_contact_support).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {

					@Override
					public void onDrawerSlide(View v, float s) { /* implementation not needed */ }
					@Override
					public void onDrawerOpened(View v) { /* implementation not needed */ }

					@Override
					public void onDrawerClosed(View v) {
						home_drawer.removeDrawerListener(this);
						try {
							// The recipient goes in the "to" query parameter and the address part
							// of the mailto URI is left empty. The body is empty, and the subject
							// carries the app name.
							startActivity(
									new Intent(Intent.ACTION_VIEW)
											.setData(
													Uri.parse(
															String.format(
																	"mailto:?subject=Need Help: %s&body=&to=%s",
																	getString(R.string.app_name),
																	getString(R.string.contact_email)
															)
													)
											)
							);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onDrawerStateChanged(int ds) { /* implementation not needed */ }
				};
				home_drawer.addDrawerListener(drawerListener);
				home_drawer.closeDrawer(Gravity.START);
				return true;
			}
		});

		settings_node.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {

					@Override
					public void onDrawerSlide(View v, float s) { /* implementation not needed */ }
					@Override
					public void onDrawerOpened(View v) { /* implementation not needed */ }

					@Override
					public void onDrawerClosed(View v) {
						home_drawer.removeDrawerListener(this);
						// Request code 101 marks the settings result in onActivityResult.
						startActivityForResult(new Intent(HomeActivity.this, SettingsActivity.class), 101);
					}

					@Override
					public void onDrawerStateChanged(int ds) { /* implementation not needed */ }
				};
				home_drawer.addDrawerListener(drawerListener);
				home_drawer.closeDrawer(Gravity.START);
			}
		});
	}
	// endregion

    /**
     * This method returns a view filled with the details of a package
     * @param context The associated context.
     * @param packageInfo The information package of the corresponding application.
     * @return The view represents the details of the supplied package info.
     */
    private ViewGroup getComponentInsightView(final Context context, final InstalledPackageInfo packageInfo) {

        // Local variables
        ViewGroup component_insight_view = (ViewGroup) getLayoutInflater().inflate(R.layout.app_node_desc_layout,null,false);

        ImageView application_icon     = component_insight_view.findViewById(R.id.application_icon);
        TextView  application_name     = component_insight_view.findViewById(R.id.application_name);
        TextView  application_id       = component_insight_view.findViewById(R.id.application_id);

        LinearLayout metadata_holder   = component_insight_view.findViewById(R.id.metadata_holder);

        TextView  show_available_backups_button = component_insight_view.findViewById(R.id.show_available_backups_button);


        // Put the values
        application_icon.setImageDrawable(packageInfo.getAppIcon());
        application_name.setText(packageInfo.getAppName());
        application_id.setText(packageInfo.getPackageName());

        // Add meta-data

        // Installer info
        metadata_holder.addView(getLinerPairView(getString(R.string.installer_description_str),packageInfo.isSplitPkg() ? getString(R.string.split_apk) : getString(R.string.apk_str)));

        // Total source information
        metadata_holder.addView(getLinerPairView(getString(R.string.total_src_size_str),FileUtils.getFileSizeStr(packageInfo.getTotalSrcSize(),getString(R.string.file_too_large))));


        // Compatible os information
        metadata_holder.addView(getLinerPairView(getString(R.string.compatible_os_range),OsBuildInfoUtils.getCompOSName(context,packageInfo.getMinSDK(),packageInfo.getTargetSDK(),false)));

        // Install time information
        metadata_holder.addView(getLinerPairView(getString(R.string.install_time_str),new Date(packageInfo.getLastUpdateTime()).toString()));


        // First try to retrieve the corresponding version information from the backup database if possible
        BackupDatabaseEntry installerBondingResult  = RunTimeDataStorage.installer_backup_database.getLatestVersionCodeEntry(packageInfo.getPackageName());
        // A null result is treated as "no backup of this type". Only the non-null results take
        // part in the maximum.
        BackupDatabaseEntry extDataBondingResult    = RunTimeDataStorage.ext_data_backup_database.getLatestVersionCodeEntry(packageInfo.getPackageName());
        BackupDatabaseEntry fullDataBondingResult   = RunTimeDataStorage.full_data_backup_database.getLatestVersionCodeEntry(packageInfo.getPackageName());


        // The sentinel -1 stays only when none of the three backup databases returned an entry.
        // Otherwise it becomes the highest version code among them. Example: installer 12,
        // external none, full 15 gives 15. An installed code of 15 gets a level 1 badge. A code of
        // 20 or 10 gets a level 2 badge, with help_ttl_14 and help_ttl_20 respectively. With no
        // entry at all, the result is a level 0 badge.
        int maxAvailableVersion = -1; // -1 means no backups were found

        if(installerBondingResult != null) {
            maxAvailableVersion = installerBondingResult.getVersionCode();
        }

        if(extDataBondingResult != null) {
            maxAvailableVersion = Math.max(maxAvailableVersion,extDataBondingResult.getVersionCode());
        }

        if(fullDataBondingResult != null) {
            maxAvailableVersion = Math.max(maxAvailableVersion,fullDataBondingResult.getVersionCode());
        }



        // This empty TextView adds vertical space between the metadata pairs and the version
        // badge.
        metadata_holder.addView(new TextView(this));

        if(maxAvailableVersion != -1) {
            if(packageInfo.getVersionCode() == maxAvailableVersion) {
                metadata_holder.addView(getInfoBadge(getString(R.string.help_ttl_13),1));
            }
            else if (packageInfo.getVersionCode() > maxAvailableVersion)  {
                metadata_holder.addView(getInfoBadge(getString(R.string.help_ttl_14),2));
            }
            else {
                metadata_holder.addView(getInfoBadge(getString(R.string.help_ttl_20),2));
            }
        }
        else {
            metadata_holder.addView(getInfoBadge(getString(R.string.help_ttl_15),0));
        }


        /* --


                                Event Attachments


         -- */


        show_available_backups_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Call to dismiss this bottom sheet menu
                bottomSheetMenu.dismiss();


                // The sheet is dismissed before the licence check. It therefore closes even when
                // the check fails and the backup explorer is not opened.
                if(!BillingManager.checkLicence(HomeActivity.this,false)) {
                    return;
                }

                // Show the backup explorer
                startActivityForResult(new Intent(HomeActivity.this, ApplicationBackupExplorerActivity.class).putExtra("package",packageInfo.getPackageName()),106);
            }
        });

        // Return the view
        return component_insight_view;
    }

    /**
     * This method returns a view for displaying a key-value information pair
     * @param title The title of information
     * @param value The information value
     * @return A view which depicts the key-value information pair
     */
    private View getLinerPairView(String title, String value) {

        // Generate a layout instance from the linear pair layout
        View pair = getLayoutInflater().inflate(R.layout.lined_pair_layout,null,false);

        // Local variables
        TextView ttl = pair.findViewById(R.id.metadata_ttl);
        ttl.setText(title);

        TextView vlu = pair.findViewById(R.id.metadata_value);
        vlu.setText(value);

        return  pair;

    }

    /**
     * This method creates an info badge with the corresponding value.
     * @param message The main message to be displayed.
     * @param level The level of the message. Level 0 is neutral, level 1 is shown in green and level 2 in red.
     * @return An info view badge that holds the message.
     */
    private View getInfoBadge(final String message, final int level) {

        // Generate a view from the info_badge_view layout
        View badge_root = getLayoutInflater().inflate(R.layout.info_badge_view,null,false);

        // Local components
        TextView badge_content = badge_root.findViewById(R.id.info_badge_text);


        // Define badge styles
        switch (level) {
            //Information only
            case 0:
                // Level 0 takes its text color from the theme attribute, so it follows the current
                // theme. Any level other than 0, 1 or 2 matches no case and keeps the layout's
                // default background and text color.
                badge_root.setBackgroundResource(R.drawable.info_badge_level_0);
                badge_content.setTextColor(attributeResolver.getColor(R.attr.secondary_text_color));
                break;

            case 1:
                badge_root.setBackgroundResource(R.drawable.info_badge_level_1);
                badge_content.setTextColor(Color.parseColor("#3CBA54"));
                break;

            case 2:
                badge_root.setBackgroundResource(R.drawable.info_badge_level_2);
                badge_content.setTextColor(Color.parseColor("#DB3236"));
                break;

        }

        // Set the callout message
        badge_content.setText(message);

        // Return the badge view
        return badge_root;
    }

    /**
     * This class represents the backed up app search mode.
     */
    private class BackedUpAppSearchMode implements ActionMode.Callback  {

        // Local variables
        private ActionMode main_mode;
        private EditText search_key;
        private ImageButton clear_search;
        private InputMethodManager imm;
        private int selected_tab_pos;

        /**
         * The scroll position is saved before updateUiData(null) swaps in the search adapter,
         * since the swap loses it. The drawer stays closed while the search bar occupies the
         * action bar. Returning true is what lets the mode start.
         */
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Store a reference to main search action mode base instance
            main_mode = mode;


            selected_tab_pos = backup_type_tab.getSelectedTabPosition();

            /* Backup the current list position */
            last_list_pos = content_list.getFirstVisiblePosition();
            // getChildAt(0) is the first visible row. Its getTop() is 0 or negative when that row
            // is partly scrolled off, which is the offset that setSelectionFromTop() expects.
            // Example: with row 7 scrolled 30 px above the top, last_list_pos is 7 and
            // last_top_padding is -30. The count check avoids reading a child when the list has no
            // items.
            last_top_padding = content_list.getCount() > 0 ? content_list.getChildAt(0).getTop() : 0;

            // Lock the drawer mode
            home_drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

            // Inflate the view instance from the search bar layout
            View search_bar = getLayoutInflater().inflate(R.layout.search_bar,null);

            // Retrieve the search key field and clear button
            search_key = search_bar.findViewById(R.id.search_key);
            clear_search = search_bar.findViewById(R.id.clear_search);

            // Enable both components
            search_key.setEnabled(true);
            clear_search.setEnabled(true);

            // Set the initial prompt
            search_key.setHint(R.string.Search_BackedUP_Apps);

            // Attach the change listener to the search key
            search_key.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                // afterTextChanged() also fires for the setText(null) issued by the clear button.
                // The refilter then runs with an empty key. contains("") is true for every string,
                // so an empty key shows everything, just as null does.
                @Override
                public void afterTextChanged(final Editable s) {

                    // Call the ui update method
                    updateUiData(s.toString());

                }
            });

            // Attach a click listener to the corresponding button
            clear_search.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Clear the content only if there is data
                    if(search_key.length() > 0)
                        search_key.setText(null);
                }
            });


            // First update the UI data
            updateUiData(null);

            // Set the inflated view as the custom view of this search session
            mode.setCustomView(search_bar);

            // Request focus onto the search key edit component
            search_key.requestFocus();

            // Retrieve an instance from the input method manager and show the keypad
            imm = (InputMethodManager) HomeActivity.this.getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
            // imm is kept in a field so onDestroyActionMode can hide the keyboard with the same
            // manager.
            if(imm != null) {
                imm.showSoftInput(search_key,InputMethodManager.SHOW_IMPLICIT);
            }

            return true;
        }

        /**
         * This method is used to update the UI data, based on a search key
         * @param key The search key to filter out the adapter source. supply null to disable filters
         */
        private void updateUiData(final String key) {

            // The filter is rebuilt on every keystroke over all three backup lists. An item
            // matches when its name or package name contains the key, ignoring case. Both sides
            // are upper-cased with Locale.ROOT, so matching does not depend on the device
            // language. Example: key "cam" matches an app named "Camera". The key is also passed
            // to each new adapter.
            List<SourceContainer> installerMatchingResults  = new ArrayList<SourceContainer>(0);
            List<DataPackContainer> extMatchingResults      = new ArrayList<DataPackContainer>(0);
            List<DataPackContainer> fullMatchingResults     = new ArrayList<DataPackContainer>(0);

            // Put the data from installer adapter
            for (int i = 0; i < installerAdapter.getCount(); i++ ) {


                SourceContainer container = installerAdapter.getItem(i);

                if(key == null || container.getAppName().toUpperCase(Locale.ROOT).contains(key.toUpperCase(Locale.ROOT)) || container.getPackageName().toUpperCase(Locale.ROOT).contains(key.toUpperCase(Locale.ROOT)))
                    installerMatchingResults.add(container);

            }

            // Put the data from external data adapter
            for (int i = 0; i < extDataBundleAdapter.getCount(); i++ ) {


                DataPackContainer container = extDataBundleAdapter.getItem(i);

                if(key == null || container.getName().toUpperCase(Locale.ROOT).contains(key.toUpperCase(Locale.ROOT)) || container.getPackageName().toUpperCase(Locale.ROOT).contains(key.toUpperCase(Locale.ROOT)))
                    extMatchingResults.add(container);

            }

            // Put the data from full data adapter
            for (int i = 0; i < fullDataBundleAdapter.getCount(); i++ ) {


                DataPackContainer container = fullDataBundleAdapter.getItem(i);

                if(key == null || container.getName().toUpperCase(Locale.ROOT).contains(key.toUpperCase(Locale.ROOT)) || container.getPackageName().toUpperCase(Locale.ROOT).contains(key.toUpperCase(Locale.ROOT)))
                    fullMatchingResults.add(container);

            }


            // Build the adapters from the given data
            lastInstallerSearchAdapter = new InstallerBackupAdapter(HomeActivity.this, installerMatchingResults, key);
            lastExtDataBundleSearchAdapter = new DataBundleAdapter(HomeActivity.this, extMatchingResults, key);
            lastFullDataBundleSearchAdapter = new DataBundleAdapter(HomeActivity.this, fullMatchingResults, key);


            // Only the result for the currently selected backup type is shown. A position outside
            // 0 to 2, such as -1 when no tab is selected, leaves content_list on its previous
            // adapter.
            switch (backup_type_tab.getSelectedTabPosition()) {
                case 0:
                    // Assign the adapter
                    content_list.setAdapter(lastInstallerSearchAdapter);
                    break;

                case 1:
                    // Assign the adapter
                    content_list.setAdapter(lastExtDataBundleSearchAdapter);
                    break;

                case 2:
                    // Assign the adapter
                    content_list.setAdapter(lastFullDataBundleSearchAdapter);
                    break;

            }

        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false means the mode has no menu state to refresh.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        /**
         * The adapter is restored first, from app_location, and for tab 3 from backup_type_tab.
         * Only then is the scroll position applied, because changing the adapter resets the
         * scroll. Clearing the mode field lets the activity start a new search.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Unlock the drawer mode
            home_drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);


            // Hide the soft keyboard input
            final View view = HomeActivity.this.getCurrentFocus();
            // getCurrentFocus() is null when nothing has focus. imm is null if the service was
            // unavailable when the mode started.
            if (view != null && imm != null && imm.isActive()) {
                imm.hideSoftInputFromWindow(view.getWindowToken(),
                        0);
            }

            // Re-display the tab layout
            app_location.setVisibility(View.VISIBLE);

            // Reset the adapter session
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
                    break;
            }


            // The saved position comes from the list as it was before the mode began, and the
            // restored adapter may hold fewer rows. Any exception during restore falls back to the
            // top of the list.
            try {
                content_list.setSelectionFromTop(last_list_pos, last_top_padding);
            }
            catch (Exception e) {
                // Failed to find the last position
                content_list.setSelectionFromTop(0, 0);
            }

            // Mark the action mode variable to null
            backup_search_actionmode = null;
        }

    }

    /**
     * This is the internal class implementation for the text search mode.
     */
    private class InstalledAppSearchMode implements ActionMode.Callback {

        // Local variables
        private ActionMode main_mode;
        private EditText search_key;
        private ImageButton clear_search;
        private InputMethodManager imm;
        private int selected_tab_pos;

        /**
         * This mirrors the backup search mode, but filters the installed application lists. The
         * position saved here is shared with the other modes through last_list_pos and
         * last_top_padding.
         */
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Store a reference to main search action mode base instance
            main_mode = mode;


            selected_tab_pos = backup_type_tab.getSelectedTabPosition();

            /* Backup the current list position */
            last_list_pos = content_list.getFirstVisiblePosition();
            last_top_padding = content_list.getCount() > 0 ? content_list.getChildAt(0).getTop() : 0;

            // Lock the drawer mode
            home_drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

            // Inflate the view
            View search_bar = getLayoutInflater().inflate(R.layout.search_bar,null);

            // Retrieve the search key field and clear button
            search_key = search_bar.findViewById(R.id.search_key);
            clear_search = search_bar.findViewById(R.id.clear_search);

            // Enable both components
            search_key.setEnabled(true);
            clear_search.setEnabled(true);

            // Set the initial prompt
            search_key.setHint(R.string.Installed_App_Search_Prompt);

            // Attach the change listener to the search key
            search_key.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(final Editable s) {

                    // Call the ui update method
                    updateUiData(s.toString());
                }
            });

            // Attach a click listener to the corresponding button
            clear_search.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Clear the content only if there is data
                    if(search_key.length() > 0)
                        search_key.setText(null);
                }
            });


            // Call the update method
            updateUiData(null);

            // Set the inflated view as the custom view of this search session
            mode.setCustomView(search_bar);

            // Request focus onto the search key edit component
            search_key.requestFocus();

            // Retrieve an instance from the input method manager and show the keypad
            imm = (InputMethodManager) HomeActivity.this.getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
            if(imm != null) {
                imm.showSoftInput(search_key,InputMethodManager.SHOW_IMPLICIT);
            }

            return true;
        }

        /**
         * This method is used to update the UI data, based on a search key
         * @param key The search key to filter out the adapter source. supply null to disable filters
         */
        private void updateUiData(final String key) {

            // Local variables
            ArrayList<InstalledPackageInfo> package_containers = new ArrayList<InstalledPackageInfo>(0);

            // Put the data from the device applications
            for (int i = 0; i < device_app_adapter.getCount(); i++ ) {


                // The device, SD card and system lists are merged in that order into one result
                // list. An app present in more than one of these lists is added once per list.
                if(key == null || device_app_adapter.getItem(i).getAppName().toUpperCase(Locale.ROOT).contains(key.toUpperCase(Locale.getDefault())) || device_app_adapter.getItem(i).getPackageName().toUpperCase(Locale.getDefault()).contains(key.toUpperCase(Locale.getDefault())))
                    package_containers.add(device_app_adapter.getItem(i));

            }

            // Put the data from the external app
            for (int i = 0; i < sd_card_app_adapter.getCount(); i++ ) {


                if(key == null || sd_card_app_adapter.getItem(i).getAppName().toUpperCase(Locale.ROOT).contains(key.toUpperCase(Locale.getDefault())) || sd_card_app_adapter.getItem(i).getPackageName().toUpperCase(Locale.getDefault()).contains(key.toUpperCase(Locale.getDefault())))
                    package_containers.add(sd_card_app_adapter.getItem(i));

            }

            // Put the data from the system app
            for (int i = 0; i < system_app_adapter.getCount(); i++ ) {


                if(key == null || system_app_adapter.getItem(i).getAppName().toUpperCase(Locale.ROOT).contains(key.toUpperCase(Locale.getDefault())) || system_app_adapter.getItem(i).getPackageName().toUpperCase(Locale.getDefault()).contains(key.toUpperCase(Locale.getDefault())))
                    package_containers.add(system_app_adapter.getItem(i));

            }


            // A single merged adapter replaces whatever app_location tab was showing.
            // onDestroyActionMode puts back the adapter for the selected tab.
            lastInstalledApplicationSearchAdapter = new InstalledApplicationAdapter(HomeActivity.this,package_containers,key);

            // Assign the adapter
            content_list.setAdapter(lastInstalledApplicationSearchAdapter);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

            // Unlock the drawer mode
            home_drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

            // Hide the soft keyboard input
            final View view = HomeActivity.this.getCurrentFocus();
            if (view != null && imm != null && imm.isActive()) {
                imm.hideSoftInputFromWindow(view.getWindowToken(),
                        0);
            }

            // Re-display the tab layout
            app_location.setVisibility(View.VISIBLE);

            // Reset the adapter session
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
                    break;
            }


            try {
                content_list.setSelectionFromTop(last_list_pos, last_top_padding);
            }
            catch (Exception e) {
                // Failed to find the last position
                content_list.setSelectionFromTop(0, 0);
            }

            // Mark the action mode variable to null
            search_actionmode = null;
        }

    }

    //multi selection action mode
    /*============== Action Mode Callback ==============*/
    /**
     * Drives multi-select on either the app lists or the backup lists. selected_tab_pos picks the
     * side: below 3 uses app_location's current tab, otherwise backup_type_tab's.
     */
    private class MultiSelectActionMode implements ActionMode.Callback {

        /**
         * Every branch that starts work finishes this mode first. Branches that stop on an empty
         * selection or missing root leave it open.
         */
        private ActionMode main_mode;
        private TextView title_txt_view;
        private CheckBox selection_status_box;
        private int selected_tab_pos;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            main_mode = mode;
            // The tab is read once here. The menu and the hidden tabs follow this value for the
            // whole life of the mode.
            selected_tab_pos = app_location.getSelectedTabPosition();
            //disable drawer
            home_drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            //create custom layout to display selection status
            LayoutInflater layout_inflator = getLayoutInflater();

            // With a null parent, the root's layout_ attributes are ignored until setCustomView
            // attaches the view.
            View selection_status_layout = layout_inflator.inflate(R.layout.selection_layout, null, false);
            selection_status_box = selection_status_layout.findViewById(R.id.selection_status_box);
            title_txt_view = selection_status_layout.findViewById(R.id.title_txt_view);
            selection_status_box.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The listener is only set on selection_status_box, so v is always a CheckBox.
                    // isChecked already gives the state after the click.
                    updateActionModeUi(true, ((CheckBox) v).isChecked());
                }
            });

            //set custom view to action mode
            main_mode.setCustomView(selection_status_layout);

            //set title and selection status
            updateActionModeUi(false, false);


            // Tabs 0 to 2 share one menu and tab 3 uses another, so the tabs of the other group
            // are hidden. INVISIBLE keeps their space, so the remaining tabs do not shift.
            if (selected_tab_pos != 3) {
                //hide the fourth tab
                app_location.getTabAt(3).view.setVisibility(View.INVISIBLE);
            } else {
                //hide the first three tabs
                app_location.getTabAt(0).view.setVisibility(View.INVISIBLE);
                app_location.getTabAt(1).view.setVisibility(View.INVISIBLE);
                app_location.getTabAt(2).view.setVisibility(View.INVISIBLE);
            }
            //inflate menu
            if (selected_tab_pos < 3)
                mode.getMenuInflater().inflate(R.menu.instlled_apps_multi_select_menu, menu);
            else
                mode.getMenuInflater().inflate(R.menu.installer_and_data_package_multi_select_menu, menu);

            //hide menu items that need root when root is not available
            if (RunTimeDataStorage.preferenceHandler.getBoolean("unavailable_features_visibility_flag", true, false)) {
                if (selected_tab_pos < 3 && !Shell.SU.available()) {
                    // From Android 11 (API R) a different set of items is hidden. The two lists
                    // are not the same.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

                        // findItem returns null for an id that is not in the inflated menu, and
                        // setVisible would then throw. Each id here must exist in the
                        // installed-apps menu.
                        menu.findItem(R.id.msmi1sm2).setVisible(false);
                        menu.findItem(R.id.msmi1sm3).setVisible(false);
                        menu.findItem(R.id.msmi2sm1sm2).setVisible(false);
                        menu.findItem(R.id.msmi2sm1sm3).setVisible(false);
                        menu.findItem(R.id.msmi2sm2sm2).setVisible(false);
                        menu.findItem(R.id.msmi2sm2sm3).setVisible(false);
                        menu.findItem(R.id.msmi2sm3sm2).setVisible(false);
                        menu.findItem(R.id.msmi2sm3sm3).setVisible(false);
                        menu.findItem(R.id.msmi2sm4sm2).setVisible(false);
                        menu.findItem(R.id.msmi2sm4sm3).setVisible(false);
                        menu.findItem(R.id.msmi9).setVisible(false);
                        menu.findItem(R.id.msmi10).setVisible(false);
                        menu.findItem(R.id.msmi11).setVisible(false);
                        menu.findItem(R.id.msmi12).setVisible(false);
                        menu.findItem(R.id.msmi13).setVisible(false);
                        menu.findItem(R.id.msmi8).setVisible(false);
                    } else {
                        menu.findItem(R.id.msmi1sm3).setVisible(false);
                        menu.findItem(R.id.msmi2sm1sm3).setVisible(false);
                        menu.findItem(R.id.msmi2sm2sm3).setVisible(false);
                        menu.findItem(R.id.msmi2sm3sm3).setVisible(false);
                        menu.findItem(R.id.msmi2sm4sm3).setVisible(false);
                        menu.findItem(R.id.msmi9sm2).setVisible(false);
                        menu.findItem(R.id.msmi10sm2).setVisible(false);
                        menu.findItem(R.id.msmi11).setVisible(false);
                        menu.findItem(R.id.msmi12).setVisible(false);
                        menu.findItem(R.id.msmi13).setVisible(false);
                        menu.findItem(R.id.msmi8).setVisible(false);
                    }
                }
            }


            // Returning false here would cancel the action mode.
            return true;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.msmi1sm1) {  // share installer(s)

                // Final so the chooser's click listeners can still use it after this method
                // returns. Items are appended in the order device, SD card, system.
                final List<InstalledPackageInfo> installedPackageInfos = new ArrayList<>(0);
                boolean hasSplitApks = false;

                for (int i = 0; i < device_app_adapter.getCount(); i++) {
                    if (device_app_adapter.marked.get(i)) {
                        // A non-null splitNames marks a package with split APKs. One such item is
                        // enough to set the flag for the whole selection.
                        if (device_app_adapter.getItem(i).getPackageInfo().splitNames != null) {
                            hasSplitApks = true;
                        }
                        installedPackageInfos.add(device_app_adapter.getItem(i));
                    }
                }
                for (int i = 0; i < sd_card_app_adapter.getCount(); i++) {
                    if (sd_card_app_adapter.marked.get(i)) {
                        if (sd_card_app_adapter.getItem(i).getPackageInfo().splitNames != null) {
                            hasSplitApks = true;
                        }
                        installedPackageInfos.add(sd_card_app_adapter.getItem(i));
                    }
                }
                for (int i = 0; i < system_app_adapter.getCount(); i++) {
                    if (system_app_adapter.marked.get(i)) {
                        if (system_app_adapter.getItem(i).getPackageInfo().splitNames != null) {
                            hasSplitApks = true;
                        }
                        installedPackageInfos.add(system_app_adapter.getItem(i));
                    }
                }

                // An empty selection only shows a toast and leaves the action mode open.
                if (installedPackageInfos.size() > 0) {

                    // A single marked app with split APKs sends the whole selection through the
                    // format chooser. Otherwise everything is shared with format 1, the same value
                    // the apk option uses.
                    if (hasSplitApks) {    // Some of them contains split apks

                        general_dialog = new GeneralDialog(HomeActivity.this, null,
                                getLayoutInflater().inflate(R.layout.apk_type_chooser_layout, null, false),
                                null, true,
                                null, null, null).create();

                        // The option views belong to the inflated custom layout. They are looked
                        // up and wired in onShow, when the dialog has installed its content, and
                        // the listener is set before show() so it is in place for the first
                        // showing.
                        general_dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialogInterface) {
                                AlertDialog alertDialog = (AlertDialog) dialogInterface;

                                alertDialog.findViewById(R.id.id_share_option_apk).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The dialog and the action mode are both closed before
                                        // sharing starts. installedPackageInfos was filled
                                        // earlier, so it no longer depends on the adapter marks.
                                        general_dialog.dismiss();
                                        main_mode.finish();
                                        // Format values 1, 2 and 3 go with the apk, sapk and zip
                                        // option views. The cloud installer shares further down
                                        // pass 0.
                                        sendMultipleInstallers(installedPackageInfos, null, "*/*",
                                                getString(R.string.Share_Using),
                                                getString(R.string.no_sharable_medium_available), 1);
                                    }
                                });

                                alertDialog.findViewById(R.id.id_share_option_sapk).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        general_dialog.dismiss();
                                        main_mode.finish();
                                        sendMultipleInstallers(installedPackageInfos, null, "*/*",
                                                getString(R.string.Share_Using),
                                                getString(R.string.no_sharable_medium_available), 2);
                                    }
                                });

                                alertDialog.findViewById(R.id.id_share_option_zip).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        general_dialog.dismiss();
                                        main_mode.finish();
                                        sendMultipleInstallers(installedPackageInfos, null, "*/*",
                                                getString(R.string.Share_Using),
                                                getString(R.string.no_sharable_medium_available), 3);
                                    }
                                });

                            }
                        });

                        general_dialog.show();

                    } else {   // No split apk exists. simply share them
                        main_mode.finish();
                        sendMultipleInstallers(installedPackageInfos, null, "*/*",
                                getString(R.string.Share_Using),
                                getString(R.string.no_sharable_medium_available), 1);
                    }

                } else {   // No app is selected
                    Toast.makeText(HomeActivity.this, R.string.no_items_selected_str, Toast.LENGTH_SHORT).show();
                }

            } else if (item.getItemId() == R.id.msmi1sm2) {  // share external data package(s)
                // The last argument is true for external data packs and false for full ones. The
                // same pattern holds for every sendMultipleDataPacks call below.
                sendMultipleDataPacks(getSelectedInstalledAppInfo(), null, "*/*",
                        getString(R.string.Share_Using),
                        getString(R.string.no_sharable_medium_available), true);

            } else if (item.getItemId() == R.id.msmi1sm3) {  // share full data package(s)
                sendMultipleDataPacks(getSelectedInstalledAppInfo(), null, "*/*",
                        getString(R.string.Share_Using),
                        getString(R.string.no_sharable_medium_available), false);

            } else if (item.getItemId() == R.id.msmi2sm1sm1) {  // backup installer(s)
                backupMultipleInstallers(getSelectedInstalledAppInfo());

            } else if (item.getItemId() == R.id.msmi2sm1sm2) {   // backup external pack(s)
                backupMultipleDataPacks(getSelectedInstalledAppInfo(), true);

            } else if (item.getItemId() == R.id.msmi2sm1sm3) {   // backup full pack(s)
                backupMultipleDataPacks(getSelectedInstalledAppInfo(), false);


                // share
            } else if (item.getItemId() == R.id.msmi2sm2sm1) {  // share to gdrive

                // Cloud targets pass the service's package name and no title. The error text is
                // built from _app_not_installed plus the service name. Installer shares to any
                // cloud target pass format 0.
                sendMultipleInstallers(
                        getSelectedInstalledAppInfo(),
                        "com.google.android.apps.docs",
                        "*/*",

                        null,
                        String.format(getString(R.string._app_not_installed),
                                getString(R.string.cloud_gdrive)),
                        0);

            } else if (item.getItemId() == R.id.msmi2sm2sm2) {  // share to gdrive
                sendMultipleDataPacks(getSelectedInstalledAppInfo(),
                        "com.google.android.apps.docs", "*/*",
                        null,
                        String.format(getString(R.string._app_not_installed),
                                getString(R.string.cloud_gdrive)),
                        true);

            } else if (item.getItemId() == R.id.msmi2sm2sm3) {  // share to gdrive
                sendMultipleDataPacks(getSelectedInstalledAppInfo(),
                        "com.google.android.apps.docs", "*/*",
                        null,
                        String.format(getString(R.string._app_not_installed),
                                getString(R.string.cloud_gdrive)),
                        false);


            } else if (item.getItemId() == R.id.msmi2sm3sm1) {  // share to dropbox
                sendMultipleInstallers(
                        getSelectedInstalledAppInfo(),
                        "com.dropbox.android",
                        "*/*",

                        null,
                        String.format(getString(R.string._app_not_installed),
                                getString(R.string.cloud_dropbox)),
                        0);

            } else if (item.getItemId() == R.id.msmi2sm3sm2) {  // share to dropbox
                sendMultipleDataPacks(getSelectedInstalledAppInfo(),
                        "com.dropbox.android", "*/*",
                        null,
                        String.format(getString(R.string._app_not_installed),
                                getString(R.string.cloud_dropbox)),
                        true);

            } else if (item.getItemId() == R.id.msmi2sm3sm3) {  // share to dropbox
                sendMultipleDataPacks(getSelectedInstalledAppInfo(),
                        "com.dropbox.android", "*/*",
                        null,
                        String.format(getString(R.string._app_not_installed),
                                getString(R.string.cloud_dropbox)),
                        false);

            } else if (item.getItemId() == R.id.msmi2sm4sm1) {  // share to onedrive

                sendMultipleInstallers(
                        getSelectedInstalledAppInfo(),
                        "com.microsoft.skydrive",
                        "*/*",

                        null,
                        String.format(getString(R.string._app_not_installed),
                                getString(R.string.cloud_onedrive)),
                        0);

            } else if (item.getItemId() == R.id.msmi2sm4sm2) {  // share to onedrive
                sendMultipleDataPacks(getSelectedInstalledAppInfo(),
                        "com.microsoft.skydrive", "*/*",
                        null,
                        String.format(getString(R.string._app_not_installed),
                                getString(R.string.cloud_onedrive)),
                        true);

            } else if (item.getItemId() == R.id.msmi2sm4sm3) {  // share to onedrive
                sendMultipleDataPacks(getSelectedInstalledAppInfo(),
                        "com.microsoft.skydrive", "*/*",
                        null,
                        String.format(getString(R.string._app_not_installed),
                                getString(R.string.cloud_onedrive)),
                        false);

            } else if (item.getItemId() == R.id.msmi2sm5sm1) {  // share to mega

                sendMultipleInstallers(
                        getSelectedInstalledAppInfo(),
                        "mega.privacy.android.app",
                        "*/*",

                        null,
                        String.format(getString(R.string._app_not_installed),
                                getString(R.string.cloud_mega)),
                        0);

            } else if (item.getItemId() == R.id.msmi2sm5sm2) {  // share to mega
                sendMultipleDataPacks(getSelectedInstalledAppInfo(),
                        "mega.privacy.android.app", "*/*",
                        null,
                        String.format(getString(R.string._app_not_installed),
                                getString(R.string.cloud_mega)),
                        true);

            } else if (item.getItemId() == R.id.msmi2sm5sm3) {  // share to mega
                sendMultipleDataPacks(getSelectedInstalledAppInfo(),
                        "mega.privacy.android.app", "*/*",
                        null,
                        String.format(getString(R.string._app_not_installed),
                                getString(R.string.cloud_mega)),
                        false);

            } else if (item.getItemId() == R.id.msmi2sm6sm1) {  // share to yandex

                sendMultipleInstallers(
                        getSelectedInstalledAppInfo(),
                        "ru.yandex.disk",
                        "*/*",

                        null,
                        String.format(getString(R.string._app_not_installed),
                                getString(R.string.cloud_yandex)),
                        0);

            } else if (item.getItemId() == R.id.msmi2sm6sm2) {  // share to yandex
                sendMultipleDataPacks(getSelectedInstalledAppInfo(),
                        "ru.yandex.disk", "*/*",
                        null,
                        String.format(getString(R.string._app_not_installed),
                                getString(R.string.cloud_yandex)),
                        true);

            } else if (item.getItemId() == R.id.msmi2sm6sm3) {  // share to yandex
                sendMultipleDataPacks(getSelectedInstalledAppInfo(),
                        "ru.yandex.disk", "*/*",
                        null,
                        String.format(getString(R.string._app_not_installed),
                                getString(R.string.cloud_yandex)),
                        false);

            } else if (item.getItemId() == R.id.msmi2sm7sm1) {  // share to other cloud services

                // No package is fixed for other cloud services. The select_a_cloud_service title
                // and the cloud_services_unavailable message take the place of a named service.
                sendMultipleInstallers(getSelectedInstalledAppInfo(),
                        null, "*/*",
                        getString(R.string.select_a_cloud_service),
                        getString(R.string.cloud_services_unavailable),
                        0);

            } else if (item.getItemId() == R.id.msmi2sm7sm2) {  // share to other cloud services
                sendMultipleDataPacks(getSelectedInstalledAppInfo(),
                        null, "*/*",
                        getString(R.string.select_a_cloud_service),
                        getString(R.string.cloud_services_unavailable),
                        true);

            } else if (item.getItemId() == R.id.msmi2sm7sm3) {  // share to other cloud services
                sendMultipleDataPacks(getSelectedInstalledAppInfo(),
                        null, "*/*",
                        getString(R.string.select_a_cloud_service),
                        getString(R.string.cloud_services_unavailable),
                        false);


                // uninstall -> update -> sys
            } else if (item.getItemId() == R.id.msmi8) {

                // Uninstalling needs root on every Android version. Without it only a toast is
                // shown and the selection stays.
                if (Shell.SU.available()) {
                    // Final because the button callbacks and the workers started from them read
                    // this list after the method returns.
                    final List<InstalledPackageInfo> packages = new ArrayList<>(0);

                    for (int i = 0; i < device_app_adapter.getCount(); i++) {
                        if (device_app_adapter.marked.get(i)) {
                            packages.add(device_app_adapter.getItem(i));
                        }
                    }

                    for (int i = 0; i < sd_card_app_adapter.getCount(); i++) {
                        if (sd_card_app_adapter.marked.get(i)) {
                            packages.add(sd_card_app_adapter.getItem(i));
                        }
                    }

                    boolean contains_system_apps = false;
                    boolean contains_updated_system_apps = false;

                    // contains_system_apps and contains_updated_system_apps are set only from the
                    // system-app list. Marked items from the device and SD card lists never
                    // trigger the warning dialog, whatever their flags. An updated system app
                    // carries both flags, so the nested test counts it only as updated.
                    for (int i = 0; i < system_app_adapter.getCount(); i++) {
                        if (system_app_adapter.marked.get(i)) {
                            packages.add(system_app_adapter.getItem(i));

                            // System Apps
                            if ((system_app_adapter.getItem(i).getPackageInfo().applicationInfo.flags & FLAG_SYSTEM) != 0) {

                                // Updated System Apps
                                if ((system_app_adapter.getItem(i).getPackageInfo().applicationInfo.flags & FLAG_UPDATED_SYSTEM_APP) != 0) {
                                    contains_updated_system_apps = true;
                                } else {
                                    contains_system_apps = true;
                                }
                            }
                        }
                    }

                    // packages joins all three lists, so this one check covers an empty selection
                    // in all of them.
                    if (packages.size() > 0) {
                        GeneralDialog dialog = new GeneralDialog(HomeActivity.this)
                                .setTitle(getString(R.string.warning_str));

                        // only non-system apps are uninstalled here; others count as done
                        final BatchWorker.BatchWorkerInterface generalDialogInterface
                                = new BatchWorker.BatchWorkerInterface() {
                            @Override
                            public BatchWorkerUnitResult onTaskRepeat(List<?> batch_items, int position) {
                                PackageInfo _pkg_info = ((InstalledPackageInfo) batch_items.get(position)).getPackageInfo();

                                if ((_pkg_info.applicationInfo.flags & FLAG_SYSTEM) == 0
                                        && (_pkg_info.applicationInfo.flags & FLAG_UPDATED_SYSTEM_APP) == 0) {

                                    // The package name is appended straight to the command, and
                                    // isSuccessful() of the shell result becomes the unit's
                                    // success flag.
                                    return new BatchWorkerUnitResult(Shell.SU.run("pm uninstall " + _pkg_info.packageName).isSuccessful(), null);
                                }

                                return new BatchWorkerUnitResult(true, null);
                            }

                            @Override
                            public String getCurrentInfoMessage(List<?> batch_items, int position) {
                                return ((InstalledPackageInfo) batch_items.get(position)).getAppName();
                            }

                            @Override
                            public String getCurrentProgressMessage(List<?> batch_items, int position, int total) {
                                // Both numbers are shifted by one. With position 0 and total 4 the
                                // text is "1/5". The uninstall and delete workers in this class
                                // all use this same format.
                                return String.format(Locale.getDefault(), "%d/%d", position + 1, total + 1);
                            }

                            @Override
                            public void onPreWork(List<?> batch_items) {

                            }

                            @Override
                            public void onPostWork(List<BatchWorkerUnitResult> results) {

                            }
                        };

                        // This branch is taken only when no marked system-list item has
                        // FLAG_SYSTEM. It offers just Yes and Cancel and runs
                        // generalDialogInterface. The other branch shows up to three buttons, each
                        // with its own worker.
                        if (!contains_system_apps && !contains_updated_system_apps) {
                            dialog
                                    .setMessage(getString(R.string.sure_to_continue_prompt));

                            // The worker starts only from Yes. Cancel is given no callback.
                            dialog.setPositiveButton(new GeneralDialogButtonData(
                                    getString(R.string.yes_str),
                                    new DialogButtonCallback() {
                                        @Override
                                        public void onButtonAction() {
                                            // Every branch that starts a worker finishes main_mode
                                            // just before the worker is created.
                                            main_mode.finish();
                                            new BatchWorker(
                                                    HomeActivity.this,
                                                    packages,
                                                    getString(R.string.uninstalling_),
                                                    getString(R.string.initializing_str),
                                                    getString(R.string.finalizing_),
                                                    true,
                                                    true,
                                                    generalDialogInterface)
                                                    .start();
                                        }
                                    }));
                            dialog.setNegativeButton(new GeneralDialogButtonData(
                                    getString(R.string.cancel_btn_text),
                                    null));

                            // general_dialog always holds the most recently shown dialog. Each new
                            // dialog in this class overwrites the reference.
                            general_dialog = dialog.show();
                        } else {
                            if (contains_system_apps && contains_updated_system_apps) {
                                // All three message variants share one layout: the lead-in text is
                                // plain, the warnings sit inside a font colour tag, and the reboot
                                // notice is bold. The number of %s must match the number of
                                // getString arguments, because String.format throws when there are
                                // too few.
                                dialog.setMessage(Html.fromHtml(String.format("%s %s<br><br><font color='#D0342C'>%s %s<br><br><b>%s</b></font>",
                                                getString(R.string.your_selection_includes_sys_and_undated_sys_app),
                                                getString(R.string.uninstall_or_uninstall_update_str),
                                                getString(R.string.uninstalling_sys_app_may_left_device_unusable_str),
                                                getString(R.string.uninstalling_update_will_remove_them_from_all_users),
                                                getString(R.string.device_may_reboot_str))
                                        )
                                );
                            } else if (contains_updated_system_apps) {
                                dialog.setMessage(Html.fromHtml(String.format("%s %s<br><br><font color='#D0342C'>%s %s<br><br><b>%s</b></font>",
                                                getString(R.string.selection_includes_updated_sys_apps),
                                                getString(R.string.uninstall_or_uninstall_update_str),
                                                getString(R.string.uninstalling_sys_app_may_left_device_unusable_str),
                                                getString(R.string.uninstalling_update_will_remove_them_from_all_users),
                                                getString(R.string.device_may_reboot_str))
                                        )
                                );
                            } else {
                                dialog.setMessage(Html.fromHtml(String.format("%s<br><br><font color='#D0342C'>%s<br><br><b>%s</b></font>",
                                                getString(R.string.selection_includes_sys_apps_str),
                                                getString(R.string.uninstalling_sys_app_may_left_device_unusable_str),
                                                getString(R.string.device_may_reboot_str))
                                        )
                                );
                            }

                            // The update-only choice is offered only when at least one updated
                            // system app is marked. It takes the negative slot, which is why
                            // Cancel sits in the neutral slot in this dialog.
                            if (contains_updated_system_apps) {
                                dialog.setNegativeButton(new GeneralDialogButtonData(
                                        getString(R.string.uninstall_update_str),
                                        new DialogButtonCallback() {
                                            @Override
                                            public void onButtonAction() {
                                                main_mode.finish();
                                                new BatchWorker(
                                                        HomeActivity.this,
                                                        packages,
                                                        getString(R.string.uninstalling_),
                                                        getString(R.string.initializing_str),
                                                        getString(R.string.finalizing_),
                                                        true,
                                                        true,
                                                        new BatchWorker.BatchWorkerInterface() {
                                                            // In this worker every handled flag combination runs
                                                            // exactly one pm uninstall, updated system apps
                                                            // included. Only the worker behind the positive
                                                            // button runs the command twice.
                                                            @Override
                                                            public BatchWorkerUnitResult onTaskRepeat(List<?> batch_items, int position) {
                                                                PackageInfo _pkg_info = ((InstalledPackageInfo) batch_items.get(position)).getPackageInfo();

                                                                if ((_pkg_info.applicationInfo.flags & FLAG_SYSTEM) == 0
                                                                        && (_pkg_info.applicationInfo.flags & FLAG_UPDATED_SYSTEM_APP) == 0) {

                                                                    return new BatchWorkerUnitResult(Shell.SU.run("pm uninstall " + _pkg_info.packageName).isSuccessful(), null);

                                                                } else if ((_pkg_info.applicationInfo.flags & FLAG_SYSTEM) != 0
                                                                        && (_pkg_info.applicationInfo.flags & FLAG_UPDATED_SYSTEM_APP) == 0) {

                                                                    return new BatchWorkerUnitResult(Shell.SU.run("pm uninstall " + _pkg_info.packageName).isSuccessful(), null);

                                                                } else if ((_pkg_info.applicationInfo.flags & FLAG_SYSTEM) != 0
                                                                        && (_pkg_info.applicationInfo.flags & FLAG_UPDATED_SYSTEM_APP) != 0) {

                                                                    return new BatchWorkerUnitResult(Shell.SU.run("pm uninstall " + _pkg_info.packageName).isSuccessful(), null);
                                                                }

                                                                return new BatchWorkerUnitResult(true, null);
                                                            }

                                                            @Override
                                                            public String getCurrentInfoMessage(List<?> batch_items, int position) {
                                                                return ((InstalledPackageInfo) batch_items.get(position)).getAppName();
                                                            }

                                                            @Override
                                                            public String getCurrentProgressMessage(List<?> batch_items, int position, int total) {
                                                                return String.format(Locale.getDefault(), "%d/%d", position + 1, total + 1);
                                                            }

                                                            @Override
                                                            public void onPreWork(List<?> batch_items) {
                                                            }

                                                            @Override
                                                            public void onPostWork(List<BatchWorkerUnitResult> results) {
                                                            }
                                                        })
                                                        .start();
                                            }
                                        }));
                            }

                            // The positive button (cmi11_title) runs the full uninstall, which
                            // calls pm uninstall twice for updated system apps.
                            dialog.setPositiveButton(new GeneralDialogButtonData(
                                    getString(R.string.cmi11_title),
                                    new DialogButtonCallback() {
                                        @Override
                                        public void onButtonAction() {
                                            main_mode.finish();
                                            new BatchWorker(
                                                    HomeActivity.this,
                                                    packages,
                                                    getString(R.string.uninstalling_),
                                                    getString(R.string.initializing_str),
                                                    getString(R.string.finalizing_),
                                                    true,
                                                    true,
                                                    new BatchWorker.BatchWorkerInterface() {
                                                        // Each of the three flag combinations is tested
                                                        // explicitly. A package with FLAG_UPDATED_SYSTEM_APP
                                                        // but without FLAG_SYSTEM matches none of them, so
                                                        // it is reported as success without any command
                                                        // being run.
                                                        @Override
                                                        public BatchWorkerUnitResult onTaskRepeat(List<?> batch_items, int position) {
                                                            PackageInfo _pkg_info = ((InstalledPackageInfo) batch_items.get(position)).getPackageInfo();

                                                            if ((_pkg_info.applicationInfo.flags & FLAG_SYSTEM) == 0
                                                                    && (_pkg_info.applicationInfo.flags & FLAG_UPDATED_SYSTEM_APP) == 0) {

                                                                return new BatchWorkerUnitResult(Shell.SU.run("pm uninstall " + _pkg_info.packageName).isSuccessful(), null);

                                                            } else if ((_pkg_info.applicationInfo.flags & FLAG_SYSTEM) != 0
                                                                    && (_pkg_info.applicationInfo.flags & FLAG_UPDATED_SYSTEM_APP) == 0) {

                                                                return new BatchWorkerUnitResult(Shell.SU.run("pm uninstall " + _pkg_info.packageName).isSuccessful(), null);

                                                            } else if ((_pkg_info.applicationInfo.flags & FLAG_SYSTEM) != 0
                                                                    && (_pkg_info.applicationInfo.flags & FLAG_UPDATED_SYSTEM_APP) != 0) {

                                                                // For an updated system app the same pm uninstall
                                                                // command runs twice, and the second call acts on
                                                                // the package as the first one left it. The unit
                                                                // counts as success only when both calls succeed.
                                                                // Because && short-circuits, the second call is
                                                                // skipped when the first one fails.
                                                                return new BatchWorkerUnitResult(Shell.SU.run("pm uninstall " + _pkg_info.packageName).isSuccessful()
                                                                        && Shell.SU.run("pm uninstall " + _pkg_info.packageName).isSuccessful(), null);
                                                            }

                                                            return new BatchWorkerUnitResult(true, null);
                                                        }

                                                        @Override
                                                        public String getCurrentInfoMessage(List<?> batch_items, int position) {
                                                            return ((InstalledPackageInfo) batch_items.get(position)).getAppName();
                                                        }

                                                        @Override
                                                        public String getCurrentProgressMessage(List<?> batch_items, int position, int total) {
                                                            return String.format(Locale.getDefault(), "%d/%d", position + 1, total + 1);
                                                        }

                                                        @Override
                                                        public void onPreWork(List<?> batch_items) {
                                                        }

                                                        @Override
                                                        public void onPostWork(List<BatchWorkerUnitResult> results) {
                                                        }
                                                    })
                                                    .start();
                                        }
                                    }));
                            // Cancel is neutral here because the negative slot may already hold
                            // the update-only choice.
                            dialog.setNeutralButton(new GeneralDialogButtonData(
                                    getString(R.string.cancel_btn_text),
                                    null));

                            general_dialog = dialog.show();
                        }
                    } else {
                        Toast.makeText(HomeActivity.this, getString(R.string.no_items_selected_str), Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(HomeActivity.this, getString(R.string.root_required_str), Toast.LENGTH_SHORT).show();
                }

                // ================== Clear Data ================== //
            } else if (item.getItemId() == R.id.msmi9sm1) {
                boolean can_proceed = true;

                // Below Android R this action runs without root; from R on, root is required.
                // msmi10sm1 follows the same rule. msmi9sm2, msmi10sm2, msmi11, msmi12 and msmi13
                // require root on every version.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if (!Shell.SU.available()) {
                        Toast.makeText(getApplicationContext(), R.string.root_required_str, Toast.LENGTH_SHORT).show();
                        can_proceed = false;
                    }
                }

                if (can_proceed) {
                    final List<InstalledPackageInfo> batch_items = getSelectedInstalledAppInfo();

                    if (batch_items.size() > 0) {
                        main_mode.finish();
                        new BatchWorker(HomeActivity.this, batch_items, getString(R.string.clearing_),
                                getString(R.string.initializing_str),
                                getString(R.string.finalizing_), true, true,
                                new BatchWorker.BatchWorkerInterface() {
                                    @Override
                                    public BatchWorkerUnitResult onTaskRepeat(List<?> batch_items, int position) {
                                        // The clear and clean actions pass the same eleven
                                        // booleans and differ only in which positions are true.
                                        // This one sets the 7th. msmi9sm2 sets the 1st and 7th,
                                        // msmi10sm1 the 9th, msmi10sm2 the 3rd and 9th, and msmi11
                                        // the 6th. Keep all five calls at eleven booleans in the
                                        // same order when the signature changes.
                                        clearAppDataImpl(
                                                getApplicationContext(),
                                                ((InstalledPackageInfo) batch_items.get(position)).getPackageInfo(),
                                                false,
                                                false,
                                                false,
                                                false,
                                                false,
                                                false,
                                                true,
                                                false,
                                                false,
                                                false,
                                                false);

                                        return null;
                                    }

                                    @Override
                                    public String getCurrentInfoMessage(List<?> batch_items, int position) {
                                        return null;
                                    }

                                    @Override
                                    public String getCurrentProgressMessage(List<?> batch_items, int position, int total) {
                                        return null;
                                    }

                                    @Override
                                    public void onPreWork(List<?> batch_items) {

                                    }

                                    @Override
                                    public void onPostWork(List<BatchWorkerUnitResult> results) {

                                    }
                                }).start();
                    } else {
                        Toast.makeText(HomeActivity.this, getString(R.string.no_items_selected_str), Toast.LENGTH_SHORT).show();
                    }
                }

            } else if (item.getItemId() == R.id.msmi9sm2) {
                boolean can_proceed = true;

                if (Shell.SU.available()) {
                    can_proceed = true;
                } else {
                    Toast.makeText(getApplicationContext(), R.string.root_required_str, Toast.LENGTH_SHORT).show();
                    can_proceed = false;
                }

                if (can_proceed) {
                    final List<InstalledPackageInfo> batch_items = getSelectedInstalledAppInfo();

                    if (batch_items.size() > 0) {
                        main_mode.finish();
                        new BatchWorker(HomeActivity.this, batch_items, getString(R.string.cleaning_str),
                                getString(R.string.initializing_str),
                                getString(R.string.finalizing_), true, true,
                                new BatchWorker.BatchWorkerInterface() {
                                    @Override
                                    public BatchWorkerUnitResult onTaskRepeat(List<?> batch_items, int position) {
                                        clearAppDataImpl(
                                                getApplicationContext(),
                                                ((InstalledPackageInfo) batch_items.get(position)).getPackageInfo(),
                                                true,
                                                false,
                                                false,
                                                false,
                                                false,
                                                false,
                                                true,
                                                false,
                                                false,
                                                false,
                                                false);

                                        return null;
                                    }

                                    @Override
                                    public String getCurrentInfoMessage(List<?> batch_items, int position) {
                                        return null;
                                    }

                                    @Override
                                    public String getCurrentProgressMessage(List<?> batch_items, int position, int total) {
                                        return null;
                                    }

                                    @Override
                                    public void onPreWork(List<?> batch_items) {

                                    }

                                    @Override
                                    public void onPostWork(List<BatchWorkerUnitResult> results) {

                                    }
                                }).start();
                    } else {
                        Toast.makeText(HomeActivity.this, getString(R.string.no_items_selected_str), Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (item.getItemId() == R.id.msmi10sm1) {
                boolean can_proceed = true;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if (!Shell.SU.available()) {
                        Toast.makeText(getApplicationContext(), R.string.root_required_str, Toast.LENGTH_SHORT).show();
                        can_proceed = false;
                    }
                }

                if (can_proceed) {
                    final List<InstalledPackageInfo> batch_items = getSelectedInstalledAppInfo();
                    if (batch_items.size() > 0) {
                        main_mode.finish();
                        new BatchWorker(HomeActivity.this, batch_items, getString(R.string.cleaning_str),
                                getString(R.string.initializing_str),
                                getString(R.string.finalizing_), true, true,
                                new BatchWorker.BatchWorkerInterface() {
                                    @Override
                                    public BatchWorkerUnitResult onTaskRepeat(List<?> batch_items, int position) {
                                        clearAppDataImpl(
                                                getApplicationContext(),
                                                ((InstalledPackageInfo) batch_items.get(position)).getPackageInfo(),
                                                false,
                                                false,
                                                false,
                                                false,
                                                false,
                                                false,
                                                false,
                                                false,
                                                true,
                                                false,
                                                false);

                                        return null;
                                    }

                                    @Override
                                    public String getCurrentInfoMessage(List<?> batch_items, int position) {
                                        return null;
                                    }

                                    @Override
                                    public String getCurrentProgressMessage(List<?> batch_items, int position, int total) {
                                        return null;
                                    }

                                    @Override
                                    public void onPreWork(List<?> batch_items) {

                                    }

                                    @Override
                                    public void onPostWork(List<BatchWorkerUnitResult> results) {

                                    }
                                }).start();
                    } else {
                        Toast.makeText(HomeActivity.this, getString(R.string.no_items_selected_str), Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (item.getItemId() == R.id.msmi10sm2) {
                boolean can_proceed = true;
                if (Shell.SU.available()) {
                    can_proceed = true;
                } else {
                    Toast.makeText(getApplicationContext(), R.string.root_required_str, Toast.LENGTH_SHORT).show();
                    can_proceed = false;
                }

                if (can_proceed) {
                    final List<InstalledPackageInfo> batch_items = getSelectedInstalledAppInfo();

                    if (batch_items.size() > 0) {
                        main_mode.finish();
                        new BatchWorker(HomeActivity.this, batch_items, getString(R.string.cleaning_str),
                                getString(R.string.initializing_str),
                                getString(R.string.finalizing_), true, true,
                                new BatchWorker.BatchWorkerInterface() {
                                    @Override
                                    public BatchWorkerUnitResult onTaskRepeat(List<?> batch_items, int position) {
                                        clearAppDataImpl(
                                                getApplicationContext(),
                                                ((InstalledPackageInfo) batch_items.get(position)).getPackageInfo(),
                                                false,
                                                false,
                                                true,
                                                false,
                                                false,
                                                false,
                                                false,
                                                false,
                                                true,
                                                false,
                                                false);

                                        return null;
                                    }

                                    @Override
                                    public String getCurrentInfoMessage(List<?> batch_items, int position) {
                                        return null;
                                    }

                                    @Override
                                    public String getCurrentProgressMessage(List<?> batch_items, int position, int total) {
                                        return null;
                                    }

                                    @Override
                                    public void onPreWork(List<?> batch_items) {

                                    }

                                    @Override
                                    public void onPostWork(List<BatchWorkerUnitResult> results) {

                                    }
                                }).start();
                    } else {
                        Toast.makeText(HomeActivity.this, getString(R.string.no_items_selected_str), Toast.LENGTH_SHORT).show();
                    }
                }


            } else if (item.getItemId() == R.id.msmi11) {
                boolean can_proceed = true;
                if (Shell.SU.available()) {
                    can_proceed = true;
                } else {
                    Toast.makeText(getApplicationContext(), R.string.root_required_str, Toast.LENGTH_SHORT).show();
                    can_proceed = false;
                }

                if (can_proceed) {
                    final List<InstalledPackageInfo> batch_items = getSelectedInstalledAppInfo();

                    if (batch_items.size() > 0) {
                        main_mode.finish();
                        new BatchWorker(HomeActivity.this, batch_items, getString(R.string.cleaning_str),
                                getString(R.string.initializing_str),
                                getString(R.string.finalizing_), true, true,
                                new BatchWorker.BatchWorkerInterface() {
                                    @Override
                                    public BatchWorkerUnitResult onTaskRepeat(List<?> batch_items, int position) {
                                        clearAppDataImpl(
                                                getApplicationContext(),
                                                ((InstalledPackageInfo) batch_items.get(position)).getPackageInfo(),
                                                false,
                                                false,
                                                false,
                                                false,
                                                false,
                                                true,
                                                false,
                                                false,
                                                false,
                                                false,
                                                false);

                                        return null;
                                    }

                                    @Override
                                    public String getCurrentInfoMessage(List<?> batch_items, int position) {
                                        return null;
                                    }

                                    @Override
                                    public String getCurrentProgressMessage(List<?> batch_items, int position, int total) {
                                        return null;
                                    }

                                    @Override
                                    public void onPreWork(List<?> batch_items) {

                                    }

                                    @Override
                                    public void onPostWork(List<BatchWorkerUnitResult> results) {

                                    }
                                }).start();
                    } else {
                        Toast.makeText(HomeActivity.this, getString(R.string.no_items_selected_str), Toast.LENGTH_SHORT).show();
                    }
                }

                // Disable / Enable
            } else if (item.getItemId() == R.id.msmi12) {
                boolean can_proceed = true;
                if (Shell.SU.available()) {
                    can_proceed = true;
                } else {
                    Toast.makeText(getApplicationContext(), R.string.root_required_str, Toast.LENGTH_SHORT).show();
                    can_proceed = false;
                }

                if (can_proceed) {
                    final List<InstalledPackageInfo> batch_items = getSelectedInstalledAppInfo();

                    if (batch_items.size() > 0) {
                        main_mode.finish();
                        new BatchWorker(HomeActivity.this, batch_items, getString(R.string.processing_),
                                getString(R.string.initializing_str),
                                getString(R.string.finalizing_), true, true,
                                new BatchWorker.BatchWorkerInterface() {
                                    @Override
                                    public BatchWorkerUnitResult onTaskRepeat(List<?> batch_items, int position) {
                                        // msmi12 and msmi13 differ only in the boolean passed
                                        // here: false for msmi12, true for msmi13.
                                        changeAppEnabledStateImpl(
                                                ((InstalledPackageInfo) batch_items.get(position)).getPackageInfo(),
                                                false);
                                        return null;
                                    }

                                    @Override
                                    public String getCurrentInfoMessage(List<?> batch_items, int position) {
                                        return null;
                                    }

                                    @Override
                                    public String getCurrentProgressMessage(List<?> batch_items, int position, int total) {
                                        return null;
                                    }

                                    @Override
                                    public void onPreWork(List<?> batch_items) {

                                    }

                                    @Override
                                    public void onPostWork(List<BatchWorkerUnitResult> results) {

                                    }
                                }).start();
                    } else {
                        Toast.makeText(HomeActivity.this, getString(R.string.no_items_selected_str), Toast.LENGTH_SHORT).show();
                    }
                }

            } else if (item.getItemId() == R.id.msmi13) {
                boolean can_proceed = true;
                if (Shell.SU.available()) {
                    can_proceed = true;
                } else {
                    Toast.makeText(getApplicationContext(), R.string.root_required_str, Toast.LENGTH_SHORT).show();
                    can_proceed = false;
                }

                if (can_proceed) {
                    final List<InstalledPackageInfo> batch_items = getSelectedInstalledAppInfo();

                    if (batch_items.size() > 0) {
                        main_mode.finish();
                        new BatchWorker(HomeActivity.this, batch_items, getString(R.string.processing_),
                                getString(R.string.initializing_str),
                                getString(R.string.finalizing_), true, true,
                                new BatchWorker.BatchWorkerInterface() {
                                    @Override
                                    public BatchWorkerUnitResult onTaskRepeat(List<?> batch_items, int position) {
                                        changeAppEnabledStateImpl(
                                                ((InstalledPackageInfo) batch_items.get(position)).getPackageInfo(),
                                                true);
                                        return null;
                                    }

                                    @Override
                                    public String getCurrentInfoMessage(List<?> batch_items, int position) {
                                        return null;
                                    }

                                    @Override
                                    public String getCurrentProgressMessage(List<?> batch_items, int position, int total) {
                                        return null;
                                    }

                                    @Override
                                    public void onPreWork(List<?> batch_items) {

                                    }

                                    @Override
                                    public void onPostWork(List<BatchWorkerUnitResult> results) {

                                    }
                                }).start();
                    } else {
                        Toast.makeText(HomeActivity.this, getString(R.string.no_items_selected_str), Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (item.getItemId() == R.id.bmsmi7) { // restore
                // Restore needs root on every Android version.
                if (Shell.SU.available()) {
                    final ArrayList<SourceContainer> installers = new ArrayList<>(0);
                    for (int ii = 0; ii < installerAdapter.getCount(); ii++) {
                        if (installerAdapter.marked.get(ii)) {
                            installers.add(installerAdapter.getItem(ii));
                        }
                    }

                    final ArrayList<DataPackContainer> ext_bundles = new ArrayList<>(0);
                    for (int ii = 0; ii < extDataBundleAdapter.getCount(); ii++) {
                        if (extDataBundleAdapter.marked.get(ii)) {
                            ext_bundles.add(extDataBundleAdapter.getItem(ii));
                        }
                    }

                    final ArrayList<DataPackContainer> full_bundles = new ArrayList<>(0);
                    for (int ii = 0; ii < fullDataBundleAdapter.getCount(); ii++) {
                        if (fullDataBundleAdapter.marked.get(ii)) {
                            full_bundles.add(fullDataBundleAdapter.getItem(ii));
                        }
                    }


                    // Only one backup kind can be restored at a time: installers alone, external
                    // packs alone, or full packs alone. Any mix falls through to the error dialog
                    // at the end.
                    if (installers.size() == 0 && ext_bundles.size() == 0 && full_bundles.size() == 0) {
                        Toast.makeText(HomeActivity.this, getString(R.string.no_items_selected_str), Toast.LENGTH_LONG).show();

                    } else if (installers.size() > 0 && ext_bundles.size() == 0 && full_bundles.size() == 0) {
                        main_mode.finish();
                        // Installers go straight to batch install without the option sheet.
                        batchInstallWithUi(installers);

                    } else if (installers.size() == 0 && ext_bundles.size() > 0 && full_bundles.size() == 0) {
                        // main_mode is finished only inside the listener. Closing the sheet
                        // without picking an option leaves the action mode and its marks in place.
                        bottomSheetMenu = new BottomSheetMenu(HomeActivity.this,
                                new BottomSheetMenuListener() {
                                    @Override
                                    public void onMenuItemSelected(MenuItem menuItem) {
                                        if (menuItem.getItemId() == R.id.bmsmi7sm1) { // install and Restore

                                            main_mode.finish();
                                            // The boolean pairs (true, true), (true, false) and
                                            // (false, true) go with bmsmi7sm1, bmsmi7sm2 and
                                            // bmsmi7sm3. The full-pack sheet below uses the same
                                            // pairs and menu ids.
                                            batchInstallAndRestoreDataWithUi(ext_bundles, true, true);

                                        } else if (menuItem.getItemId() == R.id.bmsmi7sm2) { // install only

                                            main_mode.finish();
                                            batchInstallAndRestoreDataWithUi(ext_bundles, true, false);

                                        } else if (menuItem.getItemId() == R.id.bmsmi7sm3) { // Restore only

                                            main_mode.finish();
                                            batchInstallAndRestoreDataWithUi(ext_bundles, false, true);

                                        }
                                    }
                                }, null, null, null,
                                R.menu.data_package_restore_options_menu,
                                attributeResolver.getColor(R.attr.list_bg_color),
                                0,
                                attributeResolver.getColor(R.attr.primary_text_color),
                                attributeResolver.getColor(R.attr.secondary_text_color),
                                attributeResolver.getColor(R.attr.accent_color_ref),
                                attributeResolver.getColor(R.attr.accent_color_ref)
                        );

                        bottomSheetMenu.show();

                    } else if (installers.size() == 0 && ext_bundles.size() == 0 && full_bundles.size() > 0) {
                        bottomSheetMenu = new BottomSheetMenu(HomeActivity.this, new BottomSheetMenuListener() {
                            @Override
                            public void onMenuItemSelected(MenuItem menuItem) {
                                if (menuItem.getItemId() == R.id.bmsmi7sm1) {

                                    main_mode.finish();
                                    batchInstallAndRestoreDataWithUi(full_bundles, true, true);

                                } else if (menuItem.getItemId() == R.id.bmsmi7sm2) {

                                    main_mode.finish();
                                    batchInstallAndRestoreDataWithUi(full_bundles, true, false);

                                } else if (menuItem.getItemId() == R.id.bmsmi7sm3) {

                                    main_mode.finish();
                                    batchInstallAndRestoreDataWithUi(full_bundles, false, true);

                                }
                            }
                        },
                                null, null, null, R.menu.data_package_restore_options_menu,
                                attributeResolver.getColor(R.attr.list_bg_color),
                                0,
                                attributeResolver.getColor(R.attr.primary_text_color),
                                attributeResolver.getColor(R.attr.secondary_text_color),
                                attributeResolver.getColor(R.attr.accent_color_ref),
                                attributeResolver.getColor(R.attr.accent_color_ref));

                        bottomSheetMenu.show();

                    } else {
                        // The error dialog does not finish the action mode, so the selection can
                        // be changed and restore tried again.
                        general_dialog = new GeneralDialog(HomeActivity.this, getString(R.string.err_str),
                                getString(R.string.restore_one_type_backup_str), null, true,
                                new GeneralDialogButtonData(
                                        getString(R.string.close), null),
                                null,
                                null
                        ).show();
                    }
                } else {
                    Toast.makeText(HomeActivity.this, getString(R.string.root_required_str), Toast.LENGTH_SHORT).show();
                }


                // share
            } else if (item.getItemId() == R.id.bmsmi1) { // side load
                // Backup file shares take the URIs from getSelectedBackupFileUris and pass no
                // format argument, unlike installer shares.
                sendMultipleBackupFiles(
                        getSelectedBackupFileUris(),
                        null,
                        "*/*",
                        getString(R.string.Share_Using),
                        getString(R.string.no_sharable_medium_available));

            } else if (item.getItemId() == R.id.bmsmi2sm2) { // cloud gdrive
                sendMultipleBackupFiles(
                        getSelectedBackupFileUris(),
                        "com.google.android.apps.docs",
                        "*/*",
                        null,
                        String.format(getString(R.string._app_not_installed),
                                getString(R.string.cloud_gdrive)));

            } else if (item.getItemId() == R.id.bmsmi2sm3) { // cloud dropbox
                sendMultipleBackupFiles(
                        getSelectedBackupFileUris(),
                        "com.dropbox.android",
                        "*/*",
                        null,
                        String.format(getString(R.string._app_not_installed),
                                getString(R.string.cloud_dropbox)));

            } else if (item.getItemId() == R.id.bmsmi2sm4) { // cloud onedrive
                sendMultipleBackupFiles(
                        getSelectedBackupFileUris(),
                        "com.microsoft.skydrive",
                        "*/*",
                        null,
                        String.format(getString(R.string._app_not_installed),
                                getString(R.string.cloud_onedrive)));

            } else if (item.getItemId() == R.id.bmsmi2sm5) { // cloud mega
                sendMultipleBackupFiles(
                        getSelectedBackupFileUris(),
                        "mega.privacy.android.app",
                        "*/*",
                        null,
                        String.format(getString(R.string._app_not_installed),
                                getString(R.string.cloud_mega)));

            } else if (item.getItemId() == R.id.bmsmi2sm6) { // cloud yandex
                sendMultipleBackupFiles(
                        getSelectedBackupFileUris(),
                        "ru.yandex.disk",
                        "*/*",
                        null,
                        String.format(getString(R.string._app_not_installed),
                                getString(R.string.cloud_yandex)));

            } else if (item.getItemId() == R.id.bmsmi2sm7) { // cloud Others
                sendMultipleBackupFiles(
                        getSelectedBackupFileUris(),
                        null,
                        "*/*",
                        getString(R.string.select_a_cloud_service),
                        getString(R.string.cloud_services_unavailable));

                // delete
            } else if (item.getItemId() == R.id.bmsmi3) {

                // items is a List<Object> because installers and data packs go into one batch. The
                // worker tells them apart with instanceof.
                final List<Object> items = new ArrayList<>(0);

                for (int ii = 0; ii < installerAdapter.getCount(); ii++) {
                    if (installerAdapter.marked.get(ii)) {
                        items.add(installerAdapter.getItem(ii));
                    }
                }

                for (int ii = 0; ii < extDataBundleAdapter.getCount(); ii++) {
                    if (extDataBundleAdapter.marked.get(ii)) {
                        items.add(extDataBundleAdapter.getItem(ii));
                    }
                }

                for (int ii = 0; ii < fullDataBundleAdapter.getCount(); ii++) {
                    if (fullDataBundleAdapter.marked.get(ii)) {
                        items.add(fullDataBundleAdapter.getItem(ii));
                    }
                }

                // The empty case is handled before the confirmation, so the worker always receives
                // at least one item.
                if (items.size() == 0) {
                    Toast.makeText(HomeActivity.this, getString(R.string.no_items_selected_str), Toast.LENGTH_SHORT).show();
                } else {
                    general_dialog = new GeneralDialog(HomeActivity.this, getString(R.string.warning_str),
                            getString(R.string.sure_to_continue_prompt),
                            null,
                            true,
                            new GeneralDialogButtonData(getString(R.string.yes_str),
                                    new DialogButtonCallback() {
                                        @Override
                                        public void onButtonAction() {
                                            // The worker starts only after Yes. items was
                                            // collected before the dialog opened, so marks changed
                                            // while it is open do not alter the batch.
                                            main_mode.finish();
                                            new BatchWorker(HomeActivity.this, items, getString(R.string.deleting_),
                                                    getString(R.string.initializing_str),
                                                    getString(R.string.finalizing_), true, true,
                                                    new BatchWorker.BatchWorkerInterface() {
                                                        @Override
                                                        public BatchWorkerUnitResult onTaskRepeat(List<?> batch_items, int position) {
                                                            if (batch_items.get(position) instanceof SourceContainer) {
                                                                final SourceContainer current = (SourceContainer) batch_items.get(position);
                                                                // The database entry and the list row are removed
                                                                // only after the file delete succeeds. A failed
                                                                // delete leaves both in place and still returns
                                                                // null, the same as a success.
                                                                if (current.getSrc().delete()) {
                                                                    RunTimeDataStorage.installer_backup_database.removeDatabaseEntry(current.getPackageName(), current.getVersionCode());
                                                                    // Adapter changes are posted with runOnUiThread, so
                                                                    // they reach the UI thread whichever thread calls
                                                                    // onTaskRepeat. current is final so the Runnable can
                                                                    // capture it.
                                                                    runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            installerAdapter.remove(current);
                                                                        }
                                                                    });
                                                                }
                                                            } else if (batch_items.get(position) instanceof DataPackContainer) {
                                                                final DataPackContainer current = (DataPackContainer) batch_items.get(position);
                                                                if (current.getSrc().delete()) {

                                                                    // The switch has no default. A data pack of any
                                                                    // other type has its file deleted but keeps its
                                                                    // database entry and its list row.
                                                                    switch (current.getDataPackType()) {

                                                                        case TYPE_EXTERNAL_DATA:
                                                                            RunTimeDataStorage.ext_data_backup_database.removeDatabaseEntry(current.getPackageName(), current.containsInstaller() ? current.getVersionCode() : 0);

                                                                            runOnUiThread(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    extDataBundleAdapter.remove(current);
                                                                                }
                                                                            });

                                                                            break;

                                                                        case TYPE_FULL_DATA:
                                                                            RunTimeDataStorage.full_data_backup_database.removeDatabaseEntry(current.getPackageName(), current.containsInstaller() ? current.getVersionCode() : 0);

                                                                            runOnUiThread(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    fullDataBundleAdapter.remove(current);
                                                                                }
                                                                            });

                                                                            break;
                                                                    }
                                                                }
                                                            }
                                                            return null;
                                                        }

                                                        @Override
                                                        public String getCurrentInfoMessage(List<?> batch_items, int position) {
                                                            if (batch_items.get(position) instanceof SourceContainer) {
                                                                return ((SourceContainer) batch_items.get(position)).getSrc().getName();
                                                            } else if (batch_items.get(position) instanceof DataPackContainer) {
                                                                return ((DataPackContainer) batch_items.get(position)).getSrc().getName();
                                                            }

                                                            // The items list for deletion holds only
                                                            // SourceContainer and DataPackContainer objects, so
                                                            // this cast runs only if some other type is added to
                                                            // items. Any such type other than
                                                            // CallLogBackupPackContainer would throw
                                                            // ClassCastException here.
                                                            return ((CallLogBackupPackContainer) batch_items.get(position)).getSrc().getName();
                                                        }

                                                        @Override
                                                        public String getCurrentProgressMessage(List<?> batch_items, int position, int total) {
                                                            // Same shifted numbering as the uninstall workers:
                                                            // position 2 with total 4 reads "3/5".
                                                            return String.format(Locale.getDefault(), "%d/%d", position + 1, total + 1);
                                                        }

                                                        @Override
                                                        public void onPreWork(List<?> batch_items) {

                                                        }

                                                        @Override
                                                        public void onPostWork(List<BatchWorkerUnitResult> results) {

                                                        }
                                                    }).start();
                                        }
                                    }),
                            new GeneralDialogButtonData(getString(R.string.cancel_btn_text),
                                    null),
                            null).show();
                }
            }

            // Returns true for every id, including ids no branch above handles, so the click
            // always counts as handled.
            return true;
        }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode)
    {
        home_drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        // Only 0 to 2 count as the app side here. updateActionModeUi tests only below 3, so a
        // negative position lands on different sides in the two methods.
        if(selected_tab_pos <3 && selected_tab_pos >= 0)
        {
            app_location.getTabAt(3).view.setVisibility(View.VISIBLE);
            toggleInnerDeviceSelections(false);
            toggleInnerSdCardSelections(false);
            toggleInnerSystemSelections(false);
        }
        else
        {
            app_location.getTabAt(0).view.setVisibility(View.VISIBLE);
            app_location.getTabAt(1).view.setVisibility(View.VISIBLE);
            app_location.getTabAt(2).view.setVisibility(View.VISIBLE);

            toggleAPKSelections(false);
            toggleExtBundleSelections(false);
            toggleBundleSelections(false);
        }

        multichoice_actionmode=null;
    }

    /**
     * Finishing the mode triggers onDestroyActionMode, which clears every marked map. Callers must
     * collect the selection before calling this.
     */
    private void finish()
    {
        main_mode.finish();
    }

    /**
     * With apply_select set, every row of the visible list is marked or all marks are cleared. The
     * title and the select-all box are refreshed either way.
     */
    public void updateActionModeUi(boolean apply_select,boolean act_select_status)
    {
        if(selected_tab_pos <3)
        {
            switch (app_location.getSelectedTabPosition())
            {
                case 0:
                    if(apply_select)
                    {
                        toggleInnerDeviceSelections(act_select_status);
                    }
                    // Plural form only above one, so 0 shows as "0 item", 1 as "1 item" and 2 as
                    // "2 items".
                    setTitle(String.format(Locale.getDefault(),"%d %s", device_app_adapter.marked.size(), device_app_adapter.marked.size() > 1 ? getString(R.string.items_STR) : getString(R.string.item_STR)));
                    // The box is checked only when the list is non-empty and every row is marked.
                    // With 5 rows, 5 marks check it, 4 do not, and an empty list never does.
                    changeSelectionState(device_app_adapter.marked.size() != 0 && device_app_adapter.marked.size() == device_app_adapter.getCount());
                    break;
                case 1:
                    if(apply_select)
                    {
                        toggleInnerSdCardSelections(act_select_status);
                    }
                    setTitle(String.format(Locale.getDefault(),"%d %s", sd_card_app_adapter.marked.size(), sd_card_app_adapter.marked.size() > 1 ? getString(R.string.items_STR) : getString(R.string.item_STR)));
                    changeSelectionState(sd_card_app_adapter.marked.size() != 0 && sd_card_app_adapter.marked.size() == sd_card_app_adapter.getCount());
                    break;
                case 2:
                    if(apply_select)
                    {
                        toggleInnerSystemSelections(act_select_status);
                    }
                    setTitle(String.format(Locale.getDefault(),"%d %s", system_app_adapter.marked.size(), system_app_adapter.marked.size() > 1 ? getString(R.string.items_STR) : getString(R.string.item_STR)));
                    changeSelectionState(system_app_adapter.marked.size() != 0 && system_app_adapter.marked.size() == system_app_adapter.getCount());
                    break;
            }
        }
        else
        {
            switch (backup_type_tab.getSelectedTabPosition())
            {
                case 0:
                    if(apply_select)
                    {
                        toggleAPKSelections(act_select_status);
                    }
                    setTitle(String.format(Locale.getDefault(),"%d %s", installerAdapter.marked.size(), installerAdapter.marked.size() > 1 ? getString(R.string.items_STR) : getString(R.string.item_STR)));
                    changeSelectionState(installerAdapter.marked.size() != 0 && installerAdapter.marked.size() == installerAdapter.getCount());
                    break;
                case 1:
                    if(apply_select)
                    {
                        toggleExtBundleSelections(act_select_status);
                    }
                    setTitle(String.format(Locale.getDefault(),"%d %s", extDataBundleAdapter.marked.size(), extDataBundleAdapter.marked.size() > 1 ? getString(R.string.items_STR) : getString(R.string.item_STR)));
                    changeSelectionState(extDataBundleAdapter.marked.size() != 0 && extDataBundleAdapter.marked.size() == extDataBundleAdapter.getCount());
                    break;
                case 2:
                    if(apply_select)
                    {
                        toggleBundleSelections(act_select_status);
                    }
                    setTitle(String.format(Locale.getDefault(),"%d %s", fullDataBundleAdapter.marked.size(), fullDataBundleAdapter.marked.size() > 1 ? getString(R.string.items_STR) : getString(R.string.item_STR)));
                    changeSelectionState(fullDataBundleAdapter.marked.size() != 0 && fullDataBundleAdapter.marked.size() == fullDataBundleAdapter.getCount());
                    break;
            }
        }
    }

    private void setTitle(String title)
    {
        title_txt_view.setText(title);
    }

    private void changeSelectionState(boolean checked_state)
    {
        selection_status_box.setChecked(checked_state);
    }

    /**
     * Selecting marks each index from 0 to getCount()-1. Deselecting clears the whole map rather
     * than writing false entries. The adapter is then redrawn so row check states follow.
     */
    private void toggleInnerDeviceSelections(boolean select_status)
    {
        if(select_status)
        {
            for(int i=0; i< device_app_adapter.getCount(); i++)
            {
                device_app_adapter.marked.put(i, true);
            }
        }
        else
        {
            device_app_adapter.marked.clear();
        }
        device_app_adapter.notifyDataSetChanged();
    }

    private void toggleInnerSdCardSelections(boolean select_status)
    {
        if(select_status)
        {
            for(int i = 0; i< sd_card_app_adapter.getCount(); i++)
            {
                sd_card_app_adapter.marked.put(i, true);
            }
        }
        else
        {
            sd_card_app_adapter.marked.clear();
        }
        sd_card_app_adapter.notifyDataSetChanged();
    }

    private void toggleInnerSystemSelections(boolean select_status)
    {
        if(select_status)
        {
            for(int i = 0; i< system_app_adapter.getCount(); i++)
            {
                system_app_adapter.marked.put(i, true);
            }
        }
        else
        {
            system_app_adapter.marked.clear();
        }
        system_app_adapter.notifyDataSetChanged();
    }

    private void toggleAPKSelections(boolean select_status)
    {
        if(select_status)
        {
            for(int i=0; i< installerAdapter.getCount(); i++)
            {
                installerAdapter.marked.put(i, true);
            }
        }
        else
        {
            installerAdapter.marked.clear();
        }
        installerAdapter.notifyDataSetChanged();
    }

    private void toggleBundleSelections(boolean select_status)
    {
        if(select_status)
        {
            for(int i=0; i< fullDataBundleAdapter.getCount(); i++)
            {
                fullDataBundleAdapter.marked.put(i, true);
            }
        }
        else
        {
            fullDataBundleAdapter.marked.clear();
        }
        fullDataBundleAdapter.notifyDataSetChanged();
    }

    private void toggleExtBundleSelections(boolean select_status)
    {
        if(select_status)
        {
            for(int i=0; i< extDataBundleAdapter.getCount(); i++)
            {
                extDataBundleAdapter.marked.put(i, true);
            }
        }
        else
        {
            extDataBundleAdapter.marked.clear();
        }
        extDataBundleAdapter.notifyDataSetChanged();
    }

    /**
     * Gathers marks from all three app lists, not just the visible tab, in device, SD card, system
     * order. The lists are always walked in that order, whatever the order of marking.
     */
    public List<InstalledPackageInfo> getSelectedInstalledAppInfo()
    {
        List<InstalledPackageInfo> selected_package_info=new ArrayList<>(0);

        for(int i=0; i< device_app_adapter.getCount(); i++)
        {
            if(device_app_adapter.marked.get(i))
            {
                selected_package_info.add(device_app_adapter.getItem(i));
            }
        }

        for(int i=0; i< sd_card_app_adapter.getCount(); i++)
        {
            if(sd_card_app_adapter.marked.get(i))
            {
                selected_package_info.add(sd_card_app_adapter.getItem(i));
            }
        }

        for(int i=0; i< system_app_adapter.getCount(); i++)
        {
            if(system_app_adapter.marked.get(i))
            {
                selected_package_info.add(system_app_adapter.getItem(i));
            }
        }

        return selected_package_info;
    }

    /**
     * Gathers URIs of the marked backup files from all three backup lists, in APK, external
     * bundle, full bundle order. This differs from the order of the sub-tabs.
     */
    private ArrayList<Uri> getSelectedBackupFileUris()
    {
        ArrayList<Uri> uris=new ArrayList<>(0);
        for (int i=0; i < installerAdapter.getCount(); i++)
        {
            if(installerAdapter.marked.get(i))
            {
                uris.add(installerAdapter.getItem(i).getSrc().getUri());
            }
        }
        for (int i=0; i < extDataBundleAdapter.getCount(); i++)
        {
            if(extDataBundleAdapter.marked.get(i))
            {
                uris.add(extDataBundleAdapter.getItem(i).getSrc().getUri());
            }
        }
        for (int i=0; i < fullDataBundleAdapter.getCount(); i++)
        {
            if(fullDataBundleAdapter.marked.get(i))
            {
                uris.add(fullDataBundleAdapter.getItem(i).getSrc().getUri());
            }
        }
       return uris;
    }

    /**
     * Does nothing but toast when the list is empty. Otherwise the action mode ends first, then
     * every package is processed by one BatchWorker.
     */
    private void backupMultipleInstallers(final List<InstalledPackageInfo> package_infos)
    {
        if(package_infos.size() > 0)
        {
            finish();
            new BatchWorker(HomeActivity.this, package_infos, getString(R.string.backing_up), getString(R.string.initializing_str), getString(R.string.finalizing_), true, true, new BatchWorker.BatchWorkerInterface()
            {

                @Override
                public void onPreWork(List<?> payload) {}

                @Override
                public BatchWorkerUnitResult onTaskRepeat(List<?> payload, int pos)
                {
                    return new BatchWorkerUnitResult(backupInstaller((InstalledPackageInfo) payload.get(pos), 0, false), null);
                }

                @Override
                public void onPostWork(List<BatchWorkerUnitResult> results) {}

                @Override
                public String getCurrentInfoMessage(List<?> payload, int pos) {return ((InstalledPackageInfo) payload.get(pos)).getAppName();}

                // Both values are shown one-based, so pos 0 with max 2 prints "1/3".
                @Override
                public String getCurrentProgressMessage(List<?> payload, int pos, int max) {return String.format(Locale.getDefault(),"%d/%d", pos+1,max+1);}
            }).start();
        }
        else
        {
            Toast.makeText(HomeActivity.this, getString(R.string.no_items_selected_str), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The root check comes before the empty check. Without root, only the root toast appears, even
     * when nothing is selected.
     */
    private void backupMultipleDataPacks(final List<InstalledPackageInfo> package_infos, final boolean external)
    {
        boolean can_backup_data=true;
        // Root is needed unless only external data is backed up below API 30
        if(external && Build.VERSION.SDK_INT < 30)
        {
            can_backup_data=true;
        }
        else if(!Shell.SU.available())
        {
            can_backup_data=false;
            // Uses the application context, unlike the other toasts here, which use the activity.
            Toast.makeText(getApplicationContext(), R.string.root_required_str,Toast.LENGTH_SHORT).show();
        }

        if(can_backup_data)
        {
            if(package_infos.size() > 0)
            {
                // The payload list is already built, so clearing the marks in finish() does not
                // change what is backed up.
                finish();
                new BatchWorker(HomeActivity.this, package_infos, getString(R.string.backing_up), getString(R.string.initializing_str), getString(R.string.finalizing_), true, true, new BatchWorker.BatchWorkerInterface()
                {

                    @Override
                    public void onPreWork(List<?> payload) {}

                    @Override
                    public BatchWorkerUnitResult onTaskRepeat(List<?> payload, int pos)
                    {
                        return new BatchWorkerUnitResult(backupDataPack((InstalledPackageInfo) payload.get(pos), external, false), null);
                    }

                    @Override
                    public void onPostWork(List<BatchWorkerUnitResult> results) {}

                    @Override
                    public String getCurrentInfoMessage(List<?> payload, int pos) {return ((InstalledPackageInfo) payload.get(pos)).getAppName();}

                    @Override
                    public String getCurrentProgressMessage(List<?> payload, int pos, int max) {return String.format(Locale.getDefault(),"%d/%d", pos+1,max+1);}
                }).start();
            }
            else
            {
                // The empty-selection toast is posted to the UI thread. The other branches show
                // their toasts directly.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run() {
                        Toast.makeText(HomeActivity.this, getString(R.string.no_items_selected_str), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * The selection is sent only if package_str is null or names an installed app. Otherwise
     * error_msg_str is shown and the action mode stays open.
     */
    private void sendMultipleInstallers(List<InstalledPackageInfo> package_infos, String package_str, String mime_str, String chooser_title_str, String error_msg_str, int app_share_type)
    {
        if(package_infos.size() > 0)
        {
            PackageInfo packageInfo = null;
            try
            {
                packageInfo = packageManager.getPackageInfo(package_str, 0);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                // A null package means any receiving app may be used
                if(package_str == null || packageInfo != null)
                {
                    finish();
                    sendInstallers(package_infos, package_str, mime_str, chooser_title_str, error_msg_str, app_share_type);
                }
                else
                {
                    Toast.makeText(HomeActivity.this, error_msg_str, Toast.LENGTH_SHORT).show();
                }
            }
        }
        else
        {
            Toast.makeText(HomeActivity.this, R.string.no_items_selected_str, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same target check as sendMultipleInstallers, with the root rule of backupMultipleDataPacks
     * applied first. Without root it returns after the toast and leaves selection mode open.
     */
    private void sendMultipleDataPacks(List<InstalledPackageInfo> package_infos, String package_str, String mime_str, String chooser_title_str, String error_msg_str, boolean external)
    {
        boolean can_send_data=true;
        // Root is needed unless only external data is sent below API 30
        if(external && Build.VERSION.SDK_INT < 30)
        {
            can_send_data=true;
        }
        else if(!Shell.SU.available())
        {
            can_send_data=false;
            Toast.makeText(getApplicationContext(), R.string.root_required_str,Toast.LENGTH_SHORT).show();
        }

        if(can_send_data)
        {
            if(package_infos.size() > 0)
            {
                PackageInfo packageInfo = null;
                try
                {
                    packageInfo = packageManager.getPackageInfo(package_str, 0);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    if(package_str == null || packageInfo != null)
                    {
                        finish();
                        sendDataPackages(package_infos, package_str, mime_str, chooser_title_str, error_msg_str, external);
                    }
                    else
                    {
                        Toast.makeText(HomeActivity.this, error_msg_str, Toast.LENGTH_SHORT).show();
                    }
                }
            }
            else
            {
                Toast.makeText(HomeActivity.this, R.string.no_items_selected_str, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Backup files are sent with no root check, only the empty-list and target-app checks.
     */
    private void sendMultipleBackupFiles(ArrayList<Uri> backup_file_uris, String package_str, String mime_str, String chooser_title_str, String error_msg_str)
    {
        if(backup_file_uris.size() > 0)
        {
            PackageInfo packageInfo = null;
            try
            {
                packageInfo = packageManager.getPackageInfo(package_str, 0);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                if(package_str == null || packageInfo != null)
                {
                    finish();
                    requestToSend(backup_file_uris, package_str, mime_str, chooser_title_str, error_msg_str);
                }
                else
                {
                    Toast.makeText(HomeActivity.this, error_msg_str, Toast.LENGTH_SHORT).show();
                }
            }
        }
        else
        {
            Toast.makeText(HomeActivity.this, R.string.no_items_selected_str, Toast.LENGTH_SHORT).show();
        }
    }
    }

    // Keeps the app list in sync with package install, update and removal broadcasts.
    private class ForeGroundAppMonitor extends BroadcastReceiver{
        @Override
        public void onReceive(Context context,Intent intent) {
            if(intent.getData()==null || intent.getAction()==null) return;
            String packageName;
            try{
                // Package broadcasts carry a "package:" URI, and its scheme-specific part is the
                // package name.
                packageName = intent.getData().getSchemeSpecificPart();
                if(packageName==null){
                    return;
                }
            }catch (Exception e){
                e.printStackTrace();
                return;
            }
            int i;
            switch (intent.getAction()) {
                case Intent.ACTION_PACKAGE_CHANGED:
                case Intent.ACTION_PACKAGE_REPLACED:
                    try {
                        // Only packages already in the list are refreshed. Changes to unknown
                        // packages are ignored.
                        if ((InstalledPackageInfo) appData.getGlobalAppDataMap().get(packageName) == null) {
                            break;
                        }
                        InstalledPackageInfo packageInfo = new InstalledPackageInfo(getApplicationContext(), packageManager, packageManager.getPackageInfo(packageName, 0));
                        if (search_actionmode != null) {
                            i = -1;
                            for (int j = 0; j < lastInstalledApplicationSearchAdapter.getCount(); j++) {
                                if (lastInstalledApplicationSearchAdapter.getItem(j).getPackageName().equals(packageName)) {
                                    i = j;
                                    break;
                                }
                            }
                            // The entry is swapped in place so search results keep their order.
                            // The search adapter is only updated while the search action mode is
                            // open.
                            if (i >= 0) {
                                lastInstalledApplicationSearchAdapter.remove(lastInstalledApplicationSearchAdapter.getItem(i));
                                lastInstalledApplicationSearchAdapter.insert(packageInfo, i);
                            }

                        }
                        appData.addOrReplace(RunTimeDataStorage.preferenceHandler,packageName, packageInfo);
                        notifyListDataChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // FULLY_REMOVED is used rather than REMOVED because REMOVED is also sent while a
                // package is being replaced.
                case Intent.ACTION_PACKAGE_FULLY_REMOVED: {
                    InstalledPackageInfo packageInfo;
                    try {
                        packageInfo = (InstalledPackageInfo) appData.getGlobalAppDataMap().get(packageName);
                        if (packageInfo == null) {
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                    if (search_actionmode != null) {
                        lastInstalledApplicationSearchAdapter.remove(packageInfo);
                    }
                    appData.remove(packageName);
                    notifyListDataChanged();
                    break;
                }
                case Intent.ACTION_PACKAGE_ADDED:
                    // An add with EXTRA_REPLACING set is an update, already handled by
                    // ACTION_PACKAGE_REPLACED, so it is skipped to avoid rebuilding the entry
                    // twice.
                    boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING,false);
                    if(!replacing) {
                        try {
                            InstalledPackageInfo packageInfo = new InstalledPackageInfo(getApplicationContext(), packageManager, packageManager.getPackageInfo(packageName, 0));
                            appData.addOrReplace(RunTimeDataStorage.preferenceHandler,packageName, packageInfo);
                            notifyListDataChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Receives PackageInstaller session status broadcasts and forwards the system's confirmation
     * screen to the user.
     */
    public static class InstallCallbackReceiver extends BroadcastReceiver{
            @Override
            public void onReceive(Context context,Intent intent) {

                // -999 is only the default for a missing extra. Any status other than
                // pending-user-action, including that default, is ignored here.
                int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);

                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    Intent conf = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    if(conf!=null && isExternalActivity(context,conf)){
                        // Grant flags are cleared before launch so the confirmation intent cannot
                        // pass this app's URI permissions to whatever activity it opens.
                        conf.setFlags(conf.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                        try {
                            // A receiver context has no task of its own, so the activity must
                            // start in a new one.
                            context.startActivity(conf.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else{
                        Toast.makeText(context,R.string.installation_failed_str,Toast.LENGTH_SHORT).show();
                    }
                }

            }

            /**
             * True only when the intent resolves to an activity in another package. Unresolvable
             * intents, or ones pointing back into this app, are refused and reported as a failed
             * installation.
             */
            private static boolean isExternalActivity(Context context,Intent target){
                ComponentName component = target.resolveActivity(context.getPackageManager());
                return component != null && !context.getPackageName().equals(component.getPackageName());
            }
    }
}
