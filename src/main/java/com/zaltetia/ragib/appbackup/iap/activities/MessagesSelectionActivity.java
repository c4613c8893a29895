/*
 * Lets the user pick SMS conversations and writes the chosen ones into a zip backup, optionally
 * encrypting each message. On start it applies a stored theme. A worker then reads phone contacts
 * into a number-to-name-and-photo map and groups SMS rows into per-thread conversations that feed
 * a list adapter. Taps toggle rows in the adapter's marked set, a header checkbox marks or clears
 * every row, and the done button asks for a file name and runs the backup in a second worker. The
 * backup writes a validation entry, a JSON metadata entry with counts and the stamp, and one entry
 * per message; the activity then finishes after success or failure.
 */
package com.zaltetia.ragib.appbackup.iap.activities;

import android.content.ContentResolver;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Telephony;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.documentfile.provider.DocumentFile;

import com.google.gson.Gson;
import com.zaltetia.ragib.appbackup.iap.R;
import com.zaltetia.ragib.appbackup.iap.adapters.MessageAdapter;
import com.zaltetia.ragib.appbackup.iap.concurrent.AtomicWorker;
import com.zaltetia.ragib.appbackup.iap.dialogs.FileNameEditorDialog;
import com.zaltetia.ragib.appbackup.iap.models.MessageBackupPackMetadata;
import com.zaltetia.ragib.appbackup.iap.models.MessageBundleNode;
import com.zaltetia.ragib.appbackup.iap.models.UnitMessage;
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

/**
 * Screen state is filled in stages: views are bound in initializeUIComponents, then adapter and
 * contact_data_map are set by the loading worker. The list, checkbox and done listeners all read
 * adapter and its marked set, so they rely on that load having run.
 */
public class MessagesSelectionActivity extends AppCompatActivity {
    private View       empty_indicator_view;
    private ListView   content_list;
    private ImageButton done_selection;

    /**
     * Built by the loading worker. Its marked set records which row positions are selected and is
     * read by every listener and by the backup.
     */
    private MessageAdapter adapter;
    /**
     * Shared Gson instance that turns each UnitMessage and the metadata object into the JSON bytes
     * written to the zip.
     */
    private Gson           parser;

    private CheckBox           selection_status_box;
    /**
     * Maps a phone number, exactly as stored in the contacts provider, to the contact's display
     * name and thumbnail. Message addresses are matched against these keys by exact string.
     */
    private Map<String, Pair<String, Drawable>> contact_data_map;

    private AlertDialog        general_dialog;
    /**
     * Kept in a field so onDestroy can dismiss it and no dialog window outlives the activity.
     */
    private FileNameEditorDialog fileNameEditorDialog;

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme must be set before setContentView inflates the layout. Ids 4 to 7 follow the
        // system night mode: for example, id 4 gives DarkNoActionBar with night mode on and
        // AppThemeNoActionBar with it off. Unknown ids, including the default 0, fall back to
        // AppThemeNoActionBar.
        switch( RunTimeDataStorage.preferenceHandler.getInt("theme_id", 0, false) ){
            case 1:{
                setTheme(R.style.BlackWhiteNoActionBar);
                break;
            }
            case 2:{
                setTheme(R.style.DarkNoActionBar);
                break;
            }
            case 3:{
                setTheme(R.style.DeepDarkNoActionBar);
                break;
            }
            case 4:{
                // Masks uiMode down to its night bits and compares them with UI_MODE_NIGHT_YES, so
                // an undefined night mode counts as day.
                if(( getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK ) != Configuration.UI_MODE_NIGHT_YES)
                    setTheme(R.style.AppThemeNoActionBar);
                else
                    setTheme(R.style.DarkNoActionBar);
                break;
            }
            case 5:{
                if(( getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK ) != Configuration.UI_MODE_NIGHT_YES)
                    setTheme(R.style.AppThemeNoActionBar);
                else
                    setTheme(R.style.DeepDarkNoActionBar);
                break;
            }
            case 6:{
                if(( getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK ) != Configuration.UI_MODE_NIGHT_YES)
                    setTheme(R.style.BlackWhiteNoActionBar);
                else
                    setTheme(R.style.DarkNoActionBar);
                break;
            }
            case 7:{
                if(( getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK ) != Configuration.UI_MODE_NIGHT_YES)
                    setTheme(R.style.BlackWhiteNoActionBar);
                else
                    setTheme(R.style.DeepDarkNoActionBar);
                break;
            }
            default:{
                setTheme(R.style.AppThemeNoActionBar);
                break;
            }
        }

