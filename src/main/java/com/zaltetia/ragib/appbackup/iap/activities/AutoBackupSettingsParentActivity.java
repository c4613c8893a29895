/*
 * Settings hub with three entries, one per backup mode. Each entry opens
 * AutoBackupSettingsActivity with a "backup_mode" extra of "apk", "ext-data" or "full-data", the
 * same strings AutoBackupListActivity switches on. Before inflating its layout it applies a style
 * from the stored theme id, using the same mapping as the list screen but with action-bar styles.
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

public class AutoBackupSettingsParentActivity extends AppCompatActivity {

    private TextView apk_auto_bkp_settings_locator, ext_data_auto_bkp_settings_locator, full_data_auto_bkp_settings_locator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Default 0 gives AppThemeActionBar. Ids 4 to 7 depend on system night mode: for example,
        // id 6 gives BlackWhiteActionBar outside night and DarkActionBar at night.
        int theme_id = RunTimeDataStorage.preferenceHandler.getInt("theme_id", 0, false);
        switch(theme_id){
            case 1:
                setTheme(R.style.BlackWhiteActionBar);
                break;
            case 2:
                setTheme(R.style.DarkActionBar);
                break;
            case 3:
                setTheme(R.style.DeepDarkActionBar);
                break;
            case 4:
                // Any night state other than NIGHT_YES, including undefined, selects the light
                // style.
                if((getResources().getConfiguration().uiMode&Configuration.UI_MODE_NIGHT_MASK)!=Configuration.UI_MODE_NIGHT_YES)
                    setTheme(R.style.AppThemeActionBar);
                else
                    setTheme(R.style.DarkActionBar);
                break;
            case 5:
                if((getResources().getConfiguration().uiMode&Configuration.UI_MODE_NIGHT_MASK)!=Configuration.UI_MODE_NIGHT_YES)
                    setTheme(R.style.AppThemeActionBar);
                else
                    setTheme(R.style.DeepDarkActionBar);
                break;
            case 6:
                if((getResources().getConfiguration().uiMode&Configuration.UI_MODE_NIGHT_MASK)!=Configuration.UI_MODE_NIGHT_YES)
                    setTheme(R.style.BlackWhiteActionBar);
                else
                    setTheme(R.style.DarkActionBar);
                break;
            case 7:
                if((getResources().getConfiguration().uiMode&Configuration.UI_MODE_NIGHT_MASK)!=Configuration.UI_MODE_NIGHT_YES)
                    setTheme(R.style.BlackWhiteActionBar);
                else
                    setTheme(R.style.DeepDarkActionBar);
                break;
            default:
                setTheme(R.style.AppThemeActionBar);
        }
        // Inflated after setTheme so the chosen style applies to the views.
        setContentView(R.layout.activity_auto_backup_settings_parent);
        initialize();
    }

    /**
     * Views are bound after setContentView, because findViewById needs the inflated layout.
     */
    private void initialize(){
        initializeActivityData();
        initializeUIComponents();
    }

    private void initializeActivityData(){

    }

    private void initializeUIComponents(){
        apk_auto_bkp_settings_locator = (TextView)findViewById(R.id.apk_auto_bkp_settings_locator);
        ext_data_auto_bkp_settings_locator = (TextView)findViewById(R.id.ext_data_auto_bkp_settings_locator);
        full_data_auto_bkp_settings_locator = (TextView)findViewById(R.id.full_data_auto_bkp_settings_locator);

        // Each entry hardcodes its mode string. A value outside the three names would match no
        // case in the list screen, leaving its selection empty and saving nothing.
        apk_auto_bkp_settings_locator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(AutoBackupSettingsParentActivity.this, AutoBackupSettingsActivity.class).putExtra("backup_mode", "apk"));
            }
        });

        ext_data_auto_bkp_settings_locator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(AutoBackupSettingsParentActivity.this, AutoBackupSettingsActivity.class).putExtra("backup_mode", "ext-data"));
            }
        });

        full_data_auto_bkp_settings_locator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(AutoBackupSettingsParentActivity.this, AutoBackupSettingsActivity.class).putExtra("backup_mode", "full-data"));
            }
        });
    }

}
