/*
 * Acts as the splash-screen entry point: it keeps the splash visible until the next screen is
 * ready. It creates the shared preferenceHandler in RunTimeDataStorage and moves any theme id from
 * a legacy file into preferences. It then defers a licence step that always reports a valid
 * licence. A worker thread enables the app's manifest components, initializes billing and app
 * data, and hands control back to the main thread. After 100 ms it opens LockActivity or
 * HomeActivity and finishes the task's activities.
 */
package com.zaltetia.ragib.appbackup.iap.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.splashscreen.SplashScreen;

import com.zaltetia.ragib.appbackup.iap.biller.BillingManager;
import com.zaltetia.ragib.appbackup.iap.preferences.PreferenceHandler;
import com.zaltetia.ragib.appbackup.iap.receivers.BootCompletionReceiver;
import com.zaltetia.ragib.appbackup.iap.receivers.CompleteDataBackupCallReceiver;
import com.zaltetia.ragib.appbackup.iap.receivers.Dumb_MMS_RECEIVER_Receiver;
import com.zaltetia.ragib.appbackup.iap.receivers.Dumb_SMS_DELIVER_Receiver;
import com.zaltetia.ragib.appbackup.iap.receivers.ExternalDataBackupCallReceiver;
import com.zaltetia.ragib.appbackup.iap.receivers.PackageInstallEventReceiver;
import com.zaltetia.ragib.appbackup.iap.receivers.ScheduledAPKBackupCallReceiver;
import com.zaltetia.ragib.appbackup.iap.receivers.TimeChangeReceiver;
import com.zaltetia.ragib.appbackup.iap.receivers.UpdateCatcher;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;
import com.zaltetia.ragib.appbackup.iap.services.AutoBackupManager;
import com.zaltetia.ragib.appbackup.iap.services.CompleteDataBackupServiceStopper;
import com.zaltetia.ragib.appbackup.iap.services.DumbHeadlessSmsSendService;
import com.zaltetia.ragib.appbackup.iap.services.ExternalDataBackupServiceStopper;
import com.zaltetia.ragib.appbackup.iap.services.InstallerBackupService;
import com.zaltetia.ragib.appbackup.iap.services.OnBootInitializer;
import com.zaltetia.ragib.appbackup.iap.services.PackageInstallEventReceiverHostService;
import com.zaltetia.ragib.appbackup.iap.services.ScheduledAPKBackupService;
import com.zaltetia.ragib.appbackup.iap.services.ScheduledAPKBackupServiceStopper;
import com.zaltetia.ragib.appbackup.iap.services.ScheduledCompleteDataBackupService;
import com.zaltetia.ragib.appbackup.iap.services.ScheduledExternalDataBackupService;
import com.zaltetia.ragib.appbackup.iap.utils._static.InitializerUtils;
import com.zaltetia.ragib.appbackup.iap.utils._static.StreamUtils;

import java.io.File;

public class LauncherActivity extends AppCompatActivity
{
    /**
     * Zero keeps the splash screen on screen. It is set to 1 on the main thread just before the
     * next activity starts, which lets the keep-on-screen condition release the splash.
     */
    private int readyToTransit;
    /**
     * These launch states are sent to the next activity under the "licenseState" extra. Only
     * LAUNCHED_STATE_VALID_LICENCE is passed in this class.
     */
    public static final String LAUNCHED_STATE_VALID_LICENCE = "valid_licence";
    public static final String LAUNCHED_STATE_ERR_CHECKING_LICENCE = "licence_check_err";
    public static final String LAUNCHED_STATE_ERR_INVALID_LICENCE = "invalid_licence";

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        // The AndroidX splash screen has to be installed before super.onCreate. The condition is
        // polled until it returns false.
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
        splashScreen.setKeepOnScreenCondition(new SplashScreen.KeepOnScreenCondition()
        {
            @Override
            public boolean shouldKeepOnScreen()
            {
                return readyToTransit == 0;
            }
        });
        super.onCreate(savedInstanceState);
        // Other activities, such as InstallerSettingsActivity, read this static handler without
        // creating it. It therefore has to exist before they run.
        RunTimeDataStorage.preferenceHandler = new PreferenceHandler(getApplicationContext(), "app_preferences", MODE_PRIVATE, true);

        // Move a theme id stored in the old ThemeData file into the preferences
        if (!RunTimeDataStorage.preferenceHandler.contains("theme_id"))
        {
            // The legacy theme file sits in the app's private files directory. The reference is
            // kept in RunTimeDataStorage.
            RunTimeDataStorage.theme_data_file = new File(LauncherActivity.this.getFilesDir(), "ThemeData");

            if (RunTimeDataStorage.theme_data_file.exists())
            {
                // If the file cannot be read or parsed, 0 stays as the fallback theme id.
                int themeId = 0;

                try
                {
                    // The file content is parsed as a decimal integer. A file holding "3" gives
                    // theme 3. Content such as "3\n" or an empty file makes parseInt throw, so 0
                    // is kept.
                    themeId = Integer.parseInt(new String(StreamUtils.readFile(RunTimeDataStorage.theme_data_file)));
                }

                catch (Exception e)
                {
                    e.printStackTrace();
                }

                finally
                {
                    // Writing in finally means "theme_id" is stored even when parsing failed. The
                    // contains check above is then false on later launches, so the migration is
                    // skipped.
                    RunTimeDataStorage.preferenceHandler.putInt("theme_id", themeId);
                }

                // The legacy file is removed only after its value has been written to preferences.
                RunTimeDataStorage.theme_data_file.delete();
            }

            else
                RunTimeDataStorage.preferenceHandler.putInt("theme_id", 0);
        }

