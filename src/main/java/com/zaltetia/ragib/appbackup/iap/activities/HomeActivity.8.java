package com.zaltetia.ragib.appbackup.iap.activities;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import com.zaltetia.ragib.appbackup.iap.R;
import com.zaltetia.ragib.appbackup.iap.dialogs.GeneralDialog;
import com.zaltetia.ragib.appbackup.iap.dialogs.GeneralDialogButtonData;
import com.zaltetia.ragib.appbackup.iap.enums.InstallerType;
import com.zaltetia.ragib.appbackup.iap.interfaces.DialogButtonCallback;
import com.zaltetia.ragib.appbackup.iap.interfaces.RestoreInitializerCallback;
import com.zaltetia.ragib.appbackup.iap.models.DataPackContainer;
import com.zaltetia.ragib.appbackup.iap.models.InstallSessionProperties;
import com.zaltetia.ragib.appbackup.iap.models.SourceContainer;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;
import com.zaltetia.ragib.appbackup.iap.shell.CommandResult;
import com.zaltetia.ragib.appbackup.iap.shell.Shell;
import com.zaltetia.ragib.appbackup.iap.utils._dynamic.EncryptionManager;
import com.zaltetia.ragib.appbackup.iap.utils._static.FileUtils;
import com.zaltetia.ragib.appbackup.iap.utils._static.GraphicUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class HomeActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    private AlertDialog general_dialog, progress_dialog;
    private TextView progress_txt;

    private PackageManager packageManager;

    public static class InstallCallbackReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only STATUS_PENDING_USER_ACTION is handled here; -999 is just the default when the
            // extra is missing. Success and failure are reported through the SessionCallback in
            // installContainer.
            if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999) == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                Intent resolve_dialog_intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (resolve_dialog_intent != null) {
                    try {
                        // The receiver context is not an Activity, so the confirmation screen
                        // needs FLAG_ACTIVITY_NEW_TASK to start.
                        context.startActivity(resolve_dialog_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(context, R.string.installation_failed_str, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * POSIX single-quote escaping: each ' becomes '\'' so the argument stays one shell word. For
     * example, a'b becomes 'a'\''b'.
     */
    private static String shellQuote(String arg) {
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    /**
     * Installs through root shell "pm" commands rather than a PackageInstaller session in this
     * process, and returns the shell result directly.
     */
    private boolean installContainerInBg(SourceContainer mTmpSourceContainer) {
        boolean success = false;
        // The cache directory is named after this app's package, not the one being installed, so
        // every install reuses and then wipes the same directory.
        File install_cache_dir = new File(RunTimeDataStorage.getRunTimeAPKCacheDir(getApplicationContext()), getPackageName());
        if(mTmpSourceContainer.extractSource(this, install_cache_dir)) {
            File[] fileArray = install_cache_dir.listFiles();
            if(fileArray != null && fileArray.length > 0) {
                long overall_size = 0;
                // Only regular files count toward the size given to the session (-S or setSize).
                for(int i = 0; i < fileArray.length; ++i) {
                    if(fileArray[i].isFile()) {
                        overall_size += fileArray[i].length();
                    }
                }
                // Move base.apk file towards the 0th index of fileArray
                for(int i = 0; i < fileArray.length; ++i) {
                    if(fileArray[i].getName().equals("base.apk") && i != 0) {
                        File tmp = fileArray[i];
                        fileArray[i] = fileArray[0];
                        fileArray[0] = tmp;
                        break;
                    }
                }
                int existing_app_versionCode = -1;
                try {
                    PackageInfo packageInfo = packageManager.getPackageInfo(mTmpSourceContainer.getPackageName(), 0);
                    if(packageInfo != null) {
                        existing_app_versionCode = packageInfo.versionCode;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                InstallSessionProperties installSessionProperties = new InstallSessionProperties(mTmpSourceContainer.getAppName(),
                        mTmpSourceContainer.getPackageName(),
                        mTmpSourceContainer.getAppIcon() != null ? GraphicUtils.drawableToBitmap(mTmpSourceContainer.getAppIcon()) : null,
                        RunTimeDataStorage.preferenceHandler.getInt("install_loc_mode_id", 0, false), overall_size);
                success = true;
                // a downgrade needs the installed version removed first, keeping its data
                if(existing_app_versionCode != -1 && mTmpSourceContainer.getVersionCode() < existing_app_versionCode) {
                    success = Shell.SU.run("pm uninstall -k " + shellQuote(mTmpSourceContainer.getPackageName())).isSuccessful();
                }
                if(success) {
                    success = false;
                    if(mTmpSourceContainer.getSrcType() == InstallerType.TYPE_APK) {
                        success = Shell.SU.run(
                                "pm install " + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? "--install-location " + installSessionProperties.getInstallLocation() + " " : "") +
                                        shellQuote(fileArray[0].getAbsolutePath())).isSuccessful();
                    } else if(mTmpSourceContainer.getSrcType() == InstallerType.TYPE_SAPK) {
                        CommandResult create_session_commandResult = Shell.SU.run("pm install-create " + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? "--install-location " + installSessionProperties.getInstallLocation() + " " : "") + "-S " + installSessionProperties.getTotalSize());
                        if(create_session_commandResult.isSuccessful()) {
                            int session_id = -1;
                            String create_session_output = create_session_commandResult.getStdout();
                            try {
                                // pm install-create prints the new id in brackets, e.g. "Success:
                                // created install session [1234]" gives 1234. If either bracket is
                                // missing, substring throws, the id stays -1 and nothing is
                                // written or committed.
                                session_id = Integer.parseInt(create_session_output.substring(create_session_output.indexOf('[') + 1, create_session_output.indexOf(']')));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if(session_id >= 0) {
                                boolean write_success = true;
                                for(int i = 0; i < fileArray.length; ++i) {
                                    // Each file is written under its own name, and the results are
                                    // combined with AND.
                                    CommandResult write_commandResult = Shell.SU.run("pm install-write " + session_id + " " + shellQuote(fileArray[i].getName()) + " " + shellQuote(fileArray[i].getAbsolutePath()));
                                    write_success = write_success && write_commandResult.isSuccessful();
                                }
                                CommandResult commit_commandResult = Shell.SU.run("pm install-commit " + session_id);
                                success = write_success && commit_commandResult.isSuccessful();
                                // If commit reports failure, the install still counts as a success
                                // when the package can be found afterwards.
                                if(!success) {
                                    try {
                                        PackageInfo packageInfo = getPackageManager().getPackageInfo(mTmpSourceContainer.getPackageName(), 0);
                                        if(packageInfo != null) {
                                            success = true;
                                        }
                                    } catch (PackageManager.NameNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
                // end installation
                FileUtils.wipeDirectory(install_cache_dir, true);
            }
        }
        return success;
    }

    /**
     * From Android O on, this app must be allowed as an install source. Without that, the user is
     * sent to the system settings screen and false is returned without trying the install, so the
     * caller has to start it again.
     */
    private boolean installContainerWithPermissionCheck(SourceContainer mTmpSourceContainer, RestoreInitializerCallback restoreInitializerCallback, boolean ongoing) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    general_dialog = new GeneralDialog(HomeActivity.this,
                            getString(R.string.permissions_str),
                            Html.fromHtml(String.format("%s<br><br><small>%s</small>", getString(R.string.allow_as_installation_source_prompt), getString(R.string.app_may_restart_after_this_operation))),
                            null, false,
                            new GeneralDialogButtonData(getString(R.string.next_STR), new DialogButtonCallback() {
                                @Override
                                public void onButtonAction() {
                                    startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).setData(Uri.parse(String.format("package:%s", getPackageName()))));
                                }
                            }),
                            new GeneralDialogButtonData(getString(R.string.cancel_btn_text), null), null).show();
                }
            });
            return false;
        } else {
            return installContainer(mTmpSourceContainer, restoreInitializerCallback, ongoing);
        }
    }

    /**
     * Returns true once every file is written and commit has been called; the real install result
     * arrives later in onFinished. Returns false when extraction fails or the directory lists no
     * files.
     */
    private boolean installContainer(SourceContainer mTmpSourceContainer, RestoreInitializerCallback restoreInitializerCallback, boolean ongoing) {
        boolean success = false;
        File install_cache_dir = new File(RunTimeDataStorage.getRunTimeAPKCacheDir(getApplicationContext()), getPackageName());
        if(mTmpSourceContainer.extractSource(this, install_cache_dir)) {
            File[] fileArray = install_cache_dir.listFiles();
            if(fileArray != null && fileArray.length > 0) {
                long overall_size = 0;
                for(int i = 0; i < fileArray.length; ++i) {
                    if(fileArray[i].isFile()) {
                        overall_size += fileArray[i].length();
                    }
                }
                // Move base.apk file towards the 0th index of fileArray
                for(int i = 0; i < fileArray.length; ++i) {
                    if(fileArray[i].getName().equals("base.apk") && i != 0) {
                        File tmp = fileArray[i];
                        fileArray[i] = fileArray[0];
                        fileArray[0] = tmp;
                        break;
                    }
                }
                boolean writeSuccess;
                PackageInstaller packageInstaller = packageManager.getPackageInstaller();
                PackageInstaller.SessionCallback sessionCallback = new PackageInstaller.SessionCallback() {
                    int progress_countdown = 0;
                    @Override
                    public void onCreated(int sessionId) {

                    }

                    @Override
                    public void onBadgingChanged(int sessionId) {

                    }

                    @Override
                    public void onProgressChanged(int sessionId, float progress) {
                        // the first progress report is skipped before the dialog is shown
                        if(++progress_countdown > 1) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progress_txt.setText(Html.fromHtml(String.format("%s <b>%s</b>", getString(R.string.installing_str), mTmpSourceContainer.getAppName())));
                                    progress_dialog.show();
                                }
                            });
                        }
                    }

                    @Override
                    public void onActiveChanged(int sessionId, boolean active) {

                    }

                    // The callback is registered with a main-looper Handler, so this runs on the
                    // UI thread. The extracted files are removed only here on the normal path,
                    // since the session may still read them until it finishes.
                    @Override
                    public void onFinished(int sessionId, boolean success) {
                        FileUtils.wipeDirectory(install_cache_dir, true);
                        // Unregistering after the first onFinished keeps the install that follows
                        // from reaching this callback through the shared PackageInstaller.
                        packageInstaller.unregisterSessionCallback(this);
                        if(success) {
                            if(restoreInitializerCallback != null) {
                                // The restore starts on its own thread to keep work off the main
                                // looper. The progress dialog is left open here instead of
                                // dismissed.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        restoreInitializerCallback.initializeRestore();
                                    }
                                }).start();
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progress_dialog.dismiss();
                                        Toast.makeText(HomeActivity.this, R.string.installation_succeeded_str, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        } else {
                            if(restoreInitializerCallback != null) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progress_dialog.dismiss();
                                        Toast.makeText(HomeActivity.this, R.string.restore_failed_str, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progress_dialog.dismiss();
                                        Toast.makeText(HomeActivity.this, R.string.installation_failed_str, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    }
                };
                Looper looper = getMainLooper();
                Handler handler = new Handler(looper);
                PackageInstaller.Session session = null;
                boolean commitSuccess;
                // The callback is registered before the session is created, so progress reports
                // from the new session are not missed.
                packageInstaller.registerSessionCallback(sessionCallback, handler);
                try {
                    InstallSessionProperties installSessionProperties = new InstallSessionProperties(mTmpSourceContainer.getAppName(),
                            mTmpSourceContainer.getPackageName(),
                            mTmpSourceContainer.getAppIcon() != null ? GraphicUtils.drawableToBitmap(mTmpSourceContainer.getAppIcon()) : null,
                            RunTimeDataStorage.preferenceHandler.getInt("install_loc_mode_id", 0, false), overall_size);
                    // createInstallSession returns -1 on failure. openSession(-1) then throws, and
                    // the catch below unregisters the callback.
                    int sessionId = createInstallSession(packageInstaller, createInstallParams(installSessionProperties));
                    session = packageInstaller.openSession(sessionId);
                    writeSuccess = runInstallWrite(session, fileArray);
                    if (writeSuccess) {
                        commitSuccess = commitSession(session);
                    } else {
                        session.abandon();
                        commitSuccess = false;
                    }
                    success = writeSuccess && commitSuccess;
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        // On an exception, onFinished may never fire for this callback, so it is
                        // unregistered here. Any opened session is abandoned.
                        packageInstaller.unregisterSessionCallback(sessionCallback);
                        if(session != null) {
                            session.abandon();
                        }
                        success = false;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        return success;
    }

    /**
     * Stops at the first file that fails and closes both streams before moving on. The length
     * given to openWrite is the file's length on disk. fsync flushes the written bytes to the
     * session before the stream is closed.
     */
    private boolean runInstallWrite(PackageInstaller.Session session, File[] fileArray) {
        boolean writeSuccess = true;
        for (int i = 0; i < fileArray.length; ++i) {
            InputStream in = null;
            OutputStream out = null;
            try {
                in = new BufferedInputStream(new FileInputStream(fileArray[i]));
                out = session.openWrite(fileArray[i].getName(), 0, fileArray[i].length());
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                }
                session.fsync(out);
            } catch (Exception e) {
                e.printStackTrace();
                writeSuccess = false;
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (!writeSuccess) {
                break;
            }
        }
        return writeSuccess;
    }

    /**
     * The Intent names InstallCallbackReceiver explicitly, so the status broadcast goes only to
     * that class.
     */
    private boolean commitSession(PackageInstaller.Session session) {
        try {
            Intent intent = new Intent(this, InstallCallbackReceiver.class)
                    .setAction(this.getPackageName() + ".activities.HomeActivity.InstallCallbackReceiver.CALL");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    this,
                    0,
                    intent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            session.commit(pendingIntent.getIntentSender());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private PackageInstaller.SessionParams createInstallParams(InstallSessionProperties installSessionProperties) {
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(installSessionProperties.getInstallMode());
        params.setAppLabel(installSessionProperties.getAppName());
        params.setAppPackageName(installSessionProperties.getPackageName());
        params.setAppIcon(installSessionProperties.getAppIcon());
        params.setInstallLocation(installSessionProperties.getInstallLocation());
        params.setSize(installSessionProperties.getTotalSize());
        return params;
    }
    private int createInstallSession(PackageInstaller packageInstaller, PackageInstaller.SessionParams params) {
        int session_id;
        try {
            session_id = packageInstaller.createSession(params);
        } catch (Exception e) {
            e.printStackTrace();
            session_id = -1;
        }
        return session_id;
    }

    /**
     * Called off the UI thread, since every UI change goes through runOnUiThread. A restore
     * without installing requires found; otherwise an error dialog is shown. When nothing can run,
     * the progress dialog is simply dismissed.
     */
    private void performDecryptInstallAndRestore(DataPackContainer dataPackContainer, boolean encrypted, boolean found,
                                                 boolean apk_selected, boolean backup_selected,
                                                 boolean performKeepDecryptedOutputs) {
        Runnable gen_dialog_runnable;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progress_txt.setText(R.string.preparing_);
                progress_dialog.show();
            }
        });
        EncryptionManager.Decryptor decryptor = null;
        if(encrypted) {
            try {
                // The key is Integer.toString of the stored hash string's String.hashCode. It
                // needs the stored hash, the IV and the encrypted IV; if any is missing, the
                // decryptor stays null and the error dialog below is shown.
                String temp_password_hash_str = RunTimeDataStorage.preferenceHandler.getString("security_code_hash_data", null, false);
                if(temp_password_hash_str != null && dataPackContainer.getIV() != null && dataPackContainer.getEncryptedIV() != null) {
                    decryptor = new EncryptionManager.Decryptor(Integer.toString(temp_password_hash_str.hashCode()), dataPackContainer.getIV());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // the stored IV only decrypts with the right code, so this checks the code
                final byte[] decrypted_iv_bytes = decryptor != null ? decryptor.getDecryptedDataFromData(dataPackContainer.getEncryptedIV(), false) : null;
                // This finally block also runs after an exception above, and a null decryptor
                // falls through to the error dialog.
                if(decryptor != null && decrypted_iv_bytes != null) {
                    if(apk_selected) {
                        installAndRestore(dataPackContainer, decryptor, backup_selected, performKeepDecryptedOutputs);
                    } else {
                        if(found) {
                            if(backup_selected) {
                                restore(dataPackContainer, decryptor);
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progress_dialog.dismiss();
                                    }
                                });
                            }
                        } else {
                            if(backup_selected) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progress_dialog.dismiss();
                                        Spanned message = Html.fromHtml(String.format("<b>%s</b><br><br><small>%s</small>", getString(R.string.app_needs_installed_to_restore), getString(R.string.install_app_or_choose_valid_option)));
                                        GeneralDialog generalDialog = new GeneralDialog(HomeActivity.this,
                                                getString(R.string.err_str), message,
                                                null,
                                                true, new GeneralDialogButtonData(getString(R.string.close), null),
                                                null,
                                                null);
                                        general_dialog = generalDialog.show();
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progress_dialog.dismiss();
                                    }
                                });
                            }
                        }
                    }
                } else {
                    gen_dialog_runnable = new Runnable() {
                        @Override
                        public void run() {
                            progress_dialog.dismiss();
                            Spanned message = Html.fromHtml(String.format("<b>%s</b><br><br><small>%s</small>", getString(R.string.could_not_decrypt_file_str), getString(R.string.decryption_pin_warning_str)));
                            GeneralDialog generalDialog = new GeneralDialog(HomeActivity.this,
                                    getString(R.string.err_str), message,
                                    null,
                                    true, new GeneralDialogButtonData(getString(R.string.close), null),
                                    null,
                                    null);
                            general_dialog = generalDialog.show();
                        }
                    };
                    runOnUiThread(gen_dialog_runnable);
                }
            }

        } else {
            if(apk_selected) {
                installAndRestore(dataPackContainer, null, backup_selected, performKeepDecryptedOutputs);
            } else {
                if(found) {
                    if(backup_selected) {
                        restore(dataPackContainer, null);
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progress_dialog.dismiss();
                            }
                        });
                    }
                } else {
                    if(backup_selected) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progress_dialog.dismiss();
                                Spanned message = Html.fromHtml(String.format("<b>%s</b><br><br><small>%s</small>", getString(R.string.app_needs_installed_to_restore), getString(R.string.install_app_or_choose_valid_option)));
                                GeneralDialog generalDialog = new GeneralDialog(HomeActivity.this,
                                        getString(R.string.err_str), message,
                                        null,
                                        true, new GeneralDialogButtonData(getString(R.string.close), null),
                                        null,
                                        null);
                                general_dialog = generalDialog.show();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progress_dialog.dismiss();
                            }
                        });
                    }
                }
            }
        }
    }
}
