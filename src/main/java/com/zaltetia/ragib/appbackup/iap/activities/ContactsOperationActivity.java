/*
 * Lists the contacts backups (.vcf files) found in the backup directory, and lets the user sort,
 * search, open, share, send to a chosen app or delete them. Startup applies the saved theme, wires
 * the views and then asks for contact read/write permissions. Once those are held, loadBackupList
 * reads the files through loadContactsBackupList, sorts them by the saved order id and attaches a
 * new ContactsBackupAdapter. A tap opens a bottom sheet of actions for one backup, and a long
 * press starts MultiSelectionMode, which marks rows in the adapter and acts on every marked file
 * at once. SearchMode swaps in a filtered adapter and restores the full one when it ends.
 */
package com.zaltetia.ragib.appbackup.iap.activities;

import android.Manifest;
import android.app.Activity;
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
import androidx.core.app.ActivityCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.zaltetia.ragib.appbackup.iap.R;
import com.zaltetia.ragib.appbackup.iap.adapters.ContactsBackupAdapter;
import com.zaltetia.ragib.appbackup.iap.biller.BillingManager;
import com.zaltetia.ragib.appbackup.iap.concurrent.AtomicWorker;
import com.zaltetia.ragib.appbackup.iap.concurrent.BatchWorker;
import com.zaltetia.ragib.appbackup.iap.concurrent.BatchWorkerUnitResult;
import com.zaltetia.ragib.appbackup.iap.dialogs.GeneralDialog;
import com.zaltetia.ragib.appbackup.iap.dialogs.GeneralDialogButtonData;
import com.zaltetia.ragib.appbackup.iap.interfaces.DialogButtonCallback;
import com.zaltetia.ragib.appbackup.iap.menus.BottomSheetMenu;
import com.zaltetia.ragib.appbackup.iap.menus.BottomSheetMenuListener;
import com.zaltetia.ragib.appbackup.iap.models.ContactsBackupContainer;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;
import com.zaltetia.ragib.appbackup.iap.tools.AndroidFile;
import com.zaltetia.ragib.appbackup.iap.utils._dynamic.AttributeResolver;
import com.zaltetia.ragib.appbackup.iap.utils._dynamic.EncryptionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class ContactsOperationActivity extends AppCompatActivity
{
    /**
     * Top offset, in pixels, of the first visible row, saved when search starts so that SearchMode
     * can restore the exact scroll position when it ends.
     */
    private int last_top_padding;
    /**
     * Adapter position of the first visible row when search started, used together with
     * last_top_padding.
     */
    private int last_list_pos;

    /**
     * Non-null only while multi-selection is active. The click, long-click, refresh and new-backup
     * handlers test it to decide whether the list is in selection mode.
     */
    private MultiSelectionMode multiSelectActionMode;
    /**
     * Non-null only while the search bar is open. Cleared in SearchMode.onDestroyActionMode, so it
     * also works as an "is searching" flag for the same handlers.
     */
    private ActionMode searchActionMode;

    /**
     * Shared Gson instance that loadBackupList passes to the static loadContactsBackupList.
     */
    private Gson parser;
    private PackageManager packageManager;
    private AttributeResolver attributeResolver;

    /**
     * One slot reused by every dialog this activity opens. Only the most recent dialog is held
     * here, and that is the one onDestroy dismisses.
     */
    private AlertDialog general_dialog;
    private BottomSheetMenu  bottomSheetMenu;

    private ListView backup_list;
    private View empty_indicator_view;
    private FloatingActionButton new_backup;

    /**
     * Adapter over the full, sorted backup list. It is replaced on every reload. Its marked
     * positions drive multi-selection, and it is the source that search filters from.
     */
    private ContactsBackupAdapter adapter;
    /**
     * Most recent filtered adapter built by SearchMode. Single deletes remove the item from it
     * too, so that a list currently showing search results stays in step.
     */
    private ContactsBackupAdapter last_search_adapter;

    private SwipeRefreshLayout refresher;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // 101 is the request code that the new-backup button passes to startActivityForResult. The
        // list is reloaded only when that screen reports RESULT_OK, so a cancelled backup leaves
        // the current list as it is.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK)
        {
            loadBackupList(RunTimeDataStorage.preferenceHandler.getInt("contacts_backup_list_order_id", 1, false));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Counts granted entries, so the check below passes only when every requested permission
        // was granted, not just some of them.
        int allowed_perm_count = 0;
        for (int i = 0; i < grantResults.length; i++)
            allowed_perm_count += grantResults[i] == PackageManager.PERMISSION_GRANTED ? 1 : 0;
        // If both arrays are empty, both comparisons are 0 == 0 and the list loads. If any
        // permission is denied, the explanation dialog is shown instead.
        if (permissions.length == grantResults.length && allowed_perm_count == grantResults.length)
        {
            loadBackupList(RunTimeDataStorage.preferenceHandler.getInt("contacts_backup_list_order_id", 1, false));
        }
        else
        {
            String accent_color = new AttributeResolver(this).getColorInHex(R.attr.accent_color_ref);
            // The dialog cannot be dismissed by tapping outside (the false flag). The user must
            // either request the permissions again, which re-enters requestPermissionsAndProceed
            // and may come back here, or close the activity.
            general_dialog = new GeneralDialog(this, getString(R.string.grant_perms), Html.fromHtml
                    (String.format("%s<br><br><b><u><font color=\"%s\">%s</font></u></b><br>%s<br>",
                                    getString(R.string.need_to_allow_permissions_to_use_feature), accent_color,
                                    getString(R.string.permission_str_contact_read_write),
                                    getString(R.string.permission_detail_contact_read_write_contact_operation_activity))), null,
                    false, new GeneralDialogButtonData(getString(R.string.req_perm), new DialogButtonCallback()

                    {
                        @Override
                        public void onButtonAction()
                        {
                            requestPermissionsAndProceed();
                        }
                    }),
                    new GeneralDialogButtonData(getString(R.string.close), new DialogButtonCallback()
                    {
                        @Override
                        public void onButtonAction()
                        {
                            finish();
                        }
                    }), null).create();
            general_dialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The theme has to be chosen before setContentView so that the layout inflates with its
        // attributes. Ids 0 and any unknown value fall to the default theme. Ids 4 to 7 pick a
        // light or dark variant from the system night-mode flag.
        switch (RunTimeDataStorage.preferenceHandler.getInt("theme_id", 0, false))
        {
            default:
            {
                setTheme(R.style.AppThemeActionBar);
                break;
            }
            case 1:
            {
                setTheme(R.style.BlackWhiteActionBar);
                break;
            }
            case 2:
            {
                setTheme(R.style.DarkActionBar);
                break;
            }
            case 3:
            {
                setTheme(R.style.DeepDarkActionBar);
                break;
            }
            case 4:
            {
                // The uiMode value is masked down to its night bits. Anything other than
                // UI_MODE_NIGHT_YES, including an undefined value, counts as light.
                int nightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                if (nightMode != Configuration.UI_MODE_NIGHT_YES)
                    setTheme(R.style.AppThemeActionBar);
                else
                    setTheme(R.style.DarkActionBar);
                break;
            }
            case 5:
            {
                int nightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                if (nightMode != Configuration.UI_MODE_NIGHT_YES)
                    setTheme(R.style.AppThemeActionBar);
                else
                    setTheme(R.style.DeepDarkActionBar);
                break;
            }
            case 6:
            {
                int nightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                if (nightMode != Configuration.UI_MODE_NIGHT_YES)
                    setTheme(R.style.BlackWhiteActionBar);
                else
                    setTheme(R.style.DarkActionBar);
                break;
            }
            case 7:
            {
                int nightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                if (nightMode != Configuration.UI_MODE_NIGHT_YES)
                    setTheme(R.style.BlackWhiteActionBar);
                else
                    setTheme(R.style.DeepDarkActionBar);
                break;
            }
        }
        // initialize runs after setContentView because it looks up views by id in this layout.
        setContentView(R.layout.activity_contacts_operation);
        initialize();
    }

    @Override
    protected void onDestroy()
    {
        // Dismissing the open dialog and bottom sheet here keeps them from outliving the
        // activity's window.
        if (general_dialog != null)
            general_dialog.dismiss();
        if (bottomSheetMenu != null)
            bottomSheetMenu.dismiss();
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
        int id = item.getItemId();
        if (id == R.id.id_search_list)
        {
            // The returned mode is stored so that other handlers can tell a search is in progress.
            searchActionMode = startSupportActionMode(new SearchMode());
        }
        else if (id == R.id.id_sort_list)
        {
            View v = getLayoutInflater().inflate(R.layout.sort_dlg_layout, null);

            final RadioGroup property_group = (RadioGroup) v.findViewById(R.id.property_group);
            final RadioGroup order_group = (RadioGroup) v.findViewById(R.id.order_group);

            final RadioButton rb1 = (RadioButton) v.findViewById(R.id.rb1);
            final RadioButton rb2 = (RadioButton) v.findViewById(R.id.rb2);
            final RadioButton rb3 = (RadioButton) v.findViewById(R.id.rb3);

            final RadioButton order_asc = (RadioButton) v.findViewById(R.id.order_asc);
            final RadioButton order_dsc = (RadioButton) v.findViewById(R.id.order_desc);

            // The third property button is relabelled for this screen, so that it sorts by backup
            // time (modes 5 and 6).
            rb3.setText(R.string.backup_time_str);

            // 1/2: name asc/desc, 3/4: size asc/desc, 5/6: backup time asc/desc
            final int[] mode = {0};

            // Preselects the radio buttons that match the saved order id. Id 1 and any unknown
            // value fall to name ascending. For example, a saved 4 checks rb2 and descending.
            switch (RunTimeDataStorage.preferenceHandler.getInt("contacts_backup_list_order_id", 1, false))
            {
                case 2:
                {
                    property_group.check(R.id.rb1);
                    order_group.check(R.id.order_desc);
                    mode[0] = 2;
                    break;
                }
                case 3:
                {
                    property_group.check(R.id.rb2);
                    order_group.check(R.id.order_asc);
                    mode[0] = 3;
                    break;
                }
                case 4:
                {
                    property_group.check(R.id.rb2);
                    order_group.check(R.id.order_desc);
                    mode[0] = 4;
                    break;
                }
                case 5:
                {
                    property_group.check(R.id.rb3);
                    order_group.check(R.id.order_asc);
                    mode[0] = 5;
                    break;
                }
                case 6:
                {
                    property_group.check(R.id.rb3);
                    order_group.check(R.id.order_desc);
                    mode[0] = 6;
                    break;
                }
                default:
                {
                    property_group.check(R.id.rb1);
                    order_group.check(R.id.order_asc);
                    mode[0] = 1;
                    break;
                }
            }

            property_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId)
                {
                    // Each listener recomputes the mode from its own new choice and the other
                    // group's current choice. For example, switching the property to rb3 while
                    // descending is checked gives 6.
                    int oid = order_group.getCheckedRadioButtonId();
                    if (checkedId == R.id.rb1)
                    {
                        mode[0] = oid == R.id.order_asc ? 1 : 2;
                    } else if (checkedId == R.id.rb2)
                    {
                        mode[0] = oid == R.id.order_asc ? 3 : 4;
                    } else if (checkedId == R.id.rb3)
                    {
                        mode[0] = oid == R.id.order_asc ? 5 : 6;
                    }
                }
            });

            order_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId)
                {
                    int oid = property_group.getCheckedRadioButtonId();
                    if (oid == R.id.rb1)
                    {
                        mode[0] = checkedId == R.id.order_asc ? 1 : 2;
                    } else if (oid == R.id.rb2)
                    {
                        mode[0] = checkedId == R.id.order_asc ? 3 : 4;
                    } else if (oid == R.id.rb3)
                    {
                        mode[0] = checkedId == R.id.order_asc ? 5 : 6;
                    }
                }
            });

            general_dialog = new GeneralDialog(this, getString(R.string.SORT_BY_STR_Backup), v,
                    null, true, new GeneralDialogButtonData(getString(R.string.APPLY_STR),
                            new DialogButtonCallback()
                            {
                                @Override
                                public void onButtonAction()
                                {
                                    // The preference is written and the list reloaded only when
                                    // the chosen mode differs from the saved one, so Apply with no
                                    // change does nothing.
                                    if (RunTimeDataStorage.preferenceHandler.getInt("contacts_backup_list_order_id", 1, false) != mode[0])
                                    {
                                        RunTimeDataStorage.preferenceHandler.putInt("contacts_backup_list_order_id", mode[0]);
                                        loadBackupList(RunTimeDataStorage.preferenceHandler.getInt("contacts_backup_list_order_id", 1, false));
                                    }
                                }
                            }),
                    new GeneralDialogButtonData(getString(R.string.cancel_btn_text), null), null).create();

            general_dialog.show();
        }

        return true;
    }

    private void initialize()
    {
        // Order matters: activity data creates the attributeResolver that
        // initializeUIComponentsData uses, and the permission step may call loadBackupList, which
        // needs backup_list and parser to be set already.
        initializeActivityData();
        initializeUIComponents();
        initializeUIComponentsData();
        requestPermissionsAndProceed();
    }

    private void initializeActivityData()
    {
        parser = new Gson();
        packageManager = getPackageManager();
        attributeResolver = new AttributeResolver(this);
    }

    private void initializeUIComponents()
    {
        new_backup = (FloatingActionButton) findViewById(R.id.new_backup);
        backup_list = (ListView) findViewById(R.id.backup_list);
        empty_indicator_view = findViewById(R.id.empty_indicator_view);
        refresher = (SwipeRefreshLayout) findViewById(R.id.refresher);

        new_backup.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A new backup is started only when no selection or search mode is active. The
                // request code 101 matches the check in onActivityResult.
                if (multiSelectActionMode == null && searchActionMode == null)
                    startActivityForResult(new Intent(ContactsOperationActivity.this, ContactsSelectionActivity.class), 101);
            }
        });

        backup_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
            {
                if (multiSelectActionMode != null)
                {
                    // In selection mode a tap toggles the row. Removing the entry, instead of
                    // storing false, keeps marked.size(), which updateActionModeUi reports as the
                    // selection count, equal to the number of selected rows.
                    if (adapter.marked.get(position))
                        adapter.marked.delete(position);
                    else
                        adapter.marked.put(position, true);
                    adapter.notifyDataSetChanged();
                    multiSelectActionMode.updateActionModeUi(false, false);
                } else
                {
                    // Reads the item through the list's current adapter rather than the adapter
                    // field, because during a search the positions refer to the filtered list.
                    final ContactsBackupContainer container = ((ContactsBackupAdapter) backup_list.getAdapter()).getItem(position);
                    if (container == null)
                    {
                        Toast.makeText(ContactsOperationActivity.this, R.string.something_wrong_retry, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    bottomSheetMenu = new BottomSheetMenu(ContactsOperationActivity.this, new BottomSheetMenuListener()
                    {
                        @Override
                        public void onMenuItemSelected(MenuItem item)
                        {
                            int id = item.getItemId();
                            // Open action. A container with an IV is treated as encrypted and must
                            // be decrypted to a temporary file before it can be viewed. One
                            // without an IV is opened directly from its source URI.
                            if (id == R.id.ssbcmi1)
                            {
                                if (container.getIv() != null)
                                {
                                    View v = getLayoutInflater().inflate(R.layout.backup_indeterminate_progress_dlg_layout, null);
                                    ImageView backup_type_icon = (ImageView) v.findViewById(R.id.backup_type_icon);
                                    backup_type_icon.setImageDrawable(AppCompatResources.getDrawable(ContactsOperationActivity.this,
                                            R.drawable.contacts_icon));

                                    new AtomicWorker(ContactsOperationActivity.this, v).run
                                            (new AtomicWorker.AtomicWorkerInterface()
                                            {
                                                @Override
                                                public void doWork()
                                                {
                                                    // The decryptor key is derived from the stored
                                                    // passcode hash string's hashCode. If no passcode is
                                                    // stored, or the Decryptor constructor throws, d
                                                    // stays null and the open ends in the error dialog
                                                    // below.
                                                    String passcode = RunTimeDataStorage.preferenceHandler.getString("security_code_hash_data", null, false);

                                                    EncryptionManager.Decryptor d = null;
                                                    try
                                                    {
                                                        if (passcode != null)
                                                            d = new EncryptionManager.Decryptor(Integer.toString(passcode.hashCode()), container.getIv());
                                                    } catch (Exception e)
                                                    {
                                                        e.printStackTrace();
                                                    }

                                                    final Object backend = container.getSrc().getBackend();
                                                    boolean _TMP_ = false;
                                                    // The temporary file is named by the current time in
                                                    // milliseconds inside the contacts backup cache
                                                    // directory, which gives each open its own file
                                                    // name.
                                                    final File tmpFile = new File(RunTimeDataStorage.getRunTimeContactsBackupCacheDir(getApplicationContext()), System.currentTimeMillis() + "");
                                                    // The backend may be a DocumentFile (storage-access
                                                    // tree) or a plain File, and each needs its own
                                                    // decrypt call. A backend of any other type leaves
                                                    // the result false.
                                                    if (backend instanceof DocumentFile)
                                                    {
                                                        if (d != null)
                                                            _TMP_ = d.storeDecryptedFile(getApplicationContext(), (DocumentFile) backend, tmpFile, true);
                                                    } else if (backend instanceof File)
                                                    {
                                                        if (d != null)
                                                            _TMP_ = d.storeDecryptedFile((File) backend, tmpFile, true);
                                                    }

                                                    // Copied into a final local so that the UI runnable
                                                    // below can read it.
                                                    final boolean decrypted = _TMP_;
                                                    runOnUiThread(new Runnable()
                                                    {
                                                        @Override
                                                        public void run()
                                                        {
                                                            if (decrypted)
                                                            {
                                                                try
                                                                {
                                                                    // The decrypted copy is exposed through
                                                                    // AndroidFile's URI with a read grant and the vCard
                                                                    // MIME type, so that the chosen viewer can read it.
                                                                    startActivity(Intent.createChooser(
                                                                            new Intent(Intent.ACTION_VIEW)
                                                                                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                                                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                                                                    .setDataAndType(new AndroidFile(ContactsOperationActivity.this, tmpFile, "r").getUri(), "text/x-vcard"), null));
                                                                } catch (Exception e)
                                                                {
                                                                    e.printStackTrace();
                                                                    Toast.makeText(ContactsOperationActivity.this,
                                                                            R.string.something_wrong_retry, Toast.LENGTH_SHORT).show();
                                                                }
                                                            } else
                                                            {
                                                                // Shown when decryption did not produce the file.
                                                                // The message pairs the failure with a warning about
                                                                // the decryption PIN.
                                                                general_dialog = new GeneralDialog(ContactsOperationActivity.this, getString(R.string.err_str),
                                                                        Html.fromHtml(String.format("<b>%s</b><br><br><small>%s</small>", getString(R.string.could_not_decrypt_file_str),
                                                                                getString(R.string.decryption_pin_warning_str))), null, true,
                                                                        new GeneralDialogButtonData(getString(R.string.close), null), null, null).create();
                                                                general_dialog.show();
                                                            }
                                                        }
                                                    });
                                                }
                                            });
                                } else
                                {
                                    try
                                    {
                                        startActivity(Intent.createChooser(
                                                new Intent(Intent.ACTION_VIEW)
                                                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                                        .setDataAndType(container.getSrc().getUri(), "text/x-vcard"), null));
                                    } catch (Exception e)
                                    {
                                        e.printStackTrace();
                                        Toast.makeText(ContactsOperationActivity.this, R.string.something_wrong_retry, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } else if (id == R.id.ssbcmi2)
                            {
                                // Plain share: a null package shows the system chooser over every
                                // app that accepts the file.
                                sendSingleBackupFile(container.getSrc().getUri(), null, "*/*",
                                        getString(R.string.Share_Using), getString(R.string.no_sharable_medium_available));
                            } else if (id == R.id.ssbcmi31)
                            {
                                // Targets one fixed package. sendSingleBackupFile first checks
                                // that the package is installed and shows the not-installed
                                // message if it is not.
                                sendSingleBackupFile(container.getSrc().getUri(), "com.google.android.apps.docs", "*/*",
                                        null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_gdrive)));
                            } else if (id == R.id.ssbcmi32)
                            {
                                sendSingleBackupFile(container.getSrc().getUri(), "com.dropbox.android", "*/*",
                                        null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_dropbox)));
                            } else if (id == R.id.ssbcmi33)
                            {
                                sendSingleBackupFile(container.getSrc().getUri(), "com.microsoft.skydrive", "*/*",
                                        null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_onedrive)));
                            } else if (id == R.id.ssbcmi34)
                            {
                                sendSingleBackupFile(container.getSrc().getUri(), "mega.privacy.android.app", "*/*",
                                        null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_mega)));
                            } else if (id == R.id.ssbcmi35)
                            {
                                sendSingleBackupFile(container.getSrc().getUri(), "ru.yandex.disk", "*/*",
                                        null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_yandex)));
                            } else if (id == R.id.ssbcmi36)
                            {
                                // The null package again opens an unrestricted chooser, but with
                                // the cloud-service title and the no-cloud-service message.
                                sendSingleBackupFile(container.getSrc().getUri(), null, "*/*",
                                        getString(R.string.select_a_cloud_service), getString(R.string.cloud_services_unavailable));
                            } else if (id == R.id.ssbcmi4)
                            {
                                general_dialog = new GeneralDialog(ContactsOperationActivity.this, getString(R.string.warning_str),
                                        getString(R.string.sure_to_continue_prompt), null, true,
                                        new GeneralDialogButtonData(getString(R.string.yes_str), new DialogButtonCallback()
                                        {
                                            @Override
                                            public void onButtonAction()
                                            {
                                                // The item leaves the lists only if deletion
                                                // succeeded. On failure the list is left unchanged
                                                // and a toast is shown.
                                                if (container.getSrc().delete())
                                                {
                                                    adapter.remove(container);
                                                    adapter.notifyDataSetChanged();
                                                    if (last_search_adapter != null)
                                                    {
                                                        last_search_adapter.remove(container);
                                                        last_search_adapter.notifyDataSetChanged();
                                                    }
                                                } else
                                                {
                                                    Toast.makeText(ContactsOperationActivity.this, R.string.delete_failed, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        }),
                                        new GeneralDialogButtonData(getString(R.string.cancel_btn_text), null), null).create();
                                general_dialog.show();
                            }
                        }
                    }, null, null, null, R.menu.general_zip_backup_package_context_menu,
                            attributeResolver.getColor(R.attr.list_bg_color), 0,
                            attributeResolver.getColor(R.attr.primary_text_color),
                            attributeResolver.getColor(R.attr.secondary_text_color),
                            attributeResolver.getColor(R.attr.accent_color_ref),
                            attributeResolver.getColor(R.attr.accent_color_ref));
                    bottomSheetMenu.show();
                }
            }
        });

        backup_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                // A long press starts selection only when no mode is active and the licence check
                // passes. The pressed row becomes the first mark before the mode starts, so the
                // initial title reads one item.
                if (multiSelectActionMode == null && searchActionMode == null)
                {
                    if (BillingManager.checkLicence(ContactsOperationActivity.this, false))
                    {
                        adapter.marked.put(position, true);
                        adapter.notifyDataSetChanged();
                        startSupportActionMode((multiSelectActionMode = new MultiSelectionMode()));
                    }
                }
                // Returning true consumes the long press, so the normal item click does not also
                // fire for the same touch.
                return true;
            }
        });

        refresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // The swipe spinner is stopped at once because loadBackupList shows its own
                // progress layout. A reload is skipped during selection or search, since those
                // modes hold positions and adapters tied to the current list.
                refresher.setRefreshing(false);
                if (multiSelectActionMode == null && searchActionMode == null)
                    loadBackupList(RunTimeDataStorage.preferenceHandler.getInt(
                            "contacts_backup_list_order_id", 1, false));
            }
        });
    }

    private void initializeUIComponentsData()
    {
        refresher.setColorSchemeColors(attributeResolver.getColor(R.attr.accent_color_ref));
    }

    private void requestPermissionsAndProceed()
    {
        String[] essential_permissions = new String[]{Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS};
        // The request code 0 is not checked by onRequestPermissionsResult, which handles any
        // result the same way.
        if (requiresPermissions(essential_permissions))
        {
            ActivityCompat.requestPermissions(ContactsOperationActivity.this,
                    essential_permissions, 0);
        } else
        {
            loadBackupList(RunTimeDataStorage.preferenceHandler.getInt("contacts_backup_list_order_id", 1, false));
        }
    }

    private boolean requiresPermissions(String[] permissions)
    {
        // Below Android M, permissions are granted at install time, so nothing has to be requested
        // at runtime.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false;
        for (String permission : permissions)
        {
            // A single missing permission is enough to request the whole set again.
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                return true;
        }
        return false;
    }

    private void loadBackupList(final int mode)
    {
        new AtomicWorker(this, R.layout.atomic_worker_progress_layout, false, true).run
                (new AtomicWorker.AtomicWorkerInterface()
                {
                    @Override
                    public void doWork()
                    {
                        // The list and its empty view are hidden while loading, so that stale rows
                        // or an early "empty" indicator do not show.
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                View empty_view = backup_list.getEmptyView();
                                if (empty_view != null && empty_view.getVisibility() == View.VISIBLE)
                                    empty_view.setVisibility(View.INVISIBLE);
                                backup_list.setVisibility(View.INVISIBLE);
                            }
                        });
                        List<ContactsBackupContainer> backups = loadContactsBackupList(getApplicationContext(), parser);
                        // Sorts in place using the mode ids from the sort dialog. Descending cases
                        // swap the operands. For example, with mode 4 and sizes 10, 30 and 20, the
                        // order becomes 30, 20, 10. Name modes ignore case, so "alpha" and "Beta"
                        // sort as a, B.
                        Collections.sort(backups, new Comparator<ContactsBackupContainer>()
                        {
                            @Override
                            public int compare(ContactsBackupContainer o1, ContactsBackupContainer o2)
                            {
                                switch (mode)
                                {
                                    case 2:
                                        return o2.getSrc().getName().compareToIgnoreCase(o1.getSrc().getName());
                                    case 3:
                                        return Long.compare(o1.getSrc().length(), o2.getSrc().length());
                                    case 4:
                                        return Long.compare(o2.getSrc().length(), o1.getSrc().length());
                                    case 5:
                                        return Long.compare(o1.getSrc().lastModified(), o2.getSrc().lastModified());
                                    case 6:
                                        return Long.compare(o2.getSrc().lastModified(), o1.getSrc().lastModified());
                                    default:
                                        return o1.getSrc().getName().compareToIgnoreCase(o2.getSrc().getName());
                                }
                            }
                        });
                        // A fresh adapter is built for every load, so selection marks from before
                        // are dropped.
                        adapter = new ContactsBackupAdapter(ContactsOperationActivity.this, backups, null);
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The empty view is attached only after the data is ready, so that
                                // the indicator appears only when the loaded list is truly empty.
                                backup_list.setEmptyView(empty_indicator_view);
                                backup_list.setVisibility(View.VISIBLE);
                                backup_list.setAdapter(adapter);
                            }
                        });
                    }
                });
    }

    private void sendSingleBackupFile(Uri uri, String package_name, String mime, String share_dialog_title, String requirements_unmet_message)
    {
        // pInfo stays null when the lookup throws, which happens when the package is not
        // installed.
        PackageInfo pInfo = null;
        try
        {
            pInfo = packageManager.getPackageInfo(package_name, 0);
        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            // without a target package the lookup result does not matter, the chooser is shown anyway
            if (package_name == null || pInfo != null)
            {
                // The single URI is wrapped in a list because requestToSend always sends with
                // ACTION_SEND_MULTIPLE.
                ArrayList<Uri> uris = new ArrayList<>(Collections.singletonList(uri));
                requestToSend(uris, package_name, mime, share_dialog_title, requirements_unmet_message);
            } else
            {
                // Reached only when a specific package was requested and the lookup failed.
                Toast.makeText(ContactsOperationActivity.this, requirements_unmet_message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void requestToSend(ArrayList<Uri> uris, String package_name, String mime, String share_dialog_title, String requirements_unmet_message)
    {
        try
        {
            // Wraps the send intent in a chooser. setPackage with null leaves the target open to
            // all matching apps, while a package name limits it to that app. The read-URI grant
            // lets the receiver open the files.
            startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND_MULTIPLE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris).setPackage(package_name).setType(mime), share_dialog_title));
        } catch (Exception e)
        {
            e.printStackTrace();
            // Any failure to launch, for example when no activity handles the intent, is reported
            // with the caller's not-available message.
            Toast.makeText(ContactsOperationActivity.this, requirements_unmet_message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Static, so it can build the list without an activity instance. It returns the containers in
     * directory-listing order, unsorted, and returns an empty list when neither backup directory
     * is set.
     */
    public static List<ContactsBackupContainer> loadContactsBackupList(Context context, Gson parser)
    {
        RunTimeDataStorage.preferenceHandler.getBoolean("delete_corrupted_backups_flag", true, false);
        List<ContactsBackupContainer> backup_list = new ArrayList<>(0);

        // A plain File directory takes priority. The DocumentFile directory is read only when no
        // File directory is configured.
        if (RunTimeDataStorage.contacts_backup_dir != null)
        {
            File[] files = RunTimeDataStorage.contacts_backup_dir.listFiles();

            // The null check on files covers a listing that failed, which leaves the result empty
            // instead of throwing.
            for (int i = 0; files != null && i < files.length; i++)
            {
                AndroidFile node;
                try
                {
                    node = new AndroidFile(context, files[i], "rw");
                } catch (Exception e)
                {
                    e.printStackTrace();
                    // Entries that cannot be wrapped are skipped, so one unreadable file does not
                    // stop the scan.
                    continue;
                }

                // Only regular files whose names end in .vcf in any letter case are considered.
                // For example, "Contacts.VCF" matches.
                if (node.isFile() && node.getName().toLowerCase().endsWith(".vcf"))
                {
                    ContactsBackupContainer container;
                    try
                    {
                        container = new ContactsBackupContainer(node);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        continue;
                    }
                    // Containers that parse but fail isValidPackage are left out of the list.
                    if (container.isValidPackage())
                        backup_list.add(container);
                }
            }

        } else if (RunTimeDataStorage.contacts_backup_doc_dir != null)
        {
            // Same scan as above, for a storage-access tree: entries that fail to wrap or parse
            // are skipped, and only valid .vcf containers are kept.
            DocumentFile[] files = RunTimeDataStorage.contacts_backup_doc_dir.listFiles();

            for (int i = 0; files != null && i < files.length; i++)
            {
                AndroidFile node;
                try
                {
                    node = new AndroidFile(context, files[i], "rw", false);
                } catch (Exception e)
                {
                    e.printStackTrace();
                    continue;
                }

                if (node.isFile() && node.getName().toLowerCase().endsWith(".vcf"))
                {
                    ContactsBackupContainer container;
                    try
                    {
                        container = new ContactsBackupContainer(node);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        continue;
                    }
                    if (container.isValidPackage())
                        backup_list.add(container);
                }
            }

        }
        return backup_list;
    }

    /**
     * Action-mode callback for multi-selection. The selection itself lives in adapter.marked, and
     * this class draws the count and select-all checkbox and runs bulk share and delete over the
     * marked rows.
     */
    private class MultiSelectionMode implements ActionMode.Callback
    {
        private ActionMode main_mode;
        private TextView title_txt_view;
        private CheckBox selection_status_box;

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu)
        {
            // Kept so that finish and sendMultipleBackupFiles can close the mode later.
            main_mode = actionMode;

            View v = getLayoutInflater().inflate(R.layout.selection_layout, null, false);
            selection_status_box = (CheckBox) v.findViewById(R.id.selection_status_box);
            title_txt_view = (TextView) v.findViewById(R.id.title_txt_view);
            // The checkbox's new checked state selects every row or clears all marks.
            selection_status_box.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    updateActionModeUi(true, ((CompoundButton) v).isChecked());
                }
            });
            actionMode.setCustomView(v);
            // Sets the title and checkbox from marks made before the mode started, such as the
            // long-pressed row.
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
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem)
        {
            int id = menuItem.getItemId();
            if (id == R.id.obmsmi1)
            {
                sendMultipleBackupFiles(getSelectedBackupFileUris(), null, "*/*",
                        getString(R.string.Share_Using), getString(R.string.no_sharable_medium_available));
            } else if (id == R.id.obmsmi21)
            {
                sendMultipleBackupFiles(getSelectedBackupFileUris(), "com.google.android.apps.docs", "*/*",
                        null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_gdrive)));
            } else if (id == R.id.obmsmi22)
            {
                sendMultipleBackupFiles(getSelectedBackupFileUris(), "com.dropbox.android", "*/*",
                        null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_dropbox)));
            } else if (id == R.id.obmsmi23)
            {
                sendMultipleBackupFiles(getSelectedBackupFileUris(), "com.microsoft.skydrive", "*/*",
                        null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_onedrive)));
            } else if (id == R.id.obmsmi24)
            {
                sendMultipleBackupFiles(getSelectedBackupFileUris(), "mega.privacy.android.app", "*/*",
                        null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_mega)));
            } else if (id == R.id.obmsmi25)
            {
                sendMultipleBackupFiles(getSelectedBackupFileUris(), "ru.yandex.disk", "*/*",
                        null, String.format(getString(R.string._app_not_installed), getString(R.string.cloud_yandex)));
            } else if (id == R.id.obmsmi26)
            {
                sendMultipleBackupFiles(getSelectedBackupFileUris(), null, "*/*",
                        getString(R.string.select_a_cloud_service), getString(R.string.cloud_services_unavailable));
            } else if (id == R.id.obmsmi3)
            {
                // Marked items are collected before the mode is finished, because
                // onDestroyActionMode clears adapter.marked.
                final List<ContactsBackupContainer> backup_nodes = new ArrayList<>(0);

                for (int i = 0; i < adapter.getCount(); i++)
                    if (adapter.marked.get(i))
                        backup_nodes.add(adapter.getItem(i));

                if (backup_nodes.size() > 0)
                {
                    // Ends selection before confirmation, so that a cancelled dialog leaves no
                    // marks behind.
                    actionMode.finish();

                    general_dialog = new GeneralDialog(ContactsOperationActivity.this, getString(R.string.warning_str),
                            getString(R.string.sure_to_continue_prompt), null, true,
                            new GeneralDialogButtonData(getString(R.string.yes_str), new DialogButtonCallback()
                            {
                                @Override
                                public void onButtonAction()
                                {
                                    // Deletes the collected items one at a time through
                                    // BatchWorker, using the deleting, initializing and finalizing
                                    // strings for its progress display.
                                    new BatchWorker(ContactsOperationActivity.this, backup_nodes,
                                            getString(R.string.deleting_), getString(R.string.initializing_str),
                                            getString(R.string.finalizing_), true, true,
                                            new BatchWorker.BatchWorkerInterface()
                                            {
                                                @Override
                                                public void onPreWork(List<?> data)
                                                {
                                                }

                                                @Override
                                                public BatchWorkerUnitResult onTaskRepeat(List<?> data, int serial)
                                                {
                                                    final ContactsBackupContainer container = (ContactsBackupContainer) data.get(serial);
                                                    // A file that fails to delete stays in the list.
                                                    // Successful removals are posted to the UI thread,
                                                    // because the adapter is changed there.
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
                                                    // No per-item result is reported, and onPostWork has
                                                    // nothing to do.
                                                    return null;
                                                }

                                                @Override
                                                public String getCurrentInfoMessage(List<?> data, int serial)
                                                {
                                                    return ((ContactsBackupContainer) data.get(serial)).getSrc().getName();
                                                }

                                                @Override
                                                public String getCurrentProgressMessage(List<?> data, int serial, int current_count)
                                                {
                                                    // Progress text for the item being deleted, built
                                                    // from serial + 1 over current_count + 1. For
                                                    // example, serial 2 with current_count 9 gives
                                                    // "3/10".
                                                    return String.format(Locale.getDefault(), "%d/%d", serial + 1, current_count + 1);
                                                }

                                                @Override
                                                public void onPostWork(List<BatchWorkerUnitResult> results)
                                                {
                                                }
                                            }).start();
                                }
                            }),
                            new GeneralDialogButtonData(getString(R.string.cancel_btn_text), null), null).create();
                    general_dialog.show();
                } else
                {
                    Toast.makeText(ContactsOperationActivity.this, R.string.no_items_selected_str, Toast.LENGTH_SHORT).show();
                }
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode)
        {
            // Clearing the marks and nulling the field returns the list to normal tap behaviour
            // and lets long presses and refreshes work again.
            adapter.marked.clear();
            adapter.notifyDataSetChanged();
            multiSelectActionMode = null;
        }

        public void finish()
        {
            main_mode.finish();
        }

        /**
         * update true applies the select-all checkbox first: check_all marks every row, and false
         * clears all marks. The title and checkbox are then refreshed either way.
         */
        public void updateActionModeUi(boolean update, boolean check_all)
        {
            if (update)
            {
                if (check_all)
                {
                    for (int i = 0; i < adapter.getCount(); i++)
                        adapter.marked.put(i, true);
                } else
                {
                    adapter.marked.clear();
                }
                adapter.notifyDataSetChanged();
            }

            // Counts above one use the plural string. A count of 0 or 1 uses the singular, for
            // example "1 item".
            setTitle(adapter.marked.size() + " " +
                    (adapter.marked.size() > 1 ? getString(R.string.items_STR) : getString(R.string.item_STR)));

            // The box shows checked only when the list is non-empty and every row is marked. For
            // example, 5 marks in 5 rows checks it, and 4 in 5 does not.
            changeSelectionState(adapter.getCount() != 0 && adapter.marked.size() == adapter.getCount());
        }

        private void setTitle(String title)
        {
            title_txt_view.setText(title);
        }

        private void changeSelectionState(boolean checked)
        {
            selection_status_box.setChecked(checked);
        }

        private ArrayList<Uri> getSelectedBackupFileUris()
        {
            ArrayList<Uri> uris = new ArrayList<>(0);

            // URIs are collected in list order. Null items are skipped so that they do not add
            // null URIs.
            for (int i = 0; i < adapter.getCount(); i++)
                if (adapter.marked.get(i))
                {
                    ContactsBackupContainer container = adapter.getItem(i);
                    if (container != null)
                        uris.add(container.getSrc().getUri());
                }
            return uris;
        }

        public void sendMultipleBackupFiles(final ArrayList<Uri> uris, String package_name, String mime,
                                            String share_dialog_title, String requirements_unmet_message)
        {
            // An empty selection shows a toast and keeps the mode open.
            if (uris.size() > 0)
            {
                PackageInfo pInfo = null;
                try
                {
                    pInfo = packageManager.getPackageInfo(package_name, 0);
                } catch (Exception e)
                {
                    e.printStackTrace();
                } finally
                {
                    // without a target package the lookup result does not matter, the chooser is shown anyway
                    if (package_name == null || pInfo != null)
                    {
                        // Selection ends only when sending goes ahead. If the target app is
                        // missing, the marks stay so the user can choose another action.
                        main_mode.finish();
                        requestToSend(uris, package_name, mime, share_dialog_title, requirements_unmet_message);
                    } else
                    {
                        Toast.makeText(ContactsOperationActivity.this, requirements_unmet_message, Toast.LENGTH_SHORT).show();
                    }
                }
            } else
            {
                Toast.makeText(ContactsOperationActivity.this, R.string.no_items_selected_str, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Action-mode callback for search. It shows a text field in the action bar and rebuilds a
     * filtered adapter on each change, while the full adapter stays untouched for restoring later.
     */
    private class SearchMode implements ActionMode.Callback
    {
        private InputMethodManager imm;

        private ActionMode main_mode;

        private EditText search_key;
        private ImageButton clear_search;

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu)
        {
            main_mode = actionMode;

            last_list_pos = backup_list.getFirstVisiblePosition();
            // Saves the first row's top offset so the scroll can be restored exactly. An empty
            // list saves 0.
            last_top_padding = backup_list.getCount() > 0 ? backup_list.getChildAt(0).getTop() : 0;

            View v = getLayoutInflater().inflate(R.layout.search_bar, null);

            search_key = (EditText) v.findViewById(R.id.search_key);
            clear_search = (ImageButton) v.findViewById(R.id.clear_search);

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
                public void afterTextChanged(Editable s)
                {
                    updateUiData(s.toString());
                }
            });

            clear_search.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Clearing the text fires afterTextChanged, which rebuilds the list with an
                    // empty key, so every item shows again.
                    if (search_key.length() > 0)
                        search_key.setText(null);
                }
            });

            // The first call uses a null key, which copies every item into a search adapter. The
            // list therefore switches to search results right away, before anything is typed.
            updateUiData(null);

            actionMode.setCustomView(v);

            search_key.requestFocus();
            // If the input method service is unavailable, the keyboard is not shown. The field
            // still has focus.
            imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.showSoftInput(search_key, InputMethodManager.SHOW_IMPLICIT);

            return true;
        }

        private void updateUiData(String key)
        {
            List<ContactsBackupContainer> filters = new ArrayList<>(0);
            // Always filters from the full adapter, not from the previous results, so deleting
            // characters widens the match again.
            for (int i = 0; i < adapter.getCount(); i++)
            {
                if (key != null)
                {
                    // Case-insensitive substring match, with Locale.ROOT so that the result does
                    // not depend on the device language. For example, the key "om" matches
                    // "Home.vcf".
                    if (adapter.getItem(i).getSrc().getName().toUpperCase(Locale.ROOT).contains(key.toUpperCase(Locale.ROOT)))
                        filters.add(adapter.getItem(i));
                } else
                    filters.add(adapter.getItem(i));
            }
            // The key is passed to the new adapter, and the adapter is stored in
            // last_search_adapter so that single deletes can remove the item from it as well.
            backup_list.setAdapter((last_search_adapter = new ContactsBackupAdapter(ContactsOperationActivity.this, filters, key)));
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu)
        {
            // Returning false means the action mode has no menu items to update.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem)
        {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode)
        {
            final View current_focus = getCurrentFocus();
            // Hides the keyboard only when there is a focused window and an input method manager
            // that is active.
            if (current_focus != null && imm != null && imm.isActive())
                imm.hideSoftInputFromWindow(current_focus.getWindowToken(), 0);
            // Restores the full list, then tries to return to the saved row and offset. If
            // restoring throws, the list falls back to the top.
            backup_list.setAdapter(adapter);
            try
            {
                backup_list.setSelectionFromTop(last_list_pos, last_top_padding);
            } catch (Exception e)
            {
                backup_list.setSelectionFromTop(0, 0);
            }
            // Cleared last, so handlers see the search as active until the list is fully restored.
            searchActionMode = null;
        }
    }
}
