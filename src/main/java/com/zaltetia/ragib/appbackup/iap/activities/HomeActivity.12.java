package com.zaltetia.ragib.appbackup.iap.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.material.tabs.TabLayout;
import com.zaltetia.ragib.appbackup.iap.R;
import com.zaltetia.ragib.appbackup.iap.adapters.DataBundleAdapter;
import com.zaltetia.ragib.appbackup.iap.adapters.InstalledApplicationAdapter;
import com.zaltetia.ragib.appbackup.iap.adapters.InstallerBackupAdapter;
import com.zaltetia.ragib.appbackup.iap.biller.BillingManager;
import com.zaltetia.ragib.appbackup.iap.menus.BottomSheetMenu;
import com.zaltetia.ragib.appbackup.iap.models.BackupDatabaseEntry;
import com.zaltetia.ragib.appbackup.iap.models.DataPackContainer;
import com.zaltetia.ragib.appbackup.iap.models.InstalledPackageInfo;
import com.zaltetia.ragib.appbackup.iap.models.SourceContainer;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;
import com.zaltetia.ragib.appbackup.iap.utils._dynamic.AttributeResolver;
import com.zaltetia.ragib.appbackup.iap.utils._static.FileUtils;
import com.zaltetia.ragib.appbackup.iap.utils._static.OsBuildInfoUtils;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A single content_list is reused for every view. app_location tabs 0 to 2 show the device, SD
 * card and system application lists. Tab 3 shows backups, and backup_type_tab 0 to 2 picks the
 * installer, external data or full data list. The action modes swap the adapter out and restore
 * both the adapter and the scroll position when they end.
 */
