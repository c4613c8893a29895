package com.zaltetia.ragib.appbackup.iap.activities;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import com.google.gson.Gson;
import com.zaltetia.ragib.appbackup.iap.R;
import com.zaltetia.ragib.appbackup.iap.concurrent.BatchWorker;
import com.zaltetia.ragib.appbackup.iap.concurrent.BatchWorkerUnitResult;
import com.zaltetia.ragib.appbackup.iap.dialogs.GeneralDialog;
import com.zaltetia.ragib.appbackup.iap.dialogs.GeneralDialogButtonData;
import com.zaltetia.ragib.appbackup.iap.enums.DataPackType;
import com.zaltetia.ragib.appbackup.iap.interfaces.RestoreInitializerCallback;
import com.zaltetia.ragib.appbackup.iap.models.DataPackContainer;
import com.zaltetia.ragib.appbackup.iap.models.InstalledPackageInfo;
import com.zaltetia.ragib.appbackup.iap.models.SourceContainer;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;
import com.zaltetia.ragib.appbackup.iap.shell.Shell;
import com.zaltetia.ragib.appbackup.iap.tools.AndroidFile;
import com.zaltetia.ragib.appbackup.iap.tools.AndroidZip;
import com.zaltetia.ragib.appbackup.iap.utils._dynamic.EncryptionManager;
import com.zaltetia.ragib.appbackup.iap.utils._static.BackupUtils;
import com.zaltetia.ragib.appbackup.iap.utils._static.StreamUtils;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Home screen logic for installing backed-up APKs, restoring their data packs and sharing backups.
 * Batch jobs run through BatchWorker, and single restores post every view change through
 * runOnUiThread.
 */
