/*
 * Runs a settings screen that applies one of eight stored theme ids, lets the user choose a backup
 * folder, wipes cached files, and resets chosen groups of preferences. onCreate picks a style from
 * the theme_id preference and inflates the layout, then initialize binds the four row views, fills
 * their labels from preferences and attaches their click listeners. The folder row, and a prompt
 * shown when no folder is stored, launch the system folder picker with DOCUMENT_TREE_CODE.
 * onActivityResult stores either a file: URI or the tree URI under backup_location_uri, which
 * initializeUIComponentsData turns back into a readable path. Theme changes and resets write
 * preferences, raise pending flags on RunTimeDataStorage, then restart this activity or start
 * LauncherActivity after finishAffinity.
 */
package com.zaltetia.ragib.appbackup.iap.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zaltetia.ragib.appbackup.iap.R;
import com.zaltetia.ragib.appbackup.iap.biller.BillingManager;
import com.zaltetia.ragib.appbackup.iap.concurrent.AtomicWorker;
import com.zaltetia.ragib.appbackup.iap.dialogs.GeneralDialog;
import com.zaltetia.ragib.appbackup.iap.dialogs.GeneralDialogButtonData;
import com.zaltetia.ragib.appbackup.iap.interfaces.DialogButtonCallback;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;
import com.zaltetia.ragib.appbackup.iap.utils._static.FileUtils;
import com.zaltetia.ragib.appbackup.iap.utils._static.UriUtils;

import java.io.File;

public class GeneralSettingsActivity extends AppCompatActivity {

    /**
     * The four clickable rows of the screen, bound in initializeUIComponents. theme_chooser_node
     * and backup_loc_chooser_node also show the current value as an HTML label.
     * initializeUIComponentsData builds both labels, and onActivityResult rewrites the folder one
     * after a new folder is stored. All four are null until initialize runs from onCreate, so no
     * listener or label code may touch them before that.
     */
    private TextView theme_chooser_node, backup_loc_chooser_node, cache_wiper_node, reset_node;

    /**
     * general_dialog holds whichever dialog was last opened through it: help, error, folder
     * prompt, cache wipe or reset. The checkbox listeners of the wipe and reset dialogs read this
     * field when a box changes, not a captured local, so they reach the dialog most recently
     * stored here. Storing another dialog in the field while one of those is open would point them
     * at it. security_dialog holds only the PIN prompt from the reset flow. onDestroy dismisses
     * general_dialog only.
     */
    private AlertDialog general_dialog, security_dialog;

    /**
     * Request code shared by both folder-picker launches, the prompt shown when no folder is
     * stored and the folder row click. onActivityResult acts only when a result arrives with this
     * code and RESULT_OK. Any other code, or a picker closed without a choice, leaves preferences
     * and labels unchanged and shows no dialog.
     */
    private final int DOCUMENT_TREE_CODE = 101;

    /**
     * Picks a style from the stored theme id before any view exists, then inflates the layout and
     * wires it through initialize. The style has to be chosen here because setTheme affects only
     * views inflated after it, and the theme row handles a change by restarting this activity
     * rather than restyling views that are already shown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read once into a local so that every branch of the switch uses the same value. With no
        // stored value the default 0 falls through to the default branch and gives
        // AppThemeActionBar. Any id outside 1..7, such as a negative or larger number, also ends
        // in the default branch.
        final int THEME_ID = RunTimeDataStorage.preferenceHandler.getInt("theme_id", 0, false);

        // Theme ids 4..7 follow the system night mode
        switch(THEME_ID) {

            // Ids 1, 2 and 3 choose a fixed style whatever the system night setting is: black and
            // white, dark, and deep dark. Id 0 and all unknown ids share the default branch. The
            // same numbering drives the label text in initializeUIComponentsData and the radio
            // button order in the theme chooser, so the three places must be changed together.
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

                // Masking uiMode with UI_MODE_NIGHT_MASK keeps only the night bits of the
                // configuration. The light style is used for every value except UI_MODE_NIGHT_YES,
                // so both UI_MODE_NIGHT_NO and UI_MODE_NIGHT_UNDEFINED give AppThemeActionBar. For
                // example, with the system in dark mode the masked value equals UI_MODE_NIGHT_YES
                // and id 4 picks DarkActionBar.
                if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES)
                    setTheme(R.style.AppThemeActionBar);
                else
                    setTheme(R.style.DarkActionBar);

                break;

            case 5:

                // Id 5 pairs the default light style with the deep dark style for night mode. The
                // test is the same mask comparison as id 4; only the night style differs.
                if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES)
                    setTheme(R.style.AppThemeActionBar);
                else
                    setTheme(R.style.DeepDarkActionBar);

                break;

            case 6:

                // Ids 6 and 7 use the black and white style in light mode instead of the default
                // one. Id 6 switches to the dark style at night and id 7 to the deep dark style.
                // These four pairs match the "light / night" titles that
                // initializeUIComponentsData and the chooser radio buttons show for ids 4 to 7.
                if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES)
                    setTheme(R.style.BlackWhiteActionBar);
                else
                    setTheme(R.style.DarkActionBar);

                break;

            case 7:

                if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES)
                    setTheme(R.style.BlackWhiteActionBar);
                else
                    setTheme(R.style.DeepDarkActionBar);

                break;

            default:
                // Reached for id 0, the value read when nothing is stored, and for any id outside
                // 1..7.
                setTheme(R.style.AppThemeActionBar);
        }

        // Must come after setTheme. A layout inflated first would take the style from the
        // manifest, and the stored choice would not show until the next launch.
        setContentView(R.layout.activity_general_settings);

        // Binds views, fills labels and attaches listeners, in that order, on every creation,
        // including the restart the theme chooser triggers after a change.
        initialize();
    }

    /**
     * Adds the help item to the action bar. Returning true lets the menu be displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu _menu) {

        getMenuInflater().inflate(R.menu.help_menu, _menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the help item opens a dialog. The method still returns true for every item, so none
        // of them is passed on to the superclass handler.
        if (item.getItemId() == R.id.help) {

                // Inflates a fresh copy of the folder helper layout each time, with no parent and
                // attachToRoot false, because one view can belong to only one parent and the
                // dialog takes ownership of it. The single OK button has a null callback, so
                // pressing it does nothing beyond whatever GeneralDialog does with such a button.
                // The returned dialog is kept in general_dialog so that onDestroy can dismiss it.
                general_dialog = new GeneralDialog(
                                                    this, getString(R.string.help_str),
                                                    getLayoutInflater().inflate(R.layout.backup_location_selector_helper_layout_general_activity, null, false),
                                                    null,
                                                    true,
                                                    new GeneralDialogButtonData(getString(R.string.ok_str), null),
                                                    null,
                                                    null
                                                  ).show();
        }

        return true;
    }

    @Override
    protected void onDestroy() {

        // A dialog still showing when its activity is destroyed makes the platform report a leaked
        // window. Dismissing before super.onDestroy avoids this for the dialog held in
        // general_dialog. The null check covers an activity that never opened a dialog.
        if (general_dialog != null)
            general_dialog.dismiss();

        super.onDestroy();
    }

    /**
     * Handles the folder picker result in stages. It takes a lasting grant on the returned tree,
     * checks that the tree exists and can be read and written, resolves an absolute path, and then
     * stores either a raw file URI or the tree URI. Each failed stage shows the same "can't use
     * this folder" error. Choosing the folder that is already stored changes nothing and shows
     * nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker returns a result code other than RESULT_OK, so the whole block is
        // skipped and no error dialog appears. Results for other request codes are ignored the
        // same way.
        if (resultCode == RESULT_OK && requestCode == DOCUMENT_TREE_CODE) {

            // If either the intent or its URI is missing, control skips the nested block and
            // reaches the error dialog at the end of the method.
            if (data != null) {

                Uri uri = data.getData();

                if (uri != null) {

                    // Makes the read and write grant survive process restarts, so the stored tree
                    // URI stays usable in later sessions. It runs before any checks, so the grant
                    // is kept even when the folder is rejected below.
                    getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    // fromTreeUri wraps the chosen tree root as a DocumentFile. The exists,
                    // canRead and canWrite checks that follow all go through the document
                    // provider, not through java.io.File.
                    DocumentFile possible_backup_folder_df = DocumentFile.fromTreeUri(getApplicationContext(), uri);

                    // All four conditions must hold. A null wrapper, a missing folder, or a folder
                    // that is not both readable and writable through the provider shows the error
                    // dialog in the else branch.
                    if (possible_backup_folder_df != null && possible_backup_folder_df.exists() && possible_backup_folder_df.canRead() && possible_backup_folder_df.canWrite()) {

                        // UriUtils turns the document into a filesystem path. A null result means
                        // no path could be derived, and the else branch shows the error dialog,
                        // even though the tree itself passed the checks above.
                        String possible_backup_folder_path = UriUtils.getDocumentFileAbsPath(getApplicationContext(), possible_backup_folder_df);

                        if (possible_backup_folder_path != null) {

                            File possible_backup_folder_dir = new File(possible_backup_folder_path);

                            // The value stored before this pick, or null when none has been stored
                            // yet. It is compared with the new value below so that choosing the
                            // same folder again changes nothing.
                            String previous_backup_uri = RunTimeDataStorage.preferenceHandler.getString("backup_location_uri", null,false);

                            // Prefers a file: URI when direct java.io access works, and falls back
                            // to the content tree URI otherwise. For a path
                            // /storage/emulated/0/Backups that passes the write test, File.toURI
                            // gives "file:/storage/emulated/0/Backups/", with a trailing slash
                            // because the target is an existing directory.
                            // initializeUIComponentsData tells the two forms apart by the "file:"
                            // prefix.
                            String new_backup_uri = testRawWriteAccess(possible_backup_folder_dir) ? possible_backup_folder_dir.toURI().toString() : uri.toString();

                            // equals is called on the new value, so a null previous value simply
                            // counts as a change. An identical value skips all three writes and
                            // the label update. Because the stored form depends on the write test,
                            // the same folder can yield a different string on a later pick if
                            // direct access changes.
                            if (!new_backup_uri.equals(previous_backup_uri)) {

                                // Raises a shared pending flag on RunTimeDataStorage. This
                                // activity only sets it and never reads it back.
                                RunTimeDataStorage.local_storage_loc_modification_change_pending = true;

                                // Cleared whenever the stored location changes. It is set false
                                // even when the new value is a content URI.
                                RunTimeDataStorage.preferenceHandler.putBoolean("force_use_saf_flag", false);

                                // Saves the chosen form, file: or content, under the same key that
                                // initializeUIComponentsData reads and that the general reset
                                // removes.
                                RunTimeDataStorage.preferenceHandler.putString("backup_location_uri", new_backup_uri,false);

                                // Uses the same bold title, small line break and path layout as
                                // initializeUIComponentsData. The path shown here is the one
                                // resolved from the DocumentFile, not the stored URI string.
                                String temp_str = "<b>" + getString(R.string.general_settings_lb1_2) + "</b><small><br><br></small>" + possible_backup_folder_path;

                                backup_loc_chooser_node.setText(Html.fromHtml(temp_str));
                            }

                        } else {

                            // Shown when the tree passed the existence and access checks but no
                            // absolute path could be resolved for it.
                            general_dialog = new GeneralDialog(
                                                                this, getString(R.string.err_str),
                                                                getString(R.string.cant_use_this_folder_retry_str),
                                                                null,
                                                                true,
                                                                new GeneralDialogButtonData(getString(R.string.ok_str), null),
                                                                null,
                                                                null
                                                              ).show();
                        }

                    } else {

                        // Shown when fromTreeUri gave null or the folder is missing, unreadable or
                        // unwritable through the provider. The persistable grant taken above is
                        // left in place.
                        general_dialog = new GeneralDialog(
                                                            this, getString(R.string.err_str),
                                                            getString(R.string.cant_use_this_folder_retry_str),
                                                            null,
                                                            true,
                                                            new GeneralDialogButtonData(getString(R.string.ok_str), null),
                                                            null,
                                                            null
                                                          ).show();
                    }

                    // Stops here once a URI was present, whatever happened above. Without this
                    // return, every handled pick would also fall through to the trailing error
                    // dialog.
                    return;
                }
            }

            // Reached only when the result is RESULT_OK with this request code but the intent or
            // its URI is null.
            general_dialog = new GeneralDialog(
                                                this, getString(R.string.err_str),
                                                getString(R.string.cant_use_this_folder_retry_str),
                                                null,
                                                true,
                                                new GeneralDialogButtonData(getString(R.string.ok_str), null),
                                                null,
                                                null
                                              ).show();
        }
    }

    /**
     * The order matters. Views have to be found before labels are written to them and before
     * listeners are attached, so initializeUIComponents must run before the two steps that follow
     * it.
     */
    private void initialize() {

        initializeActivityData();

        initializeUIComponents();

        initializeUIComponentsData();

        initializeUIComponentListeners();
    }

