/*
 * Drives the auto-backup screens through the UI to arm each backup kind's alarm, then fires that
 * alarm or sends a system broadcast and runs every service the app asks to start. Tests then check
 * the archives written, that the stop action on a run's progress notification ends it, and that
 * the next alarm is armed again. Before each test, a held purchase is added and exact alarms are
 * allowed; after each test, the purchase is removed. The shadow alarm list and the startId counter
 * are shared by all helpers. Alarms only appear after the started services have run, so helpers
 * drain the service queue before reading them.
 */
package com.zaltetia.ragib.appbackup.iap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.SparseBooleanArray;
import android.widget.ListView;
import android.widget.Spinner;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.zaltetia.ragib.appbackup.iap.activities.SettingsActivity;
import com.zaltetia.ragib.appbackup.iap.biller.BillingManager;
import com.zaltetia.ragib.appbackup.iap.models.InstalledPackageInfo;
import com.zaltetia.ragib.appbackup.iap.receivers.CompleteDataBackupCallReceiver;
import com.zaltetia.ragib.appbackup.iap.receivers.ExternalDataBackupCallReceiver;
import com.zaltetia.ragib.appbackup.iap.receivers.ScheduledAPKBackupCallReceiver;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;
import com.zaltetia.ragib.appbackup.iap.services.ScheduledAPKBackupService;
import com.zaltetia.ragib.appbackup.iap.services.ScheduledCompleteDataBackupService;
import com.zaltetia.ragib.appbackup.iap.services.ScheduledExternalDataBackupService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class ScheduledBackupTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    /**
     * Rising start id handed to each service this test runs; stoppedRun also uses it to predict
     * the id of the progress notification.
     */
    private int startId;

    @Before
    public void paid() {
        // Holds a PURCHASED item for the first product id, which the paid-only auto-backup
        // switches need in order to turn on.
        BillingClient.heldPurchases.add(new Purchase(BillingManager.productIds[0], "token", Purchase.PurchaseState.PURCHASED, "payload", true));
        // SettingsTest shows the main switch will not turn on without exact-alarm permission, so
        // it is granted before every test here.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    @After
    public void unpaid() {
        // heldPurchases is static, so leaving the purchase in place would make later tests paid as
        // well.
        BillingClient.heldPurchases.clear();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T next(Activity from) throws Exception {
        // Takes the next activity the given one started and builds that class by name through
        // setup(); if nothing was started, the intent is null and this throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    /** Runs every service the app has asked to start, as the system would; returns their names. */
    @SuppressWarnings("unchecked")
    private List<String> runStartedServices() throws Exception {
        List<String> names = new ArrayList<>();
        Intent intent;
        // Re-reads the queue on each pass, so a service started by another service's startCommand
        // is also run, in the order it was started.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            names.add(intent.getComponent().getShortClassName());
            // Each service is created and then given one start command with flags 0 and a fresh
            // id.
            Robolectric.buildService((Class<Service>) Class.forName(intent.getComponent().getClassName()), intent).create().startCommand(0, ++startId);
        }
        return names;
    }

    private ShadowAlarmManager.ScheduledAlarm alarm(Class<?> receiver) {
        // Matches an alarm by the receiver class its PendingIntent's saved Intent targets; returns
        // the first match, or null when that kind has no alarm armed.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
                return alarm;
        return null;
    }

    private ShadowAlarmManager.ScheduledAlarm apkAlarm() {
        return alarm(ScheduledAPKBackupCallReceiver.class);
    }

    /** Settings → Auto backup → the kind behind the locator's screen. */
    private Activity autoBackupScreen(int locator) throws Exception {
        TestSupport.launch();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Row 5 of the settings list is the Auto backup entry; it opens the parent screen, whose
        // locator view opens the screen for one kind.
        shadowOf((ListView) settings.findViewById(R.id.settings_list)).performItemClick(5);
        Activity parent = next(settings);
        parent.findViewById(locator).performClick();
        return next(parent);
    }

    /** Settings → Auto backup → Installers: scheduled method, 03:30, switched on. */
    private ShadowAlarmManager.ScheduledAlarm scheduleApkBackup() throws Exception {
        Activity screen = autoBackupScreen(R.id.apk_auto_bkp_settings_locator);
        ((Spinner) screen.findViewById(R.id.apk_backup_method_spinner)).setSelection(0);
        // The default of 1 makes the wait keep going until the spinner's choice of 0 has actually
        // been saved.
        TestSupport.waitFor(() -> RunTimeDataStorage.preferenceHandler.getInt("apk_backup_method_id", 1, false) == 0);
        screen.findViewById(R.id.backup_time_view_holder).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(3, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The switch is turned on last, so the alarm is armed with the method and time already
        // set.
        screen.findViewById(R.id.auto_backup_settings_main_switch).performClick();
        runStartedServices();
        return apkAlarm();
    }

    @Test
    public void alarmRunsBackupAndSetsNextAlarm() throws Exception {
        TestSupport.install("com.x.one", "com.x.one", 7);
        TestSupport.install("com.x.two", "com.x.two", 7);
        ShadowAlarmManager.ScheduledAlarm alarm = scheduleApkBackup();
        assertNotNull(alarm);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        // The alarm must be at 03:30 local time and still in the future; at 10:00, for example,
        // that means 03:30 the next day.
        assertEquals(3, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());

        // Firing removes the one-shot alarm from the shadow list; idling the looper delivers the
        // broadcast to the receiver, which only queues the service.
        alarms.fireAlarm(alarm);
        shadowOf(app.getMainLooper()).idle();
        assertNull(apkAlarm());
        // Exactly one service is started by the alarm: the APK backup service.
        assertEquals(List.of(".services.ScheduledAPKBackupService"), runStartedServices());
        // A null life controller marks the end of the run; only after that may the backup
        // directory be listed.
        assertTrue(TestSupport.waitFor(() -> ScheduledAPKBackupService.getLifeController() == null));
        String[] files = RunTimeDataStorage.apk_backup_dir.list();
        assertTrue(String.join(",", files).contains("com.x.one"));
        assertTrue(String.join(",", files).contains("com.x.two"));

        // Running the queue again shows the finished run asked AutoBackupManager to start, and
        // that is what arms the next alarm checked below.
        assertTrue(runStartedServices().contains(".services.AutoBackupManager"));
        assertNotNull(apkAlarm());
    }

    /** The data kind's screen: chosen apps only, com.x.one picked, switched on; its alarm fires and the run ends. */
    private String[] dataAlarmRun(int locator, Class<?> receiver, Supplier<SparseBooleanArray> run, Supplier<File> dir) throws Exception {
        TestSupport.install("com.x.one", "com.x.one", 7);
        TestSupport.install("com.x.two", "com.x.two", 7);
        Activity screen = autoBackupScreen(locator);
        ((Spinner) screen.findViewById(R.id.auto_backup_mode_spinner)).setSelection(1);
        shadowOf(app.getMainLooper()).idle();
        screen.findViewById(R.id.auto_backup_app_list_locator).performClick();
        Activity chooser = next(screen);
        ListView list = chooser.findViewById(R.id.auto_backup_list);
        // Waits for the chooser's list to load more than two rows before searching it.
        assertTrue(TestSupport.waitFor(() -> list.getAdapter() != null && list.getCount() > 2));
        for (int i = 0; i < list.getCount(); i++)
            if (((InstalledPackageInfo) list.getItemAtPosition(i)).getPackageName().equals("com.x.one")) list.performItemClick(null, i, i);
        chooser.findViewById(R.id.done_selection).performClick();
        assertTrue(TestSupport.waitFor(chooser::isFinishing));
        screen.findViewById(R.id.auto_backup_settings_main_switch).performClick();
        runStartedServices();
        alarms.fireAlarm(alarm(receiver));
        shadowOf(app.getMainLooper()).idle();
        // Runs the service the receiver queued; its controller becomes null once the run ends.
        runStartedServices();
        assertTrue(TestSupport.waitFor(() -> run.get() == null));
        return dir.get().list();
    }

    @Test
    public void extDataAlarmBacksUpChosenApps() throws Exception {
        String[] packs = dataAlarmRun(R.id.ext_data_auto_bkp_settings_locator, ExternalDataBackupCallReceiver.class,
                ScheduledExternalDataBackupService::getLifeController, () -> RunTimeDataStorage.ext_bundle_backup_dir);
        // Only the chosen app is backed up, as a single archive whose name holds the package and
        // ends in -ext.zip.
        assertEquals(1, packs.length);
        assertTrue(packs[0].contains("com.x.one") && packs[0].endsWith("-ext.zip"));
    }

    @Test
    public void fullDataAlarmBacksUpChosenApps() throws Exception {
        String[] packs = dataAlarmRun(R.id.full_data_auto_bkp_settings_locator, CompleteDataBackupCallReceiver.class,
                ScheduledCompleteDataBackupService::getLifeController, () -> RunTimeDataStorage.full_bundle_backup_dir);
        // Same check for the complete-data kind, whose archive ends in -comp.zip.
        assertEquals(1, packs.length);
        assertTrue(packs[0].contains("com.x.one") && packs[0].endsWith("-comp.zip"));
    }

    /** Starts a run through the kind's alarm receiver, presses Stop on its progress notification and returns what was written. */
    private String[] stoppedRun(Class<?> receiver, String stopper, int notifications, Supplier<SparseBooleanArray> run, Supplier<File> dir) throws Exception {
        // Sends the broadcast straight to the receiver, as the alarm would, without arming
        // anything first.
        app.sendBroadcast(new Intent(app, receiver));
        shadowOf(app.getMainLooper()).idle();
        // The expected progress-notification id is the kind's base plus the start id the first
        // queued service will get; with base 40000 and startId at 3, that is 40004.
        int workId = notifications + startId + 1;
        runStartedServices();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification progress = null;
        // Polls for up to 20 seconds, because the notification gets its action buttons only once
        // the run is under way.
        for (long end = System.currentTimeMillis() + 20000; progress == null && System.currentTimeMillis() < end; ) {
            Notification n = shadowOf(nm).getNotification(workId);
            if (n != null && n.actions != null) progress = n;
        }
        assertNotNull(progress);
        // Action 0 is the Stop button; sending it must start that kind's stopper service before
        // anything else.
        progress.actions[0].actionIntent.send();
        assertEquals(stopper, runStartedServices().get(0));
        assertTrue(TestSupport.waitFor(() -> run.get() == null));
        // Once the run ends, its progress notification must have been removed.
        assertNull(shadowOf(nm).getNotification(workId));
        return dir.get().list();
    }

    @Test
    public void stopActionEndsEachKindOfRun() throws Exception {
        // Sixty apps make each run long enough to be stopped part way, which the check below
        // relies on.
        int apps = 60;
        for (int i = 0; i < apps; i++) TestSupport.install("com.x.app" + i, "com.x.app" + i, 7);
        TestSupport.launch();
        // The array initialiser runs the three kinds one after another, APK then external then
        // complete, and startId carries over between them.
        for (String[] written : new String[][]{
                stoppedRun(ScheduledAPKBackupCallReceiver.class, ".services.ScheduledAPKBackupServiceStopper", 40000,
                        ScheduledAPKBackupService::getLifeController, () -> RunTimeDataStorage.apk_backup_dir),
                stoppedRun(ExternalDataBackupCallReceiver.class, ".services.ExternalDataBackupServiceStopper", 50000,
                        ScheduledExternalDataBackupService::getLifeController, () -> RunTimeDataStorage.ext_bundle_backup_dir),
                stoppedRun(CompleteDataBackupCallReceiver.class, ".services.CompleteDataBackupServiceStopper", 60000,
                        ScheduledCompleteDataBackupService::getLifeController, () -> RunTimeDataStorage.full_bundle_backup_dir)}) {
            // Something was written, but fewer files than apps, so each run really was cut short.
            assertTrue(written.length > 0 && written.length < apps);
            // Each file name is either an app backup at version 7, such as x-com.x.app12-7-y, or a
            // file whose name holds the app's own package.
            for (String name : written) assertTrue(name, name.matches(".*-com\\.x\\.app\\d+-7-.*|.*-" + app.getPackageName() + "-.*"));
        }
    }

    @Test
    public void bootTimeChangeAndUpdateReArmTheAlarm() throws Exception {
        // Arms the APK alarm first so that each broadcast below has one to restore.
        ShadowAlarmManager.ScheduledAlarm alarm = scheduleApkBackup();
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            // Cancels the current alarm so that only the broadcast can bring it back; alarm is
            // reassigned at the end of each pass, so the next pass cancels the newly armed one.
            app.getSystemService(AlarmManager.class).cancel(alarm.operation);
            assertNull(apkAlarm());
            app.sendBroadcast(new Intent(action));
            shadowOf(app.getMainLooper()).idle();
            // Each of boot completed, time change, timezone change and own-package replacement
            // must start AutoBackupManager, which arms the alarm again.
            assertTrue(action, runStartedServices().contains(".services.AutoBackupManager"));
            alarm = apkAlarm();
            assertNotNull(action, alarm);
        }
    }
}
