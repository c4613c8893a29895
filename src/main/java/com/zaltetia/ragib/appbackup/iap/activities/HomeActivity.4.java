package com.zaltetia.ragib.appbackup.iap.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.material.tabs.TabLayout;
import com.zaltetia.ragib.appbackup.iap.R;
import com.zaltetia.ragib.appbackup.iap.dialogs.GeneralDialog;
import com.zaltetia.ragib.appbackup.iap.dialogs.GeneralDialogButtonData;
import com.zaltetia.ragib.appbackup.iap.interfaces.DialogButtonCallback;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;
import com.zaltetia.ragib.appbackup.iap.utils._dynamic.AttributeResolver;
import com.zaltetia.ragib.appbackup.iap.utils._static.UriUtils;
import java.io.File;
import java.net.URI;

public class HomeActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    private AttributeResolver attributeResolver;
    private AlertDialog progress_dialog, general_dialog;
    private TextView progress_txt;

    private TabLayout app_location;
    private TabLayout backup_type_tab;
    private LinearLayout backup_type_tab_holder;
    private View empty_indicator_view;

    private SwipeRefreshLayout refresher;
    private ListView content_list;

    private void initializeViews(){

        LayoutInflater inflater = getLayoutInflater();

        initializeActivityUiComponents(inflater);

        initializeDialogs(inflater);

    }

    private void initializeActivityUiComponents(LayoutInflater inflater){
        app_location = (TabLayout) findViewById(R.id.app_location);
        backup_type_tab = (TabLayout) findViewById(R.id.backup_type_tab);
        backup_type_tab_holder = (LinearLayout) findViewById(R.id.backup_type_tab_holder);
        empty_indicator_view = findViewById(R.id.empty_indicator_view);
        content_list = (ListView) findViewById(R.id.list);
        refresher =  (SwipeRefreshLayout) findViewById(R.id.refresher);
    }

    private void initializeDialogs(LayoutInflater inflater){

        View data_view = inflater.inflate(R.layout.data_load_page, null);
        progress_txt = (TextView) data_view.findViewById(R.id.progress_txt);
        // The progress dialog cannot be cancelled, so it has to be dismissed from code.
        progress_dialog = new AlertDialog.Builder(this).setView(data_view).setCancelable(false).create();

    }

    private void initializeUiData(){

        // attributeResolver must already be assigned before this runs, or the call fails with a
        // null reference.
        refresher.setColorSchemeColors(attributeResolver.getColor(R.attr.accent_color_ref));

    }
    private void initializeStorageAndProceed() {

        // Starts as true, meaning no usable backup location; it is cleared only once the stored
        // location passes the access checks below.
        boolean[] access_holder = new boolean[]{true};

        // A missing or empty value is treated as no location, which leads to the folder picker.
        String path = RunTimeDataStorage.preferenceHandler.getString("backup_location_uri", null, false);

        if(path != null && path.length() > 0){

            if(path.startsWith("file:")){

                File folder = null;

                try{

                    // A malformed stored URI throws here and leaves folder null, so the folder
                    // picker dialog is shown.
                    folder = new File(new URI(path));

                }catch (Exception e){
                    e.printStackTrace();
                }

                if(folder != null){

                    // The result of mkdirs is ignored because exists() is checked again on the
                    // next line.
                    if(!folder.exists())//not exists
                        folder.mkdirs();

                    // A file: location counts as usable only when testRawWriteAccess also
                    // succeeds, not merely when the read and write flags are set.
                    if(folder.exists() && folder.canRead() && folder.canWrite())
                        access_holder[0] = !testRawWriteAccess(folder);

                }

            }else if(path.startsWith("content:")){

                DocumentFile d_file =  DocumentFile.fromTreeUri(getApplicationContext(), Uri.parse(path));

                // A content: tree is accepted on its read and write flags alone, with no raw write
                // test.
                if(d_file != null && d_file.exists() && d_file.canRead() && d_file.canWrite()){
                    //file access successfully tested
                    access_holder[0] = false;
                }
            }

        }

        if (access_holder[0]){

            /*
             * no usable target directory found. Go for a new selection
             **/

            general_dialog = new GeneralDialog(HomeActivity.this
                    , getString(R.string.general_settings_lb1_2)
                    ,getLayoutInflater().inflate(R.layout.backup_location_selector_helper_layout_first_run,null,false)
                    ,null
                    ,false
                    , new GeneralDialogButtonData(getString(R.string.next_STR), new DialogButtonCallback() {
                @Override
                public void onButtonAction() {

                    Intent  intent;

                    // From Q on, the picker intent is built from the primary storage volume; the
                    // flags and extras match the older branch and should be kept in step.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                        StorageVolume volume = ((StorageManager)getSystemService(STORAGE_SERVICE)).getPrimaryStorageVolume();
                        intent = volume.createOpenDocumentTreeIntent()
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                                .addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                                .putExtra("android.content.extra.SHOW_ADVANCED", true)
                                .putExtra("android.intent.extra.LOCAL_ONLY", true)
                                .putExtra("android.provider.extra.PROMPT", getString(R.string.select_folder));
                    }else{
                        intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                                .addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                                .putExtra("android.content.extra.SHOW_ADVANCED", true)
                                .putExtra("android.intent.extra.LOCAL_ONLY", true)
                                .putExtra("android.provider.extra.PROMPT", getString(R.string.select_folder));
                    }

                    // Request code 103 marks this result as the backup folder selection.
                    startActivityForResult(intent, 103);
                }
            }), new GeneralDialogButtonData(getString(R.string.close), new DialogButtonCallback() {
                @Override
                public void onButtonAction() {
                    // Closing this dialog ends the activity, so the home screen never loads
                    // without a backup location.
                    finish();
                }
            }),null).show();

        }else{

            //previous path found

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R){

                if(path.startsWith("content:/")){

                    File pathFile = null;

                    // A failed conversion is only logged and leaves pathFile null, so the stored
                    // URI stays unchanged.
                    try {
                        pathFile = new File(UriUtils.getPath(getApplicationContext(), Uri.parse(path), true));
                    }catch (Exception e){
                        e.printStackTrace();
                    }catch (Error e){
                        // Even on an Error the content still loads before the Error is rethrown.
                        finalLoad();
                        throw e;
                    }

                    if (pathFile != null && pathFile.canRead() && pathFile.canWrite() && testRawWriteAccess(pathFile)) {

                        // Storing the result as a file: URI makes later launches take the file
                        // branch above.
                        RunTimeDataStorage.preferenceHandler.putString("backup_location_uri", pathFile.toURI().toString(), true);
                    }

                    finalLoad();

                }else
                    finalLoad();

            }else {

                // From R on, the same conversion is tried only when all files access has been
                // granted.
                if (Environment.isExternalStorageManager()) {

                    if(path.startsWith("content:/")){

                        File pathFile = null;

                        try {
                            pathFile = new File(UriUtils.getPath(getApplicationContext(), Uri.parse(path), true));
                        }catch (Exception e){
                            e.printStackTrace();
                        }catch (Error e){
                            finalLoad();
                            throw e;
                        }

                        if (pathFile != null && pathFile.canRead() && pathFile.canWrite() && testRawWriteAccess(pathFile)) {

                            RunTimeDataStorage.preferenceHandler.putString("backup_location_uri", pathFile.toURI().toString(), true);
                        }

                        finalLoad();

                    }else
                        finalLoad();

                } else {

                    /*
                     * ALL_FILES_ACCESS permission not granted. Request the permission
                     * unless scoped storage was chosen before
                     **/

                    boolean forceSaf = RunTimeDataStorage.preferenceHandler.getBoolean("force_use_saf_flag", false, false);
                    // Once scoped storage has been chosen, the permission request is never shown
                    // again, and content: locations stay as they are.
                    if (forceSaf){

                        finalLoad();

                    }else {

                        View view = getLayoutInflater().inflate(R.layout.all_files_access_request_dlg_layout, null, false);
                        ((TextView) view.findViewById(R.id.desc)).setText(Html.fromHtml(String.format(getString(R.string.all_files_access_permission_introduction) +
                                        "<br><br>" +
                                        getString(R.string.afa_warning_str_1) +
                                        "<br><br>" +
                                        getString(R.string.afa_warning_str_2)
                                , getString(R.string.all_files_access_permission_name)
                                , getString(R.string.all_files_access_permission_name)
                                , getString(R.string.scoped_storage_str)
                                , getString(R.string.scoped_storage_str)
                                , getString(R.string.all_files_access_permission_name))));

                        general_dialog = new GeneralDialog(HomeActivity.this
                                , getString(R.string.storage_access_perm_ttl)
                                , view
                                , null
                                , false
                                , new GeneralDialogButtonData(Html.fromHtml(String.format(getString(R.string.request__ph), getString(R.string.all_files_access_permission_name)))
                                , new DialogButtonCallback() {
                            @Override
                            public void onButtonAction() {
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION
                                        , Uri.parse(String.format("package:%s", getPackageName())));
                                // Request code 107 marks the return from the all files access
                                // settings screen.
                                startActivityForResult(intent, 107);
                            }
                        }), new GeneralDialogButtonData(Html.fromHtml(String.format(getString(R.string.use__ph), getString(R.string.scoped_storage_str)))
                                , new DialogButtonCallback() {
                            @Override
                            public void onButtonAction() {

                                // The choice is saved so that later launches skip this dialog.
                                RunTimeDataStorage.preferenceHandler.putBoolean("force_use_saf_flag", true);
                                finalLoad();
                            }
                        }), null).show();

                    }
                }
            }
        }
    }
}
