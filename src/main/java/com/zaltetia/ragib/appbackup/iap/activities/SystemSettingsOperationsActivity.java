/*
 * Lists the system-settings backup archives found in the settings backup folder, sorted by a
 * stored mode, and lets the user create, restore, share, delete, multi-select and search them.
 * Creating a backup uses a root shell to tar three per-user system directories and stores each tar
 * as an entry in a zip, next to metadata entries. Restoring extracts those tar entries back into
 * the same directories, fixes their ownership and labels, and then reboots. The full sorted list
 * lives in the adapter field, and a search swaps in a filtered adapter. The two action-mode fields
 * are non-null while multi-select or search runs, and most handlers do nothing while either one is
 * set.
 */
package com.zaltetia.ragib.appbackup.iap.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.view.ActionMode;
import androidx.documentfile.provider.DocumentFile;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.zaltetia.ragib.appbackup.iap.R;
import com.zaltetia.ragib.appbackup.iap.adapters.SettingsBackupAdapter;
import com.zaltetia.ragib.appbackup.iap.biller.BillingManager;
import com.zaltetia.ragib.appbackup.iap.concurrent.AtomicWorker;
import com.zaltetia.ragib.appbackup.iap.concurrent.BatchWorker;
import com.zaltetia.ragib.appbackup.iap.concurrent.BatchWorkerUnitResult;
import com.zaltetia.ragib.appbackup.iap.dialogs.FileNameEditorDialog;
import com.zaltetia.ragib.appbackup.iap.dialogs.GeneralDialog;
import com.zaltetia.ragib.appbackup.iap.dialogs.GeneralDialogButtonData;
import com.zaltetia.ragib.appbackup.iap.interfaces.DialogButtonCallback;
import com.zaltetia.ragib.appbackup.iap.menus.BottomSheetMenu;
import com.zaltetia.ragib.appbackup.iap.menus.BottomSheetMenuListener;
import com.zaltetia.ragib.appbackup.iap.models.BackupPathExclusionData;
import com.zaltetia.ragib.appbackup.iap.models.FilePermissionInfo;
import com.zaltetia.ragib.appbackup.iap.models.SettingsBackupPackContainer;
import com.zaltetia.ragib.appbackup.iap.models.SettingsBackupPackMetadata;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;
import com.zaltetia.ragib.appbackup.iap.shell.Shell;
import com.zaltetia.ragib.appbackup.iap.tools.AndroidFile;
import com.zaltetia.ragib.appbackup.iap.tools.AndroidZip;
import com.zaltetia.ragib.appbackup.iap.utils._dynamic.AttributeResolver;
import com.zaltetia.ragib.appbackup.iap.utils._static.ShellUtils;
import com.zaltetia.ragib.appbackup.iap.utils._static.StreamUtils;
import com.zaltetia.ragib.appbackup.iap.utils._static.UserUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The adapter field holds the full sorted list and its marked selection, keyed by position.
 * loadBackupList replaces that adapter on each reload, so any selection and search state built on
 * the old adapter is lost.
 */
