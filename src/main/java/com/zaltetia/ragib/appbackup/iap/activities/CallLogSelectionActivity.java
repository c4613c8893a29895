/*
 * Lets the user pick call-log entries and writes the chosen ones into a zip backup, optionally
 * encrypting each entry. onCreate applies the stored theme and then loads data through an
 * AtomicWorker. That worker first builds a map from phone numbers to contact names and photos,
 * then reads the call log, fills gaps in each row from that map, and sorts the rows newest first
 * into the adapter. The adapter's marked set holds the selection: row taps, the select-all box and
 * the done button read or change it, and backupSelectedEntries walks it again when writing.
 * Pressing done asks for a file name, runs the backup on a second worker, sets RESULT_OK only on
 * success, and finishes the activity whether or not the backup worked.
 */
package com.zaltetia.ragib.appbackup.iap.activities;

import android.content.ContentResolver;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Pair;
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

import com.google.gson.Gson;
import com.zaltetia.ragib.appbackup.iap.R;
import com.zaltetia.ragib.appbackup.iap.adapters.CallLogAdapter;
import com.zaltetia.ragib.appbackup.iap.concurrent.AtomicWorker;
import com.zaltetia.ragib.appbackup.iap.dialogs.FileNameEditorDialog;
import com.zaltetia.ragib.appbackup.iap.models.CallLogBackupPackMetadata;
import com.zaltetia.ragib.appbackup.iap.models.CallLogUnitNode;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;
import com.zaltetia.ragib.appbackup.iap.utils._dynamic.EncryptionManager;
import com.zaltetia.ragib.appbackup.iap.utils._static.StreamUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.ZipOutputStream;

public class CallLogSelectionActivity extends AppCompatActivity {
    //components
    private View empty_indicator_view;
    /**
     * The list's adapter only exists after loadCallLog has run its worker. The empty view is also
     * attached only at the end of loading, so the empty indicator cannot show while the data is
     * still being read.
     */
    private ListView content_list;
    /**
     * Select-all box. Its checked state is kept in step with the selection by the item click
     * listener: it is checked only when every row is marked.
     */
    private CheckBox selection_status_box;
    private ImageButton done_selection;
    /**
     * Kept in a field so that onDestroy can dismiss the name dialog if it is still open when the
     * activity goes away.
     */
    private FileNameEditorDialog fileNameEditorDialog;
    private AlertDialog general_dialog;
    //vars
    private Gson parser;
    /**
     * Key is the phone number string exactly as the contacts provider stores it; value is the
     * display name and the decoded thumbnail, either of which may be null. It is written once by
     * loadCallLog, before getCallLogList reads it to fill missing names and photos.
     */
    private Map<String, Pair<String, Drawable>> contact_data_map;
    //packs
    private CallLogAdapter adapter;