        initialize();
    }

    @Override protected void onDestroy()
    {
        super.onDestroy();
    }

    private void initialize()
    {
        // Posting to the main looper runs the licence step after onCreate returns. The inner
        // runOnUiThread is already on the main thread, so it runs at once.
        new Handler(getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        checkLicenseAndProceed();
                    }
                });
            }
        });
    }

    /**
     * Each listed service, receiver and nested InstallCallbackReceiver is forced to the ENABLED
     * state, overriding its manifest default. DONT_KILL_APP keeps the process alive while each
     * state changes.
     */
    private void initializeApplicationComponents(Context context)
    {
        PackageManager packageManager = context.getPackageManager();
        packageManager.setComponentEnabledSetting(new ComponentName(context, AutoBackupManager.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        packageManager.setComponentEnabledSetting(new ComponentName(context, InstallerBackupService.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        packageManager.setComponentEnabledSetting(new ComponentName(context, PackageInstallEventReceiverHostService.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        packageManager.setComponentEnabledSetting(new ComponentName(context, ScheduledAPKBackupService.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        packageManager.setComponentEnabledSetting(new ComponentName(context, ScheduledExternalDataBackupService.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        packageManager.setComponentEnabledSetting(new ComponentName(context, ScheduledCompleteDataBackupService.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        packageManager.setComponentEnabledSetting(new ComponentName(context, ScheduledAPKBackupServiceStopper.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        packageManager.setComponentEnabledSetting(new ComponentName(context, ExternalDataBackupServiceStopper.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        packageManager.setComponentEnabledSetting(new ComponentName(context, CompleteDataBackupServiceStopper.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        packageManager.setComponentEnabledSetting(new ComponentName(context, OnBootInitializer.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        packageManager.setComponentEnabledSetting(new ComponentName(context, DumbHeadlessSmsSendService.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        packageManager.setComponentEnabledSetting(new ComponentName(context, PackageInstallEventReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        packageManager.setComponentEnabledSetting(new ComponentName(context, BootCompletionReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        packageManager.setComponentEnabledSetting(new ComponentName(context, ScheduledAPKBackupCallReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        packageManager.setComponentEnabledSetting(new ComponentName(context, UpdateCatcher.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        packageManager.setComponentEnabledSetting(new ComponentName(context, ExternalDataBackupCallReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        packageManager.setComponentEnabledSetting(new ComponentName(context, CompleteDataBackupCallReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        packageManager.setComponentEnabledSetting(new ComponentName(context, SAPKInstallerActivity.InstallCallbackReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        packageManager.setComponentEnabledSetting(new ComponentName(context, HomeActivity.InstallCallbackReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        packageManager.setComponentEnabledSetting(new ComponentName(context, ApplicationBackupExplorerActivity.InstallCallbackReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        packageManager.setComponentEnabledSetting(new ComponentName(context, TimeChangeReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        packageManager.setComponentEnabledSetting(new ComponentName(context, Dumb_SMS_DELIVER_Receiver.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        packageManager.setComponentEnabledSetting(new ComponentName(context, Dumb_MMS_RECEIVER_Receiver.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * This runs on the worker thread started in proceedToNextActivity. Components are enabled
     * first, then billing and app data are initialized, all with the application context.
     */
    private void initializeAppData()
    {
        initializeApplicationComponents(this.getApplicationContext());
        BillingManager.initialize(this.getApplicationContext());
        InitializerUtils.initializeAppData(this, RunTimeDataStorage.preferenceHandler, true, true, true, true, false);
    }

    /**
     * No check is performed here. Every launch proceeds with LAUNCHED_STATE_VALID_LICENCE.
     */
    private void checkLicenseAndProceed()
    {
        proceedToNextActivity(LAUNCHED_STATE_VALID_LICENCE);
    }

    private void proceedToNextActivity(String launchState)
    {
        // A background thread does the setup so the main thread can keep drawing the splash screen
        // meanwhile.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                initializeAppData();
                // Posting back to the main looper runs the transition on the UI thread, which
                // startActivity and finishAffinity use, 100 ms after initialization finishes.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        readyToTransit = 1;
                        // The stored "security_code_hash_data" key decides the target:
                        // LockActivity when it is present, HomeActivity otherwise. Either one
                        // receives launchState as "licenseState".
                        startActivity(new Intent(LauncherActivity.this, RunTimeDataStorage.preferenceHandler.contains("security_code_hash_data") ? LockActivity.class : HomeActivity.class).putExtra("licenseState", launchState));
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        // finishAffinity closes this activity and the task's activities below it,
                        // so Back from the next screen does not return here.
                        finishAffinity();
                    }
                }, 100);
            }
        }).start();
    }
}
