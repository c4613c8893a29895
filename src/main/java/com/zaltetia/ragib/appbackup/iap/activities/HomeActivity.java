package com.zaltetia.ragib.appbackup.iap.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.zaltetia.ragib.appbackup.iap.R;
import com.zaltetia.ragib.appbackup.iap.adapters.DataBundleAdapter;
import com.zaltetia.ragib.appbackup.iap.adapters.InstalledApplicationAdapter;
import com.zaltetia.ragib.appbackup.iap.adapters.InstallerBackupAdapter;
import com.zaltetia.ragib.appbackup.iap.dialogs.GeneralDialog;
import com.zaltetia.ragib.appbackup.iap.dialogs.GeneralDialogButtonData;
import com.zaltetia.ragib.appbackup.iap.interfaces.DialogButtonCallback;
import com.zaltetia.ragib.appbackup.iap.menus.BottomSheetMenu;
import com.zaltetia.ragib.appbackup.iap.models.GlobalAppData;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;
import com.zaltetia.ragib.appbackup.iap.utils._dynamic.AttributeResolver;
import com.zaltetia.ragib.appbackup.iap.utils._static.FileUtils;
import java.io.File;

/**
 * Main screen of the app. It handles the runtime permission result itself and gates exit behind
 * the one-time prompts in onBackPressed.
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
    private TabLayout backup_type_tab;
    private TabLayout app_location;
    private NavigationView home_nav_view;
    private DrawerLayout home_drawer;

    //android runtime data components
    private PackageManager packageManager;

    //visual progress components
    private AlertDialog progress_dialog, general_dialog;
    private TextView progress_txt;
    private BottomSheetMenu bottomSheetMenu;

    //data models
    private Gson parser;
    private GlobalAppData appData;
    private String licenseStateData;

    //data adapters
    private InstalledApplicationAdapter device_app_adapter;
    private InstalledApplicationAdapter system_app_adapter;
    private InstalledApplicationAdapter sd_card_app_adapter;
    private InstallerBackupAdapter installerAdapter;
    private DataBundleAdapter fullDataBundleAdapter;
    private DataBundleAdapter extDataBundleAdapter;

    //actionbar components
    private ActionMode search_actionmode;
    private ActionMode backup_search_actionmode;

    //search adapter caches
    private InstalledApplicationAdapter lastInstalledApplicationSearchAdapter;
    private InstallerBackupAdapter lastInstallerSearchAdapter;
    private DataBundleAdapter lastFullDataBundleSearchAdapter;
    private DataBundleAdapter lastExtDataBundleSearchAdapter;

    //helpers
    private AttributeResolver attributeResolver;

    //multi choice actionmode
    private MultiSelectActionMode multichoice_actionmode;

    //resume handler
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
}
