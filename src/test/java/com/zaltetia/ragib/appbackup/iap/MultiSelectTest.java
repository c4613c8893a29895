/*
 * Tests multi-select actions on Home's app list and in the backup explorer. Rows are selected
 * through the long-press listener plus item clicks, the action mode's menu entry is invoked
 * through reflection, and done() waits for the batch progress dialog to appear and close. Batch
 * actions need a purchase, so paidHome installs test packages and adds a held purchase to the
 * billing client before starting Home, and the @After hook clears it again. The static before
 * field links act and done: act records the latest dialog just before invoking an action, so done
 * only accepts a newer dialog.
 */
package com.zaltetia.ragib.appbackup.iap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.menu.MenuItemImpl;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.material.tabs.TabLayout;
import com.zaltetia.ragib.appbackup.iap.activities.ApplicationBackupExplorerActivity;
import com.zaltetia.ragib.appbackup.iap.activities.HomeActivity;
import com.zaltetia.ragib.appbackup.iap.biller.BillingManager;
import com.zaltetia.ragib.appbackup.iap.models.InstalledPackageInfo;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MultiSelectTest {
    /**
     * Backups are counted in the "apk" and "ext_bundle" folders under this root in test storage.
     */
    private final File root = new File(TestSupport.storage(), "AppBackup");
    private HomeActivity home;
    private static Dialog before;

    @After
    public void unpaid() {
        // heldPurchases is static and outlives a test, so it is cleared after each one to keep the
        // unpaid test unpaid.
        BillingClient.heldPurchases.clear();
    }

    // Installs the apps, pays and starts Home.
    private ListView paidHome(String... pkgs) throws Exception {
        // The label is the package name minus its first six characters, so "com.x.one" is listed
        // as "one".
        for (String pkg : pkgs) TestSupport.install(pkg, pkg.substring(6), 3);
        // A purchased, held purchase of the first product id, added before Home starts.
        BillingClient.heldPurchases.add(new Purchase(BillingManager.productIds[0], "token", Purchase.PurchaseState.PURCHASED, "payload", true));
        home = TestSupport.startHome();
        return home.findViewById(R.id.list);
    }

    private static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    private static void tab(Activity a, int id, int pos) {
        // Position 3 of app_location goes through TestSupport.backupsTab; every other tab is
        // selected directly.
        if (id == R.id.app_location && pos == 3) TestSupport.backupsTab(a);
        else ((TabLayout) a.findViewById(id)).getTabAt(pos).select();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Long-presses the first row, taps the others, then runs the action mode's menu entry.
    private static void select(Activity a, ListView list, int id, int... rows) {
        // Calling the long-click listener directly starts the action mode with the first row; each
        // later click toggles one more row, so a repeated position unticks it again.
        list.getOnItemLongClickListener().onItemLongClick(list, null, rows[0], rows[0]);
        for (int i = 1; i < rows.length; i++) list.performItemClick(null, rows[i], rows[i]);
        act(a, id);
    }

    private static void act(Activity a, int id) {
        before = ShadowDialog.getLatestDialog();
        // HomeActivity keeps its action mode wrapper in multichoice_actionmode and the other
        // activities in multiSelectActionMode; both wrappers hold the ActionMode itself in
        // main_mode.
        ActionMode mode = ReflectionHelpers.getField(ReflectionHelpers.getField(a, a instanceof HomeActivity ? "multichoice_actionmode" : "multiSelectActionMode"), "main_mode");
        ((MenuItemImpl) mode.getMenu().findItem(id)).invoke();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int row(ListView list, String pkg) {
        // The loop has no end condition, so the package must be in the list.
        for (int i = 0; ; i++) if (((InstalledPackageInfo) list.getItemAtPosition(i)).getPackageName().equals(pkg)) return i;
    }

    private static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Waits until BatchWorker's progress dialog has shown and closed.
    private static boolean done() {
        return TestSupport.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Accepts only a dialog other than the one act recorded, one that carries a progress
            // indicator and has already closed.
            return d != before && d.findViewById(R.id.progress_indicator) != null && !d.isShowing();
        });
    }

    @Test
    public void unpaidLongPressShowsUpgradeSheetOnly() {
        home = TestSupport.startHome();
        ListView list = home.findViewById(R.id.list);
        // Without a purchase, a long press must open the upgrade sheet and leave the action mode
        // field null.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.upgrade_button));
        assertNull(ReflectionHelpers.getField(home, "multichoice_actionmode"));
    }

    // Backs up three selected apps' APKs through BatchWorker, then deletes two of the backups.
    @Test
    public void backsUpThreeApksThenDeletesTwoBackups() throws Exception {
        ListView list = paidHome("com.x.one", "com.x.two", "com.x.three");
        // msmi2sm1sm1 backs up the APKs of all three selected apps, giving three files in the apk
        // folder.
        select(home, list, R.id.msmi2sm1sm1, row(list, "com.x.one"), row(list, "com.x.two"), row(list, "com.x.three"));
        assertTrue(done());
        assertEquals(3, new File(root, "apk").list().length);
        tab(home, R.id.app_location, 3);
        assertTrue(TestSupport.waitFor(() -> list.getCount() == 3));

        // Ticks rows 0 and 2 of the backups list and runs delete (bmsmi3), which asks for
        // confirmation, leaving one backup.
        select(home, list, R.id.bmsmi3, 0, 2);
        yes();
        assertTrue(done());
        assertTrue(TestSupport.waitFor(() -> list.getCount() == 1));
        assertEquals(1, new File(root, "apk").list().length);
    }

    @Test
    public void mixedKindRestoreShowsErrorDialog() throws Exception {
        ListView list = paidHome("com.x.one");
        // Backs up the same app once with msmi2sm1sm1 and once with msmi2sm1sm2, so both backup
        // type tabs have a row.
        select(home, list, R.id.msmi2sm1sm1, row(list, "com.x.one"));
        assertTrue(done());
        select(home, list, R.id.msmi2sm1sm2, row(list, "com.x.one"));
        assertTrue(done());
        tab(home, R.id.app_location, 3);
        // Starts the selection in the first type tab, then adds a row from the second tab, so the
        // selection mixes two kinds of backup.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        tab(home, R.id.backup_type_tab, 1);
        list.performItemClick(null, 0, 0);
        act(home, R.id.bmsmi7);
        assertEquals(home.getString(R.string.restore_one_type_backup_str), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dlg_txt)).getText().toString());
    }

    // Backs up com.x.one's external data twice and opens the explorer on its two packs.
    private ApplicationBackupExplorerActivity explorerWithTwoExtPacks() throws Exception {
        ListView list = paidHome("com.x.one");
        // Turned off before either backup, so both packs are stored without the installer.
        RunTimeDataStorage.preferenceHandler.putBoolean("ext_data_backup_include_installer_flag", false);
        for (int i = 0; i < 2; i++) {
            select(home, list, R.id.msmi2sm1sm2, row(list, "com.x.one"));
            assertTrue(done());
        }
        // Confirms the database entry exists, so the later assertNull shows that deleting removed
        // it.
        assertNotNull(RunTimeDataStorage.ext_data_backup_database.getLatestStampEntry("com.x.one"));
        // The explorer finds its app through the "package" extra.
        ApplicationBackupExplorerActivity explorer = Robolectric.buildActivity(ApplicationBackupExplorerActivity.class, new Intent().putExtra("package", "com.x.one")).setup().get();
        tab(explorer, R.id.backup_type_tab, 1);
        ListView packs = explorer.findViewById(R.id.backup_list);
        assertTrue(TestSupport.waitFor(() -> packs.getCount() == 2));
        return explorer;
    }

    // Packs without the installer are kept in the database under version 0.
    @Test
    public void explorerDeletesSelectedPacksWithTheirEntries() throws Exception {
        ApplicationBackupExplorerActivity explorer = explorerWithTwoExtPacks();
        ListView packs = explorer.findViewById(R.id.backup_list);
        // Ticks both packs and deletes them, which must empty ext_bundle and drop the app's latest
        // stamp entry.
        select(explorer, packs, R.id.bmsmi3, 0, 1);
        yes();
        assertTrue(done());
        assertEquals(0, packs.getCount());
        assertEquals(0, new File(root, "ext_bundle").list().length);
        assertNull(RunTimeDataStorage.ext_data_backup_database.getLatestStampEntry("com.x.one"));
    }

    // Unticking one row of a fully ticked list keeps the other row ticked, so only that pack is deleted.
    @Test
    public void explorerUntickingOneOfAllPacksDeletesTheOther() throws Exception {
        ApplicationBackupExplorerActivity explorer = explorerWithTwoExtPacks();
        ListView packs = explorer.findViewById(R.id.backup_list);
        // Rows 0, 1, 1: the long press ticks row 0, the first click ticks row 1 and the second
        // unticks it, so only row 0 is deleted and one pack stays.
        select(explorer, packs, R.id.bmsmi3, 0, 1, 1);
        yes();
        assertTrue(done());
        assertEquals(1, packs.getCount());
    }

    // Batch restore of external packs follows the external-data switches (obb off here).
    @Test
    public void restoresSelectedExtPacksFollowingExtDataSwitches() throws Exception {
        // Both files exist before the backup so it captures their original text "one" and "obb".
        File data = write(new File(TestSupport.storage(), "Android/data/com.x.one/files/a.txt"), "one");
        File obb = write(new File(TestSupport.storage(), "Android/obb/com.x.one/o.obb"), "obb");
        ListView list = paidHome("com.x.one");
        // Set before the backup; the restore below must leave the obb file alone.
        RunTimeDataStorage.preferenceHandler.putBoolean("ext_data_restore_obb_flag", false);
        select(home, list, R.id.msmi2sm1sm2, row(list, "com.x.one"));
        assertTrue(done());
        // Changing both files after the backup makes it visible which ones the restore rewrote.
        write(data, "changed");
        write(obb, "changed");
        tab(home, R.id.app_location, 3);
        tab(home, R.id.backup_type_tab, 1);
        select(home, list, R.id.bmsmi7, 0);
        ListView sheet = ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_menu_list);
        for (int i = 0; i < sheet.getCount(); i++)
            if (((MenuItem) sheet.getItemAtPosition(i)).getItemId() == R.id.bmsmi7sm3) sheet.performItemClick(null, i, i);
        assertTrue(TestSupport.waitFor(() -> home.getString(R.string.restore_complete_str).equals(ShadowToast.getTextOfLatestToast())));
        // The data file returns to "one" while the obb file keeps its changed text.
        assertEquals("one", new String(Files.readAllBytes(data.toPath())));
        assertEquals("changed", new String(Files.readAllBytes(obb.toPath())));
    }
}