    /**
     * The theme is applied before setContentView, so the inflated layout takes the chosen style's
     * attributes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Check the selected theme and set it appropriately
        super.onCreate(savedInstanceState);
        // The theme_id preference picks the style, and any unknown id falls to the default app
        // theme. For example, id 5 gives AppThemeNoActionBar in day mode and DeepDarkNoActionBar
        // when the system night flag is set.
        switch (RunTimeDataStorage.preferenceHandler.getInt("theme_id", 0, false)) {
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
                // Ids 4 to 7 follow the system night mode. Only the UI_MODE_NIGHT_MASK bits of
                // uiMode are compared, so other mode bits do not change the result.
                if ((getResources().getConfiguration().uiMode
                        & Configuration.UI_MODE_NIGHT_MASK)
                        != Configuration.UI_MODE_NIGHT_YES)
                    setTheme(R.style.AppThemeNoActionBar);
                else
                    setTheme(R.style.DarkNoActionBar);
                break;
            case 5:
                if ((getResources().getConfiguration().uiMode
                        & Configuration.UI_MODE_NIGHT_MASK)
                        != Configuration.UI_MODE_NIGHT_YES)
                    setTheme(R.style.AppThemeNoActionBar);
                else
                    setTheme(R.style.DeepDarkNoActionBar);
                break;
            case 6:
                if ((getResources().getConfiguration().uiMode
                        & Configuration.UI_MODE_NIGHT_MASK)
                        != Configuration.UI_MODE_NIGHT_YES)
                    setTheme(R.style.BlackWhiteNoActionBar);
                else
                    setTheme(R.style.DarkNoActionBar);
                break;
            case 7:
                if ((getResources().getConfiguration().uiMode
                        & Configuration.UI_MODE_NIGHT_MASK)
                        != Configuration.UI_MODE_NIGHT_YES)
                    setTheme(R.style.BlackWhiteNoActionBar);
                else
                    setTheme(R.style.DeepDarkNoActionBar);
                break;
            default:
                setTheme(R.style.AppThemeNoActionBar);
                break;
        }
        // setContentView must run after setTheme and before initialize, because initialize looks
        // up views in this layout.
        setContentView(R.layout.activity_call_log_selection);
        initialize();
    }

    @Override
    protected void onDestroy() {
        // Any dialog still showing is dismissed so it does not outlive the activity's window.
        if (general_dialog != null)
            general_dialog.dismiss();
        if (fileNameEditorDialog != null)
            fileNameEditorDialog.dismiss();
        super.onDestroy();
    }

    private void initialize() {
        // Order matters here. Gson is created first because the backup path serializes with it.
        // Views are bound before loading data, because loadCallLog uses content_list and
        // empty_indicator_view from its worker.
        initializeActivityData();
        initializeUIComponents();
        initializeUIComponentsData();
    }

    private void initializeActivityData() {
        //vars
        parser = new Gson();
    }

    private void initializeUIComponents() {
        //components
        empty_indicator_view = findViewById(R.id.empty_indicator_view);
        content_list = findViewById(R.id.content_list);
        selection_status_box = findViewById(R.id.selection_status_box);
        done_selection = findViewById(R.id.done_selection);

        // Tapping a row toggles its selection. A row is selected when its index is present as true
        // in marked.
        content_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Deselecting removes the index instead of storing false, so marked.size() always
                // equals the number of selected rows. The select-all check and the metadata entry
                // count both rely on that.
                if (!adapter.marked.get(position))
                    adapter.marked.put(position, true);
                else
                    adapter.marked.delete(position);
                adapter.notifyDataSetChanged();
                // The box is checked only when the list is not empty and every row is marked. For
                // example, with 5 rows and 4 marked it stays unchecked; marking the fifth makes
                // size 5 equal count 5, so it becomes checked.
                boolean state = true;
                if (adapter.getCount() == 0 || adapter.marked.size() != adapter.getCount())
                    state = false;
                selection_status_box.setChecked(state);
            }
        });
        selection_status_box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A CheckBox has already toggled itself when this listener runs, so isChecked
                // gives the new state. Checked marks every index from 0 to count-1; unchecked
                // clears all marks.
                if (((CheckBox) view).isChecked()) {
                    int i;
                    for (i = 0; i < adapter.getCount(); i++)
                        adapter.marked.put(i, true);
                    adapter.notifyDataSetChanged();
                } else {
                    adapter.marked.clear();
                    adapter.notifyDataSetChanged();
                }
            }
        });
        done_selection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This list only serves to check that something is selected. backupSelectedEntries
                // walks adapter.marked again by index when it writes the entries.
                final List<CallLogUnitNode> list = new ArrayList<>(0);
                for (int i = 0; i < adapter.getCount(); i++) {
                    if (adapter.marked.get(i)) {
                        CallLogUnitNode unit = adapter.getItem(i);
                        if (unit != null)
                            list.add(unit);
                    }
                }
                // When nothing is marked, no dialog opens and only a prompt toast is shown.
                if (list.size() > 0) {
                    // The same millisecond stamp is used for the suggested name base (call_log_
                    // followed by the stamp) and is passed to the backup as the metadata
                    // timestamp. The encryption flag is read once here, so the lock hint in the
                    // dialog and the actual write agree.
                    final long stamp = System.currentTimeMillis();
                    final boolean encryption_enabled = RunTimeDataStorage.preferenceHandler.getBoolean("call_log_encryption_flag", false, false);
                    final String name_base = String.format("call_log_%s", stamp);
                    fileNameEditorDialog = new FileNameEditorDialog(CallLogSelectionActivity.this);
                    // The dialog suggests the name base with a zip extension. When encryption is
                    // enabled it also shows a lock icon and a notice; otherwise both of those
                    // arguments are null.
                    fileNameEditorDialog.show(name_base, "zip",
                            encryption_enabled ? getString(R.string.encryption_enabled) : null,
                            encryption_enabled ? AppCompatResources.getDrawable(CallLogSelectionActivity.this, R.drawable.locked_icon) : null,
                            new FileNameEditorDialog.NameFinalizedListener() {
                                @Override
                                public void onNameFinalized(String name) {
                                    // The name returned by the dialog is copied into a final local
                                    // so the worker's anonymous class can capture it.
                                    final String filename = name;
                                    View layout = getLayoutInflater().inflate(R.layout.backup_indeterminate_progress_dlg_layout, null);
                                    ((ImageView) layout.findViewById(R.id.backup_type_icon)).setImageDrawable(
                                            AppCompatResources.getDrawable(CallLogSelectionActivity.this, R.drawable.call_icon)
                                    );
                                    // The worker shows this progress layout, with the call icon
                                    // set above, while doWork runs.
                                    final AtomicWorker worker = new AtomicWorker(CallLogSelectionActivity.this, layout);
                                    worker.run(new AtomicWorker.AtomicWorkerInterface() {
                                        @Override
                                        public void doWork() {
                                            try {
                                                // RESULT_OK is set only when backupSelectedEntries
                                                // returns without throwing. On failure the result is
                                                // left as the activity default.
                                                backupSelectedEntries(filename, stamp, encryption_enabled);
                                                setResult(RESULT_OK);
                                            } catch (Exception e) {
                                                // UI work from inside doWork goes through
                                                // runOnUiThread, so the failure toast is posted to
                                                // the main thread.
                                                e.printStackTrace();
                                                runOnUiThread(
                                                        new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Toast.makeText(CallLogSelectionActivity.this, R.string.Backup_Failed, Toast.LENGTH_SHORT).show();
                                                            }
                                                        }
                                                );
                                            } finally {
                                                // The finally block finishes the activity after both
                                                // success and failure, so the selection screen never
                                                // stays open after a backup attempt.
                                                runOnUiThread(
                                                        new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                finish();
                                                            }
                                                        }
                                                );
                                            }
                                        }
                                    });
                                }
                            }
                    );
                } else
                    Toast.makeText(CallLogSelectionActivity.this, R.string.select_items_str, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void initializeUIComponentsData() {
        loadCallLog();
    }

    private void loadCallLog() {
        // Loads contacts and the call log through an AtomicWorker with the standard progress
        // layout, then hands the rows to the list.
        AtomicWorker worker = new AtomicWorker(this, R.layout.atomic_worker_progress_layout, false, true);
        worker.run(new AtomicWorker.AtomicWorkerInterface() {
            @Override
            public void doWork() {
                // While loading, both the list and any visible empty view are hidden, so stale
                // content or an empty indicator is not shown during the read.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        View indicator_view = content_list.getEmptyView();
                        if (indicator_view != null && indicator_view.getVisibility() == View.VISIBLE)
                            indicator_view.setVisibility(View.INVISIBLE);
                        content_list.setVisibility(View.INVISIBLE);
                    }
                });
                // The contact map must be assigned before getCallLogList runs, because that method
                // reads contact_data_map for every call row.
                contact_data_map = getContactDataMap();
                adapter = new CallLogAdapter(CallLogSelectionActivity.this, getCallLogList());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The empty view is attached only after the adapter data exists. An empty
                        // call log then shows the indicator rather than a blank list.
                        content_list.setEmptyView(empty_indicator_view);
                        content_list.setVisibility(View.VISIBLE);
                        content_list.setAdapter(adapter);
                    }
                });
            }


            // Builds the number-to-contact map from phone data rows. Each row gives one number
            // with its contact's display name and thumbnail.
            public Map<String, Pair<String, Drawable>> getContactDataMap() {
                String name, number, photo_thumb_uri, contact_id, phone_book_id;
                Map<String, Pair<String, Drawable>> contact_map = new HashMap<>(0);
                Uri uri;
                ContentResolver resolver = getContentResolver();
                Cursor phone_cursor = resolver.query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI
                        , new String[]{
                                ContactsContract.CommonDataKinds.Phone._ID,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                                ContactsContract.CommonDataKinds.Phone.NUMBER,
                                ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI
                        },
                        null, null, null);
                // A null cursor or a cursor with no rows gives an empty map. Call rows then keep
                // only the names and photos that the call log itself caches.
                if (phone_cursor != null) {
                    if (phone_cursor.getCount() > 0) {
                        int idx_phone_book_id = phone_cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID);
                        int idx_contact_id = phone_cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
                        int idx_name = phone_cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                        int idx_number = phone_cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                        int idx_photo_thumb_uri = phone_cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI);
                        while (phone_cursor.moveToNext()) {
                            phone_book_id = phone_cursor.getString(idx_phone_book_id);
                            contact_id = phone_cursor.getString(idx_contact_id);
                            // Each column is read in its own try block, so a failure on one value
                            // sets only that value to null instead of dropping the row.
                            try {
                                name = phone_cursor.getString(idx_name);
                            } catch (Exception e) {
                                e.printStackTrace();
                                name = null;
                            }
                            try {
                                number = phone_cursor.getString(idx_number);
                            } catch (Exception e) {
                                e.printStackTrace();
                                number = null;
                            }
                            try {
                                photo_thumb_uri = phone_cursor.getString(idx_photo_thumb_uri);
                            } catch (Exception e) {
                                e.printStackTrace();
                                photo_thumb_uri = null;
                            }
                            Drawable drawable = null;
                            // The thumbnail is decoded from the URI the provider gives. If the
                            // stream cannot be opened or decoded, the drawable stays null, the row
                            // is still kept, and the name is still kept.
                            if (photo_thumb_uri != null) {
                                try {
                                    uri = Uri.parse(photo_thumb_uri);
                                    try (InputStream photo_stream = resolver.openInputStream(uri)) {
                                        drawable = BitmapDrawable.createFromStream(photo_stream, null);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Rows without a number are skipped. When two phone rows share the
                            // same number string, the later row overwrites the earlier one.
                            // Lookups are by exact string, so the same number written in two
                            // different formats gives two separate keys.
                            if (number != null)
                                contact_map.put(number, new Pair<>(name, drawable));
                        }

                    }
                    // The cursor is closed after every row has been read.
                    phone_cursor.close();
                }
                return contact_map;
            }
        });
    }

    /**
     * Reads every call-log row into CallLogUnitNode objects, fills gaps from contact_data_map, and
     * returns the rows sorted newest first. The adapter positions follow this order, and backup
     * entry names are built from those positions.
     */
    private List<CallLogUnitNode> getCallLogList() {
        List<CallLogUnitNode> call_logs = new ArrayList<>(0);
        ContentResolver resolver = getContentResolver();
        // A null projection asks for all columns. Each column is then looked up by name with
        // getColumnIndexOrThrow, which throws if the column is absent; the try block around each
        // read catches that.
        Cursor call_cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
        if (call_cursor != null) {
            if (call_cursor.getCount() > 0) {
                Uri uri;
                Drawable drawable;
                Pair<String, Drawable> contact_data;
                //columns
                String number, formatted_number, normalized_number, via_number, numberlabel, name, countryiso,
                        call_screening_app_name, call_screening_component_name, subscription_component_name, subscription_id,
                        postDialDigits, photo_uri, transcription, geocoded_location, subject;
                long date, duration, dataUsage;
                int type, numbertype, block_reason, missed_reason, features, presentation, priority,
                        is_read, new_status;
                // A missing or failing column never drops a row. It only puts a fallback value in
                // that field: null for text, -1 for most numbers.
                while (call_cursor.moveToNext()) {
                    try {
                        number = call_cursor.getString(call_cursor.getColumnIndexOrThrow(CallLog.Calls.NUMBER));
                    } catch (Exception e) {
                        e.printStackTrace();
                        number = null;
                    }
                    // Rows whose number is null or cannot be read are skipped entirely, so they
                    // can never be selected or backed up.
                    if (number != null) {
                        // Looks up the call's number string exactly, so a contact is found only
                        // when both providers store the number in the same form. A null result
                        // means no contact fallback for this row.
                        contact_data = contact_data_map.get(number);
                        try {
                            formatted_number = call_cursor.getString(call_cursor.getColumnIndexOrThrow(CallLog.Calls.CACHED_FORMATTED_NUMBER));
                        } catch (Exception e) {
                            e.printStackTrace();
                            formatted_number = null;
                        }
                        try {
                            normalized_number = call_cursor.getString(call_cursor.getColumnIndexOrThrow(CallLog.Calls.CACHED_NORMALIZED_NUMBER));
                        } catch (Exception e) {
                            e.printStackTrace();
                            normalized_number = null;
                        }
                        try {
                            numberlabel = call_cursor.getString(call_cursor.getColumnIndexOrThrow(CallLog.Calls.CACHED_NUMBER_LABEL));
                        } catch (Exception e) {
                            e.printStackTrace();
                            numberlabel = null;
                        }
                        // The cached name from the call log is preferred. The contact's display
                        // name is used only when the cached name is null, or when reading the
                        // cached name throws.
                        try {
                            name = call_cursor.getString(call_cursor.getColumnIndexOrThrow(CallLog.Calls.CACHED_NAME));
                            if (name == null && contact_data != null)
                                name = contact_data.first;
                        } catch (Exception e) {
                            e.printStackTrace();
                            name = null;
                            if (contact_data != null) {
                                try {
                                    name = contact_data.first;
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                        try {
                            countryiso = call_cursor.getString(call_cursor.getColumnIndexOrThrow(CallLog.Calls.COUNTRY_ISO));
                        } catch (Exception e) {
                            e.printStackTrace();
                            countryiso = null;
                        }
                        // Columns introduced in later platform versions are read only on devices
                        // at or above that version (S for subject, missed reason and priority; N
                        // for via number, post-dial digits and transcription; Q for screening and
                        // block reason). On older devices they get the fallback without touching
                        // the cursor.
                        try {
                            subject = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? call_cursor.getString(call_cursor.getColumnIndexOrThrow(CallLog.Calls.SUBJECT)) : null;
                        } catch (Exception e) {
                            e.printStackTrace();
                            subject = null;
                        }
                        try {
                            via_number = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? call_cursor.getString(call_cursor.getColumnIndexOrThrow(CallLog.Calls.VIA_NUMBER)) : null;
                        } catch (Exception e) {
                            e.printStackTrace();
                            via_number = null;
                        }
                        try {
                            geocoded_location = call_cursor.getString(call_cursor.getColumnIndexOrThrow(CallLog.Calls.GEOCODED_LOCATION));
                        } catch (Exception e) {
                            e.printStackTrace();
                            geocoded_location = null;
                        }
                        try {
                            call_screening_app_name = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ? call_cursor.getString(call_cursor.getColumnIndexOrThrow(CallLog.Calls.CALL_SCREENING_APP_NAME)) : null;
                        } catch (Exception e) {
                            e.printStackTrace();
                            call_screening_app_name = null;
                        }
                        try {
                            call_screening_component_name = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ? call_cursor.getString(call_cursor.getColumnIndexOrThrow(CallLog.Calls.CALL_SCREENING_COMPONENT_NAME)) : null;
                        } catch (Exception e) {
                            e.printStackTrace();
                            call_screening_component_name = null;
                        }
                        try {
                            subscription_component_name = call_cursor.getString(call_cursor.getColumnIndexOrThrow(CallLog.Calls.PHONE_ACCOUNT_COMPONENT_NAME));
                        } catch (Exception e) {
                            e.printStackTrace();
                            subscription_component_name = null;
                        }
                        try {
                            subscription_id = call_cursor.getString(call_cursor.getColumnIndexOrThrow(CallLog.Calls.PHONE_ACCOUNT_ID));
                        } catch (Exception e) {
                            e.printStackTrace();
                            subscription_id = null;
                        }
                        try {
                            postDialDigits = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? call_cursor.getString(call_cursor.getColumnIndexOrThrow(CallLog.Calls.POST_DIAL_DIGITS)) : null;
                        } catch (Exception e) {
                            e.printStackTrace();
                            postDialDigits = null;
                        }
                        try {
                            transcription = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? call_cursor.getString(call_cursor.getColumnIndexOrThrow(CallLog.Calls.TRANSCRIPTION)) : null;
                        } catch (Exception e) {
                            e.printStackTrace();
                            transcription = null;
                        }
                        try {
                            // Numeric columns that cannot be read become -1. A value of -1
                            // therefore means the value was unavailable, not a real date or
                            // duration.
                            date = call_cursor.getLong(call_cursor.getColumnIndexOrThrow(CallLog.Calls.DATE));
                        } catch (Exception e) {
                            e.printStackTrace();
                            date = -1;
                        }
                        try {
                            duration = call_cursor.getLong(call_cursor.getColumnIndexOrThrow(CallLog.Calls.DURATION));
                        } catch (Exception e) {
                            e.printStackTrace();
                            duration = -1;
                        }
                        try {
                            dataUsage = call_cursor.getLong(call_cursor.getColumnIndexOrThrow(CallLog.Calls.DATA_USAGE));
                        } catch (Exception e) {
                            e.printStackTrace();
                            dataUsage = -1;
                        }
                        try {
                            type = call_cursor.getInt(call_cursor.getColumnIndexOrThrow(CallLog.Calls.TYPE));
                        } catch (Exception e) {
                            e.printStackTrace();
                            type = -1;
                        }
                        try {
                            numbertype = call_cursor.getInt(call_cursor.getColumnIndexOrThrow(CallLog.Calls.CACHED_NUMBER_TYPE));
                        } catch (Exception e) {
                            e.printStackTrace();
                            numbertype = -1;
                        }
                        try {
                            block_reason = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ? call_cursor.getInt(call_cursor.getColumnIndexOrThrow(CallLog.Calls.BLOCK_REASON)) : -1;
                        } catch (Exception e) {
                            e.printStackTrace();
                            block_reason = -1;
                        }
                        try {
                            missed_reason = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? call_cursor.getInt(call_cursor.getColumnIndexOrThrow(CallLog.Calls.MISSED_REASON)) : -1;
                        } catch (Exception e) {
                            e.printStackTrace();
                            missed_reason = -1;
                        }
                        try {
                            features = call_cursor.getInt(call_cursor.getColumnIndexOrThrow(CallLog.Calls.FEATURES));
                        } catch (Exception e) {
                            e.printStackTrace();
                            features = -1;
                        }
                        try {
                            // Presentation falls back to PRESENTATION_ALLOWED rather than -1, so
                            // an unreadable value is stored as the allowed presentation.
                            presentation = call_cursor.getInt(call_cursor.getColumnIndexOrThrow(CallLog.Calls.NUMBER_PRESENTATION));
                        } catch (Exception e) {
                            e.printStackTrace();
                            presentation = CallLog.Calls.PRESENTATION_ALLOWED;
                        }
                        try {
                            priority = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? call_cursor.getInt(call_cursor.getColumnIndexOrThrow(CallLog.Calls.PRIORITY)) : -1;
                        } catch (Exception e) {
                            e.printStackTrace();
                            priority = -1;
                        }
                        try {
                            is_read = call_cursor.getInt(call_cursor.getColumnIndexOrThrow(CallLog.Calls.IS_READ));
                        } catch (Exception e) {
                            e.printStackTrace();
                            is_read = -1;
                        }
                        try {
                            new_status = call_cursor.getInt(call_cursor.getColumnIndexOrThrow(CallLog.Calls.NEW));
                        } catch (Exception e) {
                            e.printStackTrace();
                            new_status = -1;
                        }
                        // The drawable is reset for each row, so a photo from the previous row
                        // cannot carry over into this one.
                        drawable = null;
                        try {
                            // The cached photo URI is read only from M onward. Empty or null URIs
                            // skip decoding, and a stream or decode error leaves the drawable
                            // null.
                            photo_uri = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? call_cursor.getString(call_cursor.getColumnIndexOrThrow(CallLog.Calls.CACHED_PHOTO_URI)) : null;
                            if (!TextUtils.isEmpty(photo_uri)) {
                                try {
                                    uri = Uri.parse(photo_uri);
                                    try (InputStream photo_stream = resolver.openInputStream(uri)) {
                                        drawable = BitmapDrawable.createFromStream(photo_stream, null);
                                    }
                                } catch (Exception e) {
                                    drawable = null;
                                    e.printStackTrace();
                                }
                            }
                            // If no cached photo was decoded, the contact thumbnail from the map
                            // is used, when there is one.
                            if (drawable == null && contact_data != null)
                                drawable = contact_data.second;
                        } catch (Exception e) {
                            e.printStackTrace();
                            drawable = null;
                            if (contact_data != null) {
                                try {
                                    drawable = contact_data.second;
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                        // now creating the unit and adding it in the list
                        CallLogUnitNode model = new CallLogUnitNode(
                                number, formatted_number, normalized_number, numberlabel,
                                name, countryiso, subject, via_number, geocoded_location, call_screening_app_name,
                                call_screening_component_name, subscription_component_name, subscription_id,
                                postDialDigits, transcription, date, duration, dataUsage, type, numbertype,
                                block_reason, missed_reason, features, presentation, priority, is_read, new_status,
                                drawable
                        );
                        // Only rows with a non-null number reach this point and are added to the
                        // list.
                        call_logs.add(model);
                    }
                }
            }
            call_cursor.close();
        }
        // Rows are sorted by getTimestamp in descending order, because o2 is compared to o1. For
        // example, timestamps 100, 300 and 200 end up ordered 300, 200, 100.
        Collections.sort(call_logs, new Comparator<CallLogUnitNode>() {
            @Override
            public int compare(CallLogUnitNode o1, CallLogUnitNode o2) {
                return Long.compare(o2.getTimestamp(), o1.getTimestamp());
            }
        });
        return call_logs;
    }

    /**
     * Writes a zip holding a validation entry, a metadata JSON entry and one JSON entry per marked
     * row. Each row's entry is encrypted when encryption is on and an encryptor can be built. The
     * zip is closed in all cases, including when an exception is thrown.
     */
    private void backupSelectedEntries(String filename, long stamp, boolean encryption_enabled) throws Exception {
        BufferedOutputStream buffer;
        // When backup_dir is set, the file goes into call_log_backup_dir as a plain File.
        // Otherwise a document with that name is created in call_log_backup_doc_dir and opened for
        // writing through the content resolver.
        if (RunTimeDataStorage.backup_dir != null)
            buffer = new BufferedOutputStream(new FileOutputStream(new File(RunTimeDataStorage.call_log_backup_dir, filename)));
        else
            buffer = new BufferedOutputStream(getContentResolver().
                    openOutputStream(RunTimeDataStorage.call_log_backup_doc_dir.createFile("", filename).getUri()));
        ZipOutputStream zos = new ZipOutputStream(
                buffer
        );
        try {
            // Compression preference: 1 gives the default deflate level, 2 gives best compression,
            // and any other value, including the default 0, stores entries without compression.
            int level = RunTimeDataStorage.preferenceHandler.getInt("backup_compression_mode_id", 0, false);
            switch (level) {
                case 1:
                    zos.setLevel(Deflater.DEFAULT_COMPRESSION);
                    break;
                case 2:
                    zos.setLevel(Deflater.BEST_COMPRESSION);
                    break;
                default:
                    zos.setLevel(Deflater.NO_COMPRESSION);
                    break;
            }
            // The fixed validation entry is written first, before the metadata and the data
            // entries.
            StreamUtils.writeZipEntry(zos, "metadata/appbackup_call_log_backup_file_validation_key_1503050",
                    "appbackup_call_log_backup_file_validation_key_1503050:3".getBytes());
            if (encryption_enabled) {
                //getting encryptor
                EncryptionManager.Encryptor encryptor = null;
                // The encryption key text is the decimal form of the String hashCode of the stored
                // security code hash. With no stored hash there is no encryptor.
                String security_code_hash = RunTimeDataStorage.preferenceHandler.getString("security_code_hash_data", null, false);
                if (security_code_hash != null)
                    encryptor = new EncryptionManager.Encryptor(Integer.toString(security_code_hash.hashCode()));
                // Without an encryptor the backup is written in plain form, even though encryption
                // was requested. Its metadata then records the encryption flag as false and the
                // IVs as null.
                if (encryptor != null) {
                    byte[] backupiv, encbackupiv;
                    byte[] bytes;
                    // The IV and its encrypted form go into the metadata. The metadata count is
                    // marked.size(), which is the number of selected rows.
                    backupiv = encryptor.getIV();
                    encbackupiv = encryptor.getEncryptedIV();
                    //writing metadata file
                    StreamUtils.writeZipEntry(zos, "metadata/metadata.json",
                            parser.toJson(new CallLogBackupPackMetadata(
                                    3, adapter.marked.size(),
                                    stamp, true, backupiv, encbackupiv)).getBytes());
                    //writing call log data files
                    for (int i = 0; i < adapter.getCount(); i++) {
                        // Entries are named from the row's list position plus one. For example,
                        // marking rows 0 and 3 writes logs/entry_1 and logs/entry_4.
                        if (adapter.marked.get(i)) {
                            CallLogUnitNode current_backup_unit = adapter.getItem(i).getAtomicNode();
                            String current_data = parser.toJson(current_backup_unit);
                            bytes = encryptor.getEncryptedDataFromData(
                                    current_data.getBytes()
                                    , EncryptionManager.DATA_TYPE_CALL_LOG_BACKUP, false);
                            // When encryption returns null for an entry, no zip entry is written
                            // for that row.
                            if (bytes != null)
                                StreamUtils.writeZipEntry(zos, String.format("logs/entry_%s", i + 1), bytes);
                        }
                    }
                } else {
                    //writing metadata file
                    StreamUtils.writeZipEntry(zos, "metadata/metadata.json",
                            parser.toJson(new CallLogBackupPackMetadata(
                                    3, adapter.marked.size(),
                                    stamp, false, null, null)).getBytes());
                    //writing call log data files
                    for (int i = 0; i < adapter.getCount(); i++) {
                        // Plain path: each marked row's atomic node is serialized to JSON by Gson
                        // and stored as it is, using the same position-based entry names.
                        if (adapter.marked.get(i)) {
                            CallLogUnitNode current_backup_unit = adapter.getItem(i).getAtomicNode();
                            String current_data = parser.toJson(current_backup_unit);
                            StreamUtils.writeZipEntry(zos, String.format("logs/entry_%s", i + 1), current_data.getBytes());
                        }
                    }
                }
            } else {
                //writing metadata file
                StreamUtils.writeZipEntry(zos, "metadata/metadata.json",
                        parser.toJson(new CallLogBackupPackMetadata(
                                3, adapter.marked.size(),
                                stamp, false, null, null)).getBytes());
                //writing call log data files
                for (int i = 0; i < adapter.getCount(); i++) {
                    // Same plain write as above, used when encryption is turned off in
                    // preferences.
                    if (adapter.marked.get(i)) {
                        CallLogUnitNode current_backup_unit = adapter.getItem(i).getAtomicNode();
                        String current_data = parser.toJson(current_backup_unit);
                        StreamUtils.writeZipEntry(zos, String.format("logs/entry_%s", i + 1), current_data.getBytes());
                    }
                }
            }
        } finally {
            // Closing the ZipOutputStream finishes the archive and also closes the buffered stream
            // and the file or document stream beneath it.
            zos.close();
        }
    }


}
