/*
 * Entry screen for restore settings that offers two choices, each opening
 * DataRestoreSettingsActivity with a different "mode" extra. onCreate applies the stored
 * "theme_id" using the action-bar variants of the styles, inflates the layout and then wires the
 * two click targets. The extras "ext-data" and "full-data" are the exact strings the child screen
 * compares against, so changing them here changes which switches and preference keys that screen
 * uses.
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

public class DataRestoreSettingsParentActivity extends AppCompatActivity {

    private TextView ext_data_restore_settings_locator, full_data_restore_settings_locator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int theme;

        theme = RunTimeDataStorage.preferenceHandler.getInt("theme_id", 0, false);

        // Same mapping of theme ids as the child screen but with the ActionBar styles; for example
        // theme 6 gives DarkActionBar with night mode on and BlackWhiteActionBar otherwise.
        switch (theme) {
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
                int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                if (currentNightMode != Configuration.UI_MODE_NIGHT_YES) {
                    setTheme(R.style.AppThemeActionBar);
                } else {
                    setTheme(R.style.DarkActionBar);
                }
                break;
            }
            case 5: {
                int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                if (currentNightMode != Configuration.UI_MODE_NIGHT_YES) {
                    setTheme(R.style.AppThemeActionBar);
                } else {
                    setTheme(R.style.DeepDarkActionBar);
                }
                break;
            }
            case 6: {
                int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                if (currentNightMode != Configuration.UI_MODE_NIGHT_YES) {
                    setTheme(R.style.BlackWhiteActionBar);
                } else {
                    setTheme(R.style.DarkActionBar);
                }
                break;
            }
            case 7: {
                int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                if (currentNightMode != Configuration.UI_MODE_NIGHT_YES) {
                    setTheme(R.style.BlackWhiteActionBar);
                } else {
                    setTheme(R.style.DeepDarkActionBar);
                }
                break;
            }
            default:
                setTheme(R.style.AppThemeActionBar);
                break;
        }

        // Inflated only after setTheme so the layout uses the chosen style.
        setContentView(R.layout.activity_data_restore_settings_parent);

        initialize();
    }

    private void initialize() {

        initializeUIComponents();
    }

    private void initializeUIComponents() {
        ext_data_restore_settings_locator = findViewById(R.id.ext_data_restore_settings_locator);
        full_data_restore_settings_locator = findViewById(R.id.full_data_restore_settings_locator);

        ext_data_restore_settings_locator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the child screen for external data only, where it shows the OBB, media and
                // external-cache switches with ext_data_ keys.
                startActivity(new Intent(DataRestoreSettingsParentActivity.this, DataRestoreSettingsActivity.class).putExtra("mode", "ext-data"));
            }
        });

        full_data_restore_settings_locator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the child screen for full data, which also reveals the SSAID,
                // internal-cache and main external-data switches and uses full_data_ keys.
                startActivity(new Intent(DataRestoreSettingsParentActivity.this, DataRestoreSettingsActivity.class).putExtra("mode", "full-data"));
            }
        });
    }
}
