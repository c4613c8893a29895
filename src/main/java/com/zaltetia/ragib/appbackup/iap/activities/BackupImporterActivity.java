/*
 * Imports backups into the app's backup storage from folders or zip archives that the user picks
 * through the system document picker. The picked sources live in documentLocations, and dir_list
 * mirrors them one view per entry at the same index. Continue starts a worker thread. The thread
 * collects candidate files or archive entries by extension and by marker entries inside them,
 * sorts them into seven categories, and copies each category into its destination directory.
 * Progress is posted back to the UI thread throughout. The shared import_running flag is cleared
 * by the stop button or the back-press confirmation, and every scan and copy loop checks it before
 * each step. onCreate must set the theme before inflating the layout, and the UI is wired up only
 * after the backup location has been resolved.
 */
package com.zaltetia.ragib.appbackup.iap.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.text.Html;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.documentfile.provider.DocumentFile;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zaltetia.ragib.appbackup.iap.R;
import com.zaltetia.ragib.appbackup.iap.dialogs.GeneralDialog;
import com.zaltetia.ragib.appbackup.iap.dialogs.GeneralDialogButtonData;
import com.zaltetia.ragib.appbackup.iap.interfaces.DialogButtonCallback;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;
import com.zaltetia.ragib.appbackup.iap.tools.AndroidFile;
import com.zaltetia.ragib.appbackup.iap.tools.AndroidZip;
import com.zaltetia.ragib.appbackup.iap.utils._static.StreamUtils;
import com.zaltetia.ragib.appbackup.iap.utils._static.UriUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;

/**
 * Finishes with RESULT_OK and the extra "app_backups_added" only when at least one APK,
 * external-data or full-data item was copied. Otherwise it finishes without calling setResult, so
 * the caller gets the activity's default result.
 */
public class BackupImporterActivity extends AppCompatActivity {
    /**
     * Holds the source-selection controls; it is hidden once an import starts so the sources can
     * no longer be changed.
     */
    private ConstraintLayout upper_node;
    /**
     * Progress area, shown in place of upper_node while the worker thread runs.
     */
    private LinearLayout mid_node;
    /**
     * Swapped when an import starts: part 1 is hidden and part 2 is made visible.
     */
    private LinearLayout bottom_node_part_1, bottom_node_part_2;
    private FloatingActionButton add_dir;
    private Button continue_import, stop_import_btn;
    private TextView import_status_descriptor, importing_file_name, import_src_chooser_hint;
    private ProgressBar import_progress;
    private RadioGroup import_mode_group;
    private RadioButton import_mode_from_folders, import_mode_from_zips;
    /**
     * The first seven boxes each enable one backup category during collection.
     * check_dlt_import_src asks for sources to be deleted after copying, and in folder mode it
     * also decides whether source folders are opened "rw" or "r".
     */
    private CheckBox check_import_apks, check_import_ext_data, check_import_full_data,
            check_import_system_settings_backups, check_import_contact_backups,
            check_import_message_backups, check_import_call_log_backups,
            check_dlt_import_src;

    /**
     * Has one child view per entry of documentLocations, in the same order; each child's tag holds
     * its index and is renumbered after a removal.
     */
    private LinearLayout dir_list;

    /**
     * Sources picked by the user: tree documents in folder mode, single documents in zip mode. The
     * list is cleared on every mode change, so it never mixes the two kinds.
     */
    private List<DocumentFile> documentLocations;
    /**
     * Refers only to the most recently shown dialog; each new dialog overwrites it, and onDestroy
     * dismisses whatever it points to.
     */
    private AlertDialog general_dialog;

    /**
     * Request code that routes a folder-picker result to the tree branch of onActivityResult.
     */
    private final int TREE_DOC_CODE= 901;
    /**
     * Request code that routes a zip-file-picker result to the single-document branch of
     * onActivityResult.
     */
    private final int SINGLE_DOC_CODE = 902;

    /**
     * Absolute path of the configured backup location, set by initializeActivityData; a picked
     * folder whose path equals it is refused.
     */
    private String backupPath;
    /**
     * import_running is set true by the worker thread and cleared by the stop button or the
     * back-press confirmation. show_storage_guide lets the help dialog appear only on the first
     * add press of this activity instance.
     */
    private boolean import_running, show_storage_guide;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be chosen after super.onCreate but before setContentView, or the
        // inflated views would keep the default theme.
        super.onCreate(savedInstanceState);

        // Theme id 0 and any unknown id fall to the default. Ids 1 to 3 pick a fixed style, and
        // ids 4 to 7 pick between a light and a dark style by the system night mode.
        switch (RunTimeDataStorage.preferenceHandler.getInt("theme_id", 0, false))
        {
            case 1: setTheme(R.style.BlackWhiteActionBar); break;
            case 2: setTheme(R.style.DarkActionBar); break;
            case 3: setTheme(R.style.DeepDarkActionBar); break;
            case 4:
                // UI_MODE_NIGHT_MASK isolates the night bits, and 0x20 is
                // Configuration.UI_MODE_NIGHT_YES. The light style is therefore used whenever
                // night mode is not explicitly on, including when it is undefined.
                if((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) != 0x20)
                    setTheme(R.style.AppThemeActionBar);
                else
                    setTheme(R.style.DarkActionBar);
                break;
            case 5:
                if((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) != 0x20)
                    setTheme(R.style.AppThemeActionBar);
                else
                    setTheme(R.style.DeepDarkActionBar);
                break;
            case 6:
                if((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) != 0x20)
                    setTheme(R.style.BlackWhiteActionBar);
                else
                    setTheme(R.style.DarkActionBar);
                break;
            case 7:
                if((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) != 0x20)
                    setTheme(R.style.BlackWhiteActionBar);
                else
                    setTheme(R.style.DeepDarkActionBar);
                break;
            default: setTheme(R.style.AppThemeActionBar); break;
        }

