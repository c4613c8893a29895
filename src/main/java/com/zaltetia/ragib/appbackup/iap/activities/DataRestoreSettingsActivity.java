/*
 * Shows a screen of switches that choose which parts of app data a restore includes, and writes
 * each change straight into RunTimeDataStorage.preferenceHandler. onCreate picks a theme from the
 * stored "theme_id", inflates the layout, then runs initialize. initialize reads the "mode" extra,
 * looks up the views, loads the stored flags into them and only then attaches listeners. The mode
 * string decides which switches are made visible and which preference keys the OBB, media and
 * external-cache switches read and write, so those three switches keep separate values for
 * "ext-data" and "full-data". In full-data mode the main external-data switch decides whether
 * those three can be toggled.
 */
package com.zaltetia.ragib.appbackup.iap.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.zaltetia.ragib.appbackup.iap.R;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;

public class DataRestoreSettingsActivity extends AppCompatActivity {


    /**
     * Either "ext-data" or "full-data" as sent by DataRestoreSettingsParentActivity; the listeners
     * read it again on every toggle to pick their preference key.
     */
    private String mode;
    private TextView activity_ttl;
    private SwitchMaterial restore_app_ssaid, restore_internal_cache, main_ext_data_restore_switch, restore_obb_switch, restore_media_switch, restore_external_cache;
    /**
     * Divider views that only full-data mode makes visible, alongside the SSAID, internal-cache
     * and main external-data switches.
     */
    private View ext_int_divider_1, ext_int_divider_2, ext_int_divider_3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int theme;

        // 0 is returned when no theme was stored, which lands in the default branch and uses
        // AppThemeNoActionBar.
        theme = RunTimeDataStorage.preferenceHandler.getInt("theme_id", 0, false);

        // Themes 1 to 3 are fixed styles, while 4 to 7 pair a day style with a night style picked
        // from the system night mode; for example theme 5 gives DeepDarkNoActionBar with night
        // mode on and AppThemeNoActionBar otherwise.
        switch (theme) {
            case 1:
                setTheme(R.style.BlackWhiteNoActionBar);
                break;
            case 2:
                setTheme(R.style.DarkNoActionBar);
                break;
            case 3:
                setTheme(R.style.DeepDarkNoActionBar);
                break;
            case 4: {
                // Masking uiMode keeps only the night bits, and any value other than
                // UI_MODE_NIGHT_YES, including an undefined night mode, is treated as day.
                int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                if (currentNightMode != Configuration.UI_MODE_NIGHT_YES) {
                    setTheme(R.style.AppThemeNoActionBar);
                } else {
                    setTheme(R.style.DarkNoActionBar);
                }
                break;
            }
            case 5: {
                int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                if (currentNightMode != Configuration.UI_MODE_NIGHT_YES) {
                    setTheme(R.style.AppThemeNoActionBar);
                } else {
                    setTheme(R.style.DeepDarkNoActionBar);
                }
                break;
            }
            case 6: {
                int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                if (currentNightMode != Configuration.UI_MODE_NIGHT_YES) {
                    setTheme(R.style.BlackWhiteNoActionBar);
                } else {
                    setTheme(R.style.DarkNoActionBar);
                }
                break;
            }
            case 7: {
                int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                if (currentNightMode != Configuration.UI_MODE_NIGHT_YES) {
                    setTheme(R.style.BlackWhiteNoActionBar);
                } else {
                    setTheme(R.style.DeepDarkNoActionBar);
                }
                break;
            }
            default:
                setTheme(R.style.AppThemeNoActionBar);
                break;
        }

        // setTheme has to run before the layout is inflated so the views pick up the chosen
        // theme's attributes.
        setContentView(R.layout.activity_data_restore_settings);