    private void initializeActivityData() {


    }

    /**
     * Looks up the four row views from the layout set in onCreate. findViewById returns null for
     * an id missing from that layout, and the later steps would then fail on the first call made
     * on that view.
     */
    private void initializeUIComponents() {

        theme_chooser_node = findViewById(R.id.theme_chooser_node);

        backup_loc_chooser_node = findViewById(R.id.backup_loc_chooser_node);

        cache_wiper_node = findViewById(R.id.cache_wiper_node);

        reset_node = findViewById(R.id.reset_node);
    }

    /**
     * Builds the two value labels from preferences. When no backup location is stored, it also
     * opens the folder prompt, so a first visit to the screen asks for a folder straight away. It
     * reads the theme id again instead of reusing the value from onCreate, but both reads use the
     * same key and default.
     */
    private void initializeUIComponentsData() {

        String temp_str;

        // Maps the same eight ids as onCreate to a mode word and a style title. For example, id 6
        // gives the follow-system word, the bullet separator, then the black and white title and
        // the dark title joined by " / ". Unknown ids and the default 0 get the manual word with
        // the default title.
        switch (RunTimeDataStorage.preferenceHandler.getInt("theme_id", 0, false)) {

            case 1:
                        // Ids 1 to 3 and the default use the manual word with a single title,
                        // because those styles ignore the night setting.
                        temp_str = getString(R.string.manual_str) + "   " + "\u2022" + "   " + getString(R.string.ThemeTitle_BW);
                        break;

            case 2:
                        temp_str = getString(R.string.manual_str) + "   " + "\u2022" + "   " + getString(R.string.ThemeTitle_Dark);
                        break;

            case 3:
                        temp_str = getString(R.string.manual_str) + "   " + "\u2022" + "   " + getString(R.string.ThemeTitle_DeepDark);
                        break;

            case 4:
                        // Ids 4 to 7 use the follow-system word and name both styles as "light /
                        // night", in the same pairs that onCreate switches between.
                        temp_str = getString(R.string.follow_system_str) + "   " + "\u2022" + "   " + getString(R.string.ThemeTitle_Default) + " / " + getString(R.string.ThemeTitle_Dark);
                        break;

            case 5:
                        temp_str = getString(R.string.follow_system_str) + "   " + "\u2022" + "   " + getString(R.string.ThemeTitle_Default) + " / " + getString(R.string.ThemeTitle_DeepDark);
                        break;

            case 6:
                        temp_str = getString(R.string.follow_system_str) + "   " + "\u2022" + "   " + getString(R.string.ThemeTitle_BW) + " / " + getString(R.string.ThemeTitle_Dark);
                        break;

            case 7:
                        temp_str = getString(R.string.follow_system_str) + "   " + "\u2022" + "   " + getString(R.string.ThemeTitle_BW) + " / " + getString(R.string.ThemeTitle_DeepDark);
                        break;

            default:
                        temp_str = getString(R.string.manual_str) + "   " + "\u2022" + "   " + getString(R.string.ThemeTitle_Default);
        }

        // Wraps the chosen text under the bold row title. The empty small element holds the two
        // line breaks, so the value sits on its own line below the title.
        temp_str = "<b>" + getString(R.string.general_settings_lb1_1) + "</b><small><br><br></small>" + temp_str;

        theme_chooser_node.setText(Html.fromHtml(temp_str));

        // Null means no folder has ever been stored, or the general reset removed it. That case
        // opens the folder prompt in the else branch instead of writing a label.
        String backup_loc_path = RunTimeDataStorage.preferenceHandler.getString("backup_location_uri", null, false);

        if (backup_loc_path != null) {

            // Values written after a successful raw write test start with "file:" and go to
            // UriUtils.getRawFileAbsPath. Any other value is treated as a content tree URI. For
            // example, "file:/storage/emulated/0/Backups/" takes this branch, and a content tree
            // URI takes the DocumentFile branch below.
            if (backup_loc_path.startsWith("file:"))
                backup_loc_path = UriUtils.getRawFileAbsPath(backup_loc_path);
            else {

                // Rebuilds the tree document from the stored string. No existence or permission
                // check is made here, so the label can name a folder that has since been removed.
                DocumentFile possible_backup_folder_df = DocumentFile.fromTreeUri(getApplicationContext(), Uri.parse(backup_loc_path));

                if (possible_backup_folder_df != null) {

                    String possible_backup_folder_path = UriUtils.getDocumentFileAbsPath(getApplicationContext(), possible_backup_folder_df);

                    // Prefers the resolved absolute path. If none is found it uses the document's
                    // display name, which can itself be null. A null DocumentFile shows the
                    // NOT_AVAILABLE_STR text instead.
                    backup_loc_path = possible_backup_folder_path != null ? possible_backup_folder_path : possible_backup_folder_df.getName();

                } else
                    backup_loc_path = getString(R.string.NOT_AVAILABLE_STR);
            }

            temp_str = "<b>" + getString(R.string.general_settings_lb1_2) + "</b><small><br><br></small>" + backup_loc_path;

            backup_loc_chooser_node.setText(Html.fromHtml(temp_str));

        } else {

            // Opened when no location is stored. It uses the same helper layout as the help item,
            // but its one button is labelled continue and launches the folder picker. The boolean
            // passed here is false, where the help and row dialogs pass true. This path does not
            // go through the licence check that the folder row click performs.
            general_dialog = new GeneralDialog(
                                                this, getString(R.string.help_str),
                                                getLayoutInflater().inflate(R.layout.backup_location_selector_helper_layout_general_activity, null, false),
                                                null,
                                                false,
                                                new GeneralDialogButtonData(
                                                                                getString(R.string.continue_),
                                                                                new DialogButtonCallback() {
                                                                                    @Override
                                                                                    public void onButtonAction() {

                                                                                        // On Android Q and later the base intent comes from
                                                                                        // the primary storage volume's
                                                                                        // createOpenDocumentTreeIntent. Earlier versions use
                                                                                        // a plain ACTION_OPEN_DOCUMENT_TREE intent. Both
                                                                                        // branches add the same three grant flags, the same
                                                                                        // show-advanced and prompt extras, and
                                                                                        // EXTRA_LOCAL_ONLY. The result comes back to
                                                                                        // onActivityResult under DOCUMENT_TREE_CODE.
                                                                                        startActivityForResult(
                                                                                                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ?
                                                                                                        ((StorageManager) getSystemService(STORAGE_SERVICE)).getPrimaryStorageVolume().createOpenDocumentTreeIntent()
                                                                                                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                                                                                                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                                                                                                                .addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                                                                                                                .putExtra("android.content.extra.SHOW_ADVANCED", true)
                                                                                                                .putExtra(Intent.EXTRA_LOCAL_ONLY, true)
                                                                                                                .putExtra("android.provider.extra.PROMPT", getString(R.string.select_folder))
                                                                                                                :
                                                                                                                new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                                                                                                                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                                                                                                        .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                                                                                                                        .addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                                                                                                                        .putExtra("android.content.extra.SHOW_ADVANCED", true)
                                                                                                                        .putExtra(Intent.EXTRA_LOCAL_ONLY, true)
                                                                                                                        .putExtra("android.provider.extra.PROMPT", getString(R.string.select_folder))
                                                                                                        , DOCUMENT_TREE_CODE);
                                                                                    }
                                                                                }
                                                                            ),
                                                null,
                                                null
                                              ).show();
        }
    }

