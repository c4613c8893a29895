/*
 * Lets the user pick device contacts from a checkable list and saves the chosen ones as one vCard
 * file in the contacts backup folder, encrypted when a stored preference asks for it. onCreate
 * applies a theme from a stored setting, inflates the layout and then loads contacts through an
 * AtomicWorker: the adapter is built inside the worker's doWork, and view changes are posted with
 * runOnUiThread. Row taps and the header checkbox edit the adapter's marked positions. The done
 * button gathers the marked contacts, asks for a file name through FileNameEditorDialog, then runs
 * exportVCF in a second AtomicWorker and finishes with RESULT_OK if it succeeds. exportVCF gets
 * one combined vCard from the contacts provider through getVcfString and writes it to a plain File
 * or to a DocumentFile.
 */
package com.zaltetia.ragib.appbackup.iap.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.documentfile.provider.DocumentFile;

import com.google.gson.Gson;
import com.zaltetia.ragib.appbackup.iap.R;
import com.zaltetia.ragib.appbackup.iap.adapters.ContactsAdapter;
import com.zaltetia.ragib.appbackup.iap.concurrent.AtomicWorker;
import com.zaltetia.ragib.appbackup.iap.dialogs.FileNameEditorDialog;
import com.zaltetia.ragib.appbackup.iap.models.ContactInfo;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;
import com.zaltetia.ragib.appbackup.iap.utils._dynamic.EncryptionManager;
import com.zaltetia.ragib.appbackup.iap.utils._static.StreamUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContactsSelectionActivity extends AppCompatActivity {

    private Gson parser;
    private ListView content_list;
    /**
     * Assigned only inside loadContacts' worker. Its marked collection is used as a
     * position-to-boolean map in which unmarked positions are absent, so its size is the number of
     * selected rows.
     */
    private ContactsAdapter adapter;
    private CheckBox selection_status_box;
    private ImageButton done_selection;
    private View empty_indicator_view;

    private AlertDialog general_dialog;

    /**
     * Kept in a field so onDestroy can dismiss a dialog that is still open when the activity goes
     * away.
     */
    private FileNameEditorDialog fileNameEditorDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme must be set before setContentView inflates the layout. 1 to 3 are fixed
        // styles. 4 to 7 follow the system night mode, pairing a dark or deep-dark style at night
        // with the default or black-white style by day. 0 and any unknown value fall to the
        // default. For example, theme_id 6 gives DarkNoActionBar in night mode and
        // BlackWhiteNoActionBar otherwise.
        switch (RunTimeDataStorage.preferenceHandler.getInt("theme_id",
                0, false)) {
            case 1:
                setTheme(R.style.BlackWhiteNoActionBar);
                break;
            case 2:
                setTheme(R.style.DarkNoActionBar);
                break;
            case 3:
                setTheme(R.style.DeepDarkNoActionBar);
                break;
            case 4:
                // Masking uiMode with UI_MODE_NIGHT_MASK isolates the night bits from the other
                // mode flags, so only a true night setting matches UI_MODE_NIGHT_YES.
                if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                        == Configuration.UI_MODE_NIGHT_YES)
                    setTheme(R.style.DarkNoActionBar);
                else
                    setTheme(R.style.AppThemeNoActionBar);
                break;
            case 5:
                if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                        == Configuration.UI_MODE_NIGHT_YES)
                    setTheme(R.style.DeepDarkNoActionBar);
                else
                    setTheme(R.style.AppThemeNoActionBar);
                break;
            case 6:
                if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                        == Configuration.UI_MODE_NIGHT_YES)
                    setTheme(R.style.DarkNoActionBar);
                else
                    setTheme(R.style.BlackWhiteNoActionBar);
                break;
            case 7:
                if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                        == Configuration.UI_MODE_NIGHT_YES)
                    setTheme(R.style.DeepDarkNoActionBar);
                else
                    setTheme(R.style.BlackWhiteNoActionBar);
                break;
            default:
                setTheme(R.style.AppThemeNoActionBar);
        }

        // The layout must exist before initialize, because initializeUIComponents looks up its
        // views by id.
        setContentView(R.layout.activity_contacts_selection);
        initialize();
    }

    @Override
    protected void onDestroy() {
        // Open dialogs are dismissed before super.onDestroy so their windows do not outlive the
        // activity that owns them.
        if (general_dialog != null)
            general_dialog.dismiss();

        if (fileNameEditorDialog != null) {
            fileNameEditorDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * The order matters: the views and listeners must be set up before loadContacts, which uses
     * content_list and empty_indicator_view.
     */
    private void initialize() {
        initializeActivityData();
        initializeUIComponents();
        initializeUIComponentsData();
    }

    private void initializeActivityData() {
        parser = new Gson();
    }

    private void initializeUIComponents() {
        empty_indicator_view = findViewById(R.id.empty_indicator_view);
        content_list = (ListView) findViewById(R.id.content_list);
        selection_status_box = (CheckBox) findViewById(R.id.selection_status_box);
        done_selection = (ImageButton) findViewById(R.id.done_selection);

        content_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggles the row. Unmarking deletes the entry rather than storing false, which
                // keeps marked.size() equal to the selected count that the check below relies on.
                if (!adapter.marked.get(position))
                    adapter.marked.put(position, true);
                else
                    adapter.marked.delete(position);
                adapter.notifyDataSetChanged();
                // The header box is checked only when the list is non-empty and every row is
                // marked. With 3 rows and 3 marked it is checked; with 0 rows it stays unchecked
                // even though the size 0 equals the count 0.
                selection_status_box.setChecked(adapter.getCount() != 0 && adapter.marked.size() == adapter.getCount());
            }
        });

        selection_status_box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isChecked already reflects the state after the click, so a checked box means
                // select every position from 0 to count-1, and unchecked means clear them all.
                if (((CheckBox) v).isChecked()) {
                    for (int i = 0, count = adapter.getCount(); i < count; i++) {
                        adapter.marked.put(i, true);
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    adapter.marked.clear();
                    adapter.notifyDataSetChanged();
                }
            }
        });

        done_selection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Walks the rows in adapter order, so the export keeps the on-screen order. Null
                // items at marked positions are skipped.
                final List<ContactInfo> contactInfoList = new ArrayList<ContactInfo>(0);
                ContactInfo contactInfo;
                for (int i = 0; i < adapter.getCount(); i++) {
                    if (adapter.marked.get(i)) {
                        contactInfo = adapter.getItem(i);
                        if (contactInfo != null)
                            contactInfoList.add(contactInfo);
                    }
                }
                // With nothing selected, no dialog opens and a toast asks the user to select
                // items.
                if (contactInfoList.size() > 0) {
                    long timeMillis = System.currentTimeMillis();
                    final boolean encryption_enabled = RunTimeDataStorage.preferenceHandler
                            .getBoolean("contacts_encryption_flag", false,
                                    false);
                    // The suggested default name is "contacts_" followed by the current epoch
                    // milliseconds, so repeated exports get distinct names.
                    String unknownName = String.format("contacts_%s", timeMillis);
                    fileNameEditorDialog = new FileNameEditorDialog(ContactsSelectionActivity.this);
                    // The dialog gets "vcf" as the extension. The encryption label and lock icon
                    // are passed only when the encryption flag is on, and are null otherwise.
                    fileNameEditorDialog.show(unknownName, "vcf", encryption_enabled ?
                                    getString(R.string.encryption_enabled) : null,
                            encryption_enabled ? AppCompatResources.getDrawable(ContactsSelectionActivity.this,
                                    R.drawable.locked_icon) : null, new FileNameEditorDialog.NameFinalizedListener() {
                                @Override
                                public void onNameFinalized(final String nameFinalized) {
                                    View atomic_layout = getLayoutInflater().inflate(R.layout
                                                    .backup_indeterminate_progress_dlg_layout,
                                            null);
                                    ((ImageView) atomic_layout.findViewById(R.id.backup_type_icon))
                                            .setImageDrawable(AppCompatResources.getDrawable(ContactsSelectionActivity.this,
                                                    R.drawable.call_icon));

                                    // The export runs inside doWork, and both outcomes are posted
                                    // back with runOnUiThread because they touch the UI or the
                                    // activity lifecycle.
                                    new AtomicWorker(ContactsSelectionActivity.this, atomic_layout)
                                            .run(new AtomicWorker.AtomicWorkerInterface() {
                                                @Override
                                                public void doWork() {
                                                    if (exportVCF(contactInfoList, nameFinalized, encryption_enabled)) {
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // Reports success to the launching activity, then
                                                                // closes this screen. On failure the screen stays
                                                                // open so the user can retry.
                                                                ContactsSelectionActivity.this.setResult(Activity.RESULT_OK);
                                                                ContactsSelectionActivity.this.finish();
                                                            }
                                                        });
                                                    } else {
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Toast.makeText(ContactsSelectionActivity.this,
                                                                        R.string.something_wrong_retry,
                                                                        Toast.LENGTH_SHORT).show();
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                }
                            });

                } else {
                    Toast.makeText(ContactsSelectionActivity.this,
                            R.string.select_items_str, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void initializeUIComponentsData() {
        loadContacts();
    }

    private void loadContacts() {
        // The empty view is hidden and the list made invisible while contacts load. setEmptyView
        // is called only after the adapter is ready, so the empty indicator shows only when the
        // loaded list is truly empty, not during loading.
        new AtomicWorker(ContactsSelectionActivity.this, R.layout.atomic_worker_progress_layout,
                false, true).run(new AtomicWorker.AtomicWorkerInterface() {
            @Override
            public void doWork() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        View emptyView = content_list.getEmptyView();
                        if (emptyView != null && emptyView.getVisibility() == View.VISIBLE)
                            emptyView.setVisibility(View.INVISIBLE);
                        content_list.setVisibility(View.INVISIBLE);
                    }
                });
                // getContactsList queries the provider and decodes thumbnails. It runs in doWork,
                // while the view changes around it are posted to the UI thread.
                adapter = new ContactsAdapter(ContactsSelectionActivity.this, getContactsList());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        content_list.setEmptyView(empty_indicator_view);
                        content_list.setVisibility(View.VISIBLE);
                        content_list.setAdapter(adapter);
                    }
                });
            }
        });
    }

    /**
     * Builds the list shown to the user: nameless contacts first, in provider order, then named
     * contacts sorted case-insensitively. For example, provider rows "bob", null and "Alice" come
     * out as [null, Alice, bob]. The query asks for four columns and passes no selection or sort
     * order.
     */
    private List<ContactInfo> getContactsList() {
        List<ContactInfo> contactInfoList = new ArrayList<ContactInfo>(0),
                alphabetically_sorted_list = new ArrayList<ContactInfo>(0),
                no_name_list = new ArrayList<ContactInfo>(0);
        ContentResolver cr = getContentResolver();
        @SuppressLint("Recycle") Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{
                        ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.Contacts.LOOKUP_KEY,
                        ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,

                }, null, null, null);
        if (cur != null) {
            int id_index, display_name_index, phot_uri_index, lookup_uri_index;
            String id, display_name, lookup_key;
            Drawable photo_for_entity;

            if (cur.getCount() > 0) {
                // Only _ID uses the throwing lookup. The display name and photo reads below are
                // each wrapped so that a failure gives null for that contact instead of ending the
                // loop.
                id_index = cur.getColumnIndexOrThrow(ContactsContract.Contacts._ID);
                display_name_index = cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                lookup_uri_index = cur.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
                phot_uri_index = cur.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI);

                if (cur.moveToFirst()) {
                    do {
                        id = cur.getString(id_index);
                        lookup_key = cur.getString(lookup_uri_index);

                        try {
                            display_name = cur.getString(display_name_index);
                        } catch (Exception e) {
                            e.printStackTrace();
                            display_name = null;
                        }
                        try {
                            String photo_uri_raw = cur.getString(phot_uri_index);
                            // With no thumbnail URI no stream is opened. Any failure while opening
                            // or decoding leaves the contact without a photo.
                            InputStream photo_stream = (photo_uri_raw != null) ?
                                    cr.openInputStream(Uri.parse(photo_uri_raw)) : null;
                            try {
                                photo_for_entity = BitmapDrawable.createFromStream(photo_stream, null);
                            } finally {
                                // The stream is closed in finally, so it is released even when
                                // decoding throws.
                                if (photo_stream != null)
                                    photo_stream.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            photo_for_entity = null;
                        }

                        // Contacts with a name go to the list that gets sorted. Those without one
                        // keep null as their name and are placed ahead of it later.
                        if (display_name != null)
                            alphabetically_sorted_list.add(new ContactInfo(id, lookup_key,
                                    display_name, photo_for_entity));
                        else
                            no_name_list.add(new ContactInfo(id, lookup_key, null,
                                    photo_for_entity));
                    } while (cur.moveToNext());
                }

            }
            // The cursor is closed only when the query returned one. A null cursor yields an empty
            // list.
            cur.close();
        }

        // Only contacts with non-null names reach this list, so the null guard never decides a
        // result. Collections.sort is stable, so names that compare equal, such as "ann" and
        // "Ann", keep their provider order.
        Collections.sort(alphabetically_sorted_list, new Comparator<ContactInfo>() {
            @Override
            public int compare(ContactInfo c1, ContactInfo c2) {
                String n1 = c1.getContactName(), n2 = c2.getContactName();
                return (n1 != null && n2 != null) ? n1.compareToIgnoreCase(n2) : 0;
            }
        });

        contactInfoList.addAll(no_name_list);
        contactInfoList.addAll(alphabetically_sorted_list);

        return contactInfoList;
    }

    /**
     * Returns true only when the chosen write call reports success. Any missing piece, such as no
     * vCard data, no encryption key or a DocumentFile that could not be created, or a caught
     * exception, ends in false.
     */
    private boolean exportVCF(List<ContactInfo> contactInfoList, String nameFinalized, boolean encryption_enabled) {
        StringBuilder lookups_builder = new StringBuilder(0);
        String stringForExport;
        int contactCount = contactInfoList.size();
        // lookup keys joined by ':' for the multi-vCard URI
        for (int i = 0; i < contactCount; i++) {
            // Each key is followed by ':'. The trailing separator is cut off below, so keys a and
            // b give "a:b:" and then "a:b". Uri.encode then turns that into "a%3Ab" before it is
            // appended to CONTENT_MULTI_VCARD_URI.
            lookups_builder.append(contactInfoList.get(i).getLookupKey()).append(":");
        }
        // An empty selection builds an empty string and returns false without querying the
        // provider.
        if (lookups_builder.length() > 0) {
            String lookups_string = lookups_builder.toString();
            int length = lookups_string.length();
            stringForExport = getVcfString(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_MULTI_VCARD_URI,
                    Uri.encode(lookups_string.substring(0, length - 1))));

            if (stringForExport != null) {
                if (encryption_enabled) {
                    try {
                        // The encryption key is the decimal hashCode of the stored security hash
                        // string. If no hash is stored there is no encryptor, and the method falls
                        // through to return false.
                        String hash_data = RunTimeDataStorage.preferenceHandler
                                .getString("security_code_hash_data", null, false);
                        EncryptionManager.Encryptor encryptor = hash_data != null ?
                                new EncryptionManager.Encryptor(Integer.toString(hash_data.hashCode())) :
                                null;
                        if (encryptor != null) {
                            // A non-null backup_dir selects a plain File under
                            // contacts_backup_dir. Otherwise a text/x-vcard document is created in
                            // contacts_backup_doc_dir, and a null result from createFile means
                            // false.
                            if (RunTimeDataStorage.backup_dir != null) {
                                // getBytes() uses the platform default charset, which is UTF-8 on
                                // Android, matching the decoding in getVcfString.
                                return encryptor.storeEncryptedFile(stringForExport.getBytes(),
                                        new File(RunTimeDataStorage.contacts_backup_dir, nameFinalized),
                                        EncryptionManager.DATA_TYPE_CONTACTS_BACKUP, true);
                            } else {
                                DocumentFile file = RunTimeDataStorage.contacts_backup_doc_dir.createFile(
                                        "text/x-vcard", nameFinalized);
                                if (file != null) {
                                    return encryptor.storeEncryptedFile(getApplicationContext(),
                                            stringForExport.getBytes(), file,
                                            EncryptionManager.DATA_TYPE_CONTACTS_BACKUP, true);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    // The unencrypted path uses the same choice of destination, writing the raw
                    // vCard bytes through StreamUtils.
                    if (RunTimeDataStorage.backup_dir != null) {
                        return StreamUtils.writeToFile(new File(RunTimeDataStorage.contacts_backup_dir,
                                        nameFinalized), stringForExport.getBytes(),
                                false);
                    } else {
                        DocumentFile file = RunTimeDataStorage.contacts_backup_doc_dir.createFile(
                                "text/x-vcard", nameFinalized);
                        if (file != null) {
                            return StreamUtils.writeToFile(getApplicationContext(),
                                    file, stringForExport.getBytes(), false);
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Reads the whole provider stream into memory and decodes it with the default charset. It
     * returns null when no stream is opened or any read fails, and closes the stream in every
     * case.
     */
    private String getVcfString(Uri uri) {
        StringBuilder mResponce = new StringBuilder(0);
        InputStream is = null;
        try {
            is = getContentResolver().openInputStream(uri);
            if (is != null) {
                BufferedInputStream bufferedInputStream = new BufferedInputStream(is);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                int r = 0;
                byte[] b = new byte[1024];
                // read returns -1 at the end of the stream. Only r bytes are copied because the
                // last chunk is usually partial: 2500 bytes arrive as 1024, 1024 and 452.
                while ((r = bufferedInputStream.read(b)) != -1) {
                    bytes.write(b, 0, r);
                }
                mResponce.append(bytes.toString());
            } else
                return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return mResponce.toString();
    }

}
