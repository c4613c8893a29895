package com.zaltetia.ragib.appbackup.iap.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.material.tabs.TabLayout;
import com.zaltetia.ragib.appbackup.iap.R;
import com.zaltetia.ragib.appbackup.iap.adapters.DataBundleAdapter;
import com.zaltetia.ragib.appbackup.iap.adapters.InstalledApplicationAdapter;
import com.zaltetia.ragib.appbackup.iap.adapters.InstallerBackupAdapter;
import com.zaltetia.ragib.appbackup.iap.biller.BillingManager;
import com.zaltetia.ragib.appbackup.iap.concurrent.AtomicWorker;
import com.zaltetia.ragib.appbackup.iap.dialogs.GeneralDialog;
import com.zaltetia.ragib.appbackup.iap.dialogs.GeneralDialogButtonData;
import com.zaltetia.ragib.appbackup.iap.enums.InstallerType;
import com.zaltetia.ragib.appbackup.iap.interfaces.DialogButtonCallback;
import com.zaltetia.ragib.appbackup.iap.menus.BottomSheetMenu;
import com.zaltetia.ragib.appbackup.iap.menus.BottomSheetMenuListener;
import com.zaltetia.ragib.appbackup.iap.models.DataPackContainer;
import com.zaltetia.ragib.appbackup.iap.models.InstalledPackageInfo;
import com.zaltetia.ragib.appbackup.iap.models.SourceContainer;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;
import com.zaltetia.ragib.appbackup.iap.shell.CommandResult;
import com.zaltetia.ragib.appbackup.iap.shell.Shell;
import com.zaltetia.ragib.appbackup.iap.utils._dynamic.AttributeResolver;
import com.zaltetia.ragib.appbackup.iap.utils._static.UserUtils;

/**
 * Main screen with two levels of tabs. app_location picks the section: 0 device apps, 1 SD card
 * apps, 2 system apps, 3 backups. In the backups section, backup_type_tab picks the kind: 0
 * installers, 1 ext data packs, 2 full data packs. Every listener below switches on these
 * positions, so tab order in the layout and the case numbers here must change together.
 */
public class HomeActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback{



    private TabLayout app_location;
    private TabLayout backup_type_tab;
    private LinearLayout backup_type_tab_holder;
    private ListView content_list;
    private SwipeRefreshLayout refresher;
    /**
     * One adapter per app tab. Each one's marked map holds the positions selected in multi-select,
     * keyed by list position.
     */
    private InstalledApplicationAdapter sd_card_app_adapter;
    private InstalledApplicationAdapter device_app_adapter;
    private InstalledApplicationAdapter system_app_adapter;
    /**
     * Non-null only while multi-select is active. Every tab switch and toggle calls
     * updateActionModeUi on it after changing the list.
     */
    private MultiSelectActionMode multichoice_actionmode;
    private ActionMode search_actionmode;
    private DataBundleAdapter fullDataBundleAdapter;
    private DataBundleAdapter extDataBundleAdapter;
    private InstallerBackupAdapter installerAdapter;
    /**
     * Latest search results per backup type. They are shown instead of the base adapters while
     * backup_search_actionmode is non-null, and delete actions also remove from them when they are
     * non-null.
     */
    private DataBundleAdapter lastFullDataBundleSearchAdapter;
    private DataBundleAdapter lastExtDataBundleSearchAdapter;
    private InstallerBackupAdapter lastInstallerSearchAdapter;
    private ActionMode backup_search_actionmode;
    private PackageManager packageManager;
    private BottomSheetMenu bottomSheetMenu;
    /**
     * Last dialog shown from this screen; each new dialog replaces the reference.
     */
    private AlertDialog general_dialog;
    private AttributeResolver attributeResolver;
    private TextView progress_txt;
    /**
     * progress_dialog and progress_txt are changed from worker threads only through runOnUiThread.
     */
    private AlertDialog progress_dialog;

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
                                                                RunTimeDataStorage.ext_data_backup_database.removeDatabaseEntry(context_dataPack.getPackageName(), context_dataPack.getVersionCode());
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
                                                                RunTimeDataStorage.full_data_backup_database.removeDatabaseEntry(packageContextFullDataPack.getPackageName(), packageContextFullDataPack.getVersionCode());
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

}
