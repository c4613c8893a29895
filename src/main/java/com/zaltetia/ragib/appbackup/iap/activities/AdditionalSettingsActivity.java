/*
 * Lets the user change five backup settings: a compression mode spinner and four switches. After
 * picking the theme the same way as the about screen, it reads each setting from
 * RunTimeDataStorage.preferenceHandler and shows it in its control. Only then does it attach
 * listeners that write every change straight back under the same key. Loading values before the
 * listeners exist means setChecked at startup does not trigger a write. No save step is needed
 * when the screen closes, since each change is stored as it happens.
 */
package com.zaltetia.ragib.appbackup.iap.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.zaltetia.ragib.appbackup.iap.R;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;

public class AdditionalSettingsActivity extends AppCompatActivity {

    /**
     * Each switch mirrors one boolean preference key; it is set in initializeUIComponentsData and
     * written back by its own listener.
     */
    private SwitchMaterial apps_suspension_switch, unavailable_features_visibility_switch, corrupted_backups_deletion_switch, duplicate_installers_deletion_switch;
    /**
     * Holds the compression mode. Its position is stored as backup_compression_mode_id, so the
     * order of the compression_modes array defines what each stored id means.
     */
    private Spinner compression_mode_selector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same mapping as the about screen: ids 4 to 7 follow night mode, so id 7 is
        // BlackWhiteActionBar by day and DeepDarkActionBar by night. Unknown ids get
        // AppThemeActionBar.
        switch(RunTimeDataStorage.preferenceHandler.getInt("theme_id", 0, false)) {
            case 1:
                this.setTheme(R.style.BlackWhiteActionBar);
                break;
            case 2:
                this.setTheme(R.style.DarkActionBar);
                break;
            case 3:
                this.setTheme(R.style.DeepDarkActionBar);
                break;
            case 4:
                // Only UI_MODE_NIGHT_YES selects the dark variant; a no or undefined mode keeps
                // the light one.
                if ((getResources().getConfiguration().uiMode& Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES)
                    this.setTheme(R.style.AppThemeActionBar);
                else this.setTheme(R.style.DarkActionBar);
                break;
            case 5:
                if ((getResources().getConfiguration().uiMode& Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES)
                    this.setTheme(R.style.AppThemeActionBar);
                else this.setTheme(R.style.DeepDarkActionBar);
                break;
            case 6:
                if ((getResources().getConfiguration().uiMode& Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES)
                    this.setTheme(R.style.BlackWhiteActionBar);
                else this.setTheme(R.style.DarkActionBar);
                break;
            case 7:
                if ((getResources().getConfiguration().uiMode& Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES)
                    this.setTheme(R.style.BlackWhiteActionBar);
                else this.setTheme(R.style.DeepDarkActionBar);
                break;
            default:
                this.setTheme(R.style.AppThemeActionBar);
                break;
        }
        // setContentView comes after setTheme so the layout inflates with the chosen style.
        setContentView(R.layout.activity_additional_settings);
        initialize();
    }

    /**
     * The steps depend on this order: views must be found before they are filled, and filled
     * before listeners are attached.
     */
    private void initialize()
    {
        initializeActivityData();
        initializeUIComponents();
        initializeUIComponentsData();
        initializeUIComponentListeners();
    }

    private void initializeUIComponents()
    {
        compression_mode_selector = findViewById(R.id.compression_mode_selector);
        duplicate_installers_deletion_switch = findViewById(R.id.duplicate_installers_deletion_switch);
        corrupted_backups_deletion_switch = findViewById(R.id.corrupted_backups_deletion_switch);
        apps_suspension_switch = findViewById(R.id.apps_suspension_switch);
        unavailable_features_visibility_switch = findViewById(R.id.unavailable_features_visibility_switch);
    }

    private void initializeActivityData(){}

    private void initializeUIComponentsData()
    {
        // The stored index selects the first item shown; with no saved value it is 0, the first
        // compression mode.
        setSpinnerItems(compression_mode_selector, getResources().getStringArray(R.array.compression_modes), RunTimeDataStorage.preferenceHandler.getInt("backup_compression_mode_id", 0, false));
        // Defaults when nothing is saved: both deletion switches on, app suspension off, and
        // unavailable features shown.
        duplicate_installers_deletion_switch.setChecked(RunTimeDataStorage.preferenceHandler.getBoolean("delete_duplicate_installers_flag", true, false));
        corrupted_backups_deletion_switch.setChecked(RunTimeDataStorage.preferenceHandler.getBoolean("delete_corrupted_backups_flag", true, false));
        apps_suspension_switch.setChecked(RunTimeDataStorage.preferenceHandler.getBoolean("app_suspension_flag", false, false));
        unavailable_features_visibility_switch.setChecked(RunTimeDataStorage.preferenceHandler.getBoolean("unavailable_features_visibility_flag", true, false));
    }

    private void initializeUIComponentListeners()
    {
        compression_mode_selector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the position rather than the item text, so translated labels keep the
                // same id, but reordering the array changes what a saved id means.
                RunTimeDataStorage.preferenceHandler.putInt("backup_compression_mode_id", position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        duplicate_installers_deletion_switch.setOnCheckedChangeListener(new SwitchMaterial.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each switch writes its new state at once under the key it was loaded from. A
                // mismatched key would make the switch lose its value on the next visit.
                RunTimeDataStorage.preferenceHandler.putBoolean("delete_duplicate_installers_flag", isChecked);
            }
        });
        corrupted_backups_deletion_switch.setOnCheckedChangeListener(new SwitchMaterial.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                RunTimeDataStorage.preferenceHandler.putBoolean("delete_corrupted_backups_flag", isChecked);
            }
        });
        apps_suspension_switch.setOnCheckedChangeListener(new SwitchMaterial.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                RunTimeDataStorage.preferenceHandler.putBoolean("app_suspension_flag", isChecked);
            }
        });
        unavailable_features_visibility_switch.setOnCheckedChangeListener(new SwitchMaterial.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                RunTimeDataStorage.preferenceHandler.putBoolean("unavailable_features_visibility_flag", isChecked);
            }
        });
    }

    /**
     * Fills a spinner and selects default_index without animation. setSelection must follow
     * setAdapter, because the selection refers to positions in the adapter.
     */
    private void setSpinnerItems(Spinner list, String[] items, int default_index)
    {

        // spinner_style draws the closed spinner, while the platform simple_spinner_dropdown_item
        // draws each row of the open list.
        ArrayAdapter adapter = new ArrayAdapter(this, R.layout.spinner_style, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        list.setAdapter(adapter);
        list.setSelection(default_index, false);
    }

}