public class HomeActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    private PackageManager packageManager;
    private Gson parser;
    private AlertDialog general_dialog;
    private AlertDialog progress_dialog;
    private TextView progress_txt;

    /**
     * Installs the APK stored inside a data pack, then restores the pack's data if should_restore
     * is set. Every exit path dismisses progress_dialog or hands that job to a later step, so the
     * dialog is never left showing.
     */
    private void installAndRestore(final DataPackContainer dataPackContainer, final EncryptionManager.Decryptor decryptor, final boolean should_restore, final boolean should_display_dialogs){
        AndroidZip zip=null;
        try {
            // A failed open leaves zip null, and the else branch at the bottom reports the restore
            // as failed.
            zip=new AndroidZip(HomeActivity.this,dataPackContainer.getSrc(),128 * 1024);
        }catch (Exception e){
            e.printStackTrace();
        }
        if(zip!=null){
            // Every call reuses this one cache path, so each extraction overwrites the previous
            // APK.
            File apk_cache_cache=new File(RunTimeDataStorage.getRunTimeAPKCacheDir(getApplicationContext()),"apk_src.apk");
            if(StreamUtils.extractEntry(HomeActivity.this,zip,"apk"+File.separator+"apk_src.apk",apk_cache_cache,false)){
                final SourceContainer container;
                try{
                    container=new SourceContainer(getApplicationContext(),packageManager,parser,new AndroidFile(HomeActivity.this,apk_cache_cache,"rw"));
                }catch (Exception e){
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress_dialog.dismiss();
                            Toast.makeText(HomeActivity.this,R.string.restore_failed_str,Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }
                // Without dialogs, the install and the follow-up restore are handed to
                // installContainerWithPermissionCheck. A null callback means install only.
                // Returning here skips the progress-dialog install path below.
                if(!should_display_dialogs){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress_dialog.dismiss();
                            Toast.makeText(HomeActivity.this,R.string.preparing_,Toast.LENGTH_SHORT).show();
                        }
                    });
                    if(!installContainerWithPermissionCheck(container,should_restore? new RestoreInitializerCallback() {
                        @Override
                        public void initializeRestore() {
                            restore(dataPackContainer,decryptor);
                        }
                    }:null, false)){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(HomeActivity.this,R.string.restore_failed_str,Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    return;
                }
                final String app_name=container.getAppName();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A container with no app name falls back to the generic "installing"
                        // text.
                        progress_txt.setText(app_name==null?getString(R.string.installing_dot_str):getString(R.string.installing_str)+" "+app_name);
                        progress_dialog.show();
                    }
                });
                // Data is restored only after a successful install. restore() shows and dismisses
                // its own dialog, so this branch leaves the dialog open for it.
                if(installContainerInBg(container)){
                    if(should_restore){
                        restore(dataPackContainer,decryptor);
                    }else{
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progress_dialog.dismiss();
                                Toast.makeText(HomeActivity.this,R.string.installation_succeeded_str,Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }else{
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress_dialog.dismiss();
                            Toast.makeText(HomeActivity.this,R.string.restore_failed_str,Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }else{
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress_dialog.dismiss();
                        Toast.makeText(HomeActivity.this,getString(R.string.restore_failed_str),Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }else{
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress_dialog.dismiss();
                    Toast.makeText(HomeActivity.this,getString(R.string.restore_failed_str),Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Restores one data pack. The dialog is shown before the work and always dismissed after it,
     * whatever the result.
     */
    private void restore(final DataPackContainer dataPackContainer, final EncryptionManager.Decryptor decryptor){
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress_txt.setText(Html.fromHtml(String.format("%s <b>%s</b>",getString(R.string.restoring_str),dataPackContainer.getName())));
                    progress_dialog.show();
                }
            });
            // The pack type decides between the external-only and the full restore in
            // restoreDataInBg.
            final boolean restore_res=restoreDataInBg(dataPackContainer.getPackageName(),dataPackContainer,decryptor,dataPackContainer.getDataPackType()==DataPackType.TYPE_EXTERNAL_DATA);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress_dialog.dismiss();
                    Toast.makeText(HomeActivity.this,getString(restore_res?R.string.restore_complete_str:R.string.restore_failed_str),Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Returns false on any exception. That includes a null package_name and a target package that
     * is not installed, because getPackageInfo throws NameNotFoundException in that case.
     */
    private boolean restoreDataInBg(String package_name, DataPackContainer dataPackContainer, EncryptionManager.Decryptor decryptor, boolean type_external_data){
        boolean restore_res=false;
        try{
            // A pack for this app itself is never restored. It is reported as success so batch
            // results stay clean.
            if(!package_name.equals(getPackageName())){
                PackageInfo packageInfo=packageManager.getPackageInfo(package_name,PackageManager.GET_PERMISSIONS|PackageManager.GET_META_DATA);
                // Preference defaults: the cache, obb and media flags default to true, and
                // suspension and SSAID restore default to false.
                if(type_external_data){
                    //external data restore
                    restore_res=BackupUtils.restoreBundle(HomeActivity.this,packageInfo,dataPackContainer,RunTimeDataStorage.getRunTimeExtBundleCacheDir(getApplicationContext()),RunTimeDataStorage.preferenceHandler,decryptor,false,false,true, RunTimeDataStorage.preferenceHandler.getBoolean("ext_data_restore_ext_cache_flag",true,false), RunTimeDataStorage.preferenceHandler.getBoolean("ext_data_restore_obb_flag",true,false),RunTimeDataStorage.preferenceHandler.getBoolean("ext_data_restore_media_flag",true,false),false,false,RunTimeDataStorage.preferenceHandler.getBoolean("app_suspension_flag",false,false),android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.R);
                }else{
                    //full data restore
                    restore_res=BackupUtils.restoreBundle(getApplicationContext(),packageInfo,dataPackContainer,RunTimeDataStorage.getRunTimeFullBundleCacheDir(getApplicationContext()),RunTimeDataStorage.preferenceHandler,decryptor,true,RunTimeDataStorage.preferenceHandler.getBoolean("full_data_restore_int_cache_flag",true,false),RunTimeDataStorage.preferenceHandler.getBoolean("full_data_restore_ext_data_flag",true,false), RunTimeDataStorage.preferenceHandler.getBoolean("ext_data_restore_ext_cache_flag",true,false), RunTimeDataStorage.preferenceHandler.getBoolean("ext_data_restore_obb_flag",true,false),RunTimeDataStorage.preferenceHandler.getBoolean("ext_data_restore_media_flag",true,false),RunTimeDataStorage.preferenceHandler.getBoolean("restore_app_ssaids_flag",false,false),true,RunTimeDataStorage.preferenceHandler.getBoolean("app_suspension_flag",false,false),true);
                }
            }else{
                restore_res=true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return restore_res;
    }

    /**
     * Installs each container in turn. A unit fails when installContainerInBg returns false.
     */
    private void batchInstallWithUi(ArrayList<SourceContainer> installer_list){
        new BatchWorker(this, installer_list, getString(R.string.deleting_), getString(R.string.initializing_str), getString(R.string.finalizing_), true, true, new BatchWorker.BatchWorkerInterface() {
            @Override
            public void onPreWork(List<?> list) {
                //do nothing
            }
            @Override
            public BatchWorkerUnitResult onTaskRepeat(List<?> list, int position) {
                SourceContainer sourceContainer=(SourceContainer) list.get(position);
                return new BatchWorkerUnitResult(installContainerInBg(sourceContainer),null);
            }
            @Override
            public void onPostWork(List<BatchWorkerUnitResult> list) {
                //do nothing
            }

            @Override
            public String getCurrentInfoMessage(List<?> list, int position) {
                return ((SourceContainer)list.get(position)).getAppName();
            }

            @Override
            public String getCurrentProgressMessage(List<?> list, int position, int total) {
                // The total is shown plus one. For position 0 and total 2 this reads "1/3".
                return String.format(Locale.getDefault(),"%d/%d",position+1,total+1);
            }
        }).start();
    }
    /**
     * For each pack: install the APK if needed and allowed, then restore data if allowed. One pack
     * failing does not stop the batch.
     */
    private void batchInstallAndRestoreDataWithUi(ArrayList<DataPackContainer> installer_list, boolean install_enabled, boolean restore_enabled){
        new BatchWorker(this, installer_list, getString(R.string.restoring_), getString(R.string.initializing_str), getString(R.string.finalizing_), true, true, new BatchWorker.BatchWorkerInterface() {
            @Override
            public void onPreWork(List<?> list) {
                //do nothing
            }

            @Override
            public BatchWorkerUnitResult onTaskRepeat(List<?> list, int position) {
                DataPackContainer dataPackContainer=(DataPackContainer) list.get(position);
                // res starts true, so a skipped or disabled install still lets the restore run.
                boolean res=true;
                try{
                    boolean should_install_pkg=true;
                    PackageInfo info=null;
                    try{
                        // A lookup failure leaves info null, which is treated as "not installed".
                        info=packageManager.getPackageInfo(((DataPackContainer)list.get(position)).getPackageName(),0);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    // Any version mismatch triggers a reinstall, whether the installed version is
                    // older or newer than the pack's.
                    if(info==null || dataPackContainer.getVersionCode()!=info.versionCode){
                        //([apk info]==null | [apk info]!=null & apk version!=[apk info].version) -> install_pkg
                        should_install_pkg=true;
                    }else{
                        should_install_pkg=false;
                    }
                    // If install is disabled and the app is missing, the restore is still tried.
                    // restoreDataInBg then fails on the package lookup, and the unit is marked
                    // failed.
                    if(should_install_pkg && install_enabled){
                        AndroidZip zip=new AndroidZip(HomeActivity.this.getApplicationContext(),dataPackContainer.getSrc(),1024);
                        // The APK goes into the bundle cache directory that matches the pack type,
                        // under a fixed file name reused by every item.
                        AndroidFile apk_file=new AndroidFile(HomeActivity.this.getApplicationContext(), new File((dataPackContainer.getDataPackType()==DataPackType.TYPE_EXTERNAL_DATA?RunTimeDataStorage.getRunTimeExtBundleCacheDir(getApplicationContext()):RunTimeDataStorage.getRunTimeFullBundleCacheDir(getApplicationContext())),"apk_src.apk"),"rw");
                        if(StreamUtils.extractEntry(HomeActivity.this.getApplicationContext(),zip,"apk/apk_src.apk",apk_file)){
                            res=installContainerInBg(new SourceContainer(HomeActivity.this.getApplicationContext(), packageManager,parser, apk_file,dataPackContainer.getName(),null));
                        }else{
                            res=false;
                        }
                    }
                    if(res && restore_enabled){
                        //after successful installation or installation being skipped
                        //restore encrypted data
                        if(dataPackContainer.isEncrypted()){
                            //first generate decryptor
                            EncryptionManager.Decryptor decryptor;
                            try{
                                String security_code_hash=RunTimeDataStorage.preferenceHandler.getString("security_code_hash_data",null,false);
                                // All three values must be present. Otherwise no decryptor is
                                // built and the item fails without touching app data.
                                if(security_code_hash!=null && dataPackContainer.getIV()!=null && dataPackContainer.getEncryptedIV()!=null)
                                    decryptor=new EncryptionManager.Decryptor(Integer.toString(security_code_hash.hashCode()),dataPackContainer.getIV());
                                else decryptor=null;
                            }catch (Exception e){
                                e.printStackTrace();
                                decryptor=null;
                            }
                            // Decrypting the stored encrypted IV acts as a key check. A null
                            // result marks the item failed before any restore is attempted.
                            if(decryptor!=null && decryptor.getDecryptedDataFromData(dataPackContainer.getEncryptedIV(),false)!=null){
                                res=restoreDataInBg(dataPackContainer.getPackageName(),dataPackContainer,decryptor,dataPackContainer.getDataPackType()==DataPackType.TYPE_EXTERNAL_DATA);
                            }else{
                                res=false;
                            }
                        }else{
                            //directly restore data
                            res=restoreDataInBg(dataPackContainer.getPackageName(),dataPackContainer,null,false);
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    res=false;
                }
                return new BatchWorkerUnitResult(res,null);
            }

            @Override
            public void onPostWork(List<BatchWorkerUnitResult> list) {
                // Null units and units with a null result are not counted as failures. An empty
                // result list therefore ends with the success toast.
                boolean failure_found=false;
                for(int i=0;i<list.size();i++){
                    BatchWorkerUnitResult unitResult=list.get(i);
                    if(unitResult!=null && unitResult.getResult()!=null){
                        boolean res=(boolean)unitResult.getResult();
                        if(!res){
                            failure_found=true;
                        }
                    }
                }
                if(failure_found){
                    general_dialog = new GeneralDialog(HomeActivity.this,getString(R.string.err_str),getString(R.string.batch_restore_failed_msg),null,true,new GeneralDialogButtonData(getString(R.string.close),null),null,null).show();
                }else{
                    Toast.makeText(HomeActivity.this,R.string.restore_complete_str,Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public String getCurrentInfoMessage(List<?> list, int position) {
                return ((DataPackContainer)list.get(position)).getName();
            }

            @Override
            public String getCurrentProgressMessage(List<?> list, int position, int total) {
                return String.format(Locale.getDefault(),"%d/%d",position+1,total+1);
            }
        }).start();
    }
    /**
     * Shares the installer of one package, optionally aimed at a specific target app.
     */
    private void sendSingleInstaller(InstalledPackageInfo installedPackageInfo,String package_name,String mimetype,String chooser_title,String no_intent_err, int mode){
        // without a target package the send is never blocked
        boolean send_blocked=package_name!=null;
        try{
            // If package_name is set but not installed, this throws, send_blocked stays true, and
            // the error toast is shown instead.
            PackageInfo packageInfo=packageManager.getPackageInfo(package_name, 0);
            if(package_name==null || packageInfo!=null){
                send_blocked=false;
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            // The decision sits in finally so that a lookup exception still ends in either a send
            // or a toast.
            if(!send_blocked){
                sendInstallers(new ArrayList<InstalledPackageInfo>(Collections.singletonList(installedPackageInfo)),package_name,mimetype,chooser_title,no_intent_err, mode);
            }else{
                Toast.makeText(HomeActivity.this,no_intent_err,Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Shares one data pack after checking root availability and the target app.
     */
    private void sendSingleDataPack(final InstalledPackageInfo installedPackageInfo, final String package_name, String mimetype, String chooser_title, String no_intent_err, final boolean is_external_data){
        // req_access starts true, so external packs below Android R need no root check.
        boolean req_access=true;
        if(!is_external_data){
            //root access is required for full data packs, and for external data packs on sdk-r and above.
            if(!Shell.SU.available()){
                req_access=false;
            }
        }else if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.R && !Shell.SU.available()){
            req_access=false;
        }
        if(req_access){
            // without a target package the send is never blocked
            boolean send_blocked=package_name!=null;
            try{
                // Same rule as in sendSingleInstaller: an uninstalled target package throws here
                // and blocks the send.
                PackageInfo packageInfo=packageManager.getPackageInfo(package_name, 0);
                if(package_name==null || packageInfo!=null){
                    send_blocked=false;
                }
            }catch (Exception e){
                e.printStackTrace();
            }finally {
                if(!send_blocked){
                    sendDataPackages(new ArrayList<InstalledPackageInfo>(Collections.singletonList(installedPackageInfo)),package_name,mimetype,chooser_title,no_intent_err,is_external_data);
                }else{
                    Toast.makeText(HomeActivity.this,no_intent_err,Toast.LENGTH_SHORT).show();
                }
            }
        }else{
            Toast.makeText(getApplicationContext(),R.string.root_required_str,Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Shares an existing backup file, with the same target-package check as the other single
     * sends.
     */
    private void sendSingleBackupFile(Uri src, String package_name, String mimetype, String chooser_title, String no_intent_err){
        // without a target package the send is never blocked
        boolean send_blocked=package_name!=null;
        try{
            PackageInfo packageInfo=packageManager.getPackageInfo(package_name, 0);
            if(package_name==null || packageInfo!=null){
                send_blocked=false;
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if(!send_blocked){
                requestToSend(new ArrayList<Uri>(Collections.singletonList(src)),package_name,mimetype,chooser_title,no_intent_err);
            }else{
                Toast.makeText(HomeActivity.this,no_intent_err,Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Backs up each package's installer, then shares all produced files in a single request.
     */
    private void sendInstallers(final List<InstalledPackageInfo> list, final String package_name, final String mimetype, final String chooser_title, final String no_intent_err, final int mode){
        new BatchWorker(HomeActivity.this, list, getString(R.string.preparing_), getString(R.string.initializing_str), getString(R.string.finalizing_), true, true, new BatchWorker.BatchWorkerInterface() {
            @Override
            public void onPreWork(List<?> list) {
                // do nothing
            }
            @Override
            public BatchWorkerUnitResult onTaskRepeat(List<?> list, int position) {
                InstalledPackageInfo installedPackageInfo=(InstalledPackageInfo) list.get(position);
                // Only split packages use the caller's mode. Every other package is backed up with
                // mode 1.
                SourceContainer container=backupInstaller(installedPackageInfo,installedPackageInfo.isSplitPkg()?mode:1,true);
                // A failed backup yields a null unit, and onPostWork drops it.
                return container!=null?new BatchWorkerUnitResult(container.getSrc().getUri(),null):null;
            }

            @Override
            public void onPostWork(List<BatchWorkerUnitResult> list) {
                ArrayList<Uri> backup_uri_list=new ArrayList<>(0);
                for(int i=0;i<list.size();i++){
                    BatchWorkerUnitResult res=list.get(i);
                    if(res!=null)
                        backup_uri_list.add((Uri) res.getResult());
                }
                // When every backup fails, nothing is sent and no message is shown.
                if(backup_uri_list.size()>0){
                    requestToSend(backup_uri_list,package_name,mimetype,chooser_title,no_intent_err);
                }
            }

            @Override
            public String getCurrentInfoMessage(List<?> list, int position) {
                return ((InstalledPackageInfo)list.get(position)).getAppName();
            }

            @Override
            public String getCurrentProgressMessage(List<?> list, int position, int total) {
                return String.format(Locale.getDefault(),"%d/%d",position+1,total+1);
            }
        }).start();
    }
    /**
     * Backs up each package's data pack, then shares all produced files in a single request.
     */
    private void sendDataPackages(final List<InstalledPackageInfo> list, final String package_name, final String mimetype, final String chooser_title, final String no_intent_err, final boolean is_external_data){
        new BatchWorker(HomeActivity.this, list, getString(R.string.preparing_), getString(R.string.initializing_str), getString(R.string.finalizing_), true, true, new BatchWorker.BatchWorkerInterface() {
            @Override
            public void onPreWork(List<?> list) {
                // do nothing
            }
            @Override
            public BatchWorkerUnitResult onTaskRepeat(List<?> list, int position) {
                InstalledPackageInfo installedPackageInfo=(InstalledPackageInfo) list.get(position);
                DataPackContainer container=backupDataPack(installedPackageInfo,is_external_data,true);
                // A failed backup yields a null unit, and onPostWork drops it.
                return container!=null?new BatchWorkerUnitResult(container.getSrc().getUri(),null):null;
            }

            @Override
            public void onPostWork(List<BatchWorkerUnitResult> list) {
                ArrayList<Uri> backup_uri_list=new ArrayList<>(0);
                for(int i=0;i<list.size();i++){
                    BatchWorkerUnitResult res=list.get(i);
                    if(res!=null)
                        backup_uri_list.add((Uri) res.getResult());
                }
                // When every backup fails, nothing is sent and no message is shown.
                if(backup_uri_list.size()>0){
                    requestToSend(backup_uri_list,package_name,mimetype,chooser_title,no_intent_err);
                }
            }

            @Override
            public String getCurrentInfoMessage(List<?> list, int position) {
                return ((InstalledPackageInfo)list.get(position)).getAppName();
            }

            @Override
            public String getCurrentProgressMessage(List<?> list, int position, int total) {
                return String.format(Locale.getDefault(),"%d/%d",position+1,total+1);
            }
        }).start();
    }
}
