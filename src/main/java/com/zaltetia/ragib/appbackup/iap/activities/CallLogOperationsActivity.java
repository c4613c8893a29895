/*
 * Lists the call-log backup packages found in the backup directory, sorts them by a stored order,
 * and lets the user restore, share, upload or delete them one at a time or in bulk. Startup sets
 * the theme, wires the views, then checks call-log and contact permissions; once they are held,
 * loadBackupList reads the packages on a worker, sorts them and swaps in a fresh adapter.
 * Restoring reads JSON entries out of the package zip, decrypting them first when the package is
 * encrypted, and inserts them into the system call log in batches. Two action-mode callbacks, one
 * for multi-selection and one for search, share the field adapter and its marked set; each clears
 * its own field when it ends, and other gestures are blocked while either is set. The flag
 * restore_failed is written by the worker-side restore steps and read afterwards to choose the
 * result toast.
 */
package com.zaltetia.ragib.appbackup.iap.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.view.ActionMode;
import androidx.core.app.ActivityCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.zaltetia.ragib.appbackup.iap.R;
import com.zaltetia.ragib.appbackup.iap.adapters.CallLogBackupAdapter;
import com.zaltetia.ragib.appbackup.iap.biller.BillingManager;
import com.zaltetia.ragib.appbackup.iap.concurrent.AtomicWorker;
import com.zaltetia.ragib.appbackup.iap.concurrent.BatchWorker;
import com.zaltetia.ragib.appbackup.iap.concurrent.BatchWorkerUnitResult;
import com.zaltetia.ragib.appbackup.iap.dialogs.GeneralDialog;
import com.zaltetia.ragib.appbackup.iap.dialogs.GeneralDialogButtonData;
import com.zaltetia.ragib.appbackup.iap.interfaces.DialogButtonCallback;
import com.zaltetia.ragib.appbackup.iap.menus.BottomSheetMenu;
import com.zaltetia.ragib.appbackup.iap.menus.BottomSheetMenuListener;
import com.zaltetia.ragib.appbackup.iap.models.CallLogBackupPackContainer;
import com.zaltetia.ragib.appbackup.iap.models.CallLogUnitNode;
import com.zaltetia.ragib.appbackup.iap.models.ObfuscatedCallLogUnitNode;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;
import com.zaltetia.ragib.appbackup.iap.tools.AndroidFile;
import com.zaltetia.ragib.appbackup.iap.tools.AndroidZip;
import com.zaltetia.ragib.appbackup.iap.utils._dynamic.AttributeResolver;
import com.zaltetia.ragib.appbackup.iap.utils._dynamic.EncryptionManager;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;

public class CallLogOperationsActivity extends AppCompatActivity {
    private FloatingActionButton new_backup;
    private ListView backup_list;
    private View empty_indicator_view;
    private SwipeRefreshLayout refresher;
    private AlertDialog general_dialog;
    /**
     * Non-null only while the search action mode is open. The new-backup button, long-press and
     * pull-to-refresh all check it and do nothing while it is set.
     */
    private ActionMode searchActionMode;
    private BottomSheetMenu bottomSheetMenu;
    /**
     * Adapter over the full sorted backup list. It is replaced on every load, and its marked set
     * drives multi-selection even while a search adapter is on screen.
     */
    private CallLogBackupAdapter adapter;

    /**
     * Set when multi-selection starts and reset to null by its onDestroyActionMode. While it is
     * non-null, a tap toggles a row's mark instead of opening the item menu.
     */
    private MultiSelectionMode multiSelectActionMode;