public class HomeActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    // Class instances
    private AttributeResolver attributeResolver;
    private BottomSheetMenu bottomSheetMenu;

    // Adapters
    private InstalledApplicationAdapter device_app_adapter;
    private InstalledApplicationAdapter sd_card_app_adapter;
    private InstalledApplicationAdapter system_app_adapter;

    private InstallerBackupAdapter installerAdapter;

    private DataBundleAdapter extDataBundleAdapter;
    private DataBundleAdapter fullDataBundleAdapter;

    // Search adapters
    private InstalledApplicationAdapter lastInstalledApplicationSearchAdapter;
    /**
     * These hold the adapters most recently built by the search modes. They are replaced on every
     * keystroke.
     */
    private InstallerBackupAdapter lastInstallerSearchAdapter;

    private DataBundleAdapter lastExtDataBundleSearchAdapter;
    private DataBundleAdapter lastFullDataBundleSearchAdapter;

    // Action modes
    private ActionMode search_actionmode;
    /**
     * Each field is set back to null in onDestroyActionMode when its mode ends.
     */
    private ActionMode backup_search_actionmode;

    // Basic views
    private DrawerLayout home_drawer;
    private ListView content_list;

    private TabLayout app_location;

    private TabLayout backup_type_tab;

    /**
     * These two fields are shared by all three action modes. Each mode overwrites them when it
     * starts and reads them back when it ends.
     */
    private int last_list_pos,last_top_padding;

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

    /**
     * Multi Selection Action Mode Implementation
     */
    private class MultiSelectActionMode implements ActionMode.Callback {

        // Local variables
        private ActionMode main_mode;
        private int selected_tab_pos;
        private CheckBox selection_status_box;
        private TextView title_txt_view;

        /**
         * The backup type tab is captured once and governs every later step of this session. The
         * session starts with every item of that list marked selected. The scroll position is
         * saved so that onDestroyActionMode can return to it.
         */
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            selected_tab_pos = backup_type_tab.getSelectedTabPosition();

            // Inflate a view from the multi-select view
            ViewGroup action_bar_layout = (ViewGroup) getLayoutInflater().inflate(R.layout.multi_select_action_bar,null);

            // Retrieve the selection status box and the title label
            title_txt_view = action_bar_layout.findViewById(R.id.selection_status_string);
            selection_status_box = action_bar_layout.findViewById(R.id.selection_status_box);

            /* Backup the current list position */
            last_list_pos = content_list.getFirstVisiblePosition();
            last_top_padding = content_list.getCount() > 0 ? content_list.getChildAt(0).getTop() : 0;

            // Store the inflated view as the custom view
            mode.setCustomView(action_bar_layout);

            // Store a reference to this main action mode instance
            main_mode = mode;

            // Disable the backup type tab layout
            backup_type_tab.setEnabled(false);
            // The tab views are disabled individually, because setEnabled() on a parent view does
            // not disable its children. This keeps selected_tab_pos pointing at the list that is
            // on screen for the whole session. getTabAt() returns null for a missing index, so
            // each layout must have at least three tabs.
            backup_type_tab.getTabAt(0).view.setEnabled(false);
            backup_type_tab.getTabAt(1).view.setEnabled(false);
            backup_type_tab.getTabAt(2).view.setEnabled(false);

            // Disable the app source tab layout
            app_location.setEnabled(false);
            app_location.getTabAt(0).view.setEnabled(false);
            app_location.getTabAt(1).view.setEnabled(false);
            app_location.getTabAt(2).view.setEnabled(false);

            // For installer data backup explorer : Select/Unselect all item components
            if(selected_tab_pos == 0) {
                // Initially mark all items selected
                for(int i =0; i < installerAdapter.getCount(); i++)
                    installerAdapter.getItem(i).markSelected(true);

                // Notify changes
                installerAdapter.notifyDataSetChanged();
            }

            // For external data backup explorer : Select/Unselect all item components
            if(selected_tab_pos == 1) {
                // Initially mark all items selected
                for(int i =0; i < extDataBundleAdapter.getCount(); i++)
                    extDataBundleAdapter.getItem(i).markSelected(true);

                // Notify changes
                extDataBundleAdapter.notifyDataSetChanged();
            }

            // For full data backup explorer : Select/Unselect all item components
            if(selected_tab_pos == 2) {
                // Initially mark all items selected
                for(int i =0; i < fullDataBundleAdapter.getCount(); i++)
                    fullDataBundleAdapter.getItem(i).markSelected(true);

                // Notify changes
                fullDataBundleAdapter.notifyDataSetChanged();
            }

            // Update the title once, reset the status button too
            updateSelectionCount();
            // The listener is attached only after this call, so checking the box here does not
            // trigger the bulk re-marking below. Every item was already marked selected above, so
            // the box and the marks agree. If this line were moved below the listener attachment,
            // the check would start a redundant pass over the list.
            selection_status_box.setChecked(true);


            // Initialize the selection status switch
            selection_status_box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                // Toggling the box marks or unmarks every item in the captured list. It then
                // refreshes the list and recounts. updateSelectionCount() calls setChecked()
                // again. That re-enters this listener only when the value actually changes.
                // Example: with 5 items, unchecking gives 0 selected, the box stays unchecked and
                // the title reads 0.
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // The loop is bounded by content_list.getCount() but indexes the adapter
                    // chosen by selected_tab_pos. This relies on content_list showing exactly that
                    // adapter, so that the two counts agree.
                    for(int i = 0; i < content_list.getCount(); i++) {

                        switch (selected_tab_pos) {
                            case 0:
                                installerAdapter.getItem(i).markSelected(isChecked);
                                break;

                            case 1:
                                extDataBundleAdapter.getItem(i).markSelected(isChecked);

                                break;

                            case 2:
                                fullDataBundleAdapter.getItem(i).markSelected(isChecked);

                                break;
                        }
                    }

                    // Notify changes
                    switch (selected_tab_pos) {
                        case 0:
                            installerAdapter.notifyDataSetChanged();
                            break;

                        case 1:
                            extDataBundleAdapter.notifyDataSetChanged();
                            break;

                        case 2:
                            fullDataBundleAdapter.notifyDataSetChanged();
                            break;
                    }

                    // Update the title
                    updateSelectionCount();
                }
            });

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            switch (item.getItemId()) {

                case R.id.selection_cancel_btn:

                    // Exit this action mode
                    mode.finish();
                    break;

                // Items are queued before mode.finish() on purpose. finish() runs
                // onDestroyActionMode, which clears every mark. If finish() ran first,
                // isMarkedSelected() would be false for every item and nothing would be queued.
                // Each marked item is offered to the tree that matches selected_tab_pos, with a
                // second argument of true.
                case R.id.backup_now:

                    switch (selected_tab_pos) {

                        case 0:
                            for(int i =0; i < installerAdapter.getCount(); i++)
                                if(installerAdapter.getItem(i).isMarkedSelected()) {

                                    // Push to installer package handling service
                                    RunTimeDataStorage.installer_data_backup_package_tree.offer(((InstallerBackupAdapter)content_list.getAdapter()).getItem(i),true);

                                }

                            break;

                        case 1:
                            for(int i =0; i < extDataBundleAdapter.getCount(); i++)
                                if(extDataBundleAdapter.getItem(i).isMarkedSelected()) {

                                    // Push to external data bundle list
                                    RunTimeDataStorage.ext_data_backup_package_tree.offer(((DataBundleAdapter)content_list.getAdapter()).getItem(i),true);

                                }

                            break;

                        case 2:
                            for(int i =0; i < fullDataBundleAdapter.getCount(); i++)
                                if(fullDataBundleAdapter.getItem(i).isMarkedSelected()) {

                                    // Push to full data bundle list
                                    RunTimeDataStorage.full_data_backup_package_tree.offer(((DataBundleAdapter)content_list.getAdapter()).getItem(i),true);

                                }

                            break;

                    }

                    // Finish this action mode
                    mode.finish();

                    Toast.makeText(HomeActivity.this, getString(R.string.message_13),Toast.LENGTH_SHORT).show();
                    break;
            }

            // Returning false here does not stop the mode. Both handled items end it by calling
            // finish() themselves.
            return false;
        }

        /**
         * Tabs are re-enabled and the marks are cleared only on the list captured at start. The
         * scroll position is restored after notifyDataSetChanged(), so the refresh does not undo
         * it.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {

            // Enable both tabs once again
            backup_type_tab.setEnabled(true);
            backup_type_tab.getTabAt(0).view.setEnabled(true);
            backup_type_tab.getTabAt(1).view.setEnabled(true);
            backup_type_tab.getTabAt(2).view.setEnabled(true);

            app_location.setEnabled(true);
            app_location.getTabAt(0).view.setEnabled(true);
            app_location.getTabAt(1).view.setEnabled(true);
            app_location.getTabAt(2).view.setEnabled(true);


            // Un-mark the selected items
            switch (selected_tab_pos) {
                case 0:
                    for(int i =0; i < installerAdapter.getCount(); i++)
                        installerAdapter.getItem(i).markSelected(false);

                    installerAdapter.notifyDataSetChanged();
                    break;

                case 1:
                    for(int i =0; i < extDataBundleAdapter.getCount(); i++)
                        extDataBundleAdapter.getItem(i).markSelected(false);

                    extDataBundleAdapter.notifyDataSetChanged();
                    break;

                case 2:
                    for(int i =0; i < fullDataBundleAdapter.getCount(); i++)
                        fullDataBundleAdapter.getItem(i).markSelected(false);

                    fullDataBundleAdapter.notifyDataSetChanged();
                    break;
            }

            // Adjust the list selection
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


        /**
         * This method is used to update the title of the main bar to represent the
         * current selection of this session
         */
        private void updateSelectionCount() {

            // Local variables
            int selitemCount = 0;

            // For installer data backup explorer : count the selected items
            if(selected_tab_pos == 0) {
                // The box is checked only when every item is marked. An empty list gives 0 == 0,
                // so the box ends up checked with a title of 0. Example: 3 of 5 marked leaves the
                // box unchecked and sets the title to 3 followed by the Items_Selected text.
                for(int i =0; i < installerAdapter.getCount(); i++) {
                    selitemCount += installerAdapter.getItem(i).isMarkedSelected() ? 1 : 0;
                }

                // Update the status box
                selection_status_box.setChecked(selitemCount == installerAdapter.getCount());
            }

            // For external data backup explorer : count the selected items
            if(selected_tab_pos == 1) {
                for(int i =0; i < extDataBundleAdapter.getCount(); i++) {
                    selitemCount += extDataBundleAdapter.getItem(i).isMarkedSelected() ? 1 : 0;
                }

                // Update the status box
                selection_status_box.setChecked(selitemCount == extDataBundleAdapter.getCount());
            }

            // For full data backup explorer : count the selected items
            if(selected_tab_pos == 2) {
                for(int i =0; i < fullDataBundleAdapter.getCount(); i++) {
                    selitemCount += fullDataBundleAdapter.getItem(i).isMarkedSelected() ? 1 : 0;
                }

                // Update the status box
                selection_status_box.setChecked(selitemCount == fullDataBundleAdapter.getCount());
            }


            // Update the title
            title_txt_view.setText(selitemCount + " " + getString(R.string.Items_Selected));
        }
    }






}
