/*
 * Robolectric tests that start Home with a held purchase, open drawer entries and check the
 * shell-backed tools behind them, from the terminal and the cache and leftover cleaners to system
 * settings backups and the plain shell's handling of heavy error output. Every screen is reached
 * through drawer(), which starts Home with TestSupport and then builds the activity from the very
 * Intent Home started. press, popup and sheet click a dialog button, a popup menu item or a
 * bottom-sheet item and idle the main looper afterwards, so the click's posted work runs before
 * the next check. Work on background threads is awaited with TestSupport.waitFor, never with a
 * fixed delay.
 */
package com.zaltetia.ragib.appbackup.iap;

import static com.zaltetia.ragib.appbackup.iap.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.material.navigation.NavigationView;
import com.zaltetia.ragib.appbackup.iap.activities.CacheWiperActivity;
import com.zaltetia.ragib.appbackup.iap.activities.CommandExecutorWindow;
import com.zaltetia.ragib.appbackup.iap.activities.HomeActivity;
import com.zaltetia.ragib.appbackup.iap.activities.SystemCacheWiperActivity;
import com.zaltetia.ragib.appbackup.iap.activities.SystemSettingsOperationsActivity;
import com.zaltetia.ragib.appbackup.iap.biller.BillingManager;
import com.zaltetia.ragib.appbackup.iap.models.SettingsBackupPackContainer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {
    /**
     * Set by drawer(); the lambda in systemUpdatesUninstallSendsPm reads a string resource through
     * it.
     */
    private HomeActivity home;

    @Before
    public void paid() {
        // Puts a purchase of BillingManager's first product id in the billing stub's store, so
        // queryPurchasesAsync returns it to the app when Home starts.
        BillingClient.heldPurchases.add(new Purchase(BillingManager.productIds[0], "token", Purchase.PurchaseState.PURCHASED, "payload", true));
    }

    @After
    public void unpaid() {
        // heldPurchases is static and shared by every test in the JVM, so it is cleared here;
        // otherwise purchases would pile up from test to test.
        BillingClient.heldPurchases.clear();
    }

    // Starts Home, runs a drawer entry (header section or menu item) and returns the screen it starts, if any.
    private <T extends Activity> T drawer(int id, Class<T> screen) {
        // Each call starts a fresh Home, so a test that uses drawer() twice gets two Homes.
        home = TestSupport.startHome();
        DrawerLayout drawer = home.findViewById(R.id.home_drawer);
        drawer.openDrawer(GravityCompat.START, false);
        NavigationView nav = home.findViewById(R.id.home_nav_view);
        View header = nav.getHeaderView(0).findViewById(id);
        // An id that names a view in the header is clicked as a view; any other id is run as a
        // menu item, as if the user had chosen it.
        if (header != null) header.performClick();
        else nav.getMenu().performIdentifierAction(id, 0);
        drawer.closeDrawer(GravityCompat.START, false);
        // Idling runs the work the click posted, which is what starts the next activity or shows
        // the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        // Entries that open a dialog instead of a screen are passed null, and the caller reads the
        // dialog itself.
        if (screen == null) return null;
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // Building from the started Intent hands its extras to the screen; setup() takes it
        // through create, start and resume.
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idles so the button listener's posted work runs before the caller checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void terminalShowsOutputAndErrors() {
        CommandExecutorWindow term = drawer(R.id.nav_menu_open_terminal, CommandExecutorWindow.class);
        TextView res = term.findViewById(R.id.res_space);
        ((EditText) term.findViewById(R.id.cmd_space)).setText("echo hi\n");
        // (?s) lets . match line breaks, so this holds once any line of the output is exactly
        // "hi".
        assertTrue(waitFor(() -> res.getText().toString().matches("(?s).*\nhi\n.*")));
        ((EditText) term.findViewById(R.id.cmd_space)).setText("nosuchcmd\n");
        String err = term.getString(R.string.err_str);
        assertTrue(waitFor(() -> res.getText().toString().matches("(?s).*" + err + " :\n.*nosuchcmd.*")));
        ClipboardManager clip = term.getSystemService(ClipboardManager.class);
        // The command field's second menu item must put the last command on the clipboard without
        // its newline.
        popup(term, R.id.command_option, R.id.cmd_space_menu_2);
        assertEquals("nosuchcmd", clip.getPrimaryClip().getItemAt(0).getText().toString());
        popup(term, R.id.command_result_option, R.id.cmd_res_space_menu_2);
        assertEquals(res.getText().toString(), clip.getPrimaryClip().getItemAt(0).getText().toString());
        // The result menu's first item must empty the result view.
        popup(term, R.id.command_result_option, R.id.cmd_res_space_menu_1);
        assertEquals("", res.getText().toString());
    }

    private static void popup(Activity a, int button, int item) {
        a.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The newest window the shadow window manager holds is taken to be the popup that the
        // click just opened.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews();
        // listIn gives null when that window holds no ListView, and list.getCount() then throws.
        ListView list = listIn(views.get(views.size() - 1));
        for (int i = 0; i < list.getCount(); i++)
            if (((MenuItem) list.getItemAtPosition(i)).getItemId() == item) list.performItemClick(null, i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView listIn(View v) {
        // Depth-first search in child order: the first ListView found wins, and a leaf that is not
        // a ViewGroup ends the loop at once.
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView list = listIn(((ViewGroup) v).getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }

    @Test
    public void cacheWiperEmptiesAppCache() throws Exception {
        File data = new File(TestSupport.install("com.other.app", "Other", 1).applicationInfo.dataDir);
        // The file sits two folders deep, so the wipe has to clear nested folders and not just the
        // files directly under cache.
        File cached = new File(data, "cache/x/y.bin");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        CacheWiperActivity wiper = drawer(R.id.nav_menu_app_cache_cleaner, CacheWiperActivity.class);
        ((CheckBox) wiper.findViewById(R.id.check_dev_apps)).setChecked(true);
        ((CheckBox) wiper.findViewById(R.id.check_internal_cache)).setChecked(true);
        wiper.findViewById(R.id.start_wipe_btn).performClick();
        // The wiper finishes its activity when the job ends, and the test uses that as its done
        // signal.
        assertTrue(waitFor(wiper::isFinishing));
        assertTrue(new File(data, "cache").isDirectory());
        // The cache folder itself must remain, with nothing left in it.
        assertEquals(0, new File(data, "cache").list().length);
    }

    @Test
    public void leftoverCleanerRemovesFoldersOfGonePackages() {
        File androidData = new File(TestSupport.storage(), "Android/data");
        // Folders of a package that is not installed, under both Android/data and Android/media.
        File gone = new File(androidData, "com.gone.app/files"), media = new File(TestSupport.storage(), "Android/media/com.gone.app");
        // The app's own package is installed, so its folder must survive the clean.
        File kept = new File(androidData, RuntimeEnvironment.getApplication().getPackageName() + "/cache");
        assertTrue(gone.mkdirs() && media.mkdirs() && kept.mkdirs());
        // This entry opens a confirmation dialog rather than a screen, hence the null.
        drawer(R.id.nav_menu_corpse_cleaner, null);
        press(AlertDialog.BUTTON_POSITIVE);
        // gone's parent is the package folder itself, so the whole package folder must be gone and
        // not only its files subfolder.
        assertTrue(waitFor(() -> !gone.getParentFile().exists() && !media.exists()));
        assertTrue(kept.isDirectory());
    }

    @Test
    public void systemUpdatesUninstallSendsPm() throws Exception {
        // recording() puts a logging pm script first on the shell's PATH; the list shows pm must
        // run exactly once, with just that argument.
        assertEquals(List.of("uninstall-system-updates"), TestSupport.recording("pm", () -> {
            drawer(R.id.nav_menu_uninstall_sys_app_updates, null);
            press(AlertDialog.BUTTON_POSITIVE);
            // Waiting for the completion toast keeps the job inside recording(), which restores
            // PATH as soon as the runnable returns.
            assertTrue(waitFor(() -> home.getString(R.string.operation_complete_str).equals(ShadowToast.getTextOfLatestToast())));
        }));
    }

    // Its targets are this machine's real /cache and /data/dalvik-cache, so no test runs the wipe itself.
    @Test
    public void systemCacheWiperRefusesWithNothingTicked() {
        SystemCacheWiperActivity wiper = drawer(R.id.nav_menu_sys_cache_cleaner, SystemCacheWiperActivity.class);
        wiper.findViewById(R.id.start_wipe_btn).performClick();
        assertEquals(wiper.getString(R.string.need_to_select_at_least_one_option_str), ShadowToast.getTextOfLatestToast());
        // The start button stays shown, so the screen has not moved on to a wipe.
        assertTrue(wiper.findViewById(R.id.start_wipe_btn).isShown());
    }

    @Test
    public void systemSettingsBackupRestoreShareDelete() throws Exception {
        File dir = new File(TestSupport.storage(), "AppBackup/system_settings");
        dir.mkdirs();
        // A hand-made older container: an empty validation-key entry plus metadata.json with
        // containerVersion 1, SDK 28 and timestamp 5.
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(new File(dir, "old.zip")))) {
            zos.putNextEntry(new ZipEntry("metadata/appbackup_system_settings_backup_file_validation_key_1503050"));
            zos.putNextEntry(new ZipEntry("metadata/metadata.json"));
            zos.write("{\"containerVersion\":1,\"osBuildSdkInt\":28,\"timeStamp\":5}".getBytes());
        }
        SystemSettingsOperationsActivity ops = drawer(R.id.main_section_system_settings, SystemSettingsOperationsActivity.class);
        ListView list = ops.findViewById(R.id.backup_list);
        // The list fills in the background and at first holds only old.zip.
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getCount() == 1));
        ops.findViewById(R.id.new_backup).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getCount() == 2));
        // [0] assumes the new backup is the only file whose name starts with sys_settings_.
        File made = dir.listFiles((d, n) -> n.startsWith("sys_settings_"))[0];
        try (ZipFile zip = new ZipFile(made)) {
            assertNotNull(zip.getEntry("metadata/appbackup_system_settings_backup_file_validation_key_1503050"));
            // New backups write containerVersion 3, unlike the version-1 old.zip.
            assertTrue(new String(zip.getInputStream(zip.getEntry("metadata/metadata.json")).readAllBytes()).contains("\"containerVersion\":3"));
        }
        // Only the old container is restored here: a full restore ends in `reboot`, which this host has.
        assertEquals("old.zip", ((SettingsBackupPackContainer) list.getItemAtPosition(0)).getSrc().getName());
        sheet(list, 0, R.id.ssbcmi1);
        press(AlertDialog.BUTTON_POSITIVE);
        // For the version-1 container the confirmed action must end in a dialog that shows the
        // unsupported-file warning.
        assertEquals(ops.getString(R.string.non_supported_backup_file_restore_warning), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dlg_txt)).getText().toString());
        sheet(list, 1, R.id.ssbcmi2);
        // The started Intent carries the share Intent in EXTRA_INTENT, as a chooser Intent does.
        Intent share = shadowOf(ops).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        sheet(list, 1, R.id.ssbcmi4);
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(made.exists());
        // Deleting removes the zip and refreshes the list back to the single old backup.
        assertEquals(1, list.getCount());
    }

    // Reading stdout to its end must not leave a command blocked on a full error pipe.
    @Test
    public void plainShellOutlivesLongErrorOutput() throws Exception {
        // 200000 bytes to stderr is far more than a default Linux pipe buffer of 64 KiB holds, so
        // the write blocks if nothing drains stderr while stdout is read.
        Thread run = new Thread(() -> com.zaltetia.ragib.appbackup.iap.utils.shell.Shell.run(false, false, null, "head -c 200000 /dev/zero >&2", "echo done"));
        // As a daemon, a thread left stuck cannot keep the JVM from exiting after the test fails.
        run.setDaemon(true);
        run.start();
        run.join(60000);
        // A thread that is still alive after 60 s means the run blocked.
        assertFalse(run.isAlive());
    }

    private static void sheet(ListView list, int row, int id) {
        // Clicking a row opens its bottom sheet; the latest dialog must hold
        // bottom_sheet_menu_list, or items is null and the loop throws.
        list.performItemClick(null, row, row);
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_menu_list);
        for (int i = 0; i < items.getCount(); i++)
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == id) items.performItemClick(null, i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
