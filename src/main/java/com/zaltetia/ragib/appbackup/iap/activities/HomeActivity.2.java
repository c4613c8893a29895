package com.zaltetia.ragib.appbackup.iap.activities;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.documentfile.provider.DocumentFile;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zaltetia.ragib.appbackup.iap.R;
import com.zaltetia.ragib.appbackup.iap.concurrent.AtomicWorker;
import com.zaltetia.ragib.appbackup.iap.dialogs.GeneralDialog;
import com.zaltetia.ragib.appbackup.iap.dialogs.GeneralDialogButtonData;
import com.zaltetia.ragib.appbackup.iap.interfaces.DialogButtonCallback;
import com.zaltetia.ragib.appbackup.iap.models.PackageComponentsLocationProvider;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;
import com.zaltetia.ragib.appbackup.iap.utils._static.StreamUtils;
import com.zaltetia.ragib.appbackup.iap.utils._static.UriUtils;
import java.io.File;
import java.io.InputStream;

/**
 * Home screen that handles the results of the screens it starts: settings, adding apps, backup
 * folder choice, settings export and import, and install or permission warnings.
 */
public class HomeActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    private PackageManager packageManager;
    private AlertDialog general_dialog;

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode){

            case 101: // return from settings
                // Both pending-change branches restart the app the same way. The activity finishes
                // first, then LauncherActivity rebuilds state from the changed settings.
                if(RunTimeDataStorage.theme_change_pending || RunTimeDataStorage.reset_change_pending){
                    finish();
                    startActivity(new Intent(HomeActivity.this, LauncherActivity.class));
                }
                else if(RunTimeDataStorage.local_storage_loc_modification_change_pending){
                    finish();
                    startActivity(new Intent(HomeActivity.this, LauncherActivity.class));
                }
                break;
            case 102: // return from adding apps to the backup list
                // The list is reloaded only when the result is OK and the extra is true. A missing
                // extra defaults to false and leaves the list alone.
                if(resultCode == RESULT_OK)
                    if(data!=null && data.getBooleanExtra("app_backups_added", false))
                        reloadAllComponents(false);
                break;
            case 103: // return from choose backup location
                if(resultCode == RESULT_OK) {
                    if(data != null){
                        Uri selected_folder = data.getData();
                        if(selected_folder != null) {
                            // Read and write access is made persistent before the folder is
                            // checked, so the chosen location stays usable after a restart. Both
                            // flags are needed because the checks below require canRead and
                            // canWrite.
                            getContentResolver().takePersistableUriPermission(selected_folder, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            final DocumentFile documentFile = DocumentFile.fromTreeUri(getApplicationContext(), selected_folder);
                            if(documentFile != null && documentFile.exists() && documentFile.canRead() && documentFile.canWrite()) {

                                // The folder is accepted only when an absolute path can be
                                // resolved for it. Otherwise the user is shown the error, and
                                // pressing OK runs the storage setup again.
                                if(UriUtils.getDocumentFileAbsPath(getApplicationContext(),documentFile) != null) {
                                    // The pending flag is set before the new location is stored.
                                    // This lets the return from settings (101) see the change and
                                    // restart through LauncherActivity.
                                    RunTimeDataStorage.local_storage_loc_modification_change_pending = true;
                                    RunTimeDataStorage.preferenceHandler.putBoolean("force_use_saf_flag",false); // cancel the SAF lock, try using absolute path now
                                    RunTimeDataStorage.preferenceHandler.putString("backup_location_uri",selected_folder.toString(),false); // new location modify
                                    initializeStorageAndProceed();
                                } else{
                                    // absolute path of the selected location couldn't be resolved
                                    general_dialog = new GeneralDialog(this, getString(R.string.err_str), getString(R.string.cant_use_this_folder_retry_str), null, true, new GeneralDialogButtonData(getString(R.string.ok_str), new DialogButtonCallback() {
                                        @Override
                                        public void onButtonAction() {
                                            initializeStorageAndProceed();
                                        }
                                    }), null, null).show();
                                }
                            } else {
                                general_dialog = new GeneralDialog(this, getString(R.string.err_str), getString(R.string.cant_use_this_folder_retry_str), null, true, new GeneralDialogButtonData(getString(R.string.ok_str), new DialogButtonCallback() {
                                    @Override
                                    public void onButtonAction() {
                                        initializeStorageAndProceed();
                                    }
                                }), null, null).show();
                            }
                        } else{
                            general_dialog = new GeneralDialog(this, getString(R.string.err_str), getString(R.string.cant_use_this_folder_retry_str), null, true, new GeneralDialogButtonData(getString(R.string.ok_str), new DialogButtonCallback() {
                                @Override
                                public void onButtonAction() {
                                    initializeStorageAndProceed();
                                }
                            }), null, null).show();
                        }
                    } else{
                        general_dialog = new GeneralDialog(this, getString(R.string.err_str), getString(R.string.cant_use_this_folder_retry_str), null, true, new GeneralDialogButtonData(getString(R.string.ok_str), new DialogButtonCallback() {
                            @Override
                            public void onButtonAction() {
                                initializeStorageAndProceed();
                            }
                        }), null, null).show();
                    }
                }
                else{
                    // If the picker is cancelled, the storage setup still runs, so the flow goes
                    // on with whatever location is already stored.
                    initializeStorageAndProceed();
                }
                break;
            case 104: // return from export settings
                if (resultCode == RESULT_OK) {
                    final Uri selected_file;
                    if(data!=null)
                        selected_file = data.getData();
                    else
                        selected_file = null;
                    if (selected_file != null) {
                        AtomicWorker atomicWorker = new AtomicWorker(HomeActivity.this, R.layout.atomic_worker_progress_layout, false, false);
                        atomicWorker.run(new AtomicWorker.AtomicWorkerInterface() {
                            @Override
                            public void doWork() {
                                // The flag stays false unless copyFD reports success, so a null
                                // DocumentFile or an exception ends in the failure toast.
                                boolean copySuccessful = false;
                                try {
                                    DocumentFile documentFile = DocumentFile.fromSingleUri(getApplicationContext(), selected_file);
                                    if (documentFile != null) {
                                        // The exported file is always the app's own
                                        // app_preferences.xml from its internal preferences
                                        // directory.
                                        File pref_file_path = new File(new PackageComponentsLocationProvider(getApplicationContext(), packageManager.getPackageInfo(getPackageName(), 0)).getInternalPreferencesDir(), "app_preferences.xml");
                                        copySuccessful = StreamUtils.copyFD(getApplicationContext(), pref_file_path, documentFile);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    final boolean finalCopySuccessful = copySuccessful;
                                    runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            Toast.makeText(HomeActivity.this, finalCopySuccessful ? R.string.settings_exported_at_loc : R.string.something_wrong_retry, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        });
                    } else
                        Toast.makeText(HomeActivity.this, R.string.something_wrong_retry, Toast.LENGTH_SHORT).show();
                }
                break;
            case 105: //return from import settings

                if(resultCode == RESULT_OK) {

                    general_dialog = new GeneralDialog(HomeActivity.this, getString(R.string.warning_str), getString(R.string.settings_restore_termination_warning), null, false, new GeneralDialogButtonData(getString(R.string.continue_), new DialogButtonCallback() {
                        @Override
                        public void onButtonAction() {

                            // The picked Uri is read only after the user confirms the warning.
                            // With no data or no Uri, only a toast is shown.
                            Uri tmp = null;
                            if(data!=null)
                                tmp = data.getData();
                            if(tmp != null) {
                                final Uri selected_file = tmp;
                                // The preferences file is overwritten in the background; the UI
                                // reaction happens on the UI thread when the work completes.
                                AtomicWorker atomicWorker = new AtomicWorker(HomeActivity.this, R.layout.atomic_worker_progress_layout, false, true);
                                atomicWorker.run(new AtomicWorker.AtomicWorkerInterface() {
                                    @Override
                                    public void doWork() {
                                        boolean copySuccessful = false;
                                        try{
                                            InputStream is = getContentResolver().openInputStream(selected_file);
                                            if(is != null){
                                                File pref_file_path = new File(new PackageComponentsLocationProvider(getApplicationContext(), packageManager.getPackageInfo(getPackageName(),0)).getInternalPreferencesDir(), "app_preferences.xml");
                                                copySuccessful = StreamUtils.copySF(is, pref_file_path);
                                            }
                                        } catch (Exception e){
                                            e.printStackTrace();
                                        } finally{
                                            // This copy is needed because the Runnable can only
                                            // capture an effectively final value. If an exception
                                            // is thrown, it stays false.
                                            final boolean finalCopySuccessful = copySuccessful;
                                            runOnUiThread(new Runnable() {

                                                @Override
                                                public void run() {
                                                    // The process is ended only after a successful copy,
                                                    // so the restored preferences file is read fresh on
                                                    // the next start. A failed copy leaves the app
                                                    // running and shows a toast.
                                                    if(finalCopySuccessful)
                                                        System.exit(0);
                                                    else
                                                        Toast.makeText(HomeActivity.this, R.string.something_wrong_retry, Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }
                                    }
                                });
                            } else{
                                Toast.makeText(HomeActivity.this,R.string.something_wrong_retry,Toast.LENGTH_SHORT).show();
                            }

                        }
                    }), new GeneralDialogButtonData(getString(R.string.cancel_btn_text), null), null).show();
                }

                break;
            case 106:
                notifyListDataChanged();
                break;
            case 107:
                initializeStorageAndProceed();
                break;
            case 108:

                final BottomSheetDialog sheetDialog = new BottomSheetDialog(this);
                View v = getLayoutInflater().inflate(R.layout.installation_failed_for_os_restriction_warning_layout, null, false);
                ((TextView)v.findViewById(R.id.warning_txt)).setText(Html.fromHtml(String.format("<b><font color=\"RED\">" + getString(R.string.installation_failed_os_restrictions_str_p0) + "</font></b><br><br>" + getString(R.string.installation_failed_os_restrictions_str_p1) + "<br><br><small>" + getString(R.string.installation_failed_os_restrictions_str_p2) + "</small> <small>" + getString(R.string.installation_failed_os_restrictions_str_p3) + "</small> <small>" + getString(R.string.problem_contact_support_str) + "</small><br><br><small><font color=\"RED\">*** " + getString(R.string.os_optimization_swap_warning_str) + "</font></small>", "<b>" + getString(R.string.dev_options_str) + "</b>", "<b><font color=\"RED\">" + getString(R.string.miui_str) + "</font></b>", "<b>" + getString(R.string.miui_optimisation_str) + "</b>", "<b>" + getString(R.string.dev_options_str) + "</b>", "<b>" + getString(R.string.dev_options_str) + "</b>", "<b>" + getString(R.string.contact_email) + "</b>")));

                Button actionBtn = v.findViewById(R.id.warning_action);

                actionBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The sheet is dismissed before developer settings open, which triggers
                        // the dismiss listener below.
                        sheetDialog.dismiss();
                        startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
                    }
                });

                sheetDialog.setContentView(v);
                // Dismissal also happens after the action button, so the permission actions are
                // shown on every way out of the sheet.
                sheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        showUpdatedPermissionRequirementActions();
                    }
                });
                sheetDialog.show();

                break;
            case 109:
                showUpdatedPermissionRequirementActions();
                break;
            default:
                // Unknown request codes are only logged, with no other effect.
                System.out.println(getClass().getSimpleName() + ": Invalid activity result");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.toolbar_menu, menu);
        // Returning true makes the inflated toolbar menu visible.
        return true;
    }
}
