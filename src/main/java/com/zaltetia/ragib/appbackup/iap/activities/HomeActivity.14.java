package com.zaltetia.ragib.appbackup.iap.activities;
import static android.content.pm.ApplicationInfo.FLAG_SYSTEM;
import static android.content.pm.ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;

import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.app.ActivityCompat;
import com.zaltetia.ragib.appbackup.iap.R;
import com.zaltetia.ragib.appbackup.iap.adapters.DataBundleAdapter;
import com.zaltetia.ragib.appbackup.iap.adapters.InstalledApplicationAdapter;
import com.zaltetia.ragib.appbackup.iap.adapters.InstallerBackupAdapter;
import com.zaltetia.ragib.appbackup.iap.concurrent.BatchWorker;
import com.zaltetia.ragib.appbackup.iap.concurrent.BatchWorkerUnitResult;
import com.zaltetia.ragib.appbackup.iap.dialogs.GeneralDialog;
import com.zaltetia.ragib.appbackup.iap.dialogs.GeneralDialogButtonData;
import com.zaltetia.ragib.appbackup.iap.interfaces.DialogButtonCallback;
import com.zaltetia.ragib.appbackup.iap.menus.BottomSheetMenu;
import com.zaltetia.ragib.appbackup.iap.menus.BottomSheetMenuListener;
import com.zaltetia.ragib.appbackup.iap.models.CallLogBackupPackContainer;
import com.zaltetia.ragib.appbackup.iap.models.DataPackContainer;
import com.zaltetia.ragib.appbackup.iap.models.InstalledPackageInfo;
import com.zaltetia.ragib.appbackup.iap.models.SourceContainer;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;
import com.zaltetia.ragib.appbackup.iap.shell.Shell;
import com.zaltetia.ragib.appbackup.iap.utils._dynamic.AttributeResolver;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HomeActivity extends AppCompatActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback {

    private AttributeResolver attributeResolver;

    private AlertDialog general_dialog;
    private BottomSheetMenu bottomSheetMenu;

    /**
     * Each backup adapter exposes a marked list indexed like its items. Restore and delete read
     * the marks from all three backup adapters.
     */
    private DataBundleAdapter extDataBundleAdapter;
    private DataBundleAdapter fullDataBundleAdapter;
    private InstallerBackupAdapter installerAdapter;

    /**
     * The loops in this class scan the three installed-app adapters in the order device, SD card,
     * system, which is the order items reach the batch lists.
     */
    private InstalledApplicationAdapter device_app_adapter;
    private InstalledApplicationAdapter sd_card_app_adapter;
    private InstalledApplicationAdapter system_app_adapter;

    /*============== Action Mode Callback ==============*/
    private class MultiSelectActionMode implements ActionMode.Callback {

        /**
         * Every branch that starts work finishes this mode first. Branches that stop on an empty
         * selection or missing root leave it open.
         */
        private ActionMode main_mode;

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
                                                                            RunTimeDataStorage.ext_data_backup_database.removeDatabaseEntry(current.getPackageName(), current.getVersionCode());

                                                                            runOnUiThread(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    extDataBundleAdapter.remove(current);
                                                                                }
                                                                            });

                                                                            break;

                                                                        case TYPE_FULL_DATA:
                                                                            RunTimeDataStorage.full_data_backup_database.removeDatabaseEntry(current.getPackageName(), current.getVersionCode());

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

    }
}