public class SystemSettingsOperationsActivity extends AppCompatActivity
{
    private BottomSheetMenu bottomSheetMenu;
    /**
     * Holds the most recently shown dialog so onDestroy can dismiss it. Each new dialog overwrites
     * this field, so only the latest one is dismissed.
     */
    private AlertDialog general_dialog;
    private SwipeRefreshLayout refresher;
    /**
     * Non-null only while multi-selection runs. The long-press handler sets it before the mode
     * starts, and onDestroyActionMode sets it back to null.
     */
    private MultiSelectionMode multiSelectActionMode;
    /**
     * Scroll position and top pixel offset of the first visible row, saved when a search starts
     * and restored when it ends.
     */
    private int last_list_pos;
    private int last_top_padding;
    /**
     * Full, unfiltered list adapter. Its marked map drives multi-selection, and the map is indexed
     * by positions in this adapter.
     */
    private SettingsBackupAdapter adapter;
    /**
     * The filtered adapter built by the most recent search keystroke. A single-item delete also
     * removes the item here, so the filtered list shown during a search stays in step.
     */
    private SettingsBackupAdapter last_search_adapter;
    private AttributeResolver attributeResolver;
    private FloatingActionButton new_backup;
    private ListView backup_list;
    private View empty_indicator_view;
    /**
     * One Gson instance, used to write metadata.json and passed to each container so it can parse
     * that file back.
     */
    private Gson parser;
    private PackageManager packageManager;
    /**
     * ActionMode returned for the search bar. It is non-null while searching, and
     * SearchMode.onDestroyActionMode clears it.
     */
    private ActionMode searchActionMode;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Theme id 0 or any unknown value gives the default theme, and ids 1 to 3 pick a fixed
        // theme. Ids 4 to 7 follow the system night flag: a dark style at night and a light style
        // otherwise. For example, id 6 during the day gives BlackWhiteActionBar. setTheme must run
        // before setContentView so the layout inflates with the chosen style.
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
                // Masking uiMode leaves only the night bits. An undefined night state takes the
                // default branch, which matches the day choice.
                switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                {
                    case Configuration.UI_MODE_NIGHT_YES:
                        setTheme(R.style.DarkActionBar);
                        break;
                    case Configuration.UI_MODE_NIGHT_NO:
                        setTheme(R.style.AppThemeActionBar);
                        break;
                    default:
                        setTheme(R.style.AppThemeActionBar);
                }
                break;
            }
            case 5:
            {
                switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                {
                    case Configuration.UI_MODE_NIGHT_YES:
                        setTheme(R.style.DeepDarkActionBar);
                        break;
                    case Configuration.UI_MODE_NIGHT_NO:
                        setTheme(R.style.AppThemeActionBar);
                        break;
                    default:
                        setTheme(R.style.AppThemeActionBar);
                }
                break;
            }
            case 6:
            {
                switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                {
                    case Configuration.UI_MODE_NIGHT_YES:
                        setTheme(R.style.DarkActionBar);
                        break;
                    case Configuration.UI_MODE_NIGHT_NO:
                        setTheme(R.style.BlackWhiteActionBar);
                        break;
                    default:
                        setTheme(R.style.BlackWhiteActionBar);
                }
                break;
            }
            case 7:
            {
                switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                {
                    case Configuration.UI_MODE_NIGHT_YES:
                        setTheme(R.style.DeepDarkActionBar);
                        break;
                    case Configuration.UI_MODE_NIGHT_NO:
                        setTheme(R.style.BlackWhiteActionBar);
                        break;
                    default:
                        setTheme(R.style.BlackWhiteActionBar);
                }
                break;
            }
            default:
                setTheme(R.style.AppThemeActionBar);
        }
        // The layout is inflated only after the theme is set, and initialize then needs the views
        // it creates.
        setContentView(R.layout.activity_system_settings_operations);
        initialize();
    }

    @Override
    protected void onDestroy()
    {
        // Dismissing here keeps an open dialog or bottom sheet from outliving the activity window
        // it was attached to.
        if (general_dialog != null) general_dialog.dismiss();
        if (bottomSheetMenu != null) bottomSheetMenu.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.basic_list_options_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // The search bar runs as a support action mode. searchActionMode keeps the returned mode
        // so other handlers can see that a search is active.
        if (itemId == R.id.id_search_list)
        {
            searchActionMode = startSupportActionMode(new SearchMode());
        }
        else if (itemId == R.id.id_sort_list)
        {
            // Builds the sort dialog from two radio groups, one for the property (name, size or
            // time) and one for the order. Their combination is folded into a single mode number.
            @SuppressLint("InflateParams") View view = getLayoutInflater().inflate(R.layout.sort_dlg_layout, null);
            RadioGroup property_group = view.findViewById(R.id.property_group);
            RadioGroup order_group = view.findViewById(R.id.order_group);
            RadioButton sort_by_name_rb = view.findViewById(R.id.rb1);
            RadioButton sort_by_size_rb = view.findViewById(R.id.rb2);
            RadioButton sort_by_time_rb = view.findViewById(R.id.rb3);
            RadioButton ascending_rb = view.findViewById(R.id.order_asc);
            RadioButton descending_rb = view.findViewById(R.id.order_desc);

            // The third property button is relabelled as backup time, because mode 5/6 sorts by
            // the timestamp stored in each backup.
            sort_by_time_rb.setText(R.string.backup_time_str);

            // Mode codes: name ascending 1, name descending 2, size 3/4, time 5/6. The value sits
            // in a one-element array so the anonymous listeners below can write to it.
            final int[] mode = {0};
            // The stored order id defaults to 1. Any value outside 1 to 6 falls through to the
            // case-1 selection, so the dialog opens on name ascending.
            switch (RunTimeDataStorage.preferenceHandler.getInt("system_settings_backup_list_order_id", 1, false))
            {
                case 1:
                default:
                    property_group.check(R.id.rb1);
                    order_group.check(R.id.order_asc);
                    mode[0] = 1;
                    break;
                case 2:
                    property_group.check(R.id.rb1);
                    order_group.check(R.id.order_desc);
                    mode[0] = 2;
                    break;
                case 3:
                    property_group.check(R.id.rb2);
                    order_group.check(R.id.order_asc);
                    mode[0] = 3;
                    break;
                case 4:
                    property_group.check(R.id.rb2);
                    order_group.check(R.id.order_desc);
                    mode[0] = 4;
                    break;
                case 5:
                    property_group.check(R.id.rb3);
                    order_group.check(R.id.order_asc);
                    mode[0] = 5;
                    break;
                case 6:
                    property_group.check(R.id.rb3);
                    order_group.check(R.id.order_desc);
                    mode[0] = 6;
            }


            // When the property changes, the mode is recomputed from the order button that is
            // currently checked. For example, choosing rb2 while order_desc is checked gives mode
            // 4.
            property_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId)
                {
                    int order_group_id = order_group.getCheckedRadioButtonId();
                    if (checkedId == R.id.rb1)
                        mode[0] = (order_group_id == R.id.order_asc) ? 1 : 2;
                    else if (checkedId == R.id.rb2)
                        mode[0] = (order_group_id == R.id.order_asc) ? 3 : 4;
                    else if (checkedId == R.id.rb3)
                        mode[0] = (order_group_id == R.id.order_asc) ? 5 : 6;
                }
            });

            // Mirrors the property listener. A new order choice is combined with the property
            // button that is currently checked.
            order_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId)
                {
                    int property_group_id = property_group.getCheckedRadioButtonId();
                    if (property_group_id == R.id.rb1)
                        mode[0] = (checkedId == R.id.order_asc) ? 1 : 2;
                    else if (property_group_id == R.id.rb2)
                        mode[0] = (checkedId == R.id.order_asc) ? 3 : 4;
                    else if (property_group_id == R.id.rb3)
                        mode[0] = (checkedId == R.id.order_asc) ? 5 : 6;
                }
            });

            general_dialog = new GeneralDialog(this, getString(R.string.SORT_BY_STR_Backup), view, null, true
                    , new GeneralDialogButtonData(getString(R.string.APPLY_STR), new DialogButtonCallback()
            {
                @Override
                public void onButtonAction()
                {
                    // The preference is saved and the list reloaded only when the mode differs
                    // from the stored one, so Apply with no change does no reload. Cancel has no
                    // callback and just closes the dialog.
                    if (RunTimeDataStorage.preferenceHandler.getInt("system_settings_backup_list_order_id", 1, false) != mode[0])
                    {
                        RunTimeDataStorage.preferenceHandler.putInt("system_settings_backup_list_order_id", mode[0]);
                        loadBackupList(RunTimeDataStorage.preferenceHandler.getInt("system_settings_backup_list_order_id", 1, false));
                    }
                }
            }), new GeneralDialogButtonData(getString(R.string.cancel_btn_text), null), null).show();
        }
        // Returns true for every menu item, including ids neither branch handles.
        return true;
    }

    /**
     * Order matters. Activity data comes first because later steps use parser and
     * attributeResolver. Views are then found and wired, and only after that is the list loaded
     * into them.
     */
    private void initialize()
    {
        initializeActivityData();
        initializeUIComponents();
        initializeUIComponentsData();
    }

    private void initializeActivityData()
    {
        parser = new Gson();
        packageManager = getPackageManager();
        attributeResolver = new AttributeResolver(this);
    }

    private void initializeUIComponents()
    {
        new_backup = findViewById(R.id.new_backup);
        backup_list = findViewById(R.id.backup_list);
        empty_indicator_view = findViewById(R.id.empty_indicator_view);
        refresher = findViewById(R.id.refresher);

        new_backup.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Ignored while multi-select or search is active, so a new backup cannot start
                // under either mode.
                if (multiSelectActionMode != null || searchActionMode != null) return;
                // Root is required because the backup tars directories under /data/system* through
                // su.
                if (Shell.SU.available())
                {
                    // One timestamp feeds both the default file name (sys_settings_ followed by
                    // the millisecond count) and the metadata time, so a name left unchanged
                    // matches the stored backup time.
                    long stamp = System.currentTimeMillis();
                    String default_name = String.format("sys_settings_%s", stamp);
                    FileNameEditorDialog fileNameEditorDialog = new FileNameEditorDialog(SystemSettingsOperationsActivity.this);
                    fileNameEditorDialog.show(default_name, "zip", null, null, new FileNameEditorDialog.NameFinalizedListener()
                    {
                        @Override
                        public void onNameFinalized(String name)
                        {
                            @SuppressLint("InflateParams") View progress_dlg_layout = getLayoutInflater().inflate(R.layout.backup_indeterminate_progress_dlg_layout, null);
                            ImageView backup_type_icon = progress_dlg_layout.findViewById(R.id.backup_type_icon);
                            backup_type_icon.setImageDrawable(AppCompatResources.getDrawable(SystemSettingsOperationsActivity.this, R.drawable.system_gear_icon));
                            // doWork creates the archive and posts every UI change through
                            // runOnUiThread. A failure shows a toast instead of propagating.
                            AtomicWorker.AtomicWorkerInterface atomicWorkerInterface = new AtomicWorker.AtomicWorkerInterface()
                            {
                                @Override
                                public void doWork()
                                {
                                    try
                                    {
                                        backupSystemSettings(stamp, name);
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                        runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                Toast.makeText(SystemSettingsOperationsActivity.this, R.string.Backup_Failed, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                    finally
                                    {
                                        // The list is reloaded in the finally block, after success
                                        // or failure, so it shows whatever archive now exists in
                                        // the folder.
                                        runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                loadBackupList(RunTimeDataStorage.preferenceHandler.getInt("system_settings_backup_list_order_id", 1, false));
                                            }
                                        });
                                    }
                                }
                            };
                            new AtomicWorker(SystemSettingsOperationsActivity.this, progress_dlg_layout).run(atomicWorkerInterface);
                        }
                    });
                }
                else Toast.makeText(SystemSettingsOperationsActivity.this, R.string.root_required_str, Toast.LENGTH_SHORT).show();
            }
        });

        backup_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // In multi-select a tap toggles the mark. An unmarked row is deleted from the map
                // rather than stored as false, so marked.size() equals the number of selected
                // rows, which updateActionModeUi relies on.
                if (multiSelectActionMode != null)
                {
                    if (adapter.marked.get(position)) adapter.marked.delete(position);
                    else adapter.marked.put(position, true);
                    adapter.notifyDataSetChanged();
                    multiSelectActionMode.updateActionModeUi(false, false);
                }
                else
                {
                    // The adapter currently on the list is read here, which during a search is the
                    // filtered one. This makes position refer to the row the user actually tapped.
                    SettingsBackupAdapter current_adapter = (SettingsBackupAdapter) backup_list.getAdapter();
                    final SettingsBackupPackContainer container = current_adapter.getItem(position);
                    if (container == null)
                    {
                        Toast.makeText(SystemSettingsOperationsActivity.this, R.string.something_wrong_retry, Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        // Opens the per-backup context menu. Each branch of the listener acts on
                        // the container captured from the tapped row.
                        bottomSheetMenu = new BottomSheetMenu(SystemSettingsOperationsActivity.this, new BottomSheetMenuListener()
                        {
                            @Override
                            public void onMenuItemSelected(MenuItem menuItem)
                            {
                                int _id = menuItem.getItemId();
                                // Restore path: needs root, then a warning confirmation, and it
                                // ends with a device reboot.
                                if (_id == R.id.ssbcmi1)
                                {
                                    if (Shell.SU.available())
                                    {
                                        general_dialog = new GeneralDialog(SystemSettingsOperationsActivity.this, getString(R.string.warning_str), Html.fromHtml(String.format("<b>%s</b><br><br><font color=\"#CC0000\"><small>%s<br><br><b>%s</b></small></font>", getString(R.string.settings_restore_warning_p1), getString(R.string.settings_restore_warning_str), getString(R.string.device_will_reboot_after_this_operation_str))), null, true, new GeneralDialogButtonData(getString(R.string.restore_str), new DialogButtonCallback()
                                        {
                                            @Override
                                            public void onButtonAction()
                                            {
                                                // Archives whose container version is below 2 are
                                                // refused. Backups made by backupSystemSettingsV3
                                                // record version 3 in their metadata.
                                                if (container.getContainerVersion() < 2)
                                                {
                                                    String error_dialog_msg = getString(R.string.non_supported_backup_file_restore_warning);
                                                    general_dialog = new GeneralDialog(SystemSettingsOperationsActivity.this, getString(R.string.err_str), error_dialog_msg, null, true, new GeneralDialogButtonData(getString(R.string.close), null), null, null).show();
                                                }
                                                else
                                                {
                                                    @SuppressLint("InflateParams") View progressDlgLayout = getLayoutInflater().inflate(R.layout.backup_indeterminate_progress_dlg_layout, null);
                                                    ImageView backup_type_icon = progressDlgLayout.findViewById(R.id.backup_type_icon);
                                                    backup_type_icon.setImageDrawable(AppCompatResources.getDrawable(SystemSettingsOperationsActivity.this, R.drawable.system_gear_icon));
                                                    AtomicWorker.AtomicWorkerInterface atomicWorkerInterface = new AtomicWorker.AtomicWorkerInterface()
                                                    {
                                                        @Override
                                                        public void doWork()
                                                        {
                                                            try
                                                            {
                                                                AndroidZip backup = new AndroidZip(getApplicationContext(), container.getSrc(), 1024);

                                                                // Each of the three components is restored only when
                                                                // its zip entry exists. The order is general, then
                                                                // de, then ce, each into the directory for the
                                                                // current user id.
                                                                String general_restore_path = String.format("/data/system/users/%s", UserUtils.getCurrentUserId(getApplicationContext()));
                                                                ZipEntry general_restore_entry = backup.getEntry("content/general");
                                                                if (general_restore_entry != null)
                                                                {
                                                                    // These owner and group values are used only when
                                                                    // the target directory's info cannot be read.
                                                                    // Otherwise the existing directory's owner and group
                                                                    // are copied, so the chown after extraction keeps
                                                                    // them.
                                                                    int uid = 1000;
                                                                    int gid = uid;
                                                                    FilePermissionInfo general_restore_path_perms = ShellUtils.getFileInfo(null, general_restore_path, true);
                                                                    if (general_restore_path_perms != null)
                                                                    {
                                                                        uid = general_restore_path_perms.getOwnerInt();
                                                                        gid = general_restore_path_perms.getGroupInt();
                                                                    }
                                                                    // An empty exclusion array means the whole tar is
                                                                    // extracted, and no -X option is added to the tar
                                                                    // command.
                                                                    restoreTarBackupComponent(getApplicationContext(), backup, general_restore_entry, new BackupPathExclusionData[]{}, new File(general_restore_path), RunTimeDataStorage.getRunTimeSystemSettingsBackupCacheDir(getApplicationContext()), uid, gid);
                                                                }

                                                                String de_restore_path = String.format("/data/system_de/%s", UserUtils.getCurrentUserId(getApplicationContext()));
                                                                ZipEntry de_restore_entry = backup.getEntry("content/de");
                                                                if (de_restore_entry != null)
                                                                {
                                                                    int uid = 1000;
                                                                    int gid = uid;
                                                                    FilePermissionInfo de_restore_path_perms = ShellUtils.getFileInfo(null, de_restore_path, true);
                                                                    if (de_restore_path_perms != null)
                                                                    {
                                                                        uid = de_restore_path_perms.getOwnerInt();
                                                                        gid = de_restore_path_perms.getGroupInt();
                                                                    }
                                                                    restoreTarBackupComponent(getApplicationContext(), backup, de_restore_entry, new BackupPathExclusionData[]{}, new File(de_restore_path), RunTimeDataStorage.getRunTimeSystemSettingsBackupCacheDir(getApplicationContext()), uid, gid);
                                                                }

                                                                String ce_restore_path = String.format("/data/system_ce/%s", UserUtils.getCurrentUserId(getApplicationContext()));
                                                                ZipEntry ce_restore_entry = backup.getEntry("content/ce");
                                                                if (ce_restore_entry != null)
                                                                {
                                                                    int uid = 1000;
                                                                    int gid = uid;
                                                                    FilePermissionInfo ce_restore_path_perms = ShellUtils.getFileInfo(null, ce_restore_path, true);
                                                                    if (ce_restore_path_perms != null)
                                                                    {
                                                                        uid = ce_restore_path_perms.getOwnerInt();
                                                                        gid = ce_restore_path_perms.getGroupInt();
                                                                    }
                                                                    restoreTarBackupComponent(getApplicationContext(), backup, ce_restore_entry, new BackupPathExclusionData[]{}, new File(ce_restore_path), RunTimeDataStorage.getRunTimeSystemSettingsBackupCacheDir(getApplicationContext()), uid, gid);
                                                                }
                                                                // The reboot is reached whenever nothing here
                                                                // throws. restoreTarBackupComponent catches its own
                                                                // errors, so a component that failed inside it does
                                                                // not stop the reboot.
                                                                Shell.SU.run("reboot");
                                                            }
                                                            catch (Exception e)
                                                            {
                                                                e.printStackTrace();
                                                                runOnUiThread(new Runnable()
                                                                {
                                                                    @Override
                                                                    public void run()
                                                                    {
                                                                        Toast.makeText(SystemSettingsOperationsActivity.this, R.string.restore_failed_str, Toast.LENGTH_SHORT).show();
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    };
                                                    new AtomicWorker(SystemSettingsOperationsActivity.this, progressDlgLayout).run(atomicWorkerInterface);
                                                }
                                            }
                                        }), new GeneralDialogButtonData(getString(R.string.cancel_btn_text), null), null).show();
                                    }
                                    else
                                    {
                                        Toast.makeText(SystemSettingsOperationsActivity.this, R.string.root_required_str, Toast.LENGTH_SHORT).show();
                                    }
                                }
                                else if (_id == R.id.ssbcmi2) sendSingleBackupFile(container.getSrc().getUri(), null, "*/*", getString(R.string.Share_Using), getString(R.string.no_sharable_medium_available));
                                else if (_id == R.id.ssbcmi31) sendSingleBackupFile(container.getSrc().getUri(), "com.google.android.apps.docs", "*/*", null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_gdrive)));
                                else if (_id == R.id.ssbcmi32) sendSingleBackupFile(container.getSrc().getUri(), "com.dropbox.android", "*/*", null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_dropbox)));
                                else if (_id == R.id.ssbcmi33) sendSingleBackupFile(container.getSrc().getUri(), "com.microsoft.skydrive", "*/*", null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_onedrive)));
                                else if (_id == R.id.ssbcmi34) sendSingleBackupFile(container.getSrc().getUri(), "mega.privacy.android.app", "*/*", null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_mega)));
                                else if (_id == R.id.ssbcmi35) sendSingleBackupFile(container.getSrc().getUri(), "ru.yandex.disk", "*/*", null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_yandex)));
                                else if (_id == R.id.ssbcmi36) sendSingleBackupFile(container.getSrc().getUri(), null, "*/*", getString(R.string.select_a_cloud_service), getString(R.string.cloud_services_unavailable));
                                else if (_id == R.id.ssbcmi4)
                                {
                                    // Single delete after confirmation. The file is removed
                                    // directly, with no worker or progress dialog.
                                    general_dialog = new GeneralDialog(SystemSettingsOperationsActivity.this, getString(R.string.warning_str), getString(R.string.sure_to_continue_prompt), null, true, new GeneralDialogButtonData(getString(R.string.yes_str), new DialogButtonCallback()
                                    {
                                        @Override
                                        public void onButtonAction()
                                        {
                                            // The row is removed from the full adapter, and from
                                            // the last search adapter if one exists, only when the
                                            // file delete succeeds. A failed delete leaves both
                                            // lists unchanged.
                                            if (!container.getSrc().delete())
                                            {
                                                Toast.makeText(SystemSettingsOperationsActivity.this, R.string.delete_failed, Toast.LENGTH_SHORT).show();
                                            }
                                            else
                                            {
                                                adapter.remove(container);
                                                adapter.notifyDataSetChanged();
                                                if (last_search_adapter != null)
                                                {
                                                    last_search_adapter.remove(container);
                                                    last_search_adapter.notifyDataSetChanged();
                                                }
                                            }
                                        }
                                    }), new GeneralDialogButtonData(getString(R.string.cancel_btn_text), null), null).show();
                                }
                            }
                        }, null, null, null, R.menu.general_zip_backup_package_context_menu, attributeResolver.getColor(R.attr.list_bg_color), 0, attributeResolver.getColor(R.attr.primary_text_color), attributeResolver.getColor(R.attr.secondary_text_color), attributeResolver.getColor(R.attr.accent_color_ref), attributeResolver.getColor(R.attr.accent_color_ref));
                        bottomSheetMenu.show();
                    }
                }
            }
        });


        backup_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Long-press is ignored while either mode is active, and it also needs
                // BillingManager.checkLicence to pass.
                if (multiSelectActionMode != null || searchActionMode != null) return true;
                if (!BillingManager.checkLicence(SystemSettingsOperationsActivity.this, false))
                {
                    return true;
                }
                // The pressed row is marked before the mode starts, so the first
                // updateActionModeUi call in onCreateActionMode already counts it. For example,
                // the title reads "1" plus the singular item text.
                adapter.marked.put(position, true);
                adapter.notifyDataSetChanged();
                // The field is assigned inside the call, so it is already set before any callback
                // of the new mode can check it.
                startSupportActionMode(multiSelectActionMode = new MultiSelectionMode());
                return true;
            }
        });

        refresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // The swipe spinner is stopped at once, because loadBackupList shows its own
                // progress layout. A swipe during either mode only stops the spinner.
                refresher.setRefreshing(false);
                if (multiSelectActionMode != null || searchActionMode != null) return;
                loadBackupList(RunTimeDataStorage.preferenceHandler.getInt("system_settings_backup_list_order_id", 1, false));
            }
        });
    }

    private void initializeUIComponentsData()
    {
        // Sets the refresh spinner to the theme's accent color, then loads the list using the
        // stored sort mode.
        refresher.setColorSchemeColors(attributeResolver.getColor(R.attr.accent_color_ref));
        loadBackupList(RunTimeDataStorage.preferenceHandler.getInt("system_settings_backup_list_order_id", 1, false));
    }

    /**
     * Hides the list, reads and sorts the backups, builds a fresh adapter and shows it. The new
     * adapter starts with no marks, so any selection is dropped. The mode uses the same 1 to 6
     * codes as the sort dialog.
     */
    private void loadBackupList(final int mode)
    {
        AtomicWorker.AtomicWorkerInterface atomicWorkerInterface = new AtomicWorker.AtomicWorkerInterface()
        {
            @Override
            public void doWork()
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The empty indicator and the list are both hidden first, so neither the
                        // old rows nor the "empty" view shows while loading.
                        View _empty_indicator_view = backup_list.getEmptyView();
                        if (_empty_indicator_view != null && _empty_indicator_view.getVisibility() == View.VISIBLE)
                            _empty_indicator_view.setVisibility(View.INVISIBLE);
                        backup_list.setVisibility(View.INVISIBLE);
                    }
                });

                // Reading the folder and parsing every archive happens inside doWork, apart from
                // the UI updates posted around it.
                List<SettingsBackupPackContainer> backups = loadSystemSettingsBackupList(getApplicationContext(), parser);

                // The comparator switches on the mode for every comparison. For example, mode 4
                // compares node2's length with node1's, so larger archives come first. Unknown
                // modes sort by name ascending.
                Collections.sort(backups, new Comparator<SettingsBackupPackContainer>()
                {
                    @Override
                    public int compare(SettingsBackupPackContainer node1, SettingsBackupPackContainer node2)
                    {
                        switch (mode)
                        {
                            case 1:
                                // Case-insensitive name order, so "Alpha.zip" and "alpha.zip"
                                // compare as equal.
                                return node1.getSrc().getName().compareToIgnoreCase(node2.getSrc().getName());
                            case 2:
                                return node2.getSrc().getName().compareToIgnoreCase(node1.getSrc().getName());
                            case 3:
                                return Long.compare(node1.getSrc().length(), node2.getSrc().length());
                            case 4:
                                return Long.compare(node2.getSrc().length(), node1.getSrc().length());
                            case 5:
                                return Long.compare(node1.getTimeStamp(), node2.getTimeStamp());
                            case 6:
                                return Long.compare(node2.getTimeStamp(), node1.getTimeStamp());
                            default:
                                return node1.getSrc().getName().compareToIgnoreCase(node2.getSrc().getName());
                        }
                    }
                });

                // The adapter field is replaced before the UI update is posted. The null third
                // argument is the search filter, and only SearchMode passes a non-null filter.
                adapter = new SettingsBackupAdapter(SystemSettingsOperationsActivity.this, backups, null);
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Setting the empty view lets the ListView show the indicator by itself
                        // whenever the adapter has no rows.
                        backup_list.setEmptyView(empty_indicator_view);
                        backup_list.setVisibility(View.VISIBLE);
                        backup_list.setAdapter(adapter);
                    }
                });
            }
        };
        new AtomicWorker(SystemSettingsOperationsActivity.this, R.layout.atomic_worker_progress_layout, false, true).run(atomicWorkerInterface);
    }

    /**
     * Builds the list of backups from the settings backup folder. The plain directory is used when
     * set, and the document-tree folder only when the directory is null. If both are null, the
     * returned list is empty.
     */
    public static List<SettingsBackupPackContainer> loadSystemSettingsBackupList(Context context, Gson parser)
    {
        RunTimeDataStorage.preferenceHandler.getBoolean("delete_corrupted_backups_flag", true, false);
        List<SettingsBackupPackContainer> backups = new ArrayList<>(0);
        if (RunTimeDataStorage.system_settings_backup_dir != null)
        {
            // listFiles returns null when the directory cannot be read, which is treated as no
            // backups.
            File[] bc_nodes = RunTimeDataStorage.system_settings_backup_dir.listFiles();
            if (bc_nodes != null)
            {
                for (File bc_node1 : bc_nodes)
                {
                    AndroidFile bc_node;
                    try
                    {
                        // Entries that cannot be opened, are not plain files, or fail to parse are
                        // skipped, with the stack trace printed. One bad archive does not stop the
                        // scan.
                        bc_node = new AndroidFile(context, bc_node1, "rw");
                    }
                    catch (Exception err)
                    {
                        err.printStackTrace();
                        continue;
                    }
                    if (!bc_node.isFile()) continue;
                    SettingsBackupPackContainer container;
                    try
                    {
                        container = new SettingsBackupPackContainer(context, parser, bc_node);
                    }
                    catch (Exception err)
                    {
                        err.printStackTrace();
                        continue;
                    }
                    // Only containers that report a valid package are listed. Other files in the
                    // folder are ignored without an error.
                    if (container.isValidPackage()) backups.add(container);
                }
            }
        }
        else
        {
            if (RunTimeDataStorage.system_settings_backup_doc_dir != null)
            {
                // Same filtering as the file branch, applied to document-tree children wrapped as
                // AndroidFile.
                DocumentFile[] bc_nodes = RunTimeDataStorage.system_settings_backup_doc_dir.listFiles();
                if (bc_nodes != null)
                {
                    for (DocumentFile bc_node : bc_nodes)
                    {
                        AndroidFile _bc_node;
                        try
                        {
                            _bc_node = new AndroidFile(context, bc_node, "rw", false);
                        }
                        catch (Exception err)
                        {
                            err.printStackTrace();
                            continue;
                        }
                        if (!_bc_node.isFile()) continue;
                        SettingsBackupPackContainer container;
                        try
                        {
                            container = new SettingsBackupPackContainer(context, parser, _bc_node);
                        }
                        catch (Exception err)
                        {
                            err.printStackTrace();
                            continue;
                        }
                        if (container.isValidPackage()) backups.add(container);
                    }
                }
            }
        }
        return backups;
    }

    /**
     * Single entry point for creating a backup. It currently writes the version 3 layout.
     */
    private void backupSystemSettings(long timeStamp, String file_name) throws Exception
    {
        backupSystemSettingsV3(timeStamp, file_name);
    }

    /**
     * Writes the zip archive: a validation-key entry, metadata.json, then one tar entry for each
     * of the three per-user system directories. The zip stream is closed in finally even when a
     * step throws.
     */
    private void backupSystemSettingsV3(long timeStamp, String file_name) throws Exception
    {
        OutputStream out;
        // When the plain backup root is set, the archive is written as a java.io file in the
        // settings backup directory. Otherwise a new zip document is created in the document-tree
        // folder and opened through the content resolver.
        if (RunTimeDataStorage.backup_dir != null)
        {
            out = new BufferedOutputStream(new FileOutputStream(new File(RunTimeDataStorage.system_settings_backup_dir, file_name)));
        }
        else out = new BufferedOutputStream(getContentResolver().openOutputStream(RunTimeDataStorage.system_settings_backup_doc_dir.createFile("application/zip", file_name).getUri()));
        // ZipOutputStream.close also closes the buffered stream and the file or document stream
        // underneath it.
        final ZipOutputStream _out = new ZipOutputStream(out);
        try
        {
            // Mode 1 uses the default deflate level and mode 2 the best level. Mode 0 or any other
            // value uses level 0, so entries are stored uncompressed.
            int compression_mode = RunTimeDataStorage.preferenceHandler.getInt("backup_compression_mode_id", 0, false);
            switch (compression_mode)
            {
                case 1:
                    _out.setLevel(Deflater.DEFAULT_COMPRESSION);
                    break;
                case 2:
                    _out.setLevel(Deflater.BEST_COMPRESSION);
                    break;
                default:
                    _out.setLevel(Deflater.NO_COMPRESSION);
            }

            // writing the metadata
            StreamUtils.writeZipEntry(_out, "metadata/appbackup_system_settings_backup_file_validation_key_1503050", "appbackup_system_settings_backup_file_validation_key_1503050:3".getBytes());
            // Records container version 3, the running SDK level and the backup time. Restore
            // checks this version and needs at least 2.
            SettingsBackupPackMetadata metadata = new SettingsBackupPackMetadata(3, Build.VERSION.SDK_INT, timeStamp, null, null, null);
            StreamUtils.writeZipEntry(_out, "metadata/metadata.json", parser.toJson(metadata).getBytes());

            // The entry names content/general, content/ce and content/de are what restore looks
            // up. The writing order here does not have to match the restore order.
            String appBase = String.format("/data/system/users/%s", UserUtils.getCurrentUserId(getApplicationContext()));
            // Empty exclusion and extension arrays mean every entry in the directory is tarred.
            // canUseRoot is true because these directories need su access.
            backupTarDataComponentToZipStream(getApplicationContext(), new File(appBase), new BackupPathExclusionData[]{}, new String[]{}, _out, "content/general", RunTimeDataStorage.getRunTimeSystemSettingsBackupCacheDir(getApplicationContext()), true);

            appBase = String.format("/data/system_ce/%s", UserUtils.getCurrentUserId(getApplicationContext()));
            backupTarDataComponentToZipStream(getApplicationContext(), new File(appBase), new BackupPathExclusionData[]{}, new String[]{}, _out, "content/ce", RunTimeDataStorage.getRunTimeSystemSettingsBackupCacheDir(getApplicationContext()), true);

            appBase = String.format("/data/system_de/%s", UserUtils.getCurrentUserId(getApplicationContext()));
            backupTarDataComponentToZipStream(getApplicationContext(), new File(appBase), new BackupPathExclusionData[]{}, new String[]{}, _out, "content/de", RunTimeDataStorage.getRunTimeSystemSettingsBackupCacheDir(getApplicationContext()), true);
        }
        finally
        {
            _out.close();
        }
    }

    /**
     * Tars the accepted entries of compInfo through a root shell and stores the tar as the zip
     * entry componentName. The entry list and exclude patterns are passed to tar as temporary list
     * files in runTimeBackupUtilsDir. All errors are caught and printed, so a failed component
     * just leaves its entry out. The three temp files are deleted in finally.
     */
    private void backupTarDataComponentToZipStream(Context context, File compInfo, BackupPathExclusionData[] exclusionsPaths, String[] exts, ZipOutputStream zipOutputStream, String componentName, File runTimeBackupUtilsDir, boolean canUseRoot)
    {
        File tarFile = null;
        File tarToUse = null;
        File excludeToUse = null;
        try
        {
            // A missing directory adds nothing to the zip, and restore then skips that component.
            if (ShellUtils.dirExists(null, compInfo.getAbsolutePath(), canUseRoot))
            {
                Map<String, FilePermissionInfo> appBaseChlidrenInfo = ShellUtils.getDirectoryComponentsInfoMap(null, compInfo.getAbsolutePath(), null, 1, false, canUseRoot);
                List<FilePermissionInfo> files_accepted_for_backup = new ArrayList<>(0);

                for (Map.Entry<String, FilePermissionInfo> entry1 : appBaseChlidrenInfo.entrySet())
                {
                    FilePermissionInfo appBaseChlidInfo1 = entry1.getValue();
                    boolean excluded = false;
                    // An exclusion is strict when the file name must equal its data exactly, and
                    // non-strict when the data may appear anywhere in the name. For example,
                    // non-strict "cache" drops both "cache" and "code_cache". Null exclusions are
                    // skipped.
                    for (int k = 0; k < exclusionsPaths.length; k++)
                    {
                        if (exclusionsPaths[k] == null) continue;
                        if (exclusionsPaths[k].isStrict())
                        {
                            if (appBaseChlidInfo1.getFileName().equals(exclusionsPaths[k].getData()))
                            {
                                excluded = true;
                                break;
                            }
                        }
                        else
                        {
                            if (appBaseChlidInfo1.getFileName().contains(exclusionsPaths[k].getData()))
                            {
                                excluded = true;
                                break;
                            }
                        }
                    }
                    if (!excluded) files_accepted_for_backup.add(appBaseChlidInfo1);
                }

                // When nothing is left after exclusions, no tar runs and no entry is written.
                if (files_accepted_for_backup.size() > 0)
                {
                    List<String> data_files_list = new ArrayList<>(0);
                    List<String> exclude_files_list = new ArrayList<>(0);

                    for (int i = 0; i < files_accepted_for_backup.size(); i++)
                    {
                        data_files_list.add(files_accepted_for_backup.get(i).getFileName());
                    }

                    // Each non-null exts value becomes one line in the exclude file that tar reads
                    // with -X. Null values are dropped.
                    for (int i = 0; i < exts.length; i++)
                    {
                        if (exts[i] != null) exclude_files_list.add(exts[i]);
                    }

                    if (data_files_list.size() > 0)
                    {

                        // The list file is named by System.nanoTime() inside the runtime cache
                        // directory, next to the exclude and tar files created below.
                        tarToUse = new File(runTimeBackupUtilsDir, "" + System.nanoTime());
                        {
                            // writing the list of data files to tar
                            StringBuilder _data_files_list = new StringBuilder(0);
                            // One name per line, the format tar reads with -T. For example, two
                            // accepted files give "a\nb\n".
                            for (int i = 0; i < data_files_list.size(); i++)
                            {
                                _data_files_list.append(data_files_list.get(i));
                                _data_files_list.append("\n");
                            }
                            StreamUtils.writeToFile(tarToUse, _data_files_list.toString().getBytes(), false);

                            excludeToUse = new File(runTimeBackupUtilsDir, "" + System.nanoTime());
                            // creating tar exclude list
                            {
                                StringBuilder exclude_files_list_str = new StringBuilder(0);
                                for (int i = 0; i < exclude_files_list.size(); i++)
                                {
                                    exclude_files_list_str.append(exclude_files_list.get(i));
                                    exclude_files_list_str.append("\n");
                                }

                                StreamUtils.writeToFile(excludeToUse, exclude_files_list_str.toString().getBytes(), false);
                                tarFile = new File(runTimeBackupUtilsDir, "" + System.nanoTime());
                                // tarFile is created empty before tar runs, so the cleanup finds
                                // a file even when tar writes nothing.
                                StreamUtils.writeToFile(tarFile, "".getBytes(), false);

                                // With -C, the paths in the tar are relative to compInfo, so
                                // restore can extract them under any directory. With no exclude
                                // patterns the -X part is left out, giving: tar c -f '<tar>' -C
                                // '<dir>' -T '<list>'.
                                String cmd5 = String.format("tar c %s %s %s%s",
                                        "-f '" + tarFile.getAbsolutePath() + "'",
                                        "-C '" + compInfo.getAbsolutePath() + "'",
                                        (data_files_list.size() > 0) ? "-T '" + tarToUse.getAbsolutePath() + "' " : "",
                                        (exclude_files_list.size() > 0) ? "-X '" + excludeToUse.getAbsolutePath() + "'" : "");

                                // A failed tar leaves the entry out, so restore leaves that
                                // directory untouched instead of emptying it for an empty tar.
                                // The entry is written under componentName, for example
                                // "content/ce". These are the names restore looks up.
                                if (Shell.SU.run(cmd5).isSuccessful())
                                    StreamUtils.writeZipEntry(zipOutputStream, componentName, tarFile, null, tarFile.length(), false);
                            }
                        }

                    }
                }
            }
        }
        catch (Exception err)
        {
            err.printStackTrace();
        }
        finally
        {
            // Temporary files are removed whether tar succeeded, failed or was never run. Null
            // checks cover an early exit before they were created.
            if (tarFile != null) tarFile.delete();
            if (tarToUse != null) tarToUse.delete();
            if (excludeToUse != null) excludeToUse.delete();
        }
    }

    /**
     * Extracts zipEntry to a temporary tar file and makes sure restorePath exists. It then unpacks
     * the tar there as root, sets the owner and group to uid:gid, relabels the files, and deletes
     * symlinks whose targets are missing. Errors are caught and printed, and both temporary files
     * are deleted in finally.
     */
    public void restoreTarBackupComponent(Context context, AndroidZip _backup, ZipEntry zipEntry, BackupPathExclusionData[] exclusions, File restorePath, File runtime_file_backup_utils_dir, int uid, int gid)
    {
        File exclude_file = new File(runtime_file_backup_utils_dir, "" + System.nanoTime());
        File tarFile = new File(runtime_file_backup_utils_dir, "" + System.nanoTime());
        try
        {
            // Nothing else runs unless the entry extracts to the temp file and that file exists
            // afterwards.
            if (StreamUtils.extractEntry(context, _backup, zipEntry.getName(), tarFile, false))
            {
                if (tarFile.exists())
                {
                    // Result 1 clears the directory's current contents before extraction. Result 2
                    // proceeds without clearing. Any other result skips this component entirely.
                    int ret = ShellUtils.createDirIfNotExist(null, restorePath.getAbsolutePath(), true);
                    boolean dest_ready = false;
                    if (ret == 1)
                    {
                        ShellUtils.removeFiles(null, restorePath.getAbsolutePath(), false, true);
                        dest_ready = true;
                    }
                    else if (ret == 2)
                    {
                        dest_ready = true;
                    }
                    if (dest_ready)
                    {
                        // Every non-null exclusion's data is written one per line as a tar -X
                        // pattern, whatever its strict flag. The -X option is added only when the
                        // list is non-empty.
                        StringBuilder exclusionList = new StringBuilder(0);
                        for (int i = 0; i < exclusions.length; i++)
                        {
                            if (exclusions[i] == null) continue;
                            exclusionList.append(exclusions[i].getData());
                            exclusionList.append("\n");
                        }
                        StreamUtils.writeToFile(exclude_file, exclusionList.toString().getBytes(), false);

                        // Extraction does not keep the archived owners or permissions. Ownership
                        // is set afterwards by cmd7, so the restored tree matches the target
                        // directory's owner.
                        String cmd6 = String.format
                                (
                                        "tar x -o %s %s%s --numeric-owner --no-same-permissions",
                                        "-f '" + tarFile.getAbsolutePath() + "'",
                                        "-C '" + restorePath.getAbsolutePath() + "'",
                                        (exclusionList.length() > 0) ? " -X '" + exclude_file.getAbsolutePath() + "'" : ""
                                );

                        // Recursive chown with -f suppresses error messages, so files it cannot
                        // change do not interrupt the run.
                        String cmd7 = String.format
                                (
                                        "chown -fR %s:%s %s",
                                        uid,
                                        gid,
                                        restorePath.getAbsolutePath()
                                );

                        // restorecon -R relabels the restored tree's SELinux contexts, since files
                        // written by tar need the labels the policy expects for that path.
                        String cmd8 = String.format
                                (
                                        "restorecon -FDR '%s'",
                                        restorePath.getAbsolutePath()
                                );

                        // The three commands go to one su call in this order. Chown and relabel
                        // must follow extraction, or they would act on the old contents.
                        Shell.SU.run(cmd6, cmd7, cmd8);

                        // removing invalid symlinks
                        Map<String, FilePermissionInfo> symlink_info_map = ShellUtils.getDirectoryComponentsInfoMap(null, restorePath.getAbsolutePath(), "l", -1, false, true);
                        // Every symlink found in the restored tree is checked, and only those
                        // whose target is missing are deleted.
                        for (Map.Entry<String, FilePermissionInfo> symlink_info_entry : symlink_info_map.entrySet())
                        {
                            if (!ShellUtils.isLinkBroken(null, symlink_info_entry.getKey(), true)) continue;
                            ShellUtils.removeFile(null, symlink_info_entry.getKey(), true);
                        }
                    }
                }
            }
        }
        catch (Exception err)
        {
            err.printStackTrace();
        }
        finally
        {
            // Runs even when extraction or the shell commands fail, so the runtime cache directory
            // does not keep temporary copies of restored data.
            exclude_file.delete();
            tarFile.delete();
        }
    }

    /**
     * Shares one backup file. When sendTo names a package that is not installed, getPackageInfo
     * throws NameNotFoundException, and the catch shows unABTitle and returns. When sendTo is
     * null, the catch branch falls through to the send.
     */
    private void sendSingleBackupFile(Uri node, final String sendTo, String type, String chooserTitle, String unABTitle)
    {
        try
        {
            PackageInfo packageInfo = packageManager.getPackageInfo(sendTo, 0);
            if (sendTo != null && packageInfo == null)
            {
                Toast.makeText(this, unABTitle, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            if (sendTo != null)
            {
                Toast.makeText(this, unABTitle, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // A single Uri is wrapped in a list, so single and multiple shares use the same
        // ACTION_SEND_MULTIPLE intent.
        requestToSend(new ArrayList<>(Collections.singletonList(node)), sendTo, type, chooserTitle, unABTitle);
    }

    private void requestToSend(ArrayList<Uri> fileUris, String sendTo, String type, String chooserTitle, String unAvailableBundleTitle)
    {
        try
        {
            // setPackage limits the intent to sendTo, or allows any app when it is null. The read
            // grant lets the receiving app open the file Uris. If starting the chooser throws,
            // unAvailableBundleTitle is shown instead.
            Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris).setPackage(sendTo).setType(type);
            startActivity(Intent.createChooser(sendIntent, chooserTitle));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Toast.makeText(this, unAvailableBundleTitle, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Multi-select mode over the full adapter. Its custom bar shows the marked count and a
     * select-all checkbox, and its menu shares or deletes the marked backups.
     */
    private class MultiSelectionMode implements ActionMode.Callback
    {
        private ActionMode main_mode;

        private CheckBox selection_status_box;
        private TextView title_txt_view;

        @Override
        public boolean onCreateActionMode(ActionMode action_mode, Menu menu)
        {
            main_mode = action_mode;

            @SuppressLint("InflateParams") View selection_bar_view = getLayoutInflater().inflate(R.layout.selection_layout, null, false);
            selection_status_box = selection_bar_view.findViewById(R.id.selection_status_box);
            title_txt_view = selection_bar_view.findViewById(R.id.title_txt_view);

            selection_status_box.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // A tap on the checkbox marks every row when it becomes checked and clears all
                    // marks when it becomes unchecked.
                    updateActionModeUi(true, ((CompoundButton) view).isChecked());
                }
            });
            action_mode.setCustomView(selection_bar_view);

            // Sets the title and checkbox from the marks already present, including the row marked
            // by the long-press.
            updateActionModeUi(false, false);

            main_mode.getMenuInflater().inflate(R.menu.general_zip_backup_package_multi_select_menu, menu);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu)
        {

            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode action_mode, final MenuItem menu_item)
        {
            int itemId = menu_item.getItemId();
            // Each share item collects the Uris of the marked rows. The single-share rules apply,
            // plus a check that at least one row is marked.
            if (itemId == R.id.obmsmi1)
            {
                sendMultipleBackupFiles(getSelectedBackupFileUris(), null, "*/*", getString(R.string.Share_Using), getString(R.string.no_sharable_medium_available));
            }
            else if (itemId == R.id.obmsmi21)
            {
                sendMultipleBackupFiles(getSelectedBackupFileUris(), "com.google.android.apps.docs", "*/*", null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_gdrive)));
            }
            else if (itemId == R.id.obmsmi22)
            {
                sendMultipleBackupFiles(getSelectedBackupFileUris(), "com.dropbox.android", "*/*", null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_dropbox)));
            }
            else if (itemId == R.id.obmsmi23)
            {
                sendMultipleBackupFiles(getSelectedBackupFileUris(), "com.microsoft.skydrive", "*/*", null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_onedrive)));
            }
            else if (itemId == R.id.obmsmi24)
            {
                sendMultipleBackupFiles(getSelectedBackupFileUris(), "mega.privacy.android.app", "*/*", null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_mega)));
            }
            else if (itemId == R.id.obmsmi25)
            {
                sendMultipleBackupFiles(getSelectedBackupFileUris(), "ru.yandex.disk", "*/*", null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_yandex)));
            }
            else if (itemId == R.id.obmsmi26)
            {
                sendMultipleBackupFiles(getSelectedBackupFileUris(), null, "*/*", getString(R.string.select_a_cloud_service), getString(R.string.cloud_services_unavailable));
            }
            else if (itemId == R.id.obmsmi3)
            {
                // The marked containers are collected from the full adapter before the mode is
                // finished.
                List<SettingsBackupPackContainer> backup_nodes = new ArrayList<>(0);
                for (int i = 0; i < adapter.getCount(); i++)
                {
                    if (!adapter.marked.get(i)) continue;
                    backup_nodes.add(adapter.getItem(i));
                }

                if (backup_nodes.size() > 0)
                {
                    // The mode is finished first, and onDestroyActionMode clears all marks. That
                    // is why backup_nodes was built before this line.
                    action_mode.finish();
                    general_dialog = new GeneralDialog(SystemSettingsOperationsActivity.this, getString(R.string.warning_str), getString(R.string.sure_to_continue_prompt), null, true, new GeneralDialogButtonData(getString(R.string.yes_str), new DialogButtonCallback()
                    {
                        @Override
                        public void onButtonAction()
                        {
                            // BatchWorker steps through backup_nodes and deletes each file. A
                            // successful delete removes the row from the adapter on the UI thread.
                            // A failed delete leaves the row in place with no message, and each
                            // step returns a null result.
                            BatchWorker batchWorker = new BatchWorker(SystemSettingsOperationsActivity.this, backup_nodes, getString(R.string.deleting_), getString(R.string.initializing_str), getString(R.string.finalizing_), true, true, new BatchWorker.BatchWorkerInterface()
                            {
                                @Override
                                public void onPreWork(List<?> list)
                                {
                                }

                                @Override
                                public BatchWorkerUnitResult onTaskRepeat(List<?> list, int counter)
                                {
                                    SettingsBackupPackContainer container = (SettingsBackupPackContainer) list.get(counter);
                                    if (container.getSrc().delete())
                                    {
                                        runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                adapter.remove(container);
                                            }
                                        });
                                    }
                                    return null;
                                }

                                @Override
                                public String getCurrentInfoMessage(List<?> list, int counter)
                                {
                                    SettingsBackupPackContainer container = (SettingsBackupPackContainer) list.get(counter);
                                    // The progress dialog shows the name of the file being
                                    // deleted.
                                    return container.getSrc().getName();
                                }

                                @Override
                                public void onPostWork(List<BatchWorkerUnitResult> list)
                                {
                                }

                                @Override
                                public String getCurrentProgressMessage(List<?> list, int counter, int total)
                                {
                                    // The counter is shown one-based. For example, counter 0 with
                                    // total 4 displays "1/5".
                                    return String.format(Locale.getDefault(), "%d/%d", counter + 1, total + 1);
                                }
                            });
                            batchWorker.start();
                        }
                    }), new GeneralDialogButtonData(getString(R.string.cancel_btn_text), null), null).show();
                }
                else Toast.makeText(SystemSettingsOperationsActivity.this, R.string.no_items_selected_str, Toast.LENGTH_SHORT).show();
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode action_mode)
        {
            // Clears all marks and the mode field when the mode ends by any route: back, finish,
            // or a share or delete.
            adapter.marked.clear();
            adapter.notifyDataSetChanged();
            multiSelectActionMode = null;
        }

        public void finish()
        {
            main_mode.finish();
        }

        /**
         * When called from the checkbox, marks are set or cleared first. In every case the title
         * and checkbox are then refreshed from the marks.
         */
        public void updateActionModeUi(boolean from_selection_box, final boolean all_selected)
        {
            if (from_selection_box)
            {
                if (all_selected)
                {
                    for (int i = 0; i < adapter.getCount(); i++) adapter.marked.put(i, true);
                }
                else adapter.marked.clear();
                adapter.notifyDataSetChanged();
            }
            // The plural text is used only above one. For example, 3 marks read "3" plus the
            // plural text, while 0 or 1 use the singular text.
            setTitle(adapter.marked.size() + " " + ((adapter.marked.size() > 1) ? getString(R.string.items_STR) : getString(R.string.item_STR)));
            // The checkbox is checked only when the list is non-empty and every row is marked. For
            // example, 3 rows with 3 marks is checked, and 0 rows is always unchecked.
            changeSelectionState((adapter.getCount() != 0 && adapter.marked.size() == adapter.getCount()));
        }

        private void setTitle(String title)
        {
            title_txt_view.setText(title);
        }

        private void changeSelectionState(boolean selected)
        {
            selection_status_box.setChecked(selected);
        }

        /**
         * Collects Uris in list order, only for marked positions whose item is non-null.
         */
        private ArrayList<Uri> getSelectedBackupFileUris()
        {
            ArrayList<Uri> _temp = new ArrayList<>(0);
            for (int i = 0; i < adapter.getCount(); i++)
            {
                if (adapter.marked.get(i))
                {
                    SettingsBackupPackContainer n = adapter.getItem(i);
                    if (n != null) _temp.add(n.getSrc().getUri());
                }
            }
            return _temp;
        }

        /**
         * With no rows marked, it shows a toast and keeps the mode open. Otherwise it runs the
         * same package check as sendSingleBackupFile and ends the mode before sending.
         */
        public void sendMultipleBackupFiles(ArrayList<Uri> fileUris, String sendTo, String type, String chooserTitle, String unAvailableBundleTitle)
        {
            if (fileUris.size() > 0)
            {
                try
                {
                    PackageInfo packageInfo = packageManager.getPackageInfo(sendTo, 0);
                    if (sendTo != null && packageInfo == null)
                    {
                        Toast.makeText(SystemSettingsOperationsActivity.this, unAvailableBundleTitle, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    if (sendTo != null)
                    {
                        Toast.makeText(SystemSettingsOperationsActivity.this, unAvailableBundleTitle, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // The mode ends only after the package check passes. A missing target app returns
                // early and keeps the selection.
                main_mode.finish();
                requestToSend(fileUris, sendTo, type, chooserTitle, unAvailableBundleTitle);
            }
            else Toast.makeText(SystemSettingsOperationsActivity.this, R.string.no_items_selected_str, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Search bar mode that filters the full adapter by file name and shows the results through a
     * new adapter. When the mode ends, the full adapter and the saved scroll position come back.
     */
    private class SearchMode implements ActionMode.Callback
    {
        private InputMethodManager imm;
        private ActionMode main_mode;

        private EditText search_key;
        private ImageButton clear_search;

        @Override
        public boolean onCreateActionMode(ActionMode action_mode, Menu menu)
        {
            main_mode = action_mode;
            // The first visible row and its top offset are saved here, before the filtered adapter
            // replaces the list, so onDestroyActionMode can return to the same spot.
            last_list_pos = backup_list.getFirstVisiblePosition();
            last_top_padding = (backup_list.getCount() > 0) ? backup_list.getChildAt(0).getTop() : 0;
            @SuppressLint("InflateParams") View search_bar_view = getLayoutInflater().inflate(R.layout.search_bar, null);
            search_key = search_bar_view.findViewById(R.id.search_key);
            clear_search = search_bar_view.findViewById(R.id.clear_search);
            search_key.setEnabled(true);
            clear_search.setEnabled(true);
            search_key.setHint(R.string.search_backups_);
            search_key.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                }

                @Override
                public void afterTextChanged(Editable key_profile)
                {
                    // Every edit rebuilds the filtered list from the full adapter, so results
                    // never depend on an earlier filter.
                    updateUiData(key_profile.toString());
                }
            });
            clear_search.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Clearing the text fires afterTextChanged with an empty string, which every
                    // name contains, so all rows come back.
                    if (search_key.length() > 0) search_key.setText(null);
                }
            });
            // A null filter copies every row, so the search list starts out showing the whole
            // list.
            updateUiData(null);
            action_mode.setCustomView(search_bar_view);
            search_key.requestFocus();
            // Focus is requested before showing the keyboard so the implicit show has a focused
            // EditText to attach to.
            imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(search_key, InputMethodManager.SHOW_IMPLICIT);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu)
        {
            // Returns false because nothing in the action mode needs to change after it is
            // created.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem)
        {
            return false;
        }

        private void updateUiData(String filter)
        {
            List<SettingsBackupPackContainer> search_results = new ArrayList<>(0);
            for (int i = 0; i < adapter.getCount(); i++)
            {
                SettingsBackupPackContainer node = adapter.getItem(i);
                if (filter != null)
                {
                    // Both the name and the filter are upper-cased with Locale.ROOT, so matching
                    // is case-insensitive and does not depend on the device locale. For example,
                    // "sys" matches "SYS_settings_1.zip".
                    if (node.getSrc().getName().toUpperCase(Locale.ROOT).contains(filter.toUpperCase(Locale.ROOT)))
                    {
                        search_results.add(adapter.getItem(i));
                    }
                }
                else search_results.add(adapter.getItem(i));
            }
            // Each keystroke creates a new adapter and keeps it in last_search_adapter, so a
            // single delete from the context menu can remove the row here too.
            backup_list.setAdapter(last_search_adapter = new SettingsBackupAdapter(SystemSettingsOperationsActivity.this, search_results, filter));
        }

        @Override
        public void onDestroyActionMode(ActionMode action_mode)
        {
            View focused_view = SystemSettingsOperationsActivity.this.getCurrentFocus();
            if (focused_view != null)
            {
                // Hides the soft keyboard from whichever view has focus before the search bar goes
                // away.
                if (imm != null && imm.isActive()) imm.hideSoftInputFromWindow(focused_view.getWindowToken(), 0);
            }
            // Puts the full adapter back, then restores the saved scroll position. If that throws,
            // it scrolls to the top instead.
            backup_list.setAdapter(adapter);
            try
            {
                backup_list.setSelectionFromTop(last_list_pos, last_top_padding);
            }
            catch (Exception e)
            {
                backup_list.setSelectionFromTop(0, 0);
            }
            // Clearing the field lets the new-backup button, long-press and refresh work again.
            searchActionMode = null;
        }
    }
}
