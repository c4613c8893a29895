/*
 * Lets the user choose what a data backup includes, for one of two modes named by the "mode"
 * intent extra: "full-data" shows extra controls and uses full_data_* preference keys, and any
 * other value is turned into "ext-data". onCreate applies the stored theme, inflates the layout
 * and runs initialize, which reads the mode, binds views, loads saved values into them and only
 * then attaches listeners. The listeners save most switch changes at once through
 * RunTimeDataStorage.preferenceHandler. Turning on the SD-card switch with no saved folder opens a
 * dialog that launches a folder picker, and onActivityResult either saves the chosen folder or
 * unchecks the switch.
 */
package com.zaltetia.ragib.appbackup.iap.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.zaltetia.ragib.appbackup.iap.R;
import com.zaltetia.ragib.appbackup.iap.biller.BillingManager;
import com.zaltetia.ragib.appbackup.iap.dialogs.GeneralDialog;
import com.zaltetia.ragib.appbackup.iap.dialogs.GeneralDialogButtonData;
import com.zaltetia.ragib.appbackup.iap.interfaces.DialogButtonCallback;
import com.zaltetia.ragib.appbackup.iap.models.StorageDeviceInfo;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;
import com.zaltetia.ragib.appbackup.iap.tools.AndroidFile;
import com.zaltetia.ragib.appbackup.iap.utils._static.UriUtils;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class DataBackupSettingsActivity extends AppCompatActivity {
    /**
     * Raw intent extra at first, then "full-data" or "ext-data" once initializeUIComponentsData
     * has run; every shared preference read and write picks its key prefix from this value.
     */
    private String mode;
    private SwitchMaterial include_installer_switch, backup_obb_switch, backup_media_switch, backup_from_ext_sd_switch, backup_from_shared_ext_switch;
    private SwitchMaterial backup_external_cache, backup_internal_cache;
    private SwitchMaterial main_ext_data_backup_switch;
    private Spinner data_backup_count_spinner;
    private TextView data_backup_count_spinner_ttl;
    private View internal_external_divider;

    /**
     * Request code that lets onActivityResult recognise the result of the folder picker launched
     * from the SD-card dialog.
     */
    private final int DOCUMENT_TREE_CODE = 101;
    /**
     * Kept in a field so that onDestroy can dismiss the dialog if it is still showing.
     */
    private AlertDialog general_dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme must be set before setContentView so that the layout inflates with it. Values
        // 1–3 pick a fixed style, and 4–7 pick a light or dark style from the current night mode.
        // Any other value, including the default 0, uses AppThemeActionBar. For example, theme_id
        // 6 with night mode on gives DarkActionBar, and with night mode off gives
        // BlackWhiteActionBar.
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
                // Masking uiMode keeps only the night-mode bits, and an undefined night mode is
                // treated as light.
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


        setContentView(R.layout.activity_data_backup_settings);
        // Runs after setContentView because the binding step looks views up with findViewById.
        initialize();
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data){
        super.onActivityResult(reqCode, resultCode, data);
        // Only picker results are handled. Every failure path unchecks the SD switch, which fires
        // its listener with false and saves the secondary-storage flag as false for the current
        // mode.
        if(reqCode == DOCUMENT_TREE_CODE){
            if(resultCode == Activity.RESULT_OK){
                if(data!=null){
                    Uri treeUri = data.getData();
                    if(treeUri!=null){
                        // The persistable grant keeps the tree URI usable after a restart, so that
                        // getSavedSdRoot can rebuild the folder later from the saved string. The
                        // grant is taken before the location check below.
                        getContentResolver().takePersistableUriPermission(treeUri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        boolean isAllowed = false;
                        try {
                            DocumentFile documentFile = DocumentFile.fromTreeUri(getApplicationContext(),treeUri);
                            AndroidFile androidFile = null;
                            if (documentFile != null) {
                                androidFile = new AndroidFile(getApplicationContext(),documentFile,"rw", false);
                            }
                            // If fromTreeUri returned null, androidFile stays null and isAllowed
                            // stays false, so the "could not access folder" toast is shown below.
                            if (androidFile != null) {
                                // The chosen tree must lie outside the primary shared storage
                                if(!androidFile.getPath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())){
                                    isAllowed = true;
                                    // Stores the flag directly, because the switch is already
                                    // checked and no listener call follows. The URI key has no
                                    // mode prefix, so both modes share one SD folder.
                                    RunTimeDataStorage.preferenceHandler.putString("secondary_external_storage_location_uri",treeUri.toString(), false);
                                    RunTimeDataStorage.preferenceHandler.putBoolean(
                                            mode.equals("ext-data")?"ext_data_backup_include_storage_secondary_external_flag":"full_data_backup_include_storage_secondary_external_flag",
                                            true
                                    );
                                }else {
                                    Toast.makeText(DataBackupSettingsActivity.this, getString(R.string.not_sd_root_str), Toast.LENGTH_SHORT).show();
                                    backup_from_ext_sd_switch.setChecked(false);
                                    // Returns early so that the generic access-failure toast below
                                    // is not shown as well.
                                    return;
                                }
                            }
                        }catch (Exception e){
                            // Any exception while wrapping the tree leaves isAllowed false, which
                            // leads to the access-failure path.
                            e.printStackTrace();
                        }

                        if (!isAllowed) {
                            Toast.makeText(DataBackupSettingsActivity.this, getString(R.string.could_not_access_folder_str), Toast.LENGTH_SHORT).show();
                            backup_from_ext_sd_switch.setChecked(false);
                        }
                        return;
                    }
                }
                // Reached on RESULT_OK when the returned intent or its URI is null.
                Toast.makeText(DataBackupSettingsActivity.this, getString(R.string.something_wrong_retry), Toast.LENGTH_SHORT).show();
                backup_from_ext_sd_switch.setChecked(false);
            }else{
                // The picker was cancelled, so the switch is set back to off.
                backup_from_ext_sd_switch.setChecked(false);
            }
        }
    }

    @Override
    protected void onDestroy(){
        // Dismissing here stops a dialog that is still showing from outliving its window when the
        // activity is destroyed.
        if(general_dialog!=null)
            general_dialog.dismiss();
        super.onDestroy();
    }

    /**
     * The order matters: mode must be read before views are filled, and listeners are attached
     * last, so the setChecked calls made while loading saved values do not write those values
     * back.
     */
    private void initialize(){
        initializeActivityData();
        initializeUIComponents();
        initializeUIComponentsData();
        initializeUIComponentListeners();
    }

    private void initializeActivityData(){
        // May be any string. initializeUIComponentsData turns every value other than "full-data"
        // into "ext-data".
        mode = getIntent().getStringExtra("mode");
    }

    private void initializeUIComponents(){
        main_ext_data_backup_switch = findViewById(R.id.main_ext_data_backup_switch);
        backup_from_shared_ext_switch = findViewById(R.id.backup_from_shared_ext_switch);
        backup_from_ext_sd_switch = findViewById(R.id.backup_from_ext_sd_switch);
        backup_obb_switch = findViewById(R.id.backup_obb);
        backup_media_switch = findViewById(R.id.backup_media);
        backup_external_cache = findViewById(R.id.backup_external_cache);
        backup_internal_cache = findViewById(R.id.backup_internal_cache);
        include_installer_switch = findViewById(R.id.include_installer_switch);
        backup_media_switch = findViewById(R.id.backup_media);
        data_backup_count_spinner_ttl = findViewById(R.id.data_backup_count_spinner_ttl);
        data_backup_count_spinner = findViewById(R.id.data_backup_count_spinner);
        internal_external_divider = findViewById(R.id.internal_external_divider);
    }

    private void initializeUIComponentsData(){
        // Only the full-data branch shows and loads the main external-data, shared-storage and
        // internal-cache switches. The default branch rewrites mode, so a value such as "abc"
        // behaves exactly like "ext-data" in every later key choice.
        switch (mode) {
            case "full-data":
                setTitle(getString(R.string.main_setting_label_3) + " (" + getString(R.string.comp_data) + ")");
                data_backup_count_spinner_ttl.setText(R.string.max_backup_count_complete_data_str);

                main_ext_data_backup_switch.setVisibility(View.VISIBLE);
                backup_from_shared_ext_switch.setVisibility(View.VISIBLE);
                backup_internal_cache.setVisibility(View.VISIBLE);
                internal_external_divider.setVisibility(View.VISIBLE);
                backup_internal_cache.setChecked(RunTimeDataStorage.preferenceHandler.getBoolean("full_data_backup_include_int_cache_flag", false,false));
                backup_from_shared_ext_switch.setChecked(RunTimeDataStorage.preferenceHandler.getBoolean("full_data_backup_include_storage_primary_external_flag", true,false));

                // The OBB, media and external-cache switches are enabled only while the main
                // external-data switch is on. The listener on that switch keeps the same rule.
                boolean toggleState = RunTimeDataStorage.preferenceHandler.getBoolean("full_data_backup_include_ext_data_flag", true,false);
                main_ext_data_backup_switch.setChecked(toggleState);
                backup_obb_switch.setEnabled(toggleState);
                backup_media_switch.setEnabled(toggleState);
                backup_external_cache.setEnabled(toggleState);
                break;

            default:
                mode = "ext-data";
                setTitle(getString(R.string.main_setting_label_3) + " (" + getString(R.string.ext_data_small) + ")");
                data_backup_count_spinner_ttl.setText(R.string.max_backup_count_external_data_str);
                break;
        }

        // The shared switches read the key for the current mode. Installer, OBB and media default
        // to on, while SD card and external cache default to off.
        include_installer_switch.setChecked(RunTimeDataStorage.preferenceHandler.getBoolean(mode.equals("ext-data") ? "ext_data_backup_include_installer_flag" : "full_data_backup_include_installer_flag", true,false));
        // The SD switch shows as checked only if a saved tree URI still gives an AndroidFile and
        // the mode's flag is set. A saved flag with no usable folder therefore shows as off.
        backup_from_ext_sd_switch.setChecked(getSavedSdRoot() != null && RunTimeDataStorage.preferenceHandler.getBoolean((mode.equals("ext-data") ? "ext_data_backup_include_storage_secondary_external_flag" : "full_data_backup_include_storage_secondary_external_flag"), false,false));
        backup_obb_switch.setChecked(RunTimeDataStorage.preferenceHandler.getBoolean((mode.equals("ext-data") ? "ext_data_backup_include_obb_flag" : "full_data_backup_include_obb_flag"), true,false));
        backup_media_switch.setChecked(RunTimeDataStorage.preferenceHandler.getBoolean((mode.equals("ext-data") ? "ext_data_backup_include_media_flag" : "full_data_backup_include_media_flag"), true,false));
        backup_external_cache.setChecked(RunTimeDataStorage.preferenceHandler.getBoolean((mode.equals("ext-data") ? "ext_data_backup_include_ext_cache_flag" : "full_data_backup_include_ext_cache_flag"), false,false));

        // A spinner position is the stored maximum backup count per package: position 0 is "keep
        // all" and positions 1–10 mean that many backups. For example, a stored value of 3 selects
        // the item "3", and a missing value gives 0.
        setSpinnerItems(data_backup_count_spinner, new String[] {
                getString(R.string.KEEP_ALL),
                String.format(Locale.getDefault(),"%d", 1),
                String.format(Locale.getDefault(),"%d", 2),
                String.format(Locale.getDefault(),"%d", 3),
                String.format(Locale.getDefault(),"%d", 4),
                String.format(Locale.getDefault(),"%d", 5),
                String.format(Locale.getDefault(),"%d", 6),
                String.format(Locale.getDefault(),"%d", 7),
                String.format(Locale.getDefault(),"%d", 8),
                String.format(Locale.getDefault(),"%d", 9),
                String.format(Locale.getDefault(),"%d", 10)
        }, RunTimeDataStorage.preferenceHandler.getInt(mode.equals("ext-data") ? "max_ext_data_backup_per_package_id" : "max_full_data_backup_per_package_id", 0,false));
    }

    private void initializeUIComponentListeners(){
        // This switch is made visible only in full-data mode, so it always writes the full_data
        // key and toggles the three external-data sub-switches along with it.
        main_ext_data_backup_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                backup_obb_switch.setEnabled(isChecked);
                backup_media_switch.setEnabled(isChecked);
                backup_external_cache.setEnabled(isChecked);

                RunTimeDataStorage.preferenceHandler.putBoolean("full_data_backup_include_ext_data_flag", isChecked);
            }
        });

        backup_from_shared_ext_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                RunTimeDataStorage.preferenceHandler.putBoolean("full_data_backup_include_storage_primary_external_flag", isChecked);
            }
        });
        // Turning the switch on with a saved folder only sets the flag. With no saved folder, a
        // removable volume is looked for and a picker is offered. Turning it off clears the flag.
        backup_from_ext_sd_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    if(getSavedSdRoot() == null){
                        List<StorageDeviceInfo> storageDeviceInfoList = UriUtils.getStorageDevices(getApplicationContext(), false);
                        StorageDeviceInfo storageDeviceInfo = null;
                        Intent intent = null;
                        // At least two storage devices are needed. Otherwise no SD card is
                        // assumed, and the switch reverts with a toast.
                        if(storageDeviceInfoList.size() > 1){
                            // Index 0 of getExternalCacheDirs is on primary storage, so index 1 is
                            // on a secondary volume. The device whose path prefixes that cache
                            // directory is taken as the SD card.
                            File[] external_files_list = getExternalCacheDirs();
                            if(external_files_list != null && external_files_list.length > 1) {
                                for (int i = 0, storageDeviceInfoListSize = storageDeviceInfoList.size(); i < storageDeviceInfoListSize; i++) {
                                    StorageDeviceInfo device_info = storageDeviceInfoList.get(i);
                                    if (external_files_list[1].getAbsolutePath().startsWith(device_info.getPath())) {
                                        storageDeviceInfo = device_info;
                                        break;
                                    }
                                }
                                if (storageDeviceInfo != null) {
                                    // The picker intent depends on the API level: N through P use
                                    // createAccessIntent(null) for the whole volume, Q and later
                                    // use createOpenDocumentTreeIntent, and older releases fall
                                    // back to the generic ACTION_OPEN_DOCUMENT_TREE.
                                    if (Build.VERSION.SDK_INT >= VERSION_CODES.N && Build.VERSION.SDK_INT < VERSION_CODES.Q) {
                                        //noinspection AndroidLintNewApi
                                        intent = storageDeviceInfo.getStorageVolume().createAccessIntent(null);
                                    } else if (Build.VERSION.SDK_INT >= VERSION_CODES.Q) {
                                        //noinspection AndroidLintNewApi
                                        intent = storageDeviceInfo.getStorageVolume().createOpenDocumentTreeIntent();
                                    } else {
                                        intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                    }
                                }

                                if (intent != null) {
                                    // Copied into an effectively final local so that the anonymous
                                    // callback below can capture it.
                                    Intent finalIntent = intent;
                                    general_dialog = (new GeneralDialog(
                                            DataBackupSettingsActivity.this,
                                            getString(R.string.select_sd_root),
                                            getString(R.string.show_sd_card_root_str),
                                            null,
                                            false,
                                            new GeneralDialogButtonData(
                                                    getString(R.string.next_STR),
                                                    new DialogButtonCallback() {
                                                        @Override
                                                        public void onButtonAction() {
                                                            // The read, write and persistable grant flags let
                                                            // onActivityResult take a persistable permission on
                                                            // the returned tree. The result comes back there
                                                            // under DOCUMENT_TREE_CODE.
                                                            startActivityForResult(
                                                                    finalIntent
                                                                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                                                            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                                                                            .addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                                                                            .putExtra("android.intent.extra.LOCAL_ONLY", true)
                                                                            .putExtra("android.provider.extra.PROMPT", getString(R.string.select_sd_root)),
                                                                    DOCUMENT_TREE_CODE
                                                            );
                                                        }
                                                    }
                                            ),
                                            new GeneralDialogButtonData(
                                                    getString(R.string.cancel_btn_text),
                                                    new DialogButtonCallback() {
                                                        @Override
                                                        public void onButtonAction() {
                                                            // Cancelling re-enters this listener with false,
                                                            // which stores the secondary flag as false.
                                                            backup_from_ext_sd_switch.setChecked(false);
                                                        }
                                                    }
                                            ),
                                            null
                                    )).show();
                                } else {
                                    // A volume was matched by path but no picker intent was built,
                                    // so the switch reverts and a toast says the SD card is
                                    // unavailable.
                                    backup_from_ext_sd_switch.setChecked(false);
                                    Toast.makeText(DataBackupSettingsActivity.this, R.string.sd_card_unavailable_str, Toast.LENGTH_LONG).show();
                                }
                            }else{
                                // No secondary cache directory exists, so no SD card volume can be
                                // matched.
                                backup_from_ext_sd_switch.setChecked(false);
                                Toast.makeText(DataBackupSettingsActivity.this, R.string.sd_card_unavailable_str, Toast.LENGTH_LONG).show();
                            }
                        }else{
                            // Only one storage device was reported.
                            backup_from_ext_sd_switch.setChecked(false);
                            Toast.makeText(DataBackupSettingsActivity.this, R.string.sd_card_unavailable_str, Toast.LENGTH_LONG).show();
                        }
                    }else{
                        // A usable saved folder already exists, so no picker is needed.
                        RunTimeDataStorage.preferenceHandler.putBoolean(mode.equals("ext-data") ? "ext_data_backup_include_storage_secondary_external_flag" : "full_data_backup_include_storage_secondary_external_flag", true);
                    }
                }else {
                    // Only the flag is cleared; the saved folder URI is kept for the next time the
                    // switch is turned on.
                    RunTimeDataStorage.preferenceHandler.putBoolean((mode.equals("ext-data") ? "ext_data_backup_include_storage_secondary_external_flag" : "full_data_backup_include_storage_secondary_external_flag"), false);
                }
            }
        });
        backup_obb_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                RunTimeDataStorage.preferenceHandler.putBoolean((mode.equals("ext-data") ? "ext_data_backup_include_obb_flag" : "full_data_backup_include_obb_flag"), isChecked);
            }
        });
        backup_media_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                RunTimeDataStorage.preferenceHandler.putBoolean((mode.equals("ext-data") ? "ext_data_backup_include_media_flag" : "full_data_backup_include_media_flag"), isChecked);
            }
        });
        backup_external_cache.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                RunTimeDataStorage.preferenceHandler.putBoolean((mode.equals("ext-data") ? "ext_data_backup_include_ext_cache_flag" : "full_data_backup_include_ext_cache_flag"), isChecked);
            }
        });
        backup_internal_cache.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                RunTimeDataStorage.preferenceHandler.putBoolean("full_data_backup_include_int_cache_flag", isChecked);
            }
        });
        include_installer_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                RunTimeDataStorage.preferenceHandler.putBoolean(( mode.equals("ext-data") ? "ext_data_backup_include_installer_flag" : "full_data_backup_include_installer_flag" ), isChecked);
            }
        });
        data_backup_count_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Any limit other than "keep all" requires a valid licence. Without one, the
                // selection is forced back to 0 and the chosen position is not stored.
                if(position > 0 && !BillingManager.checkLicence(DataBackupSettingsActivity.this, false)){
                    data_backup_count_spinner.setSelection(0);
                }else {
                    RunTimeDataStorage.preferenceHandler.putInt(mode.equals("ext-data") ? "max_ext_data_backup_per_package_id" : "max_full_data_backup_per_package_id", position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Passing false to setSelection selects default_pos without animation.
     */
    private void setSpinnerItems(Spinner spinner, String[] objects, int default_pos){
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(DataBackupSettingsActivity.this, R.layout.spinner_style, objects);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(arrayAdapter);
        spinner.setSelection(default_pos, false);
    }

    /**
     * Returns null when no URI is stored, the string is empty, fromTreeUri gives null, or any
     * exception is thrown. Callers treat null as "no SD folder chosen".
     */
    private AndroidFile getSavedSdRoot(){
        try {
            String savedSdRootUri = RunTimeDataStorage.preferenceHandler.getString("secondary_external_storage_location_uri", null,false);
            if (!TextUtils.isEmpty(savedSdRootUri)) {
                DocumentFile documentFile = DocumentFile.fromTreeUri(getApplicationContext(), Uri.parse(savedSdRootUri));
                if (documentFile != null) {
                    return new AndroidFile(getApplicationContext(), documentFile, "rw", false);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }
}