    /**
     * Attaches one click listener to each of the four rows. Every handler builds its dialog anew
     * on each click, so checkbox and radio states never carry over from an earlier opening.
     */
    private void initializeUIComponentListeners() {

        theme_chooser_node.setOnClickListener(
                                                new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {

                                                        // A bottom sheet from the Material components
                                                        // library is used for the theme choice. It is local
                                                        // and final so the apply handler can dismiss it, and
                                                        // it is not stored in general_dialog, so onDestroy
                                                        // does not dismiss it.
                                                        final BottomSheetDialog dialog = new BottomSheetDialog(GeneralSettingsActivity.this);

                                                        View view = getLayoutInflater().inflate(R.layout.theme_chooser_view, null, false);

                                                        // Eight radio buttons whose order matches theme ids
                                                        // 0 to 7. The manual ones map to ids 0 to 3 and the
                                                        // system ones to ids 4 to 7. They are final so both
                                                        // the apply handler and the show listener can read
                                                        // and set them.
                                                        final RadioButton theme_manual_0 = view.findViewById(R.id.theme_manual_0);
                                                        final RadioButton theme_manual_1 = view.findViewById(R.id.theme_manual_1);
                                                        final RadioButton theme_manual_2 = view.findViewById(R.id.theme_manual_2);
                                                        final RadioButton theme_manual_3 = view.findViewById(R.id.theme_manual_3);
                                                        final RadioButton theme_system_0 = view.findViewById(R.id.theme_system_0);
                                                        final RadioButton theme_system_1 = view.findViewById(R.id.theme_system_1);
                                                        final RadioButton theme_system_2 = view.findViewById(R.id.theme_system_2);
                                                        final RadioButton theme_system_3 = view.findViewById(R.id.theme_system_3);
                                                        Button apply_theme_btn = view.findViewById(R.id.apply_theme_btn);

                                                        apply_theme_btn.setOnClickListener(
                                                                                            new View.OnClickListener() {
                                                                                                @Override
                                                                                                public void onClick(View view) {

                                                                                                    // Dismissed first. When the id is unchanged, nothing
                                                                                                    // else happens and the user just returns to the
                                                                                                    // screen.
                                                                                                    dialog.dismiss();

                                                                                                    // -1 marks "nothing checked". The checks below run
                                                                                                    // in ascending id order with no else, so if several
                                                                                                    // buttons report checked, the last match, the
                                                                                                    // highest id, wins. For example, theme_manual_2 and
                                                                                                    // theme_system_1 both checked would give 5.
                                                                                                    int theme_id = -1;

                                                                                                    if (theme_manual_0.isChecked())
                                                                                                        theme_id = 0;
                                                                                                    if (theme_manual_1.isChecked())
                                                                                                        theme_id = 1;
                                                                                                    if (theme_manual_2.isChecked())
                                                                                                        theme_id = 2;
                                                                                                    if (theme_manual_3.isChecked())
                                                                                                        theme_id = 3;
                                                                                                    if (theme_system_0.isChecked())
                                                                                                        theme_id = 4;
                                                                                                    if (theme_system_1.isChecked())
                                                                                                        theme_id = 5;
                                                                                                    if (theme_system_2.isChecked())
                                                                                                        theme_id = 6;
                                                                                                    if (theme_system_3.isChecked())
                                                                                                        theme_id = 7;

                                                                                                    // With nothing checked the result falls back to 0,
                                                                                                    // the same default the preference reads use, so an
                                                                                                    // empty selection means the default style.
                                                                                                    theme_id = (theme_id == -1) ? 0 : theme_id;

                                                                                                    // Compares against the stored value with the same
                                                                                                    // default 0. Choosing the current theme, or choosing
                                                                                                    // 0 when nothing is stored, does not trigger a
                                                                                                    // restart.
                                                                                                    if (RunTimeDataStorage.preferenceHandler.getInt("theme_id", 0, false) != theme_id) {

                                                                                                        // Raises the shared theme flag before saving the new
                                                                                                        // id. This activity never reads the flag itself.
                                                                                                        RunTimeDataStorage.theme_change_pending = true;

                                                                                                        RunTimeDataStorage.preferenceHandler.putInt("theme_id", theme_id);

                                                                                                        // finish and then startActivity recreate this
                                                                                                        // screen, so onCreate runs again and calls setTheme
                                                                                                        // with the new id before inflating. The
                                                                                                        // overridePendingTransition call that follows
                                                                                                        // replaces the default transition with a fade.
                                                                                                        finish();

                                                                                                        startActivity(new Intent(GeneralSettingsActivity.this, GeneralSettingsActivity.class));

                                                                                                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                          );

                                                        // Builds the "light / night" titles for the four
                                                        // system radio buttons from the same string
                                                        // resources the row label uses, so the chooser and
                                                        // the label always name each pair alike.
                                                        String temp_str = String.format("%s / %s", getString(R.string.ThemeTitle_Default), getString(R.string.ThemeTitle_Dark));
                                                        theme_system_0.setText(temp_str);

                                                        temp_str = String.format("%s / %s", getString(R.string.ThemeTitle_Default), getString(R.string.ThemeTitle_DeepDark));
                                                        theme_system_1.setText(temp_str);

                                                        temp_str = String.format("%s / %s", getString(R.string.ThemeTitle_BW), getString(R.string.ThemeTitle_Dark));
                                                        theme_system_2.setText(temp_str);

                                                        temp_str = String.format("%s / %s", getString(R.string.ThemeTitle_BW), getString(R.string.ThemeTitle_DeepDark));
                                                        theme_system_3.setText(temp_str);

                                                        // The content view must be set before show, and the
                                                        // show listener below relies on the radio buttons
                                                        // being part of this view.
                                                        dialog.setContentView(view);

                                                        dialog.setOnShowListener(
                                                                                    new DialogInterface.OnShowListener() {
                                                                                        @Override
                                                                                        public void onShow(DialogInterface dialog) {

                                                                                            // Reads the stored id when the sheet appears and
                                                                                            // checks the matching radio button, so the chooser
                                                                                            // opens on the current choice. Unknown ids and the
                                                                                            // default 0 check theme_manual_0.
                                                                                            int theme_id = RunTimeDataStorage.preferenceHandler.getInt("theme_id", 0, false);

                                                                                            switch (theme_id) {

                                                                                                case 1:

                                                                                                    theme_manual_1.setChecked(true);
                                                                                                    break;

                                                                                                case 2:

                                                                                                    theme_manual_2.setChecked(true);
                                                                                                    break;

                                                                                                case 3:

                                                                                                    theme_manual_3.setChecked(true);
                                                                                                    break;

                                                                                                case 4:

                                                                                                    theme_system_0.setChecked(true);
                                                                                                    break;

                                                                                                case 5:

                                                                                                    theme_system_1.setChecked(true);
                                                                                                    break;

                                                                                                case 6:

                                                                                                    theme_system_2.setChecked(true);
                                                                                                    break;

                                                                                                case 7:

                                                                                                    theme_system_3.setChecked(true);
                                                                                                    break;

                                                                                                default:
                                                                                                    theme_manual_0.setChecked(true);
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                );

                                                        // The sheet is not kept in any field. It is closed
                                                        // by the apply button or by the user.
                                                        dialog.show();
                                                    }
                                                }
                                             );

        backup_loc_chooser_node.setOnClickListener(
                                                        new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {

                                                                // The folder row does nothing unless
                                                                // BillingManager.checkLicence returns true. No
                                                                // dialog from this screen is opened when it returns
                                                                // false.
                                                                if (!BillingManager.checkLicence(GeneralSettingsActivity.this, false))
                                                                    return;

                                                                // Same helper layout and picker launch as the prompt
                                                                // in initializeUIComponentsData, but with true as
                                                                // the boolean argument and reached only after the
                                                                // licence check.
                                                                general_dialog = new GeneralDialog(
                                                                                                    GeneralSettingsActivity.this, getString(R.string.help_str),
                                                                                                    getLayoutInflater().inflate(R.layout.backup_location_selector_helper_layout_general_activity, null, false),
                                                                                                    null,
                                                                                                    true,
                                                                                                    new GeneralDialogButtonData(
                                                                                                                                    getString(R.string.continue_),
                                                                                                                                    new DialogButtonCallback() {
                                                                                                                                        @Override
                                                                                                                                        public void onButtonAction() {

                                                                                                                                            // Builds the same intent as the first-run prompt: a
                                                                                                                                            // primary-volume tree intent on Q and later, a plain
                                                                                                                                            // tree intent before that, both with identical flags
                                                                                                                                            // and extras. The result is handled by
                                                                                                                                            // onActivityResult under DOCUMENT_TREE_CODE.
                                                                                                                                            startActivityForResult(
                                                                                                                                                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ?
                                                                                                                                                            ((StorageManager) getSystemService(STORAGE_SERVICE)).getPrimaryStorageVolume().createOpenDocumentTreeIntent()
                                                                                                                                                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                                                                                                                                                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                                                                                                                                                                    .addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                                                                                                                                                                    .putExtra("android.content.extra.SHOW_ADVANCED", true)
                                                                                                                                                                    .putExtra(Intent.EXTRA_LOCAL_ONLY, true)
                                                                                                                                                                    .putExtra("android.provider.extra.PROMPT", getString(R.string.select_folder))
                                                                                                                                                                    :
                                                                                                                                                                    new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                                                                                                                                                                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                                                                                                                                                            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                                                                                                                                                                            .addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                                                                                                                                                                            .putExtra("android.content.extra.SHOW_ADVANCED", true)
                                                                                                                                                                            .putExtra(Intent.EXTRA_LOCAL_ONLY, true)
                                                                                                                                                                            .putExtra("android.provider.extra.PROMPT", getString(R.string.select_folder))
                                                                                                                                                    , DOCUMENT_TREE_CODE);
                                                                                                                                        }
                                                                                                                                    }
                                                                                                                                ),
                                                                                                    null,
                                                                                                    null
                                                                                                  ).show();
                                                            }
                                                        }
                                                     );

        cache_wiper_node.setOnClickListener(
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {

                                                    // Inflated with no parent, because the dialog takes
                                                    // the view as its content. Each click creates new
                                                    // checkboxes, so all start in their default state.
                                                    View view = getLayoutInflater().inflate(R.layout.wiper_option_chooser_layout, null);

                                                    // Three optional targets: cached installers,
                                                    // external data bundles and full data bundles. Each
                                                    // box controls only its own shareable directory. The
                                                    // other caches are wiped whatever is checked.
                                                    final CheckBox wpo1 = view.findViewById(R.id.wpo1);
                                                    final CheckBox wpo20 = view.findViewById(R.id.wpo20);
                                                    final CheckBox wpo21 = view.findViewById(R.id.wpo21);
                                                    TextView wpo_desc = view.findViewById(R.id.wpdesc);

                                                    // The labels are set in code instead of being taken
                                                    // from the layout. wpo1 uses a resolved string and
                                                    // the other two pass the resource id straight to
                                                    // setText.
                                                    wpo1.setText(getString(R.string.cached_installers_str));
                                                    wpo20.setText(R.string.cached_ext_data_bundles);
                                                    wpo21.setText(R.string.cached_comp_data_bundles);

                                                    // The warning text is wrapped in a bold font tag
                                                    // with a fixed color and rendered through
                                                    // Html.fromHtml.
                                                    String desc_node_str = String.format("<font color='#D0342C'><b>%s</b></font>", getString(R.string.general_settings_desc_5));
                                                    wpo_desc.setText(Html.fromHtml(desc_node_str));

                                                    // Each of the three listeners recomputes the same
                                                    // condition from all three boxes, not from the one
                                                    // that changed. The positive button is enabled
                                                    // exactly when at least one box is checked. For
                                                    // example, unchecking wpo20 while wpo1 stays checked
                                                    // keeps the button enabled.
                                                    wpo1.setOnCheckedChangeListener(
                                                                                        new CompoundButton.OnCheckedChangeListener() {
                                                                                            @Override
                                                                                            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                                                                                                boolean condition = wpo1.isChecked() || wpo20.isChecked() || wpo21.isChecked();

                                                                                                // general_dialog is read when the box changes.
                                                                                                // Because the wipe dialog is assigned to the field
                                                                                                // before it is shown, this reaches the wipe dialog's
                                                                                                // own positive button.
                                                                                                general_dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(condition);
                                                                                            }
                                                                                        }
                                                                                   );

                                                    wpo20.setOnCheckedChangeListener(
                                                                                        new CompoundButton.OnCheckedChangeListener() {
                                                                                            @Override
                                                                                            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                                                                                                boolean condition = wpo1.isChecked() || wpo20.isChecked() || wpo21.isChecked();

                                                                                                general_dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(condition);
                                                                                            }
                                                                                        }
                                                                                    );

                                                    wpo21.setOnCheckedChangeListener(
                                                                                        new CompoundButton.OnCheckedChangeListener() {
                                                                                            @Override
                                                                                            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                                                                                                boolean condition = wpo1.isChecked() || wpo20.isChecked() || wpo21.isChecked();

                                                                                                general_dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(condition);
                                                                                            }
                                                                                        }
                                                                                    );

                                                    // create is used here instead of show so that the
                                                    // show listener below can be attached before the
                                                    // dialog appears. The positive button starts the
                                                    // wipe. The cancel button has a null callback.
                                                    general_dialog = new GeneralDialog(
                                                                                        GeneralSettingsActivity.this,
                                                                                        getString(R.string.wipe_cache_str),
                                                                                        view,
                                                                                        null,
                                                                                        true,
                                                                                        new GeneralDialogButtonData(
                                                                                                                        getString(R.string.continue_),
                                                                                                                        new DialogButtonCallback() {
                                                                                                                            @Override
                                                                                                                            public void onButtonAction() {

                                                                                                                                // The deletes run on a new plain thread, so the
                                                                                                                                // dialog closes without waiting. The thread reports
                                                                                                                                // nothing back to the screen when it ends.
                                                                                                                                new Thread(
                                                                                                                                                new Runnable() {
                                                                                                                                                    @Override
                                                                                                                                                    public void run() {

                                                                                                                                                        // Each of the three shareable directories is wiped
                                                                                                                                                        // only if its box was checked. The checkbox state is
                                                                                                                                                        // read on the worker thread after the dialog has
                                                                                                                                                        // closed.
                                                                                                                                                        if (wpo1.isChecked())
                                                                                                                                                            FileUtils.wipeDirectory(RunTimeDataStorage.getShareableAPKDir(getApplicationContext()), false);

                                                                                                                                                        if (wpo20.isChecked())
                                                                                                                                                            FileUtils.wipeDirectory(RunTimeDataStorage.getShareableExtBundleDir(getApplicationContext()), false);

                                                                                                                                                        if (wpo21.isChecked())
                                                                                                                                                            FileUtils.wipeDirectory(RunTimeDataStorage.getShareableFullBundleDir(getApplicationContext()), false);

                                                                                                                                                        // These eight directories, the cache trash and the
                                                                                                                                                        // seven runtime caches, are always wiped, whichever
                                                                                                                                                        // boxes were checked. The reset flow wipes the same
                                                                                                                                                        // eight unconditionally.
                                                                                                                                                        FileUtils.wipeDirectory(RunTimeDataStorage.getCacheTrash(getApplicationContext()), false);

                                                                                                                                                        FileUtils.wipeDirectory(RunTimeDataStorage.getRunTimeAPKCacheDir(getApplicationContext()), false);

                                                                                                                                                        FileUtils.wipeDirectory(RunTimeDataStorage.getRunTimeExtBundleCacheDir(getApplicationContext()), false);

                                                                                                                                                        FileUtils.wipeDirectory(RunTimeDataStorage.getRunTimeFullBundleCacheDir(getApplicationContext()), false);

                                                                                                                                                        FileUtils.wipeDirectory(RunTimeDataStorage.getRunTimeSystemSettingsBackupCacheDir(getApplicationContext()), false);

                                                                                                                                                        FileUtils.wipeDirectory(RunTimeDataStorage.getRunTimeContactsBackupCacheDir(getApplicationContext()), false);

                                                                                                                                                        FileUtils.wipeDirectory(RunTimeDataStorage.getRunTimeMessageBackupCacheDir(getApplicationContext()), false);

                                                                                                                                                        FileUtils.wipeDirectory(RunTimeDataStorage.getRunTimeCallLogBackupCacheDir(getApplicationContext()), false);
                                                                                                                                                    }
                                                                                                                                                }
                                                                                                                                       ).start();
                                                                                                                            }
                                                                                                                        }
                                                                                                                    ),
                                                                                        new GeneralDialogButtonData(getString(R.string.cancel_btn_text), null),
                                                                                        null
                                                                                      ).create();

                                                    // Disables the positive button as the dialog
                                                    // appears, so that nothing can start with no box
                                                    // checked. From then on only the checkbox listeners
                                                    // enable it.
                                                    general_dialog.setOnShowListener(
                                                                                        new DialogInterface.OnShowListener() {
                                                                                            @Override
                                                                                            public void onShow(DialogInterface arg0) {

                                                                                                ((AlertDialog) arg0).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                                                                                            }
                                                                                        }
                                                                                    );

                                                    // The dialog is shown only after the show listener
                                                    // is in place, so the button is disabled before it
                                                    // is first drawn.
                                                    general_dialog.show();
                                                }
                                            }
                                           );

        reset_node.setOnClickListener(
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {

                                                // The reset dialog offers nine preference groups and
                                                // one cache option, ccb. The checked boxes decide
                                                // which preference keys are removed and whether the
                                                // shareable directories are wiped when the reset
                                                // runs.
                                                final View v = getLayoutInflater().inflate(R.layout.reset_dlg, null);
                                                final CheckBox rgs = v.findViewById(R.id.rgs);
                                                final CheckBox ribs = v.findViewById(R.id.ribs);
                                                final CheckBox ris = v.findViewById(R.id.ris);
                                                final CheckBox rdbs = v.findViewById(R.id.rdbs);
                                                final CheckBox rdrs = v.findViewById(R.id.rdrs);
                                                final CheckBox rabs = v.findViewById(R.id.rabs);
                                                final CheckBox rss = v.findViewById(R.id.rss);
                                                final CheckBox ras = v.findViewById(R.id.ras);
                                                final CheckBox rsfps = v.findViewById(R.id.rsfps);
                                                final CheckBox ccb = v.findViewById(R.id.ccb);
                                                // Two warning texts. Each listener below shows or
                                                // hides one of them as its own box changes state.
                                                final TextView rss_warning = v.findViewById(R.id.rss_warning);
                                                final TextView ccb_warning = v.findViewById(R.id.ccb_warning);

                                                // The ten listeners all recompute one condition over
                                                // rgs, ribs, ris, rdbs, rdrs, rabs, rss, ras and
                                                // rsfps, and enable the reset button exactly when at
                                                // least one of those nine is checked. For example,
                                                // checking only ras enables it, and unchecking ras
                                                // again disables it.
                                                rgs.setOnCheckedChangeListener(
                                                        new CompoundButton.OnCheckedChangeListener() {
                                                            @Override
                                                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                                                                boolean condition = rgs.isChecked() ||
                                                                        ribs.isChecked() ||
                                                                        ris.isChecked() ||
                                                                        rdbs.isChecked() ||
                                                                        rdrs.isChecked() ||
                                                                        rabs.isChecked() ||
                                                                        rss.isChecked() ||
                                                                        ras.isChecked()||
                                                                        rsfps.isChecked();

                                                                // Reads general_dialog when the box changes. The
                                                                // reset dialog is stored in that field before it is
                                                                // shown, so this reaches the reset dialog's positive
                                                                // button.
                                                                general_dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(condition);
                                                            }
                                                        }
                                                );

                                                ribs.setOnCheckedChangeListener(
                                                        new CompoundButton.OnCheckedChangeListener() {
                                                            @Override
                                                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                                                                boolean condition = rgs.isChecked() ||
                                                                        ribs.isChecked() ||
                                                                        ris.isChecked() ||
                                                                        rdbs.isChecked() ||
                                                                        rdrs.isChecked() ||
                                                                        rabs.isChecked() ||
                                                                        rss.isChecked() ||
                                                                        ras.isChecked()||
                                                                        rsfps.isChecked();

                                                                general_dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(condition);
                                                            }
                                                        }
                                                );

                                                ris.setOnCheckedChangeListener(
                                                        new CompoundButton.OnCheckedChangeListener() {
                                                            @Override
                                                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                                                                boolean condition = rgs.isChecked() ||
                                                                        ribs.isChecked() ||
                                                                        ris.isChecked() ||
                                                                        rdbs.isChecked() ||
                                                                        rdrs.isChecked() ||
                                                                        rabs.isChecked() ||
                                                                        rss.isChecked() ||
                                                                        ras.isChecked()||
                                                                        rsfps.isChecked();

                                                                general_dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(condition);
                                                            }
                                                        }
                                                );

