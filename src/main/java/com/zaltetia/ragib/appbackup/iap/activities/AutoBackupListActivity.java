/*
 * Lets the user choose which packages are auto-backed-up for one backup mode, which comes from the
 * "backup_mode" intent extra. A background thread builds four adapters: device, SD-card and system
 * apps, plus previously chosen packages that no longer resolve. It presets their marks from the
 * stored selection for that mode, then attaches the device adapter on the UI thread. Tabs swap
 * that adapter on the single ListView, and row clicks and the select-all box edit each adapter's
 * marked positions. The done button gathers marked package names from all four adapters into one
 * set, stores it in RunTimeDataStorage and the preferences under the mode's key, then finishes.
 */
package com.zaltetia.ragib.appbackup.iap.activities;

import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.tabs.TabLayout;
import com.zaltetia.ragib.appbackup.iap.R;
import com.zaltetia.ragib.appbackup.iap.adapters.AutoBackupListAdapter;
import com.zaltetia.ragib.appbackup.iap.adapters.UninstalledAutoBackupCandidateAdapter;
import com.zaltetia.ragib.appbackup.iap.models.GlobalAppData;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AutoBackupListActivity extends AppCompatActivity {

    //backup_mode = ext-data / apk / full-data
    private String backup_mode;

    /**
     * One adapter per tab, positions 0 to 2, created on the loader thread. Each adapter's marked
     * structure holds the row positions currently selected.
     */
    private AutoBackupListAdapter dev_adapter, sd_adapter, sys_adapter;
    /**
     * Tab 3; its items are plain package-name strings, not app info objects.
     */
    private UninstalledAutoBackupCandidateAdapter uninstalled_adapter;
    private CheckBox selection_status_box;
    private ImageButton done_selection;
    private TabLayout app_type_tab;
    private ListView auto_backup_list;
    private TextView load_indicator;
    private AlertDialog general_dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stored theme id defaults to 0, which falls to the default style. setTheme must run
        // before setContentView so the layout inflates with it. Ids 4 to 7 follow system night
        // mode: for example, id 5 gives AppThemeNoActionBar by day and DeepDarkNoActionBar at
        // night.
        int current_theme_id = RunTimeDataStorage.preferenceHandler.getInt("theme_id", 0, false);
        switch(current_theme_id){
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
                // The mask isolates the night bits, so any state other than NIGHT_YES, including
                // undefined, picks the light variant.
                if((getResources().getConfiguration().uiMode&Configuration.UI_MODE_NIGHT_MASK)!=Configuration.UI_MODE_NIGHT_YES)
                    setTheme(R.style.AppThemeNoActionBar);
                else
                    setTheme(R.style.DarkNoActionBar);
                break;
            case 5:
                if((getResources().getConfiguration().uiMode&Configuration.UI_MODE_NIGHT_MASK)!=Configuration.UI_MODE_NIGHT_YES)
                    setTheme(R.style.AppThemeNoActionBar);
                else
                    setTheme(R.style.DeepDarkNoActionBar);
                break;
            case 6:
                if((getResources().getConfiguration().uiMode&Configuration.UI_MODE_NIGHT_MASK)!=Configuration.UI_MODE_NIGHT_YES)
                    setTheme(R.style.BlackWhiteNoActionBar);
                else
                    setTheme(R.style.DarkNoActionBar);
                break;
            case 7:
                if((getResources().getConfiguration().uiMode&Configuration.UI_MODE_NIGHT_MASK)!=Configuration.UI_MODE_NIGHT_YES)
                    setTheme(R.style.BlackWhiteNoActionBar);
                else
                    setTheme(R.style.DeepDarkNoActionBar);
                break;
            default:
                setTheme(R.style.AppThemeNoActionBar);
        }
        setContentView(R.layout.activity_auto_backup_list);
        initialize();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(general_dialog!=null)
            general_dialog.dismiss();
    }

    /**
     * Order matters: backup_mode must be set before the loader thread switches on it, and the
     * views must be bound before the loader's UI-thread callback touches them.
     */
    private void initialize(){
        initializeActivityData();
        initializeUIComponents();
        initializeUIComponentsData();
    }

    private void initializeActivityData(){
        backup_mode = getIntent().getStringExtra("backup_mode");
    }

    private void initializeUIComponents(){
        selection_status_box = (CheckBox)findViewById(R.id.selection_status_box);
        done_selection = (ImageButton)findViewById(R.id.done_selection);
        app_type_tab = (TabLayout)findViewById(R.id.app_type_tab);
        auto_backup_list = (ListView)findViewById(R.id.auto_backup_list);
        load_indicator = (TextView)findViewById(R.id.load_indicator);

        // The box already shows its new state when this runs. Checked marks every row of the
        // visible tab's adapter; unchecked clears all of that adapter's marks.
        selection_status_box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox checkBox = (CheckBox)view;
                boolean checked = checkBox.isChecked();
                // Nothing to select until the loader has attached the lists.
                if(auto_backup_list.getAdapter()==null){
                    // Undo the toggle, because the lists are not loaded yet.
                    checkBox.setChecked(!checked);
                    return;
                }
                // Positions 0, 1 and 2 are the device, SD-card and system tabs; default covers the
                // uninstalled tab.
                int current_tab = app_type_tab.getSelectedTabPosition();
                switch(current_tab){
                    case 0:
                        // Marking every index from 0 to count-1 makes marked.size() equal
                        // getCount(), which is the test the other handlers use to show the box
                        // checked.
                        if(checked)
                            for(int i=0; i<dev_adapter.getCount(); i++)
                                dev_adapter.marked.put(i, true);
                        else
                            dev_adapter.marked.clear();
                        dev_adapter.notifyDataSetChanged();
                        break;
                    case 1:
                        if(checked)
                            for(int i=0; i<sd_adapter.getCount(); i++)
                                sd_adapter.marked.put(i, true);
                        else
                            sd_adapter.marked.clear();
                        sd_adapter.notifyDataSetChanged();
                        break;
                    case 2:
                        if(checked)
                            for(int i=0; i<sys_adapter.getCount(); i++)
                                sys_adapter.marked.put(i, true);
                        else
                            sys_adapter.marked.clear();
                        sys_adapter.notifyDataSetChanged();
                        break;
                    default:
                        if(checked)
                            for(int i=0; i<uninstalled_adapter.getCount(); i++)
                                uninstalled_adapter.marked.put(i, true);
                        else
                            uninstalled_adapter.marked.clear();
                        uninstalled_adapter.notifyDataSetChanged();
                        break;
                }
            }
        });

        done_selection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(auto_backup_list.getAdapter()==null)
                    return;
                // Ignored before loading, since the adapters are still null then.
                Toast.makeText(AutoBackupListActivity.this, R.string.saving_changes_str, Toast.LENGTH_SHORT).show();
                // Collection runs off the UI thread. Marks from all four tabs are combined, not
                // only the visible one. The HashSet stores a package found in several lists only
                // once.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Set<String> selected_list_pkg = new HashSet<String>(0);
                        int size = 0;
                        size = dev_adapter.getCount();
                        for(int i=0; i<size; i++){
                            if(dev_adapter.marked.get(i)){
                                selected_list_pkg.add(dev_adapter.getItem(i).getPackageName());
                            }
                        }
                        size = sd_adapter.getCount();
                        for(int i=0; i<size; i++){
                            if(sd_adapter.marked.get(i)){
                                selected_list_pkg.add(sd_adapter.getItem(i).getPackageName());
                            }
                        }
                        size = sys_adapter.getCount();
                        for(int i=0; i<size; i++){
                            if(sys_adapter.marked.get(i)){
                                selected_list_pkg.add(sys_adapter.getItem(i).getPackageName());
                            }
                        }
                        size = uninstalled_adapter.getCount();
                        for(int i=0; i<size; i++){
                            if(uninstalled_adapter.marked.get(i)){
                                // Items here are already package names.
                                selected_list_pkg.add(uninstalled_adapter.getItem(i));
                            }
                        }

                        // The new set replaces the mode's in-memory set and is persisted under the
                        // mode's preference key. Clearing every mark therefore saves an empty set.
                        switch(backup_mode){
                            case "ext-data":
                                RunTimeDataStorage.ext_data_auto_backup_map = selected_list_pkg;
                                RunTimeDataStorage.preferenceHandler.putStringSet("auto_backup_ext_data_pkg_list", selected_list_pkg, false);
                                break;
                            case "apk":
                                RunTimeDataStorage.apk_auto_backup_map = selected_list_pkg;
                                RunTimeDataStorage.preferenceHandler.putStringSet("auto_backup_apk_pkg_list", selected_list_pkg, false);
                                break;
                            case "full-data":
                                RunTimeDataStorage.full_data_auto_backup_map = selected_list_pkg;
                                RunTimeDataStorage.preferenceHandler.putStringSet("auto_backup_full_data_pkg_list", selected_list_pkg, false);
                                break;
                        }
                        // Finishing must happen on the UI thread, after the set has been stored.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(AutoBackupListActivity.this, R.string.changes_saved_str, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });

                    }
                }).start();
            }
        });

        // Switching tabs moves the chosen adapter onto the single ListView and recomputes the box.
        // It is checked only when the adapter has rows and all are marked: 3 rows with 3 marked is
        // checked, while 0 rows is unchecked.
        app_type_tab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab changes made during loading are ignored; the loader then forces tab 0.
                if(auto_backup_list.getAdapter()==null)
                    return;
                int current_tab = tab.getPosition();
                switch(current_tab){
                    case 0:
                        auto_backup_list.setAdapter(dev_adapter);
                        selection_status_box.setChecked(dev_adapter.getCount() != 0 && dev_adapter.marked.size() == dev_adapter.getCount());
                        break;
                    case 1:
                        auto_backup_list.setAdapter(sd_adapter);
                        selection_status_box.setChecked(sd_adapter.getCount() != 0 && sd_adapter.marked.size() == sd_adapter.getCount());
                        break;
                    case 2:
                        auto_backup_list.setAdapter(sys_adapter);
                        selection_status_box.setChecked(sys_adapter.getCount() != 0 && sys_adapter.marked.size() == sys_adapter.getCount());
                        break;
                    case 3:
                        auto_backup_list.setAdapter(uninstalled_adapter);
                        selection_status_box.setChecked(uninstalled_adapter.getCount() != 0 && uninstalled_adapter.marked.size() == uninstalled_adapter.getCount());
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

        // Toggles the mark at position i in the visible tab's adapter. Unmarking deletes the entry
        // rather than storing false, so marked.size() counts only selected rows, as the select-all
        // check needs.
        auto_backup_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                int current_tab = app_type_tab.getSelectedTabPosition();
                switch(current_tab){
                    case 0:
                        if(dev_adapter.marked.get(i))
                            dev_adapter.marked.delete(i);
                        else
                            dev_adapter.marked.put(i, true);
                        dev_adapter.notifyDataSetChanged();
                        // For example, marking the last of 4 unmarked rows gives size 4 of 4, so
                        // the box becomes checked.
                        selection_status_box.setChecked(dev_adapter.getCount() != 0 && dev_adapter.marked.size() == dev_adapter.getCount());
                        break;
                    case 1:
                        if(sd_adapter.marked.get(i))
                            sd_adapter.marked.delete(i);
                        else
                            sd_adapter.marked.put(i, true);
                        sd_adapter.notifyDataSetChanged();
                        selection_status_box.setChecked(sd_adapter.getCount() != 0 && sd_adapter.marked.size() == sd_adapter.getCount());
                        break;
                    case 2:
                        if(sys_adapter.marked.get(i))
                            sys_adapter.marked.delete(i);
                        else
                            sys_adapter.marked.put(i, true);
                        sys_adapter.notifyDataSetChanged();
                        selection_status_box.setChecked(sys_adapter.getCount() != 0 && sys_adapter.marked.size() == sys_adapter.getCount());
                        break;
                    case 3:
                        if(uninstalled_adapter.marked.get(i))
                            uninstalled_adapter.marked.delete(i);
                        else
                            uninstalled_adapter.marked.put(i, true);
                        uninstalled_adapter.notifyDataSetChanged();
                        selection_status_box.setChecked(uninstalled_adapter.getCount() != 0 && uninstalled_adapter.marked.size() == uninstalled_adapter.getCount());
                        break;
                }
            }
        });
    }

    private void initializeUIComponentsData(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                int size = 0;
                List<String> uninstallation_candidates = new ArrayList<String>(0);
                Set<String> previous_selection_list = new HashSet<String>(0);
                // Starts from the mode's in-memory selection. An unknown mode keeps the empty set,
                // so nothing is preselected and the uninstalled tab stays empty.
                switch(backup_mode){
                    case "ext-data":
                        previous_selection_list = RunTimeDataStorage.ext_data_auto_backup_map;
                        break;
                    case "apk":
                        previous_selection_list = RunTimeDataStorage.apk_auto_backup_map;
                        break;
                    case "full-data":
                        previous_selection_list = RunTimeDataStorage.full_data_auto_backup_map;
                        break;
                }

                PackageManager pm = getPackageManager();
                GlobalAppData global_data = new GlobalAppData(getApplicationContext(), RunTimeDataStorage.preferenceHandler);
                // previously selected packages that are no longer installed
                for(String item : previous_selection_list) {
                    try {
                        // PackageManager.getPackageInfo throws NameNotFoundException for a package
                        // not installed. Both that and a null result put the name in the
                        // uninstalled list, so stale selections stay visible and can be kept or
                        // dropped.
                        if (pm.getPackageInfo(item, 0) == null)
                            uninstallation_candidates.add(item);
                    } catch (Exception e) {
                        e.printStackTrace();
                        uninstallation_candidates.add(item);
                    }
                }

                // All four adapter fields are assigned before runOnUiThread posts, so the UI
                // callback and later handlers see them set.
                dev_adapter = new AutoBackupListAdapter(AutoBackupListActivity.this, global_data.getDeviceAppInfoList());
                sd_adapter = new AutoBackupListAdapter(AutoBackupListActivity.this, global_data.getSdCardAppInfoList());
                sys_adapter = new AutoBackupListAdapter(AutoBackupListActivity.this, global_data.getSystemAppInfoList());
                uninstalled_adapter = new UninstalledAutoBackupCandidateAdapter(AutoBackupListActivity.this, uninstallation_candidates);

                // Preset marks by matching each row's package name against the saved selection.
                size = dev_adapter.getCount();
                for(int i=0; i<size; i++)
                    if (previous_selection_list.contains(dev_adapter.getItem(i).getPackageName()))
                        dev_adapter.marked.put(i, true);

                size = sd_adapter.getCount();
                for(int i=0; i<size; i++)
                    if(previous_selection_list.contains(sd_adapter.getItem(i).getPackageName()))
                        sd_adapter.marked.put(i, true);

                size = sys_adapter.getCount();
                for(int i=0; i<size; i++)
                    if(previous_selection_list.contains(sys_adapter.getItem(i).getPackageName()))
                        sys_adapter.marked.put(i, true);

                // Every candidate was taken from previous_selection_list, so each uninstalled row
                // starts marked and is kept on save unless unticked.
                size = uninstalled_adapter.getCount();
                for(int i=0; i<size; i++)
                    if(previous_selection_list.contains(uninstalled_adapter.getItem(i)))
                        uninstalled_adapter.marked.put(i, true);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Attaching the adapter ends the not-loaded state that the handlers check
                        // for.
                        load_indicator.setText(null);
                        auto_backup_list.setAdapter(dev_adapter);
                        selection_status_box.setChecked(dev_adapter.getCount() != 0 && dev_adapter.marked.size() == dev_adapter.getCount());
                        // The list now shows device apps, so tab 0 is selected to match if the
                        // user moved tabs during loading. Its listener re-attaches the same
                        // adapter.
                        if(app_type_tab.getSelectedTabPosition() != 0)
                            app_type_tab.getTabAt(0).select();
                    }
                });
            }
        }).start();
    }
}
