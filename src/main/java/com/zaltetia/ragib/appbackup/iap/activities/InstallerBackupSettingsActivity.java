/*
 * Settings screen with a single spinner that sets how many installer backups to keep per package:
 * "keep all" or a count from 1 to 10. The spinner position itself is stored as the preference
 * value, so 0 means keep all and position n means n versions. Choosing any limit requires a valid
 * licence; without one the selection falls back to keep all. The theme is chosen from the stored
 * theme id before the layout is inflated, using action-bar style variants.
 */
package com.zaltetia.ragib.appbackup.iap.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.zaltetia.ragib.appbackup.iap.R;
import com.zaltetia.ragib.appbackup.iap.biller.BillingManager;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;

import java.util.Locale;

public class InstallerBackupSettingsActivity extends AppCompatActivity {
    private Spinner max_backup_versions_spinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same mapping as the guide screen but with action-bar styles: ids 4 to 7 depend on
        // whether the system is in night mode, and unknown ids fall back to AppThemeActionBar.
        switch (RunTimeDataStorage.preferenceHandler.getInt("theme_id", 0, false)) {
            case 1:
                setTheme(R.style.BlackWhiteActionBar);
                break;
            case 2:
                setTheme(R.style.DarkActionBar);
                break;
            case 3:
                setTheme(R.style.DeepDarkActionBar);
                break;
            case 4: {
                if((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES)
                    setTheme(R.style.AppThemeActionBar);
                else setTheme(R.style.DarkActionBar);
                break;
            }
            case 5: {
                if((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES)
                    setTheme(R.style.AppThemeActionBar);
                else setTheme(R.style.DeepDarkActionBar);
                break;
            }
            case 6: {
                if((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES)
                    setTheme(R.style.BlackWhiteActionBar);
                else setTheme(R.style.DarkActionBar);
                break;
            }
            case 7: {
                if((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES)
                    setTheme(R.style.BlackWhiteActionBar);
                else setTheme(R.style.DeepDarkActionBar);
                break;
            }
            default:
                setTheme(R.style.AppThemeActionBar);
        }
        setContentView(R.layout.activity_apkbackup_settings);
        initialize();
    }

    private void initialize(){
        initializeUIComponents();
        initializeUIComponentsData();
        // The listener is attached only after the spinner has its items and the stored selection,
        // so it is never called with an empty adapter.
        InitializeUIComponentListeners();
    }

    private void initializeUIComponents(){
        max_backup_versions_spinner = findViewById(R.id.max_backup_versions_spinner);
    }

    private void initializeUIComponentsData(){
        // Eleven entries: index 0 is the keep-all label and indices 1 to 10 hold the numbers 1 to
        // 10 formatted for the default locale. The stored preference, default 0, is used directly
        // as the initial position.
        setSpinnerItems(max_backup_versions_spinner, new String[]{getString(R.string.KEEP_ALL), String.format(Locale.getDefault(), "%d", 1), String.format(Locale.getDefault(), "%d", 2), String.format(Locale.getDefault(), "%d", 3), String.format(Locale.getDefault(), "%d", 4), String.format(Locale.getDefault(), "%d", 5), String.format(Locale.getDefault(), "%d", 6), String.format(Locale.getDefault(), "%d", 7), String.format(Locale.getDefault(), "%d", 8), String.format(Locale.getDefault(), "%d", 9), String.format(Locale.getDefault(), "%d", 10)}, RunTimeDataStorage.preferenceHandler.getInt("max_installer_backup_per_package_id", 0, false));
    }

    private void InitializeUIComponentListeners(){
        max_backup_versions_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Any position above 0 needs a valid licence. Without one the spinner is reset to
                // 0 and nothing is stored here; the reset is reported to this listener again as
                // position 0, which passes the check and is saved.
                if(!(position <= 0) && !BillingManager.checkLicence(InstallerBackupSettingsActivity.this, false)){
                    max_backup_versions_spinner.setSelection(0);
                    return;
                }
                // Stores the position itself, for example position 3 means keep at most 3
                // versions.
                RunTimeDataStorage.preferenceHandler.putInt("max_installer_backup_per_package_id", position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * The closed spinner uses the app's spinner_style layout and the open list uses the platform
     * dropdown item. The initial selection is set without animation.
     */
    private void setSpinnerItems(Spinner spinner, String[] items, int setAsDefaultSelection){
        ArrayAdapter arrayAdapter = new ArrayAdapter(this, R.layout.spinner_style, items);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(arrayAdapter);
        spinner.setSelection(setAsDefaultSelection, false);
    }

}