                                                rdbs.setOnCheckedChangeListener(
                                                        new CompoundButton.OnCheckedChangeListener() {
                                                            @Override
                                                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                                                                boolean condition = rgs.isChecked() ||
                                                                        ribs.isChecked() ||
                                                                        ris.isChecked() ||
                                                                        rdbs.isChecked() ||
                                                                        rdrs.isChecked() ||
                                                                        rabs.isChecked() ||
                                                                        rss.isChecked() ||
                                                                        ras.isChecked()||
                                                                        rsfps.isChecked();

                                                                general_dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(condition);
                                                            }
                                                        }
                                                );

                                                rdrs.setOnCheckedChangeListener(
                                                        new CompoundButton.OnCheckedChangeListener() {
                                                            @Override
                                                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                                                                boolean condition = rgs.isChecked() ||
                                                                        ribs.isChecked() ||
                                                                        ris.isChecked() ||
                                                                        rdbs.isChecked() ||
                                                                        rdrs.isChecked() ||
                                                                        rabs.isChecked() ||
                                                                        rss.isChecked() ||
                                                                        ras.isChecked()||
                                                                        rsfps.isChecked();

                                                                general_dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(condition);
                                                            }
                                                        }
                                                );

                                                rabs.setOnCheckedChangeListener(
                                                        new CompoundButton.OnCheckedChangeListener() {
                                                            @Override
                                                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                                                                boolean condition = rgs.isChecked() ||
                                                                        ribs.isChecked() ||
                                                                        ris.isChecked() ||
                                                                        rdbs.isChecked() ||
                                                                        rdrs.isChecked() ||
                                                                        rabs.isChecked() ||
                                                                        rss.isChecked() ||
                                                                        ras.isChecked()||
                                                                        rsfps.isChecked();

                                                                general_dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(condition);
                                                            }
                                                        }
                                                );

                                                rss.setOnCheckedChangeListener(
                                                        new CompoundButton.OnCheckedChangeListener() {
                                                            @Override
                                                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                                                                boolean condition = rgs.isChecked() ||
                                                                        ribs.isChecked() ||
                                                                        ris.isChecked() ||
                                                                        rdbs.isChecked() ||
                                                                        rdrs.isChecked() ||
                                                                        rabs.isChecked() ||
                                                                        rss.isChecked() ||
                                                                        ras.isChecked()||
                                                                        rsfps.isChecked();

                                                                general_dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(condition);

                                                                // Beyond the shared condition, the rss listener
                                                                // shows rss_warning while rss is checked and hides
                                                                // it with GONE, which takes no layout space, when
                                                                // rss is unchecked.
                                                                rss_warning.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                                                            }
                                                        }
                                                );

                                                ras.setOnCheckedChangeListener(
                                                        new CompoundButton.OnCheckedChangeListener() {
                                                            @Override
                                                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                                                                boolean condition = rgs.isChecked() ||
                                                                        ribs.isChecked() ||
                                                                        ris.isChecked() ||
                                                                        rdbs.isChecked() ||
                                                                        rdrs.isChecked() ||
                                                                        rabs.isChecked() ||
                                                                        rss.isChecked() ||
                                                                        ras.isChecked()||
                                                                        rsfps.isChecked();

                                                                general_dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(condition);
                                                            }
                                                        }
                                                );

                                                rsfps.setOnCheckedChangeListener(
                                                        new CompoundButton.OnCheckedChangeListener() {
                                                            @Override
                                                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                                                                boolean condition = rgs.isChecked() ||
                                                                        ribs.isChecked() ||
                                                                        ris.isChecked() ||
                                                                        rdbs.isChecked() ||
                                                                        rdrs.isChecked() ||
                                                                        rabs.isChecked() ||
                                                                        rss.isChecked() ||
                                                                        ras.isChecked()||
                                                                        rsfps.isChecked();

                                                                general_dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(condition);
                                                            }
                                                        }
                                                );

                                                ccb.setOnCheckedChangeListener(
                                                        new CompoundButton.OnCheckedChangeListener() {
                                                            @Override
                                                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                                                                boolean condition = rgs.isChecked() ||
                                                                        ribs.isChecked() ||
                                                                        ris.isChecked() ||
                                                                        rdbs.isChecked() ||
                                                                        rdrs.isChecked() ||
                                                                        rabs.isChecked() ||
                                                                        rss.isChecked() ||
                                                                        ras.isChecked()||
                                                                        rsfps.isChecked();

                                                                general_dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(condition);

                                                                // Shows ccb_warning while ccb is checked and hides
                                                                // it with GONE otherwise.
                                                                ccb_warning.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                                                            }
                                                        }
                                                );

                                                // The positive button, labelled reset, either asks
                                                // for the PIN or runs the reset at once. Like the
                                                // wipe dialog, it is built with create so that the
                                                // show listener can disable the button before the
                                                // first draw.
                                                general_dialog = new GeneralDialog(
                                                                                    GeneralSettingsActivity.this, getString(R.string.reset_dlg_title_str),
                                                                                    v,
                                                                                    null,
                                                                                    true,
                                                                                    new GeneralDialogButtonData(
                                                                                                                    getString(R.string.reset_str),
                                                                                                                    new DialogButtonCallback() {
                                                                                                                        @Override
                                                                                                                        public void onButtonAction() {

                                                                                                                            // The PIN prompt is required only when the
                                                                                                                            // security_code_hash_data key is present. The rss
                                                                                                                            // group removes that same key during a reset.
                                                                                                                            if (RunTimeDataStorage.preferenceHandler.contains("security_code_hash_data")) {

                                                                                                                                // The PIN layout supplies its own confirm and cancel
                                                                                                                                // buttons, which is why security_dialog is built
                                                                                                                                // further down with no button data.
                                                                                                                                View pin_verification_layout = getLayoutInflater().inflate(R.layout.pin_verification_layout, null, false);

                                                                                                                                final EditText pin_txt = pin_verification_layout.findViewById(R.id.pin);
                                                                                                                                final Button confirm_btn = pin_verification_layout.findViewById(R.id.confirm_btn);
                                                                                                                                Button cancel_btn = pin_verification_layout.findViewById(R.id.cancel_btn);

                                                                                                                                // Only afterTextChanged does any work. The other two
                                                                                                                                // callbacks are required by the TextWatcher
                                                                                                                                // interface.
                                                                                                                                pin_txt.addTextChangedListener(
                                                                                                                                        new TextWatcher() {
                                                                                                                                            @Override
                                                                                                                                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                                                                                                                            }

                                                                                                                                            @Override
                                                                                                                                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                                                                                                                                            }

                                                                                                                                            @Override
                                                                                                                                            public void afterTextChanged(Editable s) {

                                                                                                                                                // Enables confirm exactly when the field holds at
                                                                                                                                                // least one character, and disables it again if the
                                                                                                                                                // text is cleared.
                                                                                                                                                boolean condition = !s.toString().isEmpty();

                                                                                                                                                confirm_btn.setEnabled(condition);
                                                                                                                                            }
                                                                                                                                        }
                                                                                                                                );

                                                                                                                                cancel_btn.setOnClickListener(
                                                                                                                                        new View.OnClickListener() {
                                                                                                                                            @Override
                                                                                                                                            public void onClick(View v) {

                                                                                                                                                // Closes only the PIN prompt. The reset dialog's
                                                                                                                                                // positive callback has already run, and nothing is
                                                                                                                                                // reset.
                                                                                                                                                if (security_dialog != null)
                                                                                                                                                    security_dialog.dismiss();
                                                                                                                                            }
                                                                                                                                        }
                                                                                                                                );

                                                                                                                                confirm_btn.setOnClickListener(
                                                                                                                                        new View.OnClickListener() {
                                                                                                                                            @Override
                                                                                                                                            public void onClick(View v) {

                                                                                                                                                // Starts true so that, if the key has disappeared
                                                                                                                                                // between opening the prompt and pressing confirm,
                                                                                                                                                // the reset proceeds without a comparison.
                                                                                                                                                boolean condition = true;

                                                                                                                                                if (RunTimeDataStorage.preferenceHandler.contains("security_code_hash_data")) {

                                                                                                                                                    try {

                                                                                                                                                        // The stored value is a decimal string, parsed to
                                                                                                                                                        // int and compared with String.hashCode of the
                                                                                                                                                        // entered text. For example, entering "1234" gives
                                                                                                                                                        // 49*31^3 + 50*31^2 + 51*31 + 52 = 1509442, so it
                                                                                                                                                        // matches a stored "1509442". A null string gives -1
                                                                                                                                                        // for the comparison.
                                                                                                                                                        String temp_str = RunTimeDataStorage.preferenceHandler.getString("security_code_hash_data", null, false);

                                                                                                                                                        int security_code_hash_data = (temp_str != null) ? Integer.parseInt(temp_str) : -1;

                                                                                                                                                        condition = (security_code_hash_data == pin_txt.getText().toString().hashCode());

                                                                                                                                                    } catch (Exception e) {
                                                                                                                                                        e.printStackTrace();

                                                                                                                                                        condition = (-1 == pin_txt.getText().toString().hashCode());
                                                                                                                                                    }
                                                                                                                                                }

                                                                                                                                                // On a match, the prompt is closed and the reset
                                                                                                                                                // runs. On a mismatch, a short toast is shown and
                                                                                                                                                // the prompt stays open for another try.
                                                                                                                                                if (condition) {

                                                                                                                                                    if (security_dialog != null)
                                                                                                                                                        security_dialog.dismiss();

                                                                                                                                                    // Raised before the work starts. This activity sets
                                                                                                                                                    // the flag and never reads it.
                                                                                                                                                    RunTimeDataStorage.reset_change_pending = true;

                                                                                                                                                    // The layout and the two boolean arguments are
                                                                                                                                                    // passed straight to AtomicWorker, and the reset
                                                                                                                                                    // steps are supplied through doWork. This block is a
                                                                                                                                                    // copy of the one in the path without a PIN. Any key
                                                                                                                                                    // or directory added to or removed from one copy
                                                                                                                                                    // needs the same edit in the other, or the two paths
                                                                                                                                                    // will reset different things.
                                                                                                                                                    new AtomicWorker(
                                                                                                                                                                        GeneralSettingsActivity.this,
                                                                                                                                                                        R.layout.atomic_worker_progress_layout,
                                                                                                                                                                        false,
                                                                                                                                                                        true
                                                                                                                                                                     ).run(
                                                                                                                                                                            new AtomicWorker.AtomicWorkerInterface() {
                                                                                                                                                                                @Override
                                                                                                                                                                                public void doWork() {

                                                                                                                                                                                    // The general group removes the stored theme and the
                                                                                                                                                                                    // backup location together and raises the theme
                                                                                                                                                                                    // flag. After it, initializeUIComponentsData finds
                                                                                                                                                                                    // no location and opens the folder prompt on the
                                                                                                                                                                                    // next visit.
                                                                                                                                                                                    if (rgs.isChecked()) {

                                                                                                                                                                                        RunTimeDataStorage.theme_change_pending = true;

                                                                                                                                                                                        RunTimeDataStorage.preferenceHandler.remove("theme_id");
                                                                                                                                                                                        RunTimeDataStorage.preferenceHandler.remove("backup_location_uri");
                                                                                                                                                                                    }

                                                                                                                                                                                    // ribs and ris each remove a single key: the
                                                                                                                                                                                    // per-package installer backup limit and the install
                                                                                                                                                                                    // location mode.
                                                                                                                                                                                    if (ribs.isChecked())
                                                                                                                                                                                        RunTimeDataStorage.preferenceHandler.remove("max_installer_backup_per_package_id");

                                                                                                                                                                                    if (ris.isChecked())
                                                                                                                                                                                        RunTimeDataStorage.preferenceHandler.remove("install_loc_mode_id");

                                                                                                                                                                                    // The data backup group removes the per-package
                                                                                                                                                                                    // limits for external and full data backups and
                                                                                                                                                                                    // every include flag for both backup kinds:
                                                                                                                                                                                    // secondary and primary storage, obb, media,
                                                                                                                                                                                    // external cache, internal cache and external data.
                                                                                                                                                                                    if (rdbs.isChecked()) {

                                                                                                                                                                                        RunTimeDataStorage.preferenceHandler.remove("max_ext_data_backup_per_package_id");
                                                                                                                                                                                        RunTimeDataStorage.preferenceHandler.remove("max_full_data_backup_per_package_id");
                                                                                                                                                                                        RunTimeDataStorage.preferenceHandler.remove("ext_data_backup_include_storage_secondary_external_flag");
                                                                                                                                                                                        RunTimeDataStorage.preferenceHandler.remove("ext_data_backup_include_obb_flag");
                                                                                                                                                                                        RunTimeDataStorage.preferenceHandler.remove("ext_data_backup_include_media_flag");
                                                                                                                                                                                        RunTimeDataStorage.preferenceHandler.remove("ext_data_backup_include_ext_cache_flag");
                                                                                                                                                                                        RunTimeDataStorage.preferenceHandler.remove("full_data_backup_include_ext_data_flag");
                                                                                                                                                                                        RunTimeDataStorage.preferenceHandler.remove("full_data_backup_include_storage_primary_external_flag");
                                                                                                                                                                                        RunTimeDataStorage.preferenceHandler.remove("full_data_backup_include_storage_secondary_external_flag");
                                                                                                                                                                                        RunTimeDataStorage.preferenceHandler.remove("full_data_backup_include_obb_flag");
                                                                                                                                                                                        RunTimeDataStorage.preferenceHandler.remove("full_data_backup_include_media_flag");
                                                                                                                                                                                        RunTimeDataStorage.preferenceHandler.remove("full_data_backup_include_ext_cache_flag");
                                                                                                                                                                                        RunTimeDataStorage.preferenceHandler.remove("full_data_backup_include_int_cache_flag");
                                                                                                                                                                                    }

                                                                                                                                                                                    // The data restore group removes the obb, media and
                                                                                                                                                                                    // cache restore flags for external and full data,
                                                                                                                                                                                    // the full-data ext-data flag and the ssaid restore
                                                                                                                                                                                    // flag.
                                                                                                                                                                                    if (rdrs.isChecked()) {

                                                                                                                                                                                        RunTimeDataStorage.preferenceHandler.remove("ext_data_restore_obb_flag");
                                                                                                                                                                                        RunTimeDataStorage.preferenceHandler.remove("ext_data_restore_media_flag");
                                                                                                                                                                                        RunTimeDataStorage.preferenceHandler.remove("ext_data_restore_ext_cache_flag");
                                                                                                                                                                                        RunTimeDataStorage.preferenceHandler.remove("restore_app_ssaids_flag");
                                                                                                                                                                                        RunTimeDataStorage.preferenceHandler.remove("full_data_restore_ext_data_flag");
                                                                                                                                                                                        RunTimeDataStorage.preferenceHandler.remove("full_data_restore_obb_flag");
                                                                                                                                                                                        RunTimeDataStorage.preferenceHandler.remove("full_data_restore_media_flag");
                                                                                                                                                                                        RunTimeDataStorage.preferenceHandler.remove("full_data_restore_ext_cache_flag");
                                                                                                                                                                                        RunTimeDataStorage.preferenceHandler.remove("full_data_restore_int_cache_flag");
                                                                                                                                                                                    }

                                                                                                                                                                                    // The auto backup group removes three parallel sets,
                                                                                                                                                                                    // for APK, external data and full data. Each set has
                                                                                                                                                                                    // a package list, an enable flag, a mode id, an
                                                                                                                                                                                    // interval id and a schedule time, and the APK set
                                                                                                                                                                                    // also has apk_backup_method_id.
                                                                                                                                                                                    if (rabs.isChecked()) {

                                                                                                                                                                                        RunTimeDataStorage.preferenceHandler.remove("auto_backup_apk_pkg_list");
                                                                                                                                                                                        RunTimeDataStorage.preferenceHandler.remove("apk_auto_backup_flag");
                                                                                                                                                                                        RunTimeDataStorage.preferenceHandler.remove("apk_auto_backup_mode_id");
                                                                                                                                                                                        RunTimeDataStorage.preferenceHandler.remove("apk_backup_method_id");
                                                                                                                                                                                        RunTimeDataStorage.preferenceHandler.remove("apk_auto_backup_interval_id");
                                                                                                                                                                                        RunTimeDataStorage.preferenceHandler.remove("apk_backup_schedule_time");

                                                                                                                                                                                        RunTimeDataStorage.preferenceHandler.remove("auto_backup_ext_data_pkg_list");
                                                                                                                                                                                        RunTimeDataStorage.preferenceHandler.remove("ext_data_auto_backup_flag");
                                                                                                                                                                                        RunTimeDataStorage.preferenceHandler.remove("ext_data_auto_backup_mode_id");
                                                                                                                                                                                        RunTimeDataStorage.preferenceHandler.remove("ext_data_auto_backup_interval_id");
                                                                                                                                                                                        RunTimeDataStorage.preferenceHandler.remove("ext_data_backup_schedule_time");

                                                                                                                                                                                        RunTimeDataStorage.preferenceHandler.remove("auto_backup_full_data_pkg_list");
                                                                                                                                                                                        RunTimeDataStorage.preferenceHandler.remove("full_data_auto_backup_flag");
                                                                                                                                                                                        RunTimeDataStorage.preferenceHandler.remove("full_data_auto_backup_mode_id");
                                                                                                                                                                                        RunTimeDataStorage.preferenceHandler.remove("full_data_auto_backup_interval_id");
                                                                                                                                                                                        RunTimeDataStorage.preferenceHandler.remove("full_data_backup_schedule_time");
                                                                                                                                                                                    }

                                                                                                                                                                                    // The security group removes the five encryption
                                                                                                                                                                                    // flags and security_code_hash_data, the key whose
                                                                                                                                                                                    // presence makes the reset ask for a PIN.
                                                                                                                                                                                    if (rss.isChecked()) {

                                                                                                                                                                                        RunTimeDataStorage.preferenceHandler.remove("ext_data_encryption_flag");
                                                                                                                                                                                        RunTimeDataStorage.preferenceHandler.remove("full_data_encryption_flag");
                                                                                                                                                                                        RunTimeDataStorage.preferenceHandler.remove("contacts_encryption_flag");
                                                                                                                                                                                        RunTimeDataStorage.preferenceHandler.remove("messages_encryption_flag");
                                                                                                                                                                                        RunTimeDataStorage.preferenceHandler.remove("call_log_encryption_flag");
                                                                                                                                                                                        RunTimeDataStorage.preferenceHandler.remove("security_code_hash_data");
                                                                                                                                                                                    }

                                                                                                                                                                                    // Five general behavior keys: duplicate and
                                                                                                                                                                                    // corrupted backup cleanup, compression mode, app
                                                                                                                                                                                    // suspension, and the visibility of unavailable
                                                                                                                                                                                    // features.
                                                                                                                                                                                    if (ras.isChecked()) {

                                                                                                                                                                                        RunTimeDataStorage.preferenceHandler.remove("delete_duplicate_installers_flag");
                                                                                                                                                                                        RunTimeDataStorage.preferenceHandler.remove("delete_corrupted_backups_flag");
                                                                                                                                                                                        RunTimeDataStorage.preferenceHandler.remove("backup_compression_mode_id");
                                                                                                                                                                                        RunTimeDataStorage.preferenceHandler.remove("app_suspension_flag");
                                                                                                                                                                                        RunTimeDataStorage.preferenceHandler.remove("unavailable_features_visibility_flag");
                                                                                                                                                                                    }

                                                                                                                                                                                    // Sort and filter choices of the list screens: order
                                                                                                                                                                                    // and filter ids for apps and app backups, and order
                                                                                                                                                                                    // ids for settings, contacts, messages and call log
                                                                                                                                                                                    // backups.
                                                                                                                                                                                    if (rsfps.isChecked()) {

                                                                                                                                                                                        RunTimeDataStorage.preferenceHandler.remove("app_list_order_id");
                                                                                                                                                                                        RunTimeDataStorage.preferenceHandler.remove("app_list_filter_id");
                                                                                                                                                                                        RunTimeDataStorage.preferenceHandler.remove("app_backup_list_order_id");
                                                                                                                                                                                        RunTimeDataStorage.preferenceHandler.remove("app_backup_list_filter_id");
                                                                                                                                                                                        RunTimeDataStorage.preferenceHandler.remove("system_settings_backup_list_order_id");
                                                                                                                                                                                        RunTimeDataStorage.preferenceHandler.remove("contacts_backup_list_order_id");
                                                                                                                                                                                        RunTimeDataStorage.preferenceHandler.remove("messages_backup_list_order_id");
                                                                                                                                                                                        RunTimeDataStorage.preferenceHandler.remove("call_log_backup_list_order_id");
                                                                                                                                                                                    }

                                                                                                                                                                                    // Only ccb controls the three shareable directories.
                                                                                                                                                                                    // This is the same set the wipe dialog's three boxes
                                                                                                                                                                                    // control one at a time.
                                                                                                                                                                                    if (ccb.isChecked()) {

                                                                                                                                                                                        FileUtils.wipeDirectory(RunTimeDataStorage.getShareableAPKDir(getApplicationContext()), false);

                                                                                                                                                                                        FileUtils.wipeDirectory(RunTimeDataStorage.getShareableExtBundleDir(getApplicationContext()), false);

                                                                                                                                                                                        FileUtils.wipeDirectory(RunTimeDataStorage.getShareableFullBundleDir(getApplicationContext()), false);
                                                                                                                                                                                    }

                                                                                                                                                                                    // These eight cache directories are wiped on every
                                                                                                                                                                                    // reset, whichever boxes are checked, as in the
                                                                                                                                                                                    // cache wipe flow.
                                                                                                                                                                                    FileUtils.wipeDirectory(RunTimeDataStorage.getCacheTrash(getApplicationContext()), false);

                                                                                                                                                                                    FileUtils.wipeDirectory(RunTimeDataStorage.getRunTimeAPKCacheDir(getApplicationContext()), false);

                                                                                                                                                                                    FileUtils.wipeDirectory(RunTimeDataStorage.getRunTimeExtBundleCacheDir(getApplicationContext()), false);

                                                                                                                                                                                    FileUtils.wipeDirectory(RunTimeDataStorage.getRunTimeFullBundleCacheDir(getApplicationContext()), false);

                                                                                                                                                                                    FileUtils.wipeDirectory(RunTimeDataStorage.getRunTimeSystemSettingsBackupCacheDir(getApplicationContext()), false);

                                                                                                                                                                                    FileUtils.wipeDirectory(RunTimeDataStorage.getRunTimeContactsBackupCacheDir(getApplicationContext()), false);

                                                                                                                                                                                    FileUtils.wipeDirectory(RunTimeDataStorage.getRunTimeMessageBackupCacheDir(getApplicationContext()), false);

                                                                                                                                                                                    FileUtils.wipeDirectory(RunTimeDataStorage.getRunTimeCallLogBackupCacheDir(getApplicationContext()), false);

                                                                                                                                                                                    // runOnUiThread runs the restart on the main thread
                                                                                                                                                                                    // whatever thread doWork is called on. Activity
                                                                                                                                                                                    // calls such as finishAffinity and startActivity are
                                                                                                                                                                                    // made from there.
                                                                                                                                                                                    runOnUiThread(
                                                                                                                                                                                            new Runnable() {
                                                                                                                                                                                                @Override
                                                                                                                                                                                                public void run() {

                                                                                                                                                                                                    // finishAffinity closes this activity and every
                                                                                                                                                                                                    // activity below it in the same task with the same
                                                                                                                                                                                                    // affinity. LauncherActivity is then started fresh
                                                                                                                                                                                                    // from this activity's context.
                                                                                                                                                                                                    finishAffinity();

                                                                                                                                                                                                    startActivity(new Intent(GeneralSettingsActivity.this, LauncherActivity.class));
                                                                                                                                                                                                }
                                                                                                                                                                                            }
                                                                                                                                                                                    );
                                                                                                                                                                                }
                                                                                                                                                                            }
                                                                                                                                                                    );
                                                                                                                                                } else
                                                                                                                                                    Toast.makeText(GeneralSettingsActivity.this, R.string.incorrect_pin_str, Toast.LENGTH_SHORT).show();
                                                                                                                                            }
                                                                                                                                        }
                                                                                                                                );

                                                                                                                                // The PIN prompt is stored in security_dialog, not
                                                                                                                                // general_dialog, so the reset dialog's checkbox
                                                                                                                                // listeners keep pointing at the reset dialog. Its
                                                                                                                                // close paths are the layout's own two buttons and
                                                                                                                                // whatever GeneralDialog allows.
                                                                                                                                security_dialog = new GeneralDialog(
                                                                                                                                                                        GeneralSettingsActivity.this, getString(R.string.enter_pin_str),
                                                                                                                                                                        pin_verification_layout,
                                                                                                                                                                        null,
                                                                                                                                                                        true,
                                                                                                                                                                        null,
                                                                                                                                                                        null,
                                                                                                                                                                        null
                                                                                                                                                                    ).show();

                                                                                                                            } else {

                                                                                                                                // Reached when no security_code_hash_data key is
                                                                                                                                // present. It runs the same reset steps as the PIN
                                                                                                                                // path immediately.
                                                                                                                                RunTimeDataStorage.reset_change_pending = true;

                                                                                                                                new AtomicWorker(
                                                                                                                                                    GeneralSettingsActivity.this,
                                                                                                                                                    R.layout.atomic_worker_progress_layout,
                                                                                                                                                    false,
                                                                                                                                                    true
                                                                                                                                                 ).run(
                                                                                                                                                        new AtomicWorker.AtomicWorkerInterface() {
                                                                                                                                                            @Override
                                                                                                                                                            public void doWork() {

                                                                                                                                                                // From here the steps are the same as the PIN path:
                                                                                                                                                                // the general group, the single-key groups, the data
                                                                                                                                                                // backup, data restore, auto backup, security,
                                                                                                                                                                // behavior and sort groups, then the optional
                                                                                                                                                                // shareable directory wipe.
                                                                                                                                                                if (rgs.isChecked()) {

                                                                                                                                                                    RunTimeDataStorage.theme_change_pending = true;

                                                                                                                                                                    RunTimeDataStorage.preferenceHandler.remove("theme_id");
                                                                                                                                                                    RunTimeDataStorage.preferenceHandler.remove("backup_location_uri");
                                                                                                                                                                }

                                                                                                                                                                if (ribs.isChecked())
                                                                                                                                                                    RunTimeDataStorage.preferenceHandler.remove("max_installer_backup_per_package_id");

                                                                                                                                                                if (ris.isChecked())
                                                                                                                                                                    RunTimeDataStorage.preferenceHandler.remove("install_loc_mode_id");

                                                                                                                                                                if (rdbs.isChecked()) {

                                                                                                                                                                    RunTimeDataStorage.preferenceHandler.remove("max_ext_data_backup_per_package_id");
                                                                                                                                                                    RunTimeDataStorage.preferenceHandler.remove("max_full_data_backup_per_package_id");
                                                                                                                                                                    RunTimeDataStorage.preferenceHandler.remove("ext_data_backup_include_storage_secondary_external_flag");
                                                                                                                                                                    RunTimeDataStorage.preferenceHandler.remove("ext_data_backup_include_obb_flag");
                                                                                                                                                                    RunTimeDataStorage.preferenceHandler.remove("ext_data_backup_include_media_flag");
                                                                                                                                                                    RunTimeDataStorage.preferenceHandler.remove("ext_data_backup_include_ext_cache_flag");
                                                                                                                                                                    RunTimeDataStorage.preferenceHandler.remove("full_data_backup_include_ext_data_flag");
                                                                                                                                                                    RunTimeDataStorage.preferenceHandler.remove("full_data_backup_include_storage_primary_external_flag");
                                                                                                                                                                    RunTimeDataStorage.preferenceHandler.remove("full_data_backup_include_storage_secondary_external_flag");
                                                                                                                                                                    RunTimeDataStorage.preferenceHandler.remove("full_data_backup_include_obb_flag");
                                                                                                                                                                    RunTimeDataStorage.preferenceHandler.remove("full_data_backup_include_media_flag");
                                                                                                                                                                    RunTimeDataStorage.preferenceHandler.remove("full_data_backup_include_ext_cache_flag");
                                                                                                                                                                    RunTimeDataStorage.preferenceHandler.remove("full_data_backup_include_int_cache_flag");
                                                                                                                                                                }

                                                                                                                                                                if (rdrs.isChecked()) {

                                                                                                                                                                    RunTimeDataStorage.preferenceHandler.remove("ext_data_restore_obb_flag");
                                                                                                                                                                    RunTimeDataStorage.preferenceHandler.remove("ext_data_restore_media_flag");
                                                                                                                                                                    RunTimeDataStorage.preferenceHandler.remove("ext_data_restore_ext_cache_flag");
                                                                                                                                                                    RunTimeDataStorage.preferenceHandler.remove("restore_app_ssaids_flag");
                                                                                                                                                                    RunTimeDataStorage.preferenceHandler.remove("full_data_restore_ext_data_flag");
                                                                                                                                                                    RunTimeDataStorage.preferenceHandler.remove("full_data_restore_obb_flag");
                                                                                                                                                                    RunTimeDataStorage.preferenceHandler.remove("full_data_restore_media_flag");
                                                                                                                                                                    RunTimeDataStorage.preferenceHandler.remove("full_data_restore_ext_cache_flag");
                                                                                                                                                                    RunTimeDataStorage.preferenceHandler.remove("full_data_restore_int_cache_flag");
                                                                                                                                                                }

                                                                                                                                                                if (rabs.isChecked()) {

                                                                                                                                                                    RunTimeDataStorage.preferenceHandler.remove("auto_backup_apk_pkg_list");
                                                                                                                                                                    RunTimeDataStorage.preferenceHandler.remove("apk_auto_backup_flag");
                                                                                                                                                                    RunTimeDataStorage.preferenceHandler.remove("apk_auto_backup_mode_id");
                                                                                                                                                                    RunTimeDataStorage.preferenceHandler.remove("apk_backup_method_id");
                                                                                                                                                                    RunTimeDataStorage.preferenceHandler.remove("apk_auto_backup_interval_id");
                                                                                                                                                                    RunTimeDataStorage.preferenceHandler.remove("apk_backup_schedule_time");

                                                                                                                                                                    RunTimeDataStorage.preferenceHandler.remove("auto_backup_ext_data_pkg_list");
                                                                                                                                                                    RunTimeDataStorage.preferenceHandler.remove("ext_data_auto_backup_flag");
                                                                                                                                                                    RunTimeDataStorage.preferenceHandler.remove("ext_data_auto_backup_mode_id");
                                                                                                                                                                    RunTimeDataStorage.preferenceHandler.remove("ext_data_auto_backup_interval_id");
                                                                                                                                                                    RunTimeDataStorage.preferenceHandler.remove("ext_data_backup_schedule_time");

                                                                                                                                                                    RunTimeDataStorage.preferenceHandler.remove("auto_backup_full_data_pkg_list");
                                                                                                                                                                    RunTimeDataStorage.preferenceHandler.remove("full_data_auto_backup_flag");
                                                                                                                                                                    RunTimeDataStorage.preferenceHandler.remove("full_data_auto_backup_mode_id");
                                                                                                                                                                    RunTimeDataStorage.preferenceHandler.remove("full_data_auto_backup_interval_id");
                                                                                                                                                                    RunTimeDataStorage.preferenceHandler.remove("full_data_backup_schedule_time");
                                                                                                                                                                }

                                                                                                                                                                if (rss.isChecked()) {

                                                                                                                                                                    RunTimeDataStorage.preferenceHandler.remove("ext_data_encryption_flag");
                                                                                                                                                                    RunTimeDataStorage.preferenceHandler.remove("full_data_encryption_flag");
                                                                                                                                                                    RunTimeDataStorage.preferenceHandler.remove("contacts_encryption_flag");
                                                                                                                                                                    RunTimeDataStorage.preferenceHandler.remove("messages_encryption_flag");
                                                                                                                                                                    RunTimeDataStorage.preferenceHandler.remove("call_log_encryption_flag");
                                                                                                                                                                    RunTimeDataStorage.preferenceHandler.remove("security_code_hash_data");
                                                                                                                                                                }

                                                                                                                                                                if (ras.isChecked()) {

                                                                                                                                                                    RunTimeDataStorage.preferenceHandler.remove("delete_duplicate_installers_flag");
                                                                                                                                                                    RunTimeDataStorage.preferenceHandler.remove("delete_corrupted_backups_flag");
                                                                                                                                                                    RunTimeDataStorage.preferenceHandler.remove("backup_compression_mode_id");
                                                                                                                                                                    RunTimeDataStorage.preferenceHandler.remove("app_suspension_flag");
                                                                                                                                                                    RunTimeDataStorage.preferenceHandler.remove("unavailable_features_visibility_flag");
                                                                                                                                                                }

                                                                                                                                                                if (rsfps.isChecked()) {

                                                                                                                                                                    RunTimeDataStorage.preferenceHandler.remove("app_list_order_id");
                                                                                                                                                                    RunTimeDataStorage.preferenceHandler.remove("app_list_filter_id");
                                                                                                                                                                    RunTimeDataStorage.preferenceHandler.remove("app_backup_list_order_id");
                                                                                                                                                                    RunTimeDataStorage.preferenceHandler.remove("app_backup_list_filter_id");
                                                                                                                                                                    RunTimeDataStorage.preferenceHandler.remove("system_settings_backup_list_order_id");
                                                                                                                                                                    RunTimeDataStorage.preferenceHandler.remove("contacts_backup_list_order_id");
                                                                                                                                                                    RunTimeDataStorage.preferenceHandler.remove("messages_backup_list_order_id");
                                                                                                                                                                    RunTimeDataStorage.preferenceHandler.remove("call_log_backup_list_order_id");
                                                                                                                                                                }

                                                                                                                                                                // As in the PIN path, only ccb triggers the wipe of
                                                                                                                                                                // the three shareable directories.
                                                                                                                                                                if (ccb.isChecked()) {

                                                                                                                                                                    FileUtils.wipeDirectory(RunTimeDataStorage.getShareableAPKDir(getApplicationContext()), false);

                                                                                                                                                                    FileUtils.wipeDirectory(RunTimeDataStorage.getShareableExtBundleDir(getApplicationContext()), false);

                                                                                                                                                                    FileUtils.wipeDirectory(RunTimeDataStorage.getShareableFullBundleDir(getApplicationContext()), false);
                                                                                                                                                                }

                                                                                                                                                                // The same eight cache directories as the PIN path
                                                                                                                                                                // and the wipe dialog, wiped on every reset.
                                                                                                                                                                FileUtils.wipeDirectory(RunTimeDataStorage.getCacheTrash(getApplicationContext()), false);

                                                                                                                                                                FileUtils.wipeDirectory(RunTimeDataStorage.getRunTimeAPKCacheDir(getApplicationContext()), false);

                                                                                                                                                                FileUtils.wipeDirectory(RunTimeDataStorage.getRunTimeExtBundleCacheDir(getApplicationContext()), false);

                                                                                                                                                                FileUtils.wipeDirectory(RunTimeDataStorage.getRunTimeFullBundleCacheDir(getApplicationContext()), false);

                                                                                                                                                                FileUtils.wipeDirectory(RunTimeDataStorage.getRunTimeSystemSettingsBackupCacheDir(getApplicationContext()), false);

                                                                                                                                                                FileUtils.wipeDirectory(RunTimeDataStorage.getRunTimeContactsBackupCacheDir(getApplicationContext()), false);

                                                                                                                                                                FileUtils.wipeDirectory(RunTimeDataStorage.getRunTimeMessageBackupCacheDir(getApplicationContext()), false);

                                                                                                                                                                FileUtils.wipeDirectory(RunTimeDataStorage.getRunTimeCallLogBackupCacheDir(getApplicationContext()), false);

                                                                                                                                                                // Posts the restart to the main thread: the task is
                                                                                                                                                                // finished with finishAffinity and LauncherActivity
                                                                                                                                                                // is started, matching the PIN path.
                                                                                                                                                                runOnUiThread(
                                                                                                                                                                        new Runnable() {
                                                                                                                                                                            @Override
                                                                                                                                                                            public void run() {

                                                                                                                                                                                finishAffinity();

                                                                                                                                                                                startActivity(new Intent(GeneralSettingsActivity.this, LauncherActivity.class));
                                                                                                                                                                            }
                                                                                                                                                                        }
                                                                                                                                                                );
                                                                                                                                                            }
                                                                                                                                                        }
                                                                                                                                                );
                                                                                                                            }
                                                                                                                        }
                                                                                                                    }
                                                                                                                ),
                                                                                                    new GeneralDialogButtonData(getString(R.string.cancel_btn_text), null),
                                                                                                    null
                                                                                                  ).create();

                                                // Disables reset as the dialog appears, so that it
                                                // cannot run with no group checked. The checkbox
                                                // listeners enable it from then on.
                                                general_dialog.setOnShowListener(
                                                        new DialogInterface.OnShowListener() {
                                                            @Override
                                                            public void onShow(DialogInterface arg0) {

                                                                ((AlertDialog) arg0).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                                                            }
                                                        }
                                                );

                                                // Shown only after the show listener is attached, so
                                                // the first frame already has the button disabled.
                                                general_dialog.show();
                                            }
                                        }
                                     );
    }

    // Checks direct file access by creating and removing a temporary file in the folder
    private boolean testRawWriteAccess(File possible_backup_folder) {

        boolean isReadable, isWritable;

        // The name is ".data-" followed by the current millisecond count, which keeps a leftover
        // file from an earlier check from matching, since createNewFile returns false for a file
        // that already exists.
        File temp_file_gen = new File(possible_backup_folder, ".data-" + System.currentTimeMillis());

        // Starts false, so any exception, a failed create, or an unreadable or unwritable folder
        // leaves the result false.
        boolean result = false;

        try {

            // Creates the file through java.io, not through the document provider. On a folder the
            // process cannot write to directly, this either returns false or throws, and both give
            // a false result.
            boolean isCreated = temp_file_gen.createNewFile();

            // canRead and canWrite check the folder itself, while isCreated proves that a real
            // write succeeded. All three must be true.
            isReadable = possible_backup_folder.canRead();

            isWritable = possible_backup_folder.canWrite();

            if (isReadable && isWritable && isCreated)
                result = true;

        } catch (Exception e) {
            // The exception is only printed. result stays false, so the caller falls back to
            // storing the content tree URI.
            e.printStackTrace();
        }

        // Runs after both the success and the exception path, so no probe file is left behind. Its
        // return value is ignored, and delete on a file that was never created does nothing.
        temp_file_gen.delete();

        // true only when the probe file was created and the folder reports both readable and
        // writable. onActivityResult uses this to choose between storing a file: URI and storing
        // the tree URI.
        return result;
    }
}
