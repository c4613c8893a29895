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
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.ListView;
import android.widget.Spinner;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.zaltetia.ragib.appbackup.iap.activities.SettingsActivity;
import com.zaltetia.ragib.appbackup.iap.biller.BillingManager;
import com.zaltetia.ragib.appbackup.iap.receivers.ScheduledAPKBackupCallReceiver;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;
import com.zaltetia.ragib.appbackup.iap.services.ScheduledAPKBackupService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ScheduledBackupTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private int startId;

    @Before
    public void paid() {
        BillingClient.heldPurchases.add(new Purchase(BillingManager.productIds[0], "token", Purchase.PurchaseState.PURCHASED, "payload", true));
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    @After
    public void unpaid() {
        BillingClient.heldPurchases.clear();
    }

    private void install(String pkg) throws Exception {
        File apk = tmp.newFile(pkg + ".apk");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(apk))) {
            zos.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zos.write(pkg.getBytes());
        }
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1.0";
        info.versionCode = 7;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = pkg;
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    /** Runs every service the app has asked to start, as the system would; returns their names. */
    @SuppressWarnings("unchecked")
    private List<String> runStartedServices() throws Exception {
        List<String> names = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            names.add(intent.getComponent().getShortClassName());
            Robolectric.buildService((Class<Service>) Class.forName(intent.getComponent().getClassName()), intent).create().startCommand(0, ++startId);
        }
        return names;
    }

    private ShadowAlarmManager.ScheduledAlarm apkAlarm() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            if (ScheduledAPKBackupCallReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
                return alarm;
        return null;
    }

    /** Settings → Auto backup → Installers: scheduled method, 03:30, switched on. */
    private ShadowAlarmManager.ScheduledAlarm scheduleApkBackup() throws Exception {
        TestSupport.launch();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf((ListView) settings.findViewById(R.id.settings_list)).performItemClick(5);
        Activity parent = next(settings);
        parent.findViewById(R.id.apk_auto_bkp_settings_locator).performClick();
        Activity screen = next(parent);
        ((Spinner) screen.findViewById(R.id.apk_backup_method_spinner)).setSelection(0);
        TestSupport.waitFor(() -> RunTimeDataStorage.preferenceHandler.getInt("apk_backup_method_id", 1, false) == 0);
        screen.findViewById(R.id.backup_time_view_holder).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(3, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.findViewById(R.id.auto_backup_settings_main_switch).performClick();
        runStartedServices();
        return apkAlarm();
    }

    @Test
    public void alarmRunsBackupAndSetsNextAlarm() throws Exception {
        install("com.x.one");
        install("com.x.two");
        ShadowAlarmManager.ScheduledAlarm alarm = scheduleApkBackup();
        assertNotNull(alarm);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(3, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());

        alarms.fireAlarm(alarm);
        shadowOf(app.getMainLooper()).idle();
        assertNull(apkAlarm());
        assertEquals(List.of(".services.ScheduledAPKBackupService"), runStartedServices());
        assertTrue(TestSupport.waitFor(() -> ScheduledAPKBackupService.getLifeController() == null));
        String[] files = RunTimeDataStorage.apk_backup_dir.list();
        assertTrue(String.join(",", files).contains("com.x.one"));
        assertTrue(String.join(",", files).contains("com.x.two"));

        assertTrue(runStartedServices().contains(".services.AutoBackupManager"));
        assertNotNull(apkAlarm());
    }

    @Test
    public void stopActionEndsTheRun() throws Exception {
        int apps = 60;
        for (int i = 0; i < apps; i++) install("com.x.app" + i);
        TestSupport.launch();
        app.sendBroadcast(new Intent(app, ScheduledAPKBackupCallReceiver.class));
        shadowOf(app.getMainLooper()).idle();
        int workId = 40000 + startId + 1;
        assertEquals(".services.ScheduledAPKBackupService", runStartedServices().get(0));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification progress = null;
        for (long end = System.currentTimeMillis() + 20000; progress == null && System.currentTimeMillis() < end; ) {
            Notification n = shadowOf(nm).getNotification(workId);
            if (n != null && n.actions != null) progress = n;
        }
        assertNotNull(progress);
        progress.actions[0].actionIntent.send();
        assertEquals(".services.ScheduledAPKBackupServiceStopper", runStartedServices().get(0));
        assertTrue(TestSupport.waitFor(() -> ScheduledAPKBackupService.getLifeController() == null));
        assertTrue(RunTimeDataStorage.apk_backup_dir.list().length < apps);
        assertNull(shadowOf(nm).getNotification(workId));
    }

    @Test
    public void bootTimeChangeAndUpdateReArmTheAlarm() throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = scheduleApkBackup();
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            app.getSystemService(AlarmManager.class).cancel(alarm.operation);
            assertNull(apkAlarm());
            app.sendBroadcast(new Intent(action));
            shadowOf(app.getMainLooper()).idle();
            assertTrue(action, runStartedServices().contains(".services.AutoBackupManager"));
            alarm = apkAlarm();
            assertNotNull(action, alarm);
        }
    }
}
