package com.zaltetia.ragib.appbackup.iap.activities;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.zaltetia.ragib.appbackup.iap.R;
import com.zaltetia.ragib.appbackup.iap.adapters.DataBundleAdapter;
import com.zaltetia.ragib.appbackup.iap.adapters.InstalledApplicationAdapter;
import com.zaltetia.ragib.appbackup.iap.adapters.InstallerBackupAdapter;
import com.zaltetia.ragib.appbackup.iap.dialogs.GeneralDialog;
import com.zaltetia.ragib.appbackup.iap.dialogs.GeneralDialogButtonData;
import com.zaltetia.ragib.appbackup.iap.interfaces.DialogButtonCallback;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;
import com.zaltetia.ragib.appbackup.iap.utils._dynamic.AttributeResolver;
import java.util.ArrayList;

public class HomeActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    private TabLayout app_location;
    private AlertDialog general_dialog;
    private InstalledApplicationAdapter device_app_adapter;
    private InstalledApplicationAdapter sd_card_app_adapter;
    private InstalledApplicationAdapter system_app_adapter;
    private DataBundleAdapter fullDataBundleAdapter;
    private DataBundleAdapter extDataBundleAdapter;
    private InstallerBackupAdapter installerAdapter;
    private DrawerLayout home_drawer;
    private Gson parser;
    private ForeGroundAppMonitor appMonitor = null;
    private int last_list_pos, last_top_padding;
    private PackageManager packageManager;
    private ActionMode search_actionmode;
    private ActionMode backup_search_actionmode;
    private MultiSelectActionMode multichoice_actionmode;
    private AttributeResolver attributeResolver;
    private String licenseStateData;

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
}
