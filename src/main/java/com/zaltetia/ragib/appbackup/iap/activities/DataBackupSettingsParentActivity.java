/*
 * Shows the entry screen for data-backup settings, with one tappable label per backup type.
 * Tapping a label opens DataBackupSettingsActivity with the "mode" extra set to "ext-data" or
 * "full-data", and that activity then shows and saves the settings for the chosen type. The theme
 * is applied from the stored theme_id before the layout is inflated, using the same mapping as
 * DataBackupSettingsActivity.
 */
package com.zaltetia.ragib.appbackup.iap.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zaltetia.ragib.appbackup.iap.R;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;

public class DataBackupSettingsParentActivity extends AppCompatActivity {
    private TextView ext_data_bkp_settings_locator, full_data_bkp_settings_locator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Values 1–3 give fixed styles, and 4–7 choose between a light and a dark style by the
        // current night mode, with undefined treated as light. For example, theme_id 7 at night
        // gives DeepDarkActionBar. Any other value, including the default 0, falls back to
        // AppThemeActionBar.
        switch(RunTimeDataStorage.preferenceHandler.getInt("theme_id", 0,false)){
            case 1:
                setTheme(R.style.BlackWhiteActionBar);
                break;
            case 2:
                setTheme(R.style.DarkActionBar);
                break;
            case 3:
                setTheme(R.style.DeepDarkActionBar);
                break;
            case 4:{
                int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                switch (currentNightMode) {
                    case Configuration.UI_MODE_NIGHT_NO:
                    case Configuration.UI_MODE_NIGHT_UNDEFINED:
                    default:
                        setTheme(R.style.AppThemeActionBar);
                        break;
                    case Configuration.UI_MODE_NIGHT_YES:
                        setTheme(R.style.DarkActionBar);
                        break;
                }
                break;
            }
            case 5:{
                int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                switch (currentNightMode) {
                    case Configuration.UI_MODE_NIGHT_NO:
                    case Configuration.UI_MODE_NIGHT_UNDEFINED:
                    default:
                        setTheme(R.style.AppThemeActionBar);
                        break;
                    case Configuration.UI_MODE_NIGHT_YES:
                        setTheme(R.style.DeepDarkActionBar);
                        break;
                }
                break;
            }
            case 6:{
                int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                switch (currentNightMode) {
                    case Configuration.UI_MODE_NIGHT_NO:
                    case Configuration.UI_MODE_NIGHT_UNDEFINED:
                    default:
                        setTheme(R.style.BlackWhiteActionBar);
                        break;
                    case Configuration.UI_MODE_NIGHT_YES:
                        setTheme(R.style.DarkActionBar);
                        break;
                }
                break;
            }
            case 7:{
                int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                switch (currentNightMode) {
                    case Configuration.UI_MODE_NIGHT_NO:
                    case Configuration.UI_MODE_NIGHT_UNDEFINED:
                    default:
                        setTheme(R.style.BlackWhiteActionBar);
                        break;
                    case Configuration.UI_MODE_NIGHT_YES:
                        setTheme(R.style.DeepDarkActionBar);
                        break;
                }
                break;
            }
            default:
                setTheme(R.style.AppThemeActionBar);
                break;
        }

        // Inflated after setTheme so that the views take the chosen style, and before initialize
        // so that findViewById can find the labels.
        setContentView(R.layout.activity_data_backup_settings_parent);
        initialize();
    }

    private void initialize(){
        initializeUIComponents();
    }

    private void initializeUIComponents(){
        ext_data_bkp_settings_locator = findViewById(R.id.ext_data_bkp_settings_locator);
        full_data_bkp_settings_locator = findViewById(R.id.full_data_bkp_settings_locator);

        ext_data_bkp_settings_locator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The extra value must be exactly "ext-data" or "full-data", because
                // DataBackupSettingsActivity compares it literally and treats anything other than
                // "full-data" as external data.
                startActivity(new Intent(DataBackupSettingsParentActivity.this, DataBackupSettingsActivity.class).putExtra("mode","ext-data"));
            }
        });

        full_data_bkp_settings_locator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(DataBackupSettingsParentActivity.this, DataBackupSettingsActivity.class).putExtra("mode","full-data"));
            }
        });
    }
}
