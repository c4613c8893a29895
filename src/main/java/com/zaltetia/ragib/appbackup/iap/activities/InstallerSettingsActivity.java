/*
 * Shows the installer settings screen, styled by the stored "theme_id", with one spinner of
 * install locations. The theme is applied before the layout is inflated. initialize() then finds
 * the spinner, fills it and preselects the stored "install_loc_mode_id", and attaches a listener
 * that writes each new selection back to the same shared preferenceHandler.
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
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;

public class InstallerSettingsActivity extends AppCompatActivity
{
    private Spinner install_loc_spinner;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Styles must be set before setContentView to affect the inflated views. Ids 4 to 7 pick
        // between a light and a dark style by the system night mode. For example, theme_id 5 gives
        // DeepDarkActionBar when the night flag is set and AppThemeActionBar otherwise. Id 0 and
        // any unmatched id fall to the default.
        switch (RunTimeDataStorage.preferenceHandler.getInt("theme_id", 0, false))
        {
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
            {
                // Masking uiMode keeps only the night bits, so other uiMode flags do not affect
                // the comparison.
                int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

                if (nightModeFlags != Configuration.UI_MODE_NIGHT_YES)
                    setTheme(R.style.AppThemeActionBar);

                else
                    setTheme(R.style.DarkActionBar);
            }
            break;

            case 5:
            {
                int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

                if (nightModeFlags != Configuration.UI_MODE_NIGHT_YES)
                    setTheme(R.style.AppThemeActionBar);

                else
                    setTheme(R.style.DeepDarkActionBar);
            }
            break;

            case 6:
            {
                int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

                if (nightModeFlags != Configuration.UI_MODE_NIGHT_YES)
                    setTheme(R.style.BlackWhiteActionBar);

                else
                    setTheme(R.style.DarkActionBar);
            }
            break;

            case 7:
            {
                int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

                if (nightModeFlags != Configuration.UI_MODE_NIGHT_YES)
                    setTheme(R.style.BlackWhiteActionBar);

                else
                    setTheme(R.style.DeepDarkActionBar);
            }
            break;

            default:
                setTheme(R.style.AppThemeActionBar);
        }

        setContentView(R.layout.activity_installer_settings);
        initialize();
    }

    private void initialize()
    {
        initializeUIComponents();
        initializeUIComponentsData();
        // Order matters: the spinner must be found before it is filled, and the listener is
        // attached after the stored index has been applied.
        initializeUIComponentListeners();
    }

    private void initializeUIComponents()
    {
        install_loc_spinner = findViewById(R.id.install_loc_spinner);
    }

    private void initializeUIComponentsData()
    {
        // The stored value is a position in the install_locations array, defaulting to 0 (the
        // first entry), so it depends on that array keeping its order.
        setSpinnerItems(install_loc_spinner, getResources().getStringArray(R.array.install_locations), RunTimeDataStorage.preferenceHandler.getInt("install_loc_mode_id", 0, false));
    }

    private void initializeUIComponentListeners()
    {
        install_loc_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                // The spinner position i is stored as is, with no mapping, so it is the same index
                // that initializeUIComponentsData reads back next time.
                RunTimeDataStorage.preferenceHandler.putInt("install_loc_mode_id", i);
            }

            @Override public void onNothingSelected(AdapterView<?> adapterView) {}
        });
    }

    private void setSpinnerItems(Spinner spinner, String[] items, int selected_option)
    {
        // Uses spinner_style for the closed spinner and the platform dropdown layout for the open
        // list.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, R.layout.spinner_style, items);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        // Passing false selects the position without animating.
        spinner.setSelection(selected_option, false);
    }
}