        setContentView(R.layout.activity_messages_selection);

        // Runs after setContentView because initialization looks up views by id.
        initialize();
    }

    @Override
    protected void onDestroy(){
        if( general_dialog != null )
            general_dialog.dismiss();


        if( fileNameEditorDialog != null )
            fileNameEditorDialog.dismiss();

        super.onDestroy();
    }

    private void initialize(){
        // Order matters: the parser is created first, views are bound and listeners attached next,
        // and loading starts last so the worker finds content_list already bound.
        initializeActivityData();
        initializeUIComponents();
        initializeUIComponentsData();
    }

    private void initializeActivityData(){
        parser = new Gson();
    }

    private void initializeUIComponents(){
        empty_indicator_view = findViewById(R.id.empty_indicator_view);

        content_list = findViewById(R.id.content_list);

        selection_status_box = findViewById(R.id.selection_status_box);

        done_selection = findViewById(R.id.done_selection);

        // Toggles the tapped position. An unmarked row is put as true, while a marked row is
        // removed rather than set false, so marked.size() equals the number of selected rows.
        content_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if(!adapter.marked.get(i)){
                    adapter.marked.put(i, true);
                }else{
                    adapter.marked.delete(i);
                }

                adapter.notifyDataSetChanged();

                // Keeps the header box in step: it is checked only when the list is non-empty and
                // every row is marked. With 5 rows and 5 marked it is checked; with 0 rows it
                // stays unchecked.
                selection_status_box.setChecked((adapter.getCount() != 0 && adapter.marked.size() == adapter.getCount()));
            }
        });

        selection_status_box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The box has already toggled when onClick runs, so its new state decides. Checked
                // marks positions 0 to count-1; unchecked empties the marked set.
                if (((CheckBox) view).isChecked()){
                    for(int i = 0; i < adapter.getCount(); i++){
                        adapter.marked.put(i, true);
                    }
                    adapter.notifyDataSetChanged();
                }else{
                    adapter.marked.clear();
                    adapter.notifyDataSetChanged();
                }
            }
        });

        done_selection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Gathers marked conversations in list order and skips null items. Only whether
                // this list is empty is used here, because the backup re-reads the adapter.
                final List<MessageBundleNode> selected = new ArrayList<MessageBundleNode>(0);

                for(int idx = 0; idx < adapter.getCount(); idx++){
                    if(adapter.marked.get(idx)){
                        final MessageBundleNode tmp = adapter.getItem(idx);

                        if( tmp != null)
                            selected.add(tmp);
                    }
                }

                if( selected.size() > 0 ){
                    // Read once, so the dialog's lock hint and the backup both use this same
                    // value.
                    final boolean encryption_enabled = RunTimeDataStorage.preferenceHandler.getBoolean("messages_encryption_flag", false, false);

                    // The same millisecond stamp forms the default name, messages_ followed by
                    // that count, and is stored in the metadata, tying the file name to its
                    // contents.
                    final long stamp = System.currentTimeMillis();

                    final String default_file_name = String.format("messages_%s", stamp);

                    // A new dialog is created on each press and kept in the field for onDestroy.
                    fileNameEditorDialog = new FileNameEditorDialog(MessagesSelectionActivity.this);

                    // The lock text and icon are passed only when encryption is on; otherwise both
                    // are null. The backup starts only once the dialog reports a finalised name.
                    fileNameEditorDialog.show(default_file_name, "zip", encryption_enabled ? MessagesSelectionActivity.this.getString(R.string.encryption_enabled) : null, encryption_enabled ? AppCompatResources.getDrawable(MessagesSelectionActivity.this, R.drawable.locked_icon) : null, new FileNameEditorDialog.NameFinalizedListener() {
                        @Override
                        public void onNameFinalized(@NonNull final String default_file_name_tmp) {
                            View progressView = getLayoutInflater().inflate(R.layout.backup_indeterminate_progress_dlg_layout, null);

                            ((ImageView) progressView.findViewById(R.id.backup_type_icon)).setImageDrawable(AppCompatResources.getDrawable(MessagesSelectionActivity.this,R.drawable.message_icon));

                            // The progress view shows the message icon while the backup worker
                            // runs.
                            AtomicWorker worker = new AtomicWorker(MessagesSelectionActivity.this, progressView);

                            worker.run(new AtomicWorker.AtomicWorkerInterface() {
                                @Override
                                public void doWork() {
                                    try {
                                        // Any exception from writing, including a rethrown
                                        // encryption failure, lands in the catch below and shows a
                                        // failure toast. RESULT_OK is set only when the whole zip
                                        // was written.
                                        backupSelectedMessages(default_file_name_tmp, stamp, encryption_enabled);
                                        setResult(RESULT_OK);
                                    }catch (Exception e){
                                        e.printStackTrace();

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(MessagesSelectionActivity.this, R.string.Backup_Failed, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }finally {
                                        // finish runs on the UI thread after success and after
                                        // failure alike, so the screen closes either way.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                finish();
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    });
                }else{
                    // Nothing is marked, so the screen stays open and prompts the user instead of
                    // writing an empty backup.
                    Toast.makeText(MessagesSelectionActivity.this, R.string.select_messages_str, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void initializeUIComponentsData(){
        loadMessages();
    }

    private void loadMessages(){
        // Progress worker for the initial load. The list is hidden during the queries and shown
        // again with the new adapter.
        AtomicWorker atomicWorker = new AtomicWorker(this, R.layout.atomic_worker_progress_layout, false, true);

        atomicWorker.run(new AtomicWorker.AtomicWorkerInterface() {
            @Override
            public void doWork() {
                // View changes go through runOnUiThread because they are made from inside doWork.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        View emptyView = content_list.getEmptyView();

                        if (emptyView != null && emptyView.getVisibility() == View.VISIBLE)
                            emptyView.setVisibility(View.INVISIBLE);

                        content_list.setVisibility(View.INVISIBLE);
                    }
                });

                // Must run before getConversationList, which reads contact_data_map to title each
                // conversation.
                contact_data_map = getContactDataMap();

                adapter = new MessageAdapter(MessagesSelectionActivity.this, getConversationList());

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The empty view is attached only now, so an empty result shows the
                        // indicator after loading rather than during it.
                        content_list.setEmptyView(empty_indicator_view);
                        content_list.setVisibility(View.VISIBLE);

                        content_list.setAdapter(adapter);
                    }
                });
            }

            // Reads every phone row from the contacts provider. Each optional column is read in
            // its own try, so one failing column leaves just that value null.
            public Map<String, Pair<String, Drawable>> getContactDataMap(){
                final Map<String, Pair<String, Drawable>> dataSet = new HashMap<String, Pair<String, Drawable>>(0);

                ContentResolver contentResolver = MessagesSelectionActivity.this.getContentResolver();

                final Cursor cursor = contentResolver.query(Phone.CONTENT_URI, new String[] {Phone._ID, Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.PHOTO_THUMBNAIL_URI}, null, null, null);

                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        final int _idColumnIx = cursor.getColumnIndex(Phone._ID);
                        final int contact_idColumnIx = cursor.getColumnIndex(Phone.CONTACT_ID);
                        final int displayNameColumnIx = cursor.getColumnIndex(Phone.DISPLAY_NAME);
                        final int numberColumnIx = cursor.getColumnIndex(Phone.NUMBER);
                        final int photoUriColumnIx = cursor.getColumnIndex(Phone.PHOTO_THUMBNAIL_URI);

                        // A contact with several numbers yields several rows and so several keys.
                        // A number that appears twice keeps the data of the last row read.
                        while (cursor.moveToNext()) {
                            final String _id = cursor.getString(_idColumnIx);
                            final String contact_id = cursor.getString(contact_idColumnIx);

                            String read_display_name = null;

                            try{
                                read_display_name = cursor.getString(displayNameColumnIx);
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                            String number = null;

                            try{
                                number = cursor.getString(numberColumnIx);
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                            String photoUri = null;

                            try{
                                photoUri = cursor.getString(photoUriColumnIx);
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                            Drawable contact_image = null;

                            // The thumbnail is decoded from its content URI. Try-with-resources
                            // closes the stream, and a failed decode leaves the image null.
                            if( photoUri != null ){
                                try (InputStream photoStream = contentResolver.openInputStream(Uri.parse(photoUri))){
                                    contact_image = BitmapDrawable.createFromStream(photoStream, null);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }

                            // Rows without a number cannot be matched to a message address, so
                            // they are dropped.
                            if( number != null )
                                dataSet.put(number, new Pair<String, Drawable>(read_display_name, contact_image));
                        }
                    }

                    // Closed only when the query returned a cursor; a null cursor yields an empty
                    // map.
                    cursor.close();
                }

                return dataSet;
            }
        });
    }

    /**
     * Groups all SMS rows by thread id into MessageBundleNode entries, with the newest
     * conversation first.
     */
    private List<MessageBundleNode> getConversationList(){
        final List<MessageBundleNode> nodeList = new ArrayList<MessageBundleNode>(0);

        final ContentResolver contentResolver = this.getContentResolver();


        final Map<Long, List<UnitMessage>> _T_map = new HashMap<Long, List<UnitMessage>>(0);

        final Cursor cursor = contentResolver.query(Telephony.Sms.CONTENT_URI, null, null, null, null);


        if (cursor != null) {
            if (cursor.getCount() > 0) {

                while (cursor.moveToNext()) {
                    // Each row becomes a UnitMessage tagged sms. Rows whose thread id is zero or
                    // negative are left out of every conversation.
                    final UnitMessage m = new UnitMessage(cursor, "sms");

                    if( m.THREAD_ID > 0 ){
                        List<UnitMessage> list = _T_map.get((long) m.THREAD_ID);

                        // A list is created only when a message is about to be added to it, so
                        // get(0) below always finds a message.
                        if( list == null){
                            list = new ArrayList<UnitMessage>(0);
                        }

                        list.add(m);

                        _T_map.put((long) m.THREAD_ID, list);
                    }
                }
            }

            cursor.close();
        }


        for( Map.Entry<Long, List<UnitMessage>> entry:_T_map.entrySet() ){
            Collections.sort(entry.getValue(), new Comparator<UnitMessage>() {
                @Override
                public int compare(UnitMessage o1, UnitMessage o2) {
                    // A message's time is the later of its received and sent dates, and sorting by
                    // it in descending order puts the newest message at index 0. For example,
                    // received 100 and sent 200 ranks as 200 and comes before a message at 150.
                    long max1 = Math.max(o1.DATE_RECEIVED, o1.DATE_SENT);

                    long max2 = Math.max(o2.DATE_RECEIVED, o2.DATE_SENT);

                    return Long.compare(max2, max1);
                }
            });


            // The newest message's address is the lookup key. Without a matching contact, the raw
            // address becomes the title and the image is null.
            final Pair<String, Drawable> data_pair = contact_data_map.get(entry.getValue().get(0).ADDRESS);
            
            
            if(data_pair != null)
                nodeList.add(new MessageBundleNode(entry.getValue(), data_pair));
            else
                nodeList.add(new MessageBundleNode(entry.getValue(), new Pair<String, Drawable>(entry.getValue().get(0).ADDRESS, null)));
        }

        // Conversations are ordered by their newest message's time, descending, which relies on
        // index 0 having been set by the per-thread sort above.
        Collections.sort(nodeList, new Comparator<MessageBundleNode>() {
            @Override
            public int compare(MessageBundleNode o1, MessageBundleNode o2) {
                long max1 = Math.max(o1.getMessages().get(0).DATE_RECEIVED, o1.getMessages().get(0).DATE_SENT);

                long max2 = Math.max(o2.getMessages().get(0).DATE_RECEIVED, o2.getMessages().get(0).DATE_SENT);

                return Long.compare(max2, max1);
            }
        });

        return nodeList;
    }

    /**
     * Writes to a file in the messages backup directory when backup_dir is set, and otherwise to a
     * new document in the document-tree folder. The stream is closed in finally, so a failed write
     * still releases the output before the exception reaches the caller.
     */
    private void backupSelectedMessages(@NonNull String file_name, long stamp, boolean encryption_enabled) throws Exception{
        ZipOutputStream out;

        if( RunTimeDataStorage.backup_dir != null ){
            out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(new File(RunTimeDataStorage.messages_backup_dir, file_name))));
        } else {
            // The document is created with an empty MIME type and the name chosen in the dialog.
            DocumentFile f = RunTimeDataStorage.messages_backup_doc_dir.createFile("", file_name);
            out = new ZipOutputStream(new BufferedOutputStream(this.getContentResolver().openOutputStream(f.getUri())));
        }

        try {
            // set compression level
            final int id = RunTimeDataStorage.preferenceHandler.getInt("backup_compression_mode_id", 0, false);

            // Preference id 0 stores entries uncompressed, 1 uses the default deflate level and 2
            // the best; any other id falls back to stored.
            switch( id ){
                case 0:{
                    out.setLevel(ZipOutputStream.STORED);
                    break;
                }
                case 1:{
                    out.setLevel(Deflater.DEFAULT_COMPRESSION);
                    break;
                }
                case 2:{
                    out.setLevel(Deflater.BEST_COMPRESSION);
                    break;
                }
                default:{
                    out.setLevel(ZipOutputStream.STORED);
                    break;
                }
            }

            // This fixed validation entry is written first, ahead of the metadata and messages,
            // whichever path follows.
            StreamUtils.writeZipEntry(out, "metadata/appbackup_message_backup_file_validation_key_1503050", "appbackup_message_backup_file_validation_key_1503050:3".getBytes());

            if( encryption_enabled ){
                try{
                    final EncryptionManager.Encryptor encryptor;

                    // When no hash is stored, the backup is written unencrypted even though
                    // encryption was requested, and its metadata records it as unencrypted.
                    final String security_code_hash = RunTimeDataStorage.preferenceHandler.getString("security_code_hash_data", null, false);

                    if( security_code_hash == null ){
                        encryptor = null;
                    }else {
                        // The encryption key string is the decimal form of the stored hash
                        // string's hashCode.
                        encryptor = new EncryptionManager.Encryptor(Integer.toString(security_code_hash.hashCode()));
                    }

                    if( encryptor == null ){
                        // no security code set, write unencrypted
                        int total_conversations = 0;
                        int total_messages = 0;

                        // The first pass only counts. Each marked row adds one conversation and
                        // its message count, so rows of 3 and 2 messages give 2 conversations and
                        // 5 messages.
                        for (int idx = 0; idx < adapter.getCount(); idx++) {
                            if (adapter.marked.get(idx)) {
                                total_conversations += 1;

                                total_messages += adapter.getItem(idx).getMessages().size();
                            }
                        }

                        // Metadata comes before the message entries and records the unencrypted
                        // flag with no IV values.
                        StreamUtils.writeZipEntry(out, "metadata/metadata.json", parser.toJson(new MessageBackupPackMetadata(3, total_conversations, total_messages, stamp, false, null, null)).getBytes());

                        // Entry numbers count messages, not conversations: the 3- and 2-message
                        // example gives conv_1 to conv_5 across both conversations.
                        int flag = 0;

                        for (int idx = 0; idx < adapter.getCount(); idx++) {
                            if (adapter.marked.get(idx)) {
                                MessageBundleNode node = adapter.getItem(idx);

                                if (node != null) {
                                    for (int i = 0; i < node.getMessages().size(); i++) {
                                        flag += 1;

                                        StreamUtils.writeZipEntry(out, "conversations/conv_" + flag, parser.toJson(node.getMessages().get(i)).getBytes());
                                    }
                                }
                            }
                        }
                    }else{
                        int total_conversations = 0;
                        int total_messages = 0;

                        for (int idx = 0; idx < adapter.getCount(); idx++) {
                            if (adapter.marked.get(idx)) {
                                total_conversations += 1;

                                total_messages += adapter.getItem(idx).getMessages().size();
                            }
                        }

                        // Encrypted metadata carries the encryptor's IV and encrypted IV alongside
                        // the counts.
                        StreamUtils.writeZipEntry(out, "metadata/metadata.json", parser.toJson(new MessageBackupPackMetadata(3, total_conversations, total_messages, stamp, true, encryptor.getIV(), encryptor.getEncryptedIV())).getBytes());

                        int flag = 0;

                        for (int idx = 0; idx < adapter.getCount(); idx++) {
                            if (adapter.marked.get(idx)) {
                                MessageBundleNode node = adapter.getItem(idx);

                                // Each message's JSON bytes are encrypted on their own, so every
                                // entry holds exactly one encrypted message.
                                for (int i = 0; i < node.getMessages().size(); i++) {
                                    byte[] encrypted_data = encryptor.getEncryptedDataFromData(parser.toJson(node.getMessages().get(i)).getBytes(), EncryptionManager.DATA_TYPE_MESSAGES_BACKUP, false);

                                    // The counter moves only when encryption returned data, so
                                    // entry names stay consecutive even if a message is skipped,
                                    // while the metadata count still includes that message.
                                    if( encrypted_data != null ){
                                        flag += 1;

                                        StreamUtils.writeZipEntry(out, "conversations/conv_" + flag, encrypted_data);
                                    }
                                }
                            }
                        }
                    }
                }catch (Exception e){
                    // Printed and rethrown so the caller's catch still reports the failure and
                    // shows the toast.
                    e.printStackTrace();
                    throw e;
                }
            }else{
                // Plain path: the same counting, metadata and conv_N numbering as the no-key path
                // above.
                int total_conversations = 0;
                int total_messages = 0;

                for (int idx = 0; idx < adapter.getCount(); idx++) {
                    if (adapter.marked.get(idx)) {
                        total_conversations += 1;

                        total_messages += adapter.getItem(idx).getMessages().size();
                    }
                }

                StreamUtils.writeZipEntry(out, "metadata/metadata.json", parser.toJson(new MessageBackupPackMetadata(3, total_conversations, total_messages, stamp, false, null, null)).getBytes());

                int flag = 0;

                for (int idx = 0; idx < adapter.getCount(); idx++) {
                    if (adapter.marked.get(idx)) {
                        MessageBundleNode node = adapter.getItem(idx);

                        if (node != null) {
                            for (int i = 0; i < node.getMessages().size(); i++) {
                                flag += 1;

                                StreamUtils.writeZipEntry(out, "conversations/conv_" + flag, parser.toJson(node.getMessages().get(i)).getBytes());
                            }
                        }
                    }
                }
            }

        } finally {
            // Closing finishes the zip's central directory and closes the underlying file or
            // document stream.
            out.close();
        }
    }
}