        initialize();
    }

    /**
     * The order matters: mode must be known before the views are filled, and listeners are
     * attached last so the setChecked calls made while filling do not fire them and write the same
     * values back to preferences.
     */
    private void initialize() {
        initializeActivityData();
        initializeUIComponents();
        initializeUIComponentsData();
        initializeUIComponentListeners();
    }

    private void initializeActivityData() {
        mode = getIntent().getStringExtra("mode");
    }

    private void initializeUIComponents() {
        activity_ttl = findViewById(R.id.activity_ttl);
        restore_app_ssaid = findViewById(R.id.restore_app_ssaid);
        restore_internal_cache = findViewById(R.id.restore_internal_cache);
        main_ext_data_restore_switch = findViewById(R.id.main_ext_data_restore_switch);
        restore_obb_switch = findViewById(R.id.restore_obb);
        restore_media_switch = findViewById(R.id.restore_media);
        restore_external_cache = findViewById(R.id.restore_external_cache);
        ext_int_divider_1 = findViewById(R.id.ext_int_divider_1);
        ext_int_divider_2 = findViewById(R.id.ext_int_divider_2);
        ext_int_divider_3 = findViewById(R.id.ext_int_divider_3);
    }

    private void initializeUIComponentsData() {
        // Only the two known modes set a title; any other mode string sets nothing here and then
        // reads the full_data keys below.
        switch (mode) {
            case "ext-data":
                // Html.fromHtml renders a bold heading with a smaller subtitle on a second line.
                activity_ttl.setText(
                        Html.fromHtml(
                                "<b>" +
                                        getString(R.string.main_setting_label_7) +
                                        "</b>" +
                                        "<br><small>" +
                                        getString(R.string.ext_data_small) +
                                        "</small>"
                        )
                );
                break;
            case "full-data":
                activity_ttl.setText(
                        Html.fromHtml(
                                "<b>" +
                                        getString(R.string.main_setting_label_7) +
                                        "</b>" +
                                        "<br><small>" +
                                        getString(R.string.comp_data) +
                                        "</small>"
                        )
                );
                // The SSAID switch label puts the bold option name above its warning text.
                restore_app_ssaid.setText(
                        Html.fromHtml(
                                "<b>" +
                                        getString(R.string.restore_ssaid_str) +
                                        "</b>" +
                                        "<br>" +
                                        getString(R.string.restore_ssaid_warning)
                        )
                );
                // Ext-data mode skips these calls, so these views keep whatever visibility the
                // layout gives them.
                restore_app_ssaid.setVisibility(View.VISIBLE);
                restore_internal_cache.setVisibility(View.VISIBLE);
                main_ext_data_restore_switch.setVisibility(View.VISIBLE);
                ext_int_divider_1.setVisibility(View.VISIBLE);
                ext_int_divider_2.setVisibility(View.VISIBLE);
                ext_int_divider_3.setVisibility(View.VISIBLE);
                // The SSAID flag defaults to off, whereas every other restore flag on this screen
                // defaults to on.
                restore_app_ssaid.setChecked(
                        RunTimeDataStorage.preferenceHandler.getBoolean("restore_app_ssaids_flag", false, false)
                );
                restore_internal_cache.setChecked(
                        RunTimeDataStorage.preferenceHandler.getBoolean("full_data_restore_int_cache_flag", true, false)
                );
                // Read once so the same value both checks the main switch and enables the three
                // sub-switches; for example false leaves the main switch unchecked and the OBB,
                // media and cache switches disabled, though each still shows its own stored
                // checked state.
                boolean restore_ext_data = RunTimeDataStorage.preferenceHandler.getBoolean("full_data_restore_ext_data_flag", true, false);
                main_ext_data_restore_switch.setChecked(
                        restore_ext_data
                );
                restore_obb_switch.setEnabled(restore_ext_data);
                restore_media_switch.setEnabled(restore_ext_data);
                restore_external_cache.setEnabled(restore_ext_data);
                break;
        }
        // The key depends on mode, with "ext-data" reading the ext_data_ keys and every other mode
        // the full_data_ keys, all defaulting to true.
        restore_obb_switch.setChecked(
                RunTimeDataStorage.preferenceHandler.getBoolean(mode.equals("ext-data") ? "ext_data_restore_obb_flag" : "full_data_restore_obb_flag", true, false)
        );
        restore_media_switch.setChecked(
                RunTimeDataStorage.preferenceHandler.getBoolean(mode.equals("ext-data") ? "ext_data_restore_media_flag" : "full_data_restore_media_flag", true, false)
        );
        restore_external_cache.setChecked(
                RunTimeDataStorage.preferenceHandler.getBoolean(mode.equals("ext-data") ? "ext_data_restore_ext_cache_flag" : "full_data_restore_ext_cache_flag", true, false)
        );
    }

    private void initializeUIComponentListeners() {
        restore_app_ssaid.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                RunTimeDataStorage.preferenceHandler.putBoolean("restore_app_ssaids_flag", isChecked);
            }
        });
        restore_internal_cache.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                RunTimeDataStorage.preferenceHandler.putBoolean("full_data_restore_int_cache_flag", isChecked);
            }
        });
        // Toggling the main switch only enables or disables the three sub-switches and does not
        // change whether they are checked.
        main_ext_data_restore_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                restore_obb_switch.setEnabled(isChecked);
                restore_media_switch.setEnabled(isChecked);
                restore_external_cache.setEnabled(isChecked);
                RunTimeDataStorage.preferenceHandler.putBoolean("full_data_restore_ext_data_flag", isChecked);
            }
        });
        restore_obb_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The key choice must stay the same as the one used when loading, or a saved value
                // will not show the next time the screen opens.
                RunTimeDataStorage.preferenceHandler.putBoolean(mode.equals("ext-data") ? "ext_data_restore_obb_flag" : "full_data_restore_obb_flag", isChecked);
            }
        });
        restore_media_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                RunTimeDataStorage.preferenceHandler.putBoolean(mode.equals("ext-data") ? "ext_data_restore_media_flag" : "full_data_restore_media_flag", isChecked);
            }
        });
        restore_external_cache.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                RunTimeDataStorage.preferenceHandler.putBoolean(mode.equals("ext-data") ? "ext_data_restore_ext_cache_flag" : "full_data_restore_ext_cache_flag", isChecked);
            }
        });
    }
}