        // initialize looks views up by id, so it must run after the layout has been set.
        setContentView(R.layout.activity_backup_importer);
        initialize();
    }

    /**
     * Inflates the help menu; returning true makes the menu visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        /*
          Adding menu items
         */
        getMenuInflater().inflate(R.menu.help_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        // Shows the same helper layout that the first press of the add button shows, with a single
        // OK button.
        if(menuItem.getItemId() == R.id.help) {
            general_dialog = new GeneralDialog(
                    BackupImporterActivity.this,
                    getString(R.string.help_str),
                    getLayoutInflater().inflate(R.layout.import_source_selector_helper_layout, null, false),
                    null, true,
                    new GeneralDialogButtonData(getString(R.string.ok_str), null),
                    null, null).show();
        }
        // Returns true for every item, so no selection reaches the default handling in the
        // superclass.
        return true;
    }


    @Override
    protected void onDestroy() {
        // Dismissing here stops a dialog that is still showing from outliving the activity window.
        super.onDestroy();
        if (general_dialog != null) general_dialog.dismiss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both request codes handle a canceled pick the same way: a non-OK result falls through
        // silently with no message.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Folder-picker result. The folder must exist and be readable and writable, must not
            // be the backup location, and must not already be in the list.
            case TREE_DOC_CODE: {
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        Uri tree_uri = data.getData();
                        if (tree_uri != null) {
                            DocumentFile dfile = DocumentFile.fromTreeUri(getApplicationContext(), tree_uri);
                            // A tree that cannot be resolved, or is missing, unreadable or not
                            // writable, is rejected with the could-not-access-folder toast.
                            if (dfile != null && dfile.exists() && dfile.canRead() && dfile.canWrite()) {
                                // A folder's identity for duplicate detection is the pair of its
                                // tree document id and its resolved absolute path.
                                String tree_id = DocumentsContract.getTreeDocumentId(dfile.getUri());
                                String filePath = UriUtils.getDocumentFileAbsPath(getApplicationContext(), dfile);
                                // Picking the configured backup folder itself shows an error
                                // dialog and returns before anything is added to the list.
                                if(backupPath.equals(filePath))
                                {
                                    general_dialog = new GeneralDialog(
                                            BackupImporterActivity.this,
                                            getString(R.string.err_str),
                                            Html.fromHtml(getString(R.string.in_current_backup_path_err_msg)),
                                            null, true,
                                            new GeneralDialogButtonData(getString(R.string.ok_str), null),
                                            null, null).show();
                                    return;
                                }
                                if (tree_id != null && filePath != null) {
                                    boolean isDuplicate = false;
                                    // An entry is a duplicate only when both its tree id and its
                                    // path match the new pick. Entries whose id or path resolve to
                                    // null never match, and a duplicate is dropped without any
                                    // message.
                                    for (int i = 0; i < documentLocations.size(); ++i) {
                                        String doc_tree_id = DocumentsContract.getTreeDocumentId(documentLocations.get(i).getUri());
                                        String doc_path = UriUtils.getDocumentFileAbsPath(getApplicationContext(), documentLocations.get(i));
                                        if (doc_tree_id != null && doc_path != null
                                                && doc_tree_id.equals(tree_id) && doc_path.equals(filePath)) {
                                            isDuplicate = true;
                                            break;
                                        }
                                    }
                                    if (!isDuplicate) {
                                        // Adding to the list first and then using size() - 1 as
                                        // the view tag keeps each view's tag equal to its index in
                                        // documentLocations.
                                        if (documentLocations.add(dfile)) {
                                            dir_list.addView(getScanLocationNodeView(
                                                    dfile, DocumentType.TYPE_DIR, documentLocations.size() - 1));
                                        } else {
                                            Toast.makeText(this, R.string.something_wrong_retry,
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                } else {
                                    Toast.makeText(this, R.string.could_not_access_folder_str,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.could_not_access_folder_str,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.something_wrong_retry,
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.something_wrong_retry,
                                Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
            // Zip-picker result, handled like the folder case but keyed by document id instead of
            // tree id. There is no backup-path check here.
            case SINGLE_DOC_CODE: {
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        Uri file_uri = data.getData();
                        if (file_uri != null) {
                            DocumentFile dfile = DocumentFile.fromSingleUri(getApplicationContext(), file_uri);
                            // Single documents that are missing, unreadable or not writable get
                            // the could-not-access-zip toast.
                            if (dfile != null && dfile.exists() && dfile.canRead() && dfile.canWrite()) {
                                String doc_id = DocumentsContract.getDocumentId(dfile.getUri());
                                String filePath = UriUtils.getDocumentFileAbsPath(getApplicationContext(), dfile);
                                if (doc_id != null && filePath != null) {
                                    boolean isDuplicate = false;
                                    // Same rule as the folder case: the document id and the
                                    // absolute path must both match an existing entry for the pick
                                    // to be ignored.
                                    for (int i = 0; i < documentLocations.size(); ++i) {
                                        String doc_doc_id = DocumentsContract.getDocumentId(documentLocations.get(i).getUri());
                                        String doc_path = UriUtils.getDocumentFileAbsPath(getApplicationContext(), documentLocations.get(i));
                                        if (doc_doc_id != null && doc_path != null
                                                && doc_doc_id.equals(doc_id) && doc_path.equals(filePath)) {
                                            isDuplicate = true;
                                            break;
                                        }
                                    }
                                    if (!isDuplicate) {
                                        // Appending keeps list order and view order in step, so
                                        // the new view's tag equals its index in
                                        // documentLocations.
                                        if (documentLocations.add(dfile)) {
                                            dir_list.addView(getScanLocationNodeView(
                                                    dfile, DocumentType.TYPE_FILE, documentLocations.size() - 1));
                                        } else {
                                            Toast.makeText(this, R.string.something_wrong_retry,
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                } else {
                                    Toast.makeText(this, R.string.could_not_access_zip_str,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.could_not_access_zip_str,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.something_wrong_retry,
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.something_wrong_retry,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While an import runs, back asks for confirmation. Yes clears import_running so the
        // worker's loops stop at their next check, then leaves the activity; No has no callback
        // and the import continues.
        if(import_running)
            general_dialog = new GeneralDialog(
                    this,
                    getString(R.string.warning_str),
                    Html.fromHtml(String.format("<b>%s</b>\n\n%s",
                            getString(R.string.import_stop_warning_str),
                            getString(R.string.sure_to_continue_prompt))),
                    null,
                    true,
                    new GeneralDialogButtonData(
                            getString(R.string.yes_str), new DialogButtonCallback() {
                        @Override
                        public void onButtonAction() {
                            import_running = false;
                            BackupImporterActivity.super.onBackPressed();
                        }
                    }),new GeneralDialogButtonData(getString(R.string.no_str), null),
                    null).show();
        else
            super.onBackPressed();
    }

    /**
     * When the backup location cannot be resolved, no views are looked up and no listeners are
     * attached; only the error dialog is shown.
     */
    private void initialize()
    {
        if(initializeActivityData())
        {
            initializeUIComponents();
            loadUiComponentData();
        }
    }
    /**
     * Returns true only when the stored backup location resolves to an absolute path. A "content"
     * value is resolved as a document URI and a "file" value as a raw file URI. A missing
     * preference or any other scheme leaves the path null and shows an error dialog whose back
     * button finishes the activity.
     */
    private boolean initializeActivityData()
    {
        // Resets per-instance state; the help guide is shown again for every new instance of the
        // activity.
        import_running = false;
        show_storage_guide = true;

        // Starts empty; entries are added only by successful picks in onActivityResult.
        documentLocations = new ArrayList<>(0);

        String bbp_uri = RunTimeDataStorage.preferenceHandler
                .getString("backup_location_uri", null, false);

        String local_backup_path = null;

        if(bbp_uri != null)
        {
            if(bbp_uri.startsWith("content"))
                local_backup_path = UriUtils.getDocumentUriAbsPath(getApplicationContext(), Uri.parse(bbp_uri));
            else if(bbp_uri.startsWith("file"))
                local_backup_path = UriUtils.getRawFileAbsPath(bbp_uri);
        }

        if(local_backup_path != null)
        {
            backupPath = local_backup_path;
            return true;
        }
        else
        {
            general_dialog = new GeneralDialog(
                    this,
                    getString(R.string.err_str),
                    getString(R.string.app_data_corrupted_reinstall_to_fix),
                    null,
                    true,
                    new GeneralDialogButtonData(
                            getString(R.string.back_str), new DialogButtonCallback() {
                        @Override
                        public void onButtonAction() {
                            BackupImporterActivity.this.finish();
                        }
                    }),new GeneralDialogButtonData(getString(R.string.no_str), null),
                    null).show();
        }
        return false;
    }
    /**
     * Binds every view and attaches the click and mode listeners; it runs only after backupPath is
     * known.
     */
    private void initializeUIComponents()
    {
        upper_node = findViewById(R.id.upper_node);
        mid_node = findViewById(R.id.mid_node);

        check_import_apks = findViewById(R.id.check_import_apks);
        check_import_ext_data = findViewById(R.id.check_import_ext_data);
        check_import_full_data = findViewById(R.id.check_import_full_data);
        check_import_system_settings_backups = findViewById(R.id.check_import_system_settings_backups);
        check_import_contact_backups = findViewById(R.id.check_import_contact_backups);
        check_import_message_backups = findViewById(R.id.check_import_message_backups);
        check_import_call_log_backups = findViewById(R.id.check_import_call_log_backups);
        check_dlt_import_src = findViewById(R.id.check_dlt_import_src);

        add_dir = findViewById(R.id.add_dir);
        dir_list = findViewById(R.id.dir_list);
        continue_import = findViewById(R.id.continue_import);
        import_status_descriptor = findViewById(R.id.import_status_descriptor);
        importing_file_name = findViewById(R.id.importing_file_name);
        import_src_chooser_hint = findViewById(R.id.import_src_chooser_hint);
        import_progress = findViewById(R.id.import_progress);
        bottom_node_part_1 = findViewById(R.id.bottom_node_part_1);
        bottom_node_part_2 = findViewById(R.id.bottom_node_part_2);
        stop_import_btn = findViewById(R.id.stop_import_btn);
        import_mode_group = findViewById(R.id.import_mode_group);
        import_mode_from_folders = findViewById(R.id.import_mode_from_folders);
        import_mode_from_zips = findViewById(R.id.import_mode_from_zips);

        // On the first press the help layout is shown, and its continue button opens the picker.
        // The flag is cleared as soon as the dialog is shown, so later presses open the picker
        // directly even if that dialog was dismissed without continuing.
        add_dir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(show_storage_guide) {
                    general_dialog = new GeneralDialog(
                            BackupImporterActivity.this,
                            getString(R.string.help_str),
                            getLayoutInflater().inflate(
                                    R.layout.import_source_selector_helper_layout,
                                    null,
                                    false),
                            null,
                            true,
                            new GeneralDialogButtonData(
                                    getString(R.string.continue_),
                                    new DialogButtonCallback() {
                                        @Override
                                        public void onButtonAction() {
                                            openPicker();
                                        }
                                    }),
                            null,
                            null).show();
                    show_storage_guide = false;
                }
                else openPicker();
            }

            // Chooses the picker by the checked mode: a tree picker for folders, a single-document
            // picker for zips. If neither radio button is checked, nothing is launched.
            private void openPicker() {
                // Only used on Android Q and later, where the primary storage volume can build a
                // tree intent that opens on that volume.
                StorageManager storageManager = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
                if(import_mode_from_folders.isChecked()) {
                    // Both intents request read and write grants, local-only content and a prompt
                    // string. The only difference is that from Q on the intent comes from the
                    // primary volume rather than a bare ACTION_OPEN_DOCUMENT_TREE.
                    startActivityForResult(
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
                                    storageManager.getPrimaryStorageVolume().createOpenDocumentTreeIntent()
                                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) // read
                                            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION) // write
                                            // true launch into advanced view;false launches  into simple view
                                            .putExtra("android.content.extra.SHOW_ADVANCED", true)
                                            .putExtra(Intent.EXTRA_LOCAL_ONLY, true)
                                            .putExtra("android.provider.extra.PROMPT",
                                                    getString(R.string.select_folder))
                                    :
                                    new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) // read
                                            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION) // write
                                            // true launch into advanced view;false launches  into simple view
                                            .putExtra("android.content.extra.SHOW_ADVANCED", true)
                                            .putExtra(Intent.EXTRA_LOCAL_ONLY, true)
                                            .putExtra("android.provider.extra.PROMPT",
                                                    getString(R.string.select_folder))
                            , TREE_DOC_CODE);
                }
                else if(import_mode_from_zips.isChecked())
                {
                    // Opens a single openable document filtered to the application/zip MIME type,
                    // so only one archive is added per pick.
                    startActivityForResult(
                            new Intent(Intent.ACTION_OPEN_DOCUMENT)
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) // read
                                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION) // write
                                    .addCategory(Intent.CATEGORY_OPENABLE)
                                    .setType("application/zip")
                                    // true launch into advanced view;false launches  into simple view
                                    .putExtra("android.content.extra.SHOW_ADVANCED", true)
                                    .putExtra(Intent.EXTRA_LOCAL_ONLY, true)
                                    .putExtra("android.provider.extra.PROMPT",
                                            getString(R.string.select_folder))
                            , SINGLE_DOC_CODE);
                }
            }
        });
        // Validates the selection, swaps to the progress panes and starts one worker thread for
        // the checked mode.
        continue_import.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checkbox states are captured in locals at click time, and the worker reads
                // these copies. Toggling a checkbox later has no effect on a running import.
                boolean import_apks = check_import_apks.isChecked(),
                        import_ext_data = check_import_ext_data.isChecked(),
                        import_full_data = check_import_full_data.isChecked(),
                        import_system_settings_backups = check_import_system_settings_backups.isChecked(),
                        import_contact_backups = check_import_contact_backups.isChecked(),
                        import_message_backups = check_import_message_backups.isChecked(),
                        import_call_log_backups = check_import_call_log_backups.isChecked(),
                        delete_source = check_dlt_import_src.isChecked();

                // At least one backup category must be checked. The delete-source box alone does
                // not count, and an empty source list is refused next.
                if(!import_apks && !import_ext_data && !import_full_data
                        && !import_system_settings_backups && !import_contact_backups
                        && !import_message_backups && !import_call_log_backups) {
                    Toast.makeText(BackupImporterActivity.this,
                            R.string.select_backup_types_str,
                            Toast.LENGTH_SHORT).show();
                }
                else if(documentLocations.size() <= 0)
                    Toast.makeText(BackupImporterActivity.this,
                            R.string.add_scan_locations_str,
                            Toast.LENGTH_SHORT).show();
                else {
                    // The selection panes are hidden before the thread starts, so
                    // documentLocations cannot be changed from the UI during the import.
                    upper_node.setVisibility(View.GONE);
                    bottom_node_part_1.setVisibility(View.GONE);
                    bottom_node_part_2.setVisibility(View.VISIBLE);
                    mid_node.setVisibility(View.VISIBLE);

                    // The mode is read once at click time; the mode listener clears the list on
                    // any change, so the list always matches the mode chosen here.
                    if(import_mode_from_folders.isChecked()) {
                        new Thread(new Runnable() {
                            // These per-category lists are filled by collectBackupFiles and then
                            // drained by importBackupSet, all on this worker thread.
                            final List<AndroidFile> apks = new ArrayList<>(0), ext_datas = new ArrayList<>(0),
                                    full_datas = new ArrayList<>(0), sys_settings = new ArrayList<>(0),
                                    contacts = new ArrayList<>(0), messages = new ArrayList<>(0),
                                    call_logs = new ArrayList<>(0);
                            // Touched only inside Runnables posted with runOnUiThread, so the
                            // counter is read and incremented only on the UI thread.
                            int done_count = 0;
                            @Override
                            public void run() {
                                // Set on the worker thread. From here on, the stop button or the
                                // back confirmation can end every loop below by clearing it.
                                import_running = true;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        import_status_descriptor.setText(R.string.initializing_import_str_);
                                        import_progress.setIndeterminate(true);
                                    }
                                });
                                // backup's own directories are skipped while scanning
                                Map<String, String> match_paths = new HashMap<>(0);
                                // A non-null backup_dir means plain File storage, so the paths
                                // come from File objects. Otherwise they are resolved from the
                                // document directories through UriUtils.
                                if(RunTimeDataStorage.backup_dir != null) {
                                    match_paths.put(RunTimeDataStorage.apk_backup_dir.getAbsolutePath(),
                                            "disallow");
                                    match_paths.put(RunTimeDataStorage.full_bundle_backup_dir.getAbsolutePath(),
                                            "disallow");
                                    match_paths.put(RunTimeDataStorage.ext_bundle_backup_dir.getAbsolutePath(),
                                            "disallow");
                                    match_paths.put(RunTimeDataStorage.system_settings_backup_dir.getAbsolutePath(),
                                            "disallow");
                                    match_paths.put(RunTimeDataStorage.contacts_backup_dir.getAbsolutePath(),
                                            "disallow");
                                    match_paths.put(RunTimeDataStorage.messages_backup_dir.getAbsolutePath(),
                                            "disallow");
                                    match_paths.put(RunTimeDataStorage.call_log_backup_dir.getAbsolutePath(),
                                            "disallow");
                                }
                                else {
                                    match_paths.put(UriUtils.getDocumentFileAbsPath(getApplicationContext(),
                                                    RunTimeDataStorage.apk_backup_doc_dir),
                                            "disallow");
                                    match_paths.put(UriUtils.getDocumentFileAbsPath(getApplicationContext(),
                                                    RunTimeDataStorage.full_bundle_backup_doc_dir),
                                            "disallow");
                                    match_paths.put(UriUtils.getDocumentFileAbsPath(getApplicationContext(),
                                                    RunTimeDataStorage.ext_bundle_backup_doc_dir),
                                            "disallow");
                                    match_paths.put(UriUtils.getDocumentFileAbsPath(getApplicationContext(),
                                                    RunTimeDataStorage.system_settings_backup_doc_dir),
                                            "disallow");
                                    match_paths.put(UriUtils.getDocumentFileAbsPath(getApplicationContext(),
                                                    RunTimeDataStorage.contacts_backup_doc_dir),
                                            "disallow");
                                    match_paths.put(UriUtils.getDocumentFileAbsPath(getApplicationContext(),
                                                    RunTimeDataStorage.messages_backup_doc_dir),
                                            "disallow");
                                    match_paths.put(UriUtils.getDocumentFileAbsPath(getApplicationContext(),
                                                    RunTimeDataStorage.call_log_backup_doc_dir),
                                            "disallow");
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        import_status_descriptor.setText(R.string.collecting_files_str_);
                                        import_progress.setIndeterminate(true);
                                    }
                                });
                                // Nested picks are removed first, so a folder that lies inside
                                // another picked folder is not scanned twice.
                                List<AndroidFile> valid_input_dirs = getFilteredInputDirs(documentLocations);
                                // Stopping between folders skips the rest; collectBackupFiles also
                                // checks the flag for each entry it visits.
                                for (int i = 0; import_running && i < valid_input_dirs.size(); ++i) {
                                    collectBackupFiles(valid_input_dirs.get(i), match_paths);
                                }
                                // The progress maximum is set on the UI thread before any copy
                                // update is posted, since those updates read getMax. When nothing
                                // was found, the import calls below loop over empty lists and the
                                // activity finishes.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        int total_files = apks.size() + ext_datas.size() + full_datas.size() + sys_settings.size()
                                                + contacts.size() + messages.size() + call_logs.size();

                                        if (total_files > 0) {
                                            import_progress.setIndeterminate(false);
                                            import_progress.setMax(total_files);
                                        } else {
                                            import_status_descriptor.setText(R.string.nothing_found_exiting_str_);
                                        }
                                    }
                                });
                                // The flag is raised only by the APK, external-data and full-data
                                // sets.
                                boolean app_backups_added = false;

                                // The compound |= always calls importBackupSet even after the flag
                                // is true, so every category is still copied; a short-circuit ||
                                // would skip the later sets.
                                app_backups_added |=
                                        importBackupSet(
                                                apks,
                                                RunTimeDataStorage.apk_backup_dir,
                                                RunTimeDataStorage.apk_backup_doc_dir,
                                                "application/vnd.android.package-archive");

                                app_backups_added |=
                                        importBackupSet(
                                                ext_datas,
                                                RunTimeDataStorage.ext_bundle_backup_dir,
                                                RunTimeDataStorage.ext_bundle_backup_doc_dir,
                                                "application/zip");

                                app_backups_added |=
                                    importBackupSet(
                                            full_datas,
                                            RunTimeDataStorage.full_bundle_backup_dir,
                                            RunTimeDataStorage.full_bundle_backup_doc_dir,
                                            "application/zip");

                                // Settings, contacts, messages and call logs are copied, but their
                                // results do not affect app_backups_added.
                                importBackupSet(
                                        sys_settings,
                                        RunTimeDataStorage.system_settings_backup_dir,
                                        RunTimeDataStorage.system_settings_backup_doc_dir,
                                        "application/zip");

                                importBackupSet(
                                        contacts,
                                        RunTimeDataStorage.contacts_backup_dir,
                                        RunTimeDataStorage.contacts_backup_doc_dir,
                                        "text/vcard");

                                importBackupSet(
                                        messages,
                                        RunTimeDataStorage.messages_backup_dir,
                                        RunTimeDataStorage.messages_backup_doc_dir,
                                        "application/zip");

                                importBackupSet(
                                        call_logs,
                                        RunTimeDataStorage.call_log_backup_dir,
                                        RunTimeDataStorage.call_log_backup_doc_dir,
                                        "application/zip");

                                // A final copy is needed for the anonymous Runnable to capture the
                                // value.
                                final boolean finalapp_backups_added = app_backups_added;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The extra is attached only when true. In both cases
                                        // finish is called from the UI thread after all copies
                                        // have returned.
                                        if (finalapp_backups_added)
                                            setResult(Activity.RESULT_OK, getIntent().putExtra("app_backups_added", finalapp_backups_added));
                                        finish();
                                    }
                                });
                            }

                            // Copies each file of one category in order until stopped and returns
                            // true when at least one copy succeeded. With delete_source, a source
                            // is deleted only after its own successful copy. Example: three files
                            // where the second fails returns true and deletes only the first and
                            // third.
                            private boolean importBackupSet(final List<AndroidFile> source_files, final File sf_destination_dir,
                                                            final DocumentFile sd_destination_dir, final String sd_copy_file_mime_type)
                            {
                                boolean hasBeenImported = false;
                                for(int k=0; import_running && k< source_files.size(); ++k) {
                                    final String fileName = source_files.get(k).getName();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The counter is pre-incremented inside the posted
                                            // Runnable, so the text reads the importing string
                                            // followed by, for example, "2/5", and the bar moves
                                            // to 2.
                                            import_status_descriptor.setText(String.format(
                                                    "%s %s",
                                                    getString(R.string.importing_str),
                                                    ++done_count
                                                            + "/" + import_progress.getMax()));
                                            importing_file_name.setText(fileName);
                                            import_progress.setProgress(done_count);
                                        }
                                    });
                                    boolean copied;
                                    // Uses the same storage test as the match_paths setup: a File
                                    // copy into the plain directory, or a new document in the
                                    // document directory.
                                    if(RunTimeDataStorage.backup_dir != null) {
                                        copied = source_files.get(k).copy(
                                                new File(
                                                        sf_destination_dir,
                                                        fileName));
                                    }

                                    else {
                                        DocumentFile ap_down_file = null;
                                        try {
                                            // A provider failure while creating the target
                                            // document is caught, leaving the target null, so the
                                            // item counts as not copied.
                                            ap_down_file = sd_destination_dir.createFile(
                                                    sd_copy_file_mime_type,
                                                    fileName);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        copied = ap_down_file != null && source_files.get(k).copy(ap_down_file);
                                    }
                                    hasBeenImported |= copied;
                                    if(delete_source && copied) source_files.get(k).delete();
                                }
                                return hasBeenImported;
                            }
                            // Walks the tree depth first: directories recurse and files are
                            // classified. The scan checks import_running for each entry, so a stop
                            // ends it promptly.
                            private void collectBackupFiles(AndroidFile file, Map<String, String> match_paths) {
                                // The recursion has no depth limit; each subdirectory adds one
                                // call frame.
                                List<AndroidFile> f_list = file.listFiles();
                                for (int i = 0; import_running && i < f_list.size(); ++i) {
                                    if (f_list.get(i).isFile()) {
                                        try {
                                            // The file's parent path is derived from its own path,
                                            // so it can be compared with the backup directory
                                            // paths in match_paths.
                                            String file_path = f_list.get(i).getPath();
                                            String parent_path;

                                            try {
                                                // A path with no separator gives lastIndexOf of -1,
                                                // which makes substring throw; that file is skipped.
                                                // For "/s/b/x.zip" the parent is "/s/b".
                                                parent_path = file_path.substring(0, file_path.lastIndexOf(File.separator));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                continue;
                                            }

                                            // Only the direct parent is compared. Files sitting
                                            // directly inside a backup directory are skipped, but
                                            // the walk still descends into its subfolders.
                                            if(parent_path == null || match_paths.get(parent_path) != null)
                                                continue;

                                            // Zips are classified by the first marker entry found,
                                            // in the order external data, full data, system
                                            // settings, messages, call logs. A zip with a marker
                                            // for an unchecked category is not tried against the
                                            // later markers, and a zip with no marker is ignored.
                                            if (file_path.toUpperCase(Locale.ROOT).endsWith(".ZIP")) {
                                                // The reader is opened only to probe for marker
                                                // entries; if opening it or the lookup throws, the
                                                // outer catch skips this file.
                                                AndroidZip nzip = new AndroidZip(getApplicationContext(), f_list.get(i), 1024);
                                                if (nzip.getEntry("appbackup_ext_datapack_validation_key_1503050") != null) {
                                                    if(import_ext_data) ext_datas.add(f_list.get(i));
                                                }
                                                else if (nzip.getEntry("appbackup_datapack_validation_key_1503050") != null) {
                                                    if(import_full_data) full_datas.add(f_list.get(i));
                                                }
                                                else if (nzip.getEntry("metadata/appbackup_system_settings_backup_file_validation_key_1503050") != null) {
                                                    if(import_system_settings_backups) sys_settings.add(f_list.get(i));
                                                }
                                                else if (nzip.getEntry("metadata/appbackup_message_backup_file_validation_key_1503050") != null) {
                                                    if(import_message_backups) messages.add(f_list.get(i));
                                                }
                                                else if (nzip.getEntry("metadata/appbackup_call_log_backup_file_validation_key_1503050") != null) {
                                                    if(import_call_log_backups) call_logs.add(f_list.get(i));
                                                }
                                            } else if (file_path.toUpperCase().endsWith(".APK")) {
                                                // An .APK is kept only when it has an
                                                // AndroidManifest.xml entry; the zip is opened only
                                                // when APK import is enabled.
                                                if(import_apks && (new AndroidZip(getApplicationContext(),
                                                        f_list.get(i), 1024)).getEntry("AndroidManifest.xml") != null)
                                                    apks.add(f_list.get(i));
                                            } else if (file_path.toUpperCase().endsWith(".SAPK")) {
                                                // A .SAPK needs the split-package marker entry under
                                                // metadata/ to count as an APK backup.
                                                if(import_apks && (new AndroidZip(getApplicationContext(),
                                                        f_list.get(i), 1024)).getEntry("metadata/appbackup_split_apk_package_file_validation_key_1503050") != null)
                                                    apks.add(f_list.get(i));
                                            } else if (file_path.toUpperCase().endsWith(".VCF")) {
                                                // Contact files are accepted on extension alone,
                                                // with no content check.
                                                if(import_contact_backups) contacts.add(f_list.get(i));
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        // Directories are not matched against match_paths; only
                                        // their direct files are filtered.
                                        collectBackupFiles(f_list.get(i), match_paths);
                                    }
                                }
                            }
                        }).start();
                    }
                    else if(import_mode_from_zips.isChecked()) {
                        // Zip mode collects entries inside the picked archives instead of files,
                        // and copies each entry out by name from its archive.
                        new Thread(new Runnable() {
                            // Each pair keeps the archive reader next to the entry, and every
                            // entry of one archive shares that archive's reader.
                            final List<Pair<AndroidZip, ZipEntry>> apks = new ArrayList<>(0), ext_datas = new ArrayList<>(0),
                                    full_datas = new ArrayList<>(0), sys_settings = new ArrayList<>(0),
                                    contacts = new ArrayList<>(0), messages = new ArrayList<>(0),
                                    call_logs = new ArrayList<>(0);
                            int done_count = 0;
                            // Set when any entry fails to copy. It blocks deletion of all source
                            // archives, even those whose entries all copied.
                            boolean copy_failed = false;
                            @Override
                            public void run() {
                                import_running = true;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        import_status_descriptor.setText(R.string.initializing_import_str_);
                                        import_progress.setIndeterminate(true);
                                    }
                                });
                                // Zip mode builds no skip map, because candidates come from inside
                                // the picked archives rather than from a directory walk.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        import_status_descriptor.setText(R.string.collecting_files_str_);
                                        import_progress.setIndeterminate(true);
                                    }
                                });
                                // Wraps each picked archive in an AndroidFile; archives that fail
                                // to open are left out and not reported.
                                List<AndroidFile> valid_input_zips = getFilteredZips(documentLocations);
                                for (int i = 0; import_running && i < valid_input_zips.size(); ++i) {
                                    collectBackupEntries(valid_input_zips.get(i));
                                }
                                // As in folder mode, the maximum is set before the copy updates
                                // read it; with nothing found, the loops below do nothing.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        int total_files = apks.size() + ext_datas.size() + full_datas.size() + sys_settings.size()
                                                + contacts.size() + messages.size() + call_logs.size();

                                        if (total_files > 0) {
                                            import_progress.setIndeterminate(false);
                                            import_progress.setMax(total_files);
                                        } else {
                                            import_status_descriptor.setText(R.string.nothing_found_exiting_str_);
                                        }
                                    }
                                });
                                boolean app_backups_added = false;

                                // The compound |= still runs every importBackupSet call once the
                                // flag is true, so no category is skipped.
                                app_backups_added |=
                                        importBackupSet(
                                                apks,
                                                RunTimeDataStorage.apk_backup_dir,
                                                RunTimeDataStorage.apk_backup_doc_dir,
                                                "application/vnd.android.package-archive");

                                app_backups_added |=
                                        importBackupSet(
                                                ext_datas,
                                                RunTimeDataStorage.ext_bundle_backup_dir,
                                                RunTimeDataStorage.ext_bundle_backup_doc_dir,
                                                "application/zip");

                                app_backups_added |=
                                        importBackupSet(
                                                full_datas,
                                                RunTimeDataStorage.full_bundle_backup_dir,
                                                RunTimeDataStorage.full_bundle_backup_doc_dir,
                                                "application/zip");

                                // These four categories are imported but do not set
                                // app_backups_added.
                                importBackupSet(
                                        sys_settings,
                                        RunTimeDataStorage.system_settings_backup_dir,
                                        RunTimeDataStorage.system_settings_backup_doc_dir,
                                        "application/zip");

                                importBackupSet(
                                        contacts,
                                        RunTimeDataStorage.contacts_backup_dir,
                                        RunTimeDataStorage.contacts_backup_doc_dir,
                                        "text/vcard");

                                importBackupSet(
                                        messages,
                                        RunTimeDataStorage.messages_backup_dir,
                                        RunTimeDataStorage.messages_backup_doc_dir,
                                        "application/zip");

                                importBackupSet(
                                        call_logs,
                                        RunTimeDataStorage.call_log_backup_dir,
                                        RunTimeDataStorage.call_log_backup_doc_dir,
                                        "application/zip");

                                // The deleting status is shown even when the condition below skips
                                // deletion.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        import_status_descriptor.setText(R.string.deleting_import_sources_);
                                        importing_file_name.setText(null);
                                        import_progress.setIndeterminate(true);
                                    }
                                });
                                // Deletes each selected archive as a whole only when the run was not
                                // stopped and every entry was copied; single entries are never removed.
                                if (delete_source && import_running && !copy_failed) {
                                    // Deletes the picked archive documents themselves, not the
                                    // entries that were extracted.
                                    for (int i = 0; i < documentLocations.size(); ++i) {
                                        documentLocations.get(i).delete();
                                    }
                                }
                                // A final copy lets the Runnable capture the result.
                                final boolean finalapp_backups_added = app_backups_added;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(finalapp_backups_added)
                                            setResult(Activity.RESULT_OK, getIntent().putExtra("app_backups_added", finalapp_backups_added));
                                        finish();
                                    }
                                });
                            }

                            // Copies each entry until stopped and returns true if any copy
                            // succeeded; every failure sets copy_failed. The entry's full name
                            // becomes the destination name, so for "sub/a.apk" the target in File
                            // mode is "sub/a.apk" under the destination directory.
                            private boolean importBackupSet(final List<Pair<AndroidZip, ZipEntry>> source_entries, final File sf_destination_dir,
                                                            final DocumentFile sd_destination_dir, final String sd_copy_file_mime_type)
                            {
                                boolean hasBeenImported = false;
                                for(int k=0; import_running && k< source_entries.size(); ++k) {
                                    // The entry name also selects the input stream from the
                                    // archive reader below.
                                    final String fileName = source_entries.get(k).second.getName();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            import_status_descriptor.setText(String.format(
                                                    "%s %s",
                                                    getString(R.string.importing_str),
                                                    ++done_count
                                                            + "/" + import_progress.getMax()));
                                            importing_file_name.setText(fileName);
                                            import_progress.setProgress(done_count);
                                        }
                                    });
                                    if(RunTimeDataStorage.backup_dir != null) {
                                        // Builds the target from the raw entry name, which may
                                        // contain directory parts or "..".
                                        File dest_file = new File(sf_destination_dir, fileName);
                                        // A target that does not resolve inside the destination is
                                        // not written and counts as a failure. Example:
                                        // destination /b/apk with entry "../x.apk" resolves to
                                        // /b/x.apk, which lacks the "/b/apk/" prefix.
                                        if (isInsideDir(sf_destination_dir, dest_file)
                                                && StreamUtils.copySF(source_entries.get(k).first.getInputStream(source_entries.get(k).second.getName()),
                                                    dest_file))
                                            hasBeenImported = true;
                                        else copy_failed = true;
                                    }
                                    else {
                                        // In document mode the entry name is passed to createFile
                                        // as is; a failure to create the target counts as a copy
                                        // failure.
                                        DocumentFile ap_down_file = null;
                                        try {
                                            ap_down_file = sd_destination_dir.createFile(
                                                    sd_copy_file_mime_type,
                                                    fileName);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        // The copy runs only when a target document exists; a
                                        // false result from the copy sets copy_failed.
                                        if (ap_down_file != null && StreamUtils.copySD(BackupImporterActivity.this,
                                                source_entries.get(k).first.getInputStream(source_entries.get(k).second.getName()), ap_down_file))
                                            hasBeenImported = true;
                                        else copy_failed = true;
                                    }
                                }
                                return hasBeenImported;
                            }
                            // Opens the archive once and scans its top-level entry list. If the
                            // reader cannot be built, the archive is skipped without marking any
                            // failure.
                            private void collectBackupEntries(final AndroidFile zip_file) {

                                AndroidZip zip_reader = null;

                                try{
                                    // The 1024 argument is passed as given in both modes.
                                    zip_reader = new AndroidZip(getApplicationContext(), zip_file, 1024);
                                }catch(Exception e) {
                                    e.printStackTrace();
                                }

                                if(zip_reader != null) {
                                    // Only this archive's entry list is scanned; nested archives
                                    // are opened only to look up their marker names.
                                    List<ZipEntry> entries_list = zip_reader.getEntries();
                                    for (int i = 0; import_running && i < entries_list.size(); ++i) {

                                        // Directory entries are skipped; files are classified by
                                        // the extension of their full entry name.
                                        if (!entries_list.get(i).isDirectory()) {
                                            try {
                                                String file_path = entries_list.get(i).getName();

                                                // A nested zip is opened through the cache-trash
                                                // directory, and its inner names are checked in the
                                                // same marker order as in folder mode.
                                                if (file_path.toUpperCase(Locale.ROOT).endsWith(".ZIP")) {
                                                    // The map is keyed by inner entry name, so the
                                                    // marker checks below are plain lookups.
                                                    Map<String, ZipEntry> zip_contents = zip_reader.getNestedEntriesMap(
                                                            entries_list.get(i),
                                                            RunTimeDataStorage.getCacheTrash(getApplicationContext()),
                                                            true);

                                                    if (zip_contents.get("appbackup_ext_datapack_validation_key_1503050") != null) {
                                                        if(import_ext_data) ext_datas.add(new Pair<AndroidZip, ZipEntry>(zip_reader, entries_list.get(i)));
                                                    }
                                                    else if (zip_contents.get("appbackup_datapack_validation_key_1503050") != null) {
                                                        if(import_full_data) full_datas.add(new Pair<AndroidZip, ZipEntry>(zip_reader, entries_list.get(i)));
                                                    }
                                                    else if (zip_contents.get("metadata/appbackup_system_settings_backup_file_validation_key_1503050") != null) {
                                                        if(import_system_settings_backups) sys_settings.add(new Pair<AndroidZip, ZipEntry>(zip_reader, entries_list.get(i)));
                                                    }
                                                    else if (zip_contents.get("metadata/appbackup_message_backup_file_validation_key_1503050") != null) {
                                                        if(import_message_backups) messages.add(new Pair<AndroidZip, ZipEntry>(zip_reader, entries_list.get(i)));
                                                    }
                                                    else if (zip_contents.get("metadata/appbackup_call_log_backup_file_validation_key_1503050") != null) {
                                                        if(import_call_log_backups) call_logs.add(new Pair<AndroidZip, ZipEntry>(zip_reader, entries_list.get(i)));
                                                    }
                                                } else if (file_path.toUpperCase().endsWith(".APK")
                                                        || file_path.toUpperCase().endsWith(".SAPK")) {
                                                    // Nested APK archives are opened only when APK
                                                    // import is enabled; otherwise the entry is skipped
                                                    // without being read.
                                                    if (import_apks) {

                                                        Map<String, ZipEntry> zip_contents = zip_reader.getNestedEntriesMap(
                                                                entries_list.get(i),
                                                                RunTimeDataStorage.getCacheTrash(getApplicationContext()),
                                                                true);

                                                        // The same map serves both types: .APK needs a
                                                        // manifest entry, and .SAPK needs the split-package
                                                        // marker.
                                                        if (file_path.toUpperCase().endsWith(".APK")) {
                                                            if(zip_contents.get("AndroidManifest.xml") != null)
                                                                apks.add(new Pair<AndroidZip, ZipEntry>(zip_reader, entries_list.get(i)));
                                                        }
                                                        else { // .SAPK
                                                            if(zip_contents.get("metadata/appbackup_split_apk_package_file_validation_key_1503050") != null)
                                                                apks.add(new Pair<AndroidZip, ZipEntry>(zip_reader, entries_list.get(i)));
                                                        }
                                                    }
                                                }
                                                else if (file_path.toUpperCase().endsWith(".VCF")) {
                                                    // Contact entries are accepted on extension alone,
                                                    // as in folder mode.
                                                    if(import_contact_backups) contacts.add(new Pair<AndroidZip, ZipEntry>(zip_reader, entries_list.get(i)));
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            }
                        }).start();
                    }
                }
            }
        });
        // Loops check the flag only between items, so a copy already in progress finishes first.
        // The worker then runs its remaining steps with empty loops and finishes the activity.
        stop_import_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                import_running = false;
                import_status_descriptor.setText(getString(R.string.stopping_str));
                import_progress.setIndeterminate(true);
            }
        });
        // Any mode change clears both the list and its views, so they stay aligned and hold only
        // one kind of source.
        import_mode_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                if(checkedId == R.id.import_mode_from_folders) {
                    import_src_chooser_hint.setText(R.string.select_folders);
                    documentLocations.clear();
                    dir_list.removeAllViews();
                }
                else if(checkedId == R.id.import_mode_from_zips) {
                    import_src_chooser_hint.setText(R.string.select_zip_files);
                    documentLocations.clear();
                    dir_list.removeAllViews();
                }
            }
        });
    }
    /**
     * Gives each mode button a bold title with a smaller description line underneath, rendered
     * from HTML.
     */
    private void loadUiComponentData()
    {
        import_mode_from_folders.setText(
                Html.fromHtml(
                        "<b>" + getString(R.string.from_selected_folders)
                                +"</b><br><small>" + getString(R.string.select_import_folders_desc)
                                + "</small>"));
        import_mode_from_zips.setText(
                Html.fromHtml(
                        "<b>" + getString(R.string.from_selected_zip_files)
                                +"</b><br><small>" + getString(R.string.select_import_zips_desc)
                                + "</small>"));
    }

    /**
     * Opens every picked folder, drops those nested inside another, and returns the rest sorted by
     * path. A folder that fails to open is left out without a message.
     */
    private List<AndroidFile> getFilteredInputDirs(List<DocumentFile> locations)
    {
        List<AndroidFile> filtered_dirs = new ArrayList<>(0);
        List<AndroidFile> all_input_dirs = new ArrayList<>(0);
        for(int i=0; i<locations.size(); ++i) {
            AndroidFile curr_dir = null;
            try {
                // "rw" access is requested only when sources will be deleted; otherwise "r" is
                // enough for scanning and copying.
                curr_dir = new AndroidFile(getApplicationContext(), locations.get(i), check_dlt_import_src.isChecked() ? "rw" : "r", true);
            }catch(Exception e) {
                e.printStackTrace();
                continue;
            }
            all_input_dirs.add(curr_dir);
        }
        // compareTo puts a path before any longer path it is a prefix of, so a parent always sorts
        // before its descendants. Siblings can fall between them: "/a", "/a-b", "/a/c" sort in
        // that order because '-' is before '/', which is why the inner loop scans to the end
        // instead of stopping at the first mismatch.
        Collections.sort(all_input_dirs, new Comparator<AndroidFile>() {
            @Override
            public int compare(AndroidFile o1, AndroidFile o2) {
                return o1.getPath().compareTo(o2.getPath());
            }
        });
        // drop directories nested inside an already selected one
        for(int i=0; i<all_input_dirs.size(); ++i) {
            if(all_input_dirs.get(i) != null) {
                String source_dir_path = all_input_dirs.get(i).getPath();
                // A later entry counts as nested when its path equals this one or continues it
                // after a separator, so a sibling such as /ab is kept beside /a. Cleared entries
                // may sit among later ones and are skipped. Example: /a, /a/b and
                // /a/c sort in that order, and i = 0 clears both of the others.
                for (int k = i + 1; k < all_input_dirs.size(); ++k) {
                    if (all_input_dirs.get(k) != null && (all_input_dirs.get(k).getPath().equals(source_dir_path)
                            || all_input_dirs.get(k).getPath().startsWith(source_dir_path.endsWith(File.separator)
                            ? source_dir_path : source_dir_path + File.separator))) {
                        all_input_dirs.set(k, null);
                    }
                }
            }
        }
        // Compacts the list, keeping sorted order and dropping the entries cleared above.
        for(int i=0; i<all_input_dirs.size(); ++i) {
            if(all_input_dirs.get(i) != null) {
                filtered_dirs.add(all_input_dirs.get(i));
            }
        }
        return filtered_dirs;
    }
    /**
     * True only when the file's canonical path lies strictly under the directory. Canonical paths
     * resolve ".." and symbolic links, and the appended separator keeps "/b/apk2/x" from matching
     * base "/b/apk". The directory itself is not inside, and any IOException gives false.
     */
    private boolean isInsideDir(File dir, File file)
    {
        try {
            String base = dir.getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Every picked archive is opened "rw" whatever the delete setting, and any that fail to open
     * are left out.
     */
    private List<AndroidFile> getFilteredZips(List<DocumentFile> locations)
    {
        List<AndroidFile> valid_zips = new ArrayList<>(0);
        for(int i=0; i<locations.size(); ++i) {
            AndroidFile curr_dir = null;
            try {
                curr_dir = new AndroidFile(getApplicationContext(), locations.get(i), "rw", true);
            }catch(Exception e) {
                e.printStackTrace();
                continue;
            }
            valid_zips.add(curr_dir);
        }
        return valid_zips;
    }
    /**
     * Builds one list row from the document's name and a type icon, and tags it with its index in
     * documentLocations.
     */
    private View getScanLocationNodeView(DocumentFile documentFile, DocumentType doc_type, int position)
    {
        Drawable doc_icon = null;
        switch(doc_type) {
            case TYPE_DIR: {
                doc_icon = AppCompatResources.getDrawable(this, R.drawable.dir_icon);
                break;
            }
            case TYPE_FILE: {
                doc_icon = AppCompatResources.getDrawable(this, R.drawable.zip_file);
                break;
            }
        }
        // Inflating with dir_list as parent but not attached gives the row its layout parameters;
        // the caller adds it.
        View node_view = getLayoutInflater().inflate(R.layout.import_location_node_layout, dir_list, false);
        node_view.setTag(position);
        ((ImageView) node_view.findViewById(R.id.content_type_icon)).setImageDrawable(doc_icon);
        ((TextView) node_view.findViewById(R.id.content_name)).setText(documentFile.getName());

        node_view.findViewById(R.id.dlt_content_entry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is read from the delete button's parent, so the button must be a direct
                // child of the row view.
                int position = Integer.parseInt(((View) view.getParent()).getTag().toString());
                // The entry and its view are removed at the same index, and the remaining rows are
                // then retagged. Example: removing index 1 of three rows retags the old row 2 as
                // 1.
                documentLocations.remove(position);
                dir_list.removeViewAt(position);
                for(int i=0; i<dir_list.getChildCount(); ++i) {
                    dir_list.getChildAt(i).setTag(i);
                }
            }
        });
        return node_view;
    }

    /**
     * Only selects the row icon: a folder icon for TYPE_DIR and a zip icon for TYPE_FILE.
     */
    private enum DocumentType
    {
        TYPE_FILE, TYPE_DIR
    }
}
