/*
 * Opens settings screens from Home's drawer and checks what they change: a theme choice restarts
 * each activity up to the launcher, the kept-version setting prunes old APK backups, and
 * install-triggered backup takes only chosen apps. It also checks that the auto-backup switch
 * needs a purchase and exact alarms, and that a reset asks for the PIN when one is set. There is
 * no setup method: each test calls paid() where it needs the purchase, and the purchase is cleared
 * after each test. The helpers share startId, the request code saved by openSettings, and the last
 * service built, which lets a test check which start that service stopped itself for.
 */
package com.zaltetia.ragib.appbackup.iap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.zaltetia.ragib.appbackup.iap.activities.HomeActivity;
import com.zaltetia.ragib.appbackup.iap.activities.LauncherActivity;
import com.zaltetia.ragib.appbackup.iap.biller.BillingManager;
import com.zaltetia.ragib.appbackup.iap.models.InstalledPackageInfo;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Static, so these outlive the per-test instance; settingsRequest is set by openSettings and
     * read by the theme test.
     */
    private static int startId, settingsRequest;
    /**
     * Last service built by runStartedServices, kept so a test can read its stopSelf id.
     */
    private Service lastService;

    @After
    public void unpaid() {
        BillingClient.heldPurchases.clear();
    }

    private static void paid() {
        BillingClient.heldPurchases.add(new Purchase(BillingManager.productIds[0], "token", Purchase.PurchaseState.PURCHASED, "payload", true));
    }

    private static Activity start(Intent intent) throws Exception {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /** Home's drawer header → Settings; returns the Intent Home started. */
    private static Intent openSettings(HomeActivity home) {
        DrawerLayout drawer = home.findViewById(R.id.home_drawer);
        // The drawer is opened and closed without animation, so the header's settings view can be
        // clicked straight away.
        drawer.openDrawer(GravityCompat.START, false);
        ((NavigationView) home.findViewById(R.id.home_nav_view)).getHeaderView(0).findViewById(R.id.settings_node).performClick();
        drawer.closeDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Keeps the request code of the start-for-result so a result can later be handed back to
        // Home, then returns the Intent of that same start.
        settingsRequest = shadowOf(home).getNextStartedActivityForResult().requestCode;
        return shadowOf(home).getNextStartedActivity();
    }

    /** Row of the app in a list of installed apps, once it shows. */
    private static int position(ListView list, String pkg) {
        int[] pos = new int[1];
        // Rescans the list on each poll until the package's row appears; the array lets the lambda
        // keep the index, and the assert fails if the row never shows.
        assertTrue(TestSupport.waitFor(() -> {
            for (pos[0] = 0; list.getAdapter() != null && pos[0] < list.getCount(); pos[0]++)
                if (((InstalledPackageInfo) list.getItemAtPosition(pos[0])).getPackageName().equals(pkg)) return true;
            return false;
        }));
        return pos[0];
    }

    /** Settings row → the screen it opens. */
    private static Activity row(Activity settings, int row) throws Exception {
        shadowOf((ListView) settings.findViewById(R.id.settings_list)).performItemClick(row);
        return start(shadowOf(settings).getNextStartedActivity());
    }

    private static Activity settingsRow(int row) throws Exception {
        // Goes Home → Settings, then opens the given row.
        return row(start(openSettings(TestSupport.startHome())), row);
    }

    private static Activity apkAutoBackup() throws Exception {
        // Row 5 is Auto backup; its APK locator opens the installer screen.
        Activity parent = settingsRow(5);
        parent.findViewById(R.id.apk_auto_bkp_settings_locator).performClick();
        return start(shadowOf(parent).getNextStartedActivity());
    }

    private static void select(Activity screen, int spinner, int position) {
        ((Spinner) screen.findViewById(spinner)).setSelection(position);
        // Idles the main looper so the spinner's selection listener runs before the caller checks
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs every service the app has asked to start, as the system would; returns their names. */
    private List<String> runStartedServices() throws Exception {
        List<String> names = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            names.add(intent.getComponent().getShortClassName());
            // Same draining as in ScheduledBackupTest, but each built service is also kept in
            // lastService.
            lastService = Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create().startCommand(0, ++startId).get();
        }
        return names;
    }

    private void installed(String pkg) {
        // Sends the package-added broadcast the system would send for pkg, then idles so receivers
        // handle it.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", pkg, null)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Home: tap the app, then Backup → Installer, and wait for the result toast. */
    private static void backUp(HomeActivity home, String pkg) {
        ListView list = home.findViewById(R.id.list);
        int pos = position(list, pkg);
        list.performItemClick(null, pos, pos);
        // Clears earlier toasts so that an old completion message cannot satisfy the wait below.
        ShadowToast.reset();
        for (boolean done = false; !done; ) {
            // Each pass reads the newest sheet: clicking an item that only holds the installer
            // backup in its submenu opens another sheet, and the loop ends once the installer item
            // itself is clicked.
            ListView sheet = ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_menu_list);
            for (int i = 0; ; i++) {
                MenuItem item = (MenuItem) sheet.getItemAtPosition(i);
                if (item.getItemId() == R.id.context_menu_1_0 || (item.hasSubMenu() && item.getSubMenu().findItem(R.id.context_menu_1_0) != null)) {
                    sheet.performItemClick(null, i, i);
                    shadowOf(Looper.getMainLooper()).idle();
                    done = item.getItemId() == R.id.context_menu_1_0;
                    break;
                }
            }
        }
        assertTrue(TestSupport.waitFor(() -> home.getString(R.string.backup_completed_str).equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void chosenThemeRestartsAppInIt() throws Exception {
        HomeActivity home = TestSupport.startHome();
        Activity settings = start(openSettings(home));
        shadowOf((ListView) settings.findViewById(R.id.settings_list)).performItemClick(0);
        int generalRequest = shadowOf(settings).getNextStartedActivityForResult().requestCode;
        Activity general = start(shadowOf(settings).getNextStartedActivity());
        general.findViewById(R.id.theme_chooser_node).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((RadioButton) sheet.findViewById(R.id.theme_manual_2)).setChecked(true);
        sheet.findViewById(R.id.apply_theme_btn).performClick();
        assertTrue(general.isFinishing());
        // Choosing manual theme 2 finishes the general screen and restarts it in DarkActionBar.
        assertEquals(R.style.DarkActionBar, start(shadowOf(general).getNextStartedActivity()).getThemeResId());
        // A cancelled result from the general screen makes Settings finish and restart in the new
        // theme.
        shadowOf(settings).callOnActivityResult(generalRequest, Activity.RESULT_CANCELED, null);
        assertTrue(settings.isFinishing());
        assertEquals(R.style.DarkActionBar, start(shadowOf(settings).getNextStartedActivity()).getThemeResId());
        // The same result passed to Home finishes it and starts the launcher, which opens in
        // DarkNoActionBar.
        shadowOf(home).callOnActivityResult(settingsRequest, Activity.RESULT_CANCELED, null);
        assertTrue(home.isFinishing());
        assertEquals(LauncherActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals(R.style.DarkNoActionBar, start(TestSupport.launch()).getThemeResId());
    }

    @Test
    public void keptApkVersionsLeaveOnlyTheNewest() throws Exception {
        TestSupport.install("com.k.app", "com.k.app", 1);
        HomeActivity home = TestSupport.startHome();
        Activity screen = row(start(openSettings(home)), 2);
        select(screen, R.id.max_backup_versions_spinner, 1);
        // Unpaid, choosing one kept version snaps the spinner back to position 0.
        assertEquals(0, ((Spinner) screen.findViewById(R.id.max_backup_versions_spinner)).getSelectedItemPosition());
        paid();
        select(screen, R.id.max_backup_versions_spinner, 1);
        // Once paid, the choice is saved as id 1.
        assertEquals(1, RunTimeDataStorage.preferenceHandler.getInt("max_installer_backup_per_package_id", 0, false));
        backUp(home, "com.k.app");
        TestSupport.install("com.k.app", "com.k.app", 2);
        home = TestSupport.startHome();
        backUp(home, "com.k.app");
        // Backups of versions 1 and 2 both exist until the tab at index 3 is selected.
        assertEquals(2, RunTimeDataStorage.apk_backup_dir.list().length);
        ((TabLayout) home.findViewById(R.id.app_location)).getTabAt(3).select();
        assertTrue(TestSupport.waitFor(() -> RunTimeDataStorage.apk_backup_dir.list().length == 1));
        // Selecting that tab prunes the folder to the newest backup, whose name holds -2-.
        assertTrue(RunTimeDataStorage.apk_backup_dir.list()[0].contains("-2-"));
    }

    @Test
    public void afterInstallBackupTakesOnlySelectedApps() throws Exception {
        paid();
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        TestSupport.install("com.i.chosen", "com.i.chosen", 1);
        TestSupport.install("com.i.other", "com.i.other", 1);
        Activity screen = apkAutoBackup();
        // Method position 1 backs up after install; mode position 1 limits this to chosen apps.
        select(screen, R.id.apk_backup_method_spinner, 1);
        select(screen, R.id.auto_backup_mode_spinner, 1);
        screen.findViewById(R.id.auto_backup_app_list_locator).performClick();
        Activity chooser = start(shadowOf(screen).getNextStartedActivity());
        ListView list = chooser.findViewById(R.id.auto_backup_list);
        int pos = position(list, "com.i.chosen");
        list.performItemClick(null, pos, pos);
        chooser.findViewById(R.id.done_selection).performClick();
        assertTrue(TestSupport.waitFor(chooser::isFinishing));
        screen.findViewById(R.id.auto_backup_settings_main_switch).performClick();
        // Turning the switch on starts the service that listens for package installs.
        assertTrue(runStartedServices().contains(".services.PackageInstallEventReceiverHostService"));

        TestSupport.install("com.i.chosen", "com.i.chosen", 2);
        installed("com.i.chosen");
        assertTrue(runStartedServices().contains(".services.InstallerBackupService"));
        // The new install of the chosen app is backed up under its new version.
        assertTrue(TestSupport.waitFor(() -> String.join(",", RunTimeDataStorage.apk_backup_dir.list()).contains("com.i.chosen-2")));
        // The backup service must have stopped itself for its latest start id.
        assertTrue(TestSupport.waitFor(() -> shadowOf(lastService).getStopSelfId() == startId));
        TestSupport.install("com.i.other", "com.i.other", 2);
        installed("com.i.other");
        // Installing the app that was not chosen starts no backup and adds no file.
        assertFalse(runStartedServices().contains(".services.InstallerBackupService"));
        assertEquals(1, RunTimeDataStorage.apk_backup_dir.list().length);
    }

    @Test
    public void autoBackupSwitchNeedsLicenceAndExactAlarms() throws Exception {
        Activity screen = apkAutoBackup();
        CompoundButton main = screen.findViewById(R.id.auto_backup_settings_main_switch);
        main.performClick();
        assertFalse(main.isChecked());
        // Unpaid, the switch stays off and the upgrade sheet appears.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.iap_message_box));
        paid();
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        main.performClick();
        assertFalse(main.isChecked());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(screen).getNextStartedActivity().getAction());
        assertFalse(RunTimeDataStorage.preferenceHandler.getBoolean("apk_auto_backup_flag", false, false));
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        main.performClick();
        // With both conditions met, the switch saves the APK auto-backup flag.
        assertTrue(RunTimeDataStorage.preferenceHandler.getBoolean("apk_auto_backup_flag", false, false));
        TextView next = screen.findViewById(R.id.next_backup_schedule_descriptor);
        // No next-backup time is shown until the scheduled method, position 0, is chosen.
        assertEquals(0, next.getText().length());
        select(screen, R.id.apk_backup_method_spinner, 0);
        assertTrue(next.getText().toString().contains(screen.getString(R.string.next_backup_str)));
    }

    @Test
    public void resetAsksForPinWhenOneIsSet() throws Exception {
        Activity general = settingsRow(0);
        // Stores the hash directly in the format the security screen uses, so a PIN counts as set.
        RunTimeDataStorage.preferenceHandler.putString("security_code_hash_data", Integer.toString("1234".hashCode()), false);
        RunTimeDataStorage.preferenceHandler.putInt("install_loc_mode_id", 2);
        general.findViewById(R.id.reset_node).performClick();
        AlertDialog reset = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) reset.findViewById(R.id.ris)).setChecked(true);
        reset.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog pin = ShadowDialog.getLatestDialog();
        ((EditText) pin.findViewById(R.id.pin)).setText("9999");
        pin.findViewById(R.id.confirm_btn).performClick();
        assertEquals(general.getString(R.string.incorrect_pin_str), ShadowToast.getTextOfLatestToast());
        // A wrong PIN shows the toast and leaves the preferences untouched.
        assertEquals(2, RunTimeDataStorage.preferenceHandler.getInt("install_loc_mode_id", 0, false));
        ((EditText) pin.findViewById(R.id.pin)).setText("1234");
        pin.findViewById(R.id.confirm_btn).performClick();
        Intent[] next = new Intent[1];
        assertTrue(TestSupport.waitFor(() -> (next[0] = shadowOf(general).getNextStartedActivity()) != null));
        assertEquals(LauncherActivity.class.getName(), next[0].getComponent().getClassName());
        // The right PIN resets the preference to 0 and restarts the app at the launcher.
        assertEquals(0, RunTimeDataStorage.preferenceHandler.getInt("install_loc_mode_id", 0, false));
    }
}