    /**
     * Most recent filtered adapter built by the search mode. A single delete also removes the item
     * from it, so the filtered view stays consistent with the main list.
     */
    private CallLogBackupAdapter last_search_adapter;
    /**
     * Scroll position saved when search starts and restored when it ends: the first visible row
     * and that row's top offset in pixels.
     */
    private int last_list_pos=0;
    private int last_top_padding=0;
    private Gson parser;
    private PackageManager packageManager;
    private AttributeResolver attributeResolver;
    /**
     * Shared between the restore steps on the worker thread and the toast posted afterwards on the
     * UI thread. It is reset at the start of each restore and set by any failed entry read,
     * decryption or batch insert.
     */
    private boolean restore_failed=false;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 101 is the one used when launching CallLogSelectionActivity for a new
        // backup. A successful result means a package may have been added, so the list is reloaded
        // in the stored order.
        if(requestCode==101){
            if(resultCode== Activity.RESULT_OK){
                loadBackupList(RunTimeDataStorage.preferenceHandler.getInt("call_log_backup_list_order_id",1,false));
            }
        }
    }

    @SuppressLint("InlinedApi")
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Counts the granted results so that the list loads only when every returned result is
        // granted and the counts match; otherwise the explanation dialog is shown.
        int res = 0;
        for (int i = 0; i < grantResults.length; i++) {//can be called with empty arrays
            res += grantResults[i] == PackageManager.PERMISSION_GRANTED ? 1 : 0;
        }
        if (permissions.length == grantResults.length && res == grantResults.length) {
            loadBackupList(RunTimeDataStorage.preferenceHandler.getInt("call_log_backup_list_order_id",1,false));
        } else {
            // The accent colour, as a hex string, is put into font tags so the two permission
            // headings stand out in the HTML message.
            String HTML_color=new AttributeResolver(this).getColorInHex(R.attr.accent_color_ref);
            // The dialog offers to ask again, which loops back through
            // requestPermissionsAndProceed, or to close the screen, since the list cannot work
            // without these permissions.
            general_dialog=new GeneralDialog(this, getString(R.string.grant_perms), Html.fromHtml(String.format("%s<br><br><b><u><font color=\"%s\">%s</font></u></b><br>%s<br><br><b><u><font color=\"%s\">%s</font></u></b><br>%s<br>",
                    getString(R.string.need_to_allow_permissions_to_use_feature), HTML_color, getString(R.string.permission_str_call_log_read_write),getString(R.string.permission_detail_call_log_read_write_call_log_operation_activity),HTML_color,getString(R.string.permission_str_contact_read_write),getString(R.string.permission_detail_contact_read_write_call_log_operation_activity))),
                    null,
                    false,
                    new GeneralDialogButtonData(getString(R.string.req_perm), new DialogButtonCallback() {
                        @Override
                        public void onButtonAction() {requestPermissionsAndProceed();
                        }
                    }),
                    new GeneralDialogButtonData(getString(R.string.close), new DialogButtonCallback() {
                        @Override
                        public void onButtonAction() {finish();
                        }
                    }),
                    null).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme must be chosen before setContentView, or the inflated views would use a
        // different theme. Ids 0 to 3 pick a fixed style, while 4 to 7 pick a light or a dark
        // style depending on whether the system is in night mode. For example, id 5 gives
        // DeepDarkActionBar at night and AppThemeActionBar by day. Any other id falls back to
        // AppThemeActionBar.
        final int theme_id = RunTimeDataStorage.preferenceHandler.getInt("theme_id",0,false);
        switch(theme_id){
            case 0:setTheme(R.style.AppThemeActionBar);break;
            case 1:setTheme(R.style.BlackWhiteActionBar);break;
            case 2:setTheme(R.style.DarkActionBar);break;
            case 3:setTheme(R.style.DeepDarkActionBar);break;
            case 4:if((getResources().getConfiguration().uiMode&Configuration.UI_MODE_NIGHT_MASK)!=Configuration.UI_MODE_NIGHT_YES)setTheme(R.style.AppThemeActionBar);
            else setTheme(R.style.DarkActionBar);break;
            case 5:if((getResources().getConfiguration().uiMode&Configuration.UI_MODE_NIGHT_MASK)!=Configuration.UI_MODE_NIGHT_YES)setTheme(R.style.AppThemeActionBar);
            else setTheme(R.style.DeepDarkActionBar);break;
            case 6:if((getResources().getConfiguration().uiMode&Configuration.UI_MODE_NIGHT_MASK)!=Configuration.UI_MODE_NIGHT_YES)setTheme(R.style.BlackWhiteActionBar);
            else setTheme(R.style.DarkActionBar);break;
            case 7:if((getResources().getConfiguration().uiMode&Configuration.UI_MODE_NIGHT_MASK)!=Configuration.UI_MODE_NIGHT_YES)setTheme(R.style.BlackWhiteActionBar);
            else setTheme(R.style.DeepDarkActionBar);break;
            default:setTheme(R.style.AppThemeActionBar);
        }
        setContentView(R.layout.activity_call_log_operations);
        // initialize ends with the permission check, which is what triggers the first list load.
        initialize();
    }

    @Override
    protected void onDestroy() {
        // Dialogs and the bottom sheet are attached to this activity's window, so they are
        // dismissed before it is destroyed.
        if(general_dialog!=null) general_dialog.dismiss();
        if(bottomSheetMenu!=null)bottomSheetMenu.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.basic_list_options_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {int item_id=item.getItemId();
        // The returned mode is kept in searchActionMode so the other gestures can see that search
        // is active.
        if(item_id==R.id.id_search_list)searchActionMode=startSupportActionMode(new SearchMode());
        else if(item_id==R.id.id_sort_list){
            final View view=getLayoutInflater().inflate(R.layout.sort_dlg_layout,null);
            final RadioGroup property_group=view.findViewById(R.id.property_group);
            final RadioGroup order_group=view.findViewById(R.id.order_group);
            final RadioButton rb1=view.findViewById(R.id.rb1);
            final RadioButton rb2=view.findViewById(R.id.rb2);
            final RadioButton rb3=view.findViewById(R.id.rb3);
            final RadioButton order_asc=view.findViewById(R.id.order_asc);
            final RadioButton order_desc=view.findViewById(R.id.order_desc);

            // The sort dialog layout is shared, so only the third property is relabelled, to
            // backup time; this matches the timestamp comparison used for modes 5 and 6.
            rb3.setText(R.string.backup_time_str);

            // A one-element array, so the anonymous listeners below can change the chosen mode.
            // The mode encodes property and direction together: 1 and 2 are name ascending and
            // descending, 3 and 4 file size, and 5 and 6 backup timestamp. These are the same
            // codes the comparator in loadBackupList reads.
            final int []mode={0};


            // Pre-checks the buttons from the stored order. An unknown stored value is shown as
            // name ascending, and mode becomes 1.
            switch(RunTimeDataStorage.preferenceHandler.getInt("call_log_backup_list_order_id",1,false)) {
                case 1: property_group.check(R.id.rb1);order_group.check(R.id.order_asc);mode[0]=1;break;
                case 2: property_group.check(R.id.rb1);order_group.check(R.id.order_desc);mode[0]=2;break;
                case 3: property_group.check(R.id.rb2);order_group.check(R.id.order_asc);mode[0]=3;break;
                case 4: property_group.check(R.id.rb2);order_group.check(R.id.order_desc);mode[0]=4;break;
                case 5: property_group.check(R.id.rb3);order_group.check(R.id.order_asc);mode[0]=5;break;
                case 6: property_group.check(R.id.rb3);order_group.check(R.id.order_desc);mode[0]=6;break;
                default :property_group.check(R.id.rb1);order_group.check(R.id.order_asc);mode[0]=1;
            }

            // Each group's listener reads the other group's current check to rebuild the combined
            // code. For instance, picking rb2 while descending is checked gives mode 4.
            property_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    int order = order_group.getCheckedRadioButtonId();
                    if (checkedId == R.id.rb1) {if (order == R.id.order_asc) {mode[0] = 1;}else {mode[0] = 2;}}
                    else if (checkedId == R.id.rb2) {if (order == R.id.order_asc) {mode[0] = 3;}else {mode[0] = 4;}}
                    else if (checkedId == R.id.rb3) {if (order == R.id.order_asc) {mode[0] = 5;}else {mode[0] = 6;}}
                }
            });

            order_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    int property = property_group.getCheckedRadioButtonId();
                    if (property == R.id.rb1) {if (checkedId == R.id.order_asc) {mode[0] = 1;}else {mode[0] = 2;}}
                    else if (property == R.id.rb2) {if (checkedId == R.id.order_asc) {mode[0] = 3;}else {mode[0] = 4;}}
                    else if (property == R.id.rb3) {if (checkedId == R.id.order_asc) {mode[0] = 5;}else {mode[0] = 6;}}
                }
            });

            // The sort dialog is kept in general_dialog so onDestroy can dismiss it. Cancel has no
            // callback and just closes the dialog.
            general_dialog=new GeneralDialog(this, getString(R.string.SORT_BY_STR_Backup), view,null,true,
                    new GeneralDialogButtonData(getString(R.string.APPLY_STR), new DialogButtonCallback() {
                        @Override
                        public void onButtonAction() {
                            // The preference is written and the list reloaded only when the chosen
                            // mode differs from the stored one, so pressing apply without a change
                            // does no work.
                            if(RunTimeDataStorage.preferenceHandler.getInt("call_log_backup_list_order_id",1,false)!=mode[0]){
                                RunTimeDataStorage.preferenceHandler.putInt("call_log_backup_list_order_id",mode[0]);
                                CallLogOperationsActivity.this.loadBackupList(RunTimeDataStorage.preferenceHandler.getInt("call_log_backup_list_order_id",1,false));
                            }
                        }
                    }),
                    new GeneralDialogButtonData(getString(R.string.cancel_btn_text), null),
                    null).show();
        }
        return true;
    }

    private void initialize(){
        // Order matters: the parser, package manager and attribute resolver must exist before the
        // views are wired, and the views must exist before the permission check can lead to
        // loadBackupList using backup_list.
        initializeActivityData();
        initializeUIComponents();
        initializeUIComponentsData();
        requestPermissionsAndProceed();
    }

    private void initializeActivityData(){
        // One Gson instance is reused for reading every package and every log entry.
        parser=new Gson();
        packageManager=getPackageManager();
        attributeResolver=new AttributeResolver(this);
    }

    private void initializeUIComponents(){
        new_backup=findViewById(R.id.new_backup);
        backup_list=findViewById(R.id.backup_list);
        empty_indicator_view=findViewById(R.id.empty_indicator_view);
        refresher=findViewById(R.id.refresher);

        new_backup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while selection or search is active, so the list cannot be replaced
                // under an open action mode. The result comes back through onActivityResult with
                // code 101.
                if(multiSelectActionMode==null && searchActionMode==null)
                    startActivityForResult(new Intent(CallLogOperationsActivity.this, CallLogSelectionActivity.class),101);
            }
        });

        backup_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // In selection mode a tap flips the row's mark. A marked row is deleted from the
                // set rather than stored as false, so the set's size equals the number of marked
                // rows; updateActionModeUi relies on this for the title and the select-all box.
                if(multiSelectActionMode!=null){
                    if(adapter.marked.get(pos)){
                        adapter.marked.delete(pos);
                    }
                    else{
                        adapter.marked.put(pos,true);
                    }
                    adapter.notifyDataSetChanged();
                    multiSelectActionMode.updateActionModeUi(false,false);
                }else{
                    // The item is taken from whatever adapter the list shows now. During search,
                    // the position therefore maps into the filtered list rather than into the main
                    // adapter.
                    final CallLogBackupPackContainer container= ((CallLogBackupAdapter)backup_list.getAdapter()).getItem(pos);
                    if(container==null)Toast.makeText(CallLogOperationsActivity.this, R.string.something_wrong_retry,Toast.LENGTH_SHORT).show();
                    else {
                        bottomSheetMenu = new BottomSheetMenu(CallLogOperationsActivity.this, new BottomSheetMenuListener() {
                            @Override
                            public void onMenuItemSelected(MenuItem item) {
                                int id=item.getItemId();
                                // Restore runs inside an AtomicWorker with a progress view. doWork
                                // runs off the UI thread, so every toast or dialog it raises is
                                // posted with runOnUiThread.
                                if(id==R.id.ssbcmi1){
                                    View progress_view=getLayoutInflater().inflate(R.layout.backup_indeterminate_progress_dlg_layout,null);
                                    ((ImageView)progress_view.findViewById(R.id.backup_type_icon)).setImageDrawable(AppCompatResources.getDrawable(CallLogOperationsActivity.this,R.drawable.call_icon));
                                    new AtomicWorker(CallLogOperationsActivity.this, progress_view).run(new AtomicWorker.AtomicWorkerInterface() {
                                        @Override
                                        public void doWork() {
                                            if(container.isEncrypted()){
                                                EncryptionManager.Decryptor decryptor=null;
                                                try{
                                                    // A decryptor is built only when a stored security
                                                    // code hash exists and the package carries both its
                                                    // IV and an encrypted copy of that IV. The key text
                                                    // is the decimal string of the stored hash's
                                                    // hashCode. If any of these is missing, decryptor
                                                    // stays null and the generic error toast below is
                                                    // shown.
                                                    String __hash=RunTimeDataStorage.preferenceHandler.getString("security_code_hash_data",null,false);
                                                    if(__hash!=null && container.getIV()!=null && container.getEncryptedIV()!=null) decryptor=new EncryptionManager.Decryptor(Integer.toString(__hash.hashCode()),container.getIV());
                                                }catch (Exception e){e.printStackTrace();
                                                    CallLogOperationsActivity.this.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {Toast.makeText(CallLogOperationsActivity.this, getString(R.string.something_wrong_retry), Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                                    return;
                                                }
                                                if(decryptor!=null){
                                                    // Decrypting the stored encrypted IV checks the key
                                                    // before any log entry is touched. A null result
                                                    // means the current security code does not match the
                                                    // one used for the backup, and the decryption
                                                    // warning dialog is shown instead of restoring.
                                                    if(decryptor.getDecryptedDataFromData(container.getEncryptedIV(),false)!=null){
                                                        restoreCallLogs(container,decryptor);
                                                        CallLogOperationsActivity.this.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // restore_failed was set by restoreCallLogs on this
                                                                // same worker thread before this runnable was
                                                                // posted, so it holds the outcome of this restore.
                                                                Toast.makeText(CallLogOperationsActivity.this, restore_failed?R.string.something_wrong_retry:R.string.restore_complete_str,Toast.LENGTH_SHORT).show();
                                                            }
                                                        });
                                                    }else{
                                                        CallLogOperationsActivity.this.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                general_dialog=new GeneralDialog(CallLogOperationsActivity.this, getString(R.string.err_str),Html.fromHtml(String.format("<b>%s</b><br><br><small>%s</small>",getString(R.string.could_not_decrypt_file_str),getString(R.string.decryption_pin_warning_str))),null,true,
                                                                        new GeneralDialogButtonData(getString(R.string.close), null),
                                                                        null,
                                                                        null).show();
                                                            }
                                                        });
                                                    }
                                                }else{
                                                    CallLogOperationsActivity.this.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {Toast.makeText(CallLogOperationsActivity.this, getString(R.string.something_wrong_retry), Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                                }
                                            }else{
                                                // Plain packages go straight to restoreCallLogs with
                                                // no decryptor, which makes it use the unencrypted
                                                // entry reader.
                                                restoreCallLogs(container,null);
                                                CallLogOperationsActivity.this.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(CallLogOperationsActivity.this, restore_failed?R.string.something_wrong_retry:R.string.restore_complete_str,Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                                else if(id==R.id.ssbcmi2)
                                    sendSingleBackupFile(container.getSrc().getUri(),null,"*/*",getString(R.string.Share_Using),getString(R.string.no_sharable_medium_available));
                                else if(id==R.id.ssbcmi31)
                                    sendSingleBackupFile(container.getSrc().getUri(),"com.google.android.apps.docs","*/*",null,String.format(getString(R.string._app_not_installed),getString(R.string.cloud_gdrive)));
                                else if(id==R.id.ssbcmi32)
                                    sendSingleBackupFile(container.getSrc().getUri(),"com.dropbox.android","*/*",null,String.format(getString(R.string._app_not_installed),getString(R.string.cloud_dropbox)));
                                else if(id==R.id.ssbcmi33)
                                    sendSingleBackupFile(container.getSrc().getUri(),"com.microsoft.skydrive","*/*",null,String.format(getString(R.string._app_not_installed),getString(R.string.cloud_onedrive)));
                                else if(id==R.id.ssbcmi34)
                                    sendSingleBackupFile(container.getSrc().getUri(),"mega.privacy.android.app","*/*",null,String.format(getString(R.string._app_not_installed),getString(R.string.cloud_mega)));
                                else if(id==R.id.ssbcmi35)
                                    sendSingleBackupFile(container.getSrc().getUri(),"ru.yandex.disk","*/*",null,String.format(getString(R.string._app_not_installed),getString(R.string.cloud_yandex)));
                                else if(id==R.id.ssbcmi36)
                                    sendSingleBackupFile(container.getSrc().getUri(),null,"*/*",getString(R.string.select_a_cloud_service),getString(R.string.cloud_services_unavailable));
                                else if(id==R.id.ssbcmi4){
                                    // Deleting one package asks for confirmation first. The share
                                    // and upload items above all go through sendSingleBackupFile,
                                    // which either targets one named package or opens a chooser
                                    // when no package is given.
                                    general_dialog=new GeneralDialog(CallLogOperationsActivity.this, getString(R.string.warning_str),getString(R.string.sure_to_continue_prompt),null,true,
                                            new GeneralDialogButtonData(getString(R.string.yes_str), new DialogButtonCallback() {
                                                @Override
                                                public void onButtonAction() {
                                                    // The adapters change only when the file was really
                                                    // deleted, so a failed delete leaves the row in
                                                    // place and shows a toast. The item is also removed
                                                    // from the search adapter, since during search that
                                                    // is the one on screen.
                                                    if(container.getSrc().delete()) {
                                                        adapter.remove(container);
                                                        adapter.notifyDataSetChanged();
                                                        if(last_search_adapter!=null){
                                                            last_search_adapter.remove(container);
                                                            last_search_adapter.notifyDataSetChanged();
                                                        }
                                                    }
                                                    else Toast.makeText(CallLogOperationsActivity.this,R.string.delete_failed,Toast.LENGTH_SHORT).show();
                                                }
                                            }),
                                            new GeneralDialogButtonData(getString(R.string.cancel_btn_text), null),
                                            null).show();
                                }
                            }
                        }, null,null,null,R.menu.general_zip_backup_package_context_menu,attributeResolver.getColor(R.attr.list_bg_color),0,attributeResolver.getColor(R.attr.primary_text_color),attributeResolver.getColor(R.attr.secondary_text_color),attributeResolver.getColor(R.attr.accent_color_ref),attributeResolver.getColor(R.attr.accent_color_ref));
                        bottomSheetMenu.show();
                    }
                }
            }
        });

        backup_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
                // Long-press starts selection only when no other action mode is open and
                // BillingManager.checkLicence allows it. The pressed row is marked before the mode
                // starts, so onCreateActionMode shows a count of one.
                if(multiSelectActionMode==null && searchActionMode==null)
                    if(BillingManager.checkLicence(CallLogOperationsActivity.this,false)){
                        adapter.marked.put(pos,true);
                        adapter.notifyDataSetChanged();
                        startSupportActionMode(multiSelectActionMode=new MultiSelectionMode());
                    }
                // Returning true consumes the long-press even when nothing starts, so it is never
                // also treated as a click.
                return true;
            }
        });

        refresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {refresher.setRefreshing(false);
                if(multiSelectActionMode==null && searchActionMode==null)
                loadBackupList(RunTimeDataStorage.preferenceHandler.getInt("call_log_backup_list_order_id",1,false));
            }
        });
    }

    private void initializeUIComponentsData(){
        refresher.setColorSchemeColors(attributeResolver.getColor(R.attr.accent_color_ref));
    }

    private void requestPermissionsAndProceed(){
        // All three permissions are requested together with request code 0.
        // onRequestPermissionsResult does not check the code, so any result leads either to a load
        // or to the explanation dialog.
        String []perms = new String[]{Manifest.permission.READ_CALL_LOG,Manifest.permission.WRITE_CALL_LOG,Manifest.permission.READ_CONTACTS};

        if(requiresPermissions(perms)){
            ActivityCompat.requestPermissions(this,perms,0);
        }else{
            // The permissions are already held, so the list loads immediately in the stored order,
            // defaulting to name ascending (1).
            loadBackupList(RunTimeDataStorage.preferenceHandler.getInt("call_log_backup_list_order_id",1,false));
        }
    }

    private boolean requiresPermissions(String perms[]){
        // Before release M, permissions are granted at install, so nothing needs asking. Otherwise
        // it returns true as soon as one of the permissions is not granted.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M) return false;
        for (int i = 0; i < perms.length; i++) {
            if(ActivityCompat.checkSelfPermission(this,perms[i])!= PackageManager.PERMISSION_GRANTED){
                return true;
            }
        }
        return false;
    }

    private void loadBackupList(int mode){
        // The work runs on an AtomicWorker thread. The list and its empty view are hidden first,
        // so the old rows and the empty message do not show while packages are read.
        new AtomicWorker(this, R.layout.atomic_worker_progress_layout,false,true).run(new AtomicWorker.AtomicWorkerInterface() {
            @Override
            public void doWork() {runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View view=backup_list.getEmptyView();
                    if(view!=null && view.getVisibility()==View.VISIBLE) view.setVisibility(View.INVISIBLE);
                    backup_list.setVisibility(View.INVISIBLE);
                }
            });
                // Every package is opened to check its validity, so this reading is done here, off
                // the UI thread.
                List<CallLogBackupPackContainer> callLogBackupList=loadCallLogBackupList(getApplicationContext(),parser);
                Collections.sort(callLogBackupList, new Comparator<CallLogBackupPackContainer>() {
                    @Override
                    public int compare(CallLogBackupPackContainer o1, CallLogBackupPackContainer o2) {
                        // mode is the stored order code. For example, with mode 4 a 2 MB file
                        // sorts before a 1 MB one because the arguments are swapped. Name ordering
                        // ignores case, and unknown codes fall back to name ascending.
                        switch (mode){
                            case   1:return o1.getSrc().getName().compareToIgnoreCase(o2.getSrc().getName());
                            case   2:return o2.getSrc().getName().compareToIgnoreCase(o1.getSrc().getName());
                            case   3:return Long.compare(o1.getSrc().length(),o2.getSrc().length());
                            case   4:return Long.compare(o2.getSrc().length(),o1.getSrc().length());
                            case   5:return Long.compare(o1.getTimeStamp(),o2.getTimeStamp());
                            case   6:return Long.compare(o2.getTimeStamp(),o1.getTimeStamp());
                            default: return o1.getSrc().getName().compareToIgnoreCase(o2.getSrc().getName());
                        }
                    }
                });
                // A new adapter is built on each load and assigned before the UI post, so the
                // field already points at it when the list shows it. Any marks held by the old
                // adapter are dropped.
                adapter=new CallLogBackupAdapter(CallLogOperationsActivity.this,callLogBackupList,null);
                CallLogOperationsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The empty view is set again because it was hidden at the start. The list
                        // shows it only when the new adapter has no items.
                        backup_list.setEmptyView(empty_indicator_view);
                        backup_list.setVisibility(View.VISIBLE);
                        backup_list.setAdapter(adapter);
                    }
                });
            }
        });
    }


    public List<CallLogBackupPackContainer> loadCallLogBackupList(Context context,Gson parser){
        RunTimeDataStorage.preferenceHandler.getBoolean("delete_corrupted_backups_flag",true,false);

        AndroidFile __file;
        CallLogBackupPackContainer callLogBackupPackContainer;

        List<CallLogBackupPackContainer> callLogBackupPackContainers=new ArrayList<>(0);



        // Backups are read from a plain directory when call_log_backup_dir is set, and otherwise
        // from the document directory. Both branches wrap each entry in AndroidFile in read-write
        // mode and treat it the same way.
        if(RunTimeDataStorage.call_log_backup_dir!=null){
            File file_list[]=RunTimeDataStorage.call_log_backup_dir.listFiles();
            // A null listing gives an empty result rather than an error.
            for (int i = 0; file_list!=null && i < file_list.length; i++) {
                // Any entry that cannot be wrapped, or opened as a package, is skipped after
                // printing its stack trace, so one bad file never stops the rest from loading.
                try{
                    __file=new AndroidFile(context,file_list[i],"rw");
                }catch (Exception e){
                    e.printStackTrace();
                    continue;
                }
                if(__file.isFile()){
                    try{
                        callLogBackupPackContainer=new CallLogBackupPackContainer(context,__file,parser);
                    }catch (Exception e){
                        e.printStackTrace();
                        continue;
                    }
                    // Only packages the container reports as valid are listed. Directories and
                    // invalid files are left out without notice.
                    if(callLogBackupPackContainer.isValidPackage()){
                        callLogBackupPackContainers.add(callLogBackupPackContainer);
                    }
                }
            }
        }else{
            DocumentFile file_list[]=RunTimeDataStorage.call_log_backup_doc_dir.listFiles();
            for (int i = 0; file_list!=null && i < file_list.length; i++) {
                try{
                    __file=new AndroidFile(context,file_list[i],"rw",false);
                }catch (Exception e){
                    e.printStackTrace();
                    continue;
                }
                if(__file.isFile()){
                    try{
                        callLogBackupPackContainer=new CallLogBackupPackContainer(context,__file,parser);
                    }catch (Exception e){
                        e.printStackTrace();
                        continue;
                    }
                    if(callLogBackupPackContainer.isValidPackage()){
                        callLogBackupPackContainers.add(callLogBackupPackContainer);
                    }
                }
            }
        }
        // The order here is whatever the directory listing gave; loadBackupList sorts it
        // afterwards.
        return callLogBackupPackContainers;
    }

    private void restoreCallLogs(CallLogBackupPackContainer packContainer,EncryptionManager.Decryptor decryptor){
        List<CallLogUnitNode> callLogUnitList; ContentValues contentValues;
        // Reset here so the flag reports only this restore. The readers below and the batch
        // inserts may set it.
        restore_failed=false;
        if(decryptor!=null){
            callLogUnitList = getDecryptedCallLogList(packContainer, decryptor);
        }else{
            callLogUnitList = getCallLogList(packContainer);
        }

        //insert the entries in ascending order of their timestamps
        Collections.sort(callLogUnitList, new Comparator<CallLogUnitNode>() {
            @Override
            public int compare(CallLogUnitNode o1, CallLogUnitNode o2) {
                return Long.compare(o1.getTimestamp(),o2.getTimestamp());
            }
        });
        // Inserts are applied as content-provider batches of at most 448 operations. With 1000
        // entries, the batch is applied after the 448th and the 896th inserts, and once more at
        // the last entry with the remaining 104.
        ArrayList<ContentProviderOperation> op_list=new ArrayList<>(0);
        for (int i = 0; i < callLogUnitList.size(); i++) {
            contentValues=decodeLogUnitNode(callLogUnitList.get(i));
            op_list.add(ContentProviderOperation.newInsert(CallLog.Calls.CONTENT_URI).withValues(contentValues).build());
            // The size check fires exactly at 448 because the list is cleared after every apply.
            // An empty entry list never enters the loop, so nothing is inserted and restore_failed
            // stays as the readers left it.
            if(i>=callLogUnitList.size()-1 || op_list.size()==448){//take care of the batch limit
                try{
                    // A failed batch only marks the restore as failed. The list is cleared in
                    // finally, so the following entries still go into a fresh batch.
                    getContentResolver().applyBatch(CallLog.Calls.CONTENT_URI.getAuthority(),op_list);
                }catch (Exception e){e.printStackTrace();restore_failed=true;}finally {op_list.clear();}
            }
        }
    }

    /**
     * Maps one stored entry to call-log column values. Text fields are written only when
     * non-empty, and numeric fields use -1 for absent. Absent date, duration, features, read flag
     * and the block, missed and priority values become 0; absent data usage and number type become
     * null; an absent type becomes missed, presentation becomes allowed, and the new flag becomes
     * 1.
     */
    private ContentValues decodeLogUnitNode(CallLogUnitNode logUnit){
        ContentValues contentValues=new ContentValues();
        contentValues.put(CallLog.Calls.NUMBER,logUnit.getNumber());
        if(!TextUtils.isEmpty(logUnit.getName()))contentValues.put(CallLog.Calls.CACHED_NAME,logUnit.getName());
        if(!TextUtils.isEmpty(logUnit.getCountryIso()))contentValues.put(CallLog.Calls.COUNTRY_ISO,logUnit.getCountryIso());
        if(!TextUtils.isEmpty(logUnit.getGeoCodedLoc()))contentValues.put(CallLog.Calls.GEOCODED_LOCATION,logUnit.getGeoCodedLoc());
        // Columns added in later platform releases are written only on releases that have them:
        // subject, missed reason and priority need release S, via number needs release N, and
        // block reason needs release Q.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if(!TextUtils.isEmpty(logUnit.getSubject()))contentValues.put(CallLog.Calls.SUBJECT,logUnit.getSubject());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if(!TextUtils.isEmpty(logUnit.getViaNumber()))contentValues.put(CallLog.Calls.VIA_NUMBER,logUnit.getViaNumber());
        }
        if(logUnit.getTimestamp()!=-1)contentValues.put(CallLog.Calls.DATE,logUnit.getTimestamp());
        else contentValues.put(CallLog.Calls.DATE,0);

        if(logUnit.getDuration()!=-1)contentValues.put(CallLog.Calls.DURATION,logUnit.getDuration());
        else contentValues.put(CallLog.Calls.DURATION,0);

        if(logUnit.getDataUsage()!=-1)contentValues.put(CallLog.Calls.DATA_USAGE,logUnit.getDataUsage());
        else contentValues.putNull(CallLog.Calls.DATA_USAGE);

        if(logUnit.getType()!=-1)contentValues.put(CallLog.Calls.TYPE,logUnit.getType());
        else contentValues.put(CallLog.Calls.TYPE,CallLog.Calls.MISSED_TYPE);

        if(logUnit.getNumberType()!=-1)contentValues.put(CallLog.Calls.CACHED_NUMBER_TYPE,logUnit.getNumberType());
        else contentValues.putNull(CallLog.Calls.CACHED_NUMBER_TYPE);

        if(logUnit.getFeatures()!=-1)contentValues.put(CallLog.Calls.FEATURES,logUnit.getFeatures());
        else contentValues.put(CallLog.Calls.FEATURES,0);

        if(logUnit.getNumberPresentation()!=-1)contentValues.put(CallLog.Calls.NUMBER_PRESENTATION,logUnit.getNumberPresentation());
        else contentValues.put(CallLog.Calls.NUMBER_PRESENTATION,CallLog.Calls.PRESENTATION_ALLOWED);

        if(logUnit.getIsRead()!=-1)contentValues.put(CallLog.Calls.IS_READ,logUnit.getIsRead());
        else contentValues.put(CallLog.Calls.IS_READ,0);

        if(logUnit.getIsNew()!=-1)contentValues.put(CallLog.Calls.NEW,logUnit.getIsNew());
        else contentValues.put(CallLog.Calls.NEW,1);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if(logUnit.getBlockReason()!=-1)contentValues.put(CallLog.Calls.BLOCK_REASON,logUnit.getBlockReason());
            else contentValues.put(CallLog.Calls.BLOCK_REASON,0);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if(logUnit.getMissedReason()!=-1)contentValues.put(CallLog.Calls.MISSED_REASON,logUnit.getMissedReason());
            else contentValues.put(CallLog.Calls.MISSED_REASON,0);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if(logUnit.getPriority()!=-1)contentValues.put(CallLog.Calls.PRIORITY,logUnit.getPriority());
            else contentValues.put(CallLog.Calls.PRIORITY,0);
        }
        return contentValues;
    }

    /**
     * Reads every zip entry whose name starts with logs/entry_, each holding one call-log entry as
     * JSON, and returns those that parse into valid nodes.
     */
    private List<CallLogUnitNode> getCallLogList(CallLogBackupPackContainer packContainer){
        List<CallLogUnitNode> list=new ArrayList<>(0);
        try{
            // Any exception while opening or walking the zip stops the loop, marks the restore as
            // failed and returns the entries read so far.
            AndroidZip androidZip=new AndroidZip(getApplicationContext(),packContainer.getSrc(),1024);
            List<ZipEntry> zipEntries=androidZip.getEntries();
            for (int i = 0; i < zipEntries.size(); i++) {
                ZipEntry entry=zipEntries.get(i);
                if(entry.getName().startsWith("logs/entry_")){
                    byte []data=androidZip.getEntryData(entry.getName());
                    // An unreadable entry is skipped and marks the restore as failed, but the
                    // remaining entries are still read.
                    if(data==null){restore_failed=true;continue;}
                    String _data=new String(data);
                    // Lenient parsing accepts JSON that strict mode would reject.
                    JsonReader reader=new JsonReader(new StringReader(_data));reader.setLenient(true);
                    CallLogUnitNode logUnit=null; logUnit=parser.fromJson(reader,CallLogUnitNode.class);
                    // When the first shape does not give a valid node, the same text is parsed as
                    // the alternate node type and converted back with getValidNode. An entry that
                    // is invalid in both shapes is dropped without marking the restore as failed.
                    if(!logUnit.isValid()){
                        // the first parse consumed the reader, so read the entry again
                        reader=new JsonReader(new StringReader(_data));reader.setLenient(true);
                        ObfuscatedCallLogUnitNode __logUnit=parser.fromJson(reader, ObfuscatedCallLogUnitNode.class);
                        logUnit=new ObfuscatedCallLogUnitNode(__logUnit).getValidNode();
                    }
                    if(logUnit.isValid()){list.add(logUnit);}
                }
            }
        }catch (Exception e){e.printStackTrace();restore_failed=true;}
        return list;
    }

    /**
     * Works like getCallLogList, except that each entry's bytes are decrypted with the given
     * decryptor before parsing.
     */
    private List<CallLogUnitNode> getDecryptedCallLogList(CallLogBackupPackContainer packContainer,EncryptionManager.Decryptor decryptor){
        List<CallLogUnitNode> list=new ArrayList<>(0);
        try{
            AndroidZip androidZip=new AndroidZip(getApplicationContext(),packContainer.getSrc(),1024);
            List<ZipEntry> zipEntries=androidZip.getEntries();
            for (int i = 0; i < zipEntries.size(); i++) {
                ZipEntry entry=zipEntries.get(i);
                if(entry.getName().startsWith("logs/entry_")){
                    byte data[]=androidZip.getEntryData(entry.getName());
                    if(data==null){restore_failed=true;continue;}
                    // A null decrypt result skips the entry and marks the restore as failed, so a
                    // package with some bad entries still restores the rest.
                    data=decryptor.getDecryptedDataFromData(data,false);
                    if(data==null){restore_failed=true;continue;}
                    String _data=new String(data);
                    JsonReader reader=new JsonReader(new StringReader(_data));reader.setLenient(true);
                    CallLogUnitNode logUnit=null; logUnit=parser.fromJson(reader,CallLogUnitNode.class);
                    if(!logUnit.isValid()){
                        // the first parse consumed the reader, so read the entry again
                        reader=new JsonReader(new StringReader(_data));reader.setLenient(true);
                        ObfuscatedCallLogUnitNode __logUnit=parser.fromJson(reader, ObfuscatedCallLogUnitNode.class);
                        logUnit=new ObfuscatedCallLogUnitNode(__logUnit).getValidNode();
                    }
                    if(logUnit.isValid()){list.add(logUnit);}
                }
            }
        }catch (Exception e){e.printStackTrace();restore_failed=true;}
        return list;
    }

    /**
     * getPackageInfo throws when the package is not installed, so the catch path is the usual
     * not-installed route. With a named package it shows warning_msg; with no package it sends
     * anyway through the chooser. The URI goes in a one-element list because requestToSend always
     * sends ACTION_SEND_MULTIPLE.
     */
    private void sendSingleBackupFile(Uri uri,String specified_package,String type,String share_title,String warning_msg){
        try{
            PackageInfo packageInfo=packageManager.getPackageInfo(specified_package,0);
            if(specified_package==null || packageInfo!=null){
                requestToSend(new ArrayList<>(Collections.singletonList(uri)), specified_package,type,share_title,warning_msg);
            }else Toast.makeText(this,warning_msg,Toast.LENGTH_SHORT).show();
        }catch (Exception e){
            e.printStackTrace();
            if(specified_package==null){
                requestToSend(new ArrayList<>(Collections.singletonList(uri)), specified_package,type,share_title,warning_msg);
            }else Toast.makeText(this,warning_msg,Toast.LENGTH_SHORT).show();
        }
    }

    private void requestToSend(ArrayList<Uri> uris,String specified_package, String type, String chooser_title, String warning_msg){
        try{
            // The intent grants read access to the URIs so the receiving app can open them.
            // setPackage with null leaves the chooser open to every app that accepts the type,
            // while a package name limits it to that app. A failure to start, such as having no
            // matching activity, shows warning_msg.
            startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND_MULTIPLE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris).setPackage(specified_package).setType(type),chooser_title));
        }catch (Exception e){e.printStackTrace();
            Toast.makeText(CallLogOperationsActivity.this, warning_msg, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Callback for the bulk-selection action mode. Its marks live in adapter.marked, indexed by
     * position in the main adapter; ending the mode clears them and resets multiSelectActionMode.
     */
    private class MultiSelectionMode implements ActionMode.Callback{
        private ActionMode main_mode;
        private CheckBox selection_status_box;
        private TextView title_txt_view;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {this.main_mode=mode;
            View view=getLayoutInflater().inflate(R.layout.selection_layout, null, false);
            selection_status_box=view.findViewById(R.id.selection_status_box);
            title_txt_view=view.findViewById(R.id.title_txt_view);
            selection_status_box.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {updateActionModeUi(true,((CompoundButton)view).isChecked());
                }
            });
            mode.setCustomView(view);updateActionModeUi(false,false);
            main_mode.getMenuInflater().inflate(R.menu.general_zip_backup_package_multi_select_menu, menu);

            return true;}
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {return true;}
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int id=item.getItemId();
            // The share and upload items collect the URIs of the marked rows. They pass a package
            // name to target one app, or null to open a chooser.
            if(id==R.id.obmsmi1){
                sendMultipleBackupFiles(getSelectedBackupFileUris(),null,"*/*",getString(R.string.Share_Using),getString(R.string.no_sharable_medium_available));
            }
            else if(id==R.id.obmsmi21) {
                sendMultipleBackupFiles(getSelectedBackupFileUris(),"com.google.android.apps.docs","*/*",null,String.format(getString(R.string._app_not_installed),getString(R.string.cloud_gdrive)));
            }
            else if(id==R.id.obmsmi22){
                sendMultipleBackupFiles(getSelectedBackupFileUris(),"com.dropbox.android","*/*",null,String.format(getString(R.string._app_not_installed),getString(R.string.cloud_dropbox)));
            }
            else if(id==R.id.obmsmi23){
                sendMultipleBackupFiles(getSelectedBackupFileUris(),"com.microsoft.skydrive","*/*",null,String.format(getString(R.string._app_not_installed),getString(R.string.cloud_onedrive)));
            }
            else if(id==R.id.obmsmi24){
                sendMultipleBackupFiles(getSelectedBackupFileUris(),"mega.privacy.android.app","*/*",null,String.format(getString(R.string._app_not_installed),getString(R.string.cloud_mega)));
            }
            else if(id==R.id.obmsmi25){
                sendMultipleBackupFiles(getSelectedBackupFileUris(),"ru.yandex.disk","*/*",null,String.format(getString(R.string._app_not_installed),getString(R.string.cloud_yandex)));
            }
            else if(id==R.id.obmsmi26){
                sendMultipleBackupFiles(getSelectedBackupFileUris(),null,"*/*",getString(R.string.select_a_cloud_service),getString(R.string.cloud_services_unavailable));
            }
            else if(id==R.id.obmsmi3){
                // Marked items are copied out before mode.finish, because finishing the mode runs
                // onDestroyActionMode, which clears the marks.
                final List<CallLogBackupPackContainer> backup_nodes=new ArrayList<>(0);
                for (int i = 0; i < adapter.getCount(); i++) {
                    if(adapter.marked.get(i)){
                        backup_nodes.add(adapter.getItem(i));
                    }
                }
                if(backup_nodes.size()>0){
                    mode.finish();
                    general_dialog=new GeneralDialog(CallLogOperationsActivity.this, getString(R.string.warning_str),getString(R.string.sure_to_continue_prompt),null,true,
                            new GeneralDialogButtonData(getString(R.string.yes_str), new DialogButtonCallback() {
                                @Override
                                public void onButtonAction() {
                                    // The batch worker deletes each chosen file in turn. A row is
                                    // removed from the adapter on the UI thread only when its
                                    // delete succeeded, and no per-item result is returned.
                                    new BatchWorker(CallLogOperationsActivity.this, backup_nodes, getString(R.string.deleting_), getString(R.string.initializing_str), getString(R.string.finalizing_), true, true, new BatchWorker.BatchWorkerInterface() {
                                        @Override
                                        public BatchWorkerUnitResult onTaskRepeat(List<?> list, int current_idx) {
                                            @SuppressWarnings("unchecked") final CallLogBackupPackContainer container=((List<CallLogBackupPackContainer>) list).get(current_idx);
                                            if(container.getSrc().delete())CallLogOperationsActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() { adapter.remove(container);
                                                }
                                            }); return null;
                                        }

                                        @Override
                                        public void onPreWork(List<?> list) {
                                        }

                                        @Override
                                        public void onPostWork(List<BatchWorkerUnitResult> list) {
                                        }

                                        @Override
                                        public String getCurrentInfoMessage(List<?> list, int current_idx) {
                                            @SuppressWarnings("unchecked") final CallLogBackupPackContainer container=((List<CallLogBackupPackContainer>) list).get(current_idx);
                                            return container.getSrc().getName();
                                        }

                                        @Override
                                        public String getCurrentProgressMessage(List<?> list, int current_idx, int max_idx) {
                                            // Shows a one-based count; with current_idx 0 and
                                            // max_idx 4, it reads 1/5.
                                            return String.format(Locale.getDefault(),"%d/%d",current_idx+1,max_idx+1);
                                        }
                                    }).start();
                                }
                            }),
                            new GeneralDialogButtonData(getString(R.string.cancel_btn_text), null),
                            null).show();

                }else Toast.makeText(CallLogOperationsActivity.this, R.string.no_items_selected_str, Toast.LENGTH_SHORT).show();

            }
            return true;}

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the marks and nulling the field lets taps, long-presses, refresh and the
            // new-backup button behave normally again.
            adapter.marked.clear();
            adapter.notifyDataSetChanged();
            multiSelectActionMode=null;
        }
        public void finish() {main_mode.finish();}

        /**
         * With perform_select true, it marks every row when on is set, or clears all marks
         * otherwise, then redraws. It always refreshes the title from the mark count, using the
         * plural only for more than one. The select-all box is ticked only when the list is
         * non-empty and every row is marked; for example, 3 of 3 marked ticks it, while 2 of 3
         * leaves it clear.
         */
        public void updateActionModeUi(boolean perform_select,boolean on){
            boolean all_on=false;
            if(perform_select){
                if(on) for (int i = 0; i < adapter.getCount(); i++) {
                    adapter.marked.put(i,true);
                }
                else adapter.marked.clear();
                adapter.notifyDataSetChanged();
            }
            setTitle(adapter.marked.size()+" "+(adapter.marked.size()>1?getString(R.string.items_STR):getString(R.string.item_STR)));
            if(adapter.getCount()!=0 && adapter.marked.size()==adapter.getCount()) all_on=true;
            changeSelectionState(all_on);
        }

        private void setTitle(String title_str){
            title_txt_view.setText(title_str);
        }
        private void changeSelectionState(boolean on){
            selection_status_box.setChecked(on);
        }

        /**
         * Rows are matched by position, so the marks must refer to the main adapter. Null items
         * are skipped.
         */
        private ArrayList<Uri> getSelectedBackupFileUris(){
            ArrayList<Uri> uris=new ArrayList<>(0);
            for (int i = 0; i < adapter.getCount(); i++) {
                if(adapter.marked.get(i)){
                    CallLogBackupPackContainer item=adapter.getItem(i);
                    if(item!=null)uris.add(item.getSrc().getUri());
                }
            }return uris;
        }

        /**
         * Works like sendSingleBackupFile, but it first refuses an empty selection with a toast.
         * It also ends the action mode before starting the send, so the marks are cleared once the
         * files are handed off.
         */
        public void sendMultipleBackupFiles(ArrayList<Uri> uris,String specified_package,String type,String share_title,String warning_msg){
            if(uris.size()>0){
                try{
                    PackageInfo packageInfo=packageManager.getPackageInfo(specified_package,0);
                    if(specified_package==null || packageInfo!=null){
                        main_mode.finish();
                        requestToSend(uris, specified_package,type,share_title,warning_msg);
                    }else Toast.makeText(CallLogOperationsActivity.this, warning_msg, Toast.LENGTH_SHORT).show();
                }catch (Exception e){
                    e.printStackTrace();
                    if(specified_package==null){
                        main_mode.finish();
                        requestToSend(uris, specified_package,type,share_title,warning_msg);
                    }else Toast.makeText(CallLogOperationsActivity.this, warning_msg, Toast.LENGTH_SHORT).show();
                }
            }else Toast.makeText(CallLogOperationsActivity.this, R.string.no_items_selected_str, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Callback for the search action mode. It swaps the list to a filtered adapter as the text
     * changes, and puts back the main adapter and scroll position when closed.
     */
    private class SearchMode implements ActionMode.Callback{
        private ActionMode main_mode;
        private EditText search_key;
        private ImageButton clear_search;

        private InputMethodManager imm;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {this.main_mode=mode;
            // Records the first visible row and its top offset, so the same scroll position can be
            // restored after search. With an empty list, the offset is 0.
            last_list_pos=backup_list.getFirstVisiblePosition(); last_top_padding=backup_list.getCount()>0?backup_list.getChildAt(0).getTop():0;

            View view=getLayoutInflater().inflate(R.layout.search_bar, null);
            search_key=view.findViewById(R.id.search_key);
            clear_search=view.findViewById(R.id.clear_search);
            search_key.setEnabled(true);clear_search.setEnabled(true);
            search_key.setHint(R.string.search_backups_);
            search_key.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override
                public void afterTextChanged(Editable s) {
                    updateUiData(s.toString());
                }
            });
            clear_search.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clearing the text fires afterTextChanged, so the full list is shown again
                    // through updateUiData.
                    if(search_key.length()>0)search_key.setText(null);
                }
            });

            // A null key keeps every item, so search opens with the full list in a filtered
            // adapter.
            updateUiData(null);

            mode.setCustomView(view);
            search_key.requestFocus();imm=(InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm!=null)imm.showSoftInput(search_key,InputMethodManager.SHOW_IMPLICIT);
            return true;
        }

        /**
         * Filters the main adapter's items by file name, case-insensitively, using the root locale
         * so the result does not depend on the device language; for example, the key log matches
         * CALL_LOGS.zip. The key is also handed to the new adapter, which is kept in
         * last_search_adapter so single deletes can update it.
         */
        private void updateUiData(String key){
            List<CallLogBackupPackContainer> list=new ArrayList<>(0);
            for (int i = 0; i < adapter.getCount(); i++) {
                if(key==null || (adapter.getItem(i).getSrc().getName().toUpperCase(Locale.ROOT).contains(key.toUpperCase(Locale.ROOT)))){
                    list.add(adapter.getItem(i));
                }
            }
            backup_list.setAdapter(last_search_adapter=new CallLogBackupAdapter(CallLogOperationsActivity.this,list,key));
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {return false;
        }
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Hides the keyboard shown at start, then puts the main adapter back and restores the
            // saved scroll. If restoring fails, the list scrolls to the top.
            View __view=getCurrentFocus();
            if(__view!=null && imm!=null && imm.isActive())imm.hideSoftInputFromWindow(__view.getWindowToken(),0);
            backup_list.setAdapter(adapter);
            try{backup_list.setSelectionFromTop(last_list_pos,last_top_padding);//check n scroll to last position
            }catch (Exception e){backup_list.setSelectionFromTop(0,0);}//in case some error occurs, reset position to origin
            // Clearing the field re-enables the other gestures that check it.
            searchActionMode=null;
        }
    }



}
